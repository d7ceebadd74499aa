/*
 * Pure decision logic for getting off at a stop. It turns the current distance to the stop, the
 * closest distance seen so far and the speed into a Decision with a level, texts, a dedup key and
 * a stop flag. The caller must feed each returned minDist into the next decide call, because the
 * passed-stop check depends on that running minimum.
 */
package kr.allerix.alight;

import java.util.Locale;

/**
 * 하차 판정의 순수 로직. Android 의존성을 두지 않는다.
 * 판정 임계값은 이 클래스의 상수로 한 곳에 모은다.
 */
final class AlightLogic {

    // ── 판정 임계값 ────────────────────────────────────────
    static final double ARRIVE_M = 200;        // '곧 내려야 함'
    static final double NEAR_M = 800;          // '곧 내릴 준비'
    /**
     * Both passed conditions must hold: e.g. closest approach 300 m and now 750 m gives 450 m back
     * out, which is at least 400, so it counts as passed.
     */
    static final double PASSED_NEAR_M = 500;   // 지나쳤음 판정: 최저 거리가 이 값 안이고
    static final double PASSED_AWAY_M = 400;   //   지금 거리가 저점에서 이만큼 멀어졌을 때
    static final double FAR_TIER_M = 4000;     // 이 밖이면 GPS 주기 완화(배터리)
    static final double MAX_ACCURACY_M = 300;  // 초과 시 판정 보류

    private AlightLogic() {}

    static boolean isEnglish(String lang) {
        return "en".equals(lang);
    }

    /**
     * Any value other than "en", including null, becomes "ko".
     */
    static String normalizeLang(String lang) {
        return isEnglish(lang) ? "en" : "ko";
    }

    /** 두 좌표 간 거리(m) — Haversine. */
    static double distanceM(double lat1, double lng1, double lat2, double lng2) {
        double R = 6371000;
        double dLat = (lat2 - lat1) * Math.PI / 180;
        double dLng = (lng2 - lng1) * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180)
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Clamping sqrt(a) to 1 keeps asin inside its domain when rounding pushes a just above 1.
        return R * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static String formatDistance(double m) {
        // Below 1 km it rounds to the nearest 10 m, e.g. 347 becomes 350m. From 1000 m it shows
        // one decimal in km, and Locale.US keeps the separator a dot, e.g. 1234 becomes 1.2km.
        return m >= 1000 ? String.format(Locale.US, "%.1fkm", m / 1000) : (Math.round(m / 10) * 10) + "m";
    }

    static final class Decision {
        String level;   // 'info' | 'alert' | 'warn'
        String text;    // 화면·알림에 보일 한 줄
        String sub = "";
        String speech = "";
        String key;     // 같은 단계 내 중복 알림 방지용 키
        boolean alert;  // 진동+음성으로 알릴 단계인가
        boolean stop;   // 이 판정으로 추적 종료인가
        /** 지나쳤음 판정에 쓰는 접근 최저 거리. 서비스가 판정 사이에도 보관한다. */
        double minDist;
    }

    static Decision decide(double distM, Double minDist, double speed, String name) {
        return decide(distM, minDist, speed, name, "ko");
    }

    static Decision decide(double distM, Double minDist, double speed, String name, String lang) {
        boolean en = isEnglish(lang);
        if (name == null || name.isEmpty()) name = en ? "your stop" : "내릴 정류장";
        // A null minDist means there has been no decision yet, so the current distance starts the
        // running minimum; after that the minimum only shrinks.
        double minD = minDist == null ? distM : Math.min(minDist, distM);
        Decision d = new Decision();

        // Branch order matters: arrival wins first, and the passed check runs before the near
        // check, so a stop already passed but still within 800 m is reported as passed, not near.
        if (distM <= ARRIVE_M) {
            d.level = "alert";
            d.key = "arrived";
            d.alert = true;
            d.stop = true;
            d.text = en ? "You're near " + name + ". Time to get off." : "지금 " + name + " 근처예요. 내리세요";
            d.speech = en ? "You are near " + name + ". Please get off." : name + " 근처입니다. 내리세요.";
        } else if (minD <= PASSED_NEAR_M && distM - minD >= PASSED_AWAY_M) {
            // 접근한 적이 있고, 저점에서 멀어진 상태 — 지나쳐 버렸다.
            d.level = "warn";
            d.key = "passed";
            d.alert = true;
            d.stop = true;
            d.text = en ? "It looks like you passed " + name : name + "을(를) 지나친 것 같아요";
            d.sub = en ? "Get off at the next stop and take a bus back from the opposite side." : "다음 정류장에서 내려 반대편에서 다시 타세요.";
            d.speech = en ? "It looks like you passed " + name + "." : name + "을 지나친 것 같습니다.";
        } else if (distM <= NEAR_M) {
            d.level = "alert";
            d.key = "near";
            d.alert = true;
            d.text = en ? "About " + formatDistance(distM) + " to " + name + ". Get ready to get off." :
                name + "까지 약 " + formatDistance(distM) + ". 내릴 준비를 하세요";
            d.speech = en ? "Your stop, " + name + ", is coming up. Get ready to get off." :
                name + "에서 곧 내립니다. 내릴 준비를 하세요.";
        } else {
            d.level = "info";
            d.key = "far";
            d.text = en ? formatDistance(distM) + " to " + name :
                name + "까지 " + formatDistance(distM);
            if (speed > 1.5) {
                // Speed is in metres per second: 3000 m at 10 m/s is 300 s, which gives 5 min. The
                // floor of 1 avoids showing 0 min, and speeds of 1.5 m/s or less give no estimate.
                long mins = Math.max(1, Math.round(distM / speed / 60));
                d.sub = en ? "About " + mins + " min left" : "약 " + mins + "분 남음";
            }
        }
        d.minDist = minD;
        return d;
    }
}
