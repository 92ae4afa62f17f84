/*
 * Hosts the Capacitor web app, registers the native plugin and routes the system back gesture to
 * the page first. The page's handler decides whether back is consumed. Otherwise the activity's
 * normal back behaviour runs.
 */
package com.raldefen.chitieu;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate because the bridge is set up during that
        // call and only loads plugins registered by then.
        registerPlugin(MonyNativePlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getBridge() == null || getBridge().getWebView() == null) {
                    useDefaultBack();
                    return;
                }
                // The script yields true only when the page defines MonyHandleNativeBack and it
                // returns true. The callback receives that result as a JSON string, so the
                // comparison is against "true".
                getBridge().getWebView().evaluateJavascript(
                    "(function(){return typeof window.MonyHandleNativeBack === 'function' && window.MonyHandleNativeBack();})()",
                    handled -> {
                        if (!"true".equals(handled)) useDefaultBack();
                    }
                );
            }

            private void useDefaultBack() {
                // Disabling this callback first lets the dispatcher fall through to the default
                // handling instead of calling it again. Re-enabling it afterwards keeps later back
                // presses going to the page.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }
}
