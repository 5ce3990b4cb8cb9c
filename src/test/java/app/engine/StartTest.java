/*
 * Follows a start from launch: splash screen 1, then title screen 2 with no soft keys, then the
 * language list (30) with language names as labels. Select on the first entry, English, leads to
 * the main menu with English texts and both soft keys set.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashTitleAndLanguageChoiceLeadToTheMainMenu() {
        Game game = new Game();
        assertEquals(1, game.canvas.screen);
        game.await(2);
        assertNull(game.midlet.leftSoftKey);
        game.tap(Game.FIRE);
        game.await(30);
        assertEquals("English", game.canvas.labels[0].toString());
        assertEquals("Italiano", game.canvas.labels[4].toString());
        game.tap(Game.SELECT);
        game.await(3);
        assertEquals("Race", game.text(5));
        assertEquals("Select", game.midlet.leftSoftKey.toString());
        assertEquals("Back", game.midlet.rightSoftKey.toString());
    }
}
