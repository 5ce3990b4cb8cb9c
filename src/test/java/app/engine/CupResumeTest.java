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
        int[] points = canvas.cupPoints.clone();
        // Forget the cup, as a new start would, then let the main menu read S2 back.
        canvas.cup = 0;
        canvas.cupRacesDone = 0;
        canvas.driver = 0;
        canvas.cupPoints = new int[4];
        game.tap(Game.BACK);
        game.await(3);
        assertEquals(1, canvas.cup);
        assertEquals(1, canvas.cupRacesDone);
        assertEquals(3, canvas.driver);
        assertEquals(points[3], canvas.cupPoints[3]);
        // The cup item now offers the running cup's standings.
        game.choose(1);
        game.await(12);
        game.choose(1);
        game.await(14);
        game.tap(Game.FIRE);
        game.await(8);
        assertEquals(1, canvas.track);
    }
}
