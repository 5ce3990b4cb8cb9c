/*
 * Starts one race for the whole class. Each test then works inside game.serially, so no frame runs
 * between its steps: freshTrack resets the track, place puts cars down, and updateObject is called
 * directly. Each car owns 19 ints of objectData, so field k of car n sits at n*19+k.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that a race rests on, each set up on the running race between two frames. */
public class RaceRulesTest {
    /**
     * Shared by every test in the class, which all reuse the one running race.
     */
    static Game game;
    static GameCanvas canvas;

    @BeforeClass
    public static void startRace() {
        game = new Game().toMainMenu();
        game.startRace(0, 0, 0);
        canvas = game.canvas;
    }

    /** Track 0 with the start over: car slots free to move, no keys held. */
    static void freshTrack() {
        canvas.initialize(0, 0);
        canvas.raceTicks = 40;
        canvas.keys = 0;
        canvas.newKeys = 0;
        for (int car = 0; car < 4; car++) {
            // Word 9 is each car's flag word; for car 2, for example, it is index 2*19+9 = 47.
            canvas.objectData[car * 19 + 9] &= ~8192;
        }
    }

    /**
     * Word 3 and word 8 both get the position, written as segment*65536 plus an offset. For
     * example, 65536 + 158*256 = 105984 is offset 40448 into segment 1.
     */
    static void place(int car, int position, int x, int speed) {
        canvas.objectData[car * 19 + 3] = canvas.objectData[car * 19 + 8] = position;
        canvas.objectData[car * 19 + 1] = x;
        canvas.objectData[car * 19 + 6] = speed;
    }

    @Test
    public void anItemBoxRollsAnItemThatFireUses() {
        game.serially(new Runnable() {
            public void run() {
                freshTrack();
                // Car 0 drives into the middle box of segment 1.
                place(0, 65536 + 158 * 256, 0, 1000);
                canvas.updateObject(0, 0);
                // Flag bits 64 and 128: 64 right after the box, 128 once 11 more updates have
                // settled the item, whose index 0..4 sits in word 16 above its low 8 bits.
                assertEquals(64, canvas.objectData[9] & 192);
                for (int frame = 0; frame < 11; frame++) {
                    canvas.updateObject(0, 0);
                }
                assertEquals(128, canvas.objectData[9] & 192);
                int item = canvas.objectData[16] >> 8;
                assertTrue(item >= 0 && item < 5);

                // For each item, the flag bit that using it sets on car 0 (0 for none), and the
                // word-0 value of the object it puts in slot 4 (-1 where nothing is checked).
                int[] flag = {512, 0, 2048, 4096, 0};
                int[] spawned = {-1, 134, -1, -1, 127};
                for (item = 0; item < 5; item++) {
                    freshTrack();
                    place(0, 3 * 65536, 0, 1000);
                    canvas.objectData[9] |= 128;
                    canvas.objectData[16] = item << 8;
                    // newKeys 16 stands for the fire press that uses the held item.
                    canvas.newKeys = 16;
                    canvas.updateObject(0, 0);
                    // Bits 128 and 256 (384) are both clear once the item is used.
                    assertEquals(0, canvas.objectData[9] & 384);
                    assertEquals(flag[item], canvas.objectData[9] & flag[item]);
                    // Where nothing spawns, -1 is compared with itself, so only items 1 and 4 read
                    // slot 4's word 0 at index 76.
                    assertEquals(spawned[item], spawned[item] < 0 ? -1 : canvas.objectData[4 * 19]);
                    assertEquals(item == 2 ? 60 : 0, canvas.countdown);
                }
            }
        });
    }

    @Test
    public void aFasterCarRunningIntoTheBackOfAnotherTakesItsSpeed() {
        game.serially(new Runnable() {
            public void run() {
                freshTrack();
                place(0, 3 * 65536, 0, 3000);
                // Car 1 starts 5500 ahead at a third of car 0's speed, so car 0 reaches it in one
                // update.
                place(1, 3 * 65536 + 5500, 0, 1000);
                canvas.updateObject(0, 0);
                canvas.objectData[19 + 9] |= 8192;
                canvas.updateObject(1, 0);
                assertEquals(16, canvas.objectData[9] & 16);
                assertEquals(16, canvas.objectData[19 + 9] & 16);
                assertEquals(0, canvas.objectData[6]);
                // Afterwards both cars carry bit 16, car 0's speed is 0 and car 1 stands exactly
                // 5122 ahead of car 0's word 3.
                assertEquals(canvas.objectData[3] + 5122, canvas.objectData[19 + 3]);
            }
        });
    }

    @Test
    public void aCarOverADropOffFallsAndComesBackOnTheRoad() {
        game.serially(new Runnable() {
            public void run() {
                freshTrack();
                // Segment 2 of track 0 drops off on the right.
                place(0, 2 * 65536 + 200 * 256, 20000, 1000);
                canvas.updateObject(0, 0);
                assertEquals(4, canvas.objectData[9] & 4);
                assertEquals(0, canvas.objectData[6]);
                for (int frame = 0; frame < 8; frame++) {
                    canvas.updateObject(0, 0);
                }
                // After 8 more updates the fall is over: bit 4 is clear, bit 16384 is set and x is
                // back at 0.
                assertEquals(0, canvas.objectData[9] & 4);
                assertEquals(16384, canvas.objectData[9] & 16384);
                assertEquals(0, canvas.objectData[1]);

                // On segment 1, which has no drop-off, the car only leaves the road.
                freshTrack();
                place(0, 65536 + 40 * 256, 20000, 1000);
                canvas.updateObject(0, 0);
                // Of bits 2 and 4, only bit 2 is set here: off the road, but not falling.
                assertEquals(2, canvas.objectData[9] & 6);
            }
        });
    }

    @Test
    public void skippingTheResultsGivesTheFreePlacesInRaceOrder() {
        game.serially(new Runnable() {
            public void run() {
                freshTrack();
                canvas.finished = 1;
                canvas.placesTaken = 1;
                canvas.finishOrder[0] = 0;
                // Car 0 has already taken place 0; order lists the running order 0, 3, 1, 2.
                canvas.objectData[17] = 0;
                canvas.order[0] = 0;
                canvas.order[1] = 3;
                canvas.order[2] = 1;
                canvas.order[3] = 2;
            }
        });
        canvas.keyPressed(Game.FIRE);
        game.frames(1);
        canvas.keyReleased(Game.FIRE);
        // The free places 1, 2 and 3 go to cars 3, 1 and 2 in running order, and finishOrder
        // records the same.
        assertEquals(1, canvas.objectData[3 * 19 + 17]);
        assertEquals(2, canvas.objectData[19 + 17]);
        assertEquals(3, canvas.objectData[2 * 19 + 17]);
        assertEquals(3, canvas.finishOrder[1]);
        assertEquals(2, canvas.finishOrder[3]);
        // The time makes the empty table: name entry, the table, then back into a race.
        game.await(11);
        game.tap(Game.SELECT);
        game.await(26);
        game.tap(Game.BACK);
        game.await(3);
        // A new race is started so that the tests after this one still find a race running.
        game.startRace(0, 0, 0);
    }

    @Test
    public void tracksFromChoiceThreeOnAreMirroredStoredTracks() {
        game.serially(new Runnable() {
            public void run() {
                // Choice 4 is stored track 3 as it is, choice 3 the same mirrored with one colour.
                canvas.initialize(4, 0);
                byte[] curves = canvas.curves;
                byte[] segmentFlags = canvas.segmentFlags;
                int[] features = canvas.features;
                canvas.initialize(3, 0);
                assertEquals(curves.length, canvas.curves.length);
                for (int i = 0; i < curves.length; i++) {
                    // Mirroring reverses the segment order and negates each curve: segment i takes
                    // -stored[length-1-i].
                    assertEquals(-curves[curves.length - 1 - i], canvas.curves[i]);
                    assertEquals(82, canvas.segmentFlags[i]);
                }
                assertEquals(96, canvas.skySprite);
                // A feature at stored position p moves to length*256 - p, so the last-but-one
                // stored entry comes first.
                assertEquals(curves.length * 256 - features[features.length - 2], canvas.features[0]);

                // Choice 7 mirrors stored track 5 (choice 6), swapping the edges' flag bits.
                canvas.initialize(6, 0);
                segmentFlags = canvas.segmentFlags;
                canvas.initialize(7, 0);
                for (int i = 0; i < segmentFlags.length; i++) {
                    int f = segmentFlags[segmentFlags.length - 1 - i] & 0xff;
                    // The low three flag bits move to the top, bits 3 and 4 stay and the top three
                    // move to the bottom. The 82 above (0x52) maps to 64|16|2 = 82.
                    assertEquals((byte) ((f & 7) << 5 | f & 0x18 | f >> 5), canvas.segmentFlags[i]);
                }
            }
        });
    }
}
