package app.engine;

import static org.junit.Assert.assertEquals;

import Z.PC;
import org.junit.Test;

public class BestTimeTest {
    @Test
    public void aNameTypedAfterARaceGoesIntoTheTrackTableAndRecordS1() {
        Game game = new Game().toMainMenu();
        game.startRace(0, 0, 1);
        game.drive(1500);
        int time = game.canvas.objectData[18];
        game.skipResults();
        game.await(11);
        // 2 twice gives B, then 3 moves on and gives D, then 8 after a pause gives T.
        game.tap('2');
        game.tap('2');
        game.tap('3');
        game.frames(20);
        game.tap('8');
        game.tap('*');
        game.await(26);
        assertEquals("BDT", new String(game.canvas.bestNames[1][0]));
        assertEquals(time, game.canvas.bestTimes[1][0]);
        byte[] s1 = PC.loadRecord("S1", 0);
        assertEquals(time, PC.readInt(s1, 7 + 5 * 4));
        assertEquals('B', s1[247 + 5 * 3]);

        // The table view: right shows the next track's table, left twice wraps round to the last.
        game.tap(Game.RIGHT);
        game.await(26);
        assertEquals(2, game.canvas.screenChoices[26]);
        game.tap(Game.LEFT);
        game.await(26);
        game.tap(Game.LEFT);
        game.await(26);
        game.tap(Game.LEFT);
        game.await(26);
        assertEquals(11, game.canvas.screenChoices[26]);
        game.tap(Game.BACK);
        game.await(3);

        // The main menu reads the tables back from S1.
        game.canvas.bestTimes[1][0] = -1;
        game.tap(Game.BACK);
        game.await(2);
        game.tap(Game.FIRE);
        game.await(3);
        assertEquals(time, game.canvas.bestTimes[1][0]);
    }
}
