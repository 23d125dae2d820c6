/*
 * Feeds FloorAlgoHYFI barometer samples 100 ms apart and checks the floor-change events its
 * listener receives, as strings.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloorAlgoHYFITest {
    private final List<String> events = new ArrayList<>();
    private final FloorAlgoHYFI algo = new FloorAlgoHYFI();
    private int sample;

    private void feed(float hPa, int count) {
        for (int i = 0; i < count; i++, sample++) {
            // The running sample counter keeps both clocks rising across calls: sample n is at
            // n×100 ms and at n×100 000 000 ns.
            algo.onPressureEvent(sample * 100L, sample * 100_000_000L, hPa);
        }
    }

    private void climb(float from, float to, int count) {
        // The loop starts at i = 1, so the first sample is already one step along and the last
        // equals to.
        for (int i = 1; i <= count; i++) {
            feed(from + (to - from) * i / count, 1);
        }
    }

    @Test
    public void climbingTwoFloorsGivesOneUpStairEvent() {
        algo.listener = event -> events.add(event.toString());
        algo.start2();
        feed(1013.25f, 60);
        // about 7 m up: 1013.25 hPa to 1012.42 hPa
        climb(1013.25f, 1012.42f, 120);
        // After 6 s at rest and a 12 s climb, the pressure is held 12 s at the new level; exactly
        // one event must follow.
        feed(1012.42f, 120);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains(",UpStair,2,"));
    }

    @Test
    public void aWobblingClimbGivesItsEventBeforeThePause() {
        algo.listener = event -> events.add(event.toString());
        algo.start2();
        feed(1013.25f, 60);
        float p = 1013.25f;
        // Each cycle is 18 samples and nets -0.04 hPa, so 14 cycles fall 0.56 hPa over 25.2 s,
        // with no flat stretch at the end.
        for (int c = 0; c < 14; c++) {   // two steps down in pressure, one back up
            feed(p - 0.03f, 6);
            feed(p - 0.06f, 6);
            feed(p - 0.04f, 6);
            p -= 0.04f;
        }
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains(",UpStair,1,"));
    }

    @Test
    public void changesDuringWarmUpGiveNoEvent() {
        algo.listener = event -> events.add(event.toString());
        algo.start2();
        feed(1013.25f, 2);
        // Only two samples come before the jump, so the 0.83 hPa change falls within warm-up and
        // must give no event.
        feed(1012.42f, 200);
        assertEquals(0, events.size());
    }
}
