package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupRulesTest {
    /** Into the standings of a new cup, where the finished cup is set up and its result shown. */
    static void cupResult(final Game game, int cup, final int[] points, final int[] standings) {
        game.choose(1);
        game.await(6);
        game.tap(Game.FIRE);
        game.await(13);
        game.choose(cup - 1);
        game.await(14);
        game.serially(new Runnable() {
            public void run() {
                System.arraycopy(points, 0, game.canvas.cupPoints, 0, 4);
                System.arraycopy(standings, 0, game.canvas.standings, 0, 4);
                game.canvas.cupRacesDone = 3;
            }
        });
        game.tap(Game.FIRE);
        game.await(15);
        game.tap(Game.FIRE);
    }

    @Test
    public void winsOpenTracksAndCupsLossesNothingAndTheLastCupTheEnding() {
        Game game = new Game().toMainMenu();
        GameCanvas canvas = game.canvas;
        assertEquals(7, canvas.unlockedTracks);
        // Driver 0 loses cup 1: nothing opens.
        cupResult(game, 1, new int[] {4, 12, 5, 0}, new int[] {1, 2, 0, 3});
        game.await(3);
        assertEquals(7, canvas.unlockedTracks);
        assertEquals(1, canvas.unlockedCups);
        // An outright win of cup 1 opens its fourth track too, and cup 2.
        cupResult(game, 1, new int[] {12, 4, 5, 0}, new int[] {0, 2, 1, 3});
        game.await(3);
        assertEquals(15, canvas.unlockedTracks);
        assertEquals(2, canvas.unlockedCups);
        // A tie for first in cup 2 opens its first three tracks and cup 3.
        cupResult(game, 2, new int[] {8, 8, 5, 0}, new int[] {1, 0, 2, 3});
        game.await(3);
        assertEquals(0x7f, canvas.unlockedTracks);
        assertEquals(3, canvas.unlockedCups);
        // Winning cup 3 shows the ending.
        cupResult(game, 3, new int[] {9, 8, 5, 0}, new int[] {0, 1, 2, 3});
        game.await(18);
        assertEquals(0xf7f, canvas.unlockedTracks);
    }
}
