/*
 * Drives the real MIDlet in a headless MicroEmulator, reusing the running instance when there is
 * one, and checks the clock, painting, key handling, and the pump's refusal and shutdown rules.
 * Pixels are read from off-screen 176 by 176 images painted by calling paint directly. The
 * expected colours are those of the images in game.dat. await polls a condition so tests can wait
 * for work done on the pump's thread.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet as MicroEmulator runs it, with no window. */
public class GameTest {
    /**
     * Colours the game data's images and backdrop are expected to hold, as 24-bit RGB.
     */
    static final int RED = 0xC82828, GREEN = 0x28A028, BLUE = 0x2828C8, SKY = 0x5AA0E6, GROUND = 0x3C963C;

    /** Starts the MIDlet unless it runs, and returns its canvas. */
    static GameCanvas start() {
        // Launches MicroEmulator only when no canvas exists, so tests reuse one MIDlet.
        if (cMIDlet.canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "cMIDlet"});
        }
        return cMIDlet.canvas;
    }

    /** Starts the MIDlet for the host, then ends it so that nothing else moves the clock. */
    static GameCanvas stopped() throws InterruptedException {
        GameCanvas game = start();
        cMIDlet.instance.destroyApp(true);
        // run sleeps 20 ms per round, so 100 ms lets its loop see the cleared canvas and stop the
        // clock.
        Thread.sleep(100);
        return game;
    }

    /**
     * Ends the loop so it does not keep moving GameCanvas.time under later test classes that set
     * the clock themselves.
     */
    @AfterClass
    public static void end() throws InterruptedException {
        if (cMIDlet.canvas != null) {
            stopped();
        }
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 200 polls of 10 ms; the last check sits in the assert so a timeout fails with its
        // label.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    static Image screen(GameCanvas game) {
        Image screen = Image.createImage(176, 176);
        game.paint(screen.getGraphics());
        return screen;
    }

    /** Paints the game off-screen and reads column x of the player's body, at its middle row. */
    static int body(GameCanvas game, int x) {
        // Applies the same slide offset as paint; row 8 is the middle of the 16-pixel-high body.
        int distance = game.slide.update() >> 8;
        return pixel(screen(game), game.playerX + game.stepX * distance + x, game.playerY + game.stepY * distance + 8);
    }

    @Test
    public void startShowsTheCanvasRunsItsClockAndPaints() throws Exception {
        final GameCanvas game = start();
        await("canvas shown", () -> cMIDlet.display.getCurrent() == game);
        int time = GameCanvas.time;
        Thread.sleep(100);
        assertTrue(GameCanvas.time > time);

        GameCanvas.altImage = 0;
        game.sequence = 0;
        Image screen = screen(game);
        assertEquals(SKY, pixel(screen, 0, 0));
        // The backdrop reaches column 139; column 140 shows the black fill paint lays first.
        assertEquals(GROUND, pixel(screen, 139, 119));
        assertEquals(0, pixel(screen, 140, 0));
        assertEquals(RED, body(game, 8));

        cMIDlet.instance.startApp();
        assertSame(game, cMIDlet.canvas);
    }

    @Test
    public void destroyAppEndsTheMidlet() throws Exception {
        start();
        cMIDlet midlet = cMIDlet.instance;
        midlet.destroyApp(true);
        assertNull(cMIDlet.canvas);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        Thread.sleep(100);
        // After the loop had 100 ms to end, the clock no longer moves.
        int time = GameCanvas.time;
        Thread.sleep(100);
        assertEquals(time, GameCanvas.time);
    }

    /** Records the events that reach handleEvent, and refuses them while asked to. */
    static class Recorder extends GameCanvas {
        final Vector events = new Vector();
        volatile boolean refuse;

        /**
         * Not synchronized, unlike GameCanvas's; constructing a Recorder runs the GameCanvas
         * constructor, reloading the data and starting a pump that feeds this override.
         */
        public boolean handleEvent(int event) {
            if (!refuse) {
                events.addElement(new Integer(event));
            }
            return !refuse;
        }
    }

    @Test
    public void keysReachTheGameInOrderAndRefusedOnesWait() throws Exception {
        start();
        final Recorder game = new Recorder();
        int[] keys = {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
            Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND};
        // An unmapped key enqueues nothing, so the first recorded event is 0.
        game.keyPressed(-5);
        for (int i = 0; i < keys.length; i++) {
            final int handled = i + 1;
            game.keyPressed(keys[i]);
            await("key " + i, () -> game.events.size() == handled);
            assertEquals(new Integer(i), game.events.lastElement());
        }

        game.refuse = true;
        game.keyPressed(Canvas.KEY_NUM1);
        game.keyPressed(Canvas.KEY_NUM2);
        game.keyPressed(Canvas.KEY_NUM3);
        Thread.sleep(300);
        game.refuse = false;
        Thread.sleep(300);
        // Of the three keys pressed while refused, only 1 and 2 arrive after refusal ends, in
        // order.
        assertEquals(14, game.events.size());
        assertEquals(new Integer(1), game.events.elementAt(12));
        assertEquals(new Integer(2), game.events.elementAt(13));

        // The pump's thread joins the group of the thread that starts it.
        final Throwable[] failure = new Throwable[1];
        // Catches any exception escaping the pump's thread.
        final ThreadGroup group = new ThreadGroup("pump") {
            public void uncaughtException(Thread thread, Throwable e) {
                failure[0] = e;
            }
        };
        EventPump pump = new EventPump(game);
        Thread starter = new Thread(group, pump::start);
        starter.start();
        starter.join();
        Thread.sleep(100);
        // Stopping must end the pump's thread without an uncaught exception, and enqueueing
        // afterwards must not throw.
        pump.stop();
        await("pump ended", () -> group.activeCount() == 0);
        assertNull(failure[0]);
        pump.enqueue(1);
    }

    @Test
    public void sixSlidesRightAndStopsWhileTheNextKeyWaits() throws Exception {
        final GameCanvas game = start();
        int x = game.playerX;
        game.keyPressed(Canvas.KEY_NUM6);
        // 8 comes while 6's slide runs, so it is refused until that slide stops.
        game.keyPressed(Canvas.KEY_NUM8);
        await("6 taken", () -> game.stepX == 1);
        int started = game.slide.startTime;
        Thread.sleep(100);
        assertEquals(0, game.stepY);
        await("8 taken", () -> game.stepY == 1);
        // 8's slide starts at least 256 ms after 6's, the length of one slide.
        assertTrue(game.slide.startTime - started >= 256);
        // The slide holds the last position sampled before it stopped: about one 16-pixel step.
        assertTrue(game.playerX - x >= 12 && game.playerX - x <= 16);

        // By now 8's 256 ms slide has ended, so its position no longer changes.
        Thread.sleep(400);
        int position = game.slide.update();
        assertEquals(0, game.slide.speed);
        Thread.sleep(100);
        assertEquals(position, game.slide.update());
    }

    @Test
    public void fiveMovesToTheNextSequence() throws Exception {
        final GameCanvas game = start();
        GameCanvas.altImage = 0;
        game.sequence = 0;
        game.keyPressed(Canvas.KEY_NUM5);
        await("5 taken", () -> game.sequence == 1);
        assertEquals(BLUE, body(game, 8));
    }

    @Test
    public void paletteBlocksGiveImagesAndStarSwitchesThem() throws Exception {
        final GameCanvas game = start();
        Image[] images = game.player.images;
        assertEquals(2, images.length);
        assertEquals(RED, pixel(images[0], 8, 8));
        assertEquals(GREEN, pixel(images[1], 8, 8));
        // The backdrop's PNG, which has no aLTp chunk, follows its 26-byte header and its length.
        byte[] data = GameCanvas.gameData;
        // The length is little-endian: low byte at 26, high byte at 27.
        assertEquals(1, Sprite.loadImages(data, 28, (data[26] & 255) | (data[27] & 255) << 8).length);

        GameCanvas.altImage = 0;
        game.sequence = 0;
        game.keyPressed(Canvas.KEY_STAR);
        await("* taken", () -> GameCanvas.altImage == 1);
        assertEquals(GREEN, body(game, 8));
    }
}
