/*
 * Drives AlightPlugin through WebLayer the way the web layer would, posting bridge calls and
 * reading the answers the bridge evaluates in the WebView. It checks that start hands the
 * destination and language to AlightService in the start intent, refuses bad input or disabled
 * location before any service is started, asks for location and notifications and goes on without
 * notifications, and that getStatus returns the fields of AlightService.STATUS. Permission prompts
 * are answered by answerPermissions, which plays Android's side of the request the bridge starts.
 */
package kr.allerix.alight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** AlightPlugin's jobs, called through the bridge as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class AlightPluginTest {
    /**
     * Has no closing brace: each caller appends either a lang field and the brace, or just the
     * brace.
     */
    private static final String SEOUL = "{\"lat\":37.5665,\"lng\":126.978,\"name\":\"City Hall\"";
    /**
     * Extra keys under which Android's permission request intent lists the names asked for, and
     * under which the reply carries one grant result per name.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    @Test
    public void startRunsTheServiceWithTheTripAndReportsNotifications() throws Exception {
        // With every permission granted beforehand the bridge shows no prompt, so call can wait
        // for the answer directly.
        WebLayer.grantPermissions();
        WebLayer web = new WebLayer();
        JSONObject answer = web.call("start", SEOUL + ",\"lang\":\"en\"}");
        assertTrue(answer.getBoolean("success"));
        // notifications is true here because the notifications permission was granted; the
        // permission test shows it false when denied.
        assertTrue(answer.getJSONObject("data").getBoolean("notifications"));
        Intent intent = shadowApp.getNextStartedService();
        assertEquals(AlightService.class.getName(), intent.getComponent().getClassName());
        assertEquals(37.5665, intent.getDoubleExtra(AlightService.EXTRA_LAT, 0), 0);
        assertEquals(126.978, intent.getDoubleExtra(AlightService.EXTRA_LNG, 0), 0);
        assertEquals("City Hall", intent.getStringExtra(AlightService.EXTRA_NAME));
        assertEquals("en", intent.getStringExtra(AlightService.EXTRA_LANG));

        // Without a lang field the trip falls back to Korean.
        web.call("start", SEOUL + "}");
        assertEquals("ko", shadowApp.getNextStartedService().getStringExtra(AlightService.EXTRA_LANG));
    }

    @Test
    public void startRefusesABadDestinationOrLocationOffAndStartsNothing() throws Exception {
        WebLayer.grantPermissions();
        WebLayer web = new WebLayer();
        assertRejected("bad_destination", web.call("start", "{\"lng\":126.978}"));
        // A latitude of 39.1 is refused as well, not only a missing one.
        assertRejected("bad_destination", web.call("start", "{\"lat\":39.1,\"lng\":126.978}"));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Only once both providers are off does a valid destination fail with location_off; none
        // of the three refused calls starts a service.
        assertRejected("location_off", web.call("start", SEOUL + "}"));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void startAsksForPermissionsAndNeedsOnlyLocation() throws Exception {
        WebLayer web = new WebLayer();
        // post returns at once, because the answer comes only after the permission prompt has been
        // answered.
        String call = web.post("start", SEOUL + "}");
        answerPermissions(web, false);
        assertRejected("location_denied", web.answer(call));
        assertNull(shadowApp.getNextStartedService());

        // With location already granted, the missing notifications permission is still asked for.
        shadowApp.grantPermissions(LOCATION);
        // answerPermissions still finds fine location in this request, so location is asked for
        // again alongside notifications; granting location and denying notifications lets start
        // succeed with notifications false.
        call = web.post("start", SEOUL + "}");
        answerPermissions(web, true);
        JSONObject answer = web.answer(call);
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").getBoolean("notifications"));
        assertEquals(AlightService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void getStatusGivesTheServicesLatestStatus() throws Exception {
        WebLayer web = new WebLayer();
        // STATUS is a static object the service writes and getStatus reads, so the test fills it
        // directly instead of running the service.
        AlightService.Status st = AlightService.STATUS;
        st.running = true;
        st.level = "alert";
        st.text = "City Hall 까지 약 500m";
        st.sub = "sub";
        st.key = "near";
        st.updatedAt = 1234L;
        JSONObject data = web.call("getStatus", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("running"));
        assertEquals("alert", data.getString("level"));
        assertEquals("City Hall 까지 약 500m", data.getString("text"));
        assertEquals("sub", data.getString("sub"));
        assertEquals("near", data.getString("key"));
        assertEquals(1234L, data.getLong("updatedAt"));
    }

    /** Answers the bridge's permission request as Android does, with location granted or denied. */
    private void answerPermissions(WebLayer web, boolean location) throws InterruptedException {
        ShadowActivity activity = shadowOf(web.activity);
        ShadowActivity.IntentForResult request = null;
        // The bridge starts the request from its own thread, so this polls up to 500 × 10 ms,
        // about 5 s; if nothing arrives, request stays null and reading its intent fails the test.
        for (int i = 0; i < 500 && request == null; i++) {
            Thread.sleep(10);
            request = activity.getNextStartedActivityForResult();
        }
        // The reply must give a result for each name the bridge asked for, in the same order.
        String[] names = request.intent.getStringArrayExtra(PERMISSION_NAMES);
        assertTrue(Arrays.asList(names).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Notifications is always denied and every other name follows location, so the
            // answer's notifications flag is false in both cases this class uses.
            boolean granted = location && !names[i].equals(Manifest.permission.POST_NOTIFICATIONS);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // The shadow application must grant the name as well, so that later permission checks
            // agree with the reply.
            if (granted) shadowApp.grantPermissions(names[i]);
        }
        // Delivers the reply to the activity as the system's permission dialog would, with names
        // and results under the same extra keys.
        activity.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
    }

    private static void assertRejected(String message, JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        // Refusals carry their reason in error.message.
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }
}
