/*
 * Starts a race, drives it forward and then pauses it in two ways: the back key, and hiding the
 * canvas behind a Form. It checks that Continue resumes without resetting the race's ticks or
 * distance, and that the pause menu's second item returns to the main menu.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void backKeyAndHidingPauseTheRaceAndContinueKeepsIt() {
        final Game game = new Game().toMainMenu();
        game.startRace(0, 0, 0);
        // Up is held for 80 frames so that car 0 has covered some distance to compare against
        // later.
        game.canvas.keyPressed(Game.UP);
        game.frames(80);
        game.canvas.keyReleased(Game.UP);
        int ticks = game.canvas.raceTicks;
        int distance = game.canvas.objectData[8];
        assertTrue(distance > 0);

        game.tap(Game.BACK);
        game.await(9);
        assertEquals("Continue", game.text(28));
        game.tap(Game.FIRE);
        game.await(0);
        // Continuing must not restart the race, so ticks and distance can only have grown.
        assertTrue(game.canvas.raceTicks >= ticks);
        assertTrue(game.canvas.objectData[8] >= distance);

        Display display = Display.getDisplay(game.midlet);
        // Showing another Displayable hides the canvas, and the race pauses itself, which the loop
        // polls for.
        display.setCurrent(new Form("hidden"));
        for (int i = 0; i < 100 && !game.canvas.paused; i++) {
            Game.sleep(10);
        }
        display.setCurrent(game.canvas);
        for (int i = 0; i < 100 && !game.canvas.isShown(); i++) {
            Game.sleep(10);
        }
        // Once the canvas is shown again, the race comes back in the pause menu rather than
        // running.
        game.await(9);
        game.tap(Game.FIRE);
        game.await(0);
        assertTrue(game.canvas.raceTicks >= ticks);
        assertTrue(game.canvas.objectData[8] >= distance);

        game.tap(Game.BACK);
        game.await(9);
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        game.await(3);
    }
}
