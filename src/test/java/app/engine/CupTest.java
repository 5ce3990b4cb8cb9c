/*
 * Plays a three-race cup as driver 2 from the main menu's cup item. After each race it checks the
 * races done, the points handed out and the count kept in S2. At the end it checks that leaving
 * the result clears the cup and opens cup 2 only on a win.
 */
package app.engine;

import static org.junit.Assert.assertEquals;

import Z.PC;
import org.junit.Test;

public class CupTest {
    @Test
    public void aCupOfThreeRacesCountsPointsAndEndsInItsResult() {
        Game game = new Game().toMainMenu();
        GameCanvas canvas = game.canvas;
        game.startRace(1, 2, 0);
        assertEquals(1, canvas.cup);
        for (int race = 1; race <= 3; race++) {
            assertEquals(race - 1, canvas.track);
            game.drive(1500);
            game.skipResults();
            // Car 0 is the player, so word 17 of its 19 is the player's finishing place.
            int place = canvas.objectData[17];
            game.await(14);
            assertEquals(race, canvas.cupRacesDone);
            // Each race hands out 4+2+1+0 = 7 points, so the four totals sum to 7, 14 and 21.
            assertEquals(7 * race, canvas.cupPoints[0] + canvas.cupPoints[1] + canvas.cupPoints[2] + canvas.cupPoints[3]);
            int points = canvas.cupPoints[2];
            // Byte 5 of S2's record follows the number of cup races done.
            assertEquals(race, PC.loadRecord("S2", 0)[5]);
            if (race == 1) {
                // The player drives driver 2, so the place earns that driver 4, 2, 1 or 0 points;
                // second place, for example, gives 2.
                assertEquals(new int[] {4, 2, 1, 0}[place], points);
                // Standings opened again from a race's pause menu count no points.
                game.tap(Game.FIRE);
                game.await(8);
                game.tap(Game.FIRE);
                game.await(0);
                game.tap(Game.BACK);
                game.await(9);
                game.tap(Game.DOWN);
                game.tap(Game.FIRE);
                game.await(14);
                assertEquals(1, canvas.cupRacesDone);
                assertEquals(points, canvas.cupPoints[2]);
            }
            game.tap(Game.FIRE);
            if (race < 3) {
                game.await(8);
                game.tap(Game.FIRE);
                game.await(0);
            }
        }
        game.await(15);
        // A win is driver 2 heading the standings, or having as many points as the driver who
        // does.
        boolean won = canvas.standings[0] == 2 || canvas.cupPoints[canvas.standings[0]] == canvas.cupPoints[2];
        game.tap(Game.FIRE);
        game.await(3);
        assertEquals(0, canvas.cup);
        assertEquals(won ? 2 : 1, canvas.unlockedCups);
    }
}
