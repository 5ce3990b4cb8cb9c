package app.engine;

import static org.junit.Assert.assertEquals;

import Z.PC;
import com.nokia.mid.ui.DeviceControl;
import org.junit.Test;

public class VibrationTest {
    @Test
    public void previewedKeptAndObeyedByTheGamesPulses() {
        Game game = new Game().toMainMenu();
        GameCanvas canvas = game.canvas;
        game.choose(3);
        game.await(21);
        game.choose(1);
        game.await(23);
        // Highlighting "on" previews a pulse; back restores "off".
        game.tap(Game.DOWN);
        assertEquals(50, DeviceControl.vibraStrength);
        game.tap(Game.BACK);
        game.await(21);
        assertEquals(0, DeviceControl.vibraStrength);
        assertEquals(0, canvas.vibraEnabled);

        // With vibration off a locked track does not pulse.
        game.tap(Game.BACK);
        game.await(3);
        game.choose(0);
        game.await(6);
        game.tap(Game.FIRE);
        game.await(7);
        game.tap(Game.LEFT);
        game.tap(Game.FIRE);
        assertEquals(0, DeviceControl.vibraStrength);

        // Turned on and selected, it is saved in S0 and a locked track pulses.
        game.tap(Game.BACK);
        game.await(6);
        game.tap(Game.BACK);
        game.await(3);
        game.choose(3);
        game.await(21);
        game.choose(1);
        game.await(23);
        game.choose(1);
        game.await(21);
        assertEquals(1, canvas.vibraEnabled);
        assertEquals(1, PC.loadRecord("S0", 0)[5]);
        canvas.stopVibra();
        game.tap(Game.BACK);
        game.await(3);
        game.choose(0);
        game.await(6);
        game.tap(Game.FIRE);
        game.await(7);
        game.tap(Game.LEFT);
        game.tap(Game.FIRE);
        assertEquals(50, DeviceControl.vibraStrength);
    }
}
