/*
 * Checks that the main menu's exit item ends the MIDlet. The test waits up to 100 × 20 ms for the
 * emulator to swap in another MIDlet, then checks that running was cleared.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() {
        Game game = new Game();
        game.toMainMenu();
        game.tap(Game.UP);
        game.tap(Game.FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game.midlet; i++) {
            Game.sleep(20);
        }
        assertEquals(0, game.midlet.running);
        // The emulator's launcher takes over once the MIDlet has been destroyed.
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
