package app.engine;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Single canvas that drives both the race and every menu screen. Each paint call is one frame:
 * cursor selects the screen, nextScreenState requests a change, and frameTick counts the frames
 * spent on the current screen.
 */
public class GameCanvas extends FullCanvas {

    public int frameTick = 0;
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public Sound sound;
    /**
     * Indexed by difficulty2, which holds the chosen sound level 0 to 3; level 0 gives gain 0.
     */
    public static final int[] GAIN_LEVELS = new int[]{0, 1, 127, 255};
    /**
     * Holds the remembered selection for each screen, indexed by screen id, plus a few other
     * per-screen values such as the language at 30 and the track at 26.
     */
    public byte currentSound;
    public int hold = 0;
    public int choice = 0;
    public long elapsedMs;
    public int count2 = 0;
    public static Font font;
    public static StringBuffer[] labels;
    public int inputKeys;
    public int keysPressed;
    public int offset;
    public int charIndex;
    public int drawIndex = 0;
    public StringBuffer[] texts;
    public StringBuffer[] labels2;
    public int[] scaleTable;
    public int[] heights;
    public int[] candidates;
    public Image background;
    public Image cachedImage;
    public int fogDepth;
    public int topRow;
    public int lastRow;
    public byte[] codes;
    public byte[] flags;
    public int[] lineX;
    public int[] lineWidth;
    public int[] layerX;
    public int cameraX;
    public int cameraY;
    public int baseArea;
    public int[] flags2;
    public int gameMode = 1;
    public int optionB = 0;
    public int menuIndex = 0;
    public int count;
    public int finished;
    public int comboCount;
    public int[] finishOrder;
    public int cameraHeight;
    public int cameraPos;
    public int flag;
    public int cursor2;
    public int horizonLift;
    public int skyOffset = 0;
    public Random random;
    public int hudY;
    public int countdown;
    public int skyId;
    public int skyColor;
    /**
     * Per-car records, 19 ints per car for four cars. Read here: 0 picks the driver, 1 the lateral
     * target for the camera, 3 the position within the lap, 4 the speed used for sky scrolling, 8
     * the total distance, 9 flag bits, 15 the HUD icon x in 8.8 fixed point, 17 the finish place
     * (-1 while racing) and 18 the finish time in frames.
     */
    public int[] objectData;
    public int[] order;
    public int[] maxSpeeds;
    public int difficulty2 = 2;
    /**
     * Zero means the current screen's contents have not been built yet; the setup branches set it
     * to 1.
     */
    public byte entered = 0;
    public byte language = 0;
    /**
     * Current screen id; 0 is the race itself.
     */
    public byte cursor = 1;
    /**
     * Screen id seen by the previous paint, compared at the top of paint to detect a screen
     * change.
     */
    public byte downHeld = 0;
    /**
     * Screen requested for next; when it differs from cursor the leave animation starts.
     */
    public byte nextScreenState = 1;
    /**
     * Screen shown before the current one, used to pick reload work and back targets.
     */
    public byte leftHeld;
    /**
     * Transition phase of the current screen: 0 sliding in, 1 idle and reading keys, 2 sliding
     * out.
     */
    public byte actionHeld = 0;
    public int animStep = 0;
    public byte idleTicks;
    public byte extraFlags = 0;
    public Image logoImage;
    public int slideOffset = 0;
    public int slideStep;
    public int maxHealth;
    public int animTick = 0;
    public int bossHealth;
    public int menuSelection = 1;
    public int lastSelection = 1;
    public int lastMenuIndex = 1;
    public int hitCount = 0;
    public int delayFrames = 0;
    public int[] itemPos;
    public int[] drawnPos;
    public int[] frameOffsets;
    public int[] frameDurations;
    public int columns = 2;
    public int scrollY;
    public int depth;
    public int[] counters;
    /**
     * One fill colour for each of the three stat bars on the driver screen.
     */
    public int[] PALETTE = new int[]{-65536, -16711936, -16776961};
    /**
     * Three stat values per driver for four drivers, read at menuSelection * 3 + bar; 255 fills a
     * bar.
     */
    public int[] frameTimes = new int[]{
            80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230
    };
    public int alphaLevel = 0;
    public byte[] rowIcons;
    public int[] optionCosts;
    public int armorLevel;
    public StringBuffer editBuffer;
    public int flagByte = 1;
    public int lapsDone = 0;
    public int[] scores;
    public int hintIndex = 0;
    public int extraValue;
    public int editRow;
    public char[] dotChars;
    public byte[][] grid;
    public char[][][] dialogLines;
    public int[][] gridValues;

    /**
     * Runs one frame. The race uses a 100 ms frame and the menus use 66 ms, so in the race count
     * advances once per tenth of a second.
     */
    public void paint(Graphics graphics) {
        frameTick++;
        // A pause request during the race becomes the pause menu, screen 9.
        if (paused) {
            if (cursor == 0) {
                cursor = nextScreenState = 9;
            }
            frameTick = 0;
        }

        paused = false;


        screenGraphics = graphics;
        bufferGraphics = graphics;

        // On a screen change, key queues are reset and frameTick restarts at 0, so every frameTick
        // == 0 setup block runs exactly once for the new screen.
        if (downHeld != cursor) {
            resetKeyQueues();
            leftHeld = downHeld;
            downHeld = cursor;
            frameTick = 0;
        }
        // The race and the menus read keys through different calls, and the choice must follow the
        // screen chosen above.
        if (cursor == 0) {
            latchKeys();
        } else {
            consumeKeys();
        }
        if (cursor == 0) {
            // Bit 0x80 is the back key on every screen; in the race it opens the pause menu.
            if ((keysPressed & 0x80) != 0) {
                cursor = nextScreenState = 9;
            }

            holder.frameDelay = 100L;
            updateObject(0, finished | extraFlags);
            updateObject(1, 1);
            updateObject(2, 1);
            updateObject(3, 1);
            updateObjects();

            // When countdown reaches zero, flag 0x800 is cleared on all four cars at once.
            if (countdown != 0) {
                countdown--;
                if (countdown == 0) {
                    for (int slot = 0; slot < 4; slot++) {
                        objectData[slot * 19 + 9] &= ~0x800;
                    }
                }
            }
            // The camera aims 5120 units (20 << 8) behind the followed car, wrapped into one lap
            // of codes.length << 16 units.
            int pos = objectData[cursor2 * 19 + 3] - 5120;
            if (pos < 0) {
                pos += codes.length << 16;
            }
            // Forward distance from the camera to its target, wrapped so it is never negative
            // across the lap seam.
            int dist = pos - cameraPos;
            if (dist < 0) {
                dist += codes.length << 16;
            }
            // A camera that lags by more than the car's top speed but less than 24576 units closes
            // the gap gradually. It moves by the top speed plus a quarter of the excess; for
            // example, top speed 1000 with a gap of 5000 moves it 2000. Smaller or larger gaps
            // snap straight to the target.
            if (dist > maxSpeeds[objectData[cursor2 * 19 + 0]] && dist < 384 * 256 / 4) {
                pos = cameraPos + maxSpeeds[objectData[cursor2 * 19 + 0]] + (dist - maxSpeeds[objectData[cursor2 * 19 + 0]]) / 4;
            }
            int dv = objectData[cursor2 * 19 + 1] - cameraHeight;
            // Camera height eases by a quarter of the difference each frame; a gap of 400 moves it
            // 100.
            cameraHeight += dv / 4;

            // The catch-up step can pass the lap end, so the position is wrapped again into 0 to
            // lap length.
            cameraPos = (pos + (codes.length << 16)) % (codes.length << 16);

            flag = objectData[cursor2 * 19 + 6];
            // A larger car value coarsens the road sampling. For example, 0x0E00 gives 14 / 7 = 2,
            // so step is 3 and the far bands use 6, 12 and 24.
            int step = 1 + (flag >> 8) / 7;
            int step2 = step << 1;
            int step4 = step << 2;
            int step8 = step << 3;

            // Zero width marks a screen row that no sample reached; those rows are filled by
            // interpolation below. Row 128, just below the screen, is not cleared here because the
            // scan = 0 sample always rewrites it.
            int clearIdx = 0;
            while (clearIdx < 128) {
                lineWidth[clearIdx++] = 0;
            }

            // topRow starts below the screen, so the first sample (scan 0, row 128) is accepted.
            // After that, a sample is kept only if it lands strictly above the last kept row, so
            // each row gets its nearest sample.
            topRow = 129;
            lastRow = 106;
            // Track positions carry 8 bits within a scan unit and 8 more within a segment. base is
            // in scan units, and base >> 8 is the segment index into codes.
            int base = cameraPos >> 8;
            // cameraX is the number of scan units left in the current segment. cameraY is the
            // lateral slope built up by its curvature code at that point, and baseArea is the
            // curve offset built up by then, a triangular sum.
            cameraX = 256 - (base & 0xFF);
            cameraY = cameraX * codes[(base >> 8) % codes.length];
            baseArea = (cameraX + 1) * (cameraX * codes[(base >> 8) % codes.length]) / 2;
            int scan = 0;
            int spare = 0;

            // Four sampling bands. Depth 0 to 23 uses step, 24 to 35 uses 2 * step, 36 to 47 uses
            // 4 * step, and 48 to 95 uses 8 * step. scan carries over between loops, so each band
            // starts where the last one stopped.
            for (; scan < 24; scan += step) {
                int idx = (scan + base >> 8) % codes.length;
                // Perspective projection of depth to screen row: scan 0 gives row 128, 24 gives
                // 120, 48 gives 112 and 95 gives 99.
                int row = 128 - scan * 190 / (scan + 512);
                if (row >= 0 && topRow > row) {
                    int mix;
                    // Inside the current segment the offset is the triangular sum of its
                    // curvature. Past it, the next segment's own sum is added to the built-up area
                    // plus the carried slope times the distance beyond the boundary.
                    if (scan < cameraX) {
                        mix = (scan + 1) * (scan * codes[idx]) / 2;
                    } else {
                        mix = (scan + 1 - cameraX)
                                * ((scan - cameraX) * codes[idx]) / 2 + baseArea
                                + cameraY * (scan - cameraX);
                    }
                    topRow = row;
                    lastRow = scan;
                    // Road width falls linearly with depth and reaches zero at depth 112; at depth
                    // 56 it is half of fogDepth.
                    lineWidth[row] = fogDepth - fogDepth * scan / 112;
                    // Centred on x 64, shifted by the camera height and by the curve offset scaled
                    // down by 1024.
                    lineX[row] = 64 - (cameraHeight >> 8) + (mix >> 10)
                            - lineWidth[row] / 2;
                    // Absolute track position of the row in scan units; >> 8 gives its segment for
                    // tile lookups.
                    layerX[row] = scan + base;
                }
            }
            for (; scan < 36; scan += step2) {
                int idx = (scan + base >> 8) % codes.length;
                int row = 128 - scan * 190 / (scan + 512);
                if (row >= 0 && topRow > row) {
                    int mix;
                    if (scan < cameraX) {
                        mix = (scan + 1) * (scan * codes[idx]) / 2;
                    } else {
                        mix = (scan + 1 - cameraX)
                                * ((scan - cameraX) * codes[idx]) / 2 + baseArea
                                + cameraY * (scan - cameraX);
                    }
                    topRow = row;
                    lastRow = scan;
                    lineWidth[row] = fogDepth - fogDepth * scan / 112;
                    lineX[row] = 64 - (cameraHeight >> 8) + (mix >> 10)
                            - lineWidth[row] / 2;
                    layerX[row] = scan + base;
                }
            }
            for (; scan < 48; scan += step4) {
                int idx = (scan + base >> 8) % codes.length;
                int row = 128 - scan * 190 / (scan + 512);
                if (row >= 0 && topRow > row) {
                    int mix;
                    if (scan < cameraX) {
                        mix = (scan + 1) * (scan * codes[idx]) / 2;
                    } else {
                        mix = (scan + 1 - cameraX)
                                * ((scan - cameraX) * codes[idx]) / 2 + baseArea
                                + cameraY * (scan - cameraX);
                    }
                    topRow = row;
                    lastRow = scan;
                    lineWidth[row] = fogDepth - fogDepth * scan / 112;
                    lineX[row] = 64 - (cameraHeight >> 8) + (mix >> 10)
                            - lineWidth[row] / 2;
                    layerX[row] = scan + base;
                }
            }
            for (; scan < 96; scan += step8) {
                int idx = (scan + base >> 8) % codes.length;
                int row = 128 - scan * 190 / (scan + 512);
                if (row >= 0 && topRow > row) {
                    int mix;
                    if (scan < cameraX) {
                        mix = (scan + 1) * (scan * codes[idx]) / 2;
                    } else {
                        mix = (scan + 1 - cameraX)
                                * ((scan - cameraX) * codes[idx]) / 2 + baseArea
                                + cameraY * (scan - cameraX);
                    }
                    topRow = row;
                    lastRow = scan;
                    lineWidth[row] = fogDepth - fogDepth * scan / 112;
                    lineX[row] = 64 - (cameraHeight >> 8) + (mix >> 10)
                            - lineWidth[row] / 2;
                    layerX[row] = scan + base;
                }
            }
            // A final sample at depth 95 gives the horizon a row even when the coarse step skipped
            // past it. endRow is used for the sky position whether or not it was accepted.
            int endDepth = 95;
            int endIdx = (endDepth + base >> 8) % codes.length;
            int endRow = 128 - endDepth * 190 / (endDepth + 512);
            if (endRow >= 0 && topRow > endRow) {
                int endMix;
                if (endDepth < cameraX) {
                    endMix = (endDepth + 1) * (endDepth * codes[endIdx]) / 2;
                } else {
                    endMix = (endDepth + 1 - cameraX)
                            * ((endDepth - cameraX) * codes[endIdx]) / 2 + baseArea
                            + cameraY * (endDepth - cameraX);
                }
                topRow = endRow;
                lastRow = endDepth;
                lineWidth[endRow] = fogDepth - fogDepth * endDepth / 112;
                lineX[endRow] = 64 - (cameraHeight >> 8) + (endMix >> 10)
                        - lineWidth[endRow] / 2;
                layerX[endRow] = endDepth + base;
            }

            // Places the sky sprite so its bottom edge sits on the horizon row.
            horizonLift = endRow - heights[skyId];
            // The sky scrolls against the car's speed in 8.8 fixed point and wraps over a
            // 114-pixel period.
            skyOffset -= objectData[cursor2 * 19 + 4];
            if (skyOffset < 0) {
                skyOffset += 114 * 256;
            } else if (skyOffset >= 114 * 256) {
                skyOffset -= 114 * 256;
            }
            // Bits 0x18 of the first tile flag select one of three road styles: raised sky with a
            // dark floor, plain floor whose colour comes from bits 0xe0, or per-segment ground
            // strips.
            if ((flags[0] & 0x18) == 0x18) {
                horizonLift += 10;
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0, 0, 128, horizonLift);
                // Three copies 114 pixels apart cover the 128-pixel width at any scroll offset.
                drawSprite(-114 + (skyOffset >> 8), horizonLift, skyId, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                drawSprite(skyOffset >> 8, horizonLift, skyId, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                drawSprite(114 + (skyOffset >> 8), horizonLift, skyId, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                screenGraphics.setColor(0);
                int floorY = horizonLift + heights[skyId];
                screenGraphics.fillRect(0, floorY, 128, 128 - floorY);
                screenGraphics.setColor(13586448);
                // Gap rows are filled by linear interpolation between the last filled row above
                // and the next filled row. For example, width 40 at row 100 and 46 at row 103
                // gives runLen 3, with 42 and 44 for rows 101 and 102. topRow is always a filled
                // row, so col - 1 is valid.
                for (int col = topRow; col < 128; col++) {
                    if (lineWidth[col] == 0) {
                        int runEnd_1;
                        for (runEnd_1 = col + 1; runEnd_1 < 128
                                && lineWidth[runEnd_1] == 0; runEnd_1++) {
                        }
                        int runLen = runEnd_1 - col + 1;
                        int stepNum = 1;
                        int k = col;
                        while (k < runEnd_1) {
                            lineWidth[k] = lineWidth[col - 1]
                                    + (lineWidth[runEnd_1] - lineWidth[col - 1])
                                    * stepNum / runLen;
                            lineX[k] = lineX[col - 1] + (lineX[runEnd_1] - lineX[col - 1])
                                    * stepNum / runLen;
                            layerX[k] = layerX[col - 1]
                                    + (layerX[runEnd_1] - layerX[col - 1]) * stepNum / runLen;
                            k++;
                            stepNum++;
                        }
                    }
                    screenGraphics.drawLine(lineX[col], col,
                            lineX[col] + lineWidth[col], col);
                }
            } else if ((flags[0] & 0x18) == 0x10) {
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0, 0, 128, horizonLift);
                drawSprite(-114 + (skyOffset >> 8), horizonLift, skyId, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                drawSprite(skyOffset >> 8, horizonLift, skyId, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                drawSprite(114 + (skyOffset >> 8), horizonLift, skyId, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                if ((flags[0] & 0xe0) == 0x40) {
                    screenGraphics.setColor(3169676);
                } else if ((flags[0] & 0xe0) == 0x80) {
                    screenGraphics.setColor(4164656);
                } else {
                    screenGraphics.setColor(6668243);
                }
                int floorY = horizonLift + heights[skyId];
                screenGraphics.fillRect(0, floorY, 128, 128 - floorY);
                screenGraphics.setColor(5263440);
                for (int col = topRow; col < 128; col++) {
                    if (lineWidth[col] == 0) {
                        int runEnd_2;
                        for (runEnd_2 = col + 1; runEnd_2 < 128
                                && lineWidth[runEnd_2] == 0; runEnd_2++) {
                        }

                        int runLen = runEnd_2 - col + 1;
                        int stepNum = 1;
                        int k = col;
                        while (k < runEnd_2) {
                            lineWidth[k] = lineWidth[col - 1]
                                    + (lineWidth[runEnd_2] - lineWidth[col - 1])
                                    * stepNum / runLen;
                            lineX[k] = lineX[col - 1] + (lineX[runEnd_2] - lineX[col - 1])
                                    * stepNum / runLen;
                            layerX[k] = layerX[col - 1]
                                    + (layerX[runEnd_2] - layerX[col - 1]) * stepNum / runLen;
                            k++;
                            stepNum++;
                        }
                    }
                    screenGraphics.drawLine(lineX[col], col,
                            lineX[col] + lineWidth[col], col);
                }
            } else {
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0, 0, 128, horizonLift);
                drawSprite(-114 + (skyOffset >> 8), horizonLift, skyId, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                drawSprite(skyOffset >> 8, horizonLift, skyId, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                drawSprite(114 + (skyOffset >> 8), horizonLift, skyId, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                // Rows are grouped into runs that share a segment, meaning the same layerX >> 8.
                // Each run is filled with the colours of that segment's tile flags.
                int runKey = layerX[topRow] & ~0xff;
                int runStart = topRow;
                int unusedA = 0;
                int splitX = 0;
                int rowIdx;
                for (rowIdx = topRow; rowIdx < 128; rowIdx++) {
                    if (lineWidth[rowIdx] == 0) {
                        int runEnd_3;
                        for (runEnd_3 = rowIdx + 1; runEnd_3 < 128
                                && lineWidth[runEnd_3] == 0; runEnd_3++) {
                        }

                        int runLen2 = runEnd_3 - rowIdx + 1;
                        int stepNum2 = 1;
                        int k2 = rowIdx;
                        while (k2 < runEnd_3) {
                            lineWidth[k2] = lineWidth[rowIdx - 1]
                                    + (lineWidth[runEnd_3] - lineWidth[rowIdx - 1])
                                    * stepNum2 / runLen2;
                            lineX[k2] = lineX[rowIdx - 1]
                                    + (lineX[runEnd_3] - lineX[rowIdx - 1]) * stepNum2
                                    / runLen2;
                            layerX[k2] = layerX[rowIdx - 1]
                                    + (layerX[runEnd_3] - layerX[rowIdx - 1]) * stepNum2
                                    / runLen2;
                            k2++;
                            stepNum2++;
                        }
                    }
                    if (runKey != (layerX[rowIdx] & ~0xff)) {
                        // Bits 0xe0 equal to 32 pick one colour pair, and low bits equal to 1 swap
                        // the colour right of splitX. splitX is the rightmost road start seen in
                        // the run.
                        byte tile = flags[(layerX[runStart] >> 8)
                                % codes.length];
                        if ((tile & 0xe0) == 32) {
                            screenGraphics.setColor(3158271);
                            screenGraphics.fillRect(0, runStart, splitX, rowIdx);
                            if ((tile & 7) != 1) {
                                screenGraphics.setColor(5280816);
                            }
                            screenGraphics.fillRect(splitX, runStart, 128 - splitX,
                                    rowIdx);
                        } else {
                            screenGraphics.setColor(5280816);
                            screenGraphics.fillRect(0, runStart, splitX, rowIdx);
                            if ((tile & 7) == 1) {
                                screenGraphics.setColor(3158271);
                            }
                            screenGraphics.fillRect(splitX, runStart, 128 - splitX,
                                    rowIdx);
                        }
                        screenGraphics.setColor(16704877);
                        for (int yy = runStart; yy < rowIdx; yy++) {
                            screenGraphics.drawLine(lineX[yy], yy,
                                    lineX[yy] + lineWidth[yy], yy);
                        }

                        runKey = layerX[rowIdx] & ~0xff;
                        runStart = rowIdx;
                        splitX = 0;
                    }
                    if (lineX[rowIdx] > splitX) {
                        splitX = lineX[rowIdx];
                    }
                }
               // The loop ends at 128, so stepping back to 127 keeps the last run's index on
               // screen.
               rowIdx--;
                byte tile = flags[(layerX[runStart] >> 8) % codes.length];
                if ((tile & 0xe0) == 32) {
                    screenGraphics.setColor(3158271);
                    screenGraphics.fillRect(0, runStart, splitX, rowIdx);
                    if ((tile & 7) != 1) {
                        screenGraphics.setColor(5280816);
                    }
                    screenGraphics.fillRect(splitX, runStart, 128 - splitX, rowIdx);
                } else {
                    screenGraphics.setColor(5280816);
                    screenGraphics.fillRect(0, runStart, splitX, rowIdx);
                    if ((tile & 7) == 1) {
                        screenGraphics.setColor(3158271);
                    }
                    screenGraphics.fillRect(splitX, runStart, 128 - splitX,
                            rowIdx);
                }
                screenGraphics.setColor(16704877);
                for (int yy = runStart; yy < 128; yy++) {
                    screenGraphics.drawLine(lineX[yy], yy, lineX[yy] + lineWidth[yy], yy);
                }
                int lastKey = layerX[rowIdx] & ~0xff;
                int lastRowIdx = rowIdx;
                int unusedB = 0;
            }
            renderScene();
            if (finished == 0) {
                // Completed laps, capped at 2 so the HUD lap sprite index stays within 108 to 110.
                int tier = objectData[cursor2 * 19 + 8] / (codes.length << 16);
                if (tier > 2) {
                    tier = 2;
                }
                drawSprite(96, hudY + 27, 108 + tier, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                drawSprite(106, hudY + 27, 118, 0, screenGraphics, bufferGraphics,
                        128, 128);
                drawSprite(116, hudY + 27, 110, 0, screenGraphics, bufferGraphics,
                        128, 128);
                if ((objectData[cursor2 * 19 + 9] & 0xc0) != 0) {
                    drawSprite(2, hudY + 27, 102 + (objectData[cursor2 * 19 + 16] >> 8),
                            0, screenGraphics, bufferGraphics, 128, 128);
                }

                // Sorts the four car ids by total distance, largest first, so order[0] is the
                // leader.
                for (int slot = 0; slot < 4; slot++) {
                    for (int other = slot + 1; other < 4; other++) {
                        if (objectData[order[slot] * 19 + 8] < objectData[order[other] * 19 + 8]) {
                            int swap = order[slot];
                            order[slot] = order[other];
                            order[other] = swap;
                        }
                    }
                }
                for (int slot = 0; slot < 4; slot++) {
                    int slotBase = order[slot] * 19;
                    // Each position icon eases a quarter of the way toward its slot x of 18 + 23 *
                    // slot pixels. Slot 1 aims at 41 << 8 = 10496.
                    int delta = (18 + 23 * slot << 8) - objectData[slotBase + 15];
                    objectData[slotBase + 15] += delta / 4;
                    drawSprite(objectData[slotBase + 15] >> 8, hudY + 2, 98 + objectData[slotBase + 0],
                            0, screenGraphics, bufferGraphics, 128, 128);
                    // Cars with both 0xc flag bits set get a marker blinking on even frames.
                    if ((count & 1) == 0 && (objectData[slotBase + 9] & 0xc) == 0xc) {
                        drawSprite((objectData[slotBase + 15] >> 8) + 11, hudY + 2 + 10, 141,
                                0, screenGraphics, bufferGraphics, 128, 128);
                    }
                }
                screenGraphics.setColor(16777215);
                // Track progress bar between the lap icon and the three HUD sprites on the right.
                screenGraphics.fillRect(2 + scaleTable[102] + 2, hudY + (27 + heights[102] / 2) - 2,
                        128 - (2 + scaleTable[102] + 2) + 128 - 128 - 10 - 10 - 10 - 2 - 2, 6);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(2 + scaleTable[102] + 2, hudY + (27 + heights[102] / 2),
                        128 - (2 + scaleTable[102] + 2) + 128 - 128 - 10 - 10 - 10 - 2 - 2, 2);
                for (int slot = 0; slot < 4; slot++) {
                    if (slot == cursor2) {
                        continue;
                    }
                    // Only cars on the same lap as the followed car get a marker.
                    if (objectData[cursor2 * 19 + 8] / (codes.length << 16)
                            == objectData[slot * 19 + 8] / (codes.length << 16)) {
                        // Maps the position within the lap onto the bar. The marker sprite's width
                        // is subtracted so a car at lap end still fits inside the bar.
                        int markX = (objectData[slot * 19 + 3] >> 8)
                                * (128 - (2 + scaleTable[102] + 2) + 128 - 128 - 10 - 10 - 10 - 2 - 2 - scaleTable[154])
                                / (codes.length << 8);
                        drawSprite(2 + scaleTable[102] + 2 + markX, hudY + (27 + heights[102] / 2),
                                155, 0, screenGraphics, bufferGraphics, 128, 128);
                    }
                }
                if ((count & 1) == 0) {
                    int headX = (objectData[cursor2 * 19 + 3] >> 8)
                            * (128 - (2 + scaleTable[102] + 2) + 128 - 128 - 10 - 10 - 10 - 2 - 2 - scaleTable[154])
                            / (codes.length << 8);
                    drawSprite(2 + scaleTable[102] + 2 + headX, hudY + (27 + heights[102] / 2),
                            154, 0, screenGraphics, bufferGraphics, 128, 128);
                }
            } else {
                if (menuIndex != 0) {
                    // Cup race results: one row per placed car, stopping at the first unfilled
                    // place.
                    for (int k = 0; k < 4; k++) {
                        if (finishOrder[k] == -1) {
                            break;
                        }
                        int startX = ((128 - scaleTable[107] * 4) - scaleTable[98] - 4) / 2;
                        int rowY = ((128 - hudY) - (heights[98] + 2) * 4) / 2 + k * (heights[98] + 2);
                        drawSprite(startX, hudY + rowY + 4, 108 + k, 0, screenGraphics,
                                bufferGraphics, 128, 128);
                        drawSprite(startX + scaleTable[107] * 1, hudY + rowY + 4, 119, 0,
                                screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + scaleTable[107] * 2, hudY + rowY + 4, 119, 0,
                                screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + scaleTable[107] * 3, hudY + rowY + 4, 119, 0,
                                screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + scaleTable[107] * 4 + 4, hudY + rowY, 98 + objectData[finishOrder[k] * 19 + 0],
                                0, screenGraphics, bufferGraphics, 128, 128);
                    }
                } else {
                    for (int k = 0; k < 4; k++) {
                        if (finishOrder[k] == -1) {
                            break;
                        }
                        int startX = ((128 - scaleTable[107] * 9) - scaleTable[98] - 4) / 2;
                        int rowY = ((128 - hudY) - (heights[98] + 2) * 4) / 2 + k * (heights[98] + 2);
                        // Times are in tenths of a second and capped at 59999, shown as 99:59.9,
                        // so minutes never need a third digit.
                        int time = objectData[finishOrder[k] * 19 + 18];
                        if (time > 59999) {
                            time = 59999;
                        }
                        drawSprite(startX, hudY + rowY, 98 + objectData[finishOrder[k] * 19 + 0],
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int mTens = (time / 10 / 60 / 10);
                        drawSprite(startX + scaleTable[98] + 4 + scaleTable[107] * 0,
                                hudY + rowY + 4, 107 + mTens,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int mOnes = (time / 10 / 60 % 10);
                        drawSprite(startX + scaleTable[98] + 4 + scaleTable[107] * 1,
                                hudY + rowY + 4, 107 + mOnes,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + scaleTable[98] + 4 + scaleTable[107] * 2,
                                hudY + rowY + 4, 107 + 10,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int sTens = (time / 10 % 60 / 10);
                        drawSprite(startX + scaleTable[98] + 4 + scaleTable[107] * 3,
                                hudY + rowY + 4, 107 + sTens,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int sOnes = (time / 10 % 60 % 10);
                        drawSprite(startX + scaleTable[98] + 4 + scaleTable[107] * 4,
                                hudY + rowY + 4, 107 + sOnes,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + scaleTable[98] + 4 + scaleTable[107] * 5,
                                hudY + rowY + 4, 107 + 10,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int fracA = (time % 10 * 1000 / 10 / 100);
                        drawSprite(startX + scaleTable[98] + 4 + scaleTable[107] * 6,
                                hudY + rowY + 4, 107 + fracA,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        // (time % 10) * 100 is always a multiple of 100, so this digit and the
                        // next always show 0.
                        int fracB = (time % 10 * 1000 / 10 % 100 / 10);
                        drawSprite(startX + scaleTable[98] + 4 + scaleTable[107] * 7,
                                hudY + rowY + 4, 107 + fracB,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int fracC = (time % 10 * 1000 / 10 % 100 % 10);
                        drawSprite(startX + scaleTable[98] + 4 + scaleTable[107] * 8,
                                hudY + rowY + 4, 107 + fracC,
                                0, screenGraphics, bufferGraphics, 128, 128);
                    }
                }
                // Skipping the results gives every unplaced car a finish time, working from the
                // back of order. The time is the distance left to three laps divided by the car's
                // top speed, added to the elapsed race frames after the 40-frame start.
                if ((keysPressed & 16) != 0) {
                    if (comboCount != 4) {
                        for (int k = 4; k > 0; k--) {
                            if (objectData[order[k - 1] * 19 + 17] == -1) {
                                finishOrder[comboCount] = order[k - 1];
                                objectData[order[k - 1] * 19 + 17] = comboCount++;
                                objectData[order[k - 1] * 19 + 18]
                                        = ((codes.length << 16) * 3
                                        - objectData[order[k - 1] * 19 + 8])
                                        / maxSpeeds[objectData[order[k - 1] * 19 + 0]]
                                        + count - 40;
                            }
                        }
                    }
                    cursor = (byte) 10;
                    nextScreenState = (byte) 10;
                }
            }
            // The race runs after a 40-frame start (4 seconds at 100 ms). A car finishes once it
            // has three full laps and is more than 144 << 8 units into the next lap.
            if (count >= 40) {
                for (int k = 0; k < 4; k++) {
                    if (objectData[k * 19 + 17] == -1
                            && objectData[k * 19 + 8] / (codes.length << 16) >= 3
                            && objectData[k * 19 + 3] > 144 * 256) {
                        finishOrder[comboCount] = k;
                        objectData[k * 19 + 17] = comboCount++;
                        objectData[k * 19 + 18] = count - 40;
                        // Car 0 is the player. Its finish ends the race display and plays a
                        // different sample for first place.
                        if (k == 0) {
                            finished = 1;
                            if (comboCount == 1) {
                                playSample((byte) 3, 1, GAIN_LEVELS[difficulty2], 1);
                            } else {
                                playSample((byte) 4, 1, GAIN_LEVELS[difficulty2], 1);
                            }
                        }
                    }
                }
            } else {
                // At frame 30 flag 8192 is cleared on all cars, ten frames before timing starts.
                if (count == 30) {
                    for (int k = 0; k < 4; k++) {
                        objectData[k * 19 + 9] &= ~8192;
                    }
                }
                drawSprite(64, hudY + (128 - hudY) / 2, 156, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                int spriteId = 157;
                // The start sprite grows by a quarter of its width every 10 frames, from 1/4 at
                // frame 0 to full width at frames 30 to 39.
                int scale = 1 + count / 10;
                drawSpriteClipped(64, hudY + (128 - hudY) / 2, spriteId,
                        scaleTable[spriteId] * scale / 4, heights[spriteId], 0,
                        screenGraphics, bufferGraphics, 128, 128);
            }
            // After the player finishes, sample 0 restarts whenever both sound channels report a
            // nonzero state.
            if (finished == 1 && getSoundState(1) != 0 && getSoundState(0) != 0) {
                playSample((byte) 0, 0, GAIN_LEVELS[difficulty2], 0);
            }
            count++;
        } else {
            int spare = 0;
            // Screen 10 decides at once where to go after a race. Setting downHeld with cursor
            // keeps the change check at the top of paint from firing, so this frame, already at
            // frameTick 0, serves as the new screen's first frame.
            if (cursor == 10) {
                hintIndex = 1;
                // In a cup, the finished race counts and hintIndex lets the standings screen award
                // points once.
                if (menuIndex != 0) {
                    lapsDone++;
                    downHeld = 14;
                    nextScreenState = 14;
                    cursor = 14;
                } else {
                    editRow = 0;
                    // Each track's best-time table holds five ascending times, with -1 marking an
                    // empty slot. The new time goes after any equal times.
                    while (editRow < 5 && gridValues[gameMode][editRow] != -1 && gridValues[gameMode][editRow] <= objectData[18]) {
                        editRow++;
                    }
                    if (editRow != 5) {
                        // Shifts the lower entries down one slot, dropping the fifth entry, to
                        // open the insertion row.
                        for (int shift = 4; shift > editRow; shift--) {
                            gridValues[gameMode][shift] = gridValues[gameMode][shift - 1];
                            grid[gameMode][shift] = grid[gameMode][shift - 1];
                            for (int ch = 0; ch < 3; ch++) {
                                dialogLines[gameMode][shift][ch] = dialogLines[gameMode][shift - 1][ch];
                            }
                        }
                        gridValues[gameMode][editRow] = objectData[18];
                        grid[gameMode][editRow] = (byte) optionB;
                        int ch2 = 0;
                        while (ch2 < 3) {
                            dialogLines[gameMode][editRow][ch2] = dotChars[ch2];
                            ch2++;
                        }
                        // A time that made the table goes to name entry, screen 11; otherwise to
                        // the main menu.
                        downHeld = 11;
                    } else {
                        downHeld = 3;
                    }
                    cursor = nextScreenState = downHeld;
                }
            }

            holder.frameDelay = 66L;

            if (frameTick == 0) {
                // Coming back from the race (leftHeld 0) reloads the menu sprite data.
                if (leftHeld == 0) {
                    loadSpriteData("Data.dat", "", 6053);
                }
                if (labels2 == null) {
                    cachedImage = null;
                    background = null;
                    System.gc();
                    // The stored language index becomes an ASCII digit ('0' is 48), and its
                    // position in the language property string selects the strings to load.
                    int langCode = (frameDurations[30] & 0x7f) + 48;
                    loadStrings(((MIDlet) (holder)).getAppProperty("Kaolink-Language").indexOf(langCode));
                }
                animStep = 0;
                // The scrolling checker tile and header slide values are rebuilt only after the
                // splash, the race or an unset screen. hitCount becomes the top of the content
                // area below the header.
                if (leftHeld == 2 || leftHeld == 0 || leftHeld == -1) {
                    logoImage = createImage(logoImage, 32, 32);
                    Graphics graphics1 = logoImage.getGraphics();
                    graphics1.setColor(-2963713);
                    graphics1.fillRect(0, 0, logoImage.getWidth(), logoImage.getHeight());
                    graphics1.setColor(-4873729);
                    graphics1.fillRect(0, 0, 16, 16);
                    graphics1.fillRect(16, 16, 16, 16);
                    Object placeholder = null;
                    slideOffset = -heights[28];
                    hitCount = heights[28] + heights[29] + 5;
                    animTick = 0;
                    slideStep = heights[28] / 10;
                    maxHealth = heights[28] / 5;
                }
            }
            // Splash, title and ending screens are full-screen images without the header or
            // backdrop.
            if (cursor == 1 || cursor == 2 || cursor == 18) {
                holder.setSoftKeys(null, null);
            } else {
                animTick++;
                bossHealth = 1;
                // Slide-in ends when the header reaches 0 or on any key. Slide-out ends at
                // -heights[28] or on any key and forces animStep to 5, which triggers the screen
                // swap below.
                if (actionHeld == 0) {
                    if (entered == 1) {
                        slideOffset += slideStep;
                        if (slideOffset >= 0 || keysPressed != 0) {
                            actionHeld = 1;
                            slideOffset = 0;
                            keysPressed = 0;
                        }
                    }
                } else if (actionHeld == 2) {
                    slideOffset -= maxHealth;
                    if (slideOffset <= -heights[28] || keysPressed != 0) {
                        slideOffset = -heights[28];
                        animStep = 5;
                        keysPressed = 0;
                    }
                } else {
                    // Once idle, the header is only redrawn on the screen's first frame.
                    if (frameTick != 0) {
                        bossHealth = 0;
                    } else {
                        slideOffset = 0;
                    }
                }
                if (bossHealth == 1) {
                    screenGraphics.setColor(-7851077);
                    screenGraphics.fillRect(0, 0, 128, heights[28] + slideOffset);
                    screenGraphics.setColor(0);
                    screenGraphics.drawLine(0, heights[28] + slideOffset - 1, 128, heights[28] + slideOffset - 1);
                    drawSprite(64, slideOffset + 1, 28, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                }
                // 113 is the top of the 15-pixel soft key bar, so content is clipped above it
                // whenever a soft key label is shown.
                if (holder.rightSoftKey == null && holder.leftSoftKey == null) {
                    screenGraphics.setClip(0, heights[28] + slideOffset, 128, 128);
                } else {
                    screenGraphics.setClip(0, heights[28] + slideOffset, 128, 113 - (heights[28] + slideOffset));
                }
                // The 32-pixel tile scrolls diagonally. Tiling to 160 by 145 still covers the
                // screen after a shift of up to 31 pixels.
                int tileOff = -(animTick & 31);
                for (int tx = 0; tx < 160; tx += 32) {
                    for (int ty = 0; ty < 145; ty += 32) {
                        screenGraphics.drawImage(logoImage, tileOff + tx, tileOff + ty, 0);
                    }
                }
            }

            // Two splash images are shown at frames 0 and 24; after frame 48 the title follows.
            if (cursor == 1) {
                if (frameTick == 0) {
                    holder.setSoftKeys(null, null);
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawSprite(128 - scaleTable[34] >> 1, 128 - heights[34] >> 1,
                            34, 0, screenGraphics, bufferGraphics, 128, 113);
                } else if (frameTick == 24) {
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawSprite(128 - scaleTable[35] >> 1, 128 - heights[35] >> 1,
                            35, 0, screenGraphics, bufferGraphics, 128, 113);
                } else if (frameTick > 48) {
                    nextScreenState = (byte) 2;
                    cursor = (byte) 2;
                }
            } else if (cursor == 9) {
                // The cup pause menu has a third item.
                int rows = 2;
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                }

                if (menuIndex != 0) {
                    rows++;
                }
                // updateMenu returns -1 for back. A value with bit 0x80 set means still browsing;
                // otherwise it is the chosen row. Direct compares with 0, 1 and 2 never match a
                // browsing value.
                int action = updateMenu(screenGraphics, 28, rows, 0, 0, 2147448320 , 1);
                if (action == -1) {
                    nextScreenState = 0;
                } else if (action == 0) {
                    nextScreenState = 0;
                } else if (action == 1) {
                    // Leaving a cup from pause goes to results if all four places are filled, or
                    // to the standings.
                    if (menuIndex != 0) {
                        int filled;
                        for (filled = 0; filled < 4 && finishOrder[filled] != -1; filled++) {
                        }
                        if (filled == 4) {
                            nextScreenState = 10;
                        } else {
                            nextScreenState = 14;
                        }
                    } else {
                        nextScreenState = 3;
                    }
                } else if (action == 2) {
                    nextScreenState = 3;
                }
            } else if (cursor == 2) {
                if (frameTick == 0) {
                    clearImages();
                    background = null;
                    System.gc();
                    holder.setSoftKeys(null, null);
                    screenGraphics.setColor(-6250241);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawSprite(128 - scaleTable[36] >> 1, 128 - heights[36] >> 1,
                            36, 0, screenGraphics, bufferGraphics, 128, 113);
                }
                if (keysPressed != 0) {
                    cachedImage = null;
                    System.gc();
                    // The language screen follows the title only when the title was not reached
                    // from the main menu.
                    if (leftHeld == 3) {
                        nextScreenState = 3;
                    } else {
                        nextScreenState = 30;
                    }
                }
            } else if (cursor == 30) {
                if (frameTick == 0) {
                    // Saves the current language under this screen's id so the language-code step
                    // at frame 0 can recover it.
                    frameDurations[cursor] = language;
                    StringBuffer buffer = new StringBuffer().append(
                            ((MIDlet) (holder)).getAppProperty("Kaolink-Language"));
                    // Each of the first five characters of the language property is a digit
                    // indexing texts, so the property needs at least five characters.
                    for (int k = 0; k < 5; k++) {
                        labels[k] = new StringBuffer().append(
                                (Object) texts[buffer.charAt(k) - 48]);
                    }
                    if (leftHeld == 21) {
                        holder.setSoftKeys(labels2[42], labels2[43]);
                    } else {
                        holder.setSoftKeys(labels2[42], null);
                    }
                }

                int action = updateMenu(screenGraphics, 12, 5, 0, 0, 2147448320  , 1);
                // Back is only accepted when the screen was opened from settings.
                if (action == -1 && leftHeld == 21) {
                    nextScreenState = 21;
                } else if ((action & 0x80) == 0) {
                    language = (byte) (action & 0x7F);
                    loadStrings(((MIDlet) (holder)).getAppProperty("Kaolink-Language").indexOf(language + 48));
                    if (leftHeld == 21) {
                        nextScreenState = 21;
                    } else {
                        nextScreenState = 3;
                    }
                    saveSettings();
                }
            } else if (cursor == 3) {
                // Saved progress, options and settings are reloaded only on a fresh entry, not
                // while sliding.
                if (actionHeld == 0 && frameTick == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                    loadProgress();
                    loadOptions();
                    loadSettings();
                }

                int action = updateMenu(screenGraphics, 5, 7, 0,0, 2147448320  , 1);
                if (action == -1) {
                    nextScreenState = 2;
                } else if (action == 0) {
                    menuIndex = 0;
                    nextScreenState = 6;
                } else if (action == 1) {
                    // The cup item resumes a running cup through screen 12, or else starts one.
                    if (menuIndex != 0) {
                        nextScreenState = 12;
                    } else {
                        menuIndex = 1;
                        nextScreenState = 6;
                    }
                } else if (action == 2) {
                    nextScreenState = 26;
                } else if (action == 3) {
                    nextScreenState = 21;
                } else if (action == 4) {
                    nextScreenState = 19;
                } else if (action == 5) {
                    nextScreenState = 4;
                } else if (action == 6) {
                    holder.running = 0;
                }
            } else if (cursor == 6) {
                if (entered == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                    entered = 1;
                    menuSelection = optionB;
                    columns = 0;
                    drawItem(screenGraphics, 48 + menuSelection, 0, hitCount,
                            0, 0, 2147448320  , 1, 118);
                    for (int k = 0; k < 3; k++) {
                        counters[k] = 0;
                    }
                }
                drawSlot(0, false);

                drawSprite(drawnPos[0] - (scaleTable[26] >> 1) - 2 - (animTick & 3),
                        drawnPos[1] + (heights[26] >> 1), 26, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                drawSprite(drawnPos[0] + frameOffsets[0] + (scaleTable[26] >> 1) + 2 + (animTick & 3),
                        drawnPos[1] + (heights[26] >> 1), 25, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                int panelX = 64;
                if (actionHeld == 0) {
                    // The panel slides in from x 128 to 64 over 10 frames and out over 5.
                    panelX = 128 + animStep * (panelX - 128) / 10;
                } else if (actionHeld == 2) {
                    panelX += animStep * (128 - panelX) / 5;
                }
                int gap = 113 - hitCount - heights[26] - 5 - 3 * (heights[30] + heights[22]) >> 2;
                int rowY = hitCount + heights[26] + gap;
                for (int bar = 0; bar < 3; bar++) {
                    // Each bar halves its distance to the driver's stat every frame: 0 toward 200
                    // gives 100, 150, 175. A difference of +1 halves to 0, so a bar can stop one
                    // unit above its target.
                    int diff = counters[bar] - frameTimes[menuSelection * 3 + bar];
                    if (diff != 0) {
                        counters[bar] -= diff >> 1;
                    }
                    int barW = (counters[bar] * scaleTable[30]) >> 8;
                    screenGraphics.setColor(PALETTE[bar]);
                    screenGraphics.fillRect(panelX + 1, rowY + 7, barW - 2, heights[30] - 1);
                    drawSprite(panelX, rowY, 22 + bar, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                    drawSprite(panelX, rowY, 30, 0, screenGraphics, bufferGraphics, 128, 113);
                    rowY += heights[30] + heights[22] + gap;
                }

                int lastY = rowY - gap - (heights[30] >> 1);
                int headX = 32 - (scaleTable[5] >> 1);

                if (actionHeld == 0) {
                    headX = -(scaleTable[5] >> 1) + animStep * (headX + (scaleTable[5] >> 1)) / 10;
                } else if (actionHeld == 2) {
                    headX -= animStep * (headX + (scaleTable[5] >> 1)) / 5;
                }
                drawSprite(headX, (113 - hitCount - frameOffsets[1] - heights[5] >> 1)
                        + hitCount, 5 + menuSelection, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                int icon = 1 + (menuSelection * 1);
                int centerX = headX + (scaleTable[5] >> 1);
                int centerY = lastY;
                drawSprite(centerX, centerY + random.nextInt() % 2, icon, 0,
                        screenGraphics, bufferGraphics, 128, 113);
                drawSprite(centerX, centerY, 0, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                if ((frameTick & 1) == 0) {
                    drawSprite(centerX, centerY, 0, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                }
                if (actionHeld == 1) {
                    if ((keysPressed & 128) != 0) {
                        nextScreenState = (byte) 3;
                    } else if ((keysPressed & 1) != 0) {
                        menuSelection--;
                    } else if ((keysPressed & 2) != 0) {
                        menuSelection++;
                    } else if ((keysPressed & 16) != 0) {
                        optionB = menuSelection;
                        if (menuIndex == 0) {
                            nextScreenState = (byte) 7;
                        } else {
                            nextScreenState = (byte) 13;
                        }
                    }
                    // Driver selection wraps within 0 to 3.
                    if (menuSelection < 0) {
                        menuSelection = 3;
                    } else if (menuSelection == 4) {
                        menuSelection = 0;
                    }
                    if (lastSelection != menuSelection) {
                        columns = 0;
                        drawItem(screenGraphics, 48 + menuSelection, 0, hitCount,
                                0, 0, 2147448320  , 1, 118);
                    }
                }
            } else if (cursor == 7) {
                if (entered == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                    entered = 1;
                    menuSelection = gameMode;
                    columns = 0;
                    labels[0] = new StringBuffer().append((menuSelection & 3) + 1);
                    drawItem(screenGraphics, 45 + (menuSelection >> 2), 0, hitCount,
                            0, 0, 2147448320  , 1, 118);
                    alphaLevel = 0;
                }
                drawSlot(0, false);

                drawSprite(drawnPos[0] - (scaleTable[26] >> 1) - 2 - (animTick & 3),
                        drawnPos[1] + (heights[26] >> 1), 26, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                drawSprite(drawnPos[0] + frameOffsets[0] + (scaleTable[26] >> 1) + 2 + (animTick & 3),
                        drawnPos[1] + (heights[26] >> 1), 25, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                int marker = -1;
                // A track whose bit is clear in extraValue is locked; bit n belongs to track n, 0
                // to 11.
                if ((extraValue & 1 << menuSelection) == 0) {
                    marker = 27;
                }
                int jitterX = 0;
                int jitterY = 0;
                if (alphaLevel > 0) {
                    alphaLevel--;
                    jitterX = random.nextInt() % 3;
                    jitterY = random.nextInt() % 3;
                }
                int baseX = 128 - scaleTable[31] >> 1;
                int room = 113 - (itemPos[1] + frameOffsets[1] + 5 + 5) - heights[31];
                int baseY = itemPos[1] + frameOffsets[1] + 5 + (room >> 1);
                if (actionHeld == 0) {
                    baseX = 128 + scaleTable[31] + animStep * (baseX - 128 - scaleTable[31]) / 10;
                } else if (actionHeld == 2) {
                    baseX -= animStep * (baseX - 128 - scaleTable[31]) / 5;
                }

                drawSprite(jitterX + baseX, jitterY + baseY, 31 + (menuSelection >> 2), 0,
                        screenGraphics, bufferGraphics, 128, 113);
                if (marker != -1) {
                    drawSprite(jitterY + baseX, jitterX + baseY, marker, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                }
                if (actionHeld == 1) {
                    if ((keysPressed & 128) != 0) {
                        nextScreenState = (byte) 6;
                    } else if ((keysPressed & 1) != 0) {
                        menuSelection--;
                        alphaLevel = 0;
                    } else if ((keysPressed & 2) != 0) {
                        menuSelection++;
                        alphaLevel = 0;
                    } else if ((keysPressed & 16) != 0) {
                        // Picking a locked track shakes its picture for 10 frames and vibrates
                        // instead of starting.
                        if (marker == -1) {
                            gameMode = menuSelection;
                            nextScreenState = 8;
                        } else {
                            alphaLevel = 10;
                            vibrate(50, 300L);
                        }
                    }
                    // Track selection wraps within 0 to 11, twelve tracks in groups of four.
                    if (menuSelection < 0) {
                        menuSelection = 11;
                    } else if (menuSelection == 12) {
                        menuSelection = 0;
                    }
                    if (lastSelection != menuSelection) {
                        columns = 0;
                        labels[0] = new StringBuffer().append((menuSelection & 3) + 1);
                        drawItem(screenGraphics, 45 + (menuSelection >> 2), 0, hitCount, 0,
                                0, 2147448320  , 1, 118);
                    }
                }
            } else if (cursor == 26 || cursor == 11) {
                // Screen 11 is name entry on the best-time table and screen 26 is table viewing.
                // Screen 11 has two header items, so its rows sit one pair further into drawnPos
                // and frameOffsets.
                if (cursor == 11 && frameTick == 0) {
                    holder.setSoftKeys(labels2[42], null);
                    handleTextInput(dotChars, 3);
                    frameDurations[26] = gameMode;
                } else {
                    holder.setSoftKeys(labels2[42], null);
                }
                int topOffset = heights[5] - frameOffsets[1] >> 1;
                if (entered != 0 || actionHeld != 0) {
                    // The view moves half the way to the requested scroll depth each frame.
                    int slack = scrollY - depth;
                    if (slack != 0) {
                        scrollY -= slack >> 1;
                    }
                    for (int k = 0; k < delayFrames; k++) {
                        drawSlot(k, false);
                    }
                    if (cursor == 26) {
                        drawSprite(drawnPos[0] - (scaleTable[26] >> 1) - 2 - (animTick & 3),
                                drawnPos[1] + (heights[26] >> 1) + scrollY, 26, 0, screenGraphics,
                                bufferGraphics, 128, 113);
                        drawSprite(drawnPos[0] + frameOffsets[0] + (scaleTable[26] >> 1) + 2 + (animTick & 3),
                                drawnPos[1] + (heights[26] >> 1) + scrollY, 25, 0, screenGraphics,
                                bufferGraphics, 128, 113);
                    }
                    for (int k = 0; k < 5 && gridValues[lastMenuIndex][k] != -1; k++) {
                        int entryX;
                        int entryY;
                        if (cursor == 11) {
                            entryX = drawnPos[k + 2 << 1] - scaleTable[5];
                            entryY = drawnPos[1 + (k + 2 << 1)] + scrollY - topOffset;
                            if (k == editRow) {
                                entryX -= (animTick & 3);
                            }
                        } else {
                            entryX = drawnPos[k + 1 << 1] - scaleTable[5];
                            entryY = drawnPos[1 + (k + 1 << 1)] + scrollY - topOffset;
                        }
                        drawSprite(entryX, entryY, 5 + rowIcons[k], 0, screenGraphics,
                                bufferGraphics, 128, 113);
                        if (k == editRow && cursor == 11) {
                            entryX += (animTick & 3);
                        }
                        int afterName = entryX + (scaleTable[5] + 2);
                        int timeStartX;
                        if (cursor == 11) {
                            timeStartX = afterName + frameOffsets[k + 2 << 1];
                        } else {
                            timeStartX = afterName + frameOffsets[k + 1 << 1];
                        }
                        if (actionHeld == 0) {
                            timeStartX = 128 + animStep * (timeStartX - 128) / 10;
                        } else if (actionHeld == 2) {
                            timeStartX -= animStep * (timeStartX - 128) / 5;
                        }
                        int entryTime = gridValues[lastMenuIndex][k];
                        if (entryTime > 59999) {
                            entryTime = 59999;
                        }
                        drawSprite(timeStartX, entryY + 4,
                                9 + (entryTime / 10 / 60 / 10),
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int secX = timeStartX + scaleTable[9];
                        drawSprite(secX, entryY + 4,
                                9 + (entryTime / 10 / 60 % 10),
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int afterTens = secX + scaleTable[9];
                        int colonCode = 10;
                        drawSprite(afterTens, entryY + 4,
                                9 + colonCode,
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int minTensX = afterTens + scaleTable[9 + colonCode];
                        drawSprite(minTensX, entryY + 4,
                                9 + (entryTime / 10 % 60 / 10),
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int minOnesX = minTensX + scaleTable[9];
                        drawSprite(minOnesX, entryY + 4,
                                9 + (entryTime / 10 % 60 % 10),
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int colon2X = minOnesX + scaleTable[9];
                        int colonCode2 = 10;
                        drawSprite(colon2X, entryY + 4,
                                9 + colonCode2,
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int hundX = colon2X + scaleTable[9 + colonCode2];
                        drawSprite(hundX, entryY + 4,
                                9 + (entryTime % 10 * 1000 / 10 / 100),
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int endX = hundX + scaleTable[9];
                    }
                    if (actionHeld == 1) {
                        if (cursor == 26) {
                            if ((keysPressed & 128) != 0) {
                                nextScreenState = (byte) 3;
                            } else if ((keysPressed & 1) != 0) {
                                menuSelection--;
                            } else if ((keysPressed & 2) != 0) {
                                menuSelection++;
                            } else if ((keysPressed & 4) != 0) {
                                depth += 8;
                            } else if ((keysPressed & 8) != 0) {
                                depth -= 8;
                            } else if ((inputKeys & 4) != 0) {
                                depth += 2;
                            } else if ((inputKeys & 8) != 0) {
                                depth -= 2;
                            } else if ((keysPressed & 16) != 0) {
                                nextScreenState = (byte) 3;
                            }
                            // Scrolling stops when the last row's bottom plus 5 pixels would rise
                            // above the content bottom at 113. It also never scrolls above 0.
                            if (depth + itemPos[1 + (delayFrames - 1 << 1)]
                                    + frameOffsets[1 + (delayFrames - 1 << 1)] + 5 < 113) {
                                depth = 108 - itemPos[1 + (delayFrames - 1 << 1)]
                                        - frameOffsets[1 + (delayFrames - 1 << 1)];
                            }
                            if (depth > 0) {
                                depth = 0;
                            }
                            if (menuSelection < 0) {
                                menuSelection = 11;
                            } else if (menuSelection == 12) {
                                menuSelection = 0;
                            }
                            // Changing track replays the slide. lastMenuIndex keeps the old table
                            // on screen while it slides out.
                            if (lastSelection != menuSelection) {
                                depth = 0;
                                entered = 0;
                                actionHeld = 2;
                                animStep = 0;
                                lastMenuIndex = lastSelection;
                                frameDurations[26] = menuSelection;
                            }
                        } else {
                            // The caret blinks every two frames around the character at index
                            // armorLevel.
                            if ((frameTick & 2) == 2) {
                                int fullWidth = font.stringWidth(editBuffer.toString());
                                int prefixWidth = font.stringWidth(
                                        editBuffer.toString().substring(0, armorLevel));
                                int caretX = (frameOffsets[2 + editRow << 1]
                                        - fullWidth >> 1)
                                        + itemPos[2 + editRow << 1] + prefixWidth - 1;
                                int caretY = itemPos[(2 + editRow << 1) + 1] + 1 + scrollY;
                                screenGraphics.setColor(-1);
                                screenGraphics.drawRect(caretX, caretY,
                                        font.stringWidth(
                                        editBuffer.toString().substring(armorLevel, armorLevel + 1)) + 2,
                                        frameOffsets[(2 + editRow << 1) + 1] - 2);
                            }
                            // Keeps the row being edited above the soft key bar.
                            if (depth + itemPos[1 + (editRow + 2 << 1)]
                                    + frameOffsets[1 + (editRow + 2 << 1)] + 5 > 113) {
                                depth -= 2;
                            }
                            int action = handleTextInput(dotChars, 3);
                            if ((action & 0x80) == 0) {
                                int textY = itemPos[3] + frameOffsets[3] + (2 + editRow) * 5
                                        + editRow * heights[5] + topOffset;
                                columns = 2;
                                labels[2 + editRow] = editBuffer;
                                drawItem(screenGraphics, 14 + editRow, 2 + editRow, textY,
                                        0, 0, 2147448320  , 0, 128);
                                // Centres the row: icon, name, five digits, two separators and 4
                                // pixels of spacing.
                                int textX = (128 - frameOffsets[2 + editRow << 1]
                                        - 5 * scaleTable[9]
                                        - 2 * scaleTable[19]
                                        - scaleTable[5] - 4 >> 1);
                                itemPos[2 + editRow << 1] = textX + scaleTable[5];
                            }
                            // Confirming or backing out both commit the first three characters of
                            // the edit buffer to the table and to dotChars, then save.
                            if (action == 1 || action == -1) {
                                dotChars[0] = dialogLines[menuSelection][editRow][0] = editBuffer.charAt(0);
                                dotChars[1] = dialogLines[menuSelection][editRow][1] = editBuffer.charAt(1);
                                dotChars[2] = dialogLines[menuSelection][editRow][2] = editBuffer.charAt(2);
                                saveProgress();
                                nextScreenState = (byte) 26;
                            }
                        }
                    }
                } else {
                    // Table rows are built one per frame while entered is 0: the title first, then
                    // each stored row until slot 4 or the first empty slot.
                    animStep = 0;
                    if (cursor == 11) {
                        menuSelection = gameMode;
                    } else {
                        menuSelection = frameDurations[26];
                    }
                    lastMenuIndex = menuSelection;
                    scrollY = 0;
                    depth = 0;
                    if (delayFrames == 0) {
                        columns = 0;
                        int startY = hitCount;
                        labels[0] = new StringBuffer().append((menuSelection & 3) + 1);
                        drawItem(screenGraphics, 45 + (menuSelection >> 2), delayFrames++,
                                startY, 0, 0, 2147448320  , 1, 118);
                        if (cursor == 11) {
                            int secondY = startY + (frameOffsets[1] + 2);
                            drawItem(screenGraphics, 58, delayFrames++, secondY, 0, 0,
                                    2147448320  , 1, 118);
                        }
                    } else {
                        int slot = delayFrames - 1;
                        if (cursor == 11) {
                            slot--;
                        }
                        if (gridValues[menuSelection][slot] != -1) {
                            int rowX;
                            if (cursor == 11) {
                                rowX = itemPos[3] + frameOffsets[3] + delayFrames * 5
                                        + (delayFrames - 2) * heights[5] + topOffset;
                            } else {
                                rowX = itemPos[1] + frameOffsets[1] + delayFrames * 5
                                        + (delayFrames - 1) * heights[5] + topOffset;
                            }
                            columns = 2;
                            labels[delayFrames] = new StringBuffer().append(dialogLines[menuSelection][slot]);
                            drawItem(screenGraphics, 12 + delayFrames, delayFrames, rowX, 0,
                                    0, 2147448320  , 0, 128);
                            int textX = (128 - frameOffsets[delayFrames << 1]
                                    - 5 * scaleTable[9]
                                    - 2 * scaleTable[19]
                                    - scaleTable[5] - 4 >> 1);
                            itemPos[delayFrames << 1] = textX + scaleTable[5];
                            rowIcons[slot] = grid[menuSelection][slot];
                            delayFrames++;
                            if (slot == 4) {
                                entered = 1;
                            }
                        } else {
                            entered = 1;
                        }
                    }
                }
            } else if (cursor == 21) {
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                }
                // Items run in order: language 0, vibration 1, sound 2.
                int itemCount = 0;
                itemCount++;
                int vibrationItem = itemCount;
                itemCount++;
                int soundItem = itemCount;
                itemCount++;
                int action = updateMenu(screenGraphics, 31, itemCount, 0, 0, 2147448320, 1);
                if (action == -1) {
                    nextScreenState = 3;
                } else if (action == 0) {
                    nextScreenState = 30;
                } else if (action == vibrationItem) {
                    nextScreenState = 23;
                } else if (action == soundItem) {
                    nextScreenState = 25;
                }
            } else if (cursor == 19) {
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                }
                int action = updateMenu(screenGraphics, 23, 2, 0, 0, 2147448320, 1);
                if (action == -1) {
                    nextScreenState = 3;
                } else if ((action & 0x80) == 0) {
                    menuSelection = action & 0x7f;
                    nextScreenState = 20;
                }
            } else if (cursor == 23) {
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                    stopSound(0);
                    // Saves the setting on entry so back can restore it.
                    frameDurations[cursor] = choice;
                    idleTicks = 0;
                }
                int action = updateMenu(screenGraphics, 38, 2, 0, 0, 2147448320, 1);
                if (action == -1) {
                    choice = frameDurations[cursor];
                    stopVibration();
                    nextScreenState = 21;
                } else if ((action & 0x80) == 0) {
                    choice = menuSelection;
                    nextScreenState = 21;
                    stopVibration();
                    saveSettings();
                } else {
                    // Highlighting "on" starts a preview pulse, and highlighting "off" stops it.
                    if (lastSelection != menuSelection) {
                        choice = menuSelection;
                        if (menuSelection == 0) {
                            stopVibration();
                        } else {
                            vibrate(50, 300L);
                            idleTicks = 0;
                        }
                    }
                    // keep the preview vibration pulsing while "on" is highlighted
                    if (menuSelection == 1 && getVibrationState() == 0) {
                        if (idleTicks == 20) {
                            idleTicks = 0;
                            vibrate(50, 300L);
                        }
                        idleTicks++;
                    }
                }
            } else if (cursor == 25) {
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                    frameDurations[25] = difficulty2;
                    // Saves the level on entry and plays a preview at the current level.
                    playSample((byte) 0, 0, GAIN_LEVELS[difficulty2], 0);
                }
                int action = updateMenu(screenGraphics, 34, 4, 0, 0, 2147448320, 1);
                if (action == -1) {
                    // Back restores the saved volume.
                    setVolume(1, GAIN_LEVELS[difficulty2]);
                    nextScreenState = 21;
                } else if ((action & 0x80) == 0) {
                    difficulty2 = menuSelection;
                    nextScreenState = 21;
                    saveSettings();
                } else if (lastSelection != menuSelection) {
                    // Moving the highlight previews that level.
                    setVolume(0, GAIN_LEVELS[menuSelection & 0x7f]);
                }
            } else if (cursor == 20 || cursor == 4) {
                if (frameTick == 0) {
                    if (cursor == 4) {
                        // Screen 4 always shows text page 27; screen 20 shows the help page picked
                        // on screen 19.
                        menuSelection = 2;
                    }
                    holder.setSoftKeys(labels2[43], null);
                }
                frameDurations[cursor] = -1;
                if (updateMenu(screenGraphics, 25 + menuSelection, 1, 0, 0, 2147448320, 1) == -1) {
                    if (cursor == 4) {
                        nextScreenState = 3;
                    } else {
                        nextScreenState = 19;
                    }
                }
            } else if (cursor == 12) {
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                }
                int action = updateMenu(screenGraphics, 52, 2, 0, 0, 2147448320, 1);
                if (action == -1) {
                    nextScreenState = 3;
                } else if (action == 0) {
                    nextScreenState = 6;
                } else if (action == 1) {
                    nextScreenState = 14;
                }
            } else if (cursor == 13) {
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                }
                // flagByte is the number of unlocked cups, 1 to 3.
                int action = updateMenu(screenGraphics, 54, flagByte, 0, 0, 2147448320, 1);
                if (action == -1) {
                    nextScreenState = 6;
                } else if ((action & 0x80) == 0) {
                    // menuIndex becomes the 1-based cup number.
                    menuIndex = action + 1;
                    lapsDone = 0;
                    for (int k = 0; k < 4; k++) {
                        scores[k] = 0;
                        // Standings start with the player's driver, then the others in turn. For
                        // example, optionB 2 gives 2, 3, 0, 1.
                        optionCosts[k] = optionB + k & 3;
                    }
                    nextScreenState = 14;
                }
            } else if (cursor == 14) {
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[42], labels2[43]);
                }
                if (entered == 0) {
                    columns = 0;
                    drawItem(screenGraphics, 54 + (menuIndex - 1), delayFrames++, hitCount, 0, 0,
                            2147448320, 1, 118);
                    columns = 0;
                    labels[0] = new StringBuffer().append(lapsDone).append("/3");
                    drawItem(screenGraphics, 57, delayFrames++, hitCount + frameOffsets[1] + 5, 0, 0,
                            2147448320, 1, 118);
                    // Points only count when returning from a race (hintIndex set on screen 10).
                    // hintIndex is cleared right after, so re-entering from pause does not count
                    // them twice.
                    if (lapsDone != 0 && hintIndex == 1) {
                        // award 4, 2, 1 and 0 points by finishing place
                        int points = 4;
                        for (int place = 0; place < 4; place++) {
                            scores[objectData[finishOrder[place] * 19 + 0]] += points;
                            points >>= 1;
                        }
                        // Bubble sort of driver ids by score, highest first.
                        int swapped = 1;
                        while (swapped == 1) {
                            swapped = 0;
                            for (int k = 1; k < 4; k++) {
                                if (scores[optionCosts[k - 1]] < scores[optionCosts[k]]) {
                                    int tmp = optionCosts[k - 1];
                                    optionCosts[k - 1] = optionCosts[k];
                                    optionCosts[k] = tmp;
                                    swapped = 1;
                                }
                            }
                        }
                    }
                    hintIndex = 0;
                    entered = 1;
                    storeCupProgress();
                }
                for (int k = 0; k < delayFrames; k++) {
                    drawSlot(k, false);
                }
                int listY = itemPos[3] + scrollY + frameOffsets[3] + 5;
                if (actionHeld == 0) {
                    listY = 113 + animStep * (listY - 113) / 10;
                } else if (actionHeld == 2) {
                    listY -= animStep * (listY - 113) / 5;
                }
                for (int place = 0; place < 4; place++) {
                    int shake = 0;
                    if (optionCosts[place] == optionB) {
                        shake -= animTick & 3;
                    }
                    int placeX = 128 - scaleTable[9] * 5 - scaleTable[5] - 20 >> 1;
                    drawSprite(placeX, listY + 4, 10 + place, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                    int faceX = placeX + (scaleTable[9] + 4);
                    drawSprite(faceX + shake, listY, 5 + optionCosts[place], 0, screenGraphics,
                            bufferGraphics, 128, 113);
                    int blankX = faceX + (scaleTable[5] + 4);
                    drawSprite(blankX, listY, 21, 0, screenGraphics, bufferGraphics, 128, 113);
                    int blank2X = blankX + (scaleTable[9] + 4);
                    drawSprite(blank2X, listY, 21, 0, screenGraphics, bufferGraphics, 128, 113);
                    int tensX;
                    // Three races at 4 points reach 12 at most, so two digits suffice.
                    if (scores[optionCosts[place]] > 9) {
                        tensX = blank2X + (scaleTable[9] + 4);
                        drawSprite(tensX, listY, 9 + scores[optionCosts[place]] / 10, 0, screenGraphics,
                                bufferGraphics, 128, 113);
                    } else {
                        tensX = blank2X + (scaleTable[9] + 4);
                        drawSprite(tensX, listY, 21, 0, screenGraphics, bufferGraphics, 128, 113);
                    }
                    drawSprite(tensX + (scaleTable[9] + 4), listY, 9 + scores[optionCosts[place]] % 10, 0,
                            screenGraphics, bufferGraphics, 128, 113);
                    listY += heights[5] + 5;
                }
                int listEnd = listY - (scrollY + 5);
                if ((keysPressed & 16) != 0) {
                    // Three races make a cup; after the third, select goes to the cup result.
                    if (lapsDone != 3) {
                        nextScreenState = 8;
                    } else {
                        nextScreenState = 15;
                    }
                } else if ((keysPressed & 128) != 0) {
                    nextScreenState = 3;
                } else if ((keysPressed & 8) != 0) {
                    scrollY -= 8;
                } else if ((inputKeys & 8) != 0) {
                    scrollY -= 2;
                } else if ((keysPressed & 4) != 0) {
                    scrollY += 8;
                } else if ((inputKeys & 4) != 0) {
                    scrollY += 2;
                }
                if (scrollY > 0) {
                    scrollY = 0;
                }
                // Keeps the list's end from scrolling above the content area.
                if (scrollY <= 113 - listEnd - heights[5]) {
                    scrollY = 113 - listEnd - heights[5];
                }
            } else if (cursor == 15) {
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[42], null);
                }
                int lineCount = 1;
                int trackBits = 0;
                int bonusBits = 0;
                int nextCup = menuIndex + 1;
                int tie = 0;
                int playerWon = 0;
                frameDurations[15] = 0;
                // The player wins with first place or a tie for first.
                if (optionCosts[0] == optionB) {
                    playerWon = 1;
                }
                for (int k = 1; k < 4; k++) {
                    if (scores[optionCosts[k]] == scores[optionCosts[0]]) {
                        tie = 1;
                        if (optionCosts[k] == optionB) {
                            playerWon = 1;
                        }
                    }
                }
                if (playerWon == 1) {
                    labels[0] = labels2[60];
                    // Winning cup n unlocks the first three tracks of its group of four, bits
                    // 4(n-1) to 4(n-1)+2. Only an outright win also unlocks the fourth, so cup 2
                    // gives 0x70 and 0x80.
                    trackBits = 7 << (menuIndex - 1 << 2);
                    if (flagByte < nextCup && nextCup <= 3) {
                        labels[lineCount] = labels2[61];
                        lineCount++;
                    }
                    if (tie == 0) {
                        bonusBits = 8 << (menuIndex - 1 << 2);
                    }
                    if (trackBits != 0 && (extraValue & trackBits) == 0) {
                        labels[lineCount] = labels2[62];
                        lineCount++;
                    } else if (bonusBits != 0 && (extraValue & bonusBits) == 0) {
                        labels[lineCount] = labels2[63];
                        lineCount++;
                    }
                } else {
                    labels[0] = labels2[59];
                    // A loss keeps nextCup at flagByte, so nothing unlocks and the ending cannot
                    // trigger.
                    nextCup = flagByte;
                }
                int action = updateMenu(screenGraphics, 12, lineCount, 0, 0, 2147448320, 1);
                if (action == -1 || (action & 0x80) == 0) {
                    if (nextCup <= 3 && nextCup > flagByte) {
                        flagByte = nextCup;
                    }
                    extraValue |= bonusBits | trackBits;
                    menuIndex = 0;
                    storeCupProgress();
                    // Winning cup 3 sets nextCup to 4, the only way to reach the ending screen.
                    if (nextCup == 4) {
                        nextScreenState = 18;
                    } else {
                        nextScreenState = 3;
                    }
                }
            } else if (cursor == 18) {
                if (frameTick == 0) {
                    background = null;
                    System.gc();
                    holder.setSoftKeys(labels2[42], null);
                    screenGraphics.setColor(-6250241);
                    screenGraphics.fillRect(0, 0, 128, 113);
                    drawSprite(128 - scaleTable[37] >> 1, 113 - heights[37] >> 1,
                            37, 0, screenGraphics, bufferGraphics, 128, 113);
                }
                if (keysPressed != 0) {
                    cachedImage = null;
                    nextScreenState = 3;
                }
            } else if (cursor == 8) {
                if (frameTick == 0) {
                    holder.setSoftKeys(labels2[40], labels2[43]);
                }
                if (entered == 0) {
                    int titleY = hitCount;
                    int titleId = 57;
                    delayFrames = 0;
                    if (menuIndex != 0) {
                        columns = 0;
                        drawItem(screenGraphics, 54 + (menuIndex - 1), 0, titleY, 0, 0,
                                2147448320, 1, 118);
                        titleY += frameOffsets[1] + 5;
                        delayFrames++;
                        // In a cup the race's track is the cup's group of four plus the number of
                        // races already run.
                        gameMode = (menuIndex - 1 << 2) + lapsDone;
                        columns = 0;
                        labels[0] = new StringBuffer().append(lapsDone + 1).append("/3");
                    } else {
                        columns = 0;
                        labels[0] = new StringBuffer().append((gameMode & 3) + 1);
                        titleId = 45 + (gameMode >> 2);
                    }
                    drawItem(screenGraphics, titleId, delayFrames, titleY, 0, 0,
                            2147448320, 1, 118);
                    delayFrames++;
                    entered = 1;
                }
                int trackX = 64 - scaleTable[31] >> 1;
                int driverX = 192 - scaleTable[5] >> 1;
                int textBottom = itemPos[1 + (delayFrames - 1 << 1)] + frameOffsets[1 + (delayFrames - 1 << 1)] + 5;
                int middleY = textBottom + (108 - textBottom >> 1);
                if (actionHeld == 0) {
                    trackX = -scaleTable[31] + animStep * (trackX + scaleTable[31]) / 10;
                    driverX = 128 + animStep * (driverX - 128) / 10;
                } else if (actionHeld == 2) {
                    trackX -= animStep * (trackX + (scaleTable[31] << 1)) / 5;
                    driverX -= animStep * (driverX - (128 + scaleTable[5])) / 5;
                }
                drawSprite(trackX, middleY - (heights[31] >> 1), 31 + (gameMode >> 2), 0,
                        screenGraphics, bufferGraphics, 128, 113);
                drawSprite(driverX, middleY - (heights[5] >> 1), 5 + optionB, 0,
                        screenGraphics, bufferGraphics, 128, 113);
                for (int k = 0; k < delayFrames; k++) {
                    drawSlot(k, false);
                }
                // Back returns to standings or track select; any other key starts the race.
                if (keysPressed != 0) {
                    if ((keysPressed & 0x80) != 0) {
                        if (menuIndex != 0) {
                            nextScreenState = 14;
                        } else {
                            nextScreenState = 7;
                        }
                    } else {
                        nextScreenState = 0;
                    }
                }
            }
            // Header and its bottom line are redrawn last so scrolled content never covers them.
            if (cursor != 1 && cursor != 2 && cursor != 18) {
                screenGraphics.setColor(-16777216);
                screenGraphics.drawLine(0, heights[28] + slideOffset + 1, 128, heights[28] + slideOffset + 1);
                drawSprite(64, slideOffset + 1, 29, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                if (actionHeld == 2) {
                    scrollY >>= 1;
                    // After a 5-frame slide-out the pending screen becomes current. The
                    // top-of-paint check then resets frameTick and key queues on the next frame.
                    if (animStep == 5) {
                        scrollY = 0;
                        entered = 0;
                        leftHeld = cursor;
                        cursor = nextScreenState;
                        animStep = 0;
                        actionHeld = 0;
                        delayFrames = 0;
                        // nextInt() % 4 can be negative, so it is flipped to give 0 to 3.
                        columns = random.nextInt() % 4;
                        if (columns < 0) {
                            columns = -columns;
                        }
                    }
                }
            }
            // Menu music restarts when its channel reports a nonzero state. It is skipped on the
            // splash and the vibration and sound screens, and when the level is 0.
            if (difficulty2 != 0 && cursor != 1 && cursor != 23 && cursor != 25 && cursor != 24) {
                if (getSoundState(0) != 0) {
                    loadSettings();
                    playSample((byte) 0, 0, GAIN_LEVELS[difficulty2], 1);
                }
            }
            // The soft key bar is painted only on a screen's first frame and left alone
            // afterwards.
            if (holder.rightSoftKey != null || holder.leftSoftKey != null) {
                if (frameTick == 0) {
                    screenGraphics.setColor(-1);
                    screenGraphics.setClip(0, 113, 128, 128);
                    screenGraphics.fillRect(0, 113, 128, 15);
                    screenGraphics.setColor(0);
                    // Small plain system font. Anchor 24 is top-right and 20 is top-left.
                    font = Font.getFont(0, 0, 8);
                    screenGraphics.setFont(font);
                    if (holder.rightSoftKey != null) {
                        screenGraphics.drawString(holder.rightSoftKey.toString(), 126, 115, 24);
                    }
                    if (holder.leftSoftKey != null) {
                        screenGraphics.drawString(holder.leftSoftKey.toString(), 2, 115, 20);
                    }
                }
            }
            animStep++;
            // Entering the race stops menu sound, drops menu images and loads race data. Coming
            // back from pause (leftHeld 9) keeps the race state instead of initializing.
            if (cursor == 0) {
                stopSound(0);
                logoImage = null;
                System.gc();
                holder.setSoftKeys(labels2[44], null);
                clearImages();
                loadSpriteData("Data.dat", "j", 6634);
                if (leftHeld != 9) {
                    initialize(gameMode, optionB);
                }
                drawSprite(126, 126, 107, 0, screenGraphics, bufferGraphics, 128, 128);
                drawSprite(127, 127, skyId, 0, screenGraphics, bufferGraphics, 128, 128);
            } else if (nextScreenState != cursor) {
                // Remembers the selection under this screen's id and starts the slide-out. Title
                // and ending screens switch at once without it.
                if (cursor != 2 && cursor != 18) {
                    lastMenuIndex = menuSelection;
                    frameDurations[cursor] = menuSelection;
                    if (actionHeld != 2) {
                        actionHeld = 2;
                        animStep = 0;
                    }
                } else {
                    entered = 0;
                    cursor = nextScreenState;
                    animStep = 0;
                    actionHeld = 0;
                    delayFrames = 0;
                    columns = random.nextInt() % 4;
                    if (columns < 0) {
                        columns = -columns;
                    }
                }
            } else if (menuSelection != lastSelection) {
                lastMenuIndex = lastSelection;
                lastSelection = menuSelection;
            }
        }
        updateVibration();
        // Graphics references are dropped so they are not used outside paint.
        screenGraphics = null;
        bufferGraphics = null;
        holder.paintPending = 0;
    }

    private MainMidlet holder;
    public boolean paused = false;
}
