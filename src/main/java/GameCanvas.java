/*
 * Loads the whole game.dat resource into a shared byte array, builds a backdrop and a player
 * Sprite from it, and starts an EventPump that feeds key events to handleEvent. run repaints every
 * 20 ms and advances the static clock until cMIDlet.canvas no longer points here, then stops the
 * pump. handleEvent and paint are both synchronized, so paint sees a committed position and
 * direction from the same event. handleEvent adds the slide's distance to the position when it
 * commits it, and paint adds the same distance when it draws.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Milliseconds since run started; MotionTest shows Motion measures elapsed time on this clock.
     */
    public static int time;
    public static byte[] gameData;
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics screenGraphics;
    /**
     * Index into player.images, cycled by the star key; static, so it is shared by every canvas.
     */
    public static int altImage;

    public Sprite backdrop;
    public Sprite player;
    public EventPump pump;
    public Motion slide = new Motion();
    public int playerX = 62;
    public int playerY = 52;
    /**
     * Direction of the current slide, each -1, 0 or 1.
     */
    public int stepX;
    public int stepY;
    public int sequence;

    public GameCanvas() {
        try {
            InputStream in = getClass().getResourceAsStream("/game.dat");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            gameData = out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        backdrop = new Sprite(0, 1);
        player = new Sprite(Sprite.dataPos, -1);
        // The pump starts last because handleEvent reads player, which must exist by then.
        pump = new EventPump(this);
        pump.start();
    }

    public void run() {
        long start = System.currentTimeMillis();
        while (cMIDlet.canvas == this) {
            time = (int) (System.currentTimeMillis() - start);
            repaint();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        pump.stop();
    }

    protected void keyPressed(int keyCode) {
        // Digits map to events 0 to 9, star to 10 and pound to 11; any other key is dropped.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            pump.enqueue(keyCode - KEY_NUM0);
        } else if (keyCode == KEY_STAR) {
            pump.enqueue(10);
        } else if (keyCode == KEY_POUND) {
            pump.enqueue(11);
        }
    }

    // Runs on the pump's thread; paint reads what it changes.
    public synchronized boolean handleEvent(int event) {
        if (event == 2 || event == 4 || event == 6 || event == 8) {
            // Positions are 8.8 fixed point: the slide covers 16 pixels in 256 ms, then stops.
            int distance = slide.update() >> 8;
            // A moving slide refuses the event; the tests show the pump keeps it and offers it
            // again later.
            if (slide.speed > 0) {
                return false;
            }
            // Commits the finished slide before the direction changes: a rightward slide adds up
            // to 16 to playerX, the last position the slide sampled.
            playerX += stepX * distance;
            playerY += stepY * distance;
            stepX = event == 4 ? -1 : event == 6 ? 1 : 0;
            stepY = event == 2 ? -1 : event == 8 ? 1 : 0;
            // Speed 8192 falling by 8192 reaches zero at 256 ms, having covered 4096, which the
            // shift by 8 turns into 16 pixels.
            slide.start(0, 8192, -8192, false);
        } else if (event == 5) {
            sequence = (sequence + 1) % player.sequenceCount;
        } else if (event == 10) {
            altImage = (altImage + 1) % player.images.length;
        }
        return true;
    }

    protected synchronized void paint(Graphics g) {
        screenGraphics = g;
        Sprite.graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        backdrop.paintFrameAt(0, 0, 0, 0, false);
        player.setSequence(sequence);
        // The clock modulo the total weight loops the animation: with weight 400, time 4200 gives
        // 200, the second sub-frame.
        player.setSubFrame(player.findSubIndex(time % player.getTotalWeight()));
        int distance = slide.update() >> 8;
        player.paintAlt(playerX + stepX * distance, playerY + stepY * distance, false, false);
    }
}
