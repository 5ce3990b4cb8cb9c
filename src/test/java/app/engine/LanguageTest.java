package app.engine;

import static org.junit.Assert.assertEquals;

import Z.PC;
import org.junit.Test;

public class LanguageTest {
    @Test
    public void aChosenLanguageSwitchesTheTextsAndIsKeptInS0() {
        Game game = new Game();
        game.await(2);
        game.tap(Game.FIRE);
        game.await(30);
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        game.tap(Game.FIRE);
        game.await(3);
        assertEquals("Course", game.text(5));
        assertEquals("Choisir", game.midlet.leftSoftKey.toString());
        assertEquals(2, PC.loadRecord("S0", 0)[8]);
        game.canvas.language = 0;
        game.canvas.loadSettings();
        assertEquals(2, game.canvas.language);
    }
}
