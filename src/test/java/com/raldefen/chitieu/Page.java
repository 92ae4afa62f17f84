/*
 * Plays the web page's part in tests: posts Capacitor bridge messages to the androidBridge
 * interface of a launched MainActivity and reads the answers the bridge sends back.
 */
package com.raldefen.chitieu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private int calls;

    Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a plugin call and returns the callback id that its answers carry. */
    String post(String method, String options) throws Exception {
        final String callbackId = "call" + ++calls;
        final MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", "MonyNative")
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        return callbackId;
    }

    /** Waits for the bridge's next answer to the call and returns it. */
    JSONObject answer(String callbackId) throws Exception {
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            final String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
            }
            Thread.sleep(10);
        }
        fail("No answer to " + callbackId);
        return null;
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }
}
