package app.engine;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Objects live in one flat int array of CARS_MAX records of CAR_STRIDE ints, addressed as index *
 * CAR_STRIDE + field. Records 0..3 are player cars. POS is fixed point: >> 8 gives draw units and
 * >> 16 a codes index.
 */
public class GameCanvas extends FullCanvas {
    private static final int CARS_MAX = 12;
    private static final int CAR_STRIDE = 19;
    private static final int START_CAR_NUM = 4;

    private static final int CAR_INDEX = 0;
    private static final int CAR_X = 1;
    private static final int CAR_Y = 2;
    private static final int CAR_POS = 3;
    private static final int CAR_DX = 4;
    private static final int CAR_DY = 5;
    private static final int CAR_SPEED = 6;
    private static final int CAR_STEER = 7;
    private static final int CAR_TRAVEL = 8;
    private static final int CAR_UIF = 9;
    private static final int CAR_TIMER = 10;
    private static final int CAR_ZIP_TIMER = 12;

    private static final int UIF_ZIP = 1 << 12;
    private static final int UIF_BLACK_OUT = 1 << 14;

    private static final int WIDTH = 128;
    private static final int HEIGHT = 128;

    public Graphics crtGraphics;
    public Graphics bufferGraphics;
    public byte state;
    public int ticks;
    public int stage = 0;
    public int roadWidth;
    public int horizonY;
    public byte[] codes;
    public byte[] flags;
    public int[] lineX;
    public int[] lineWidth;
    public int[] layerX;
    public int distTo;
    public int cameraY;
    public int baseArea;
    public int count;
    public int cameraHeight;
    public int cameraPos;
    public Random random;
    public Random decoyRandom;
    public int countdown;
    public int[] objects;
    public int[] bulletY;
    public int[] bulletSpeed;
    public int[] bonusPos;
    public int[] bonusY;
    public int[] bonusTimer;
    public int[] trackItems;
    public int[] specialCount;
    public int[] maxSpeeds;

    public void updateObjects() {
        for (int objI = START_CAR_NUM; objI < CARS_MAX; objI++) {
            int objBaseI = objI * CAR_STRIDE;
            if (objects[objBaseI + CAR_POS] == Integer.MIN_VALUE) {
                continue;
            }

            /* missile */
            if (objects[objBaseI + CAR_INDEX] == 134) {
                int targetCarI;
                // Finds this missile's slot in the draw order, then walks toward farther slots for
                // the nearest player car ahead of it. When none is ahead, it wraps to the nearest
                // slot. If objI is absent, the scan starts from slot CARS_MAX - 1.
                for (targetCarI = 0; targetCarI < CARS_MAX && bulletY[targetCarI] != objI; targetCarI++) {
                    // do nothing
                }
                targetCarI--;
                while (targetCarI >= 0 && bulletY[targetCarI] >= START_CAR_NUM) {
                    targetCarI--;
                }
                if (targetCarI < 0) {
                    /* no car ahead in the draw order, look again from the end */
                    targetCarI = CARS_MAX - 1;
                    while (targetCarI >= 0 && bulletY[targetCarI] >= START_CAR_NUM) {
                        targetCarI--;
                    }
                }

                if (targetCarI >= 0) {
                    /* steer towards the target car */
                    if (objects[objBaseI + CAR_X] < objects[bulletY[targetCarI] * CAR_STRIDE + CAR_X]) {
                        // Turns by 768 per update, capped at ±1536 (6 units after >> 8).
                        objects[objBaseI + CAR_DX] += 768;
                        if (objects[objBaseI + CAR_DX] > 1536) {
                            objects[objBaseI + CAR_DX] = 1536;
                        }
                    } else {
                        objects[objBaseI + CAR_DX] -= 768;
                        if (objects[objBaseI + CAR_DX] < -1536) {
                            objects[objBaseI + CAR_DX] = -1536;
                        }
                    }
                } else {
                    /* no target, go straight */
                    objects[objBaseI + CAR_DX] = 0;
                }

                objects[objBaseI + CAR_X] += objects[objBaseI + CAR_DX];
                objects[objBaseI + CAR_TRAVEL] += objects[objBaseI + CAR_SPEED];
                // Wraps travel into 0 to (codes.length << 16) - 1, so POS >> 16 indexes codes.
                // This holds for travel down to one lap below zero; e.g. with 100 codes, travel
                // -256 gives 6553344.
                objects[objBaseI + CAR_POS] = (objects[objBaseI + CAR_TRAVEL] + (codes.length << 16)) % (codes.length << 16);
            }

            /* look for a player car hit by this object */
            int carI;
            for (carI = 0; carI < START_CAR_NUM; carI++) {
                int carBaseI = carI * CAR_STRIDE;
                // Cars carrying bit 4 or UIF_BLACK_OUT (0x4004) cannot be hit.
                if ((objects[carBaseI + CAR_UIF] & 0x4004) != 0) {
                    continue;
                }
                // The hit box is exclusive on every side: POS within 2559 either way, and X
                // strictly between carX - 3328 and carX + 3584.
                if (objects[objBaseI + CAR_POS] <= objects[carBaseI + CAR_POS] - 2560) {    // If behind
                    continue;
                }
                if (objects[objBaseI + CAR_POS] >= objects[carBaseI + CAR_POS] + 2560) {    // If in front
                    continue;
                }
                if (objects[objBaseI + CAR_X] >= objects[carBaseI + CAR_X] - 3328 + 6912) {
                    continue;
                }
                if (objects[objBaseI + CAR_X] <= objects[carBaseI + CAR_X] - 3328) {
                    continue;
                }

                break;
            }
            if (carI < START_CAR_NUM) {
                objects[objBaseI + CAR_POS] = Integer.MIN_VALUE;

                int carBaseI = carI * CAR_STRIDE;
                if ((objects[carBaseI + CAR_UIF] & UIF_ZIP) != 0) {
                    /* the flag absorbs the hit */
                    objects[carBaseI + CAR_UIF] &= ~UIF_ZIP;
                } else {
                    // Stops the car and sets bits 4 and 8; drawObject draws that pair as the hit
                    // state.
                    objects[carBaseI + CAR_DX] = objects[carBaseI + CAR_SPEED] = 0;
                    objects[carBaseI + CAR_UIF] |= 0xc;
                    objects[carBaseI + CAR_TIMER] = 0;
                    objects[carBaseI + CAR_DY] = 3328;
                }
            }

            if (objects[objBaseI + CAR_INDEX] == 134 || objects[objBaseI + CAR_INDEX] == 127) {
                // Only types 134 and 127 expire. Their timer must run out first, then they go once
                // out of view.
                if (objects[objBaseI + CAR_TIMER] > 0) {
                    objects[objBaseI + CAR_TIMER]--;
                }

                if (objects[objBaseI + CAR_TIMER] <= 0) {
                    // Remove it once it is out of view
                    int pixelDiff = objects[objBaseI + CAR_POS] - cameraPos >> 8;
                    if (pixelDiff < 0) {
                        pixelDiff += codes.length << 8;
                    }
                    if (pixelDiff > 96) {
                        objects[objBaseI + CAR_POS] = Integer.MIN_VALUE;
                    }
                }
            }
        }
    }

    public void renderScene() {
        /* draw the dashed horizontal line */

        int xLeft = 128;
        int width = 32;

        // A segment wholly behind the camera is moved one lap on, so it shows again on approach.
        if (xLeft < cameraPos >> 8 && xLeft + width < cameraPos >> 8) {
            xLeft += codes.length << 8;
        }

        if (xLeft > cameraPos >> 8) {
            // Shortens the segment by a third of its gap ahead of the camera. "-" binds first;
            // e.g. width 32 and cameraPos 30720 give (8192 - 682) >> 8 = 29.
            width = (width << 8) - ((xLeft << 8) - cameraPos) / 3 >> 8;
        }

        if (xLeft < layerX[horizonY] % (codes.length << 8) && xLeft + width >= layerX[127] % (codes.length << 8)) {
            int trackI;
            // layerX falls from the horizon row toward row 127. This loop skips rows beyond the
            // far end, and the next one draws until the rows pass the near end.
            for (trackI = horizonY; trackI < 128 && layerX[trackI] > xLeft + width; trackI++) {
                // do nothing
            }

            for (; trackI < 128 && layerX[trackI] >= xLeft; trackI++) {
                crtGraphics.setColor(0xffffff);
                crtGraphics.drawLine(lineX[trackI], trackI, lineX[trackI] + lineWidth[trackI], trackI);

                /* draw the dashes in black */
                crtGraphics.setColor(0);

                int dash;
                if (width > 3) {
                    // Alternates the first dash with depth to give a checker pattern. width / 4 is
                    // zero below 4, hence the guard.
                    dash = layerX[trackI] / (width / 4) & 1;
                } else {
                    dash = 0;
                }

                // Paints every other eighth of the row black, starting at eighth 0 or 1.
                for (; dash < 8; dash += 2) {
                    crtGraphics.drawLine(lineX[trackI] + (lineWidth[trackI] * dash >> 3),
                                trackI,
                                lineX[trackI] + (lineWidth[trackI] * (dash + 1) >> 3),
                                trackI);
                }
            }
        }

        /* draw special track items */

        int itemI;
        // trackItems holds pairs: a position, then a packed word with length in the low byte, then
        // value, then type, and a signed offset in the top byte. The list must be ascending. This
        // finds the last item at most 96 ahead.
        for (itemI = trackItems.length - 2; itemI >= 0 && trackItems[itemI] > (cameraPos >> 8) + 96; itemI -= 2) {
            // do nothing
        }

        for (int specialI = itemI; specialI >= 0 && trackItems[specialI] + (trackItems[specialI + 1] & 0xff) > cameraPos >> 8; specialI -= 2) {
            // An item shows only once count reaches its specialCount entry. Zero-length items are
            // left for the sprite pass.
            if ((trackItems[specialI + 1] & 0xff) != 0 && specialCount[specialI >> 1] - count <= 0) {
                int itemX = trackItems[specialI];
                int offset = trackItems[specialI + 1] >> 24;
                int length = trackItems[specialI + 1] & 0xff;
                int createVal = trackItems[specialI + 1] >> 8 & 0xff;

                if (itemX < cameraPos >> 8 && itemX + length < cameraPos >> 8) {
                    itemX += codes.length << 8;
                }
                if (itemX > cameraPos >> 8) {
                    // Same shortening as the dashed line, by half the gap.
                    length = (length << 8) - ((itemX << 8) - cameraPos) / 2 >> 8;
                }

                if (itemX < layerX[horizonY] && itemX + length >= layerX[127]) {
                    if ((trackItems[specialI + 1] & 0xff0000) == 0x50000) {
                        int row;
                        for (row = horizonY; row < 128 && layerX[row] > itemX + length; row++) {
                            // do nothing
                        }

                        // For type 5 the far three quarters come first: black on the road for
                        // value 0, or blue across the screen for value 1. Only the near quarter
                        // gets stripes.
                        if (createVal == 0) {
                            crtGraphics.setColor(0);
                            for (; row < 128 && layerX[row] >= itemX + length / 4; row++) {
                                crtGraphics.drawLine(lineX[row], row, lineX[row] + lineWidth[row], row);
                            }
                        } else if (createVal == 1) {
                            crtGraphics.setColor(0x3030ff);
                            for (; row < 128 && layerX[row] >= itemX + length / 4; row++) {
                                crtGraphics.drawLine(0, row, WIDTH, row);
                            }
                        }

                        /* pulsing green stripes */
                        for (; row < 128 && layerX[row] >= itemX; row++) {
                            int placeI = layerX[row] - count * 4;
                            int c;
                            // Triangle wave with a period of 32: it rises from 128 by 8 to 248,
                            // then falls back. E.g. low five bits of 5 give 168, and 21 gives 208.
                            // count * 4 scrolls it.
                            if ((placeI & 0x10) == 0) {
                                c = 128 + ((placeI & 0xf) << 3);
                            } else {
                                c = 248 - ((placeI & 0xf) << 3);
                            }
                            crtGraphics.setColor(c << 8);
                            crtGraphics.drawLine(lineX[row], row, lineX[row] + lineWidth[row], row);
                        }
                    } else {
                        int row;
                        for (row = horizonY; row < 128 && layerX[row] > itemX + length; row++) {
                            // do nothing
                        }

                        /* pulsing red stripes */
                        for (; row < 128 && layerX[row] >= itemX; row++) {
                            // offset and value are in road units, scaled to this row's width. E.g.
                            // roadWidth 64, lineWidth 32 and offset -16 put the stripe 8 pixels
                            // left of centre.
                            int lX = lineX[row] + (lineWidth[row] >> 1) + offset * lineWidth[row] / roadWidth;
                            int lLen = createVal * lineWidth[row] / roadWidth;
                            int placeI = layerX[row] - count * 4;
                            int c;
                            if ((placeI & 0x10) == 0) {
                                c = 128 + ((placeI & 0xf) << 3);
                            } else {
                                c = 248 - ((placeI & 0xf) << 3);
                            }
                            crtGraphics.setColor(c << 16);
                            crtGraphics.drawLine(lX, row, lX + lLen, row);
                        }
                    }
                }
            }
        }

        /* place the roadside signs */

        int spacing = 42;
        // No signs at all when both 0x18 bits of flags[0] are set; the same test guards every
        // later use of the sign slots.
        for (int signI = 0; signI < 6 && (flags[0] & 0x18) != 24; signI++) {
            int block = (cameraPos >> 8) / spacing + (signI >> 1);
            // Seeding by block keeps each block's signs in the same place every frame. Slots pair
            // up per block, over three blocks from the camera's. Even slots go on the positive
            // side, odd slots on the negative.
            random.setSeed(block);

            int signPos = block * spacing + Math.abs(random.nextInt()) % spacing;
            bonusPos[signI] = signPos << 8;

            // signPos is in >> 8 units, so one more >> 8 gives the codes index.
            byte trackInfo = flags[(signPos >> 8) % codes.length];

            int dist = Math.abs(random.nextInt()) % (roadWidth * 6 / 8);

            if ((signI & 1) == 0) {
                // "+" binds before "<<", so this is (dist + margin) << 8, with a margin of half
                // the road plus 36.
                bonusY[signI] = dist + (roadWidth / 2 + 36) << 8;

                // The low three bits choose the sprite. 0 or 3 give 81. 2, 4 or 5 give -88,
                // centred in the block at 1.5 margins out. Other values give 74. Bits 5 to 7 do
                // the same for odd slots.
                if ((trackInfo & 7) != 0 && (trackInfo & 7) != 3) {
                    if ((trackInfo & 7) != 2 && (trackInfo & 7) != 4 && (trackInfo & 7) != 5) {
                        bonusTimer[signI] = 74;
                    } else {
                        bonusTimer[signI] = -88;
                        bonusPos[signI] = block * spacing + (spacing >> 1) << 8;
                        bonusY[signI] = roadWidth / 2 + 36 + (roadWidth / 2 + 36 >> 1) << 8;
                    }
                } else {
                    bonusTimer[signI] = 81;
                }
            } else {
                bonusY[signI] = -dist - (roadWidth / 2 + 36) << 8;

                if ((trackInfo & 0xe0) != 0 && (trackInfo & 0xe0) != 96) {
                    if ((trackInfo & 0xe0) != 64 && (trackInfo & 0xe0) != 128 && (trackInfo & 0xe0) != 160) {
                        bonusTimer[signI] = 74;
                    } else {
                        bonusTimer[signI] = 88;
                        bonusPos[signI] = block * spacing + (spacing >> 1) << 8;
                        bonusY[signI] = -(roadWidth / 2 + 36 + (roadWidth / 2 + 36 >> 1) << 8);
                    }
                } else {
                    bonusTimer[signI] = 81;
                }

                /* keep each pair ordered by track position */
                if (bonusPos[signI] > bonusPos[signI - 1]) {
                    int tempX = bonusPos[signI];
                    bonusPos[signI] = bonusPos[signI - 1];
                    bonusPos[signI - 1] = tempX;
                }
            }
        }

        /* sort objects from farthest to nearest */

        for (int i = 0; i < CARS_MAX; i++) {
            for (int j = i + 1; j < CARS_MAX; j++) {
                // Sorts the draw order by POS, farthest first. Removed objects hold
                // Integer.MIN_VALUE and so end up last, which the final drawing loop relies on to
                // stop.
                if (objects[bulletY[i] * CAR_STRIDE + CAR_POS] < objects[bulletY[j] * CAR_STRIDE + CAR_POS]) {
                    int tempCarI = bulletY[i];
                    bulletY[i] = bulletY[j];
                    bulletY[j] = tempCarI;
                }
            }
        }

        for (int i = 0; i < START_CAR_NUM; i++) {
            for (int j = i + 1; j < START_CAR_NUM; j++) {
                if (objects[bulletSpeed[i] * CAR_STRIDE + CAR_POS] < objects[bulletSpeed[j] * CAR_STRIDE + CAR_POS]) {
                    int tempCarI = bulletSpeed[i];
                    bulletSpeed[i] = bulletSpeed[j];
                    bulletSpeed[j] = tempCarI;
                }
            }
        }

        /* now draw track items, objects and signs back to front */

        int objI = 0;
        int signI = 5;

        // Merges three streams that are each farthest first: sprite track items with itemI walking
        // down, objects in draw order, and signs from slot 5 down. Each pass draws whichever entry
        // is farthest.
        while (itemI >= 0 && trackItems[itemI] + (trackItems[itemI + 1] & 0xff) > cameraPos >> 8) {
            if ((trackItems[itemI + 1] & 0xff) == 0 && specialCount[itemI >> 1] - count <= 0) {
                int carX = trackItems[itemI] << 8;
                int mark = trackItems[itemI + 1] >> 24 << 8;
                int createVal = (trackItems[itemI + 1] >> 8 & 0xff) << 8;
                int markCode = trackItems[itemI + 1] >> 16 & 0xff;
                int source = 0;

                // An object wins only within 24576 (96 units) of the camera and when farther than
                // the current candidate.
                if (objI < CARS_MAX && objects[bulletY[objI] * CAR_STRIDE + CAR_POS] < cameraPos + 24576
                        && objects[bulletY[objI] * CAR_STRIDE + CAR_POS] >> 8 > carX) {
                    carX = objects[bulletY[objI] * CAR_STRIDE + CAR_POS];
                    mark = objects[bulletY[objI] * CAR_STRIDE + CAR_X];
                    createVal = objects[bulletY[objI] * CAR_STRIDE + CAR_Y];
                    markCode = objects[bulletY[objI] * CAR_STRIDE + CAR_INDEX];
                    source = 1;
                }

                if (signI >= 0 && bonusPos[signI] > carX && (flags[0] & 0x18) != 24) {
                    carX = bonusPos[signI];
                    mark = bonusY[signI];
                    createVal = 0;
                    markCode = bonusTimer[signI];
                    source = 2;
                }

                if (markCode <= 3 && markCode >= 0) {
                    drawObject(bulletY[objI]);
                } else {
                    if (markCode == 120) {
                        if ((count & 4) == 0) {
                            // Height bobs with the low three bits of count: 0..7 give
                            // 1,2,3,4,5,4,3,2, then shifted to fixed point. "+" binds before "<<".
                            createVal += 1 + (count & 3) << 8;
                        } else {
                            createVal += 5 - (count & 3) << 8;
                        }
                    }
                    drawTrackItem(mark, createVal, carX, markCode);
                }

                // Advance only the stream that was drawn, so nothing is skipped or drawn twice.
                if (source == 0) {
                    itemI -= 2;
                    continue;
                }
                if (source == 1) {
                    objI++;
                    continue;
                }
                if (source == 2) {
                    signI--;
                }
                continue;
            }
            // Stripe items (nonzero length) were drawn in the first pass, and items not yet
            // enabled are passed over; both only advance itemI.
            itemI -= 2;
        }

        while (signI >= 0 && (flags[0] & 0x18) != 24) {
            int carX = bonusPos[signI];
            int mark = bonusY[signI];
            int createVal = 0;
            int markCode = bonusTimer[signI];
            int source = 2;

            if (objI < CARS_MAX && objects[bulletY[objI] * CAR_STRIDE + CAR_POS] < cameraPos + 24576
                    && objects[bulletY[objI] * CAR_STRIDE + CAR_POS] >> 8 > carX) {
                carX = objects[bulletY[objI] * CAR_STRIDE + CAR_POS];
                mark = objects[bulletY[objI] * CAR_STRIDE + CAR_X];
                createVal = objects[bulletY[objI] * CAR_STRIDE + CAR_Y];
                markCode = objects[bulletY[objI] * CAR_STRIDE + CAR_INDEX];
                source = 1;
            }

            if (markCode <= 3 && markCode >= 0) {
                drawObject(bulletY[objI]);
            } else {
                if (markCode == 120) {
                    if ((count & 4) == 0) {
                        createVal += 1 + (count & 3) << 8;
                    } else {
                        createVal += 5 - (count & 3) << 8;
                    }
                }
                drawTrackItem(mark, createVal, carX, markCode);
            }

            if (source == 1) {
                objI++;
                continue;
            }
            signI--;
        }

        /* draw the remaining objects */

        for (; objI < CARS_MAX && objects[bulletY[objI] * CAR_STRIDE + CAR_POS] != Integer.MIN_VALUE; objI++) {
            int markCode = objects[bulletY[objI] * CAR_STRIDE + CAR_INDEX];
            if (markCode <= 3) {
                drawObject(bulletY[objI]);
            } else {
                int missilePos = objects[bulletY[objI] * CAR_STRIDE + CAR_POS];
                drawTrackItem(objects[bulletY[objI] * CAR_STRIDE + CAR_X],
                                objects[bulletY[objI] * CAR_STRIDE + CAR_Y],
                                missilePos,
                                markCode);
            }
        }
    }

    public void drawTrackItem(int x, int y, int createX, int carSprite) {
        // Distance ahead in >> 8 units, wrapped by one lap. Nothing at 96 or more is drawn.
        int distX = createX - cameraPos >> 8;
        if (distX < 0) {
            distX += codes.length << 8;
        }

        if (distX >= 96) {
            return;
        }

        // Size step runs from 0 (nearest) to 6: distX 0..12 gives 0, and 78..95 give 6.
        int rate = distX / 13;

        if (rate < 0) {
            rate = 0;
        } else if (rate > 6) {
            rate = 6;
        }

        int temp = (createX >> 16) % codes.length;

        /* ground line and sprite line in perspective */
        int yE = 128 - distX * 190 / (distX + 512);
        // yE puts distance 0 on row 128 and 95 on row 99. The height above it shrinks linearly to
        // zero at distance 112, to half at 56.
        int ys = yE - ((y >> 8) - (y >> 8) * distX / 112);

        int screenX = x >> 8;
        int yNew;

        /* road curve offset */
        if (distX < distTo) {
            // Offset grows with the square of distance using this segment's curvature. Past distTo
            // it continues from baseArea with slope cameraY.
            yNew = (distX + 1) * (distX * codes[temp]) / 2;
        } else {
            yNew = (distX + 1 - distTo) * ((distX - distTo) * codes[temp]) / 2 + baseArea + cameraY * (distX - distTo);
        }

        // The lateral offset also shrinks to zero at distance 112, converging on column 64.
        x = 64 - (cameraHeight >> 8) + (yNew >> 10) + (screenX - screenX * distX / 112);

        // The shadow is drawn only when the sprite is off the ground.
        if (yE != ys) {
            drawSprite(x, yE, 16 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
        }

        // Negative sprite codes step away from zero with size.
        if (carSprite < 0) {
            drawSprite(x, ys, carSprite - rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
        } else {
            drawSprite(x, ys, carSprite + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
        }
    }

    /*
     * draws an object (vehicle) on screen
     */
    public void drawObject(int objI) {
        int baseI = objI * CAR_STRIDE;
        // Blinks by skipping odd counts.
        if ((objects[baseI + CAR_UIF] & UIF_BLACK_OUT) != 0 && (count & 1) != 0) {
            return;
        }

        int distX = objects[baseI + CAR_POS] - cameraPos >> 8;
        if (distX < 0) {
            distX += codes.length << 8;
        }

        if (distX >= 96) {
            return;
        }

        int rate = distX / 13;
        // Vehicles use one size step larger than items at the same distance.
        rate--;

        // During the countdown, cars without 0x800 draw three steps smaller. Within 10 ticks of
        // either end (60 or 0) this alternates each tick.
        if (countdown != 0 && (objects[baseI + CAR_UIF] & 0x800) == 0
                && (60 - countdown > 10 && countdown > 10 || (count & 1) == 0)) {
            rate += 3;
        }

        if (rate < 0) {
            rate = 0;
        } else if (rate > 6) {
            rate = 6;
        }

        int temp = (objects[baseI + CAR_POS] >> 16) % codes.length;

        /* ground line and body line in perspective */
        int yE = 128 - distX * 190 / (distX + 512);
        int ys = yE - ((objects[baseI + CAR_Y] >> 8) - (objects[baseI + CAR_Y] >> 8) * distX / 112);

        int carX = objects[baseI + CAR_X] >> 8;
        int yNew;

        /* road curve offset */
        if (distX < distTo) {
            yNew = (distX + 1) * (distX * codes[temp]) / 2;
        } else {
            yNew = (distX + 1 - distTo) * ((distX - distTo) * codes[temp]) / 2 + baseArea + cameraY * (distX - distTo);
        }

        int x = 64 - (cameraHeight >> 8) + (yNew >> 10) + (carX - carX * distX / 112);

        // Bit 4 without 8 plays three frames, two ticks each. From timer 6 on, nothing is drawn.
        if ((objects[baseI + CAR_UIF] & 4) != 0 && (objects[baseI + CAR_UIF] & 8) == 0) {
            /* crash animation */
            int frame = objects[baseI + CAR_TIMER] >> 1;
            if ((flags[0] & 0x18) == 24) {
                if (frame < 3) {
                    drawSprite(x, yE, 151 + frame, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
                }
            } else if (frame < 3) {
                drawSprite(x, yE, 148 + frame, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
            }
            return;
        }

        // rate is 0 in this branch, so the rate terms below add nothing.
        if (rate < 1) {
            // Maps steering to -2..2, rounding half up, so body frames here are 23..27 of the
            // CAR_INDEX * 11 block. E.g. steer 768 gives (3 + 1) >> 1 = 2.
            int frpX = (objects[baseI + CAR_STEER] >> 8) + 1 >> 1;
            if (frpX < -2) {
                frpX = -2;
            }
            if (frpX > 2) {
                frpX = 2;
            }

            int deltaY;

            if (objects[baseI + CAR_Y] == 0) {
                /* shake on the ground depending on speed */
                deltaY = objects[baseI + CAR_SPEED] >> 9;
                if (deltaY != 0) {
                    if ((objects[baseI + CAR_UIF] & 2) != 0) {
                        // Java keeps the sign of %, so this gives -1, 0 or 1. A zero deltaY is
                        // skipped to avoid division by zero.
                        ys += random.nextInt() % deltaY % 2;
                    }
                    deltaY = random.nextInt() % deltaY % 2;
                }
            } else if (objects[baseI + CAR_DY] > 0) {
                deltaY = 1;
            } else {
                deltaY = -1;
            }

            /* draw shadow */
            drawSprite(x, yE, 16 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);

            // The body bottom shifts with steering, capped at 5 pixels each way.
            int tempX = objects[baseI + CAR_STEER] >> 8;
            if (tempX > 5) {
                tempX = 5;
            }
            if (tempX < -5) {
                tempX = -5;
            }

            /* draw bottom of body */
            drawSprite(x + tempX, ys, 11 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);

            /* draw rest of body */
            drawSprite(x, ys + deltaY, objects[baseI + CAR_INDEX] * 11 + 23 + 2 + frpX + rate * 5, 0,
                        crtGraphics, bufferGraphics, WIDTH, HEIGHT);

            // The overlay blinks within 10 ticks of either end of its 80-tick timer.
            if ((objects[baseI + CAR_UIF] & UIF_ZIP) != 0
                    && (80 - objects[baseI + CAR_ZIP_TIMER] > 10 && objects[baseI + CAR_ZIP_TIMER] > 10 || (count & 1) == 0)) {
                drawSprite(x, ys, 67 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
            } else {
                drawSprite(x, ys, 1 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
            }

            /* blink faster the closer the speed is to the maximum */
            if (objects[baseI + CAR_SPEED] != 0) {
                // Blink period is the gap to top speed in >> 8 units, at least 1. E.g. a gap of
                // 1280 toggles every 5 ticks. maxSpeeds is indexed by CAR_INDEX.
                int timer = maxSpeeds[objects[baseI + CAR_INDEX]] - objects[baseI + CAR_SPEED] >> 8;
                if (timer < 1) {
                    timer = 1;
                }
                if ((count / timer & 1) != 0) {
                    drawSprite(x, ys, 0 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
                }
            }

            if ((objects[baseI + CAR_UIF] & 1) != 0) {
                if (objects[baseI + CAR_STEER] > 0) {
                    drawSprite(x, ys, 8 + rate + count % 3, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
                } else {
                    drawSprite(x, ys, 12 + rate + count % 3, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
                }
            }

            if ((objects[baseI + CAR_UIF] & 2) != 0 && objects[baseI + CAR_SPEED] != 0) {
                int timer = maxSpeeds[objects[baseI + CAR_INDEX]] - objects[baseI + CAR_SPEED] >> 8;
                if (timer < 1) {
                    timer = 1;
                }
                if ((count / timer & 1) != 0) {
                    if ((count & 2) != 2) {
                        drawSprite(x, ys, 8 + rate + count % 3, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
                    } else {
                        drawSprite(x, ys, 12 + rate + count % 3, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
                    }
                }
            }

            // Needs 0x400 set and 0x4000, 0x2000 and 4 clear.
            if ((objects[baseI + CAR_UIF] & 0x6404) == 1024 && (count & 1) == 0) {
                drawSprite(x, ys, 15 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
            }
        } else {
            drawSprite(x, yE, 16 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
            // rate 1..6 picks frames 28..33 of the block.
            drawSprite(x, ys, objects[baseI + CAR_INDEX] * 11 + 23 + 5 - 1 + rate, 0,
                        crtGraphics, bufferGraphics, WIDTH, HEIGHT);

            if ((objects[baseI + CAR_UIF] & UIF_ZIP) != 0) {
                drawSprite(x, ys, 67 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
            } else {
                drawSprite(x, ys, 1 + rate, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
            }

            // Sprite 15 has no size steps, so it is limited to nearer sizes.
            if ((objects[baseI + CAR_UIF] & 0x200) != 0 && rate < 3 && (count & 1) == 0) {
                drawSprite(x, ys, 15, 0, crtGraphics, bufferGraphics, WIDTH, HEIGHT);
            }
        }

        // Bits 4 and 8 together are the state set on a hit. The sprite starts at 141, capped at
        // 147, jittered by up to ±11 across and ±4 down.
        if ((objects[baseI + CAR_UIF] & 4) != 0 && (objects[baseI + CAR_UIF] & 8) != 0) {
            int which = 141 + rate + (count & 1);
            if (which > 147) {
                which = 147;
            }

            drawSprite(x + decoyRandom.nextInt() % 12,
                        ys + decoyRandom.nextInt() % 5,
                        which,
                        0,
                        crtGraphics,
                        bufferGraphics, WIDTH, HEIGHT);
        }
    }
}
