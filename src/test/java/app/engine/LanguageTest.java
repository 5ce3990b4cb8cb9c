/*
 * Chooses a language on first start and again from the settings. It checks the swapped texts and
 * soft key, the index kept in byte 8 of S0 and that loadSettings reads it back. It also checks
 * that drawWrappedText replaces an &1 label within a longer line.
 */
package app.engine;

import static org.junit.Assert.assertEquals;

import Z.PC;
import javax.microedition.lcdui.Font;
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
        // Two downs from the first entry pick the third language, index 2.
        assertEquals(2, PC.loadRecord("S0", 0)[8]);
        // Clearing the field first shows that the 2 afterwards can only come from S0.
        game.canvas.language = 0;
        game.canvas.loadSettings();
        assertEquals(2, game.canvas.language);

        // From the settings: back changes nothing, a choice switches the texts.
        game.choose(3);
        game.await(21);
        game.choose(0);
        game.await(30);
        game.tap(Game.DOWN);
        // Back from the language list leaves the texts in French, as the next check on text 31
        // shows.
        game.tap(Game.BACK);
        game.await(21);
        assertEquals("Langue", game.text(31));
        game.choose(0);
        game.await(30);
        game.choose(4);
        game.await(21);
        assertEquals("Lingua", game.text(31));
        // The Italian choice is index 4 of the list, and that index is what S0 keeps.
        assertEquals(4, PC.loadRecord("S0", 0)[8]);

        // A label followed by more words is replaced in place.
        game.serially(new Runnable() {
            public void run() {
                PC.labels[0] = new StringBuffer("2/3");
                int y = PC.drawWrappedText(new StringBuffer("Race &1 now"), null, 0, 0, 0,
                        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 10, 128, 0, 0, 0);
                assertEquals(10, y);
                // The width is measured on the line with &1 replaced by labels[0], "Race 2/3 now".
                assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                        .stringWidth("Race 2/3 now"), PC.textWidth);
            }
        });
    }
}
