/*
 * Drives the settings' sound screen (25). A chosen level is stored and kept in byte 7 of S0, back
 * leaves the level as it was, and level 0 stops the sound. Sound's getState reads 0 while playing,
 * which getSoundState(0) reports.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import Z.PC;
import org.junit.Test;

public class SoundTest {
    @Test
    public void aChosenLevelIsSavedBackKeepsTheOldOneAndLevelZeroIsSilent() {
        Game game = new Game().toMainMenu();
        GameCanvas canvas = game.canvas;
        // A fresh start has sound level 1.
        assertEquals(1, canvas.soundLevel);
        game.choose(3);
        game.await(21);
        game.choose(2);
        game.await(25);
        game.choose(3);
        game.await(21);
        assertEquals(3, canvas.soundLevel);
        assertEquals(3, PC.loadRecord("S0", 0)[7]);
        assertEquals(0, canvas.getSoundState(0));

        game.choose(2);
        game.await(25);
        // Up moves the highlight, but back must not apply it, so the level stays 3.
        game.tap(Game.UP);
        game.tap(Game.BACK);
        game.await(21);
        assertEquals(3, canvas.soundLevel);

        game.choose(2);
        game.await(25);
        game.tap(Game.DOWN);
        game.choose(0);
        game.await(21);
        assertEquals(0, PC.loadRecord("S0", 0)[7]);
        game.frames(5);
        // Five frames after level 0 is chosen, sound 0 no longer reads as playing.
        assertNotEquals(0, canvas.getSoundState(0));
    }
}
