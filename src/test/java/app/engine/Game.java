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

    /** A key tap, held over a frame, then frames until the screen has taken it. */
    void tap(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Frames until the given screen is current and has finished sliding in. */
    void await(int screen) {
        for (int i = 0; i < 400 && !(canvas.shownScreen == screen && (screen == 0 || canvas.transition == 1
                || screen == 1 || screen == 2 || screen == 18)); i++) {
            frames(1);
        }
        if (canvas.shownScreen != screen) {
            throw new AssertionError("screen " + canvas.screen + " instead of " + screen);
        }
    }

    /** Splash, title and language (the first) to the main menu. */
    Game toMainMenu() {
        await(2);
        tap(FIRE);
        await(30);
        tap(FIRE);
        await(3);
        return this;
    }

    /** From the main menu's race (0) or cup (1) item through driver and track or cup choice into
     * the race. */
    void startRace(int menuItem, int driver, int track) {
        choose(menuItem);
        await(6);
        for (int i = 0; i < driver; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        if (menuItem == 0) {
            await(7);
            for (int i = 0; i < track; i++) {
                tap(RIGHT);
            }
            tap(FIRE);
        } else {
            await(13);
            for (int i = 0; i < track; i++) {
                tap(DOWN);
            }
            tap(FIRE);
            await(14);
            tap(FIRE);
        }
        await(8);
        tap(FIRE);
        await(0);
    }

    /** Moves a menu's highlight down to the item, then selects it. */
    void choose(int item) {
        for (int i = 0; i < 20 && canvas.menuSelection != item; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** A finished race's results left with fire: every car gets its place. */
    void skipResults() {
        canvas.keyPressed(FIRE);
        frames(1);
        canvas.keyReleased(FIRE);
        frames(1);
    }

    /** Drives car 0 as a player would: up held, steering back toward the road's middle, every item
     * fired, until the race screen is left or the frames run out. */
    void drive(int maxFrames) {
        canvas.keyPressed(UP);
        int steer = 0;
        for (int f = 0; f < maxFrames && canvas.screen == 0 && canvas.finished == 0; f++) {
            int x = canvas.objectData[1];
            int want = x > 2560 ? LEFT : x < -2560 ? RIGHT : 0;
            if (want != steer) {
                if (steer != 0) {
                    canvas.keyReleased(steer);
                }
                if (want != 0) {
                    canvas.keyPressed(want);
                }
                steer = want;
            }
            if ((canvas.objectData[9] & 128) != 0 && f % 8 == 0) {
                tap(FIRE);
            }
            frames(1);
        }
        if (steer != 0) {
            canvas.keyReleased(steer);
        }
        canvas.keyReleased(UP);
    }

    /** Runs the block on the emulator's event thread, between two frames, and waits for it. */
    void serially(final Runnable block) {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    block.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        } else if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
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
        return canvas.strings[index].toString();
    }
}
