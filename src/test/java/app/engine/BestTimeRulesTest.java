/*
 * Checks where a finished race's time lands in track 0's five best times. finishWith stages the
 * race's end on the event thread and leaves the results, then the test reads the name-entry row
 * and the table.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BestTimeRulesTest {
    /**
     * The race is set up as finished with all four places taken and car 0's time in word 18, over
     * a given table for track 0.
     */
    static void finishWith(final Game game, final int time, final int[] table) {
        game.serially(new Runnable() {
            public void run() {
                GameCanvas canvas = game.canvas;
                System.arraycopy(table, 0, canvas.bestTimes[0], 0, 5);
                canvas.finished = 1;
                canvas.placesTaken = 4;
                canvas.objectData[18] = time;
            }
        });
        game.skipResults();
    }

    @Test
    public void aTimeGoesBelowEqualOnesAndAFullTableKeepsItsFiveBest() {
        Game game = new Game().toMainMenu();
        game.startRace(0, 0, 0);
        finishWith(game, 300, new int[] {100, 200, 300, 400, 500});
        game.await(11);
        // The new 300 goes after the 300 already at index 2, so it lands in row 3 and the old 500
        // drops off the end.
        assertEquals(3, game.canvas.editRow);
        assertArrayEquals(new int[] {100, 200, 300, 300, 400}, game.canvas.bestTimes[0]);
        game.tap(Game.FIRE);
        game.await(26);
        game.tap(Game.BACK);
        game.await(3);

        game.startRace(0, 0, 0);
        // 501 is slower than all five entries, so the table has no place for it.
        finishWith(game, 501, new int[] {100, 200, 300, 400, 500});
        // No name entry: straight to the main menu, which reads back the table saved before.
        game.await(3);
        assertArrayEquals(new int[] {100, 200, 300, 300, 400}, game.canvas.bestTimes[0]);
    }
}
