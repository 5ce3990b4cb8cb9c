/*
 * Base full-screen canvas that bundles shared services: Nokia sound playback, vibration,
 * record-store saving, wrapped text drawing, a buffered key queue, string tables and sprite
 * frames. Key events become button bits queued in 16-slot ring buffers, and consumeKeys drains
 * them one slot per frame into keys and newKeys. loadStrings fills strings and allocates an empty
 * labels array that drawWrappedText reads for its "&N" substitutions. loadSpriteData must run
 * before drawSprite, because it fills the frame tables and imgName that drawSpriteClipped and
 * loadSpriteImage rely on. initSounds must precede loadSound and playSound, since they index
 * soundData.
 */
package Z;

import app.engine.MainMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class PC extends FullCanvas {
    /**
     * resetKeyQueues also uses this as its loop counter and leaves it at 16; keyPressed copies it
     * into lastPressTick.
     */
    public int frameTick = 0;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    public Sound sound;
    /**
     * Four gain values, indexable from 0 to 3.
     */
    public static final int[] GAIN_LEVELS = {0, 1, 127, 255};
    public byte currentSound;
    public byte[][] soundData;
    public int soundType = -1;
    public int soundCount = 0;
    public int soundLoops = 1;
    public int vibraEnabled = 0;
    public long vibraEndTime;
    public int vibraState = 0;
    public static Font font;
    public static int textWidth;
    /**
     * Shared by every instance; entry N - 1 replaces "&N" in drawWrappedText.
     */
    public static StringBuffer[] labels;
    /**
     * keyCursor is the next slot consumeKeys reads and keyHead the next slot a key event writes;
     * both wrap within 0..15.
     */
    public int keyCursor;
    public int keyHead;
    /**
     * Live button bits, updated as soon as a key event arrives.
     */
    public int keysPressed;
    /**
     * Button state rebuilt one queued slot at a time by consumeKeys.
     */
    public int queuedKeys;
    public int[] pressQueue;
    public int[] releaseQueue;
    public int keys;
    /**
     * keys holds the bits held in the current frame, newKeys only those that were not held in the
     * frame before.
     */
    public int keysHeldPrev;
    public int newKeys;
    public int lastKeyCode;
    public int lastPressTick;
    public int charIndex;
    public int counter = 0;
    public StringBuffer[] languageNames;
    public StringBuffer[] strings;
    public int frameCount;
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    /**
     * Bit 15 marks a frame cut from the shared sheet image, and the low 15 bits give its x on that
     * sheet.
     */
    public int[] frameSourceX;
    public int[] frameSourceY;
    /**
     * Id of the frame currently held in frameImage, so drawing the same frame again does no
     * reload.
     */
    public int loadedFrame;
    public Image sheetImage;
    public Image frameImage;
    public Image backgroundImage = null;
    public String imgName;
    public int track = 1;
    public int scrollX;
    public int scrollY;
    public int cursor;
    public byte[] mapData;
    public byte[] saveData;
    public int[] posX;
    public int[] posY;
    public int[] types;
    public int viewWidth;
    public int viewHeight;
    public int phase;
    // Each row sums to 100
    public static final byte[][] PROBABILITIES = {{10, 20, 5, 35, 30}, {35, 25, 5, 15, 20}, {30, 20, 30, 15, 5},
            {25, 20, 40, 10, 5}, {30, 25, 5, 30, 10}};
    public int[] totals;
    public int selection = 1;
    public int score = 0;
    public int bonus = 0;
    public int timer;
    public int delay;
    public int distance;
    public int[] values;
    public int lives;
    public int round;
    public int velocity;
    public int angle;
    public int gameState;
    public int animFrame;
    public int frameCounter = 0;
    public int pauseCount = 0;
    public Random random;
    public Random levelRandom;
    public int targetX;
    public int targetY;
    public int rows;
    public int slideSide;
    public int[] itemX;
    public int[] itemY;
    public int[] itemType;
    public int[] itemState;
    public int[] itemTimer;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyType;
    public int[] enemyState;
    public int[] barValues;
    public int[][] grid;
    public int[] highScores;
    public int difficulty = 2;
    public int menuState = 0;
    public byte language = 0;
    public byte detail = 0;
    public byte softKeyMode = 1;
    public byte paused = 0;
    public byte vibraOption = 1;
    public byte controlMode;
    public byte cheatMode = 0;
    public int elapsed = 0;
    public byte result;
    public byte pendingAction = 0;
    public Image tileImage;
    public int loadStep = 0;
    public int centerX;
    public int centerY;
    public int menuScroll = 0;
    public int menuCount;
    public int musicVolume = 1;
    public int soundVolume = 1;
    public int playerCount = 1;
    public int bestScore = 0;
    public int combo = 0;
    public int[] particleX;
    public int[] particleY;
    public Image[] images;
    public int[] particleDX;
    public int[] particleDY;
    public int maxSpeed = 2;
    public int[] particleLife;
    public int particleCount;
    public int spawnTimer;
    public int[] colors;
    public int[] rgbColors = {-65536, -16711936, -16776961};
    public int[] palette = {80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230};
    public int paletteIndex = 0;
    public byte[] buffer;
    public int[] offsets;
    public int textLength;
    public StringBuffer message;
    public int messageTimer;
    public int messageY;
    public int step = 1;
    public int textScroll = 0;
    public int[] stats;
    public int pointsPending = 0;
    public int inputLength;
    public int inputPos;
    public char[] inputChars;
    public byte[][] tables;
    public char[][][] charMaps;
    public int[][] layout;
    private MainMidlet app;
    public boolean running = false;

    public void initSounds(int type, int count) {
        // The product is zero or negative when either argument is zero or the two signs differ, so
        // neither case sets anything up.
        if (type * count <= 0) {
            return;
        }
        // The Sound object and the data array are each created only once, so a later call keeps
        // what already exists.
        if (sound == null) {
            sound = new Sound(100, 100L);
        }
        if (soundData == null) {
            soundData = new byte[count][];
        }
        soundType = type;
        soundCount = count;
        // -1 matches no index, so the next playSound calls init on its data.
        currentSound = -1;
    }

    public void freeSound(int index) {
        soundData[index] = null;
        System.gc();
    }

    public void loadSound(int index, InputStream stream, int length) throws IOException {
        // Indexes at or above soundCount are ignored without reading the stream.
        if (index >= soundCount) {
            return;
        }
        if (soundData[index] != null) {
            freeSound(index);
        }
        soundData[index] = new byte[length];
        // Takes the bytes from a single read call.
        stream.read(soundData[index], 0, length);
    }

    public void playSound(byte index, int type, int gain, int loops) {
        if (index > soundCount) {
            return;
        }
        if (soundData[index] == null) {
            return;
        }
        if (sound == null) {
            return;
        }
        // The current sound is stopped before anything else, so gain 0 works as a stop request.
        sound.stop();
        if (gain != 0) {
            // init runs only when the requested index differs from the one last loaded, so
            // replaying the same sound just sets its gain and plays.
            if (currentSound != index) {
                sound.init(soundData[index], 1);
                currentSound = index;
            }
            sound.setGain(gain);
            sound.play(loops);
        }
        // Kept even when gain is 0, so setSoundGain can restart playback with the same loop count.
        soundLoops = loops;
    }

    /**
     * The index argument is not used; the call acts on the one shared Sound.
     */
    public void setSoundGain(int index, int gain) {
        if (sound != null) {
            if (gain == 0) {
                sound.stop();
            } else {
                sound.setGain(gain);
                sound.play(soundLoops);
            }
        }
    }

    public int getSoundState(int index) {
        if (sound != null) {
            return sound.getState();
        }
        // Returned when no Sound object has been created yet.
        return 3;
    }

    public void stopSound(int index) {
        if (sound != null) {
            sound.stop();
        }
    }

    public void vibrate(int strength, long duration) {
        // With vibraEnabled at 0 the call does nothing at all, and vibraState stays as it was.
        if (vibraEnabled == 0) {
            return;
        }
        try {
            DeviceControl.startVibra(strength, duration);
        } catch (IllegalStateException e) {
        }
        // The end time is recorded even if startVibra threw, so updateVibra still clears the state
        // later.
        vibraEndTime = duration + System.currentTimeMillis();
        vibraState = 1;
    }

    public void stopVibra() {
        try {
            DeviceControl.stopVibra();
        } catch (IllegalStateException e) {
        }
        vibraState = 0;
    }

    /**
     * Must be called regularly, such as once per frame, because it is the only place an expired
     * vibration is stopped.
     */
    public void updateVibra() {
        if (vibraState == 1 && System.currentTimeMillis() > vibraEndTime) {
            stopVibra();
        }
    }

    public int getVibraState() {
        return vibraState;
    }

    // Little-endian 32-bit read
    public static int readInt(byte[] data, int pos) {
        // Each of the three low bytes is made unsigned by adding 256 to negative values. For
        // example, bytes 0x34, 0x12, 0, 0 give 0x1234, which is 4660.
        int b0 = data[pos++];
        if (b0 < 0) {
            b0 = 256 + b0;
        }
        int b1 = data[pos++];
        if (b1 < 0) {
            b1 = 256 + b1;
        }
        int low = b0 | b1 << 8;
        int b2 = data[pos++];
        if (b2 < 0) {
            b2 = 256 + b2;
        }
        // The top byte stays signed, so it also sets the sign of the result.
        return low | b2 << 16 | data[pos] << 24;
    }

    // Little-endian 32-bit write, returns the position after the value
    public static int writeInt(int value, byte[] data, int pos) {
        data[pos++] = (byte) (value & 0xff);
        data[pos++] = (byte) (value >> 8 & 0xff);
        data[pos++] = (byte) (value >> 16 & 0xff);
        data[pos++] = (byte) (value >> 24 & 0xff);
        return pos;
    }

    public static int saveRecord(String storeName, int index, int length, byte[] data) {
        // Record ids in a RecordStore start at 1, so slot 0 is stored as record 1.
        index++;
        int written;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Adds empty records until the store holds at least index records, so setRecord never
            // targets a missing id.
            for (int numRecords = store.getNumRecords(); numRecords < index; numRecords++) {
                store.addRecord(null, 0, 0);
            }
            // The record's current size counts as space, because overwriting it frees those bytes.
            // If the total is too small the call returns -1 and writes nothing.
            if (store.getSizeAvailable() + store.getRecordSize(index) < length) {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(index, data, 0, length);
            written = length;
            if (store != null) {
                store.closeRecordStore();
            }
            // Returns the byte count on success; any RecordStoreException gives -1.
            return written;
        } catch (RecordStoreException e) {
            written = -1;
        }
        return written;
    }

    public static byte[] loadRecord(String storeName, int index) {
        index++;
        byte[] record;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            // Returns null when the slot was never written; an exception also gives null.
            if (store.getNumRecords() < index) {
                store.closeRecordStore();
                return null;
            }
            record = store.getRecord(index);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            record = null;
        }
        return record;
    }

    public static void drawOutlinedString(String text, Graphics graphics, int x, int y, int anchor) {
        // Draws the text nine times, in a 3x3 grid of one-pixel offsets around x, y;
        // drawWrappedText then draws the real text on top.
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                graphics.drawString(text, x + dx, y + dy, anchor);
            }
        }
    }

    // "@" ends a line, "&N" inserts labels[N - 1]; flag 1 draws an outline, flag 2 centres the text vertically
    public static int drawWrappedText(StringBuffer buffer, Graphics graphics, int x, int y, int anchor, int fontFace, int fontStyle, int fontSize, int height, int maxWidth, int textColor, int flags, int shadowColor) {
        String text = buffer.toString();
        // pos is the read position in text; consumed counts characters already emitted, and length
        // grows when a label is spliced in.
        int pos = 0;
        int consumed = 0;
        int length = text.length();
        int startY = y;
        // With flag 2 the first pass starts at y = 0 and draws nothing, so only the total height
        // is measured.
        if ((flags & 0x2) != 0) {
            y = 0;
        }
        font = Font.getFont(fontFace, fontStyle, fontSize);
        if (graphics != null) graphics.setFont(font);
        String word = "";
        StringBuffer line = new StringBuffer();
        textWidth = 0;
        while (consumed < length) {
            // Each word runs up to and including the next space; the last word runs to the end of
            // the text.
            int spacePos = text.indexOf(" ", pos);
            if (spacePos == -1) {
                spacePos = text.length() - 1;
            }
            word = text.substring(pos, spacePos + 1);
            int newlinePos = word.indexOf("@");
            int length2;
            if (newlinePos != -1) {
                word = word.substring(0, newlinePos);
                // consumed counts the "@" itself; pos is moved past it only when the partial word
                // fits on the line.
                consumed += 1;
            } else {
                int atPos = word.indexOf("&");
                if (atPos != -1) {
                    int j = 0;
                    int l = 1;
                    // Reads the digits after the word's first character up to a space, so "&12 "
                    // gives j = 12 and inserts labels[11].
                    while (l < word.length() && word.charAt(l) != ' ') {
                        length2 = word.charAt(l);
                        j = (10 * j) + (length2 - 48);
                        l++;
                    }
                    String expanded = labels[j - 1].toString();
                    // The label text replaces the "&N" marker in text and pos stays put, so the
                    // next pass reads the inserted words like any others.
                    text = new StringBuffer().append(text.substring(0, pos)).append(expanded).append(text.substring(pos + l)).toString();
                    consumed += l;
                    length += expanded.length();
                    word = "";
                } else {
                    pos += word.length();
                }
            }
            // The line is flushed when adding the word would exceed maxWidth, when the end of the
            // text is reached, or at an "@". The word that overflowed then starts the next line.
            if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString()) > maxWidth || consumed + line.length() >= length || newlinePos != -1) {
                if (newlinePos != -1) {
                    if (font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString()) < maxWidth) {
                        line.append(word);
                        pos += newlinePos + 1;
                    }
                    word = "";
                }
                if ((flags & 0x2) == 0) {
                    if (graphics != null) {
                        if ((flags & 0x1) != 0) {
                            graphics.setColor(shadowColor);
                            drawOutlinedString(line.toString(), graphics, x, y, anchor);
                        }
                        graphics.setColor(textColor);
                        graphics.drawString(line.toString(), x, y, anchor);
                    }
                    // textWidth ends up holding the widest line drawn, and it is updated only on
                    // the drawing pass.
                    length2 = font.stringWidth(line.toString());
                    if (length2 > textWidth) {
                        textWidth = length2;
                    }
                }
                consumed += line.length();
                line.setLength(0);
                y += height;
            }
            line.append(word);
        }
        if ((flags & 2) != 0) {
            // Second pass: y holds the measured total height. For example, three lines of height
            // 10 give y = 30, so drawing starts at startY - 15, centring the block on startY.
            return drawWrappedText(buffer, graphics, x, startY - (y >> 1), anchor, fontFace, fontStyle, fontSize, height, maxWidth, textColor, flags ^ 0x2, shadowColor);
        }
        // Returns the y just below the last line drawn.
        return y;
    }

    public void keyReleased(int keyCode) {
        // Digit key codes map to button bits; some set two bits at once, for example 49 gives 5 (1
        // | 4) and 55 gives 9 (1 | 8).
        if (keyCode == 49) {
            releaseButtons(5);
        } else if (keyCode == 50) {
            releaseButtons(4);
        } else if (keyCode == 51) {
            releaseButtons(6);
        } else if (keyCode == 52) {
            releaseButtons(1);
        } else if (keyCode == 53) {
            releaseButtons(16);
        } else if (keyCode == 54) {
            releaseButtons(2);
        } else if (keyCode == 55) {
            releaseButtons(9);
        } else if (keyCode == 56) {
            releaseButtons(8);
        } else if (keyCode == 57) {
            releaseButtons(10);
        } else if (keyCode == 48) {
            releaseButtons(32);
        } else if (keyCode == -3) {
            releaseButtons(1);
        } else if (keyCode == -4) {
            releaseButtons(2);
        } else if (keyCode == -1) {
            releaseButtons(4);
        } else if (keyCode == -2) {
            releaseButtons(8);
        } else if (keyCode == -6 && softKeyMode != 0) {
            releaseButtons(16);
        } else if (keyCode == -6 && softKeyMode == 0) {
            releaseButtons(128);
        } else if (keyCode == -7) {
            releaseButtons(128);
        } else if (keyCode == -5) {
            // 80 sets bits 16 and 64 together.
            releaseButtons(80);
        } else if (keyCode == -10) {
            releaseButtons(16);
        } else if (keyCode == 35) {
            releaseButtons(128);
        } else if (keyCode == 42) {
            releaseButtons(48);
        }
    }

    public void keyPressed(int keyCode) {
        lastPressTick = frameTick;
        // charIndex counts repeated presses of the same key and resets when a different key
        // arrives. lastPressTick keeps the frameTick of the last press.
        if (lastKeyCode == keyCode) {
            charIndex++;
        } else {
            charIndex = 0;
        }
        lastKeyCode = keyCode;
        // Same code-to-bits table as keyReleased, so each press is undone by its release.
        if (keyCode == 49) {
            pressButtons(5);
        } else if (keyCode == 50) {
            pressButtons(4);
        } else if (keyCode == 51) {
            pressButtons(6);
        } else if (keyCode == 52) {
            pressButtons(1);
        } else if (keyCode == 53) {
            pressButtons(16);
        } else if (keyCode == 54) {
            pressButtons(2);
        } else if (keyCode == 55) {
            pressButtons(9);
        } else if (keyCode == 56) {
            pressButtons(8);
        } else if (keyCode == 57) {
            pressButtons(10);
        } else if (keyCode == 48) {
            pressButtons(32);
        } else if (keyCode == -3) {
            pressButtons(1);
        } else if (keyCode == -4) {
            pressButtons(2);
        } else if (keyCode == -1) {
            pressButtons(4);
        } else if (keyCode == -2) {
            pressButtons(8);
        } else if (keyCode == -6 && softKeyMode != 0) {
            pressButtons(16);
        } else if (keyCode == -6 && softKeyMode == 0) {
            pressButtons(128);
        } else if (keyCode == -7) {
            pressButtons(128);
        } else if (keyCode == -5) {
            pressButtons(80);
        } else if (keyCode == -10) {
            pressButtons(16);
        } else if (keyCode == 35) {
            pressButtons(128);
        } else if (keyCode == 42) {
            pressButtons(48);
        }
    }

    // Presses and releases go into 16-slot ring buffers so short taps are not lost between frames
    public void pressButtons(int buttons) {
        // Each call takes a new slot even when bits repeat. More than 16 events between
        // consumeKeys calls wrap around and OR into slots not yet read.
        keysPressed |= buttons;
        pressQueue[keyHead] |= buttons;
        keyHead = (keyHead + 1) & 15;
    }

    public void releaseButtons(int buttons) {
        // 255 - buttons clears just those bits, which holds for values below 256.
        keysPressed &= 255 - buttons;
        releaseQueue[keyHead] |= buttons;
        keyHead = (keyHead + 1) & 15;
    }

    /**
     * Reads the live keysPressed directly and bypasses the queues, so a tap that starts and ends
     * between two calls is missed here.
     */
    public void latchKeys() {
        keys = keysPressed;
        newKeys = (keys ^ keysHeldPrev) & keys;
        keysHeldPrev = keys;
    }

    /**
     * Consumes one slot per call, applying its releases before its presses. The cursor stops
     * advancing once it reaches keyHead. newKeys holds only the bits that became set since the
     * previous call: previous 4 and now 5 give 1.
     */
    public void consumeKeys() {
        // Clearing the slot after use lets keyHead reuse it after wrapping without replaying old
        // events.
        queuedKeys &= 255 - releaseQueue[keyCursor];
        queuedKeys |= pressQueue[keyCursor];
        pressQueue[keyCursor] = 0;
        releaseQueue[keyCursor] = 0;
        if (keyCursor != keyHead) {
            keyCursor = (keyCursor + 1) & 15;
        }
        keys = queuedKeys;
        newKeys = (keys ^ keysHeldPrev) & keys;
        keysHeldPrev = keys;
    }

    public void resetKeyQueues() {
        frameTick = 0;
        // Clears all 16 slots, so both queues must already hold at least 16 entries.
        while (frameTick < 16) {
            releaseQueue[frameTick] = 0;
            pressQueue[frameTick] = 0;
            frameTick++;
        }
        charIndex = 0;
        lastPressTick = 0;
        lastKeyCode = 0;
        newKeys = 0;
        keysHeldPrev = 0;
        keys = 0;
        queuedKeys = 0;
        keysPressed = 0;
        keyHead = 0;
        // Cursor 15 with head 0 means the first consumeKeys reads the empty slot 15 and then moves
        // to 0, where the first event is written.
        keyCursor = 15;
    }

    public void releaseResources() {
        font = null;
        if (strings != null) {
            // 76 and 20 match the array sizes that loadStrings allocates.
            for (int i = 0; i < 76; i++) {
                strings[i] = null;
            }
            strings = null;
        }
        if (labels != null) {
            for (int i = 0; i < 20; i++) {
                labels[i] = null;
            }
            labels = null;
        }
        System.gc();
    }

    // Data.dat holds groups of 76 zero-terminated strings
    public void loadStrings(int group) {
        // Clears the previous tables first; releaseResources also sets the shared font to null,
        // which drawWrappedText sets again on each call.
        releaseResources();
        try {
            InputStream input = getClass().getResourceAsStream("Data.dat");
            strings = new StringBuffer[76];
            int g = group;
            // Skips group * 76 strings by reading up to each zero byte; group 2 skips 152.
            while (g > 0) {
                for (int i = 0; i < 76; i++) {
                    int c = input.read();
                    while (c != 0) {
                        c = input.read();
                    }
                }
                g--;
            }
            for (g = 0; g < 76; g++) {
                strings[g] = new StringBuffer();
                int c = input.read();
                while (c != 0) {
                    strings[g].append((char) c);
                    c = input.read();
                }
            }
            input.close();
        } catch (IOException e) {
        }
        System.gc();
        // A fresh labels array with every entry null; callers must fill the entries a text refers
        // to before drawWrappedText expands its "&N" markers.
        labels = new StringBuffer[20];
    }

    public int loadSpriteData(String resourceName, String name, int resourceOffset) {
        // Drops the old frame tables and both cached images, so no image from a previous sprite
        // set is reused with the new imgName.
        frameOffsetY = null;
        frameOffsetX = null;
        frameHeights = null;
        frameWidths = null;
        frameSourceY = null;
        frameSourceX = null;
        frameImage = null;
        sheetImage = null;
        System.gc();
        imgName = name;
        try {
            InputStream input = getClass().getResourceAsStream(resourceName);
            input.skip(resourceOffset);
            // Four header bytes are skipped, then the frame count is read as a little-endian
            // 32-bit value.
            input.read();
            input.read();
            input.read();
            input.read();
            frameCount = input.read();
            frameCount |= input.read() << 8;
            frameCount |= input.read() << 16;
            frameCount |= input.read() << 24;
            frameSourceX = new int[frameCount];
            frameSourceY = new int[frameCount];
            frameWidths = new int[frameCount];
            frameHeights = new int[frameCount];
            frameOffsetX = new int[frameCount];
            frameOffsetY = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                // Each frame record is 12 bytes: source x, source y, width and height as unsigned
                // little-endian 16-bit values, followed by two signed offsets.
                frameSourceX[i] = input.read();
                frameSourceX[i] = frameSourceX[i] | (input.read() << 8);
                frameSourceY[i] = input.read();
                frameSourceY[i] = frameSourceY[i] | (input.read() << 8);
                frameWidths[i] = input.read();
                frameWidths[i] = frameWidths[i] | (input.read() << 8);
                frameHeights[i] = input.read();
                frameHeights[i] = frameHeights[i] | (input.read() << 8);
                frameOffsetX[i] = input.read();
                int count = input.read();
                // The high byte is sign-extended, so bytes 0xF6, 0xFF give 246 | -256, which is
                // -10.
                if (count > 127) {
                    count -= 256;
                }
                frameOffsetX[i] = frameOffsetX[i] | (count << 8);
                frameOffsetY[i] = input.read();
                count = input.read();
                if (count > 127) {
                    count -= 256;
                }
                frameOffsetY[i] = frameOffsetY[i] | (count << 8);
            }
            input.close();
        } catch (IOException e) {
        }
        // If an IOException occurs, the count read so far is still returned, with any tables that
        // were filled.
        return frameCount;
    }

    public void drawSprite(int x, int y, int frameId, int spriteId, Graphics graphics, Graphics target, int areaWidth, int areaHeight) {
        // A negative frameId selects the same frame as its absolute value.
        int frame = Math.abs(frameId);
        drawSpriteClipped(x, y, frameId, frameWidths[frame], frameHeights[frame], spriteId, graphics, target, areaWidth, areaHeight);
    }

    public void drawSpriteClipped(int x, int y, int frameId, int width, int height, int spriteId, Graphics g, Graphics target, int areaWidth, int areaHeight) {
        if (frameId < 0) {
            frameId = -frameId;
        }
        // The offsets are subtracted, so x, y is the frame's anchor point rather than its top-left
        // corner.
        int left = x - frameOffsetX[frameId];
        int top = y - frameOffsetY[frameId];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int xc = left;
        int yc = top;
        int wc = width;
        int hc = height;
        // Intersects the frame rectangle with g's current clip. For example, with clip 0..176,
        // left -10 and width 30 give xc 0 and wc 20.
        if (xc + wc > clipX + clipWidth) {
            wc = (clipX + clipWidth) - xc;
        }
        if (yc + hc > clipY + clipHeight) {
            hc = (clipY + clipHeight) - yc;
        }
        if (xc < clipX) {
            wc -= clipX - xc;
            xc = clipX;
        }
        if (yc < clipY) {
            hc -= clipY - yc;
            yc = clipY;
        }
        // Fully clipped frames draw nothing and leave the clip untouched. The clip is set on g
        // while the image is drawn through target.
        if (wc > 0 && hc > 0) {
            g.setClip(xc, yc, wc, hc);
            // Bit 15 set: the frame is cut out of the shared sheet image
            if ((frameSourceX[frameId] & 32768) == 32768) {
                if (sheetImage == null) {
                    sheetImage = loadSpriteImage(sheetImage, "MMM");
                }
                // The whole sheet is drawn shifted so the frame's source rectangle lands at left,
                // top, and the clip hides the rest; source x 40 with left 100 puts the sheet at
                // 60.
                int sheetX = left - (frameSourceX[frameId] & 32767);
                int sheetY = top - frameSourceY[frameId];
                target.drawImage(sheetImage, sheetX, sheetY, 0);
            } else {
                // Only one per-frame image is cached, so drawing frames in turn loads a PNG each
                // time the frame changes.
                if (frameImage == null || loadedFrame != frameId) {
                    loadedFrame = frameId;
                    frameImage = loadSpriteImage(frameImage, Integer.toString(frameId));
                }
                target.drawImage(frameImage, left, top, 0);
            }
            // Restores the caller's clip.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public Image createImage(Image image, int width, int height) {
        // The image argument is ignored; a new blank mutable image is always created.
        return Image.createImage(width, height);
    }

    public Image loadSpriteImage(Image image, String name) {
        try {
            // Pads the name to three characters with zeros, so frame 7 loads imgName + "007.png"
            // and 42 loads imgName + "042.png"; names of any length other than two or three get
            // two zeros.
            if (name.length() == 3) {
                image = Image.createImage("/Z/" + imgName + name + ".png");
            } else if (name.length() == 2) {
                image = Image.createImage("/Z/" + imgName + "0" + name + ".png");
            } else {
                image = Image.createImage("/Z/" + imgName + "00" + name + ".png");
            }
        } catch (IOException e) {
        }
        // On an IOException the image passed in is returned unchanged, which may be null.
        return image;
    }
}
