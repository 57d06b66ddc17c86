/*
 * Tests of AdaptiveHandler, which decides for each fix passed to setLocation whether it is
 * accepted, read back through isAccepted. Modes come from the adaptive database through
 * loadAdaptiveModes, and the first setLocation after loading serves as the anchor that later fixes
 * are measured against. The tests check the distance, time and turn triggers against the
 * pedestrian limits and the switch of mode after five minutes of steady speed. Every fix lies on
 * the zero meridian, so distances depend on latitude alone.
 */
package com.app.rtt.settings.adaptive;

import static org.junit.Assert.*;

import android.location.Location;

import com.app.realtimetracker.App_Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveHandlerTest {
    /**
     * A fixed base time lets each fix be given as an offset in milliseconds.
     */
    private static final long T0 = 1_700_000_000_000L;

    /** A fix lat degrees north of 0/0, ms after T0. */
    private static Location fix(long ms, double lat, float bearing, float speed) {
        Location l = new Location("gps");
        l.setTime(T0 + ms);
        l.setLatitude(lat);
        // With longitude fixed at 0, a fix's distance from the anchor comes only from its
        // latitude, at about 111 km per degree.
        l.setLongitude(0);
        l.setBearing(bearing);
        l.setSpeed(speed);
        return l;
    }

    private static boolean feed(AdaptiveHandler h, Location l) {
        // feed() returns the handler's verdict on this one fix.
        h.setLocation(l);
        return h.isAccepted();
    }

    /** Handler with the database modes loaded the way the tracker loads them. */
    private static AdaptiveHandler loaded() throws Exception {
        AdaptiveDao dao = App_Application.getInstance().getAdaptiveDatabase().adaptiveDao();
        // Each round counts the rows on a new thread and blocks in FutureTask.get; it stops once
        // the 4 presets are there, or after 300 tries about 30 ms apart.
        for (int i = 0; i < 300; i++) { // presets are inserted on a background thread
            FutureTask<Integer> count = new FutureTask<>(() -> dao.getAll().size());
            new Thread(count).start();
            if (count.get() == 4) break;
            Thread.sleep(30);
        }
        AdaptiveHandler h = new AdaptiveHandler(App_Application.getInstance());
        h.loadAdaptiveModes();
        // loadAdaptiveModes returns before a current mode is set, so this waits up to 300 × 30 ms,
        // about 9 s, for one to appear.
        for (int i = 0; i < 300 && h.getCurrentMode() == null; i++)
            Thread.sleep(30);
        return h;
    }

    /**
     * Loaded handler (starts in pedestrian: angle 3, acceleration 1, speed 3, time 10, distance 50;
     * angle and distance are only measured once modes are loaded), first fix accepted as anchor.
     */
    private static AdaptiveHandler anchored() throws Exception {
        AdaptiveHandler h = loaded();
        // The first fix becomes the anchor; the same fix fed again is accepted as the first fix
        // with an anchor.
        h.setLocation(fix(0, 0, 0, 0));
        assertTrue(feed(h, fix(0, 0, 0, 0)));
        return h;
    }

    @Test
    public void nothingBeforeModesAndAnchorThenFirstFixAccepted() throws Exception {
        AdaptiveHandler noAnchor = new AdaptiveHandler(App_Application.getInstance());
        noAnchor.setCurrentMode(AdaptiveMode.getInstance(AdaptiveMode.MODE_CAR));
        // A mode is set but there is no anchor, so the fix is refused.
        assertFalse(feed(noAnchor, fix(0, 0, 0, 0)));

        AdaptiveHandler h = new AdaptiveHandler(App_Application.getInstance());
        h.setLocation(fix(0, 0, 0, 0));
        // There is an anchor but no loaded modes, so even a fix 60 s later and a whole degree away
        // is refused.
        assertFalse(feed(h, fix(60_000, 1, 0, 0)));
        h = loaded();
        assertEquals(AdaptiveMode.MODE_PEDESTRIAN, h.getCurrentMode().getNameId());
        h.setLocation(fix(0, 0, 0, 0));
        assertTrue(feed(h, fix(1000, 0, 0, 0)));  // first fix with an anchor
        assertFalse(feed(h, fix(2000, 0, 0, 0))); // then only on a trigger
    }

    @Test
    public void distanceCountsFromLastAcceptedFixRoundedUp() throws Exception {
        AdaptiveHandler h = anchored();
        // 0.00027 degrees × about 111 km per degree is roughly 30 m, under the 50 m limit.
        assertFalse(feed(h, fix(1000, 0.00027, 0, 0)));  // ~30 m
        assertFalse(feed(h, fix(2000, 0.000447, 0, 0))); // 49.4 m -> 50, not over 50
        assertTrue(feed(h, fix(3000, 0.000454, 0, 0)));  // 50.2 m -> 51, 1 m from the previous fix
    }

    @Test
    public void timeCountsWholeSeconds() throws Exception {
        AdaptiveHandler h = anchored();
        // 10.9 s counts as 10 whole seconds, not over the limit of 10; 11.0 s counts as 11 and is
        // accepted.
        assertFalse(feed(h, fix(10_900, 0, 0, 0)));
        assertTrue(feed(h, fix(11_000, 0, 0, 0)));
    }

    @Test
    public void turnNeedsAngleAccelerationAndSpeedAllOver() throws Exception {
        AdaptiveHandler h = anchored();
        // Acceleration 2 is above the limit of 1, so the first two fixes test only the angle and
        // the speed.
        h.setAcceleration(2);
        assertFalse(feed(h, fix(1000, 0, 3, 1)));     // angle 3 = limit
        // 0.8 m/s × 3.6 = 2.88 km/h, under the speed limit of 3.
        assertFalse(feed(h, fix(2000, 0, 356, 0.8f))); // 2.88 km/h under 3
        h.setAcceleration(1);
        assertFalse(feed(h, fix(3000, 0, 356, 1)));   // acceleration = limit
        h.setAcceleration(2);
        assertTrue(feed(h, fix(4000, 0, 356, 1)));    // 356 folds to a 4 degree turn
    }

    @Test
    public void switchesAfterFiveMinutesToModeClosestBelowAverage() throws Exception {
        AdaptiveHandler h = loaded();
        List<AdaptiveMode> changed = new ArrayList<>();
        h.setOnAdaptiveModeChanged(changed::add);
        // 20 km/h ÷ 3.6 is about 5.56 m/s, since Location speeds are in metres per second.
        float kmh20 = 20 / 3.6f;
        h.setLocation(fix(0, 0, 0, kmh20));
        // At 299 999 ms, one millisecond short of five minutes, no switch happens yet.
        h.setLocation(fix(299_999, 0, 0, kmh20));
        assertTrue(changed.isEmpty());
        // At exactly 300 000 ms the handler switches to the car mode and calls the listener once
        // with the new current mode.
        h.setLocation(fix(300_000, 0, 0, kmh20));
        assertEquals(AdaptiveMode.MODE_CAR, h.getCurrentMode().getNameId());
        assertEquals(1, changed.size());
        assertSame(h.getCurrentMode(), changed.get(0));
    }
}
