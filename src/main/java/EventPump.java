/*
 * Hands key events from other threads to the game on a background thread. enqueue adds an event to
 * a shared Vector that also serves as the lock, and run takes the head about every 50 ms and
 * passes it to GameCanvas.handleEvent, removing it only once the game accepts it. start launches
 * the thread, and after stop the loop ends, clears the queue and drops the canvas reference.
 */
import java.util.Vector;

public class EventPump implements Runnable {

    private boolean running = false;
    private Vector queue = new Vector(5);
    private GameCanvas game;

    public EventPump(GameCanvas gameCanvas) {
        game = gameCanvas;
    }

    public void enqueue(int event) {
        synchronized (queue) {
            if (queue.size() < 2) //at most 2 events are kept pending
            {
                queue.addElement(new Integer(event));
            }
        }
    }

    public void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            boolean refused = false;
            synchronized (queue) {
                if (queue.size() == 0) {
                    Thread.yield();

                } else {
                    try {

                        int event = ((Integer) queue.firstElement()).intValue();
                        if (event < 12) {
                            boolean processed = true;

                            try {
                                // If handleEvent throws IllegalStateException, processed keeps its
                                // initial true, so the event is dropped rather than retried.
                                processed = game.handleEvent(event);
                            } catch (IllegalStateException ise) {
                            }

                            if (processed) {
                                queue.removeElementAt(0);
                            } else {
                                // A refused event stays at the head and is retried on the next
                                // pass after an extra 23 ms sleep, so later events wait behind it.
                                refused = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (refused) {
                try {
                    Thread.sleep(23);
                } catch (Exception e) {
                }
            }
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
            Thread.yield();
        }

        queue.removeAllElements();
        game = null;
    }
}
