package kr.allerix.alight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as a phone would, MainActivity with its Capacitor bridge, and talks to it as the
 * web layer does: each call is posted to the bridge's androidBridge interface in the form that
 * Capacitor's JavaScript sends, and the answer is read from what the bridge evaluates in the WebView.
 */
final class WebLayer {
    final MainActivity activity;
    final WebView webView;
    private int lastCallbackId;

    WebLayer() {
        // Robolectric has no WebView provider; the bridge checks the installed WebView's version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Grants location and notifications, as a user who allowed them before. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Posts Alight.method(options) and returns its callback id. */
    String post(String method, String options) {
        String callbackId = String.valueOf(++lastCallbackId);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"Alight\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Waits for the bridge's answer to the call, which the plugin gives on Capacitor's own thread. */
    JSONObject answer(String callbackId) throws JSONException, InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (callbackId.equals(answer.getString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    JSONObject call(String method, String options) throws JSONException, InterruptedException {
        return answer(post(method, options));
    }
}
