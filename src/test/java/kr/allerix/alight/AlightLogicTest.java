/*
 * Checks AlightLogic's pure rules without Android: how decide picks arrived, passed, near or far
 * from the current distance and the closest distance carried in, how it hands that closest
 * distance on, the minutes-left and destination texts in Korean and English, distance formatting
 * and language normalising.
 */
package kr.allerix.alight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that AlightService's decisions rest on. */
public class AlightLogicTest {

    @Test
    public void arrivalComesFirstAndPassedWinsOverNear() {
        AlightLogic.Decision arrived = AlightLogic.decide(200, 50.0, 0, "시청");
        assertEquals("arrived", arrived.key);
        assertTrue(arrived.alert && arrived.stop);
        // Came within 500 m, now 400 m back out yet still within 800 m: passed, not near.
        AlightLogic.Decision passed = AlightLogic.decide(750, 350.0, 0, "시청");
        assertEquals("passed", passed.key);
        assertEquals("warn", passed.level);
        assertTrue(passed.stop);
        assertEquals("near", AlightLogic.decide(749, 350.0, 0, "시청").key);
        // With no earlier fix, 800 m is still near and 801 m is far.
        AlightLogic.Decision near = AlightLogic.decide(800, null, 0, "시청");
        assertEquals("near", near.key);
        assertTrue(near.alert);
        assertFalse(near.stop);
        assertEquals("far", AlightLogic.decide(801, null, 0, "시청").key);
    }

    @Test
    public void closestDistanceIsCarriedBetweenDecisions() {
        AlightLogic.Decision d = AlightLogic.decide(1000, null, 0, "시청");
        assertEquals(1000, d.minDist, 0);
        d = AlightLogic.decide(450, d.minDist, 0, "시청");
        assertEquals(450, d.minDist, 0);
        // 600 m after 450 m keeps the minimum at 450, and 150 m back out is too little for passed.
        d = AlightLogic.decide(600, d.minDist, 0, "시청");
        assertEquals(450, d.minDist, 0);
        assertEquals("near", d.key);
        // 850 − 450 = 400 m back out, so this is passed even though 850 m lies beyond 800 m.
        assertEquals("passed", AlightLogic.decide(850, d.minDist, 0, "시청").key);
        // 499 m back out, but the closest approach was never within 500 m.
        assertEquals("far", AlightLogic.decide(1000, 501.0, 0, "시청").key);
    }

    @Test
    public void farGivesMinutesLeftOnlyAboveWalkingSpeed() {
        assertEquals("약 5분 남음", AlightLogic.decide(3000, null, 10, "시청").sub);
        assertEquals("About 1 min left", AlightLogic.decide(900, null, 60, "", "en").sub);
        // At 1.5 m/s no time is estimated, so sub is empty.
        assertEquals("", AlightLogic.decide(3000, null, 1.5, "시청").sub);
        // A null or empty stop name drops the name from the text and falls back to the generic
        // wording.
        assertEquals("3.0km to your stop", AlightLogic.decide(3000, null, 0, null, "en").text);
        assertEquals("내릴 정류장까지 3.0km", AlightLogic.decide(3000, null, 0, "").text);
    }

    @Test
    public void formatsDistanceBelowAndAbove1Km() {
        // Below 1 km the metres are rounded (347 gives 350); from 1 km up the text shows
        // kilometres with one decimal.
        assertEquals("350m", AlightLogic.formatDistance(347));
        assertEquals("1.2km", AlightLogic.formatDistance(1234));
        assertEquals("1.0km", AlightLogic.formatDistance(1000));
    }

    @Test
    public void onlyEnStaysEnglish() {
        assertEquals("en", AlightLogic.normalizeLang("en"));
        // Only lowercase "en" stays English; "EN" and null both become "ko".
        assertEquals("ko", AlightLogic.normalizeLang("EN"));
        assertEquals("ko", AlightLogic.normalizeLang(null));
    }
}
