/*
 * Draws the player sprite taken from a stopped game into a cleared 176 by 176 image and checks
 * pixels, weights, clipping, mirroring and bounds. Because the game loop has ended, the tests set
 * GameCanvas.time and the static screen fields themselves.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's player sprite drawn off-screen for a caller, with the game loop ended. */
public class SpriteTest {
    /**
     * NONE is the colour every test clears to, so it marks pixels no part drew.
     */
    static final int NONE = 0, WHITE = 0xFFFFFF, RED = GameTest.RED;
    static GameCanvas game;
    static Sprite player;
    Image image = Image.createImage(176, 176);

    @BeforeClass
    public static void load() throws InterruptedException {
        game = GameTest.stopped();
        player = game.player;
        GameCanvas.altImage = 0;
    }

    @Before
    public void clear() {
        Sprite.graphics = image.getGraphics();
        Sprite.graphics.setColor(NONE);
        Sprite.graphics.fillRect(0, 0, 176, 176);
    }

    int at(int x, int y) {
        return GameTest.pixel(image, x, y);
    }

    @Test
    public void thePlayersSequencePlaysByItsWeights() {
        player.setSequence(0);
        assertEquals(400, player.getTotalWeight());
        // Sequence 0 splits its 400 weight into 0 to 199 for sub-frame 0 and 200 to 399 for
        // sub-frame 1; 400 is past the end and gives -1.
        assertEquals(0, player.findSubIndex(199));
        assertEquals(1, player.findSubIndex(200));
        assertEquals(-1, player.findSubIndex(400));
        player.setSequence(1);
        assertEquals(0, player.findSubIndex(149));
        assertEquals(1, player.findSubIndex(150));

        // The stripe on the left of the first frame stands on the right in the second.
        game.sequence = 0;
        // 4199 mod 400 is 199, sub-frame 0; 4200 mod 400 is 200, sub-frame 1.
        GameCanvas.time = 4199;
        assertEquals(WHITE, GameTest.body(game, 1));
        GameCanvas.time = 4200;
        assertEquals(RED, GameTest.body(game, 1));
        assertEquals(WHITE, GameTest.body(game, 14));
    }

    @Test
    public void framesDrawTheirPartsAndMirrorFlippedOnes() {
        player.paintFrameAt(0, 0, 10, 10, false);
        assertEquals(WHITE, at(11, 18));
        assertEquals(RED, at(20, 18));
        // The second frame is the first mirrored: the white stripe moves from x 11 to x 54, column
        // 14 of a frame drawn at 40.
        player.paintFrameAt(0, 1, 40, 10, false);
        assertEquals(RED, at(41, 18));
        assertEquals(WHITE, at(54, 18));
    }

    @Test(timeout = 2000)
    public void aCallersClipCutsPartsAndSkipsThoseOutsideIt() {
        player.paintAt(0, 0, 10, 10, 10, 10, 8, 16, false);
        assertEquals(RED, at(17, 18));
        // Pixel x 18 stays clear, so the clip given ends at x 17.
        assertEquals(NONE, at(18, 18));
        player.paintAt(0, 0, 10, 40, 100, 100, 10, 10, false);
        assertEquals(NONE, at(15, 48));
    }

    @Test
    public void theDefaultClipDependsOnTheTargetAndTheFlag() {
        player.setSequence(0);
        // Off the screen's Graphics the part stops before x 140 and y 116; once Sprite.graphics is
        // the screen's, rows down to 119 are drawn.
        player.paint(130, 110, false);
        assertEquals(RED, at(139, 115));
        assertEquals(NONE, at(140, 115));
        assertEquals(NONE, at(135, 116));
        GameCanvas.screenGraphics = Sprite.graphics;
        player.paint(130, 110, false);
        assertEquals(RED, at(135, 119));
        assertEquals(NONE, at(135, 120));

        GameCanvas.screenWidth = 40;
        GameCanvas.screenHeight = 40;
        player.paintCentered(0, 0, -10, -10);
        assertEquals(RED, at(25, 45));
        assertEquals(NONE, at(15, 45));
        assertEquals(NONE, at(25, 35));
    }

    @Test
    public void framesAnswerMarkersBoundsAndSelection() {
        assertArrayEquals(new byte[] {4, -6, 12, -2}, player.findRecord(0, 0, 7, 0));
        assertNull(player.findRecord(0, 0, 7, 1));
        assertNull(player.findRecord(0, 0, 8, 0));
        player.setSequence(0);
        player.computeBounds();
        assertEquals(16, player.width);
        assertEquals(16, player.height);
        assertEquals(0, player.minY);
        player.selectFrame(3);
        player.computeBounds();
        // Selecting frame 3 raises the top to -2 and the bottom to 14, keeping the 16-row height.
        assertEquals(-2, player.minY);
        assertEquals(14, player.maxY);
    }
}
