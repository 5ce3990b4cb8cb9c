package app.engine;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    /**
     * Indexed by difficulty2, which ranges from 0 to 3.
     */
    public static final int[] GAIN_LEVELS = {0, 1, 127, 255};
    public int inputKeys;
    public int keysPressed;
    public int[] scaleTable;
    public int[] candidates;
    public int horizon;
    public byte[] codes;
    public byte[] flags;
    /**
     * One row per colorIndex position 0 to 3, with row 4 for aiControlled objects or slots not in
     * colorIndex. One column per item type 0 to 4.
     */
    public static final byte[][] WEIGHT_TABLE = {
        { 10, 20, 5,  35, 30,  },
        { 35, 25, 5,  15, 20,  },
        { 30, 20, 30, 15, 5,  },
        { 25, 20, 40, 10, 5, },
        { 30, 25, 5,  30, 10, },
    };
    public int[] flags2;
    public int count, finished, cursor2;
    public Random decoyRandom;
    public int countdown;
    // Every object occupies 19 consecutive ints.
    public int[] objectData;
    public int[] bulletY;
    public int[] bulletSpeed;
    public int[] colorIndex;
    /**
     * Two ints per road feature: the start distance (position >> 8), then a packed word.
     */
    public int[] coords;
    /**
     * One entry per coords pair; the feature is active once count reaches it.
     */
    public int[] marks;
    public int[] maxSpeeds;
    public int[][] accelTables;
    /**
     * Two ints per object type: the steering step, then the lateral speed limit.
     */
    public int[] forces;
    public int difficulty2 = 2;

    /**
     * Advances one object by a frame: item roll, then steering (keys when aiControlled is 0,
     * targeting otherwise), speed and height, road features, and finally collisions with lower
     * slots. Positions carry 8 fractional bits: field 1 is lateral, field 3 is distance within the
     * lap and field 8 is total distance. One codes entry spans 65536 distance units.
     */
    public void updateObject(int slot, int aiControlled) {
        if ((objectData[slot * 19 + 9] & 64) != 0) {
            // The low byte of field 16 is a counter and the bits above it hold the item type. When
            // the counter reaches 0, bit 64 is swapped for bit 128 and a type is drawn from
            // WEIGHT_TABLE.
            if ((objectData[slot * 19 + 16] & 255) == 0) {
                objectData[slot * 19 + 9] &= ~64;
                objectData[slot * 19 + 9] |= 128;
                int index;
                // The row is the slot's position in colorIndex, 0 to 3. If the slot is absent the
                // loop ends at 4, which is also the row forced for aiControlled objects, so the
                // index stays within the five rows.
                for (index = 0; index < 4; index++)
                {
                    if (colorIndex[index] == slot) {
                        break;
                    }
                }
                if (aiControlled != 0) {
                    index = 4;
                }
                byte maxWeight = 0;
                for (int i = 0; i < 5; i++) {
                    if (WEIGHT_TABLE[index][i] > maxWeight) {
                        maxWeight = WEIGHT_TABLE[index][i];
                    }
                }
                // weight is below the row maximum, so the largest entry always qualifies and count
                // is at least 1. With row 0 and weight 12, types 1, 3 and 4 qualify (20, 35, 30),
                // and one of them is picked uniformly.
                int weight = (Math.abs(decoyRandom.nextInt()) % maxWeight);
                int count = 0;
                for (int i = 0; i < 5; i++) {
                    if (weight < WEIGHT_TABLE[index][i]) {
                        flags2[count++] = i;
                    }
                }
                // Writing the type alone leaves the counter byte at 0.
                objectData[slot * 19 + 16] = flags2[(Math.abs(decoyRandom.nextInt()) % count)] << 8;
            } else {
                // The counter byte is nonzero here, so the decrement never borrows from the type
                // bits. Each frame the shown type moves on by 1 to 3 places, modulo 5, so it
                // always changes.
                objectData[slot * 19 + 16]--;
                int weaponType = ((objectData[slot * 19 + 16] >> 8)
                        + 1 + (Math.abs(decoyRandom.nextInt()) % 3)) % 5;
                objectData[slot * 19 + 16] &= 255;
                objectData[slot * 19 + 16] |= weaponType << 8;
            }
        }
        // Positions from before this frame's move; the collision code compares them to tell a rear
        // hit from a side hit.
        objectData[slot * 19 + 13] = objectData[slot * 19 + 1];
        objectData[slot * 19 + 14] = objectData[slot * 19 + 3];


        if (aiControlled == 0)
        {
            // Once set, bit 32 keeps accelerating and is dropped only after speed falls to zero.
            if (objectData[slot * 19 + 6] <= 0) {
                objectData[slot * 19 + 9] &= ~32;
            }


            // Steering (bits 1 or 2) below speed 1024 also engages acceleration. Bit 8 brakes and
            // cannot engage it.
            if (((inputKeys & 4) != 0) || (((inputKeys & 3) != 0) && (objectData[slot * 19 + 6] < 1024))) {
                objectData[slot * 19 + 9] |= 32;
            } else if ((inputKeys & 8) != 0) {
                objectData[slot * 19 + 6] -= 128;
            }


            if ((inputKeys & 1) != 0) {
                objectData[slot * 19 + 4] -= forces[(objectData[slot * 19 + 0]) << 1];
            } else if ((inputKeys & 2) != 0) {
                objectData[slot * 19 + 4] += forces[(objectData[slot * 19 + 0]) << 1];
            }


            if ((inputKeys & 8) == 0
                    && (objectData[slot * 19 + 9] & 32) != 0) {
                // speed >> 6 indexes the acceleration table, so speed 1000 uses entry 15. Past the
                // table's end the speed no longer rises here.
                if ((objectData[slot * 19 + 6] >= 0)
                        && ((objectData[slot * 19 + 6] >> 6) < accelTables[objectData[slot * 19 + 0]].length)) {
                    objectData[slot * 19 + 6] +=
                            accelTables[objectData[slot * 19 + 0]][objectData[slot * 19 + 6] >> 6];
                }
            }


            // Firing needs a held item (bit 128). During countdown only the object holding bit
            // 2048 may fire.
            if (((keysPressed & 16) != 0) && ((objectData[slot * 19 + 9] & 128) != 0)
                        && ((countdown == 0) || ((objectData[slot * 19 + 9] & 2048) != 0))) {
                objectData[slot * 19 + 9] |= 256;
            }

        } else if ((objectData[slot * 19 + 9] & 16388) == 0) {

            int mode = 0;
            int collisionFlag = 0;

            int yPostion = objectData[slot * 19 + 1];

            // Avoidance runs only while this object is behind slot 0; objectData[8] is slot 0's
            // total distance.
            if (((objectData[slot * 19 + 9] & 32768) != 0)
                    && (objectData[slot * 19 + 8] < objectData[8])) {
                int opponent;
                for (opponent = 0; opponent < 12; opponent++) {
                    if (bulletY[opponent] == slot) {
                        break;
                    }
                }
                // Walk back through bulletY from the entry before this slot, skipping entries
                // whose slot is free, has bit 4 and is faster than this one. The first entry left
                // is the one tested.
                int incrementor = opponent - 1;
                while ((incrementor >= 0)
                        && ((objectData[bulletY[incrementor] * 19 + 3]) == Integer.MIN_VALUE)
                        && ((objectData[bulletY[incrementor] * 19 + 9] & 4) != 0)
                        && (objectData[slot * 19 + 6] < objectData[bulletY[incrementor] * 19 + 6])) {
                    incrementor--;
                }
                if (incrementor >= 0) {
                    int ypos = bulletY[incrementor] * 19;
                    // Only type 127 counts here. It must be less than 17920 ahead (any distance
                    // behind passes) and laterally within 10368.
                    if ((objectData[ypos + 0] == 127)
                            && (objectData[slot * 19 + 8] + 15360 > objectData[ypos + 8] - 2560)
                            && (objectData[slot * 19 + 1] - 3328 - 3456 < objectData[ypos + 1] - 3328 + 6912)
                            && (objectData[slot * 19 + 1] - 3328 + 6912 + 3456 > objectData[ypos + 1] - 3328)) {
                        collisionFlag = 1;

                        // The target is 13824 to the side this object is already on, switched to
                        // the other side if it would come within 24 units of the road edge.
                        if (objectData[slot * 19 + 1] < objectData[ypos + 1]) {
                            yPostion = objectData[ypos + 1] - 6912 - 6912;
                            if (yPostion >> 8 < (-(horizon / 2)) + 24) {
                                yPostion = objectData[ypos + 1] + 6912 + 6912;
                            }
                        } else {
                            yPostion = objectData[ypos + 1] + 6912 + 6912;
                            if (yPostion >> 8 > (horizon / 2) - 24) {
                                yPostion = objectData[ypos + 1] - 6912 - 6912;
                            }
                        }
                    }
                }
                // With nothing to avoid, scan coords from the end for the last feature starting no
                // more than 15360 ahead, and steer to it if it is active and still ahead.
                if (collisionFlag == 0) {
                    opponent = coords.length - 2;
                    while (opponent >= 0) {
                        if ((coords[opponent] > ((objectData[slot * 19 + 3]
                                + 15360) >> 8)) == false) {
                            break;
                        }

                        opponent -= 2;
                    }
                    if ((opponent >= 0) && ((marks[opponent >> 1] - count) <= 0)
                            && (coords[opponent] > (objectData[slot * 19 + 3] >> 8))) {
                        // Bits 24 to 31 of the packed word are a signed lateral offset, and bits
                        // 16 to 23 are the feature type.
                        int road_type = coords[opponent + 1] >> 24 << 8;

                        if (((coords[opponent + 1] >> 16) & 255) == 6) {
                            // (word >> 1) & 0x7f80 equals the width byte shifted left by 7, which
                            // is half the width in position units, so the target is the middle;
                            // width 40 gives 5120.
                            yPostion = road_type + ((coords[opponent + 1] >> 1)
                                    & 0x7f80);
                            collisionFlag = 1;

                        } else if (((coords[opponent + 1] >> 16)
                                & 255) == 120) {
                            yPostion = road_type;
                            collisionFlag = 1;

                        }
                    }
                }
            }
            if (collisionFlag == 0) {
                int opponent;
                for (opponent = 0; opponent < 4; opponent++) {
                    if (bulletSpeed[opponent] == slot) {
                        break;
                    }
                }
                int incrementor = opponent - 1;

                while ((incrementor >= 0)
                        && ((objectData[bulletSpeed[incrementor] * 19 + 9] & 4) != 0)
                        && (objectData[slot * 19 + 6] < objectData[bulletSpeed[incrementor] * 19 + 6])) {
                    incrementor--;
                }
                if (incrementor >= 0) {
                    int ypos = bulletSpeed[incrementor] * 19;
                    if ((objectData[slot * 19 + 9] & 2048) == 0) {
                        if ((objectData[slot * 19 + 8] + 15360 > objectData[ypos + 8] - 2560)
                                && (objectData[slot * 19 + 1] - 3328 - 3456 < objectData[ypos + 1] - 3328 + 6912)
                                && (objectData[slot * 19 + 1] - 3328 + 6912 + 3456 > objectData[ypos + 1] - 3328)) {
                            collisionFlag = 1;

                            if (objectData[slot * 19 + 1] < objectData[ypos + 1]) {
                                yPostion = objectData[ypos + 1] - 6912 - 6912;
                                if (yPostion >> 8 < (-(horizon / 2)) + 24) {
                                    yPostion = objectData[ypos + 1] + 6912 + 6912;
                                }
                            } else {
                                yPostion = objectData[ypos + 1] + 6912 + 6912;
                                if (yPostion >> 8 > (horizon / 2) - 24) {
                                    yPostion = objectData[ypos + 1] - 6912 - 6912;
                                }
                            }
                        }
                    } else if ((ypos != 0)
                            && (objectData[slot * 19 + 8] + 15360 > objectData[ypos + 8] - 2560)) {
                        collisionFlag = 1;
                        yPostion = objectData[ypos + 1];
                    }
                }
            }
            // Bit 65536 anticipates curves. In the first half of a segment (distance bits 8 to 15
            // below 128) the current code is read, otherwise the next one. A code beyond plus or
            // minus 9 sets a target 36 units inside the edge on the side of its sign.
            if ((collisionFlag == 0) && ((objectData[slot * 19 + 9] & 65536) != 0)) {
                int cursor;
                if ((objectData[slot * 19 + 8] & 65280) < 32768) {
                    cursor = (objectData[slot * 19 + 8] >> 16) % codes.length;
                    if (codes[cursor] > 9) {
                        yPostion = ((horizon / 2 - 36) << 8);
                    } else if (codes[cursor] < -9) {
                        yPostion = ((-(horizon / 2 - 36)) << 8);
                    }
                } else {
                    cursor = ((objectData[slot * 19 + 8]
                            + (65536)) >> 16) % codes.length;
                    if (codes[cursor] > 9) {
                        yPostion = ((horizon / 2 - 36) << 8);
                    } else if (codes[cursor] < -9) {
                        yPostion = ((-(horizon / 2 - 36)) << 8);
                    }
                }
                // Spreads the lateral move over the frames left to the next half-segment boundary.
                // With 16384 units left at speed 2048 that is 8 frames, so a gap of 5120 adds 640
                // per frame. A speed of 0, or a result of 0 frames, skips the division.
                if (objectData[slot * 19 + 6] != 0) {
                    int incrementor =
                            (32768 - (objectData[slot * 19 + 8] & 0x7fff))
                                    / objectData[slot * 19 + 6];
                    if (incrementor != 0) {
                        objectData[slot * 19 + 4] +=
                                (yPostion - objectData[slot * 19 + 1]) / incrementor;
                    }
                }
                // Resetting the target leaves the steering below only to keep the object off the
                // edges.
                yPostion = objectData[slot * 19 + 1];
            }
            // Steers toward the target, or away from an edge once within 24 units of it.
            if ((yPostion < objectData[slot * 19 + 1]) || (objectData[slot * 19 + 1] >> 8 > (horizon / 2) - 24)) {

                objectData[slot * 19 + 4] -= forces[(objectData[slot * 19 + 0]) << 1];
            } else if ((yPostion > objectData[slot * 19 + 1])
                    || (objectData[slot * 19 + 1] >> 8 < (-(horizon / 2)) + 24)) {

                objectData[slot * 19 + 4] += forces[(objectData[slot * 19 + 0]) << 1];
            }
            if ((mode == 0) || ((mode == 1)
                    && (objectData[slot * 19 + 6] < 1024))
                    ) {
                if ((objectData[slot * 19 + 6] >= 0)
                        && ((objectData[slot * 19 + 6] >> 6) < accelTables[objectData[slot * 19 + 0]].length)) {
                    objectData[slot * 19 + 6] +=
                            accelTables[objectData[slot * 19 + 0]][objectData[slot * 19 + 6] >> 6];
                }
            }

            // The absolute random value exceeds 1 << 28 in about seven frames of eight.
            if ((objectData[slot * 19 + 17] == -1)
                    && (Math.abs(decoyRandom.nextInt()) > (1 << 28))
                    && ((objectData[slot * 19 + 9] & 128) != 0)
                    && ((countdown == 0) || ((objectData[slot * 19 + 9] & 2048) != 0))
                    ) {
                objectData[slot * 19 + 9] |= 256;
            }
        }

        // Bits 8192 and 16384 freeze forward, vertical and lateral motion.
        if ((objectData[slot * 19 + 9] & 24576) != 0) {
            objectData[slot * 19 + 6] = objectData[slot * 19 + 5] = objectData[slot * 19 + 4] = 0;
        }

        // Trigger the currently held item.
        if ((objectData[slot * 19 + 9] & 24832) == 256) {
            // Clearing 256 and 128 uses up the item, so one request fires once. Type 0 sets a
            // boost timer of 40, type 2 gives bit 2048 to this object alone among slots 0 to 3 and
            // sets countdown to 60, type 3 sets bit 4096 for 80 frames, and types 1 and 4 spawn an
            // object.
            objectData[slot * 19 + 9] &= ~384;
            if (objectData[slot * 19 + 16] >> 8 == 0) {
                objectData[slot * 19 + 9] |= 512;
                objectData[slot * 19 + 11] = 40;
            } else if (objectData[slot * 19 + 16] >> 8 == 2) {
                for (int i = 0; i < 4; i++) {
                    objectData[i * 19 + 9] &= ~2048;
                }
                objectData[slot * 19 + 9] |= 2048;
                countdown = 60;
                if (slot != cursor2 && finished == 0) {
                    playSample((byte) 2, 1, GAIN_LEVELS[difficulty2], 1);
                }
            } else if (objectData[slot * 19 + 16] >> 8 == 3) {
                objectData[slot * 19 + 9] |= 4096;
                objectData[slot * 19 + 12] = 80;
                if (slot == cursor2 && finished == 0) {
                    playSample((byte) 2, 1, GAIN_LEVELS[difficulty2], 1);
                }
            } else if (objectData[slot * 19 + 16] >> 8 == 1 || objectData[slot * 19 + 16] >> 8 == 4) {
                int spawn;
                // A slot whose field 3 is Integer.MIN_VALUE is free. If slots 4 to 11 are all
                // taken, nothing is spawned.
                for (spawn = 4; spawn < 12 && objectData[spawn * 19 + 3] != Integer.MIN_VALUE; spawn++) {
                }
                if (spawn < 12) {
                    objectData[spawn * 19 + 1] = objectData[slot * 19 + 1];
                    objectData[spawn * 19 + 16] = objectData[spawn * 19 + 15] = objectData[spawn * 19 + 14]
                            = objectData[spawn * 19 + 13] = objectData[spawn * 19 + 12] = objectData[spawn * 19 + 11]
                            = objectData[spawn * 19 + 10] = objectData[spawn * 19 + 9] = objectData[spawn * 19 + 6]
                            = objectData[spawn * 19 + 5] = objectData[spawn * 19 + 4] = objectData[spawn * 19 + 2] = 0;
                    int offset;
                    if (objectData[slot * 19 + 16] >> 8 == 4) {
                        objectData[spawn * 19 + 0] = 127;
                        objectData[spawn * 19 + 10] = 300;
                        offset = -3072;
                    } else {
                        objectData[spawn * 19 + 0] = 134;
                        objectData[spawn * 19 + 10] = 60;
                        objectData[spawn * 19 + 2] = 256;
                        objectData[spawn * 19 + 6] = 3584;
                        offset = 3072;
                    }
                    // Type 127 is placed 3072 behind and type 134 3072 ahead. A negative result is
                    // moved up one lap so that field 8 starts non-negative.
                    int position = offset + objectData[slot * 19 + 3];
                    if (position < 0) {
                        position += codes.length << 16;
                    }
                    objectData[spawn * 19 + 8] = position;
                    objectData[spawn * 19 + 3] = (position + (codes.length << 16)) % (codes.length << 16);
                }
            }
        }

        // Bits 1, 2, 16 and 1024 describe only the current frame and are raised again below if
        // they still apply.
        objectData[slot * 19 + 9] &= ~1043;

        if ((objectData[slot * 19 + 9] & 4096) != 0) {
            objectData[slot * 19 + 12]--;
            if (objectData[slot * 19 + 12] < 0) {
                objectData[slot * 19 + 12] = 0;
                objectData[slot * 19 + 9] &= ~4096;
            }
        }

        if ((objectData[slot * 19 + 9] & 16384) != 0) {
            objectData[slot * 19 + 10]--;
            if (objectData[slot * 19 + 10] < 0) {
                objectData[slot * 19 + 10] = 0;
                objectData[slot * 19 + 9] &= ~16384;
            }
        }

        // The object drops out when more than 12 units past the road half-width on a side the
        // segment's flags allow: top three bits equal to 32 on the negative side, low three bits
        // equal to 1 on the positive side.
        if ((objectData[slot * 19 + 9] & 4) == 0) {
            byte currentCond = flags[(objectData[slot * 19 + 3] >> 16) % codes.length];
            if (((objectData[slot * 19 + 1] < -(horizon << 7) - 12 * 256) && ((currentCond & 0xe0) == 32))
                    || ((objectData[slot * 19 + 1] > (horizon << 7) + 12 * 256) && ((currentCond & 7) == 1))) {
                objectData[slot * 19 + 10] = 0;
                objectData[slot * 19 + 6] = objectData[slot * 19 + 4] = 0;
                objectData[slot * 19 + 9] |= 4;

                if (slot == cursor2 && finished == 0) {
                    playSample((byte) 2, 1, GAIN_LEVELS[difficulty2], 1);
                }
            }
        } else {
            // While bit 4 holds, field 10 counts frames. Without bit 8 the object is recentred
            // once the count exceeds 6. With bit 8 it waits until it is back at height 0 and the
            // count exceeds 2. Either way it then gets bit 16384 for 10 frames.
            objectData[slot * 19 + 6] = objectData[slot * 19 + 4] = 0;
            objectData[slot * 19 + 9] &= ~4624;
            if ((objectData[slot * 19 + 9] & 8) == 0) {
                if (objectData[slot * 19 + 10] > 6) {
                    objectData[slot * 19 + 1] = 0;
                    objectData[slot * 19 + 9] &= ~4;
                    objectData[slot * 19 + 9] |= 16384;
                    objectData[slot * 19 + 10] = 10;
                }
            } else {
                if (objectData[slot * 19 + 10] > 2
                        && objectData[slot * 19 + 2] == 0) {
                    objectData[slot * 19 + 9] &= ~12;
                    objectData[slot * 19 + 9] |= 16384;
                    objectData[slot * 19 + 10] = 10;
                }
            }
            objectData[slot * 19 + 10]++;
        }

        if (slot != 0) {
            if (objectData[slot * 19 + 2] <= 0) {
                // Other slots are paced against slot 0 while on the ground. More than 24576 ahead
                // they slow by 64 while above 1920, more than 24576 behind they gain 32 while
                // below 2560, and otherwise they slow while above 2048.
                if (objectData[slot * 19 + 8] - 24576 > objectData[8]) {
                    if (objectData[slot * 19 + 6] > 1920) {
                        objectData[slot * 19 + 6] -= 64;
                    }
                } else if (objectData[slot * 19 + 8] < objectData[8] - 24576) {
                    if (objectData[slot * 19 + 6] < 2560) {
                        objectData[slot * 19 + 6] += 32;
                    }
                } else if (objectData[slot * 19 + 6] > 2048) {
                    objectData[slot * 19 + 6] -= 64;
                }
            }
            // Boost lasts 20 frames here (the timer drops by 2) against 40 for slot 0, and bit 4
            // suspends it.
            if ((objectData[slot * 19 + 9] & (512 | 4)) == 512) {
                objectData[slot * 19 + 6] = 3072;
                objectData[slot * 19 + 11] -= 2;
                if (objectData[slot * 19 + 11] < 0) {
                    objectData[slot * 19 + 11] = 0;
                    objectData[slot * 19 + 9] &= ~512;
                } else {
                    objectData[slot * 19 + 9] |= 1024;
                }
            }
        } else {
            // Above its type's top speed, slot 0 slows by 32 per frame rather than being clamped.
            if (objectData[slot * 19 + 6] > maxSpeeds[objectData[slot * 19 + 0]]) {
                objectData[slot * 19 + 6] -= 32;
            }
            if ((objectData[slot * 19 + 9] & (512 | 4)) == 512) {
                objectData[slot * 19 + 6] = 3584;
                objectData[slot * 19 + 11]--;
                if (objectData[slot * 19 + 11] < 0) {
                    objectData[slot * 19 + 11] = 0;
                    objectData[slot * 19 + 9] &= ~512;
                } else {
                    objectData[slot * 19 + 9] |= 1024;
                }
            }
        }

        if (objectData[slot * 19 + 6] < 0) {
            objectData[slot * 19 + 6] = 0;
        }
        // Lateral speed is capped at four times forward speed, so a stopped object cannot slide
        // sideways.
        if (Math.abs(objectData[slot * 19 + 4])
                > objectData[slot * 19 + 6] << 2) {
            if (objectData[slot * 19 + 4] < 0) {
                objectData[slot * 19 + 4] = -objectData[slot * 19 + 6] << 2;
            } else {
                objectData[slot * 19 + 4] = objectData[slot * 19 + 6] << 2;
            }
        }
        // Lateral speed loses a quarter each frame (1000 becomes 750) and is then capped at the
        // type's limit.
        objectData[slot * 19 + 4] -= objectData[slot * 19 + 4] >> 2;
        if (Math.abs(objectData[slot * 19 + 4]) >
                forces[((objectData[slot * 19 + 0]) << 1) + 1]) {
            if (objectData[slot * 19 + 4] < 0) {
                objectData[slot * 19 + 4] = -forces[((objectData[slot * 19 + 0]) << 1) + 1];
            } else {
                objectData[slot * 19 + 4] = forces[((objectData[slot * 19 + 0]) << 1) + 1];
            }
        }

        // Sideways push from the road's curvature.
        int currentCond =
                (codes[(objectData[slot * 19 + 3] >> 16)
                        % codes.length] *
                        objectData[slot * 19 + 6]) / 16;

        // The curvature push above is code times speed divided by 16, so code 10 at speed 2048
        // gives 1280. During countdown, objects without bit 2048 move sideways at half rate and
        // feel half the push.
        if ((objectData[slot * 19 + 9] & 2048) == 0 && (countdown != 0)) {
            objectData[slot * 19 + 1] += objectData[slot * 19 + 4] >> 1;
            currentCond >>= 1;
        } else {
            objectData[slot * 19 + 1] += objectData[slot * 19 + 4];
        }
        objectData[slot * 19 + 7] = objectData[slot * 19 + 4];

        // aiControlled objects with bit 131072 ignore the push. If they have no lateral speed,
        // field 7 reports the push instead.
        if (aiControlled != 0 && (objectData[slot * 19 + 9] & 131072) != 0) {
            if (objectData[slot * 19 + 4] == 0) {
                objectData[slot * 19 + 7] = currentCond;
            }
        } else {
            objectData[slot * 19 + 1] -= currentCond;
        }

        // + binds tighter than <<, so the bound is (horizon / 2 + 36) << 8. Reaching it also
        // zeroes any outward lateral speed.
        if (Math.abs(objectData[slot * 19 + 1]) > horizon / 2 + 36 << 8) {
            if (objectData[slot * 19 + 1] > 0) {
                objectData[slot * 19 + 1] = horizon / 2 + 36 << 8;
                if (objectData[slot * 19 + 4] > 0) {
                    objectData[slot * 19 + 4] = 0;
                }
            } else {
                objectData[slot * 19 + 1] = -(horizon / 2 + 36 << 8);
                if (objectData[slot * 19 + 4] < 0) {
                    objectData[slot * 19 + 4] = 0;
                }
            }
        }

        // Skid: on the ground, the curvature push shares the sign of a lateral speed beyond twice
        // the steering step (so it acts against it) and exceeds half that speed. This sets bit 1
        // and costs 64 speed.
        if ((objectData[slot * 19 + 2] == 0)
                && ((currentCond > 0)
                && (objectData[slot * 19 + 4] >
                (forces[(objectData[slot * 19 + 0]) << 1] << 1)) &&
                (currentCond > (objectData[slot * 19 + 4] >> 1))
                || ((currentCond < 0) && (objectData[slot * 19 + 4] <
                -(forces[(objectData[slot * 19 + 0]) << 1] << 1))
                && (currentCond < (objectData[slot * 19 + 4] >> 1))))
        ) {
            objectData[slot * 19 + 9] |= 1;
            objectData[slot * 19 + 6] -= 64;
        }

        // y >> 7 beyond horizon means beyond the road half-width. Speed drops 128 per frame while
        // above 768, and the slot equal to cursor2 vibrates on random frames.
        if (Math.abs(objectData[slot * 19 + 1] >> 7) > horizon) {
            objectData[slot * 19 + 9] |= 2;

            if (objectData[slot * 19 + 6] > 768) {
                objectData[slot * 19 + 6] -= 128;
            }
            if (slot == cursor2 && finished == 0 && (objectData[slot * 19 + 9] & 4) == 0
                    && objectData[slot * 19 + 6] > 0 && (decoyRandom.nextInt() & 1) != 0) {
                vibrate(100, 200L);
            }
        }

        if (objectData[slot * 19 + 6] < 0) {
            objectData[slot * 19 + 6] = 0;
        }

        // Gravity is 768 per frame, and landing reverses and halves vertical speed. A launch at
        // 3328 peaks at 5632 on frame 4, lands on frame 8 and rebounds at 1408.
        objectData[slot * 19 + 5] -= 768;
        objectData[slot * 19 + 2] += objectData[slot * 19 + 5];
        if (objectData[slot * 19 + 2] < 0) {
            objectData[slot * 19 + 2] = 0;
            objectData[slot * 19 + 5] =
                    -objectData[slot * 19 + 5] / 2;
        }

        // Airborne objects keep full forward speed even during countdown.
        if (objectData[slot * 19 + 2] <= 0 && (objectData[slot * 19 + 9] & 2048) == 0 && countdown != 0) {
            objectData[slot * 19 + 8] += objectData[slot * 19 + 6] >> 1;
        } else {
            objectData[slot * 19 + 8] += objectData[slot * 19 + 6];
        }
        // Adding one lap length before % keeps field 3 non-negative while field 8 is less than a
        // lap below zero. With 10 codes a lap is 655360.
        objectData[slot * 19 + 3] = (objectData[slot * 19 + 8]
                + (codes.length << 16)) % (codes.length << 16);

        // Road features near the current position.
        int feature;
        // Precedence groups this as (position + 2560) >> 8. First skip features starting more than
        // 2560 ahead, then visit earlier ones whose end (start plus the low-byte length) lies less
        // than 2560 behind.
        for (feature = coords.length - 2;
                feature >= 0 && coords[feature] > objectData[slot * 19 + 3] + 2560 >> 8; feature -= 2) {
        }
        for (; feature >= 0 && coords[feature] + (coords[feature + 1] & 255) > objectData[slot * 19 + 3] - 2560 >> 8;
                feature -= 2) {
            // A collected feature stays off until count has advanced 40 past the moment it was
            // taken.
            if ((marks[feature >> 1] - count) <= 0) {
                int left = coords[feature + 1] >> 24 << 8;
                int type = coords[feature + 1] >> 16 & 255;
                int width;
                // Type 5 spans the whole road, type 6 carries its own width in bits 8 to 15, and
                // other types take theirs from scaleTable.
                if (type == 5) {
                    left = -horizon / 2 << 8;
                    width = horizon;
                } else if (type == 6) {
                    width = coords[feature + 1] >> 8 & 255;
                } else {
                    width = scaleTable[type];
                }
                int span = width << 8;
                if (type == 5) {
                    // Type 5: touching its first quarter on the ground launches the object
                    // (vertical speed 3328, speed at least 2560). Otherwise, on the ground, the
                    // object is stopped at the quarter point and, once its frame count exceeds 6,
                    // placed 5120 past the feature's end at the road centre.
                    if (objectData[slot * 19 + 1] - 3328 < left + span
                            && objectData[slot * 19 + 1] - 3328 + 6912 > left
                            && objectData[slot * 19 + 2] == 0
                            && objectData[slot * 19 + 3] >> 8 < coords[feature] + (coords[feature + 1] & 255) / 4) {
                        if (objectData[slot * 19 + 6] < 2560) {
                            objectData[slot * 19 + 6] = 2560;
                        }
                        objectData[slot * 19 + 5] = 3328;
                    } else if (objectData[slot * 19 + 2] == 0) {
                        if ((objectData[slot * 19 + 9] & 4) == 0) {
                            if (objectData[slot * 19 + 3] >> 8 < coords[feature] + (coords[feature + 1] & 255) / 4) {
                                // Precedence gives (start + length / 4) << 8. Rebuilding field 8
                                // as whole laps plus field 3 keeps the lap count.
                                objectData[slot * 19 + 3] = coords[feature] + (coords[feature + 1] & 255) / 4 << 8;
                                objectData[slot * 19 + 8] =
                                        (objectData[slot * 19 + 8]
                                                / (codes.length << 16))
                                                * (codes.length << 16)
                                                + objectData[slot * 19 + 3];
                            }
                            objectData[slot * 19 + 10] = 0;
                            objectData[slot * 19 + 6] =
                                    objectData[slot * 19 + 4] = 0;
                            objectData[slot * 19 + 9] &= ~4632;
                            objectData[slot * 19 + 9] |= 4;

                            if (slot == cursor2 && finished == 0) {
                                playSample((byte) 2, 1, GAIN_LEVELS[difficulty2], 1);
                            }
                        } else {
                            objectData[slot * 19 + 6] = objectData[slot * 19 + 4] = 0;
                            if (objectData[slot * 19 + 10] > 6) {
                                objectData[slot * 19 + 3] =
                                        (coords[feature] + (coords[feature + 1] & 255) << 8) + 2560 + 2560;
                                objectData[slot * 19 + 8] =
                                        (objectData[slot * 19 + 8]
                                                / (codes.length << 16))
                                                * (codes.length << 16)
                                                + objectData[slot * 19 + 3];
                                objectData[slot * 19 + 1] = 0;
                                objectData[slot * 19 + 9] &= ~4;
                                objectData[slot * 19 + 9] |= 16384;
                                objectData[slot * 19 + 10] = 10;
                            }
                            objectData[slot * 19 + 10]++;
                        }
                    }
                } else if (objectData[slot * 19 + 1] - 3328 < left + span
                        && objectData[slot * 19 + 1] - 3328 + 6912 > left) {
                    // Type 6 sets speed 4096 on the ground. Any lateral hit ends the scan, so at
                    // most one feature other than type 5 acts per frame.
                    if (type == 6) {
                        if (objectData[slot * 19 + 2] == 0) {
                            objectData[slot * 19 + 6] = 4096;
                            objectData[slot * 19 + 9] |= 1024;
                        }
                        break;
                    }
                    // Type 120 is taken only with no item rolling or held (bits 64 and 128 clear),
                    // and it starts a 10-frame roll.
                    if (type == 120 && (objectData[slot * 19 + 9] & (64 | 128)) == 0) {
                        marks[feature >> 1] = count + 40;
                        objectData[slot * 19 + 9] |= 64;
                        objectData[slot * 19 + 16] = 10;
                        if (slot == cursor2 && finished == 0) {
                            playSample((byte) 1, 1, GAIN_LEVELS[difficulty2], 1);
                        }
                    }
                    break;
                }
            }
        }

        // Collisions with the objects updated before this one.
        for (int opponent = 0; opponent < slot; opponent++) {
            // The test passes when the distance positions differ by less than 5120 and the lateral
            // positions by less than 6912. Each pair is handled once because only lower slots are
            // checked.
            if (((objectData[slot * 19 + 9] & 16388) == 0)
                    && ((objectData[opponent * 19 + 9] & 16388) == 0)
                    && (objectData[slot * 19 + 3] + 2560 > objectData[opponent * 19 + 3] - 2560)
                    && (objectData[slot * 19 + 3] - 2560 < objectData[opponent * 19 + 3] + 2560)
                    && (objectData[slot * 19 + 1] - 3328 < objectData[opponent * 19 + 1] - 3328 + 6912)
                    && (objectData[slot * 19 + 1] - 3328 + 6912 > objectData[opponent * 19 + 1] - 3328)) {

                // During countdown with only one of the pair holding 2048, the holder knocks the
                // other down. If the other has 4096 and the holder does not, the other's 4096 is
                // spent and the holder goes down instead; if both have 4096, both lose it.
                // Knocking down zeroes speed, sets bits 8 and 4 and launches upward at 3328.
                if ((countdown != 0)
                        && ((objectData[slot * 19 + 9] & 2048) != (objectData[opponent * 19 + 9] & 2048))) {
                    if ((objectData[slot * 19 + 9] & 2048) != 0) {
                        if ((objectData[opponent * 19 + 9] & 4096) != 0
                                && ((objectData[opponent * 19 + 9] & 4096) == 0
                                || (objectData[slot * 19 + 9] & 4096) == 0)) {
                            objectData[opponent * 19 + 9] &= ~4096;
                            objectData[slot * 19 + 6] =
                                    objectData[slot * 19 + 4] = 0;
                            objectData[slot * 19 + 9] |= 8 | 4;
                            objectData[slot * 19 + 10] = 0;
                            objectData[slot * 19 + 5] = 3328;
                        } else {
                            if ((objectData[opponent * 19 + 9] & 4096) != 0) {
                                objectData[slot * 19 + 9] &= ~4096;
                                objectData[opponent * 19 + 9] &= ~4096;
                            }
                            objectData[opponent * 19 + 6] =
                                    objectData[opponent * 19 + 4] = 0;
                            objectData[opponent * 19 + 9] |= 8 | 4;
                            objectData[opponent * 19 + 10] = 0;
                            objectData[opponent * 19 + 5] = 3328;
                        }
                    } else if ((objectData[slot * 19 + 9] & 4096) != 0
                            && ((objectData[slot * 19 + 9] & 4096) == 0
                            || (objectData[opponent * 19 + 9] & 4096) == 0)) {
                        objectData[slot * 19 + 9] &= ~4096;
                        objectData[opponent * 19 + 6] =
                                objectData[opponent * 19 + 4] = 0;
                        objectData[opponent * 19 + 9] |= 8 | 4;
                        objectData[opponent * 19 + 10] = 0;
                        objectData[opponent * 19 + 5] = 3328;
                    } else {
                        if ((objectData[slot * 19 + 9] & 4096) != 0) {
                            objectData[opponent * 19 + 9] &= ~4096;
                            objectData[slot * 19 + 9] &= ~4096;
                        }
                        objectData[slot * 19 + 6] =
                                objectData[slot * 19 + 4] = 0;
                        objectData[slot * 19 + 9] |= 8 | 4;
                        objectData[slot * 19 + 10] = 0;
                        objectData[slot * 19 + 5] = 3328;
                    }
                } else {
                    objectData[slot * 19 + 9] |= 16;
                    objectData[opponent * 19 + 9] |= 16;

                    int chk;
                    // Using the positions from before the move: lateral and distance overlap gives
                    // 3, lateral overlap only gives 1 (a rear hit), and no lateral overlap gives 2
                    // (a side hit).
                    if (objectData[slot * 19 + 13] - 3328 < objectData[opponent * 19 + 13] - 3328 + 6912
                            && objectData[slot * 19 + 13] - 3328 + 6912 > objectData[opponent * 19 + 13] - 3328) {
                        if (objectData[slot * 19 + 14] + 2560 > objectData[opponent * 19 + 14] - 2560
                                && objectData[slot * 19 + 14] - 2560 < objectData[opponent * 19 + 14] + 2560) {
                            chk = 3;
                        } else {
                            chk = 1;
                        }
                    } else
                    {
                        chk = 2;
                    }
                    // If only one of the pair has 4096, the other is knocked down and no push
                    // follows. Otherwise both lose 4096 and the push below applies.
                    if (((objectData[slot * 19 + 9] & 4096) != 0)
                            && ((objectData[opponent * 19 + 9] & 4096) == 0)) {

                        objectData[slot * 19 + 9] &= ~(4096 | 16);

                        objectData[opponent * 19 + 6] =
                                objectData[opponent * 19 + 4] = 0;
                        objectData[opponent * 19 + 9] |= 8 | 4;
                        objectData[opponent * 19 + 10] = 0;
                        objectData[opponent * 19 + 5] = 3328;
                        chk = 0;
                    } else if (((objectData[slot * 19 + 9] & 4096) == 0)
                            && ((objectData[opponent * 19 + 9] & 4096) != 0)) {
                        objectData[opponent * 19 + 9] &= ~(4096 | 16);
                        objectData[slot * 19 + 6] =
                                objectData[slot * 19 + 4] = 0;

                        objectData[slot * 19 + 9] |= 8 | 4;
                        objectData[slot * 19 + 10] = 0;
                        objectData[slot * 19 + 5] = 3328;
                        chk = 0;
                    } else {
                        objectData[slot * 19 + 9] &= ~4096;
                        objectData[opponent * 19 + 9] &= ~4096;
                    }

                    if ((chk & (1 | 2)) != 0 && slot == cursor2 && finished == 0) {
                        vibrate(100, 200L);
                    }
                    // The rear object takes the front one's speed minus 128, and the front one is
                    // placed 5122 ahead of it.
                    if ((chk & 1) != 0) {
                        if (objectData[slot * 19 + 3]
                                > objectData[opponent * 19 + 3]) {
                            objectData[opponent * 19 + 6] =
                                    objectData[slot * 19 + 6] - 128;
                            objectData[slot * 19 + 3] =
                                    objectData[opponent * 19 + 3] + 2560 + 2560 + 2;
                        } else {
                            objectData[slot * 19 + 6] =
                                    objectData[opponent * 19 + 6] - 128;
                            objectData[opponent * 19 + 3] =
                                    objectData[slot * 19 + 3] + 2560 + 2560 + 2;
                        }
                        if (objectData[opponent * 19 + 6] < 0) {
                            objectData[opponent * 19 + 6] = 0;
                        }
                        if (objectData[slot * 19 + 3] < 0) {
                            objectData[slot * 19 + 3] = 0;
                        }
                    }
                    // The object with the smaller lateral speed takes the other's (times 4 unless
                    // it is slot 0). The other bounces back at half speed, and the taker is placed
                    // 6914 away on its own side.
                    if ((chk & 2) != 0) {
                        if (Math.abs(objectData[slot * 19 + 4]) < Math.abs(objectData[opponent * 19 + 4])) {
                            if (slot == 0) {
                                objectData[slot * 19 + 4] = objectData[opponent * 19 + 4];
                            } else {
                                objectData[slot * 19 + 4]
                                        = objectData[opponent * 19 + 4] << 2;
                            }
                            objectData[opponent * 19 + 4] = -(objectData[opponent * 19 + 4] >> 1);
                            if (objectData[slot * 19 + 1]
                                    < objectData[opponent * 19 + 1]) {
                                objectData[slot * 19 + 1] =
                                        objectData[opponent * 19 + 1] - 6912 - 2;
                            } else {
                                objectData[slot * 19 + 1] =
                                        objectData[opponent * 19 + 1] + 6912 + 2;
                            }
                        } else {
                            if (opponent == 0) {
                                objectData[opponent * 19 + 4] = objectData[slot * 19 + 4];
                            } else {
                                objectData[opponent * 19 + 4]
                                        = objectData[slot * 19 + 4] << 2;
                            }
                            objectData[slot * 19 + 4] = -(objectData[slot * 19 + 4] >> 1);
                            if (objectData[opponent * 19 + 1]
                                    < objectData[slot * 19 + 1]) {
                                objectData[opponent * 19 + 1] =
                                        objectData[slot * 19 + 1] - 6912 - 2;
                            } else {
                                objectData[opponent * 19 + 1] =
                                        objectData[slot * 19 + 1] + 6912 + 2;
                            }
                        }
                    }
                }
            }
        }
    }
}
