/*
 * Runs AlightService on a trip that the plugin's start produced and feeds it GPS fixes through the
 * shadow location manager, advancing Robolectric's main-looper clock between steps. Assertions
 * read the shared AlightService.STATUS, the foreground notification (id 1, channel alight_watch),
 * the alert notification (id 2, channel alight_alert), the spoken text, the vibration pattern and
 * the GPS request interval. Each test calls startTrip first, which builds the service and reports
 * the speech engine ready, and only then sends fixes; every fix lets 30 s pass beforehand, so the
 * tests' timings include those gaps.
 */
package kr.allerix.alight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * AlightService's trip jobs, run from the intent that AlightPlugin's start sends, with fixes coming
 * through the location manager. The app's package is instrumented so that the service's
 * System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.allerix.alight")
public class AlightServiceTest {
    private static final double STOP_LAT = 37.5665;
    private static final double STOP_LNG = 126.978;
    /**
     * Vibration pattern expected with an alert: no initial delay, then three 400 ms pulses
     * separated by 150 ms pauses.
     */
    private static final long[] PATTERN = {0, 400, 150, 400, 150, 400};

    private Application app;
    private LocationManager lm;
    private NotificationManager nm;
    private Intent trip;
    private AlightService service;
    private TextToSpeech tts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Permissions are granted up front so start needs no prompt and the bridge answers at
        // once.
        WebLayer.grantPermissions();
    }

    /** Starts a trip to 시청 / City Hall through the bridge, then runs the service Android would start. */
    private void startTrip(String lang, boolean locationOn) throws Exception {
        new WebLayer().call("start", "{\"lat\":" + STOP_LAT + ",\"lng\":" + STOP_LNG + ",\"name\":\""
                + ("en".equals(lang) ? "City Hall" : "시청") + "\",\"lang\":\"" + lang + "\"}");
        // The start intent is kept in trip so a test can send it to the same service again.
        trip = shadowOf(app).getNextStartedService();
        // Providers are switched only after the plugin has accepted the trip, so with locationOn
        // false it is the service, not the plugin, that finds location off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
        // startId 1 marks the first start; the passing test later sends startId 2.
        service = Robolectric.buildService(AlightService.class, trip).create().startCommand(0, 1).get();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is bound
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** After 30 s, a GPS fix the given distance north of the stop. */
    private void fix(double metres, float speed, float accuracy) {
        idle(Duration.ofSeconds(30));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111,194.93 metres per degree of latitude places the fix the given distance
        // due north, with the stop's longitude unchanged.
        loc.setLatitude(STOP_LAT + metres / 111_194.93);
        loc.setLongitude(STOP_LNG);
        loc.setSpeed(speed);
        loc.setAccuracy(accuracy);
        // Both timestamps come from the clocks that idle has just advanced, so each fix carries
        // the current time.
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(loc);
        // Runs the listener callbacks the simulated fix posted on the main looper, so STATUS is
        // updated before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double metres) {
        // Speed 0 gives no minutes-left text, and 10 m accuracy is fine enough for the fix to be
        // decided on.
        fix(metres, 0, 10);
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private LocationRequest gpsRequest() {
        // Reads the first GPS request registered on the shadow; after the service re-registers
        // with a new interval, this returns the new request.
        return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
    }

    /** Takes the alert notification, checking its channel and that it opens the app. */
    private Notification takeAlert() {
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("alight_alert", n.getChannelId());
        assertOpensApp(n);
        // Cancelling id 2 lets a later assertNull on it prove that no new alert was posted since.
        nm.cancel(2);
        return n;
    }

    private static void assertOpensApp(Notification n) {
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Both flags and no others, so tapping brings the existing MainActivity forward instead of
        // stacking another one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
    }

    @Test
    public void startShowsGettingTheLocationInTheForegroundInKorean() throws Exception {
        startTrip("ko", true);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("alight_watch", n.getChannelId());
        assertEquals("위치를 확인하는 중…", text(n));
        assertOpensApp(n);
        assertEquals("하차 알림 진행 상태", nm.getNotificationChannel("alight_watch").getName());
        assertEquals("하차 알림", nm.getNotificationChannel("alight_alert").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("alight_alert").getImportance());
        assertEquals("start", AlightService.STATUS.key);
        assertTrue(AlightService.STATUS.running);
        assertEquals(Locale.KOREAN, shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void tracksFixesAndPacesUpdatesByDistance() throws Exception {
        startTrip("ko", true);
        // Before any fix the service asks for GPS every 5 s.
        assertEquals(5_000, gpsRequest().getIntervalMillis());
        fix(5000, 10, 10);
        assertEquals("시청까지 5.0km", AlightService.STATUS.text);
        assertEquals("약 8분 남음", AlightService.STATUS.sub);
        assertEquals("시청까지 5.0km", text(shadowOf(nm).getNotification(1)));
        // 5 km away at 10 m/s the service slows GPS to every 30 s; 5000 m at 10 m/s is 500 s,
        // which reads as 8 min.
        assertEquals(30_000, gpsRequest().getIntervalMillis());
        fix(3000, 1.5f, 10);
        assertEquals("시청까지 3.0km", AlightService.STATUS.text);
        assertEquals("", AlightService.STATUS.sub);
        // At 3 km but only 1.5 m/s it goes back to 5 s and shows no minutes left.
        assertEquals(5_000, gpsRequest().getIntervalMillis());
        LocationRequest registered = gpsRequest();
        fix(2500);
        // The interval stays at 5 s, so the service keeps its registration instead of requesting
        // anew.
        assertSame(registered, gpsRequest());
        assertNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void nearAlertsOnceThenArrivalAlertsAndEndsTheTrip() throws Exception {
        // Marking Korean available is what lets the service speak; the passing test leaves it out.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        startTrip("ko", true);
        // 700 m is within 800 m, so near raises a notification, speech and vibration together.
        fix(700);
        Notification near = takeAlert();
        assertEquals("하차 알림", title(near));
        assertEquals("시청까지 약 700m. 내릴 준비를 하세요", text(near));
        assertEquals("시청에서 곧 내립니다. 내릴 준비를 하세요.", shadowOf(tts).getLastSpokenText());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(PATTERN, shadowOf(vibrator).getPattern());

        fix(600);
        // A second near fix updates STATUS but posts no new alert.
        assertNull(shadowOf(nm).getNotification(2));
        assertEquals("시청까지 약 600m. 내릴 준비를 하세요", AlightService.STATUS.text);

        // 150 m after a 600 m closest approach reads as arrived and ends the trip: GPS updates are
        // removed and STATUS stops running.
        fix(150);
        assertEquals("지금 시청 근처예요. 내리세요", text(takeAlert()));
        assertEquals("시청 근처입니다. 내리세요.", shadowOf(tts).getLastSpokenText());
        assertFalse(AlightService.STATUS.running);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // The service stops itself only after a delay of more than 7 s and at most 8 s from
        // arrival.
        idle(Duration.ofSeconds(7));
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void passingTheStopWarnsWithAdviceAndEndsTheTrip() throws Exception {
        startTrip("ko", true);
        // 450 m sets the closest approach and raises the near alert, taken here so the next alert
        // can be told apart from it.
        fix(450);
        takeAlert();
        // 860 − 450 = 410 m back out is at least 400 m, so this fix reads as passed.
        fix(860);
        Notification passed = takeAlert();
        assertEquals("지나쳤어요", title(passed));
        assertEquals("시청을(를) 지나친 것 같아요", text(passed));
        assertEquals("warn", AlightService.STATUS.level);
        assertEquals("다음 정류장에서 내려 반대편에서 다시 타세요.", AlightService.STATUS.sub);
        assertFalse(AlightService.STATUS.running);
        // The engine lacks Korean here, so nothing is spoken.
        assertNull(shadowOf(tts).getLastSpokenText());
        // A new trip started within the stop delay is not stopped by the ended one.
        idle(Duration.ofSeconds(4));
        // 4 s after the end the same trip intent arrives again as startId 2; 12 s after the end,
        // past the stop delay, the service is still running.
        service.onStartCommand(trip, 0, 2);
        idle(Duration.ofSeconds(8));
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(AlightService.STATUS.running);
    }

    @Test
    public void inaccurateFixWarnsWithoutDeciding() throws Exception {
        startTrip("ko", true);
        fix(1000);
        // 350 m accuracy is too coarse to decide on, so this fix only warns and leaves the closest
        // distance at 1000 m.
        fix(300, 0, 350);
        assertEquals("warn", AlightService.STATUS.level);
        assertEquals("inaccurate", AlightService.STATUS.key);
        assertEquals("오차 약 350m · 잠시 기다려 주세요", AlightService.STATUS.sub);
        assertNull(shadowOf(nm).getNotification(2));
        // Had the bad fix counted as the closest approach, 750 m would read as passed.
        fix(750);
        assertEquals("near", AlightService.STATUS.key);
        assertTrue(AlightService.STATUS.running);
    }

    @Test
    public void noFixForTwoMinutesWarnsOncePerGap() throws Exception {
        startTrip("ko", true);
        // 110 s without a fix raises nothing yet; 120 s does.
        idle(Duration.ofSeconds(110));
        assertNull(shadowOf(nm).getNotification(2));
        idle(Duration.ofSeconds(10));
        assertEquals("nofix", AlightService.STATUS.key);
        assertEquals("위치 확인 불가", title(takeAlert()));
        idle(Duration.ofMinutes(5));
        // Five more minutes within the same gap post nothing new, even though takeAlert cancelled
        // the first warning.
        assertNull(shadowOf(nm).getNotification(2));

        // A fix ends the gap: fix waits 30 s, the far fix then restarts the count, and 2 minutes
        // after it the warning comes again.
        fix(5000);
        assertEquals("far", AlightService.STATUS.key);
        idle(Duration.ofMinutes(2));
        assertEquals("nofix", AlightService.STATUS.key);
        takeAlert();
    }

    @Test
    public void threeHourCutoffEndsTheTrip() throws Exception {
        startTrip("ko", true);
        // Three hours after the start the trip is ended with the cutoff text, without any fix.
        idle(Duration.ofHours(3));
        assertEquals("알림 시간이 3시간을 넘어 자동으로 종료했어요.", AlightService.STATUS.text);
        assertFalse(AlightService.STATUS.running);
    }

    @Test
    public void locationOffEndsTheTrip() throws Exception {
        // Both providers are off when the service starts, so it ends the trip at once with key
        // ended.
        startTrip("ko", false);
        assertEquals("휴대폰의 위치(GPS)가 꺼져 있어요.", AlightService.STATUS.text);
        assertEquals("ended", AlightService.STATUS.key);
        assertFalse(AlightService.STATUS.running);
    }

    @Test
    public void englishTripWritesAndSpeaksEnglish() throws Exception {
        // US English is made available so the English trip's speech engine takes Locale.US.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        startTrip("en", true);
        assertEquals("Getting your location…", text(shadowOf(service).getLastForegroundNotification()));
        assertEquals("Get-off alert status", nm.getNotificationChannel("alight_watch").getName());
        assertEquals("Get-off alerts", nm.getNotificationChannel("alight_alert").getName());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        fix(700);
        Notification near = takeAlert();
        assertEquals("Get-off alert", title(near));
        assertEquals("About 700m to City Hall. Get ready to get off.", text(near));
        assertEquals("Your stop, City Hall, is coming up. Get ready to get off.", shadowOf(tts).getLastSpokenText());
    }
}
