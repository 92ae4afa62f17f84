/*
 * Checks that launching MainActivity through Page sets up the Capacitor bridge and that the back
 * key is handled by the web page first. The back test follows the round trip: a back press
 * evaluates a script in the WebView, and the string the page hands to the evaluation callback
 * decides whether the activity finishes.
 */
package com.raldefen.chitieu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersPluginAndLoadsWebApp() {
        final Page page = new Page(new Intent());
        // The plugin must be registered under the exact id that Page's bridge messages name.
        assertNotNull(page.activity.getBridge().getPlugin("MonyNative"));
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith("https://localhost"));
    }

    @Test
    public void backAsksPageWhichMayConsumeIt() {
        final Page page = new Page(new Intent());
        final ShadowWebView webView = shadowOf(page.webView);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(webView.getLastEvaluatedJavascript().contains("MonyHandleNativeBack"));
        final ValueCallback<String> first = webView.getLastEvaluatedJavascriptCallback();
        // Answering "true" means the page consumed the back press, so the activity stays open.
        first.onReceiveValue("true");
        assertFalse(page.activity.isFinishing());

        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // Each press evaluates the script again with a fresh callback, so an earlier answer cannot
        // decide a later press.
        assertNotSame(first, webView.getLastEvaluatedJavascriptCallback());
        // Answering "false" lets the back press through, and the activity finishes.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
    }
}
