/*
 * Runs the game as a MIDlet. The first startApp builds the GameCanvas, has it load its resources
 * and starts a thread on run, and every startApp makes the canvas current again. Each pass of run
 * repaints the canvas, services the repaint and sleeps out the rest of frameDelay. destroyApp
 * clears running, which ends the loop, and the thread then calls notifyDestroyed.
 */
package app.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its frame loop, one paint per frame, frameDelay
 * milliseconds apart, until running is 0.
 */
public class MainMidlet extends MIDlet implements Runnable {
    public long frameDelay = 66L;
    public int state = 1;
    public int running = 1;
    public int paintPending;
    public StringBuffer leftSoftKey;
    public StringBuffer rightSoftKey;
    private GameCanvas canvas;

    public void setSoftKeys(StringBuffer left, StringBuffer right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    protected void startApp() {
        // startApp can run again after a pause, so only the first call builds the canvas and
        // starts the frame thread.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.loadResources();
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = 0;
    }

    public void run() {
        while (running != 0) {
            long start = System.currentTimeMillis();
            paintPending = 1;
            canvas.repaint();
            canvas.serviceRepaints();
            // With the 66 ms default, a frame that took 20 ms leaves 46 ms to sleep. A frame that
            // took 70 ms gives -4, so the loop sleeps 1 ms instead.
            long wait = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        notifyDestroyed();
    }
}
