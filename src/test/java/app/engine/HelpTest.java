/*
 * Walks the help menu (main menu item 4, screen 19), its page at item 1 (screen 20) and the about
 * screen (item 5, screen 4). It checks the page's soft key, its scrolling and the way back to the
 * main menu.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPagesAndAboutOpenScrollAndGoBack() {
        Game game = new Game().toMainMenu();
        game.choose(4);
        game.await(19);
        game.choose(1);
        game.await(20);
        assertEquals("Back", game.midlet.leftSoftKey.toString());
        // The items page is taller than the screen: down scrolls it.
        game.tap(Game.DOWN);
        // Down moves the scroll target below zero, the offset the taller page slides toward.
        assertTrue(game.canvas.scrollTarget < 0);
        game.tap(Game.SELECT);
        game.await(19);
        game.tap(Game.BACK);
        game.await(3);
        game.choose(5);
        game.await(4);
        game.tap(Game.FIRE);
        game.await(3);
    }
}
