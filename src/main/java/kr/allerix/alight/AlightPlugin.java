/*
 * Capacitor bridge that lets the web layer start and stop the tracking foreground service and read
 * its last status. start requests the location and notification permissions when either is missing
 * and resumes in permissionsDone. Only location is required there. launch then checks the
 * destination and the location providers before it starts the service with the trip in intent
 * extras. stop and getStatus share the service's static STATUS object.
 */
package kr.allerix.alight;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * 자바스크립트 쪽 네이티브 다리. 하차 추적 서비스를 시작·중지하고 상태를 돌려준다.
 */
@CapacitorPlugin(
    name = "Alight",
    permissions = {
        @Permission(alias = "location", strings = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        }),
        @Permission(alias = "notifications", strings = {
            "android.permission.POST_NOTIFICATIONS"
        })
    })
public class AlightPlugin extends Plugin {

    /** 하차 추적 시작 — { lat, lng, name, lang } */
    @PluginMethod
    public void start(PluginCall call) {
        // Both aliases are requested together even if only one is missing. The callback name must
        // match the annotated method below.
        if (getPermissionState("location") != PermissionState.GRANTED
                || getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAliases(new String[]{"location", "notifications"}, call, "permissionsDone");
            return;
        }
        launch(call);
    }

    @PermissionCallback
    private void permissionsDone(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("location_denied");
            return;
        }
        // 알림 권한은 거부돼도 추적 자체는 가능 — 상태는 반환값으로 알린다.
        launch(call);
    }

    private void launch(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        String name = call.getString("name", "");
        // Missing coordinates, or coordinates outside latitude 33 to 39 and longitude 124 to 132,
        // are rejected before any service is started.
        if (lat == null || lng == null || lat < 33 || lat > 39 || lng < 124 || lng > 132) {
            call.reject("bad_destination");
            return;
        }
        Context ctx = getContext();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // At least one of GPS or network location must be on, the same two providers the service
        // registers with.
        if (lm == null || !(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            call.reject("location_off");
            return;
        }
        // The service calls startForeground at the top of onStartCommand, as a service started
        // this way must do soon after starting.
        ContextCompat.startForegroundService(ctx,
                new Intent(ctx, AlightService.class)
                        .putExtra(AlightService.EXTRA_LAT, lat.doubleValue())
                        .putExtra(AlightService.EXTRA_LNG, lng.doubleValue())
                        .putExtra(AlightService.EXTRA_NAME, name)
                        .putExtra(AlightService.EXTRA_LANG, AlightLogic.normalizeLang(call.getString("lang", "ko"))));
        JSObject ret = new JSObject();
        // Resolves as soon as the start is requested. It reports whether notifications are
        // allowed, because tracking also runs without them.
        ret.put("notifications", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), AlightService.class));
        // Cleared here at once, so a getStatus right after stop reports not running without
        // waiting for the service to be destroyed.
        AlightService.STATUS.running = false;
        call.resolve();
    }

    /** 서비스의 최근 상태 조회 */
    @PluginMethod
    public void getStatus(PluginCall call) {
        AlightService.Status st = AlightService.STATUS;
        JSObject ret = new JSObject();
        ret.put("running", st.running);
        ret.put("level", st.level);
        ret.put("text", st.text);
        ret.put("sub", st.sub);
        ret.put("key", st.key);
        ret.put("updatedAt", st.updatedAt);
        call.resolve(ret);
    }
}
