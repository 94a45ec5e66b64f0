/*
 * Checks Motion's fixed-point positions and speeds against a clock the test sets by hand, starting
 * each motion at 1000 ms.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Motions on the game clock, which no running game loop moves here. */
public class MotionTest {
    Motion motion = new Motion();

    void start(int origin, int velocity, int acceleration, boolean bounded) {
        GameCanvas.time = 1000;
        motion.start(origin, velocity, acceleration, bounded);
    }

    int at(int elapsed) {
        GameCanvas.time = 1000 + elapsed;
        return motion.update();
    }

    @Test
    public void linearAndAcceleratedPositionsAreFixedPoint() {
        start(512, 256, 0, false);
        assertEquals(514, at(2));
        start(0, 0, 512, false);
        assertEquals(4, at(32));
        assertEquals(64, motion.speed);
    }

    @Test
    public void unboundedMotionHoldsItsLastPositionBoundedGoesOn() {
        start(0, 256, -512, false);
        // Speed falls by 512 per 256 ms, reaching zero at 128 ms: unbounded, the motion keeps 61
        // from its last update; bounded, at 200 ms speed is 256 - 400 = -144.
        assertEquals(61, at(100));
        assertEquals(61, at(200));
        assertEquals(0, motion.speed);

        start(0, 256, -512, true);
        assertEquals(61, at(100));
        assertEquals(44, at(200));
        assertEquals(-144, motion.speed);
    }
}
