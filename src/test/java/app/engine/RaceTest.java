/*
 * Races driver 1 on track 2 for up to 1500 frames. It checks that car 0 finished with a positive
 * time and that, once the results are skipped, every car has a positive time, the places 0 to 3
 * are each given once and the race screen is left.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RaceTest {
    @Test
    public void aSingleRaceIsDrivenToTheResultsWithFourPlaces() {
        Game game = new Game().toMainMenu();
        game.startRace(0, 1, 2);
        GameCanvas canvas = game.canvas;
        assertEquals(2, canvas.track);
        // Word 0 of car 0 holds the chosen driver, 1 here after one right.
        assertEquals(1, canvas.objectData[0]);
        game.drive(1500);
        assertEquals(1, canvas.finished);
        assertTrue(canvas.objectData[18] > 0);
        game.skipResults();
        int[] places = new int[4];
        for (int car = 0; car < 4; car++) {
            places[car] = canvas.objectData[car * 19 + 17];
            assertTrue(canvas.objectData[car * 19 + 18] > 0);
        }
        // Sorted, the four places read 0 to 3 only if no place is given twice.
        Arrays.sort(places);
        assertEquals("[0, 1, 2, 3]", Arrays.toString(places));
        assertNotEquals(0, canvas.screen);
    }
}
