package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupResumeTest {
    @Test
    public void aRunningCupComesBackFromS2AndResumesFromTheMainMenu() {
        Game game = new Game().toMainMenu();
        GameCanvas canvas = game.canvas;
        game.startRace(1, 3, 0);
        game.drive(1500);
        game.skipResults();
        game.await(14);
        int[] scores = canvas.scores.clone();
        // Forget the cup, as a new start would, then let the main menu read S2 back.
        canvas.menuIndex = 0;
        canvas.lapsDone = 0;
        canvas.optionB = 0;
        canvas.scores = new int[4];
        game.tap(Game.BACK);
        game.await(3);
        assertEquals(1, canvas.menuIndex);
        assertEquals(1, canvas.lapsDone);
        assertEquals(3, canvas.optionB);
        assertEquals(scores[3], canvas.scores[3]);
        // The cup item now offers the running cup's standings.
        game.choose(1);
        game.await(12);
        game.choose(1);
        game.await(14);
        game.tap(Game.FIRE);
        game.await(8);
        assertEquals(1, canvas.gameMode);
    }
}
