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
        assertEquals(1, canvas.menuIndex);
        for (int race = 1; race <= 3; race++) {
            assertEquals(race - 1, canvas.gameMode);
            game.drive(1500);
            game.skipResults();
            int place = canvas.objectData[17];
            game.await(14);
            assertEquals(race, canvas.lapsDone);
            assertEquals(7 * race, canvas.scores[0] + canvas.scores[1] + canvas.scores[2] + canvas.scores[3]);
            int points = canvas.scores[2];
            assertEquals(race, PC.loadRecord("S2", 0)[5]);
            if (race == 1) {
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
                assertEquals(1, canvas.lapsDone);
                assertEquals(points, canvas.scores[2]);
            }
            game.tap(Game.FIRE);
            if (race < 3) {
                game.await(8);
                game.tap(Game.FIRE);
                game.await(0);
            }
        }
        game.await(15);
        boolean won = canvas.optionCosts[0] == 2 || canvas.scores[canvas.optionCosts[0]] == canvas.scores[2];
        game.tap(Game.FIRE);
        game.await(3);
        assertEquals(0, canvas.menuIndex);
        assertEquals(won ? 2 : 1, canvas.flagByte);
    }
}
