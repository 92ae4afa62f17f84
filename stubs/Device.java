// Stand-in for the parts of an Android device that Capacitor's bridge asks for and Robolectric
// lacks: an installed WebView package and the WebView's ServiceWorkerController. Registered as
// shadows in src/test/resources/robolectric.properties.
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class Device {
    @Implements(WebView.class)
    public static class WebViewPackage extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            final PackageInfo info = new PackageInfo();
            info.packageName = "com.android.webview";
            info.versionName = "140.0.0.0";
            return info;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
