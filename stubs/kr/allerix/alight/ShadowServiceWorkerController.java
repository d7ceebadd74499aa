/*
 * Stand-in for a device part that Robolectric lacks: it has no WebView provider, so the real
 * ServiceWorkerController.getInstance throws. This shadow hands Capacitor's bridge a controller that
 * keeps no service worker client, as a WebView with no service workers would.
 * src/test/resources/robolectric.properties registers it for every test.
 */
package kr.allerix.alight;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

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
