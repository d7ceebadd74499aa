package kr.allerix.alight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: MainActivity comes up with the Alight plugin on its bridge, and the web layer's
 * calls get answers. Prints each answer the bridge sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void webLayerStartsGetsStatusAndStopsThroughTheBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebLayer.grantPermissions();
        WebLayer web = new WebLayer();

        JSONObject start = web.call("start", "{\"lat\":37.5665,\"lng\":126.978,\"name\":\"City Hall\",\"lang\":\"en\"}");
        System.out.println("Alight.start -> " + start);
        assertTrue(start.getBoolean("success"));
        // Robolectric starts no service by itself: run the one the plugin asked for, as Android would.
        Robolectric.buildService(AlightService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        JSONObject status = web.call("getStatus", "{}");
        System.out.println("Alight.getStatus -> " + status);
        assertTrue(status.getJSONObject("data").getBoolean("running"));
        assertEquals("start", status.getJSONObject("data").getString("key"));

        JSONObject stop = web.call("stop", "{}");
        System.out.println("Alight.stop -> " + stop);
        assertTrue(stop.getBoolean("success"));
        assertEquals(AlightService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(web.call("getStatus", "{}").getJSONObject("data").getBoolean("running"));
    }
}
