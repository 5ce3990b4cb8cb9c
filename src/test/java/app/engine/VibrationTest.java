package app.engine;

import static org.junit.Assert.assertEquals;

import Z.PC;
import com.nokia.mid.ui.DeviceControl;
import org.junit.Test;

public class VibrationTest {
    static void openVibration(Game game) {
        game.choose(3);
        game.await(21);
        game.choose(1);
        game.await(23);
    }

    /** From the settings to the track choice, where a locked track is picked. */
    static void pickLockedTrack(Game game) {
        game.tap(Game.BACK);
        game.await(3);
        game.choose(0);
        game.await(6);
        game.tap(Game.FIRE);
        game.await(7);
        game.tap(Game.LEFT);
        game.tap(Game.FIRE);
    }

    @Test
    public void previewedKeptAndObeyedByTheGamesPulses() {
        Game game = new Game().toMainMenu();
        GameCanvas canvas = game.canvas;
        openVibration(game);
        // Highlighting "on" previews a pulse; back restores "off".
        game.tap(Game.DOWN);
        assertEquals(50, DeviceControl.vibraStrength);
        game.tap(Game.BACK);
        game.await(21);
        assertEquals(0, DeviceControl.vibraStrength);
        assertEquals(0, canvas.vibraEnabled);
        // With vibration off a locked track does not pulse.
        pickLockedTrack(game);
        assertEquals(0, DeviceControl.vibraStrength);

        // Turned on and selected, it is saved in S0 and a locked track pulses.
        game.tap(Game.BACK);
        game.await(6);
        game.tap(Game.BACK);
        game.await(3);
        openVibration(game);
        game.choose(1);
        game.await(21);
        assertEquals(1, canvas.vibraEnabled);
        assertEquals(1, PC.loadRecord("S0", 0)[5]);
        canvas.stopVibra();
        pickLockedTrack(game);
        assertEquals(50, DeviceControl.vibraStrength);
    }
}
