package app.engine;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MainMidlet in MicroEmulator's headless mode and plays it through the keypad. */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    final MainMidlet midlet;
    final GameCanvas canvas;

    Game() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "app.engine.MainMidlet", "--propertiesjad", "src/main/jad/kart.jad"});
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 500 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            sleep(10);
        }
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Paints n more frames, as the MIDlet's loop does, without waiting for its frame delay. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /** A key tap, then frames until the screen has taken it. */
    void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(3);
    }

    /** Frames until the given screen is current and has finished sliding in. */
    void await(int screen) {
        for (int i = 0; i < 400 && !(canvas.downHeld == screen && (screen == 0 || canvas.actionHeld == 1
                || screen == 1 || screen == 2 || screen == 18)); i++) {
            frames(1);
        }
        if (canvas.cursor != screen) {
            throw new AssertionError("screen " + canvas.cursor + " instead of " + screen);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    String text(int index) {
        return canvas.labels2[index].toString();
    }
}
