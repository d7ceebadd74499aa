/*
 * Foreground service that watches location for one trip and runs each usable fix through
 * AlightLogic.decide. The result updates STATUS and a silent ongoing notification, and each new
 * decision key that needs an alert triggers one vibration, sound and speech alert. onStartCommand
 * resets per-trip state, then starts location updates, a no-fix watchdog and a three-hour cutoff,
 * all on the main looper, so these fields are touched from one thread. Every ending goes through
 * finishWith, which stops updates, marks STATUS not running and calls stopSelf after a short
 * delay.
 */
package kr.allerix.alight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

/**
 * 하차 추적 포그라운드 서비스.
 * 위치 감시 → 거리 계산 → 진동/음성 → 자동 종료를 네이티브가 맡는다.
 * 판정 로직은 AlightLogic 에 있다.
 */
public class AlightService extends Service implements LocationListener {

    static final String EXTRA_LAT = "lat";
    static final String EXTRA_LNG = "lng";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_LANG = "lang";

    /** 플러그인과 공유하는 최근 상태(단일 프로세스). */
    static final class Status {
        volatile boolean running;
        volatile String level = "info";   // 'info' | 'alert' | 'warn'
        volatile String text = "";
        volatile String sub = "";
        volatile String key = "";
        volatile long updatedAt;
    }

    static final Status STATUS = new Status();

    private static final String CH_WATCH = "alight_watch";
    private static final String CH_ALERT = "alight_alert";
    private static final int ID_WATCH = 1;
    private static final int ID_ALERT = 2;
    private static final long NEAR_INTERVAL_MS = 5_000;
    private static final long FAR_INTERVAL_MS = 30_000;      // FAR_TIER_M 밖: 배터리
    private static final long NO_FIX_WARN_MS = 120_000;      // 신호 2분 끊기면 경고
    private static final long MAX_RUN_MS = 3 * 3600_000L;    // 자동 종료 안전망 3시간
    private static final long STOP_DELAY_MS = 8_000;         // 알림을 읽을 틈을 준다

    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocationManager lm;
    private boolean registered;
    private boolean stopping;
    private boolean ttsReady;
    private String lang = "ko";
    private String localize(String ko, String en) {
        return AlightLogic.isEnglish(lang) ? en : ko;
    }
    private Locale speechLocale() {
        return AlightLogic.isEnglish(lang) ? Locale.US : Locale.KOREAN;
    }
    private double lat;
    private double lng;
    private String name = "";

    /**
     * Closest distance so far, null until the first usable fix. It is carried between fixes for
     * the passed check.
     */
    private Double minDist;
    /**
     * Key of the previous decision. An alert fires only when the new key differs, so each stage
     * alerts once while fixes keep repeating it.
     */
    private String lastKey;
    /**
     * Interval currently registered, or -1 for none, which lets register skip re-registering when
     * the tier is unchanged.
     */
    private long intervalMs = -1;
    private long lastFixAt;
    private boolean noFixWarned;

    private TextToSpeech tts;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !intent.hasExtra(EXTRA_LAT)) {
            // 목적지를 알 수 없으니 조용히 접는다.
            stopSelf();
            return START_NOT_STICKY;
        }
        lat = intent.getDoubleExtra(EXTRA_LAT, 0);
        lng = intent.getDoubleExtra(EXTRA_LNG, 0);
        String nm = intent.getStringExtra(EXTRA_NAME);
        name = nm == null ? "" : nm;
        // 시작할 때마다 언어도 이번 의도에서 새로 읽는다.
        lang = AlightLogic.normalizeLang(intent.getStringExtra(EXTRA_LANG));
        // A new start replaces any trip in progress, so every per-trip value is reset. Setting
        // intervalMs to -1 forces register to request updates again.
        minDist = null;
        lastKey = null;
        noFixWarned = false;
        stopping = false;
        intervalMs = -1;
        // The no-fix time counts from now, so the watchdog also warns when no fix ever arrives.
        lastFixAt = System.currentTimeMillis();

        createChannels();
        String textGetting = localize("위치를 확인하는 중…", "Getting your location…");
        Notification n = watchNotification(textGetting);
        // From Q the location foreground-service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_WATCH, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(ID_WATCH, n);
        }
        setStatus("info", textGetting, "", "start");
        STATUS.running = true;

        // The engine is created once per service. Its init callback sets the speech language and
        // marks it ready, while a reused ready engine only switches language for the new trip. A
        // negative setLanguage result leaves speech off.
        if (tts == null) {
            tts = new TextToSpeech(getApplicationContext(), s -> {
                if (s == TextToSpeech.SUCCESS && tts != null) {
                    ttsReady = tts.setLanguage(speechLocale()) >= 0;
                }
            });
        } else if (ttsReady) {
            ttsReady = tts.setLanguage(speechLocale()) >= 0;
        }

        // Starts at the near interval. The first fix moves it to the far interval if the stop is
        // more than 4 km away.
        register(NEAR_INTERVAL_MS);
        // Removing before posting keeps a repeated start from running two watchdog loops or two
        // cutoffs, and from being stopped by an ended trip's pending stopSelf.
        handler.removeCallbacks(stopLater);
        handler.removeCallbacks(watchdog);
        handler.postDelayed(watchdog, 10_000);
        handler.removeCallbacks(maxRun);
        handler.postDelayed(maxRun, MAX_RUN_MS);
        return START_NOT_STICKY;
    }

    private void register(long interval) {
        // Called after every fix, so an unchanged interval returns early instead of
        // re-registering.
        if (interval == intervalMs) return;
        try {
            if (lm == null) lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (registered) lm.removeUpdates(this);
            boolean anyProvider = false;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.isProviderEnabled(provider)) {
                    // A minimum distance of 0 means updates are paced by time alone. Both
                    // providers feed the same onLocationChanged.
                    lm.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
                    anyProvider = true;
                }
            }
            if (!anyProvider) {
                finishWith(localize("휴대폰의 위치(GPS)가 꺼져 있어요.", "Location (GPS) is turned off."));
                return;
            }
            registered = true;
            intervalMs = interval;
        } catch (SecurityException | IllegalArgumentException e) {
            finishWith(localize("위치 권한이나 위치 서비스를 확인해 주세요.",
                "Check the location permission and location services."));
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (stopping) return;
        // Even a fix that is too inaccurate counts as a signal, so the watchdog stays quiet while
        // fixes still arrive.
        lastFixAt = System.currentTimeMillis();
        noFixWarned = false;

        // 정확도가 쓸 수 없을 만큼 거칠면 판정을 내리지 않는다.
        if (loc.hasAccuracy() && loc.getAccuracy() > AlightLogic.MAX_ACCURACY_M) {
            // A rejected fix still updates the status, but it returns before decide, so minDist is
            // untouched and a bad fix cannot fake a close approach or a pass.
            setStatus("warn",
                    localize("위치가 정확하지 않아요", "Location is not accurate"),
                    localize("오차 약 " + Math.round(loc.getAccuracy()) + "m · 잠시 기다려 주세요",
                        "Error about " + Math.round(loc.getAccuracy()) + " m · please wait"),
                    "inaccurate");
            return;
        }

        double dist = AlightLogic.distanceM(loc.getLatitude(), loc.getLongitude(), lat, lng);
        double speed = loc.hasSpeed() ? loc.getSpeed() : 0;
        AlightLogic.Decision d = AlightLogic.decide(dist, minDist, speed, name, lang);
        minDist = d.minDist;

        setStatus(d.level, d.text, d.sub, d.key);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(ID_WATCH, watchNotification(d.text)); // 상태 알림만 갱신 — 소리 없음

        // Repeated near fixes alert only once. Moving back out to far and then in again alerts
        // again, because far replaces lastKey.
        if (d.alert && !d.key.equals(lastKey)) {
            String title;
            if (d.level.equals("warn")) {
                title = localize("지나쳤어요", "You passed your stop");
            } else {
                title = localize("하차 알림", "Get-off alert");
            }
            alert(title, d.text, d.speech);
        }
        lastKey = d.key;

        // Arrival and passed end tracking. finishWith(null) leaves the decision's text as the
        // final status.
        if (d.stop) {
            finishWith(null);
            return;
        }
        // Beyond 4 km fixes come every 30 s, otherwise every 5 s.
        register(dist > AlightLogic.FAR_TIER_M ? FAR_INTERVAL_MS : NEAR_INTERVAL_MS);
    }

    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int s, Bundle b) {}

    /** 종료할 때는 반드시 이 경로 — 위치 업데이트와 상태를 함께 정리한다. */
    private void finishWith(String noticeText) {
        // Guarded so that the several end paths (a decision, the cutoff, a register failure) run
        // cleanup only once.
        if (stopping) return;
        stopping = true;
        if (noticeText != null) {
            setStatus("warn", noticeText, "", "ended");
        }
        if (registered && lm != null) {
            try { lm.removeUpdates(this); } catch (SecurityException ignored) {}
            registered = false;
        }
        STATUS.running = false;
        // Only the cutoff is cancelled. The watchdog keeps posting but does nothing once stopping
        // is set, and onDestroy clears every callback.
        handler.removeCallbacks(maxRun);
        // 마지막 알림을 읽을 틈을 준 뒤 접는다.
        handler.postDelayed(stopLater, STOP_DELAY_MS);
    }

    private void setStatus(String level, String text, String sub, String key) {
        STATUS.level = level;
        STATUS.text = text;
        STATUS.sub = sub;
        STATUS.key = key;
        STATUS.updatedAt = System.currentTimeMillis();
    }

    /** 하차 알림 — 높은 중요도로 발송 + 진동 + 음성. */
    private void alert(String title, String text, String speech) {
        // Alerts use the high-importance channel with default sound and vibration. They share one
        // id, so a newer alert replaces the previous one.
        Notification n = new NotificationCompat.Builder(this, CH_ALERT)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(openApp())
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_ALERT, n);
        vibrate();
        if (ttsReady && tts != null && !speech.isEmpty()) {
            // QUEUE_FLUSH drops any speech still queued, so only the latest alert is spoken.
            tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "alight");
        }
    }

    @SuppressWarnings("deprecation")
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Delay and on/off durations in milliseconds, starting with no delay. A repeat index
            // of -1 plays the pattern once.
            long[] pattern = {0, 400, 150, 400, 150, 400};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (RuntimeException ignored) {}
    }

    private PendingIntent openApp() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        return PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification watchNotification(String text) {
        // Low priority and setOnlyAlertOnce let this ongoing notification be re-posted on every
        // fix without sound.
        return new NotificationCompat.Builder(this, CH_WATCH)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(localize("하차 알림 진행 중", "Get-off alert running"))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openApp())
                .build();
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel watch = new NotificationChannel(CH_WATCH,
                localize("하차 알림 진행 상태", "Get-off alert status"), NotificationManager.IMPORTANCE_LOW);
        NotificationChannel alertCh = new NotificationChannel(CH_ALERT,
                localize("하차 알림", "Get-off alerts"), NotificationManager.IMPORTANCE_HIGH);
        alertCh.enableVibration(true);
        alertCh.setVibrationPattern(new long[]{0, 400, 150, 400, 150, 400});
        nm.createNotificationChannel(watch);
        nm.createNotificationChannel(alertCh);
    }

    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // Warns at most once per signal gap, since the next fix clears noFixWarned. The loop
            // reposts itself every 10 s until the handler's callbacks are removed.
            if (!noFixWarned && !stopping && System.currentTimeMillis() - lastFixAt >= NO_FIX_WARN_MS) {
                noFixWarned = true;
                String text = localize("위치를 받지 못하고 있어요. 직접 확인해 주세요",
                    "Can't get your location. Please check for yourself.");
                setStatus("warn", text,
                        localize("지하나 터널에서는 GPS가 끊길 수 있어요.", "GPS can drop underground or in tunnels."),
                        "nofix");
                alert(localize("위치 확인 불가", "Location unavailable"), text,
                        localize("위치를 받지 못하고 있습니다. 직접 확인해 주세요.",
                            "Can't get your location. Please check for yourself."));
            }
            handler.postDelayed(this, 10_000);
        }
    };
    private final Runnable stopLater = this::stopSelf;
    private final Runnable maxRun = () -> finishWith(
        localize("알림 시간이 3시간을 넘어 자동으로 종료했어요.",
                "The alert ended automatically after 3 hours."));

    @Override
    public void onDestroy() {
        // Clears the watchdog loop and the pending stopSelf, then releases location updates and
        // the speech engine. running is cleared here too, because destruction may come without
        // finishWith.
        handler.removeCallbacksAndMessages(null);
        if (registered && lm != null) {
            try { lm.removeUpdates(this); } catch (SecurityException ignored) {}
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        STATUS.running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
