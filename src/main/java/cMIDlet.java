/*
 * Starts the game as a MIDlet. The first startApp builds the single GameCanvas, shows it and runs
 * it on its own thread; later calls only show the same canvas again through the Display of the
 * instance stored by the constructor. destroyApp clears canvas before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet implements PlayerListener {
	
	public static long stamp = 0x12345678L;
    public static Display display;
    public static cMIDlet instance;
    public static GameCanvas canvas;
    
	public cMIDlet() {
	  instance = this;
	}

	public void startApp() {
    if( null == canvas ) {
      canvas = new GameCanvas();   
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
    display = Display.getDisplay(instance);
    display.setCurrent(canvas);
	}


	public void pauseApp() {
	}
  
	public void destroyApp(boolean unconditional) {
    canvas = null; // ends the game loop
    super.notifyDestroyed();
	}


   public void playerUpdate(Player player, String event, Object eventData) {
      
   }
}
