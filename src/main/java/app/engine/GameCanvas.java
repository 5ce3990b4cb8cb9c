/*
 * Runs a racing game and all of its menu screens on one 128×128 canvas whose paint method handles
 * one frame per call. On the race screen, paint moves the four racers with updateObject and the
 * spawned objects with updateObjects, then steers a lagging camera. It scans the road into per-row
 * tables (lineX, lineWidth, rowDepth), draws the ground, and lets renderScene draw features, signs
 * and objects back to front. initialize has to run before the first race frame, because it loads
 * the track, handling and acceleration tables and lays out objectData. The menus share the slot
 * arrays that drawItem fills and drawSlot animates, and screens change through nextScreen,
 * transition and animStep, while settings, best times and cup progress are written to three
 * length-checked records.
 */
package app.engine;

import Z.PC;
import com.nokia.mid.sound.Sound;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single canvas that drives both the race and every menu screen. Each paint call is one frame:
 * screen is the current screen, nextScreen requests a change, and frameTick counts the frames
 * spent on the current screen.
 *
 * Objects live in one flat int array of CARS_MAX records of CAR_STRIDE ints, addressed as index *
 * CAR_STRIDE + field. Records 0..3 are player cars. POS is fixed point: >> 8 gives draw units and
 * >> 16 a curves index.
 */
public class GameCanvas extends PC {
  public StringBuffer[] text;
  public int[] table;
  /**
   * Road width in draw units, one unsigned byte per track record. Lateral positions are compared
   * with half of it shifted left by 8, since field 1 carries 8 fractional bits.
   */
  public int roadWidth;
  /**
   * Signed curvature per track segment. Its length is the lap in segments, so a lap spans
   * curves.length << 16 position units and every segment lookup is taken modulo the length.
   */
  public byte[] curves;
  /**
   * One flag byte per segment. Bits 0 to 2 describe the positive-lateral side and bits 5 to 7 the
   * negative side; both are tested for drop-offs, sign sprites and ground colours. Bits 3 and 4 of
   * entry 0 pick the scenery style for the whole track.
   */
  public byte[] segmentFlags;
  /**
   * Scratch list of the item types that passed the weighted roll in updateObject. Only the first
   * choiceCount entries are meaningful on each roll.
   */
  public int[] itemChoices;
  /**
   * Vertical offset of the race HUD and result layout; initialize resets it to 0.
   */
  public int hudY;
  /**
   * Sky scroll in 8-bit fixed point, kept within 0 to 114 << 8 so three copies of the 114-pixel
   * strip always cover the screen.
   */
  public int skyOffset;
  /**
   * Race frames since initialize. The start sequence runs while it is below 40, and finish times
   * are counted from 40.
   */
  public int raceTicks;
  /**
   * Slots in finishing order, with -1 for each place not yet taken.
   */
  public int[] finishOrder;
  /**
   * Camera lateral position in field-1 units. It closes a quarter of the gap to the followed car
   * each frame.
   */
  public int cameraSide;
  /**
   * Camera position along the lap in field-3 units. It trails the followed car so that car is
   * drawn ahead of the view.
   */
  public int cameraPos;
  /**
   * Ored with finished into updateObject's second argument for slot 0, so a nonzero value hands
   * the player car to the automatic steering.
   */
  public int extraFlags;
  /**
   * Number of racers that have finished, which is also the index of the next free place in
   * finishOrder.
   */
  public int placesTaken;
  /**
   * Slot that the camera, HUD and player sounds follow. initialize sets it to 0.
   */
  public int playerSlot;
  /**
   * Frames left of the effect started by item type 2. While it is nonzero, racers without bit 2048
   * move and drift at half rate.
   */
  public int countdown;
  /**
   * Set to 1 once slot 0 finishes. This switches the HUD to the results and, through
   * updateObject's second argument, puts slot 0 under automatic steering.
   */
  public int finished;
  /**
   * Sprite index of the sky strip: the style byte, or the forced style, plus 95.
   */
  public int skySprite;
  public int skyColor;
  /**
   * All 12 slots sorted by field 3, farthest ahead first. Free slots hold Integer.MIN_VALUE there
   * and sink to the end, where the last draw loop in renderScene stops.
   */
  public int[] drawOrder;
  /**
   * The four racers sorted by total distance (field 8), leader first. paint rebuilds it while the
   * race HUD shows, and it feeds the item weights and the forced finishing order.
   */
  public int[] order;
  /**
   * The four racers sorted by lap position (field 3). AI steering walks it backwards to find the
   * racer just ahead.
   */
  public int[] lapOrder;
  /**
   * Lap position of each of the six roadside signs for this frame, in field-3 units. renderScene
   * rebuilds these arrays every frame from the camera position.
   */
  public int[] signDistance;
  public int[] signSide;
  public int[] signSprite;
  /**
   * Top speed per racer kind: the count of leading nonzero accelTables entries shifted left by 6,
   * because speed >> 6 indexes the table.
   */
  public int[] maxSpeeds;
  /**
   * Four tables of 65 speed increments, indexed by speed >> 6. A zero entry is the first speed
   * that no longer accelerates.
   */
  public int[][] accelTables;
    public int[] candidates;
    /**
     * One row per order position 0 to 3, with row 4 for aiControlled objects or slots not in
     * order. One column per item type 0 to 4.
     */
    public static final byte[][] WEIGHT_TABLE = {
        { 10, 20, 5,  35, 30,  },
        { 35, 25, 5,  15, 20,  },
        { 30, 20, 30, 15, 5,  },
        { 25, 20, 40, 10, 5, },
        { 30, 25, 5,  30, 10, },
    };
    /**
     * Random source for race logic: item rolls, AI item use, vibration chances and the spin-effect
     * jitter drawn in drawObject.
     */
    public Random raceRandom;
    // Every object occupies 19 consecutive ints.
    public int[] objectData;
    /**
     * Track features stored as pairs. The first int is the start in field-3 units >> 8 (segment *
     * 256 + byte). The second packs a signed lateral offset in the top byte, the type in bits 16
     * to 23, a parameter in bits 8 to 15 and a length in the low byte. The backward scans in
     * updateObject and renderScene depend on the starts ascending.
     */
    public int[] features;
    /**
     * One entry per features pair; the feature is active once raceTicks reaches it.
     */
    public int[] featureReady;
    /**
     * Two values per racer kind from Data.dat. Index kind * 2 is the steering step added to field
     * 4, and kind * 2 + 1 is the cap on the size of field 4.
     */
    public int[] handling;
    /**
     * Index into GAIN_LEVELS. A value of 0 also stops paint from restarting the menu music.
     */
    public int soundLevel = 2;
    /**
     * CARS_MAX and CAR_STRIDE describe the same layout as the literal 12 and 19 used throughout
     * updateObject, initialize and paint, so a change to either has to be made in both places.
     */
    private static final int CARS_MAX = 12;
    private static final int CAR_STRIDE = 19;
    /**
     * Slots below this are racers; slots from here up to CARS_MAX hold spawned objects, and a free
     * one has Integer.MIN_VALUE in field 3.
     */
    private static final int START_CAR_NUM = 4;

    /**
     * Fields as this class uses them: 0 kind or sprite, 1 lateral, 2 height, 3 lap position, 4
     * lateral speed, 5 vertical speed, 6 speed, 7 steer shown, 8 total distance, 9 flags, 10 crash
     * or life timer, 11 boost timer, 12 zip timer, 13 and 14 the previous fields 1 and 3, 15 HUD
     * icon x, 16 item roll, 17 finishing place or -1, 18 finish time.
     */
    private static final int CAR_INDEX = 0;
    private static final int CAR_X = 1;
    private static final int CAR_Y = 2;
    private static final int CAR_POS = 3;
    private static final int CAR_DX = 4;
    private static final int CAR_DY = 5;
    private static final int CAR_SPEED = 6;
    private static final int CAR_STEER = 7;
    /**
     * Field 8. For racers it is the total distance with laps included; spawned objects start with
     * their lap position here and add their speed to it.
     */
    private static final int CAR_TRAVEL = 8;
    private static final int CAR_UIF = 9;
    /**
     * Field 10. For racers it counts crash frames or the reappear countdown; for objects it is a
     * lifetime that must run out before an object out of view is removed.
     */
    private static final int CAR_TIMER = 10;
    /**
     * Field 12. It counts the zip shield down from 80 and clears UIF_ZIP when it drops below zero.
     */
    private static final int CAR_ZIP_TIMER = 12;

    /**
     * Set by item type 3. It absorbs one hit from a spawned object or another racer and is then
     * cleared.
     */
    private static final int UIF_ZIP = 1 << 12;
    /**
     * Set when a crashed car reappears, with field 10 at 10. While it is set, drawObject blinks
     * the car on odd frames, and the car skips AI steering and collisions and is held still.
     */
    private static final int UIF_BLACK_OUT = 1 << 14;

    private static final int WIDTH = 128;
    private static final int HEIGHT = 128;
    public byte state;
    public int ticks;
    public int stage = 0;
    /**
     * Smallest screen row filled by the road scan this frame. Rows from it to 127 carry road data.
     */
    public int topRow;
    /**
     * Per screen row, the road's left edge in pixels.
     */
    public int[] lineX;
    /**
     * Per screen row, the road width in pixels. It is 0 where the stepped scan left a gap, until
     * paint interpolates that gap.
     */
    public int[] lineWidth;
    /**
     * Per screen row, the road depth in field-3 units >> 8. It falls as the row moves down the
     * screen, and >> 8 gives the segment index.
     */
    public int[] rowDepth;
    /**
     * segmentLeft, segmentSlope and segmentOffset are set by paint before renderScene runs.
     * drawTrackItem and drawObject reuse them so that sprites bend with the same curve as the road
     * rows.
     */
    public int segmentLeft;
    public int segmentSlope;
    public int segmentOffset;
    public Graphics offscreenGraphics;
    public byte[][] frameData;
    public int prevIndex = -1;
    public int hold;
    public long elapsedMs;
    public int drawIndex;
    /**
     * Driver kind chosen on screen 6, 0 to 3. It is saved in record S2, and initialize rotates it
     * to give each racer its kind.
     */
    public int driver;
    /**
     * 0 for a single race, otherwise the 1-based number of the cup being played.
     */
    public int cup;
    public int mode;
    /**
     * Slide animation counter. Items reach their places at 10 on slide-in, and the screen swaps
     * when it reaches 5 on slide-out.
     */
    public int animStep;
    /**
     * Index of the highlighted menu item. It is -1 on text-only screens, which have no selection.
     */
    public int menuSelection = 1;
    public int contentTop;
    /**
     * Number of menu items currently built in the slot arrays.
     */
    public int slotCount;
    /**
     * x and y pair per slot giving the item's resting place, for 15 slots.
     */
    public int[] slotPos;
    /**
     * Where each slot was last drawn, without scrollY. Screens read it to place arrows and icons
     * beside the items.
     */
    public int[] drawnPos;
    /**
     * Prerendered item boxes from drawItem. clearImages empties them, and updateMenu does too on a
     * screen's first frame.
     */
    public Image[] slotImages;
    /**
     * Width and height pair per slot from drawItem, each a multiple of 8.
     */
    public int[] slotSizes;
    /**
     * Remembered selection per screen id, restored when the screen is built again. Entry 30 holds
     * the language digit that paint reads back when strings must be reloaded.
     */
    public int[] screenChoices;
    /**
     * Start position per slot for the slide-in. Slide-out moves each item back toward it.
     */
    public int[] slideFrom;
    /**
     * Scroll the content eases toward; scrollY closes half the remaining gap each frame.
     */
    public int scrollTarget;
    /**
     * Driver kind shown beside each best-time row on screens 11 and 26.
     */
    public byte[] rowDrivers;
    /**
     * Driver kinds sorted by cup points, leader first.
     */
    public int[] standings;
    public int editPos;
    public StringBuffer editBuffer;
    public int editKeyTick;
    public int lastEditKey;
    /**
     * Number of unlocked cups, 1 to 3, saved in the last byte of record S2.
     */
    public int unlockedCups = 1;
    public int cupRacesDone;
    /**
     * Cup points per driver kind. These are not per finishing place.
     */
    public int[] cupPoints;
    /**
     * Bitmask of unlocked tracks, where bit n is track n. loadResources starts it at 7.
     */
    public int unlockedTracks;
    public char[] playerName;
    /**
     * Best-time tables of 12 tracks by 5 rows: the driver kind, a three-char name and the time in
     * race frames, -1 for an empty row.
     */
    public byte[][] bestDrivers;
    public char[][][] bestNames;
    public int[][] bestTimes;
    private MainMidlet holder;
    /**
     * Set by hideNotify. On the next paint a race in progress switches to the pause screen.
     */
    public boolean paused;
    public int count2 = 0;
    public Image background;
    public Image cachedImage;
    public int lastDepth;
    public int playerSpeed;
    /**
     * Top row of the sky strip: the farthest scanned road row less the sky sprite height.
     */
    public int skyTop;
    /**
     * 0 while a screen is still building its items, 1 once they are built. The slide-in advances
     * only when it is 1.
     */
    public byte entered = 0;
    /**
     * Current screen id. 0 is the race; every other value is a menu, splash or result screen
     * handled in paint's else branch.
     */
    public byte screen = 1;
    /**
     * Screen active on the previous frame. A mismatch with screen resets frameTick and the key
     * queues.
     */
    public byte shownScreen = 0;
    /**
     * Screen requested for next; when it differs from screen the leave animation starts.
     */
    public byte nextScreen = 1;
    public byte previousScreen;
    /**
     * Animation state: 0 sliding in, 1 idle, 2 sliding out.
     */
    public byte transition = 0;
    /**
     * Frames since the last preview vibration pulse on the vibration settings screen.
     */
    public byte idleTicks;
    /**
     * Vertical offset of the header band, from -frameHeights[28] when hidden to 0 when fully
     * shown.
     */
    public int slideOffset = 0;
    public int slideStep;
    public int slideOutStep;
    /**
     * Counter for the menu background scroll and for the wobble of arrows and the player's row.
     */
    public int animTick = 0;
    /**
     * 1 when the header band is drawn this frame.
     */
    public int drawHeader;
    /**
     * Selection on the previous frame, used to spot a change and rebuild items or previews.
     */
    public int lastSelection = 1;
    /**
     * Selection before the latest change. The best-time screen keeps showing that table while it
     * slides out.
     */
    public int lastMenuIndex = 1;
    /**
     * Fill colour for each of the three stat bars on screen 6.
     */
    public int[] statColors = new int[]{-65536, -16711936, -16776961};
    /**
     * Three bar values per driver from 0 to 255, indexed menuSelection * 3 + bar. A bar is value *
     * frameWidths[30] >> 8 pixels wide.
     */
    public int[] driverStats = new int[]{
            80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230
    };
    /**
     * Frames left of the shake on a locked track preview.
     */
    public int lockShake = 0;
    /**
     * Row of the best-time table the new time went into, or 5 if it did not qualify.
     */
    public int editRow;


  /**
   * Loads track trackIndex and resets the race state for a race with the player driving kind
   * driverIndex. It reads the handling, acceleration and track records from Data.dat, builds
   * curves, segmentFlags and features (reversed for mirrored tracks), places the four racers on
   * the grid and points the camera behind slot 0. An IOException leaves every table it had not yet
   * replaced as it was.
   */
  public void initialize(int trackIndex, int driverIndex) {
    boolean mirrored = false;
    // When nonnegative, each mirrored segment gets this flag byte instead of its own flags with
    // the sides swapped.
    int fixedColor = -1;
    resetKeyQueues();
    // -1 lets the record's style byte choose the sky; a forced style is set below.
    this.skySprite = -1;
    // Indices above 2 map onto mirrored versions of the stored tracks
    if (trackIndex >= 3) {
      // Traced: 3 becomes stored record 3 mirrored with fixed flags, 4 to 6 become 3 to 5, 7
      // becomes 5 mirrored, 8 to 10 become 6 to 8, and 11 becomes 8 mirrored.
      trackIndex -= 1;
      if (trackIndex == 2) {
        trackIndex = 3;
        mirrored = true;
        fixedColor = 82;
        this.skySprite = 1;
      } else if (trackIndex >= 6) {
        trackIndex -= 1;
        if (trackIndex == 5) {
          trackIndex = 5;
          mirrored = true;
        } else if (trackIndex >= 9) {
          trackIndex = 8;
          mirrored = true;
        }
      }
    }
    try {
      // Data.dat is read strictly in sequence, so every read below depends on the fixed skip and
      // on the exact byte counts read before it.
      InputStream resourceAsStream = getClass().getResourceAsStream("Data.dat");
      resourceAsStream.skip(8655L);
      int[] handlingTable = new int[8];
      // Each handling value is two bytes, low byte first.
      for (int index = 0; index < 8; ++index) {
        handlingTable[index] = resourceAsStream.read();
        handlingTable[index] |= resourceAsStream.read() << 8;
      }
      this.handling = handlingTable;
      this.accelTables = new int[4][];
      // Each kind has 65 one-byte acceleration steps, which covers speed >> 6 from 0 to 64.
      for (int type = 0; type < 4; ++type) {
        int[] accelTable = new int[65];
        for (int i = 0; i < 65; ++i) {
          accelTable[i] = resourceAsStream.read();
        }
        this.accelTables[type] = accelTable;
      }
      // A record must fit these buffers: at most 64 segments and 128 features, because each
      // feature takes two ints.
      byte[] curveBuffer = new byte[64];
      byte[] flagBuffer = new byte[64];
      int[] featureBuffer = new int[256];
      int segmentCount = 0;
      int objectCount = 0;
      // Every record up to trackIndex is parsed in turn, and the counts reset on each pass, so only
      // the last record's data survives.
      for (int recordIndex = 0; recordIndex <= trackIndex; ++recordIndex) {
        // A style byte is read for every record, but only the target record's byte sets the sky.
        int styleByte = resourceAsStream.read();
        if (recordIndex == trackIndex) {
          if (this.skySprite < 0) {
            this.skySprite = styleByte;
          }
          if (this.skySprite == 0) {
            this.skyColor = 12231935;
          } else if (this.skySprite == 1) {
            this.skyColor = 12290099;
          } else {
            this.skyColor = 0;
          }
          // skySprite is offset by 95 only after it has chosen skyColor.
          this.skySprite += 95;
        }
        // One unsigned byte of road width per record.
        this.roadWidth = resourceAsStream.read();
        if (this.roadWidth < 0) {
          this.roadWidth += 256;
        }
        int offsetByte = resourceAsStream.read();
        if (offsetByte > 127) {
          offsetByte -= 256;
        }
        objectCount = 0;
        segmentCount = 0;
        // Each pass stores the curve byte read on the previous pass (0 for the first segment) with
        // a fresh flag byte, then reads the next curve byte. The value 127 ends the record.
        for (int curveByte = 0; curveByte != 127;) {
          curveBuffer[segmentCount] = (byte) curveByte;
          flagBuffer[segmentCount] = (byte) resourceAsStream.read();
          curveByte = resourceAsStream.read();
          if (curveByte > 127) {
            curveByte -= 256;
          }
          // Values from 60 up (except the 127 terminator) introduce track objects
          while (curveByte >= 60 && curveByte != 127) {
            int objectType;
            // Object codes map to feature types: 60 and any code from 63 up become type 5, 61
            // becomes type 6 and 62 becomes type 120.
            if (curveByte == 60) {
              objectType = 5;
            } else if (curveByte == 61) {
              objectType = 6;
            } else if (curveByte == 62) {
              objectType = 120;
            } else {
              objectType = 5;
            }
            featureBuffer[objectCount + 1] = objectType << 16;
            int positionByte = resourceAsStream.read();
            if (positionByte < 0) {
              positionByte += 256;
            }
            // A feature starts in the segment where it was read; for example, one read in segment
            // 3 with byte 64 starts at 3 * 256 + 64 = 832.
            featureBuffer[objectCount + 0] = segmentCount * 256 + positionByte;
            // The top byte later reads back as a signed lateral offset, because >> 24 sign-extends
            // it.
            int highByte = resourceAsStream.read() & 0xFF;
            featureBuffer[objectCount + 1] |= highByte << 24;
            // Only types 5 and 6 carry two more bytes: a parameter in bits 8 to 15 and a length in
            // the low byte. Type 120 keeps both at 0, which makes it a zero-length sprite feature.
            if (objectType > 4 && objectType < 7) {
              int paramHigh = resourceAsStream.read();
              if (paramHigh < 0) {
                paramHigh += 256;
              }
              featureBuffer[objectCount + 1] |= paramHigh << 8;
              int paramLow = resourceAsStream.read();
              if (paramLow < 0) {
                paramLow += 256;
              }
              featureBuffer[objectCount + 1] |= paramLow;
            }
            curveByte = resourceAsStream.read();
            if (curveByte > 127) {
              curveByte -= 256;
            }
            objectCount += 2;
          }
          ++segmentCount;
        }
      }
      // Arrays are trimmed to exact size, because curves.length is taken as the lap length and
      // features.length as the feature count everywhere else.
      byte[] trackCurves = new byte[segmentCount];
      byte[] trackFlags = new byte[segmentCount];
      int[] trackFeatures = new int[objectCount];
      if (!mirrored) {
        for (int i = 0; i < segmentCount; ++i) {
          trackCurves[i] = curveBuffer[i];
          trackFlags[i] = flagBuffer[i];
        }
        for (int i = 0; i < objectCount; i += 2) {
          trackFeatures[i + 0] = featureBuffer[i + 0];
          trackFeatures[i + 1] = featureBuffer[i + 1];
        }
      } else {
        // Mirrored track: reverse the segment order and negate the curves
        for (int i = 0; i < segmentCount; ++i) {
          // The mirror runs the segments backwards with every curve negated, so a left bend in the
          // original becomes a right bend at the mirrored place.
          trackCurves[i] = (byte) -curveBuffer[segmentCount - 1 - i];
          if (fixedColor < 0) {
            // Bits 0 to 2 and bits 5 to 7 trade places while bits 3 and 4 stay, so the side data
            // follows the reversed direction; for example, 0x01 becomes 0x20.
            trackFlags[i] = (byte) ((flagBuffer[segmentCount - 1 - i] & 0x7) << 5
                | (flagBuffer[segmentCount - 1 - i] & 0x18)
                | (flagBuffer[segmentCount - 1 - i] & 0xE0) >> 5);
          } else {
            trackFlags[i] = (byte) fixedColor;
          }
        }
        for (int i = 0; i < objectCount; i += 2) {
          // A feature starting at s in a track of n segments starts at n * 256 - s in the mirror.
          // Pair i goes to pair index objectCount - 2 - i, which keeps the starts ascending; for
          // example, n = 10 and s = 300 give 2260.
          trackFeatures[objectCount - 2 - (i - 0)] = segmentCount * 256 - featureBuffer[i + 0];
          if ((featureBuffer[i + 1] >> 16 & 0xFF) == 0x6) {
            // Type 6 also subtracts its width from the negated offset, so the mirrored span covers
            // the same road strip; for example, offset 10 and width 20 give offset -30.
            trackFeatures[objectCount - 2 - (i - 1)] = -((featureBuffer[i + 1] >> 24) + (featureBuffer[i + 1] >> 8 & 0xFF))
                << 24 | (featureBuffer[i + 1] & 0xFFFFFF);
          } else {
            trackFeatures[objectCount - 2 - (i - 1)] = -(featureBuffer[i + 1] >> 24) << 24
                | (featureBuffer[i + 1] & 0xFFFFFF);
          }
        }
      }
      this.curves = trackCurves;
      this.segmentFlags = trackFlags;
      this.features = trackFeatures;
      // One ready time per feature pair. All start at 0, so every feature is active from the first
      // frame.
      this.featureReady = new int[this.features.length / 2];
      for (int i = 0; i < this.featureReady.length; ++i) {
        this.featureReady[i] = 0;
      }
      // The large buffers are dropped before the gc call so their memory can be reclaimed before
      // the object arrays are allocated.
      curveBuffer = null;
      flagBuffer = null;
      featureBuffer = null;
      System.gc();
      resourceAsStream.close();
    } catch (IOException ex) {
    }
    // objectData holds 12 slots of 19 ints. Slots 0-3 are the racers.
    this.objectData = new int[228];
    this.drawOrder = new int[12];
    this.order = new int[4];
    this.lapOrder = new int[4];
    for (int slot = 0; slot < 4; ++slot) {
      this.order[slot] = slot;
      this.lapOrder[slot] = slot;
      this.drawOrder[slot] = slot;
      // Field 15, the HUD icon x, starts one icon width off the left edge, so the standings icons
      // slide in.
      this.objectData[slot * 19 + 15] = -this.frameWidths[98] << 8;
      // Even slots start a quarter of the road to the negative side and odd slots a quarter to the
      // positive side; for example, roadWidth 100 gives -25 and +25 before the shift.
      this.objectData[slot * 19 + 1] = -this.roadWidth / 4 + this.roadWidth / 2 * (slot & 0x1) << 8;
      // Slots 2 and 3 start 10240 ahead (5120 * 2), as a second grid row.
      this.objectData[slot * 19 + 8] = 5120 * (slot & 0x2);
      this.objectData[slot * 19 + 3] = (this.objectData[slot * 19 + 8] + (this.curves.length << 16)) % (this.curves.length << 16);
      // driverIndex rotates which kind each racer gets, and the kind sets field 9.
      this.objectData[slot * 19 + 0] = (driverIndex + slot) % 4;
      if (this.objectData[slot * 19 + 0] == 0) {
        // Bit 65536 enables curve anticipation and bit 32768 enables obstacle avoidance in the AI.
        // Kinds 0 and 3 get both, kinds 1 and 2 only the first.
        this.objectData[slot * 19 + 9] = 98304;
      } else if (this.objectData[slot * 19 + 0] == 1) {
        this.objectData[slot * 19 + 9] = 65536;
      } else if (this.objectData[slot * 19 + 0] == 2) {
        this.objectData[slot * 19 + 9] = 65536;
      } else {
        this.objectData[slot * 19 + 9] = 98304;
      }
      // Bit 8192 holds speed and lateral speed at zero until paint clears it at raceTicks 30.
      this.objectData[slot * 19 + 9] |= 8192;
      // Speed, the three timers and the finish time all start at zero.
      this.objectData[slot * 19 + 18] = (this.objectData[slot * 19 + 12] = (this.objectData[slot * 19 + 11] = (this.objectData[slot * 19 + 10] = (this.objectData[slot * 19 + 6] = 0))));
      // Field 17 is -1 while a racer is still racing; finishing stores its place here.
      this.objectData[slot * 19 + 17] = -1;
    }
    this.itemChoices = new int[5];
    for (int slot = 4; slot < 12; ++slot) {
      this.drawOrder[slot] = slot;
      // Integer.MIN_VALUE in field 3 marks a free object slot. renderScene sorts these to the end
      // and updateObject looks for them when spawning.
      this.objectData[slot * 19 + 3] = Integer.MIN_VALUE;
    }
    this.maxSpeeds = new int[4];
    for (int type = 0; type < 4; ++type) {
      int tableLength;
      // This counts the leading nonzero entries; for example, 40 of them give a top speed of 40 <<
      // 6 = 2560.
      for (tableLength = 0; tableLength < this.accelTables[type].length && this.accelTables[type][tableLength] != 0; ++tableLength) {
      }
      this.maxSpeeds[type] = tableLength << 6;
    }
    this.finished = 0;
    this.signDistance = new int[6];
    this.signSide = new int[6];
    this.signSprite = new int[6];
    this.skyOffset = 0;
    this.raceTicks = 0;
    this.hudY = 0;
    this.finishOrder = new int[4];
    for (int place = 0; place < 4;) {
      this.finishOrder[place++] = -1;
    }
    this.playerSlot = 0;
    this.placesTaken = 0;
    this.extraFlags = 0;
    // cameraPos is racer 0's position minus 5120, wrapped into the track. With 10 segments, 0 becomes
    // 655360 - 5120 = 650240.
    int cameraTarget = this.objectData[this.playerSlot * 19 + 3] - 5120;
    if (cameraTarget < 0) {
      cameraTarget += this.curves.length << 16;
    }
    this.cameraPos = (cameraTarget + (this.curves.length << 16)) % (this.curves.length << 16);
    // The camera starts level with the followed car, so it does not swing in from the center.
    this.cameraSide = this.objectData[this.playerSlot * 19 + 1];
    this.countdown = 0;
    System.gc();
  }


    /**
     * Advances one object by a frame: item roll, then steering (keys when aiControlled is 0,
     * targeting otherwise), speed and height, road features, and finally collisions with lower
     * slots. Positions carry 8 fractional bits: field 1 is lateral, field 3 is distance within the
     * lap and field 8 is total distance. One curves entry spans 65536 distance units.
     */
    public void updateObject(int slot, int aiControlled) {
        // Bit 64 marks an item roll in progress. The low byte of field 16 counts the roll down
        // from 10, and the bits above it hold the type shown.
        if ((objectData[slot * 19 + 9] & 64) != 0) {
            if ((objectData[slot * 19 + 16] & 255) == 0) {
                // The roll ends: bit 64 gives way to bit 128, which means an item is held and can
                // be fired.
                objectData[slot * 19 + 9] &= ~64;
                objectData[slot * 19 + 9] |= 128;
                int index;
                // The row is the slot's position in order, 0 to 3. If the slot is absent the
                // loop ends at 4, which is also the row forced for aiControlled objects, so the
                // index stays within the five rows.
                for (index = 0; index < 4; index++)
                {
                    if (order[index] == slot) {
                        break;
                    }
                }
                if (aiControlled != 0) {
                    index = 4;
                }
                // The row maximum bounds the random draw, so at least the largest weight always
                // qualifies.
                byte maxWeight = 0;
                for (int i = 0; i < 5; i++) {
                    if (WEIGHT_TABLE[index][i] > maxWeight) {
                        maxWeight = WEIGHT_TABLE[index][i];
                    }
                }
                // weight is below the row maximum, so the largest entry always qualifies and choiceCount
                // is at least 1. With row 0 and weight 12, types 1, 3 and 4 qualify (20, 35, 30),
                // and one of them is picked uniformly.
                int weight = (Math.abs(raceRandom.nextInt()) % maxWeight);
                int choiceCount = 0;
                for (int i = 0; i < 5; i++) {
                    if (weight < WEIGHT_TABLE[index][i]) {
                        itemChoices[choiceCount++] = i;
                    }
                }
                // The chosen type goes above the low byte with the countdown at 0. The HUD reads
                // field 16 >> 8 as the item icon.
                objectData[slot * 19 + 16] = itemChoices[(Math.abs(raceRandom.nextInt()) % choiceCount)] << 8;
            } else {
                // While the roll runs, the shown type moves one to three places on, modulo 5, each
                // frame.
                objectData[slot * 19 + 16]--;
                int shownType = ((objectData[slot * 19 + 16] >> 8)
                        + 1 + (Math.abs(raceRandom.nextInt()) % 3)) % 5;
                objectData[slot * 19 + 16] &= 255;
                objectData[slot * 19 + 16] |= shownType << 8;
            }
        }
        // Lateral and lap positions are saved before moving. The collision code compares them to
        // tell whether two cars already overlapped lengthwise or sideways before this frame.
        objectData[slot * 19 + 13] = objectData[slot * 19 + 1];
        objectData[slot * 19 + 14] = objectData[slot * 19 + 3];


        if (aiControlled == 0)
        {
            // Bit 32 is the throttle. Once set it stays on until speed reaches zero, so the car
            // keeps accelerating after the key is released.
            if (objectData[slot * 19 + 6] <= 0) {
                objectData[slot * 19 + 9] &= ~32;
            }


            // Key bit 4 or a steer key below speed 1024 engages the throttle; key bit 8 brakes by
            // 128 per frame instead.
            if (((keys & 4) != 0) || (((keys & 3) != 0) && (objectData[slot * 19 + 6] < 1024))) {
                objectData[slot * 19 + 9] |= 32;
            } else if ((keys & 8) != 0) {
                objectData[slot * 19 + 6] -= 128;
            }


            // Key bit 1 steers toward negative lateral and key bit 2 toward positive, by the
            // kind's steering step.
            if ((keys & 1) != 0) {
                objectData[slot * 19 + 4] -= handling[(objectData[slot * 19 + 0]) << 1];
            } else if ((keys & 2) != 0) {
                objectData[slot * 19 + 4] += handling[(objectData[slot * 19 + 0]) << 1];
            }


            // Acceleration reads the kind's table at speed >> 6 and stops once the index runs past
            // the table; for example, speed 1000 reads entry 15.
            if ((keys & 8) == 0
                    && (objectData[slot * 19 + 9] & 32) != 0) {
                if ((objectData[slot * 19 + 6] >= 0)
                        && ((objectData[slot * 19 + 6] >> 6) < accelTables[objectData[slot * 19 + 0]].length)) {
                    objectData[slot * 19 + 6] +=
                            accelTables[objectData[slot * 19 + 0]][objectData[slot * 19 + 6] >> 6];
                }
            }


            // Fire queues the held item (bit 256) only while one is held (bit 128). During a
            // countdown it works only for the car that started it (bit 2048).
            if (((newKeys & 16) != 0) && ((objectData[slot * 19 + 9] & 128) != 0)
                        && ((countdown == 0) || ((objectData[slot * 19 + 9] & 2048) != 0))) {
                objectData[slot * 19 + 9] |= 256;
            }

        } else if ((objectData[slot * 19 + 9] & 16388) == 0) {

            // mode stays 0 in this branch, so the acceleration step below runs every time.
            int mode = 0;
            int hasTarget = 0;

            // aimX starts at the current lateral, which means no steering preference.
            int aimX = objectData[slot * 19 + 1];

            // Avoidance applies only to kinds with bit 32768, and only while behind slot 0 in
            // total distance.
            if (((objectData[slot * 19 + 9] & 32768) != 0)
                    && (objectData[slot * 19 + 8] < objectData[8])) {
                int index;
                for (index = 0; index < 12; index++) {
                    if (drawOrder[index] == slot) {
                        break;
                    }
                }
                // Walk back through drawOrder from the entry before this slot, skipping entries
                // whose slot is free, has bit 4 and is faster than this one. The first entry left
                // is the one tested.
                int aheadIndex = index - 1;
                while ((aheadIndex >= 0)
                        && ((objectData[drawOrder[aheadIndex] * 19 + 3]) == Integer.MIN_VALUE)
                        && ((objectData[drawOrder[aheadIndex] * 19 + 9] & 4) != 0)
                        && (objectData[slot * 19 + 6] < objectData[drawOrder[aheadIndex] * 19 + 6])) {
                    aheadIndex--;
                }
                if (aheadIndex >= 0) {
                    int otherBase = drawOrder[aheadIndex] * 19;
                    // The entry counts only if it is a dropped object (kind 127), it is less than
                    // 17920 ahead, and the two laterals are within 10368 of each other.
                    if ((objectData[otherBase + 0] == 127)
                            && (objectData[slot * 19 + 8] + 15360 > objectData[otherBase + 8] - 2560)
                            && (objectData[slot * 19 + 1] - 3328 - 3456 < objectData[otherBase + 1] - 3328 + 6912)
                            && (objectData[slot * 19 + 1] - 3328 + 6912 + 3456 > objectData[otherBase + 1] - 3328)) {
                        hasTarget = 1;

                        // The car passes on the side away from the object, two car widths (2 ×
                        // 6912) off. If that aim falls within 24 units of the road edge, it passes
                        // on the other side instead.
                        if (objectData[slot * 19 + 1] < objectData[otherBase + 1]) {
                            aimX = objectData[otherBase + 1] - 6912 - 6912;
                            if (aimX >> 8 < (-(roadWidth / 2)) + 24) {
                                aimX = objectData[otherBase + 1] + 6912 + 6912;
                            }
                        } else {
                            aimX = objectData[otherBase + 1] + 6912 + 6912;
                            if (aimX >> 8 > (roadWidth / 2) - 24) {
                                aimX = objectData[otherBase + 1] - 6912 - 6912;
                            }
                        }
                    }
                }
                // With nothing to avoid, scan features from the end for the last feature starting no
                // more than 15360 ahead, and steer to it if it is active and still ahead.
                if (hasTarget == 0) {
                    index = features.length - 2;
                    while (index >= 0) {
                        if ((features[index] > ((objectData[slot * 19 + 3]
                                + 15360) >> 8)) == false) {
                            break;
                        }

                        index -= 2;
                    }
                    if ((index >= 0) && ((featureReady[index >> 1] - raceTicks) <= 0)
                            && (features[index] > (objectData[slot * 19 + 3] >> 8))) {
                        // The feature's signed top byte becomes a lateral in fixed point.
                        int featureX = features[index + 1] >> 24 << 8;

                        if (((features[index + 1] >> 16) & 255) == 6) {
                            // For type 6, (word >> 1) & 0x7f80 turns the width byte in bits 8 to
                            // 15 into half the width in fixed point, so the car aims at the
                            // middle; for example, width 40 adds 20 << 8 = 5120.
                            aimX = featureX + ((features[index + 1] >> 1)
                                    & 0x7f80);
                            hasTarget = 1;

                        } else if (((features[index + 1] >> 16)
                                & 255) == 120) {
                            // Type 120 features are aimed at their offset directly.
                            aimX = featureX;
                            hasTarget = 1;

                        }
                    }
                }
            }
            // Fallback: follow the racer just ahead in lapOrder, skipping crashed racers that are
            // faster.
            if (hasTarget == 0) {
                int index;
                for (index = 0; index < 4; index++) {
                    if (lapOrder[index] == slot) {
                        break;
                    }
                }
                int aheadIndex = index - 1;

                while ((aheadIndex >= 0)
                        && ((objectData[lapOrder[aheadIndex] * 19 + 9] & 4) != 0)
                        && (objectData[slot * 19 + 6] < objectData[lapOrder[aheadIndex] * 19 + 6])) {
                    aheadIndex--;
                }
                if (aheadIndex >= 0) {
                    int otherBase = lapOrder[aheadIndex] * 19;
                    // Without the countdown bit, the car passes the racer ahead with the
                    // two-car-width rule. With it, the car steers straight at that racer unless it
                    // is slot 0.
                    if ((objectData[slot * 19 + 9] & 2048) == 0) {
                        if ((objectData[slot * 19 + 8] + 15360 > objectData[otherBase + 8] - 2560)
                                && (objectData[slot * 19 + 1] - 3328 - 3456 < objectData[otherBase + 1] - 3328 + 6912)
                                && (objectData[slot * 19 + 1] - 3328 + 6912 + 3456 > objectData[otherBase + 1] - 3328)) {
                            hasTarget = 1;

                            if (objectData[slot * 19 + 1] < objectData[otherBase + 1]) {
                                aimX = objectData[otherBase + 1] - 6912 - 6912;
                                if (aimX >> 8 < (-(roadWidth / 2)) + 24) {
                                    aimX = objectData[otherBase + 1] + 6912 + 6912;
                                }
                            } else {
                                aimX = objectData[otherBase + 1] + 6912 + 6912;
                                if (aimX >> 8 > (roadWidth / 2) - 24) {
                                    aimX = objectData[otherBase + 1] - 6912 - 6912;
                                }
                            }
                        }
                    } else if ((otherBase != 0)
                            && (objectData[slot * 19 + 8] + 15360 > objectData[otherBase + 8] - 2560)) {
                        hasTarget = 1;
                        aimX = objectData[otherBase + 1];
                    }
                }
            }
            // For kinds with bit 65536: in the first half of a segment the current segment is
            // checked, in the second half the next one. A curve above 9 or below -9 aims 36 units
            // inside the edge on the side matching its sign.
            if ((hasTarget == 0) && ((objectData[slot * 19 + 9] & 65536) != 0)) {
                int segment;
                if ((objectData[slot * 19 + 8] & 65280) < 32768) {
                    segment = (objectData[slot * 19 + 8] >> 16) % curves.length;
                    if (curves[segment] > 9) {
                        aimX = ((roadWidth / 2 - 36) << 8);
                    } else if (curves[segment] < -9) {
                        aimX = ((-(roadWidth / 2 - 36)) << 8);
                    }
                } else {
                    segment = ((objectData[slot * 19 + 8]
                            + (65536)) >> 16) % curves.length;
                    if (curves[segment] > 9) {
                        aimX = ((roadWidth / 2 - 36) << 8);
                    } else if (curves[segment] < -9) {
                        aimX = ((-(roadWidth / 2 - 36)) << 8);
                    }
                }
                // The lateral correction is spread over the frames left to the half-segment mark,
                // (32768 - (field 8 & 0x7fff)) / speed. For example, 16384 to go at speed 2048
                // gives 8 frames, each adding an eighth of the gap to field 4.
                if (objectData[slot * 19 + 6] != 0) {
                    int framesLeft =
                            (32768 - (objectData[slot * 19 + 8] & 0x7fff))
                                    / objectData[slot * 19 + 6];
                    if (framesLeft != 0) {
                        objectData[slot * 19 + 4] +=
                                (aimX - objectData[slot * 19 + 1]) / framesLeft;
                    }
                }
                // With aimX reset to the current lateral, only the road-edge checks below can add
                // a steering step.
                aimX = objectData[slot * 19 + 1];
            }
            // One steering step toward aimX, or away from an edge once the car is within 24 units
            // of it.
            if ((aimX < objectData[slot * 19 + 1]) || (objectData[slot * 19 + 1] >> 8 > (roadWidth / 2) - 24)) {

                objectData[slot * 19 + 4] -= handling[(objectData[slot * 19 + 0]) << 1];
            } else if ((aimX > objectData[slot * 19 + 1])
                    || (objectData[slot * 19 + 1] >> 8 < (-(roadWidth / 2)) + 24)) {

                objectData[slot * 19 + 4] += handling[(objectData[slot * 19 + 0]) << 1];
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

            // If the racer is still racing and holds an item, it fires it on about 7 frames in 8,
            // because |nextInt()| exceeds 1 << 28 for most values.
            if ((objectData[slot * 19 + 17] == -1)
                    && (Math.abs(raceRandom.nextInt()) > (1 << 28))
                    && ((objectData[slot * 19 + 9] & 128) != 0)
                    && ((countdown == 0) || ((objectData[slot * 19 + 9] & 2048) != 0))
                    ) {
                objectData[slot * 19 + 9] |= 256;
            }
        }

        // Bits 8192 (start hold) and 16384 (reappearing) freeze speed, vertical speed and lateral
        // speed.
        if ((objectData[slot * 19 + 9] & 24576) != 0) {
            objectData[slot * 19 + 6] = objectData[slot * 19 + 5] = objectData[slot * 19 + 4] = 0;
        }

        // Trigger the currently held item.
        if ((objectData[slot * 19 + 9] & 24832) == 256) {
            // Clearing 256 and 128 consumes both the request and the held item.
            objectData[slot * 19 + 9] &= ~384;
            if (objectData[slot * 19 + 16] >> 8 == 0) {
                // Type 0 sets a boost: bit 512 with field 11 at 40. The speed code further down
                // holds the car at a fixed speed while field 11 counts down.
                objectData[slot * 19 + 9] |= 512;
                objectData[slot * 19 + 11] = 40;
            } else if (objectData[slot * 19 + 16] >> 8 == 2) {
                // Type 2 moves bit 2048 to this car, so only one racer owns the countdown, and
                // every other racer runs at half rate for 60 frames.
                for (int i = 0; i < 4; i++) {
                    objectData[i * 19 + 9] &= ~2048;
                }
                objectData[slot * 19 + 9] |= 2048;
                countdown = 60;
                if (slot != playerSlot && finished == 0) {
                    playSound((byte) 2, 1, GAIN_LEVELS[soundLevel], 1);
                }
            } else if (objectData[slot * 19 + 16] >> 8 == 3) {
                // Type 3 raises the zip shield for 80 frames of field 12.
                objectData[slot * 19 + 9] |= 4096;
                objectData[slot * 19 + 12] = 80;
                if (slot == playerSlot && finished == 0) {
                    playSound((byte) 2, 1, GAIN_LEVELS[soundLevel], 1);
                }
            } else if (objectData[slot * 19 + 16] >> 8 == 1 || objectData[slot * 19 + 16] >> 8 == 4) {
                // Types 1 and 4 spawn an object in the first free slot from 4. With all eight
                // slots in use, the item is spent without a spawn.
                int spawn;
                for (spawn = 4; spawn < 12 && objectData[spawn * 19 + 3] != Integer.MIN_VALUE; spawn++) {
                }
                if (spawn < 12) {
                    objectData[spawn * 19 + 1] = objectData[slot * 19 + 1];
                    objectData[spawn * 19 + 16] = objectData[spawn * 19 + 15] = objectData[spawn * 19 + 14]
                            = objectData[spawn * 19 + 13] = objectData[spawn * 19 + 12] = objectData[spawn * 19 + 11]
                            = objectData[spawn * 19 + 10] = objectData[spawn * 19 + 9] = objectData[spawn * 19 + 6]
                            = objectData[spawn * 19 + 5] = objectData[spawn * 19 + 4] = objectData[spawn * 19 + 2] = 0;
                    int offset;
                    // Type 4 drops a kind-127 object 3072 behind with a 300-frame life. Type 1
                    // launches kind 134 3072 ahead, raised 256, at speed 3584, with a 60-frame
                    // life.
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
                    int position = offset + objectData[slot * 19 + 3];
                    if (position < 0) {
                        position += curves.length << 16;
                    }
                    objectData[spawn * 19 + 8] = position;
                    objectData[spawn * 19 + 3] = (position + (curves.length << 16)) % (curves.length << 16);
                }
            }
        }

        // ~1043 clears bits 1, 2, 16 and 1024, so the skid, off-road, bump and boost display bits
        // show only what this frame finds.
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

        // A car falls off when it is more than 12 units beyond the half-width (roadWidth << 7) on
        // a side whose flags mark a drop: 0x20 on the negative side, 1 on the positive side.
        if ((objectData[slot * 19 + 9] & 4) == 0) {
            byte sideFlags = segmentFlags[(objectData[slot * 19 + 3] >> 16) % curves.length];
            if (((objectData[slot * 19 + 1] < -(roadWidth << 7) - 12 * 256) && ((sideFlags & 0xe0) == 32))
                    || ((objectData[slot * 19 + 1] > (roadWidth << 7) + 12 * 256) && ((sideFlags & 7) == 1))) {
                objectData[slot * 19 + 10] = 0;
                objectData[slot * 19 + 6] = objectData[slot * 19 + 4] = 0;
                objectData[slot * 19 + 9] |= 4;

                if (slot == playerSlot && finished == 0) {
                    playSound((byte) 2, 1, GAIN_LEVELS[soundLevel], 1);
                }
            }
        } else {
            // A crashed car (bit 4) has no speed; its zip, boost and bump bits are cleared, and
            // field 10 counts its crash frames.
            objectData[slot * 19 + 6] = objectData[slot * 19 + 4] = 0;
            objectData[slot * 19 + 9] &= ~4624;
            // A fall (no bit 8) reappears at the road center once field 10 has passed 6. A spin
            // from a hit (bit 8) recovers in place once field 10 has passed 2 and the car has
            // landed.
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

        // Rubber band for slots other than 0, on the ground only. A car more than 24576 ahead of
        // slot 0 slows toward 1920, one that far behind speeds up toward 2560, and otherwise it
        // eases down to 2048.
        if (slot != 0) {
            if (objectData[slot * 19 + 2] <= 0) {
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
            // The AI boost holds speed at 3072 and runs field 11 down by 2, so it lasts 20 frames.
            // Bit 1024 shows the boost for drawing.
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
            // Speed above the kind's top, for example after a boost, bleeds off by 32 per frame.
            if (objectData[slot * 19 + 6] > maxSpeeds[objectData[slot * 19 + 0]]) {
                objectData[slot * 19 + 6] -= 32;
            }
            if ((objectData[slot * 19 + 9] & (512 | 4)) == 512) {
                // The slot 0 boost holds speed at 3584 and runs field 11 down by 1, so it lasts 40
                // frames.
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
        // Lateral speed is capped at four times forward speed, so a stopped car cannot slide. It
        // then decays by a quarter and is capped by the kind's handling limit; for example, 800 at
        // speed 100 is cut to 400 and decays to 300.
        if (Math.abs(objectData[slot * 19 + 4])
                > objectData[slot * 19 + 6] << 2) {
            if (objectData[slot * 19 + 4] < 0) {
                objectData[slot * 19 + 4] = -objectData[slot * 19 + 6] << 2;
            } else {
                objectData[slot * 19 + 4] = objectData[slot * 19 + 6] << 2;
            }
        }
        objectData[slot * 19 + 4] -= objectData[slot * 19 + 4] >> 2;
        if (Math.abs(objectData[slot * 19 + 4]) >
                handling[((objectData[slot * 19 + 0]) << 1) + 1]) {
            if (objectData[slot * 19 + 4] < 0) {
                objectData[slot * 19 + 4] = -handling[((objectData[slot * 19 + 0]) << 1) + 1];
            } else {
                objectData[slot * 19 + 4] = handling[((objectData[slot * 19 + 0]) << 1) + 1];
            }
        }

        // Sideways push from the road's curvature.
        int curvePush =
                (curves[(objectData[slot * 19 + 3] >> 16)
                        % curves.length] *
                        objectData[slot * 19 + 6]) / 16;

        // During someone else's countdown, a racer gets half its lateral movement and half the
        // curve push.
        if ((objectData[slot * 19 + 9] & 2048) == 0 && (countdown != 0)) {
            objectData[slot * 19 + 1] += objectData[slot * 19 + 4] >> 1;
            curvePush >>= 1;
        } else {
            objectData[slot * 19 + 1] += objectData[slot * 19 + 4];
        }
        // Field 7 keeps this frame's steer for the sprite pose in drawObject.
        objectData[slot * 19 + 7] = objectData[slot * 19 + 4];

        // AI-controlled objects with bit 131072 are not pushed by the curve. When they are not
        // steering, field 7 takes the push instead, so the sprite still leans.
        if (aiControlled != 0 && (objectData[slot * 19 + 9] & 131072) != 0) {
            if (objectData[slot * 19 + 4] == 0) {
                objectData[slot * 19 + 7] = curvePush;
            }
        } else {
            objectData[slot * 19 + 1] -= curvePush;
        }

        // + binds tighter than <<, so the bound is (roadWidth / 2 + 36) << 8. Reaching it also
        // zeroes any outward lateral speed.
        if (Math.abs(objectData[slot * 19 + 1]) > roadWidth / 2 + 36 << 8) {
            if (objectData[slot * 19 + 1] > 0) {
                objectData[slot * 19 + 1] = roadWidth / 2 + 36 << 8;
                if (objectData[slot * 19 + 4] > 0) {
                    objectData[slot * 19 + 4] = 0;
                }
            } else {
                objectData[slot * 19 + 1] = -(roadWidth / 2 + 36 << 8);
                if (objectData[slot * 19 + 4] < 0) {
                    objectData[slot * 19 + 4] = 0;
                }
            }
        }

        // Skid (bit 1): a grounded car steering harder than twice its handling step in the same
        // direction as the push, while the push exceeds half its lateral speed, loses 64 speed.
        if ((objectData[slot * 19 + 2] == 0)
                && ((curvePush > 0)
                && (objectData[slot * 19 + 4] >
                (handling[(objectData[slot * 19 + 0]) << 1] << 1)) &&
                (curvePush > (objectData[slot * 19 + 4] >> 1))
                || ((curvePush < 0) && (objectData[slot * 19 + 4] <
                -(handling[(objectData[slot * 19 + 0]) << 1] << 1))
                && (curvePush < (objectData[slot * 19 + 4] >> 1))))
        ) {
            objectData[slot * 19 + 9] |= 1;
            objectData[slot * 19 + 6] -= 64;
        }

        // y >> 7 beyond roadWidth means beyond the road half-width. Speed drops 128 per frame while
        // above 768, and the slot equal to playerSlot vibrates on random frames.
        if (Math.abs(objectData[slot * 19 + 1] >> 7) > roadWidth) {
            objectData[slot * 19 + 9] |= 2;

            if (objectData[slot * 19 + 6] > 768) {
                objectData[slot * 19 + 6] -= 128;
            }
            if (slot == playerSlot && finished == 0 && (objectData[slot * 19 + 9] & 4) == 0
                    && objectData[slot * 19 + 6] > 0 && (raceRandom.nextInt() & 1) != 0) {
                vibrate(100, 200L);
            }
        }

        if (objectData[slot * 19 + 6] < 0) {
            objectData[slot * 19 + 6] = 0;
        }

        // Gravity takes 768 from vertical speed per frame. On landing, height clamps to 0 and the
        // car bounces back with half the speed, truncated toward zero; for example, -3000 becomes
        // 1500.
        objectData[slot * 19 + 5] -= 768;
        objectData[slot * 19 + 2] += objectData[slot * 19 + 5];
        if (objectData[slot * 19 + 2] < 0) {
            objectData[slot * 19 + 2] = 0;
            objectData[slot * 19 + 5] =
                    -objectData[slot * 19 + 5] / 2;
        }

        // Ground progress is also halved during someone else's countdown.
        if (objectData[slot * 19 + 2] <= 0 && (objectData[slot * 19 + 9] & 2048) == 0 && countdown != 0) {
            objectData[slot * 19 + 8] += objectData[slot * 19 + 6] >> 1;
        } else {
            objectData[slot * 19 + 8] += objectData[slot * 19 + 6];
        }
        // Adding one lap length before % keeps field 3 non-negative while field 8 is less than a
        // lap below zero. With 10 curves a lap is 655360.
        objectData[slot * 19 + 3] = (objectData[slot * 19 + 8]
                + (curves.length << 16)) % (curves.length << 16);

        // Road features near the current position.
        int feature;
        // The first loop skips features starting more than 10 units ahead. The second walks back
        // over those whose end, start plus the low-byte length, is still past 10 units behind.
        for (feature = features.length - 2;
                feature >= 0 && features[feature] > objectData[slot * 19 + 3] + 2560 >> 8; feature -= 2) {
        }
        for (; feature >= 0 && features[feature] + (features[feature + 1] & 255) > objectData[slot * 19 + 3] - 2560 >> 8;
                feature -= 2) {
            // A collected feature stays off until raceTicks has advanced 40 past the moment it was
            // taken.
            if ((featureReady[feature >> 1] - raceTicks) <= 0) {
                int left = features[feature + 1] >> 24 << 8;
                int type = features[feature + 1] >> 16 & 255;
                int width;
                // Type 5 spans the whole road, type 6 carries its own width in bits 8 to 15, and
                // other types take theirs from frameWidths.
                if (type == 5) {
                    // Type 5 spans the full road from its left edge, whatever its stored offset.
                    left = -roadWidth / 2 << 8;
                    width = roadWidth;
                } else if (type == 6) {
                    width = features[feature + 1] >> 8 & 255;
                } else {
                    width = frameWidths[type];
                }
                int span = width << 8;
                // On type 5, a grounded car inside the first quarter of its length is launched,
                // with speed at least 2560 and vertical speed 3328. A grounded car elsewhere on it
                // crashes and is held at the quarter mark. A crashed car is moved 5120 past its
                // far end and reappears once field 10 has passed 6.
                if (type == 5) {
                    if (objectData[slot * 19 + 1] - 3328 < left + span
                            && objectData[slot * 19 + 1] - 3328 + 6912 > left
                            && objectData[slot * 19 + 2] == 0
                            && objectData[slot * 19 + 3] >> 8 < features[feature] + (features[feature + 1] & 255) / 4) {
                        if (objectData[slot * 19 + 6] < 2560) {
                            objectData[slot * 19 + 6] = 2560;
                        }
                        objectData[slot * 19 + 5] = 3328;
                    } else if (objectData[slot * 19 + 2] == 0) {
                        if ((objectData[slot * 19 + 9] & 4) == 0) {
                            if (objectData[slot * 19 + 3] >> 8 < features[feature] + (features[feature + 1] & 255) / 4) {
                                objectData[slot * 19 + 3] = features[feature] + (features[feature + 1] & 255) / 4 << 8;
                                // Total distance is rebuilt from the whole laps already run plus
                                // the new lap position, so lap counting survives the move.
                                objectData[slot * 19 + 8] =
                                        (objectData[slot * 19 + 8]
                                                / (curves.length << 16))
                                                * (curves.length << 16)
                                                + objectData[slot * 19 + 3];
                            }
                            objectData[slot * 19 + 10] = 0;
                            objectData[slot * 19 + 6] =
                                    objectData[slot * 19 + 4] = 0;
                            objectData[slot * 19 + 9] &= ~4632;
                            objectData[slot * 19 + 9] |= 4;

                            if (slot == playerSlot && finished == 0) {
                                playSound((byte) 2, 1, GAIN_LEVELS[soundLevel], 1);
                            }
                        } else {
                            objectData[slot * 19 + 6] = objectData[slot * 19 + 4] = 0;
                            if (objectData[slot * 19 + 10] > 6) {
                                objectData[slot * 19 + 3] =
                                        (features[feature] + (features[feature + 1] & 255) << 8) + 2560 + 2560;
                                objectData[slot * 19 + 8] =
                                        (objectData[slot * 19 + 8]
                                                / (curves.length << 16))
                                                * (curves.length << 16)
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
                    // Type 6 sets a grounded car's speed to 4096 with the boost display bit. break
                    // ends the scan either way.
                    if (type == 6) {
                        if (objectData[slot * 19 + 2] == 0) {
                            objectData[slot * 19 + 6] = 4096;
                            objectData[slot * 19 + 9] |= 1024;
                        }
                        break;
                    }
                    // Type 120 starts a 10-frame item roll, but only when no roll is running and
                    // no item is held.
                    if (type == 120 && (objectData[slot * 19 + 9] & (64 | 128)) == 0) {
                        featureReady[feature >> 1] = raceTicks + 40;
                        objectData[slot * 19 + 9] |= 64;
                        objectData[slot * 19 + 16] = 10;
                        if (slot == playerSlot && finished == 0) {
                            playSound((byte) 1, 1, GAIN_LEVELS[soundLevel], 1);
                        }
                    }
                    // Any lateral overlap with a type other than 5 ends the scan, so at most one
                    // such feature acts per frame.
                    break;
                }
            }
        }

        // Collisions with the objects updated before this one.
        for (int opponent = 0; opponent < slot; opponent++) {
            // Both cars must be free of the crash and reappear bits and within 5120 of each other
            // lengthwise and 6912 sideways.
            if (((objectData[slot * 19 + 9] & 16388) == 0)
                    && ((objectData[opponent * 19 + 9] & 16388) == 0)
                    && (objectData[slot * 19 + 3] + 2560 > objectData[opponent * 19 + 3] - 2560)
                    && (objectData[slot * 19 + 3] - 2560 < objectData[opponent * 19 + 3] + 2560)
                    && (objectData[slot * 19 + 1] - 3328 < objectData[opponent * 19 + 1] - 3328 + 6912)
                    && (objectData[slot * 19 + 1] - 3328 + 6912 > objectData[opponent * 19 + 1] - 3328)) {

                // During a countdown, contact between the owner of bit 2048 and a non-owner
                // crashes the non-owner. If the non-owner has a zip shield, its shield is spent
                // and the owner crashes instead.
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
                    // Both cars get bit 16. hitKind comes from the saved positions: 3 if they
                    // already overlapped both ways, 1 if only sideways (they met lengthwise), and
                    // 2 if not sideways (they met side to side).
                    objectData[slot * 19 + 9] |= 16;
                    objectData[opponent * 19 + 9] |= 16;

                    int hitKind;
                    if (objectData[slot * 19 + 13] - 3328 < objectData[opponent * 19 + 13] - 3328 + 6912
                            && objectData[slot * 19 + 13] - 3328 + 6912 > objectData[opponent * 19 + 13] - 3328) {
                        if (objectData[slot * 19 + 14] + 2560 > objectData[opponent * 19 + 14] - 2560
                                && objectData[slot * 19 + 14] - 2560 < objectData[opponent * 19 + 14] + 2560) {
                            hitKind = 3;
                        } else {
                            hitKind = 1;
                        }
                    } else
                    {
                        hitKind = 2;
                    }
                    // A zip shield on only one car wins: the unshielded car spins, the shield is
                    // spent and no push follows (hitKind 0). When both or neither are shielded,
                    // any shields are spent.
                    if (((objectData[slot * 19 + 9] & 4096) != 0)
                            && ((objectData[opponent * 19 + 9] & 4096) == 0)) {

                        objectData[slot * 19 + 9] &= ~(4096 | 16);

                        objectData[opponent * 19 + 6] =
                                objectData[opponent * 19 + 4] = 0;
                        objectData[opponent * 19 + 9] |= 8 | 4;
                        objectData[opponent * 19 + 10] = 0;
                        objectData[opponent * 19 + 5] = 3328;
                        hitKind = 0;
                    } else if (((objectData[slot * 19 + 9] & 4096) == 0)
                            && ((objectData[opponent * 19 + 9] & 4096) != 0)) {
                        objectData[opponent * 19 + 9] &= ~(4096 | 16);
                        objectData[slot * 19 + 6] =
                                objectData[slot * 19 + 4] = 0;

                        objectData[slot * 19 + 9] |= 8 | 4;
                        objectData[slot * 19 + 10] = 0;
                        objectData[slot * 19 + 5] = 3328;
                        hitKind = 0;
                    } else {
                        objectData[slot * 19 + 9] &= ~4096;
                        objectData[opponent * 19 + 9] &= ~4096;
                    }

                    if ((hitKind & (1 | 2)) != 0 && (slot == playerSlot || opponent == playerSlot) && finished == 0) {
                        vibrate(100, 200L);
                    }
                    // Lengthwise push: the car behind takes the front car's speed less 128, and
                    // the front car is placed 5122 ahead of it, just clear of the 5120 overlap.
                    if ((hitKind & 1) != 0) {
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
                    // Sideways push: the slower-sliding car takes the faster one's lateral speed
                    // (four times it unless it is slot 0), the faster car rebounds at half speed
                    // reversed, and the slower car is moved 6914 off to its own side.
                    if ((hitKind & 2) != 0) {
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


    /**
     * Moves the spawned objects in slots 4 to 11. Kind 134 steers toward the nearest racer ahead
     * in drawOrder; every live object is tested against the four racers and removed on a hit, or
     * once its timer has run out and it is no longer within 96 units ahead of the camera.
     */
    public void updateObjects() {
        for (int objI = START_CAR_NUM; objI < CARS_MAX; objI++) {
            int objBaseI = objI * CAR_STRIDE;
            if (objectData[objBaseI + CAR_POS] == Integer.MIN_VALUE) {
                continue;
            }

            /* missile */
            if (objectData[objBaseI + CAR_INDEX] == 134) {
                int targetCarI;
                // drawOrder is sorted farthest first, so the entries before this object are ahead
                // of it, and stepping back finds the nearest racer ahead.
                for (targetCarI = 0; targetCarI < CARS_MAX && drawOrder[targetCarI] != objI; targetCarI++) {
                    // do nothing
                }
                targetCarI--;
                while (targetCarI >= 0 && drawOrder[targetCarI] >= START_CAR_NUM) {
                    targetCarI--;
                }
                if (targetCarI < 0) {
                    /* no car ahead in the draw order, look again from the end */
                    targetCarI = CARS_MAX - 1;
                    while (targetCarI >= 0 && drawOrder[targetCarI] >= START_CAR_NUM) {
                        targetCarI--;
                    }
                }

                if (targetCarI >= 0) {
                    /* steer towards the target car */
                    if (objectData[objBaseI + CAR_X] < objectData[drawOrder[targetCarI] * CAR_STRIDE + CAR_X]) {
                        // Lateral speed moves 768 per frame toward the target's lateral and is
                        // capped at 1536 either way.
                        objectData[objBaseI + CAR_DX] += 768;
                        if (objectData[objBaseI + CAR_DX] > 1536) {
                            objectData[objBaseI + CAR_DX] = 1536;
                        }
                    } else {
                        objectData[objBaseI + CAR_DX] -= 768;
                        if (objectData[objBaseI + CAR_DX] < -1536) {
                            objectData[objBaseI + CAR_DX] = -1536;
                        }
                    }
                } else {
                    /* no target, go straight */
                    objectData[objBaseI + CAR_DX] = 0;
                }

                objectData[objBaseI + CAR_X] += objectData[objBaseI + CAR_DX];
                // Kind 127 has speed 0 from its spawn, so it stays where it was dropped.
                objectData[objBaseI + CAR_TRAVEL] += objectData[objBaseI + CAR_SPEED];
                // Wraps travel into 0 to (curves.length << 16) - 1, so POS >> 16 indexes curves.
                // This holds for travel down to one lap below zero; e.g. with 100 curves, travel
                // -256 gives 6553344.
                objectData[objBaseI + CAR_POS] = (objectData[objBaseI + CAR_TRAVEL] + (curves.length << 16)) % (curves.length << 16);
            }

            /* look for a player car hit by this object */
            int carI;
            for (carI = 0; carI < START_CAR_NUM; carI++) {
                int carBaseI = carI * CAR_STRIDE;
                // Racers that are crashed (4) or reappearing (16384) cannot be hit.
                if ((objectData[carBaseI + CAR_UIF] & 0x4004) != 0) {
                    continue;
                }
                if (objectData[objBaseI + CAR_POS] <= objectData[carBaseI + CAR_POS] - 2560) {    // If behind
                    continue;
                }
                if (objectData[objBaseI + CAR_POS] >= objectData[carBaseI + CAR_POS] + 2560) {    // If in front
                    continue;
                }
                // The object must lie inside the racer's 6912-wide hit span, from x - 3328 to x +
                // 3584.
                if (objectData[objBaseI + CAR_X] >= objectData[carBaseI + CAR_X] - 3328 + 6912) {
                    continue;
                }
                if (objectData[objBaseI + CAR_X] <= objectData[carBaseI + CAR_X] - 3328) {
                    continue;
                }

                break;
            }
            if (carI < START_CAR_NUM) {
                // The object is consumed by the hit whatever the outcome.
                objectData[objBaseI + CAR_POS] = Integer.MIN_VALUE;

                int carBaseI = carI * CAR_STRIDE;
                if ((objectData[carBaseI + CAR_UIF] & UIF_ZIP) != 0) {
                    /* the flag absorbs the hit */
                    objectData[carBaseI + CAR_UIF] &= ~UIF_ZIP;
                } else {
                    objectData[carBaseI + CAR_DX] = objectData[carBaseI + CAR_SPEED] = 0;
                    // 0xc sets bits 8 and 4, a spin crash, so the racer recovers in place after
                    // landing instead of reappearing at the center.
                    objectData[carBaseI + CAR_UIF] |= 0xc;
                    objectData[carBaseI + CAR_TIMER] = 0;
                    objectData[carBaseI + CAR_DY] = 3328;
                }
            }

            // Only kinds 134 and 127 have a life in field 10; an object of another kind keeps its
            // slot until it hits a racer.
            if (objectData[objBaseI + CAR_INDEX] == 134 || objectData[objBaseI + CAR_INDEX] == 127) {
                if (objectData[objBaseI + CAR_TIMER] > 0) {
                    objectData[objBaseI + CAR_TIMER]--;
                }

                if (objectData[objBaseI + CAR_TIMER] <= 0) {
                    // Remove it once it is out of view
                    int pixelDiff = objectData[objBaseI + CAR_POS] - cameraPos >> 8;
                    if (pixelDiff < 0) {
                        pixelDiff += curves.length << 8;
                    }
                    if (pixelDiff > 96) {
                        objectData[objBaseI + CAR_POS] = Integer.MIN_VALUE;
                    }
                }
            }
        }
    }


    /**
     * Draws everything above the road surface for the frame paint has just scanned: the start
     * stripe, stripes for features with a length, and a back-to-front merge of zero-length
     * features, objects and signs. It uses lineX, lineWidth, rowDepth and topRow from paint, and
     * re-sorts drawOrder and lapOrder, which updateObject and updateObjects read on the next
     * frame.
     */
    public void renderScene() {
        /* draw the dashed horizontal line */

        int xLeft = 128;
        // The start stripe covers units 128 to 160 of the lap, the middle of segment 0 in field-3
        // units >> 8.
        int width = 32;

        // A stripe behind the camera is moved one lap on, so it is found ahead across the lap
        // wrap.
        if (xLeft < cameraPos >> 8 && xLeft + width < cameraPos >> 8) {
            xLeft += curves.length << 8;
        }

        // A stripe ahead of the camera is shortened by a third of its distance; for example, 48
        // units ahead, width 32 becomes 16.
        if (xLeft > cameraPos >> 8) {
            width = (width << 8) - ((xLeft << 8) - cameraPos) / 3 >> 8;
        }

        // The stripe is drawn only if part of it falls between the farthest scanned depth (topRow)
        // and the nearest (row 127).
        if (xLeft < rowDepth[topRow] % (curves.length << 8) && xLeft + width >= rowDepth[127] % (curves.length << 8)) {
            int trackI;
            // rowDepth falls from the horizon row toward row 127. This loop skips rows beyond the
            // far end, and the next one draws until the rows pass the near end.
            for (trackI = topRow; trackI < 128 && rowDepth[trackI] > xLeft + width; trackI++) {
                // do nothing
            }

            for (; trackI < 128 && rowDepth[trackI] >= xLeft; trackI++) {
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawLine(lineX[trackI], trackI, lineX[trackI] + lineWidth[trackI], trackI);

                /* draw the dashes in black */
                screenGraphics.setColor(0);

                int dash;
                if (width > 3) {
                    // The starting eighth alternates every width / 4 units of depth, so the dashes
                    // shift row by row and form a checker along the stripe.
                    dash = rowDepth[trackI] / (width / 4) & 1;
                } else {
                    dash = 0;
                }

                // Black goes on every other eighth of the row, four dashes across the road.
                for (; dash < 8; dash += 2) {
                    screenGraphics.drawLine(lineX[trackI] + (lineWidth[trackI] * dash >> 3),
                                trackI,
                                lineX[trackI] + (lineWidth[trackI] * (dash + 1) >> 3),
                                trackI);
                }
            }
        }

        /* draw special track items */

        int itemI;
        // features holds pairs: a position, then a packed word with length in the low byte, then
        // value, then type, and a signed offset in the top byte. The list must be ascending. This
        // finds the last item at most 96 ahead.
        for (itemI = features.length - 2; itemI >= 0 && features[itemI] > (cameraPos >> 8) + 96; itemI -= 2) {
            // do nothing
        }

        // Walks back over the features whose end is still ahead of the camera, farthest first.
        for (int specialI = itemI; specialI >= 0 && features[specialI] + (features[specialI + 1] & 0xff) > cameraPos >> 8; specialI -= 2) {
            // An item shows only once raceTicks reaches its featureReady entry. Zero-length items are
            // left for the sprite pass.
            if ((features[specialI + 1] & 0xff) != 0 && featureReady[specialI >> 1] - raceTicks <= 0) {
                int itemX = features[specialI];
                int offset = features[specialI + 1] >> 24;
                int length = features[specialI + 1] & 0xff;
                int value = features[specialI + 1] >> 8 & 0xff;

                // Features behind the camera are moved one lap on, as the start stripe is.
                if (itemX < cameraPos >> 8 && itemX + length < cameraPos >> 8) {
                    itemX += curves.length << 8;
                }
                // Features ahead of the camera are drawn shortened by half their distance.
                if (itemX > cameraPos >> 8) {
                    length = (length << 8) - ((itemX << 8) - cameraPos) / 2 >> 8;
                }

                if (itemX < rowDepth[topRow] && itemX + length >= rowDepth[127]) {
                    // Type 5: its far three quarters, from start + length down to start + length /
                    // 4, are filled by value, and the first quarter, the launch zone in
                    // updateObject, gets the pulsing stripes.
                    if ((features[specialI + 1] & 0xff0000) == 0x50000) {
                        int row;
                        for (row = topRow; row < 128 && rowDepth[row] > itemX + length; row++) {
                            // do nothing
                        }

                        // Value 0 draws black across the road rows and value 1 fills the whole
                        // screen width. Any other value leaves the far part undrawn.
                        if (value == 0) {
                            screenGraphics.setColor(0);
                            for (; row < 128 && rowDepth[row] >= itemX + length / 4; row++) {
                                screenGraphics.drawLine(lineX[row], row, lineX[row] + lineWidth[row], row);
                            }
                        } else if (value == 1) {
                            screenGraphics.setColor(0x3030ff);
                            for (; row < 128 && rowDepth[row] >= itemX + length / 4; row++) {
                                screenGraphics.drawLine(0, row, WIDTH, row);
                            }
                        }

                        /* pulsing green stripes */
                        for (; row < 128 && rowDepth[row] >= itemX; row++) {
                            int placeI = rowDepth[row] - raceTicks * 4;
                            int c;
                            // Triangle wave with a period of 32: it rises from 128 by 8 to 248,
                            // then falls back. E.g. low five bits of 5 give 168, and 21 gives 208.
                            // raceTicks * 4 scrolls it.
                            if ((placeI & 0x10) == 0) {
                                c = 128 + ((placeI & 0xf) << 3);
                            } else {
                                c = 248 - ((placeI & 0xf) << 3);
                            }
                            screenGraphics.setColor(c << 8);
                            screenGraphics.drawLine(lineX[row], row, lineX[row] + lineWidth[row], row);
                        }
                    } else {
                        int row;
                        for (row = topRow; row < 128 && rowDepth[row] > itemX + length; row++) {
                            // do nothing
                        }

                        /* pulsing red stripes */
                        for (; row < 128 && rowDepth[row] >= itemX; row++) {
                            // Other types are drawn at their own lateral offset and width, scaled
                            // to this row by lineWidth / roadWidth; for example, on a row half the
                            // road width, value 40 draws 20 pixels.
                            int lX = lineX[row] + (lineWidth[row] >> 1) + offset * lineWidth[row] / roadWidth;
                            int lLen = value * lineWidth[row] / roadWidth;
                            int placeI = rowDepth[row] - raceTicks * 4;
                            int c;
                            if ((placeI & 0x10) == 0) {
                                c = 128 + ((placeI & 0xf) << 3);
                            } else {
                                c = 248 - ((placeI & 0xf) << 3);
                            }
                            screenGraphics.setColor(c << 16);
                            screenGraphics.drawLine(lX, row, lX + lLen, row);
                        }
                    }
                }
            }
        }

        /* place the roadside signs */

        int spacing = 42;
        // No signs at all when both 0x18 bits of segmentFlags[0] are set; the same test guards every
        // later use of the sign slots.
        for (int signI = 0; signI < 6 && (segmentFlags[0] & 0x18) != 24; signI++) {
            // Signs come in three pairs, one per 42-unit block starting at the camera's block.
            // Reseeding random with the block number makes each sign land in the same place every
            // frame, and both signs of a pair share their position and distance.
            int block = (cameraPos >> 8) / spacing + (signI >> 1);
            random.setSeed(block);

            int signPos = block * spacing + Math.abs(random.nextInt()) % spacing;
            // The sign's unit position is shifted to field-3 units for the depth comparisons
            // below.
            signDistance[signI] = signPos << 8;

            // signPos is in >> 8 units, so one more >> 8 gives the curves index.
            byte trackInfo = segmentFlags[(signPos >> 8) % curves.length];

            // Distance out from the road edge, below three quarters of roadWidth.
            int dist = Math.abs(random.nextInt()) % (roadWidth * 6 / 8);

            if ((signI & 1) == 0) {
                // Even signs sit on the positive side, beyond the half-width plus 36.
                signSide[signI] = dist + (roadWidth / 2 + 36) << 8;

                // Flag value 0 or 3 on this side gives sprite 81. Values 2, 4 and 5 give sprite 88
                // centered in its block at one and a half times the edge distance, with a negative
                // index on this side, which drawTrackItem steps downward by size. Other values
                // give sprite 74.
                if ((trackInfo & 7) != 0 && (trackInfo & 7) != 3) {
                    if ((trackInfo & 7) != 2 && (trackInfo & 7) != 4 && (trackInfo & 7) != 5) {
                        signSprite[signI] = 74;
                    } else {
                        signSprite[signI] = -88;
                        signDistance[signI] = block * spacing + (spacing >> 1) << 8;
                        signSide[signI] = roadWidth / 2 + 36 + (roadWidth / 2 + 36 >> 1) << 8;
                    }
                } else {
                    signSprite[signI] = 81;
                }
            } else {
                // Odd signs sit on the negative side at the same distance out.
                signSide[signI] = -dist - (roadWidth / 2 + 36) << 8;

                if ((trackInfo & 0xe0) != 0 && (trackInfo & 0xe0) != 96) {
                    if ((trackInfo & 0xe0) != 64 && (trackInfo & 0xe0) != 128 && (trackInfo & 0xe0) != 160) {
                        signSprite[signI] = 74;
                    } else {
                        signSprite[signI] = 88;
                        signDistance[signI] = block * spacing + (spacing >> 1) << 8;
                        signSide[signI] = -(roadWidth / 2 + 36 + (roadWidth / 2 + 36 >> 1) << 8);
                    }
                } else {
                    signSprite[signI] = 81;
                }

                /* keep each pair ordered by track position */
                if (signDistance[signI] > signDistance[signI - 1]) {
                    int tempX = signDistance[signI];
                    signDistance[signI] = signDistance[signI - 1];
                    signDistance[signI - 1] = tempX;
                }
            }
        }

        /* sort objects from farthest to nearest */

        for (int i = 0; i < CARS_MAX; i++) {
            for (int j = i + 1; j < CARS_MAX; j++) {
                if (objectData[drawOrder[i] * CAR_STRIDE + CAR_POS] < objectData[drawOrder[j] * CAR_STRIDE + CAR_POS]) {
                    int tempCarI = drawOrder[i];
                    drawOrder[i] = drawOrder[j];
                    drawOrder[j] = tempCarI;
                }
            }
        }

        // The same ordering for the four racers alone.
        for (int i = 0; i < START_CAR_NUM; i++) {
            for (int j = i + 1; j < START_CAR_NUM; j++) {
                if (objectData[lapOrder[i] * CAR_STRIDE + CAR_POS] < objectData[lapOrder[j] * CAR_STRIDE + CAR_POS]) {
                    int tempCarI = lapOrder[i];
                    lapOrder[i] = lapOrder[j];
                    lapOrder[j] = tempCarI;
                }
            }
        }

        /* now draw track items, objects and signs back to front */

        int objI = 0;
        // Signs are consumed from index 5 down.
        int signI = 5;

        // Merge loop over zero-length, ready features: at each step the farthest of the feature,
        // the next object within 24576 of the camera and the next sign is drawn, and only that
        // source advances.
        while (itemI >= 0 && features[itemI] + (features[itemI + 1] & 0xff) > cameraPos >> 8) {
            if ((features[itemI + 1] & 0xff) == 0 && featureReady[itemI >> 1] - raceTicks <= 0) {
                int distance = features[itemI] << 8;
                int side = features[itemI + 1] >> 24 << 8;
                int height = (features[itemI + 1] >> 8 & 0xff) << 8;
                int sprite = features[itemI + 1] >> 16 & 0xff;
                int source = 0;

                if (objI < CARS_MAX && objectData[drawOrder[objI] * CAR_STRIDE + CAR_POS] < cameraPos + 24576
                        && objectData[drawOrder[objI] * CAR_STRIDE + CAR_POS] >> 8 > distance) {
                    distance = objectData[drawOrder[objI] * CAR_STRIDE + CAR_POS];
                    side = objectData[drawOrder[objI] * CAR_STRIDE + CAR_X];
                    height = objectData[drawOrder[objI] * CAR_STRIDE + CAR_Y];
                    sprite = objectData[drawOrder[objI] * CAR_STRIDE + CAR_INDEX];
                    source = 1;
                }

                if (signI >= 0 && signDistance[signI] > distance && (segmentFlags[0] & 0x18) != 24) {
                    distance = signDistance[signI];
                    side = signSide[signI];
                    height = 0;
                    sprite = signSprite[signI];
                    source = 2;
                }

                // Kinds 0 to 3 are racers and go through drawObject; other sprites are billboards
                // drawn by drawTrackItem.
                if (sprite <= 3 && sprite >= 0) {
                    drawObject(drawOrder[objI]);
                } else {
                    if (sprite == 120) {
                        if ((raceTicks & 4) == 0) {
                            // Height bobs with the low three bits of raceTicks: 0..7 give
                            // 1,2,3,4,5,4,3,2, then shifted to fixed point. "+" binds before "<<".
                            height += 1 + (raceTicks & 3) << 8;
                        } else {
                            height += 5 - (raceTicks & 3) << 8;
                        }
                    }
                    drawTrackItem(side, height, distance, sprite);
                }

                // Only the list whose entry was just drawn moves on, so the others are compared
                // again on the next step.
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
            itemI -= 2;
        }

        // Once the features run out, the signs are merged with the objects in the same way.
        while (signI >= 0 && (segmentFlags[0] & 0x18) != 24) {
            int distance = signDistance[signI];
            int side = signSide[signI];
            int height = 0;
            int sprite = signSprite[signI];
            int source = 2;

            if (objI < CARS_MAX && objectData[drawOrder[objI] * CAR_STRIDE + CAR_POS] < cameraPos + 24576
                    && objectData[drawOrder[objI] * CAR_STRIDE + CAR_POS] >> 8 > distance) {
                distance = objectData[drawOrder[objI] * CAR_STRIDE + CAR_POS];
                side = objectData[drawOrder[objI] * CAR_STRIDE + CAR_X];
                height = objectData[drawOrder[objI] * CAR_STRIDE + CAR_Y];
                sprite = objectData[drawOrder[objI] * CAR_STRIDE + CAR_INDEX];
                source = 1;
            }

            if (sprite <= 3 && sprite >= 0) {
                drawObject(drawOrder[objI]);
            } else {
                if (sprite == 120) {
                    if ((raceTicks & 4) == 0) {
                        height += 1 + (raceTicks & 3) << 8;
                    } else {
                        height += 5 - (raceTicks & 3) << 8;
                    }
                }
                drawTrackItem(side, height, distance, sprite);
            }

            if (source == 1) {
                objI++;
                continue;
            }
            signI--;
        }

        /* draw the remaining objects */

        for (; objI < CARS_MAX && objectData[drawOrder[objI] * CAR_STRIDE + CAR_POS] != Integer.MIN_VALUE; objI++) {
            int sprite = objectData[drawOrder[objI] * CAR_STRIDE + CAR_INDEX];
            if (sprite <= 3) {
                drawObject(drawOrder[objI]);
            } else {
                int position = objectData[drawOrder[objI] * CAR_STRIDE + CAR_POS];
                drawTrackItem(objectData[drawOrder[objI] * CAR_STRIDE + CAR_X],
                                objectData[drawOrder[objI] * CAR_STRIDE + CAR_Y],
                                position,
                                sprite);
            }
        }
    }


    /**
     * Projects a billboard at lateral x, height y and lap position onto the screen, using the same
     * depth and curve formulas as paint's road scan. It draws a ground sprite when the billboard
     * is raised and then the sprite at one of seven sizes.
     */
    public void drawTrackItem(int x, int y, int position, int sprite) {
        // Depth ahead of the camera in units, wrapped so that positions across the lap end count
        // as ahead.
        int distX = position - cameraPos >> 8;
        if (distX < 0) {
            distX += curves.length << 8;
        }

        // The road scan stops short of depth 96, so anything that far is not drawn.
        if (distX >= 96) {
            return;
        }

        // One size step per 13 units, clamped to 0..6, is added to the sprite index; for example,
        // 40 units ahead gives 3.
        int sizeStep = distX / 13;

        if (sizeStep < 0) {
            sizeStep = 0;
        } else if (sizeStep > 6) {
            sizeStep = 6;
        }

        int segment = (position >> 16) % curves.length;

        /* ground line and sprite line in perspective */
        int groundY = 128 - distX * 190 / (distX + 512);
        // groundY puts distance 0 on row 128 and 95 on row 99. The height above it shrinks linearly to
        // zero at distance 112, to half at 56.
        int spriteY = groundY - ((y >> 8) - (y >> 8) * distX / 112);

        int screenX = x >> 8;
        int curveOffset;

        /* road curve offset */
        if (distX < segmentLeft) {
            // Offset grows with the square of distance using this segment's curvature. Past segmentLeft
            // it continues from segmentOffset with slope segmentSlope.
            curveOffset = (distX + 1) * (distX * curves[segment]) / 2;
        } else {
            curveOffset = (distX + 1 - segmentLeft) * ((distX - segmentLeft) * curves[segment]) / 2 + segmentOffset + segmentSlope * (distX - segmentLeft);
        }

        // Screen x is the center 64, less the camera side, plus the curve offset in pixels (>>
        // 10), plus the lateral shrunk with depth to zero at 112 units.
        x = 64 - (cameraSide >> 8) + (curveOffset >> 10) + (screenX - screenX * distX / 112);

        // The ground sprite shows only when the billboard is off the ground.
        if (groundY != spriteY) {
            drawSprite(x, groundY, 16 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
        }

        // Negative sprite indices step down by size instead of up.
        if (sprite < 0) {
            drawSprite(x, spriteY, sprite - sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
        } else {
            drawSprite(x, spriteY, sprite + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
        }
    }


    /*
     * draws an object (vehicle) on screen
     */
    public void drawObject(int objI) {
        // Draws object objI. Crashed cars without bit 8 show a short crash animation; near cars
        // get the detailed build of shadow, body, pose and effect overlays; farther ones get
        // single size frames; spun cars get a jittering effect on top.
        int baseI = objI * CAR_STRIDE;
        // Reappearing cars are skipped on odd frames, so they blink.
        if ((objectData[baseI + CAR_UIF] & UIF_BLACK_OUT) != 0 && (raceTicks & 1) != 0) {
            return;
        }

        int distX = objectData[baseI + CAR_POS] - cameraPos >> 8;
        if (distX < 0) {
            distX += curves.length << 8;
        }

        if (distX >= 96) {
            return;
        }

        int sizeStep = distX / 13;
        // Cars use one size step less than billboards, so the nearest band gives -1 before
        // clamping.
        sizeStep--;

        // During a countdown, cars other than its owner are drawn 3 steps smaller, switching
        // between the two sizes on alternate frames in the first and last 10 frames.
        if (countdown != 0 && (objectData[baseI + CAR_UIF] & 0x800) == 0
                && (60 - countdown > 10 && countdown > 10 || (raceTicks & 1) == 0)) {
            sizeStep += 3;
        }

        if (sizeStep < 0) {
            sizeStep = 0;
        } else if (sizeStep > 6) {
            sizeStep = 6;
        }

        int segment = (objectData[baseI + CAR_POS] >> 16) % curves.length;

        /* ground line and body line in perspective */
        int groundY = 128 - distX * 190 / (distX + 512);
        int spriteY = groundY - ((objectData[baseI + CAR_Y] >> 8) - (objectData[baseI + CAR_Y] >> 8) * distX / 112);

        int carX = objectData[baseI + CAR_X] >> 8;
        int curveOffset;

        /* road curve offset */
        if (distX < segmentLeft) {
            curveOffset = (distX + 1) * (distX * curves[segment]) / 2;
        } else {
            curveOffset = (distX + 1 - segmentLeft) * ((distX - segmentLeft) * curves[segment]) / 2 + segmentOffset + segmentSlope * (distX - segmentLeft);
        }

        int x = 64 - (cameraSide >> 8) + (curveOffset >> 10) + (carX - carX * distX / 112);

        // field 10 counts crash frames, with two frames per image, so the three images cover the
        // first six frames. Style 0x18 of segmentFlags[0] uses a different image set.
        if ((objectData[baseI + CAR_UIF] & 4) != 0 && (objectData[baseI + CAR_UIF] & 8) == 0) {
            /* crash animation */
            int frame = objectData[baseI + CAR_TIMER] >> 1;
            if ((segmentFlags[0] & 0x18) == 24) {
                if (frame < 3) {
                    drawSprite(x, groundY, 151 + frame, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
                }
            } else if (frame < 3) {
                drawSprite(x, groundY, 148 + frame, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
            }
            return;
        }

        // sizeStep is 0 in this branch, so the sizeStep terms below add nothing.
        if (sizeStep < 1) {
            // The steer pose is (field 7 >> 8) + 1 >> 1, clamped to -2..2; for example, field 7 of
            // 768 gives (3 + 1) >> 1 = 2. The body sprite kind * 11 + 25 + pose then picks one of
            // the five poses from 23 + kind * 11.
            int steerFrame = (objectData[baseI + CAR_STEER] >> 8) + 1 >> 1;
            if (steerFrame < -2) {
                steerFrame = -2;
            }
            if (steerFrame > 2) {
                steerFrame = 2;
            }

            int deltaY;

            // On the ground the body jitters by -1, 0 or 1 pixel once speed >> 9 is nonzero, and
            // the body's base moves too when off road (bit 2). In the air it tilts one pixel by
            // the sign of vertical speed.
            if (objectData[baseI + CAR_Y] == 0) {
                /* shake on the ground depending on speed */
                deltaY = objectData[baseI + CAR_SPEED] >> 9;
                if (deltaY != 0) {
                    if ((objectData[baseI + CAR_UIF] & 2) != 0) {
                        spriteY += random.nextInt() % deltaY % 2;
                    }
                    deltaY = random.nextInt() % deltaY % 2;
                }
            } else if (objectData[baseI + CAR_DY] > 0) {
                deltaY = 1;
            } else {
                deltaY = -1;
            }

            /* draw shadow */
            drawSprite(x, groundY, 16 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);

            // The body's underside shifts with the steer, up to 5 pixels either way.
            int bottomShift = objectData[baseI + CAR_STEER] >> 8;
            if (bottomShift > 5) {
                bottomShift = 5;
            }
            if (bottomShift < -5) {
                bottomShift = -5;
            }

            /* draw bottom of body */
            drawSprite(x + bottomShift, spriteY, 11 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);

            /* draw rest of body */
            drawSprite(x, spriteY + deltaY, objectData[baseI + CAR_INDEX] * 11 + 23 + 2 + steerFrame + sizeStep * 5, 0,
                        screenGraphics, bufferGraphics, WIDTH, HEIGHT);

            // The zip overlay replaces the normal overlay, blinking in the first and last 10 of
            // its 80 frames.
            if ((objectData[baseI + CAR_UIF] & UIF_ZIP) != 0
                    && (80 - objectData[baseI + CAR_ZIP_TIMER] > 10 && objectData[baseI + CAR_ZIP_TIMER] > 10 || (raceTicks & 1) == 0)) {
                drawSprite(x, spriteY, 67 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
            } else {
                drawSprite(x, spriteY, 1 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
            }

            /* blink faster the closer the speed is to the maximum */
            if (objectData[baseI + CAR_SPEED] != 0) {
                int timer = maxSpeeds[objectData[baseI + CAR_INDEX]] - objectData[baseI + CAR_SPEED] >> 8;
                if (timer < 1) {
                    timer = 1;
                }
                if ((raceTicks / timer & 1) != 0) {
                    drawSprite(x, spriteY, 0 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
                }
            }

            // Skid sprites come from the set chosen by the steer's sign and cycle over three
            // frames.
            if ((objectData[baseI + CAR_UIF] & 1) != 0) {
                if (objectData[baseI + CAR_STEER] > 0) {
                    drawSprite(x, spriteY, 8 + sizeStep + raceTicks % 3, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
                } else {
                    drawSprite(x, spriteY, 12 + sizeStep + raceTicks % 3, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
                }
            }

            // Off-road sprites alternate between the two sets every two frames, blinking like
            // sprite 0.
            if ((objectData[baseI + CAR_UIF] & 2) != 0 && objectData[baseI + CAR_SPEED] != 0) {
                int timer = maxSpeeds[objectData[baseI + CAR_INDEX]] - objectData[baseI + CAR_SPEED] >> 8;
                if (timer < 1) {
                    timer = 1;
                }
                if ((raceTicks / timer & 1) != 0) {
                    if ((raceTicks & 2) != 2) {
                        drawSprite(x, spriteY, 8 + sizeStep + raceTicks % 3, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
                    } else {
                        drawSprite(x, spriteY, 12 + sizeStep + raceTicks % 3, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
                    }
                }
            }

            // 0x6404 masks bits 16384, 8192, 1024 and 4, so this shows only a boost on a car that
            // is not crashed, held or reappearing.
            if ((objectData[baseI + CAR_UIF] & 0x6404) == 1024 && (raceTicks & 1) == 0) {
                drawSprite(x, spriteY, 15 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
            }
        } else {
            // Far cars are drawn as just a shadow, one body frame and an overlay.
            drawSprite(x, groundY, 16 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
            // sizeStep 1..6 picks frames 28..33 of the block.
            drawSprite(x, spriteY, objectData[baseI + CAR_INDEX] * 11 + 23 + 5 - 1 + sizeStep, 0,
                        screenGraphics, bufferGraphics, WIDTH, HEIGHT);

            if ((objectData[baseI + CAR_UIF] & UIF_ZIP) != 0) {
                drawSprite(x, spriteY, 67 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
            } else {
                drawSprite(x, spriteY, 1 + sizeStep, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
            }

            // The boost marker is drawn only in the three nearest far sizes, on even frames.
            if ((objectData[baseI + CAR_UIF] & 0x200) != 0 && sizeStep < 3 && (raceTicks & 1) == 0) {
                drawSprite(x, spriteY, 15, 0, screenGraphics, bufferGraphics, WIDTH, HEIGHT);
            }
        }

        // Spun cars (bits 4 and 8) get an effect sprite from 141 up, capped at 147, at a random
        // offset. It draws from raceRandom, so drawing also advances the race's random sequence.
        if ((objectData[baseI + CAR_UIF] & 4) != 0 && (objectData[baseI + CAR_UIF] & 8) != 0) {
            int which = 141 + sizeStep + (raceTicks & 1);
            if (which > 147) {
                which = 147;
            }

            drawSprite(x + raceRandom.nextInt() % 12,
                        spriteY + raceRandom.nextInt() % 5,
                        which,
                        0,
                        screenGraphics,
                        bufferGraphics, WIDTH, HEIGHT);
        }
    }


    /** Bit 0, 1 and 2 are set when the records S0, S1 and S2 hold their expected length. */
    public int validRecordMask()
    {
        int v = 0;

        // Each record holds its own length in its first four bytes, so the header of 0 that a
        // failed save writes fails these checks.
        byte[] b = loadRecord( "S0", 0 );
        if ( b != null && readInt( b, 0 ) == 9 )
        {
            v |= 1;
        }

        b = loadRecord( "S1", 0 );
        if ( b != null && readInt( b, 0 ) == 487 )
        {
            v |= 2;
        }

        b = loadRecord( "S2", 0 );

        if ( b != null && readInt( b, 0 ) == 32 )
        {
            v |= 4;
        }

        return v;
    }


    public void saveSettings()
    {
        // Record S0 is 9 bytes: the length header at 0 and one byte each for difficulty, vibraEnabled,
        // mode, soundLevel and language at 4 to 8.
        byte[] b = new byte[9];

        b[4] = ( byte ) difficulty;
        b[7] = ( byte ) soundLevel;
        b[6] = ( byte ) mode;
        b[5] = ( byte ) vibraEnabled;
        b[8] = language;

        writeInt( 9, b, 0 );

        // on a failed write only an empty header is stored, so the record reads as invalid
        if ( saveRecord( "S0", 0, 9, b ) != 9 )
        {
            writeInt( 0, b, 0 );

            saveRecord( "S0", 0, 4, b );
        }
    }


    public void loadSettings()
    {
        // A missing record, or one whose header does not match, gives the defaults. language is
        // left unchanged in that case.
        byte[] b = loadRecord( "S0", 0 );

        if ( b == null || ( validRecordMask() & 1 ) == 0 )
        {
            difficulty = 1;
            soundLevel = 1;
            mode = 1;
            vibraEnabled = 0;

            return;
        }

        difficulty = b[4];
        soundLevel = b[7];
        mode = b[6];
        vibraEnabled = b[5];
        language = b[8];
    }


    public void saveProgress()
    {
        // Record S1 is 487 bytes: a length header at 0, playerName at 4 to 6, 60 bestTimes ints at
        // 7 to 246, 60 × 3 bestNames chars at 247 to 426 and 60 bestDrivers bytes at 427 to 486.
        byte[] b = new byte[487];

        for ( int i = 0; i < 3; ++i )
        {
            b[4 + i] = ( byte ) playerName[i];
        }
        for ( int i = 0, k = 0; i < 12; ++i ) {
            for ( int j = 0; j < 5; ++j, ++k ) {
                // Times are laid out track by track: track i row j sits at 7 + (i * 5 + j) * 4;
                // for example, track 2 row 1 sits at 51.
                writeInt( bestTimes[i][j], b, 7 + j * 4 + i * 4 * 5 );
                // k counts rows across all tracks, i * 5 + j, for the driver and name blocks.
                b[427 + k] = bestDrivers[i][j];
                for ( int ch = 0; ch < 3; ++ch ) {
                    // Each name char is stored as its low byte only.
                    b[247 + k * 3 + ch] = ( byte ) bestNames[i][j][ch];
                }
            }
        }

        writeInt( 487, b, 0 );

        if ( saveRecord( "S1", 0, 487, b ) != 487 )
        {
            writeInt( 0, b, 0 );

            saveRecord( "S1", 0, 4, b );
        }
    }


    public void loadProgress()
    {
        byte[] b = loadRecord( "S1", 0 );

        // On an invalid record every table row is emptied. A time of -1 marks a free row, and the
        // best-time screens stop at the first one. playerName keeps its current value.
        if ( b == null || ( validRecordMask() & 2 ) == 0 )
        {
            for ( int i = 0; i < 12; ++i )
            {
                for ( int j = 0; j < 5; ++j )
                {
                    bestTimes[i][j] = -1;
                    bestDrivers[i][j] = 0;

                    for ( int ch = 0; ch < 3; ++ch )
                    {
                        bestNames[i][j][ch] = ( char ) 0;
                    }
                }
            }

            return;
        }

        for ( int i = 0; i < 3; ++i )
        {
            playerName[i] = ( char ) b[4 + i];
        }

        for ( int i = 0, k = 0; i < 12; ++i )
        {
            for ( int j = 0; j < 5; ++j, ++k )
            {
                // The same offsets as saveProgress, so the two methods must change together.
                bestTimes[i][j] = readInt( b, 7 + j * 4 + i * 4 * 5 );
                bestDrivers[i][j] = b[427 + k];

                for ( int ch = 0; ch < 3; ++ch )
                {
                    bestNames[i][j][ch] = ( char ) b[247 + k * 3 + ch];
                }
            }
        }
    }


    public void saveOptions()
    {
        // Record S2 is 32 bytes: header at 0, cup, cupRacesDone and driver at 4 to 6, four
        // cupPoints ints at 7 to 22, four standings at 23 to 26, unlockedTracks at 27 to 30 and unlockedCups
        // at 31.
        byte[] b = new byte[32];

        b[4] = ( byte ) cup;
        b[5] = ( byte ) cupRacesDone;
        b[6] = ( byte ) driver;

        for ( int i = 0; i < 4; ++i )
        {
            // Points are four-byte ints, while standings fit one byte each.
            writeInt( cupPoints[i], b, 7 + i * 4 );
            b[23 + i] = ( byte ) standings[i];
        }

        writeInt( unlockedTracks, b, 27 );
        b[31] = ( byte ) unlockedCups;

        writeInt( 32, b, 0 );

        if ( saveRecord( "S2", 0, 32, b ) != 32 )
        {
            writeInt( 0, b, 0 );

            saveRecord( "S2", 0, 4, b );
        }
    }


    public void loadOptions()
    {
        byte[] b = loadRecord( "S2", 0 );

        // An invalid record leaves unlockedTracks and unlockedCups at their current values.
        if ( b == null || ( validRecordMask() & 4 ) == 0 )
        {
            cup = 0;
            cupRacesDone = 0;
            driver = 0;

            for ( int i = 0; i < 4; ++i )
            {
                cupPoints[i] = 0;
                standings[i] = i;
            }
        }
        else
        {
            cup = b[4];
            cupRacesDone = b[5];
            driver = b[6];

            for ( int i = 0; i < 4; ++i )
            {
                cupPoints[i] = readInt( b, 7 + i * 4 );
                standings[i] = b[23 + i];
            }

            unlockedTracks = readInt( b, 27 );
            unlockedCups = b[31];
        }

        // Clearing pointsPending keeps the standings screen from awarding points again for a race
        // that was already counted.
        pointsPending = 0;
    }


    public void clearImages()
    {
        // 15 is the length of slotImages, the largest number of slots a screen uses.
        for ( int i = 0; i < 15; ++i )
        {
            slotImages[i] = null;
        }

        releaseResources();
        System.gc();
    }


    /**
     * Renders strings[index] into a boxed image for menu slot slot and records its resting place,
     * size and slide-in start; returns the box height. The text is measured first with null
     * graphics, and the box width comes from textWidth, read after that call.
     */
    public int drawItem( Graphics g, int index, int slot, int y, int extra1, int extra2, int fillColor, int align, int width )
    {
        int textAnchor = 17;
        int fontFace = 0;
        int fontStyle = 0;
        int fontSize = 8;
        int lineHeight = 11;

        // called without graphics to get the text height; the box is rounded up to a multiple of 8
        int textHeight = drawWrappedText( strings[index], null, 64, 0, textAnchor, fontFace, fontStyle, fontSize, lineHeight, width, -1, 0, 0 ) + 1;
        int boxHeight = textHeight + 7;
        // Adding 7 and clearing the low three bits rounds the text height up to a multiple of 8;
        // for example, text 23 gives 30 >> 3 << 3 = 24. The width gets 6 pixels of padding and is
        // rounded the same way, so 37 becomes 48.
        boxHeight = ( boxHeight >> 3 ) << 3;

        int paddedWidth = textWidth + 6 + 0x7;
        int boxWidth = ( paddedWidth >> 3 ) << 3;

        if ( align == 0 )
        {
            // align picks the alignment: 0 puts the left edge at 15, 2 puts the right edge at
            // 113, and anything else centers the box within width with a 5-pixel margin, e.g.
            // width 118 and a 48-wide box give x = 40.
            slotPos[slot << 1] = 15;
        }
        else if ( align == 2 )
        {
            slotPos[slot << 1] = 118 - boxWidth - 5;
        }
        else
        {
            // The y given by the caller is kept; updateMenu may later shift it to center the list.
            slotPos[slot << 1] = 5 + ( ( width - boxWidth ) >> 1 );
        }
        slotPos[ ( slot << 1 ) + 1 ] = y;

        int hPadding = 1;

        slotImages[slot] = createImage( slotImages[slot], boxWidth, boxHeight );
        Graphics g2 = slotImages[slot].getGraphics();

        g2.setColor( fillColor );
        g2.fillRect( 0, 0, slotImages[slot].getWidth(), slotImages[slot].getHeight() );
        g2.setColor( 0 );
        g2.drawRect( 0, 0, slotImages[slot].getWidth() - 1, slotImages[slot].getHeight() - 1 );
        // The text is centered in the box at half its width, vertically centered with a one-pixel
        // pad.
        drawWrappedText( strings[index], g2, slotImages[slot].getWidth() >> 1, ( ( boxHeight - ( textHeight + 2 ) ) >> 1 ) + hPadding, 17, 0, 0, 8, 11, width, -1, 1, 0 );

        // start position of the slide-in animation, off screen on the side given by slideSide
        slideFrom[ ( slot << 1 )] = slotPos[slot << 1];
        slideFrom[ ( slot << 1 ) + 1] = slotPos[ ( slot << 1 ) + 1];

        // slideSide 3 starts right of the content, 2 one box width off the left, 0 one box height
        // above the top and 1 at y 113, the bottom of the content area.
        if ( slideSide == 3 )
        {
            slideFrom[ ( slot << 1 )] = 10 + width;
        }
        else if ( slideSide == 2 )
        {
            slideFrom[ ( slot << 1 )] = -boxWidth;
        }
        else if ( slideSide == 0 )
        {
            slideFrom[ ( slot << 1 ) + 1] = -boxHeight;
        }
        else if ( slideSide == 1 )
        {
            slideFrom[ ( slot << 1 ) + 1] =  113;
        }

        slotSizes[ ( slot << 1 )] = boxWidth;
        slotSizes[ ( slot << 1 ) + 1] = boxHeight;
        return boxHeight;
    }


    /**
     * Draws a slot at its animated position. On slide-in it moves from slideFrom to slotPos as
     * animStep goes 0 to 10; on slide-out it moves back in 5 steps; otherwise it sits still. For
     * example, from x -48 to 40, animStep 5 gives -4.
     */
    public void drawSlot( int slot, boolean highlight )
    {
        int x = slotPos[ slot << 1];
        int y = slotPos[ ( slot << 1 ) + 1];

        if ( transition == 0 )
        {
            x = slideFrom[ slot << 1] + animStep * ( x - slideFrom[ slot << 1] ) / 10;
            y = slideFrom[ ( slot << 1 ) + 1] + animStep * ( y - slideFrom[ ( slot << 1 ) + 1] ) / 10;

        }
        else if ( transition == 2 )
        {
            x += animStep * ( slideFrom[ ( slot << 1 )] - x ) / 5;
            y += animStep * ( slideFrom[ ( slot << 1 ) + 1] - y ) / 5;
        }

        if ( highlight && slot == menuSelection )
        {
            // the selected item jitters by a pixel
            x += random.nextInt() % 2;
            y += random.nextInt() % 2;
        }

        // scrollY is applied only when drawing, so drawnPos stays in unscrolled coordinates.
        screenGraphics.drawImage( slotImages[slot], x, y + scrollY, 0 );
        drawnPos[ slot << 1] = x;
        drawnPos[ ( slot << 1 ) + 1] = y;
    }


    /**
     * Builds the menu one item per call (returning 128 until all items exist), then draws it.
     * Returns the selection on fire, the selection | 0x80 while browsing, -1 on back and 0 while scrolling text.
     */
    public int updateMenu( Graphics g, int firstString, int itemCount, int extra1, int extra2, int fillColor, int align )
    {
        // While entered is 0, one item is built per call, each placed 2 pixels below the one
        // before, so a menu appears over several frames.
        if ( entered == 0 )
        {
            // Old images are dropped only on the screen's first frame, because later calls are
            // still adding items.
            if ( frameTick == 0 )
            {
                for ( int i = 0; i < 15; ++i )
                {
                    slotImages[i] = null;
                }
            }

            System.gc();

            int startY = contentTop;
            if ( slotCount != 0 )
            {
                startY = slotPos[ 1 + ( ( slotCount - 1 ) << 1 )] + slotSizes[ 1 + ( ( slotCount - 1 ) << 1 )] + 2;
            }

            // The remembered selection is restored on every build call.
            menuSelection = screenChoices[screen];
            drawItem( g, firstString + slotCount, slotCount, startY, extra1, extra2, fillColor, align, 118 );
            scrollY = 0;
            scrollTarget = 0;
            slotCount++;

            if ( slotCount != itemCount )
            {
                // 128 tells the caller the menu is still being built; it carries no selection.
                return 128;
            }

            int bottomY = 108;

            // center the items vertically when they do not fill the screen
            if ( slotPos[ 1 + ( ( slotCount - 1 ) << 1 )] + slotSizes[ 1 + ( ( slotCount - 1 ) << 1 )] < bottomY )
            {
                // Example: items from y 10 to 80 with contentTop 10 leave 108 - 10 - 70 = 28 free
                // pixels, so every item moves down 14.
                int freeSpace = bottomY - contentTop - ( slotPos[ 1 + ( ( slotCount - 1 ) << 1 )] + slotSizes[ 1 + ( ( slotCount - 1 ) << 1 )] - slotPos[1] );

                for ( int i = 0; i < slotCount; ++i )
                {
                    slotPos[ 1 + ( i << 1 )] += freeSpace >> 1;

                    // Only horizontal slides start on screen vertically; for slideSide 0 and 1 the
                    // start y is off screen and must stay there.
                    if ( slideSide == 2 || slideSide == 3 )
                    {
                        slideFrom[ 1 + ( i << 1 )] += freeSpace >> 1;
                    }
                }
            }
            // The last item is built: slide-in starts from animStep 0.
            entered = 1;
            animStep = 0;
        }

        // Only after the slide-in is the view scrolled, so that the selected item stays in sight.
        if ( transition == 1 )
        {
            if ( menuSelection != -1 )
            {
                scrollTarget = 0;
                // The selected item's bottom is kept at or above y 108 by scrolling up by the
                // overflow; for example, a bottom at 130 sets scrollTarget to -22.
                if ( slotPos[ ( menuSelection << 1 ) + 1] + slotSizes[ ( menuSelection << 1 ) + 1] > 108 )
                {
                    scrollTarget = 108 -
                    ( slotPos[ ( menuSelection << 1 ) + 1] + slotSizes[ ( menuSelection << 1 ) + 1] );
                }
            }

            int scrollGap = scrollY - scrollTarget;

            if ( scrollGap != 0 )
            {
                // Moves half the remaining distance each frame, e.g. scrollY 0 toward scrollTarget -20
                // gives -10, then -15.
                scrollY -= scrollGap >> 1;
            }
        }

        for ( int slot = 0; slot < slotCount; ++slot )
        {
            drawSlot( slot, true );
        }

        // -1 comes from screenChoices; screens 20 and 4 set it to show scrollable text with no
        // selection.
        if ( menuSelection != -1 )
        {
            if ( ( newKeys & 0x80 ) != 0 )
            {
                return -1;
            }

            // Bit 8 is down and bit 4 is up; the selection wraps at both ends of the itemCount items.
            if ( ( newKeys & 8 ) != 0 )
            {
                menuSelection++;
            }
            else if ( ( newKeys & 4 ) != 0 )
            {
                menuSelection--;
            }
            else if ( ( newKeys & 0x10 ) != 0 )
            {
                return menuSelection;
            }

            if ( menuSelection < 0 )
            {
                menuSelection = itemCount - 1;
            }
            else if ( menuSelection == itemCount )
            {
                menuSelection = 0;
            }

            // Browsing returns bit 0x80 with the selection. -1 also has that bit set, so callers
            // test for -1 before testing the bit.
            return 0x80 | menuSelection;
        }

        // Text mode: a press scrolls 8 pixels, holding scrolls 2 per frame, and any other key
        // leaves.
        if ( ( newKeys & 4 ) != 0 )
        {
            scrollTarget += 8;
        }
        else if ( ( newKeys & 8 ) != 0 )
        {
            scrollTarget -= 8;
        }
        else if ( ( keys & 4 ) != 0 )
        {
            scrollTarget += 2;
        }
        else if ( ( keys & 8 ) != 0 )
        {
            scrollTarget -= 2;
        }
        else if ( newKeys != 0 )
        {
            return -1;
        }

        // The scroll limits apply only when the first item is taller than the space below
        // contentTop: its bottom may rise to 108, and its top may not go below 0.
        if ( slotSizes[1] > ( 113 ) - contentTop )
        {
            if ( scrollTarget + slotPos[1] + slotSizes[1] + 5 < 113 )
            {
                scrollTarget = 108 -
                slotPos[1] - slotSizes[1];
            }

            if ( scrollTarget > 0 )
            {
                scrollTarget = 0;
            }
        }
        else
        {
            scrollTarget = 0;
        }

        return 0;
    }


    /**
     * Edits a fixed-length text with the keypad.
     * Returns 1 to accept, -1 to cancel, 0 after a change and 128 otherwise.
     */
    public int handleTextInput( char[] initial, int length )
    {
        // The first frame copies the initial text and puts the cursor on the first char; it
        // returns 0 so the caller draws the text.
        if ( frameTick == 0 )
        {
            editPos = 0;
            editBuffer = new StringBuffer().append( initial );

            return 0;
        }

        if ( newKeys == 0 )
        {
            // after a pause the cursor moves on to the next character
            if ( ( frameTick - editKeyTick ) > 15 && editPos < length - 1 )
            {
                if ( lastEditKey != 0 )
                {
                    lastEditKey = 0;
                    charIndex = 0;
                    editPos++;
                }
            }
        }
        else
        {
            if ( lastKeyCode >= '0' && lastKeyCode <= '9' )
            {
                // strings entries 65 to 74 hold the letters for keys 0 to 9.
                StringBuffer digitChars = strings[65 + ( lastKeyCode - '0' )];

                // A different digit key first moves past the letter just entered, then starts that
                // key's list from charIndex 0.
                if ( lastEditKey != lastKeyCode )
                {
                    if ( lastEditKey != 0 && editPos < length - 1 )
                    {
                        editPos++;
                    }

                    charIndex = 0;
                    lastEditKey = lastKeyCode;
                    editKeyTick = frameTick;
                }

                // Taking charIndex modulo the list length keeps any value within the key's
                // letters.
                editBuffer.setCharAt( editPos, digitChars.charAt( charIndex % digitChars.length() ) );

                return 0;
            }
            else
            {
                lastEditKey = 0;

                // Of the other keys, pound cancels and star accepts. Among device codes, -5, -10
                // and -6 accept, -7 cancels, -3 and -4 move the cursor, -1 and -2 step through
                // charset, and anything else returns 128.
                if ( lastKeyCode == Canvas.KEY_POUND )
                {
                    return - 1;
                }

                if ( lastKeyCode == Canvas.KEY_STAR )
                {
                    return 1;
                }

                if ( lastKeyCode == - 5 )
                {
                    return 1;
                }

                if ( lastKeyCode == - 10 )
                {
                    return 1;
                }

                // charset is the list of characters the step keys cycle through.
                String charset = strings[64].toString();

                if ( lastKeyCode == - 6 )
                {
                    return 1;
                }

                if ( lastKeyCode == - 7 )
                {
                    return - 1;
                }

                if ( editPos > 0 && lastKeyCode == - 3 )
                {
                    --editPos;
                }

                if ( editPos < length - 1 && lastKeyCode == - 4 )
                {
                    editPos++;
                }

                if ( lastKeyCode != - 1 && lastKeyCode != - 2 )
                {
                    return 128;
                }

                // up and down step through the allowed characters
                int charPos = charset.indexOf( editBuffer.charAt( editPos ) );

                charPos++;

                if ( lastKeyCode == - 2 )
                {
                    charPos -= 2;
                }

                if ( charPos >= charset.length() )
                {
                    charPos = 0;
                }

                if ( charPos < 0 )
                {
                    charPos = charset.length() - 1;
                }

                editBuffer.setCharAt( editPos, charset.charAt( charPos ) );

                return 0;
            }

        }

        return 128;
    }


    public GameCanvas( MainMidlet holder )
    {
        this.holder = holder;
    }


    /**
     * Silences both sound channels and vibration, and sets paused, so the next race frame switches
     * to the pause screen 9.
     */
    public void hideNotify()
    {
        setSoundGain( 0, 0 );
        setSoundGain( 1, 0 );

        stopSound( 0 );
        stopSound( 1 );

        stopVibra();

        paused = true;
    }


    public void showNotify()
    {
    }


    /**
     * Loads sounds, language names, strings and menu sprites and allocates the menu, road-row and
     * best-time arrays. paint and the menus index all of these, so this runs first; it finishes by
     * setting holder.state to 0.
     */
    public void loadResources()
    {
        initSounds( 2, 5 );

        try
        {
            int soundBufferIndex = 0;
            InputStream soundStream = this.getClass().getResourceAsStream( "sb" );
            // The five sounds sit back to back in resource sb and are read in order from one
            // stream.
            loadSound( soundBufferIndex++, soundStream, 213 );
            loadSound( soundBufferIndex++, soundStream, 19 );
            loadSound( soundBufferIndex++, soundStream, 22 );
            loadSound( soundBufferIndex++, soundStream, 33 );
            loadSound( soundBufferIndex++, soundStream, 34 );

            soundStream.close();
        }
        catch ( IOException ioexception )
        {
        }

        pressQueue = new int[16];
        releaseQueue = new int[16];
        resetKeyQueues();

        try
        {
            int i;
            InputStream stream = getClass().getResourceAsStream( "Data.dat" );

            // skip the zero-terminated strings that precede the language names
            for ( int a = 0; a < 5; ++a )
            {
                // Each language block has 76 strings (18 + 5 + 2 + 22 + 29), and five blocks are
                // skipped to reach the names.
                for ( int b = 0; b < 18 + 5 + 2 + 22 + 29; ++b )
                {
                    for ( i = stream.read(); i != 0; i = stream.read() )
                    {
                    }
                }
            }

            languageNames = new StringBuffer[5];

            for ( int a = 0; a < 5; ++a )
            {
                languageNames[a] = new StringBuffer();

                for ( i = stream.read(); i != 0; i = stream.read() )
                {
                    languageNames[a].append( ( char ) i );
                }
            }

            stream.close();
        }
        catch ( IOException ioexception )
        {
        }

        // The first character of the language application property, read as a digit, picks the
        // starting language.
        loadStrings( holder.getAppProperty( "Kaolink-Language" ).charAt( 0 ) - 48 );

        // This is the menu sprite set. paint loads the race set on entering a race and loads this
        // one again on return.
        loadSpriteData( "Data.dat", "", 6053 );

        screenChoices = new int[32];

        slotPos = new int[30];
        slideFrom = new int[30];
        drawnPos = new int[30];
        slotSizes = new int[30];
        slotImages = new Image[15];

        barValues = new int[3];
        rowDrivers = new byte[5];
        // Bits 0 to 2 unlock tracks 0 to 2 at the start.
        unlockedTracks = 7;

        playerName = new char[3];
        bestDrivers = new byte[12][5];
        bestNames = new char[12][5][3];
        bestTimes = new int[12][5];

        for ( int a = 0; a < 3; ++a )
        {
            playerName[a] = '.';
        }

        cupPoints = new int[4];
        standings = new int[4];
        driver = 0;
        track = 0;

        // Runs after the arrays above exist; loadProgress and loadOptions write into playerName,
        // bestDrivers, bestNames, bestTimes, cupPoints and standings, so they need these too.
        loadSettings();

        // 129 entries, because scan depth 0 maps to row 128, one past the last screen row.
        lineX = new int[129];
        lineWidth = new int[129];
        rowDepth = new int[129];
        // random is reseeded for each sign block in renderScene, while race rolls draw from
        // raceRandom, so sign placement does not disturb them.
        random = new Random();
        raceRandom = new Random();
        holder.state = 0;
    }


    /**
     * Runs one frame. The race uses a 100 ms frame and the menus use 66 ms, so in the race raceTicks
     * advances once per tenth of a second.
     */
    public void paint(Graphics graphics) {
        frameTick++;
        // After hideNotify, a race in progress goes to the pause screen. frameTick restarts either
        // way, so the current screen runs its first-frame setup again.
        if (paused) {
            if (screen == 0) {
                screen = nextScreen = 9;
            }
            frameTick = 0;
        }

        paused = false;


        screenGraphics = graphics;
        bufferGraphics = graphics;

        // On a screen change the key queues are reset and frameTick restarts, so each screen can
        // do its setup on frameTick 0.
        if (shownScreen != screen) {
            resetKeyQueues();
            previousScreen = shownScreen;
            shownScreen = screen;
            frameTick = 0;
        }
        if (screen == 0) {
            latchKeys();
        } else {
            consumeKeys();
        }
        if (screen == 0) {
            // The back key bit (0x80) pauses the race.
            if ((newKeys & 0x80) != 0) {
                screen = nextScreen = 9;
            }

            holder.frameDelay = 100L;
            // Order matters, because each slot collides only with lower slots already moved this
            // frame. Slot 0 follows the keys until finished or extraFlags hands it to the AI.
            updateObject(0, finished | extraFlags);
            updateObject(1, 1);
            updateObject(2, 1);
            updateObject(3, 1);
            updateObjects();

            // When the countdown ends, every racer loses the ownership bit.
            if (countdown != 0) {
                countdown--;
                if (countdown == 0) {
                    for (int slot = 0; slot < 4; slot++) {
                        objectData[slot * 19 + 9] &= ~0x800;
                    }
                }
            }
            // The camera aims 5120 units (20 << 8) behind the followed car, wrapped into one lap
            // of curves.length << 16 units.
            int pos = objectData[playerSlot * 19 + 3] - 5120;
            if (pos < 0) {
                pos += curves.length << 16;
            }
            int dist = pos - cameraPos;
            if (dist < 0) {
                dist += curves.length << 16;
            }
            // Camera lag: when the camera is more than one frame of top speed behind the target,
            // and less than 24576, it closes only a quarter of the excess. For example, top speed
            // 2560 and gap 10000 move it 2560 + 1860 = 4420 this frame.
            if (dist > maxSpeeds[objectData[playerSlot * 19 + 0]] && dist < 384 * 256 / 4) {
                pos = cameraPos + maxSpeeds[objectData[playerSlot * 19 + 0]] + (dist - maxSpeeds[objectData[playerSlot * 19 + 0]]) / 4;
            }
            int dv = objectData[playerSlot * 19 + 1] - cameraSide;
            cameraSide += dv / 4;

            cameraPos = (pos + (curves.length << 16)) % (curves.length << 16);

            playerSpeed = objectData[playerSlot * 19 + 6];
            // The scan step grows with speed, 1 + (speed >> 8) / 7; for example, speed 3584 gives
            // 3. The bands from depths 24, 36 and 48 double it each time.
            int step = 1 + (playerSpeed >> 8) / 7;
            int step2 = step << 1;
            int step4 = step << 2;
            int step8 = step << 3;

            int clearIdx = 0;
            // Rows are cleared so that the gaps left by the stepped scan show up as width 0 and
            // can be filled later.
            while (clearIdx < 128) {
                lineWidth[clearIdx++] = 0;
            }

            // topRow starts below every row, so the first scanned depth always qualifies.
            topRow = 129;
            lastDepth = 106;
            // Track positions carry 8 bits within a scan unit and 8 more within a segment. base is
            // in scan units, and base >> 8 is the segment index into curves.
            int base = cameraPos >> 8;
            // segmentLeft is the number of scan units left in the current segment. segmentSlope is the
            // lateral slope built up by its curvature code at that point, and segmentOffset is the
            // curve offset built up by then, a triangular sum.
            segmentLeft = 256 - (base & 0xFF);
            segmentSlope = segmentLeft * curves[(base >> 8) % curves.length];
            segmentOffset = (segmentLeft + 1) * (segmentLeft * curves[(base >> 8) % curves.length]) / 2;
            int scan = 0;

            // Each depth projects to row 128 - scan * 190 / (scan + 512) and is kept only if it
            // lands above every row so far, so each row holds the nearest depth that reached it;
            // for example, scan 24 lands on row 120.
            for (; scan < 24; scan += step) {
                int idx = (scan + base >> 8) % curves.length;
                int row = 128 - scan * 190 / (scan + 512);
                if (row >= 0 && topRow > row) {
                    int mix;
                    // The same curve offset formula as drawTrackItem and drawObject, so sprites
                    // line up with the road.
                    if (scan < segmentLeft) {
                        mix = (scan + 1) * (scan * curves[idx]) / 2;
                    } else {
                        mix = (scan + 1 - segmentLeft)
                                * ((scan - segmentLeft) * curves[idx]) / 2 + segmentOffset
                                + segmentSlope * (scan - segmentLeft);
                    }
                    topRow = row;
                    lastDepth = scan;
                    // Road width falls linearly with depth and reaches zero at depth 112; at depth
                    // 56 it is half of roadWidth.
                    lineWidth[row] = roadWidth - roadWidth * scan / 112;
                    // Left edge: center 64, less the camera side, plus the curve offset in pixels,
                    // less half the road width.
                    lineX[row] = 64 - (cameraSide >> 8) + (mix >> 10)
                            - lineWidth[row] / 2;
                    rowDepth[row] = scan + base;
                }
            }
            for (; scan < 36; scan += step2) {
                int idx = (scan + base >> 8) % curves.length;
                int row = 128 - scan * 190 / (scan + 512);
                if (row >= 0 && topRow > row) {
                    int mix;
                    if (scan < segmentLeft) {
                        mix = (scan + 1) * (scan * curves[idx]) / 2;
                    } else {
                        mix = (scan + 1 - segmentLeft)
                                * ((scan - segmentLeft) * curves[idx]) / 2 + segmentOffset
                                + segmentSlope * (scan - segmentLeft);
                    }
                    topRow = row;
                    lastDepth = scan;
                    lineWidth[row] = roadWidth - roadWidth * scan / 112;
                    lineX[row] = 64 - (cameraSide >> 8) + (mix >> 10)
                            - lineWidth[row] / 2;
                    rowDepth[row] = scan + base;
                }
            }
            for (; scan < 48; scan += step4) {
                int idx = (scan + base >> 8) % curves.length;
                int row = 128 - scan * 190 / (scan + 512);
                if (row >= 0 && topRow > row) {
                    int mix;
                    if (scan < segmentLeft) {
                        mix = (scan + 1) * (scan * curves[idx]) / 2;
                    } else {
                        mix = (scan + 1 - segmentLeft)
                                * ((scan - segmentLeft) * curves[idx]) / 2 + segmentOffset
                                + segmentSlope * (scan - segmentLeft);
                    }
                    topRow = row;
                    lastDepth = scan;
                    lineWidth[row] = roadWidth - roadWidth * scan / 112;
                    lineX[row] = 64 - (cameraSide >> 8) + (mix >> 10)
                            - lineWidth[row] / 2;
                    rowDepth[row] = scan + base;
                }
            }
            for (; scan < 96; scan += step8) {
                int idx = (scan + base >> 8) % curves.length;
                int row = 128 - scan * 190 / (scan + 512);
                if (row >= 0 && topRow > row) {
                    int mix;
                    if (scan < segmentLeft) {
                        mix = (scan + 1) * (scan * curves[idx]) / 2;
                    } else {
                        mix = (scan + 1 - segmentLeft)
                                * ((scan - segmentLeft) * curves[idx]) / 2 + segmentOffset
                                + segmentSlope * (scan - segmentLeft);
                    }
                    topRow = row;
                    lastDepth = scan;
                    lineWidth[row] = roadWidth - roadWidth * scan / 112;
                    lineX[row] = 64 - (cameraSide >> 8) + (mix >> 10)
                            - lineWidth[row] / 2;
                    rowDepth[row] = scan + base;
                }
            }
            // Depth 95 is scanned on its own, so the far end reaches row 99 even when the step
            // skips past it.
            int endDepth = 95;
            int endIdx = (endDepth + base >> 8) % curves.length;
            int endRow = 128 - endDepth * 190 / (endDepth + 512);
            if (endRow >= 0 && topRow > endRow) {
                int endMix;
                if (endDepth < segmentLeft) {
                    endMix = (endDepth + 1) * (endDepth * curves[endIdx]) / 2;
                } else {
                    endMix = (endDepth + 1 - segmentLeft)
                            * ((endDepth - segmentLeft) * curves[endIdx]) / 2 + segmentOffset
                            + segmentSlope * (endDepth - segmentLeft);
                }
                topRow = endRow;
                lastDepth = endDepth;
                lineWidth[endRow] = roadWidth - roadWidth * endDepth / 112;
                lineX[endRow] = 64 - (cameraSide >> 8) + (endMix >> 10)
                        - lineWidth[endRow] / 2;
                rowDepth[endRow] = endDepth + base;
            }

            skyTop = endRow - frameHeights[skySprite];
            // The sky scrolls against the followed car's lateral speed.
            skyOffset -= objectData[playerSlot * 19 + 4];
            if (skyOffset < 0) {
                skyOffset += 114 * 256;
            } else if (skyOffset >= 114 * 256) {
                skyOffset -= 114 * 256;
            }
            // Bits 3 and 4 of segmentFlags[0] pick the scenery: 0x18 lowers the sky by 10 with a
            // dark floor, 0x10 takes the floor colour from the negative-side flag bits, and
            // anything else colours the ground per segment.
            if ((segmentFlags[0] & 0x18) == 0x18) {
                skyTop += 10;
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0, 0, 128, skyTop);
                drawSprite(-114 + (skyOffset >> 8), skyTop, skySprite, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                drawSprite(skyOffset >> 8, skyTop, skySprite, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                drawSprite(114 + (skyOffset >> 8), skyTop, skySprite, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                screenGraphics.setColor(0);
                int floorY = skyTop + frameHeights[skySprite];
                screenGraphics.fillRect(0, floorY, 128, 128 - floorY);
                screenGraphics.setColor(13586448);
                // Rows skipped by the scan (width 0) are filled by linear interpolation between
                // the row above and the next scanned row; for example, between scanned rows 109
                // and 112, rows 110 and 111 get 1/3 and 2/3 of the way.
                for (int col = topRow; col < 128; col++) {
                    if (lineWidth[col] == 0) {
                        int runEnd;
                        for (runEnd = col + 1; runEnd < 128
                                && lineWidth[runEnd] == 0; runEnd++) {
                        }
                        int runLen = runEnd - col + 1;
                        int stepNum = 1;
                        int k = col;
                        while (k < runEnd) {
                            lineWidth[k] = lineWidth[col - 1]
                                    + (lineWidth[runEnd] - lineWidth[col - 1])
                                    * stepNum / runLen;
                            lineX[k] = lineX[col - 1] + (lineX[runEnd] - lineX[col - 1])
                                    * stepNum / runLen;
                            rowDepth[k] = rowDepth[col - 1]
                                    + (rowDepth[runEnd] - rowDepth[col - 1]) * stepNum / runLen;
                            k++;
                            stepNum++;
                        }
                    }
                    screenGraphics.drawLine(lineX[col], col,
                            lineX[col] + lineWidth[col], col);
                }
            } else if ((segmentFlags[0] & 0x18) == 0x10) {
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0, 0, 128, skyTop);
                drawSprite(-114 + (skyOffset >> 8), skyTop, skySprite, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                drawSprite(skyOffset >> 8, skyTop, skySprite, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                drawSprite(114 + (skyOffset >> 8), skyTop, skySprite, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                if ((segmentFlags[0] & 0xe0) == 0x40) {
                    screenGraphics.setColor(3169676);
                } else if ((segmentFlags[0] & 0xe0) == 0x80) {
                    screenGraphics.setColor(4164656);
                } else {
                    screenGraphics.setColor(6668243);
                }
                int floorY = skyTop + frameHeights[skySprite];
                screenGraphics.fillRect(0, floorY, 128, 128 - floorY);
                screenGraphics.setColor(5263440);
                for (int col = topRow; col < 128; col++) {
                    if (lineWidth[col] == 0) {
                        int runEnd;
                        for (runEnd = col + 1; runEnd < 128
                                && lineWidth[runEnd] == 0; runEnd++) {
                        }

                        int runLen = runEnd - col + 1;
                        int stepNum = 1;
                        int k = col;
                        while (k < runEnd) {
                            lineWidth[k] = lineWidth[col - 1]
                                    + (lineWidth[runEnd] - lineWidth[col - 1])
                                    * stepNum / runLen;
                            lineX[k] = lineX[col - 1] + (lineX[runEnd] - lineX[col - 1])
                                    * stepNum / runLen;
                            rowDepth[k] = rowDepth[col - 1]
                                    + (rowDepth[runEnd] - rowDepth[col - 1]) * stepNum / runLen;
                            k++;
                            stepNum++;
                        }
                    }
                    screenGraphics.drawLine(lineX[col], col,
                            lineX[col] + lineWidth[col], col);
                }
            } else {
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0, 0, 128, skyTop);
                drawSprite(-114 + (skyOffset >> 8), skyTop, skySprite, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                drawSprite(skyOffset >> 8, skyTop, skySprite, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                drawSprite(114 + (skyOffset >> 8), skyTop, skySprite, 0,
                        screenGraphics, bufferGraphics, 128, 128);
                // Rows are grouped into runs that share a segment, meaning the same rowDepth >> 8.
                // Each run is filled with the colours of that segment's tile flags.
                int runKey = rowDepth[topRow] & ~0xff;
                int runStart = topRow;
                int splitX = 0;
                int rowIdx;
                for (rowIdx = topRow; rowIdx < 128; rowIdx++) {
                    if (lineWidth[rowIdx] == 0) {
                        int runEnd;
                        for (runEnd = rowIdx + 1; runEnd < 128
                                && lineWidth[runEnd] == 0; runEnd++) {
                        }

                        int runLen = runEnd - rowIdx + 1;
                        int stepNum = 1;
                        int k = rowIdx;
                        while (k < runEnd) {
                            lineWidth[k] = lineWidth[rowIdx - 1]
                                    + (lineWidth[runEnd] - lineWidth[rowIdx - 1])
                                    * stepNum / runLen;
                            lineX[k] = lineX[rowIdx - 1]
                                    + (lineX[runEnd] - lineX[rowIdx - 1]) * stepNum
                                    / runLen;
                            rowDepth[k] = rowDepth[rowIdx - 1]
                                    + (rowDepth[runEnd] - rowDepth[rowIdx - 1]) * stepNum
                                    / runLen;
                            k++;
                            stepNum++;
                        }
                    }
                    // When the segment changes, the finished run is filled left and right of
                    // splitX, the rightmost road left edge in the run, in the colours its side
                    // flags choose; its road rows are then drawn over it.
                    if (runKey != (rowDepth[rowIdx] & ~0xff)) {
                        byte tile = segmentFlags[(rowDepth[runStart] >> 8)
                                % curves.length];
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

                        runKey = rowDepth[rowIdx] & ~0xff;
                        runStart = rowIdx;
                        splitX = 0;
                    }
                    if (lineX[rowIdx] > splitX) {
                        splitX = lineX[rowIdx];
                    }
                }
               // Back to the last row for the final run, which the loop left unfilled.
               rowIdx--;
                byte tile = segmentFlags[(rowDepth[runStart] >> 8) % curves.length];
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
            }
            renderScene();
            if (finished == 0) {
                // Laps completed, capped at 2, pick the lap digit sprite.
                int lapsRun = objectData[playerSlot * 19 + 8] / (curves.length << 16);
                if (lapsRun > 2) {
                    lapsRun = 2;
                }
                drawSprite(96, hudY + 27, 108 + lapsRun, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                drawSprite(106, hudY + 27, 118, 0, screenGraphics, bufferGraphics,
                        128, 128);
                drawSprite(116, hudY + 27, 110, 0, screenGraphics, bufferGraphics,
                        128, 128);
                // The item icon shows while a roll runs or an item is held (0xc0 = 64 | 128),
                // using the type in field 16 above the low byte.
                if ((objectData[playerSlot * 19 + 9] & 0xc0) != 0) {
                    drawSprite(2, hudY + 27, 102 + (objectData[playerSlot * 19 + 16] >> 8),
                            0, screenGraphics, bufferGraphics, 128, 128);
                }

                // Leader first by total distance. The results and the forced finish below depend
                // on this order.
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
                    // HUD icons ease a quarter of the way per frame to x 18 + 23 * place; for
                    // example, from 0 toward place 1 at 41 the icon moves to about 10.
                    int delta = (18 + 23 * slot << 8) - objectData[slotBase + 15];
                    objectData[slotBase + 15] += delta / 4;
                    drawSprite(objectData[slotBase + 15] >> 8, hudY + 2, 98 + objectData[slotBase + 0],
                            0, screenGraphics, bufferGraphics, 128, 128);
                    // Racers spun by a hit flash a marker beside their icon.
                    if ((raceTicks & 1) == 0 && (objectData[slotBase + 9] & 0xc) == 0xc) {
                        drawSprite((objectData[slotBase + 15] >> 8) + 11, hudY + 2 + 10, 141,
                                0, screenGraphics, bufferGraphics, 128, 128);
                    }
                }
                screenGraphics.setColor(16777215);
                // The lap bar starts after the item box and is 90 - frameWidths[102] pixels wide.
                screenGraphics.fillRect(2 + frameWidths[102] + 2, hudY + (27 + frameHeights[102] / 2) - 2,
                        128 - (2 + frameWidths[102] + 2) + 128 - 128 - 10 - 10 - 10 - 2 - 2, 6);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(2 + frameWidths[102] + 2, hudY + (27 + frameHeights[102] / 2),
                        128 - (2 + frameWidths[102] + 2) + 128 - 128 - 10 - 10 - 10 - 2 - 2, 2);
                for (int slot = 0; slot < 4; slot++) {
                    if (slot == playerSlot) {
                        continue;
                    }
                    // Only rivals on the player's lap are marked, at their lap position scaled to
                    // the bar width less the marker width.
                    if (objectData[playerSlot * 19 + 8] / (curves.length << 16)
                            == objectData[slot * 19 + 8] / (curves.length << 16)) {
                        int markX = (objectData[slot * 19 + 3] >> 8)
                                * (128 - (2 + frameWidths[102] + 2) + 128 - 128 - 10 - 10 - 10 - 2 - 2 - frameWidths[154])
                                / (curves.length << 8);
                        drawSprite(2 + frameWidths[102] + 2 + markX, hudY + (27 + frameHeights[102] / 2),
                                155, 0, screenGraphics, bufferGraphics, 128, 128);
                    }
                }
                if ((raceTicks & 1) == 0) {
                    int headX = (objectData[playerSlot * 19 + 3] >> 8)
                            * (128 - (2 + frameWidths[102] + 2) + 128 - 128 - 10 - 10 - 10 - 2 - 2 - frameWidths[154])
                            / (curves.length << 8);
                    drawSprite(2 + frameWidths[102] + 2 + headX, hudY + (27 + frameHeights[102] / 2),
                            154, 0, screenGraphics, bufferGraphics, 128, 128);
                }
            } else {
                // In a cup the results show place digits and driver icons; a single race shows
                // finish times instead.
                if (cup != 0) {
                    for (int k = 0; k < 4; k++) {
                        if (finishOrder[k] == -1) {
                            break;
                        }
                        int startX = ((128 - frameWidths[107] * 4) - frameWidths[98] - 4) / 2;
                        int rowY = ((128 - hudY) - (frameHeights[98] + 2) * 4) / 2 + k * (frameHeights[98] + 2);
                        drawSprite(startX, hudY + rowY + 4, 108 + k, 0, screenGraphics,
                                bufferGraphics, 128, 128);
                        drawSprite(startX + frameWidths[107] * 1, hudY + rowY + 4, 119, 0,
                                screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + frameWidths[107] * 2, hudY + rowY + 4, 119, 0,
                                screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + frameWidths[107] * 3, hudY + rowY + 4, 119, 0,
                                screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + frameWidths[107] * 4 + 4, hudY + rowY, 98 + objectData[finishOrder[k] * 19 + 0],
                                0, screenGraphics, bufferGraphics, 128, 128);
                    }
                } else {
                    for (int k = 0; k < 4; k++) {
                        if (finishOrder[k] == -1) {
                            break;
                        }
                        int startX = ((128 - frameWidths[107] * 9) - frameWidths[98] - 4) / 2;
                        int rowY = ((128 - hudY) - (frameHeights[98] + 2) * 4) / 2 + k * (frameHeights[98] + 2);
                        int time = objectData[finishOrder[k] * 19 + 18];
                        // Times are race frames of 100 ms, capped at 59999, which shows as 99:59
                        // then 9, 0, 0. Minutes come from time / 600 and seconds from time / 10 %
                        // 60. For example, 1234 shows 02:03 then 4, 0, 0.
                        if (time > 59999) {
                            time = 59999;
                        }
                        drawSprite(startX, hudY + rowY, 98 + objectData[finishOrder[k] * 19 + 0],
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int mTens = (time / 10 / 60 / 10);
                        drawSprite(startX + frameWidths[98] + 4 + frameWidths[107] * 0,
                                hudY + rowY + 4, 107 + mTens,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int mOnes = (time / 10 / 60 % 10);
                        drawSprite(startX + frameWidths[98] + 4 + frameWidths[107] * 1,
                                hudY + rowY + 4, 107 + mOnes,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + frameWidths[98] + 4 + frameWidths[107] * 2,
                                hudY + rowY + 4, 107 + 10,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int sTens = (time / 10 % 60 / 10);
                        drawSprite(startX + frameWidths[98] + 4 + frameWidths[107] * 3,
                                hudY + rowY + 4, 107 + sTens,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int sOnes = (time / 10 % 60 % 10);
                        drawSprite(startX + frameWidths[98] + 4 + frameWidths[107] * 4,
                                hudY + rowY + 4, 107 + sOnes,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        drawSprite(startX + frameWidths[98] + 4 + frameWidths[107] * 5,
                                hudY + rowY + 4, 107 + 10,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int fracA = (time % 10 * 1000 / 10 / 100);
                        drawSprite(startX + frameWidths[98] + 4 + frameWidths[107] * 6,
                                hudY + rowY + 4, 107 + fracA,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int fracB = (time % 10 * 1000 / 10 % 100 / 10);
                        drawSprite(startX + frameWidths[98] + 4 + frameWidths[107] * 7,
                                hudY + rowY + 4, 107 + fracB,
                                0, screenGraphics, bufferGraphics, 128, 128);
                        int fracC = (time % 10 * 1000 / 10 % 100 % 10);
                        drawSprite(startX + frameWidths[98] + 4 + frameWidths[107] * 8,
                                hudY + rowY + 4, 107 + fracC,
                                0, screenGraphics, bufferGraphics, 128, 128);
                    }
                }
                // Skipping the results gives every unplaced car the next free place in the order
                // of order, leader first, and a finish time. The time is the distance left to three
                // laps divided by the car's top speed, added to the elapsed race frames after the
                // 40-frame start.
                if ((newKeys & 16) != 0) {
                    if (placesTaken != 4) {
                        for (int k = 1; k <= 4; k++) {
                            if (objectData[order[k - 1] * 19 + 17] == -1) {
                                finishOrder[placesTaken] = order[k - 1];
                                objectData[order[k - 1] * 19 + 17] = placesTaken++;
                                objectData[order[k - 1] * 19 + 18]
                                        = ((curves.length << 16) * 3
                                        - objectData[order[k - 1] * 19 + 8])
                                        / maxSpeeds[objectData[order[k - 1] * 19 + 0]]
                                        + raceTicks - 40;
                            }
                        }
                    }
                    screen = 10;
                    nextScreen = 10;
                }
            }
            // After the 40-frame start, a racer finishes once field 8 has three full laps and its
            // lap position is past unit 144, inside the start stripe drawn from 128 to 160.
            if (raceTicks >= 40) {
                for (int k = 0; k < 4; k++) {
                    if (objectData[k * 19 + 17] == -1
                            && objectData[k * 19 + 8] / (curves.length << 16) >= 3
                            && objectData[k * 19 + 3] > 144 * 256) {
                        finishOrder[placesTaken] = k;
                        objectData[k * 19 + 17] = placesTaken++;
                        objectData[k * 19 + 18] = raceTicks - 40;
                        // Slot 0 finishing ends player control, with a different sound for first
                        // place.
                        if (k == 0) {
                            finished = 1;
                            if (placesTaken == 1) {
                                playSound((byte) 3, 1, GAIN_LEVELS[soundLevel], 1);
                            } else {
                                playSound((byte) 4, 1, GAIN_LEVELS[soundLevel], 1);
                            }
                        }
                    }
                }
            } else {
                // At raceTicks 30 the start hold (bit 8192) is released, so the cars can move.
                if (raceTicks == 30) {
                    for (int k = 0; k < 4; k++) {
                        objectData[k * 19 + 9] &= ~8192;
                    }
                }
                drawSprite(64, hudY + (128 - hudY) / 2, 156, 0, screenGraphics,
                        bufferGraphics, 128, 128);
                int spriteId = 157;
                // The start sprite widens in 10-frame steps, width × (1 + raceTicks / 10) / 4, and
                // reaches full width at raceTicks 30.
                int scale = 1 + raceTicks / 10;
                drawSpriteClipped(64, hudY + (128 - hudY) / 2, spriteId,
                        frameWidths[spriteId] * scale / 4, frameHeights[spriteId], 0,
                        screenGraphics, bufferGraphics, 128, 128);
            }
            if (finished == 1 && getSoundState(1) != 0 && getSoundState(0) != 0) {
                playSound((byte) 0, 0, GAIN_LEVELS[soundLevel], 0);
            }
            raceTicks++;
        } else {
            // Screen 10 decides at once where to go after a race. Setting shownScreen with screen
            // keeps the change check at the top of paint from firing, so this frame, already at
            // frameTick 0, serves as the new screen's first frame.
            if (screen == 10) {
                pointsPending = 1;
                // In a cup, the finished race counts and pointsPending lets the standings screen award
                // points once.
                if (cup != 0) {
                    cupRacesDone++;
                    shownScreen = 14;
                    nextScreen = 14;
                    screen = 14;
                } else {
                    editRow = 0;
                    // Finds the first row the new time beats. Rows hold ascending times with -1
                    // for empty rows, and a tie keeps the older entry above.
                    while (editRow < 5 && bestTimes[track][editRow] != -1 && bestTimes[track][editRow] <= objectData[18]) {
                        editRow++;
                    }
                    if (editRow != 5) {
                        // Rows below the insert point move down one, and row 4 falls off.
                        for (int shift = 4; shift > editRow; shift--) {
                            bestTimes[track][shift] = bestTimes[track][shift - 1];
                            bestDrivers[track][shift] = bestDrivers[track][shift - 1];
                            for (int ch = 0; ch < 3; ch++) {
                                bestNames[track][shift][ch] = bestNames[track][shift - 1][ch];
                            }
                        }
                        bestTimes[track][editRow] = objectData[18];
                        bestDrivers[track][editRow] = (byte) driver;
                        int ch2 = 0;
                        while (ch2 < 3) {
                            bestNames[track][editRow][ch2] = playerName[ch2];
                            ch2++;
                        }
                        // A qualifying time goes to name entry on screen 11; otherwise the main
                        // menu.
                        shownScreen = 11;
                    } else {
                        shownScreen = 3;
                    }
                    screen = nextScreen = shownScreen;
                }
            }

            holder.frameDelay = 66L;

            if (frameTick == 0) {
                // Coming back from the race (previousScreen 0) reloads the menu sprite data.
                if (previousScreen == 0) {
                    loadSpriteData("Data.dat", "", 6053);
                }
                if (strings == null) {
                    cachedImage = null;
                    background = null;
                    System.gc();
                    // The stored language digit is found in the language application property to
                    // get its string set.
                    int langCode = (screenChoices[30] & 0x7f) + 48;
                    loadStrings(holder.getAppProperty("Kaolink-Language").indexOf(langCode));
                }
                animStep = 0;
                // The scrolling checker tile and header slide values are rebuilt only after the
                // splash, the race or an unset screen. contentTop becomes the top of the content
                // area below the header.
                if (previousScreen == 2 || previousScreen == 0 || previousScreen == -1) {
                    // A 32-pixel checker tile in two colours, drawn scrolling behind the menu
                    // content.
                    tileImage = createImage(tileImage, 32, 32);
                    Graphics graphics1 = tileImage.getGraphics();
                    graphics1.setColor(-2963713);
                    graphics1.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());
                    graphics1.setColor(-4873729);
                    graphics1.fillRect(0, 0, 16, 16);
                    graphics1.fillRect(16, 16, 16, 16);
                    slideOffset = -frameHeights[28];
                    contentTop = frameHeights[28] + frameHeights[29] + 5;
                    animTick = 0;
                    slideStep = frameHeights[28] / 10;
                    slideOutStep = frameHeights[28] / 5;
                }
            }
            // The splash, title and ending screens draw full-screen art and have no header or
            // background.
            if (screen == 1 || screen == 2 || screen == 18) {
                holder.setSoftKeys(null, null);
            } else {
                animTick++;
                drawHeader = 1;
                // Slide-in ends when the header reaches 0 or on any key. Slide-out ends at
                // -frameHeights[28] or on any key and forces animStep to 5, which triggers the screen
                // swap below.
                if (transition == 0) {
                    if (entered == 1) {
                        slideOffset += slideStep;
                        if (slideOffset >= 0 || newKeys != 0) {
                            transition = 1;
                            slideOffset = 0;
                            newKeys = 0;
                        }
                    }
                } else if (transition == 2) {
                    slideOffset -= slideOutStep;
                    if (slideOffset <= -frameHeights[28] || newKeys != 0) {
                        slideOffset = -frameHeights[28];
                        animStep = 5;
                        newKeys = 0;
                    }
                } else {
                    // In the idle state the header is redrawn only on the first frame.
                    if (frameTick != 0) {
                        drawHeader = 0;
                    } else {
                        slideOffset = 0;
                    }
                }
                if (drawHeader == 1) {
                    screenGraphics.setColor(-7851077);
                    screenGraphics.fillRect(0, 0, 128, frameHeights[28] + slideOffset);
                    screenGraphics.setColor(0);
                    screenGraphics.drawLine(0, frameHeights[28] + slideOffset - 1, 128, frameHeights[28] + slideOffset - 1);
                    drawSprite(64, slideOffset + 1, 28, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                }
                // Without soft keys the clip reaches the bottom; with them it stops at 113, above
                // the soft-key strip.
                if (holder.rightSoftKey == null && holder.leftSoftKey == null) {
                    screenGraphics.setClip(0, frameHeights[28] + slideOffset, 128, 128);
                } else {
                    screenGraphics.setClip(0, frameHeights[28] + slideOffset, 128, 113 - (frameHeights[28] + slideOffset));
                }
                // The tiles move diagonally one pixel per frame and repeat every 32 frames.
                int tileOff = -(animTick & 31);
                for (int tx = 0; tx < 160; tx += 32) {
                    for (int ty = 0; ty < 145; ty += 32) {
                        screenGraphics.drawImage(tileImage, tileOff + tx, tileOff + ty, 0);
                    }
                }
            }

            // Splash: one image at frame 0, another at frame 24, and the title screen after frame
            // 48.
            if (screen == 1) {
                if (frameTick == 0) {
                    holder.setSoftKeys(null, null);
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawSprite(128 - frameWidths[34] >> 1, 128 - frameHeights[34] >> 1,
                            34, 0, screenGraphics, bufferGraphics, 128, 113);
                } else if (frameTick == 24) {
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawSprite(128 - frameWidths[35] >> 1, 128 - frameHeights[35] >> 1,
                            35, 0, screenGraphics, bufferGraphics, 128, 113);
                } else if (frameTick > 48) {
                    nextScreen = 2;
                    screen = 2;
                }
            } else if (screen == 9) {
                int rows = 2;
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                }

                // The pause menu gets a third item in a cup. Item 0 and back resume the race;
                // leaving sets previousScreen to 9, so initialize is skipped.
                if (cup != 0) {
                    rows++;
                }
                int action = updateMenu(screenGraphics, 28, rows, 0, 0, 2147448320 , 1);
                if (action == -1) {
                    nextScreen = 0;
                } else if (action == 0) {
                    nextScreen = 0;
                } else if (action == 1) {
                    // Item 1 ends the race. In a cup it goes to the results when all four have
                    // finished, otherwise to the standings; a single race returns to the main
                    // menu.
                    if (cup != 0) {
                        int filled;
                        for (filled = 0; filled < 4 && finishOrder[filled] != -1; filled++) {
                        }
                        if (filled == 4) {
                            nextScreen = 10;
                        } else {
                            nextScreen = 14;
                        }
                    } else {
                        nextScreen = 3;
                    }
                } else if (action == 2) {
                    nextScreen = 3;
                }
            } else if (screen == 2) {
                if (frameTick == 0) {
                    clearImages();
                    background = null;
                    System.gc();
                    holder.setSoftKeys(null, null);
                    screenGraphics.setColor(-6250241);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawSprite(128 - frameWidths[36] >> 1, 128 - frameHeights[36] >> 1,
                            36, 0, screenGraphics, bufferGraphics, 128, 113);
                }
                // Any key leaves the title for the main menu if it came from there, otherwise for
                // the language choice.
                if (newKeys != 0) {
                    cachedImage = null;
                    System.gc();
                    if (previousScreen == 3) {
                        nextScreen = 3;
                    } else {
                        nextScreen = 30;
                    }
                }
            } else if (screen == 30) {
                if (frameTick == 0) {
                    screenChoices[screen] = language;
                    StringBuffer buffer = new StringBuffer().append(
                            holder.getAppProperty("Kaolink-Language"));
                    // Each of the first five characters of the language property is a digit
                    // indexing languageNames, so the property needs at least five characters.
                    for (int k = 0; k < 5; k++) {
                        labels[k] = new StringBuffer().append(
                                (Object) languageNames[buffer.charAt(k) - 48]);
                    }
                    if (previousScreen == 21) {
                        holder.setSoftKeys(strings[42], strings[43]);
                    } else {
                        holder.setSoftKeys(strings[42], null);
                    }
                }

                int action = updateMenu(screenGraphics, 12, 5, 0, 0, 2147448320  , 1);
                // Back works only when this screen was opened from settings; from the title it
                // does nothing.
                if (action == -1 && previousScreen == 21) {
                    nextScreen = 21;
                } else if ((action & 0x80) == 0) {
                    language = (byte) (action & 0x7F);
                    // The chosen digit's position in the language application property selects the
                    // string set.
                    loadStrings(holder.getAppProperty("Kaolink-Language").indexOf(language + 48));
                    if (previousScreen == 21) {
                        nextScreen = 21;
                    } else {
                        nextScreen = 3;
                    }
                    saveSettings();
                }
            } else if (screen == 3) {
                // The main menu reloads all three records on entry, so changes made elsewhere are
                // picked up.
                if (transition == 0 && frameTick == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                    loadProgress();
                    loadOptions();
                    loadSettings();
                }

                int action = updateMenu(screenGraphics, 5, 7, 0,0, 2147448320  , 1);
                if (action == -1) {
                    nextScreen = 2;
                } else if (action == 0) {
                    cup = 0;
                    nextScreen = 6;
                } else if (action == 1) {
                    // With a cup saved in progress, item 1 offers to continue it or start again;
                    // otherwise it starts cup 1.
                    if (cup != 0) {
                        nextScreen = 12;
                    } else {
                        cup = 1;
                        nextScreen = 6;
                    }
                } else if (action == 2) {
                    nextScreen = 26;
                } else if (action == 3) {
                    nextScreen = 21;
                } else if (action == 4) {
                    nextScreen = 19;
                } else if (action == 5) {
                    nextScreen = 4;
                } else if (action == 6) {
                    // Clearing running asks the midlet to exit.
                    holder.running = 0;
                }
            } else if (screen == 6) {
                // The driver name is one slot, rebuilt whenever the selection changes.
                if (entered == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                    entered = 1;
                    menuSelection = driver;
                    slideSide = 0;
                    drawItem(screenGraphics, 48 + menuSelection, 0, contentTop,
                            0, 0, 2147448320  , 1, 118);
                    for (int k = 0; k < 3; k++) {
                        barValues[k] = 0;
                    }
                }
                drawSlot(0, false);

                // The side arrows wobble outward by animTick & 3.
                drawSprite(drawnPos[0] - (frameWidths[26] >> 1) - 2 - (animTick & 3),
                        drawnPos[1] + (frameHeights[26] >> 1), 26, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                drawSprite(drawnPos[0] + slotSizes[0] + (frameWidths[26] >> 1) + 2 + (animTick & 3),
                        drawnPos[1] + (frameHeights[26] >> 1), 25, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                int panelX = 64;
                if (transition == 0) {
                    panelX = 128 + animStep * (panelX - 128) / 10;
                } else if (transition == 2) {
                    panelX += animStep * (128 - panelX) / 5;
                }
                // gap spreads the three bars evenly over the space below the name.
                int gap = 113 - contentTop - frameHeights[26] - 5 - 3 * (frameHeights[30] + frameHeights[22]) >> 2;
                int rowY = contentTop + frameHeights[26] + gap;
                for (int bar = 0; bar < 3; bar++) {
                    // Bars ease halfway to the selected driver's stat each frame; for example,
                    // from 0 toward 200: 100, 150, 175.
                    int diff = barValues[bar] - driverStats[menuSelection * 3 + bar];
                    if (diff != 0) {
                        barValues[bar] -= diff >> 1;
                    }
                    int barW = (barValues[bar] * frameWidths[30]) >> 8;
                    screenGraphics.setColor(statColors[bar]);
                    screenGraphics.fillRect(panelX + 1, rowY + 7, barW - 2, frameHeights[30] - 1);
                    drawSprite(panelX, rowY, 22 + bar, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                    drawSprite(panelX, rowY, 30, 0, screenGraphics, bufferGraphics, 128, 113);
                    rowY += frameHeights[30] + frameHeights[22] + gap;
                }

                int lastY = rowY - gap - (frameHeights[30] >> 1);
                int headX = 32 - (frameWidths[5] >> 1);

                if (transition == 0) {
                    headX = -(frameWidths[5] >> 1) + animStep * (headX + (frameWidths[5] >> 1)) / 10;
                } else if (transition == 2) {
                    headX -= animStep * (headX + (frameWidths[5] >> 1)) / 5;
                }
                drawSprite(headX, (113 - contentTop - slotSizes[1] - frameHeights[5] >> 1)
                        + contentTop, 5 + menuSelection, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                int icon = 1 + menuSelection;
                int centerX = headX + (frameWidths[5] >> 1);
                int centerY = lastY;
                drawSprite(centerX, centerY + random.nextInt() % 2, icon, 0,
                        screenGraphics, bufferGraphics, 128, 113);
                drawSprite(centerX, centerY, 0, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                if ((frameTick & 1) == 0) {
                    drawSprite(centerX, centerY, 0, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                }
                if (transition == 1) {
                    if ((newKeys & 128) != 0) {
                        nextScreen = 3;
                    } else if ((newKeys & 1) != 0) {
                        menuSelection--;
                    } else if ((newKeys & 2) != 0) {
                        menuSelection++;
                    } else if ((newKeys & 16) != 0) {
                        // A single race goes on to track choice and a cup to cup choice.
                        driver = menuSelection;
                        if (cup == 0) {
                            nextScreen = 7;
                        } else {
                            nextScreen = 13;
                        }
                    }
                    if (menuSelection < 0) {
                        menuSelection = 3;
                    } else if (menuSelection == 4) {
                        menuSelection = 0;
                    }
                    if (lastSelection != menuSelection) {
                        slideSide = 0;
                        drawItem(screenGraphics, 48 + menuSelection, 0, contentTop,
                                0, 0, 2147448320  , 1, 118);
                    }
                }
            } else if (screen == 7) {
                if (entered == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                    entered = 1;
                    menuSelection = track;
                    slideSide = 0;
                    // The label is the track number within its group of four, and the title string
                    // comes from the group.
                    labels[0] = new StringBuffer().append((menuSelection & 3) + 1);
                    drawItem(screenGraphics, 45 + (menuSelection >> 2), 0, contentTop,
                            0, 0, 2147448320  , 1, 118);
                    lockShake = 0;
                }
                drawSlot(0, false);

                drawSprite(drawnPos[0] - (frameWidths[26] >> 1) - 2 - (animTick & 3),
                        drawnPos[1] + (frameHeights[26] >> 1), 26, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                drawSprite(drawnPos[0] + slotSizes[0] + (frameWidths[26] >> 1) + 2 + (animTick & 3),
                        drawnPos[1] + (frameHeights[26] >> 1), 25, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                int marker = -1;
                // A track whose bit is clear in unlockedTracks is locked; bit n belongs to track n, 0
                // to 11.
                if ((unlockedTracks & 1 << menuSelection) == 0) {
                    marker = 27;
                }
                int jitterX = 0;
                int jitterY = 0;
                if (lockShake > 0) {
                    lockShake--;
                    jitterX = random.nextInt() % 3;
                    jitterY = random.nextInt() % 3;
                }
                int baseX = 128 - frameWidths[31] >> 1;
                int room = 113 - (slotPos[1] + slotSizes[1] + 5 + 5) - frameHeights[31];
                int baseY = slotPos[1] + slotSizes[1] + 5 + (room >> 1);
                if (transition == 0) {
                    baseX = 128 + frameWidths[31] + animStep * (baseX - 128 - frameWidths[31]) / 10;
                } else if (transition == 2) {
                    baseX -= animStep * (baseX - 128 - frameWidths[31]) / 5;
                }

                drawSprite(jitterX + baseX, jitterY + baseY, 31 + (menuSelection >> 2), 0,
                        screenGraphics, bufferGraphics, 128, 113);
                if (marker != -1) {
                    drawSprite(jitterX + baseX, jitterY + baseY, marker, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                }
                if (transition == 1) {
                    if ((newKeys & 128) != 0) {
                        nextScreen = 6;
                    } else if ((newKeys & 1) != 0) {
                        menuSelection--;
                        lockShake = 0;
                    } else if ((newKeys & 2) != 0) {
                        menuSelection++;
                        lockShake = 0;
                    } else if ((newKeys & 16) != 0) {
                        // A locked track shakes its preview for 10 frames and vibrates instead of
                        // starting.
                        if (marker == -1) {
                            track = menuSelection;
                            nextScreen = 8;
                        } else {
                            lockShake = 10;
                            vibrate(50, 300L);
                        }
                    }
                    if (menuSelection < 0) {
                        menuSelection = 11;
                    } else if (menuSelection == 12) {
                        menuSelection = 0;
                    }
                    if (lastSelection != menuSelection) {
                        slideSide = 0;
                        labels[0] = new StringBuffer().append((menuSelection & 3) + 1);
                        drawItem(screenGraphics, 45 + (menuSelection >> 2), 0, contentTop, 0,
                                0, 2147448320  , 1, 118);
                    }
                }
            } else if (screen == 26 || screen == 11) {
                // Screen 11 is name entry on the best-time table and screen 26 is table viewing.
                // Screen 11 has two header items, so its rows sit one pair further into drawnPos
                // and slotSizes.
                if (screen == 11 && frameTick == 0) {
                    holder.setSoftKeys(strings[42], null);
                    handleTextInput(playerName, 3);
                    screenChoices[26] = track;
                } else {
                    holder.setSoftKeys(strings[42], null);
                }
                // topOffset centres the driver icon on a text row.
                int topOffset = frameHeights[5] - slotSizes[1] >> 1;
                // Once built, or while sliding, the table is drawn; otherwise the else branch
                // builds one row per frame.
                if (entered != 0 || transition != 0) {
                    int slack = scrollY - scrollTarget;
                    if (slack != 0) {
                        scrollY -= slack >> 1;
                    }
                    for (int k = 0; k < slotCount; k++) {
                        drawSlot(k, false);
                    }
                    if (screen == 26) {
                        drawSprite(drawnPos[0] - (frameWidths[26] >> 1) - 2 - (animTick & 3),
                                drawnPos[1] + (frameHeights[26] >> 1) + scrollY, 26, 0, screenGraphics,
                                bufferGraphics, 128, 113);
                        drawSprite(drawnPos[0] + slotSizes[0] + (frameWidths[26] >> 1) + 2 + (animTick & 3),
                                drawnPos[1] + (frameHeights[26] >> 1) + scrollY, 25, 0, screenGraphics,
                                bufferGraphics, 128, 113);
                    }
                    // Rows come from lastMenuIndex, so the old table stays on screen during its
                    // slide-out.
                    for (int k = 0; k < 5 && bestTimes[lastMenuIndex][k] != -1; k++) {
                        int entryX;
                        int entryY;
                        if (screen == 11) {
                            // Screen 11 rows start at slot 2 and screen 26 rows at slot 1, because
                            // of the extra header item.
                            entryX = drawnPos[k + 2 << 1] - frameWidths[5];
                            entryY = drawnPos[1 + (k + 2 << 1)] + scrollY - topOffset;
                            if (k == editRow) {
                                entryX -= (animTick & 3);
                            }
                        } else {
                            entryX = drawnPos[k + 1 << 1] - frameWidths[5];
                            entryY = drawnPos[1 + (k + 1 << 1)] + scrollY - topOffset;
                        }
                        drawSprite(entryX, entryY, 5 + rowDrivers[k], 0, screenGraphics,
                                bufferGraphics, 128, 113);
                        if (k == editRow && screen == 11) {
                            entryX += (animTick & 3);
                        }
                        int afterName = entryX + (frameWidths[5] + 2);
                        int timeStartX;
                        if (screen == 11) {
                            timeStartX = afterName + slotSizes[k + 2 << 1];
                        } else {
                            timeStartX = afterName + slotSizes[k + 1 << 1];
                        }
                        if (transition == 0) {
                            timeStartX = 128 + animStep * (timeStartX - 128) / 10;
                        } else if (transition == 2) {
                            timeStartX -= animStep * (timeStartX - 128) / 5;
                        }
                        int entryTime = bestTimes[lastMenuIndex][k];
                        if (entryTime > 59999) {
                            entryTime = 59999;
                        }
                        // Time digits use sprites from 9, with 10 added for the separator:
                        // minutes, separator, seconds, separator, tenths; for example, 1234 shows
                        // 02:03:4.
                        drawSprite(timeStartX, entryY + 4,
                                9 + (entryTime / 10 / 60 / 10),
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int secX = timeStartX + frameWidths[9];
                        drawSprite(secX, entryY + 4,
                                9 + (entryTime / 10 / 60 % 10),
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int afterTens = secX + frameWidths[9];
                        int colonCode = 10;
                        drawSprite(afterTens, entryY + 4,
                                9 + colonCode,
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int minTensX = afterTens + frameWidths[9 + colonCode];
                        drawSprite(minTensX, entryY + 4,
                                9 + (entryTime / 10 % 60 / 10),
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int minOnesX = minTensX + frameWidths[9];
                        drawSprite(minOnesX, entryY + 4,
                                9 + (entryTime / 10 % 60 % 10),
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int colon2X = minOnesX + frameWidths[9];
                        int colonCode2 = 10;
                        drawSprite(colon2X, entryY + 4,
                                9 + colonCode2,
                                0, screenGraphics, bufferGraphics, 128, 113);
                        int hundX = colon2X + frameWidths[9 + colonCode2];
                        drawSprite(hundX, entryY + 4,
                                9 + (entryTime % 10 * 1000 / 10 / 100),
                                0, screenGraphics, bufferGraphics, 128, 113);
                    }
                    if (transition == 1) {
                        if (screen == 26) {
                            if ((newKeys & 128) != 0) {
                                nextScreen = 3;
                            } else if ((newKeys & 1) != 0) {
                                menuSelection--;
                            } else if ((newKeys & 2) != 0) {
                                menuSelection++;
                            } else if ((newKeys & 4) != 0) {
                                scrollTarget += 8;
                            } else if ((newKeys & 8) != 0) {
                                scrollTarget -= 8;
                            } else if ((keys & 4) != 0) {
                                scrollTarget += 2;
                            } else if ((keys & 8) != 0) {
                                scrollTarget -= 2;
                            } else if ((newKeys & 16) != 0) {
                                nextScreen = 3;
                            }
                            // The last row's bottom may rise to 108 and no higher, and the top may
                            // not scroll below 0.
                            if (scrollTarget + slotPos[1 + (slotCount - 1 << 1)]
                                    + slotSizes[1 + (slotCount - 1 << 1)] + 5 < 113) {
                                scrollTarget = 108 - slotPos[1 + (slotCount - 1 << 1)]
                                        - slotSizes[1 + (slotCount - 1 << 1)];
                            }
                            if (scrollTarget > 0) {
                                scrollTarget = 0;
                            }
                            if (menuSelection < 0) {
                                menuSelection = 11;
                            } else if (menuSelection == 12) {
                                menuSelection = 0;
                            }
                            // A new track restarts this screen: it slides out and, since
                            // nextScreen is still 26, is built again with the new table.
                            if (lastSelection != menuSelection) {
                                scrollTarget = 0;
                                entered = 0;
                                transition = 2;
                                animStep = 0;
                                lastMenuIndex = lastSelection;
                                screenChoices[26] = menuSelection;
                            }
                        } else {
                            // The caret blinks every two frames around the character at index
                            // editPos.
                            if ((frameTick & 2) == 2) {
                                int fullWidth = font.stringWidth(editBuffer.toString());
                                int prefixWidth = font.stringWidth(
                                        editBuffer.toString().substring(0, editPos));
                                int caretX = (slotSizes[2 + editRow << 1]
                                        - fullWidth >> 1)
                                        + slotPos[2 + editRow << 1] + prefixWidth - 1;
                                int caretY = slotPos[(2 + editRow << 1) + 1] + 1 + scrollY;
                                screenGraphics.setColor(-1);
                                screenGraphics.drawRect(caretX, caretY,
                                        font.stringWidth(
                                        editBuffer.toString().substring(editPos, editPos + 1)) + 2,
                                        slotSizes[(2 + editRow << 1) + 1] - 2);
                            }
                            // The view scrolls up 2 per frame until the edited row is in sight.
                            if (scrollTarget + slotPos[1 + (editRow + 2 << 1)]
                                    + slotSizes[1 + (editRow + 2 << 1)] + 5 > 113) {
                                scrollTarget -= 2;
                            }
                            int action = handleTextInput(playerName, 3);
                            // After an edit or an accept, the row image is rebuilt with the edited
                            // text at the same place.
                            if ((action & 0x80) == 0) {
                                int textY = slotPos[3] + slotSizes[3] + (2 + editRow) * 5
                                        + editRow * frameHeights[5] + topOffset;
                                slideSide = 2;
                                labels[2 + editRow] = editBuffer;
                                drawItem(screenGraphics, 14 + editRow, 2 + editRow, textY,
                                        0, 0, 2147448320  , 0, 128);
                                int textX = (128 - slotSizes[2 + editRow << 1]
                                        - 5 * frameWidths[9]
                                        - 2 * frameWidths[19]
                                        - frameWidths[5] - 4 >> 1);
                                slotPos[2 + editRow << 1] = textX + frameWidths[5];
                            }
                            // Confirming or backing out both commit the first three characters of
                            // the edit buffer to the table and to playerName, then save.
                            if (action == 1 || action == -1) {
                                playerName[0] = bestNames[menuSelection][editRow][0] = editBuffer.charAt(0);
                                playerName[1] = bestNames[menuSelection][editRow][1] = editBuffer.charAt(1);
                                playerName[2] = bestNames[menuSelection][editRow][2] = editBuffer.charAt(2);
                                saveProgress();
                                nextScreen = 26;
                            }
                        }
                    }
                } else {
                    // Each frame of the build adds the next row, stopping at the first empty row
                    // or after row 4.
                    animStep = 0;
                    if (screen == 11) {
                        menuSelection = track;
                    } else {
                        menuSelection = screenChoices[26];
                    }
                    lastMenuIndex = menuSelection;
                    scrollY = 0;
                    scrollTarget = 0;
                    // The first build frame adds the track title, and on screen 11 a second header
                    // item.
                    if (slotCount == 0) {
                        slideSide = 0;
                        int startY = contentTop;
                        labels[0] = new StringBuffer().append((menuSelection & 3) + 1);
                        drawItem(screenGraphics, 45 + (menuSelection >> 2), slotCount++,
                                startY, 0, 0, 2147448320  , 1, 118);
                        if (screen == 11) {
                            int secondY = startY + (slotSizes[1] + 2);
                            drawItem(screenGraphics, 58, slotCount++, secondY, 0, 0,
                                    2147448320  , 1, 118);
                        }
                    } else {
                        int slot = slotCount - 1;
                        if (screen == 11) {
                            slot--;
                        }
                        if (bestTimes[menuSelection][slot] != -1) {
                            int rowX;
                            if (screen == 11) {
                                // rowX is the item's y: below the header items, each row is 5
                                // pixels plus an icon height below the last.
                                rowX = slotPos[3] + slotSizes[3] + slotCount * 5
                                        + (slotCount - 2) * frameHeights[5] + topOffset;
                            } else {
                                rowX = slotPos[1] + slotSizes[1] + slotCount * 5
                                        + (slotCount - 1) * frameHeights[5] + topOffset;
                            }
                            slideSide = 2;
                            labels[slotCount] = new StringBuffer().append(bestNames[menuSelection][slot]);
                            drawItem(screenGraphics, 12 + slotCount, slotCount, rowX, 0,
                                    0, 2147448320  , 0, 128);
                            // The row is centered as the text box plus five digits, two
                            // separators, the icon and 4 pixels.
                            int textX = (128 - slotSizes[slotCount << 1]
                                    - 5 * frameWidths[9]
                                    - 2 * frameWidths[19]
                                    - frameWidths[5] - 4 >> 1);
                            slotPos[slotCount << 1] = textX + frameWidths[5];
                            rowDrivers[slot] = bestDrivers[menuSelection][slot];
                            slotCount++;
                            if (slot == 4) {
                                entered = 1;
                            }
                        } else {
                            entered = 1;
                        }
                    }
                }
            } else if (screen == 21) {
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                }
                // Items: 0 language, 1 vibration, 2 sound.
                int itemCount = 0;
                itemCount++;
                int vibrationItem = itemCount;
                itemCount++;
                int soundItem = itemCount;
                itemCount++;
                int action = updateMenu(screenGraphics, 31, itemCount, 0, 0, 2147448320, 1);
                if (action == -1) {
                    nextScreen = 3;
                } else if (action == 0) {
                    nextScreen = 30;
                } else if (action == vibrationItem) {
                    nextScreen = 23;
                } else if (action == soundItem) {
                    nextScreen = 25;
                }
            } else if (screen == 19) {
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                }
                // Each help topic opens text screen 20 with menuSelection as the topic.
                int action = updateMenu(screenGraphics, 23, 2, 0, 0, 2147448320, 1);
                if (action == -1) {
                    nextScreen = 3;
                } else if ((action & 0x80) == 0) {
                    menuSelection = action & 0x7f;
                    nextScreen = 20;
                }
            } else if (screen == 23) {
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                    stopSound(0);
                    screenChoices[screen] = vibraEnabled;
                    idleTicks = 0;
                }
                int action = updateMenu(screenGraphics, 38, 2, 0, 0, 2147448320, 1);
                if (action == -1) {
                    // Back restores the setting saved on entry and stops any preview.
                    vibraEnabled = screenChoices[screen];
                    stopVibra();
                    nextScreen = 21;
                } else if ((action & 0x80) == 0) {
                    vibraEnabled = menuSelection;
                    nextScreen = 21;
                    stopVibra();
                    saveSettings();
                } else {
                    if (lastSelection != menuSelection) {
                        vibraEnabled = menuSelection;
                        if (menuSelection == 0) {
                            stopVibra();
                        } else {
                            vibrate(50, 300L);
                            idleTicks = 0;
                        }
                    }
                    // keep the preview vibration pulsing while "on" is highlighted
                    if (menuSelection == 1 && getVibraState() == 0) {
                        if (idleTicks == 20) {
                            idleTicks = 0;
                            vibrate(50, 300L);
                        }
                        idleTicks++;
                    }
                }
            } else if (screen == 25) {
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                    screenChoices[25] = soundLevel;
                    // Music plays as a preview; highlighting a level changes its gain at once.
                    playSound((byte) 0, 0, GAIN_LEVELS[soundLevel], 0);
                }
                int action = updateMenu(screenGraphics, 34, 4, 0, 0, 2147448320, 1);
                if (action == -1) {
                    // Back restores the gain of the saved level.
                    setSoundGain(1, GAIN_LEVELS[soundLevel]);
                    nextScreen = 21;
                } else if ((action & 0x80) == 0) {
                    soundLevel = menuSelection;
                    nextScreen = 21;
                    saveSettings();
                } else if (lastSelection != menuSelection) {
                    setSoundGain(0, GAIN_LEVELS[menuSelection & 0x7f]);
                }
            } else if (screen == 20 || screen == 4) {
                if (frameTick == 0) {
                    if (screen == 4) {
                        menuSelection = 2;
                    }
                    holder.setSoftKeys(strings[43], null);
                }
                screenChoices[screen] = -1;
                // The string index is read before updateMenu replaces menuSelection with -1. The
                // single item is built on the first call, so the later calls passing 24 change
                // nothing.
                if (updateMenu(screenGraphics, 25 + menuSelection, 1, 0, 0, 2147448320, 1) == -1) {
                    if (screen == 4) {
                        nextScreen = 3;
                    } else {
                        nextScreen = 19;
                    }
                }
            } else if (screen == 12) {
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                }
                // Item 0 starts the cup over from driver choice and item 1 continues to the
                // standings.
                int action = updateMenu(screenGraphics, 52, 2, 0, 0, 2147448320, 1);
                if (action == -1) {
                    nextScreen = 3;
                } else if (action == 0) {
                    nextScreen = 6;
                } else if (action == 1) {
                    nextScreen = 14;
                }
            } else if (screen == 13) {
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                }
                // unlockedCups is the number of unlocked cups, 1 to 3.
                int action = updateMenu(screenGraphics, 54, unlockedCups, 0, 0, 2147448320, 1);
                if (action == -1) {
                    nextScreen = 6;
                } else if ((action & 0x80) == 0) {
                    // cup becomes the 1-based cup number.
                    cup = action + 1;
                    cupRacesDone = 0;
                    for (int k = 0; k < 4; k++) {
                        cupPoints[k] = 0;
                        // Standings start with the player's driver, then the others in turn. For
                        // example, driver 2 gives 2, 3, 0, 1.
                        standings[k] = driver + k & 3;
                    }
                    nextScreen = 14;
                }
            } else if (screen == 14) {
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[42], strings[43]);
                }
                if (entered == 0) {
                    slideSide = 0;
                    drawItem(screenGraphics, 54 + (cup - 1), slotCount++, contentTop, 0, 0,
                            2147448320, 1, 118);
                    slideSide = 0;
                    labels[0] = new StringBuffer().append(cupRacesDone).append("/3");
                    drawItem(screenGraphics, 57, slotCount++, contentTop + slotSizes[1] + 5, 0, 0,
                            2147448320, 1, 118);
                    // Points only count when returning from a race (pointsPending set on screen 10).
                    // pointsPending is cleared right after, so re-entering from pause does not count
                    // them twice.
                    if (cupRacesDone != 0 && pointsPending == 1) {
                        // award 4, 2, 1 and 0 points by finishing place
                        int points = 4;
                        for (int place = 0; place < 4; place++) {
                            // Points go to the driver kind in each place, not to the slot.
                            cupPoints[objectData[finishOrder[place] * 19 + 0]] += points;
                            points >>= 1;
                        }
                        // Bubble sort by points, highest first; equal points keep their earlier
                        // order.
                        int swapped = 1;
                        while (swapped == 1) {
                            swapped = 0;
                            for (int k = 1; k < 4; k++) {
                                if (cupPoints[standings[k - 1]] < cupPoints[standings[k]]) {
                                    int tmp = standings[k - 1];
                                    standings[k - 1] = standings[k];
                                    standings[k] = tmp;
                                    swapped = 1;
                                }
                            }
                        }
                    }
                    pointsPending = 0;
                    entered = 1;
                    // Progress is saved each time the standings are built, including after each
                    // awarded race.
                    saveOptions();
                }
                for (int k = 0; k < slotCount; k++) {
                    drawSlot(k, false);
                }
                int listY = slotPos[3] + scrollY + slotSizes[3] + 5;
                if (transition == 0) {
                    listY = 113 + animStep * (listY - 113) / 10;
                } else if (transition == 2) {
                    listY -= animStep * (listY - 113) / 5;
                }
                for (int place = 0; place < 4; place++) {
                    int shake = 0;
                    // The player's row wobbles so it stands out.
                    if (standings[place] == driver) {
                        shake -= animTick & 3;
                    }
                    int placeX = 128 - frameWidths[9] * 5 - frameWidths[5] - 20 >> 1;
                    drawSprite(placeX, listY + 4, 10 + place, 0, screenGraphics,
                            bufferGraphics, 128, 113);
                    int faceX = placeX + (frameWidths[9] + 4);
                    drawSprite(faceX + shake, listY, 5 + standings[place], 0, screenGraphics,
                            bufferGraphics, 128, 113);
                    int blankX = faceX + (frameWidths[5] + 4);
                    drawSprite(blankX, listY, 21, 0, screenGraphics, bufferGraphics, 128, 113);
                    int blank2X = blankX + (frameWidths[9] + 4);
                    drawSprite(blank2X, listY, 21, 0, screenGraphics, bufferGraphics, 128, 113);
                    int tensX;
                    // A blank sprite stands in for the tens digit below 10.
                    if (cupPoints[standings[place]] > 9) {
                        tensX = blank2X + (frameWidths[9] + 4);
                        drawSprite(tensX, listY, 9 + cupPoints[standings[place]] / 10, 0, screenGraphics,
                                bufferGraphics, 128, 113);
                    } else {
                        tensX = blank2X + (frameWidths[9] + 4);
                        drawSprite(tensX, listY, 21, 0, screenGraphics, bufferGraphics, 128, 113);
                    }
                    drawSprite(tensX + (frameWidths[9] + 4), listY, 9 + cupPoints[standings[place]] % 10, 0,
                            screenGraphics, bufferGraphics, 128, 113);
                    listY += frameHeights[5] + 5;
                }
                int listEnd = listY - (scrollY + 5);
                // Fire goes to the next race, or to the cup result after the third.
                if ((newKeys & 16) != 0) {
                    if (cupRacesDone != 3) {
                        nextScreen = 8;
                    } else {
                        nextScreen = 15;
                    }
                } else if ((newKeys & 128) != 0) {
                    nextScreen = 3;
                } else if ((newKeys & 8) != 0) {
                    scrollY -= 8;
                } else if ((keys & 8) != 0) {
                    scrollY -= 2;
                } else if ((newKeys & 4) != 0) {
                    scrollY += 8;
                } else if ((keys & 4) != 0) {
                    scrollY += 2;
                }
                if (scrollY > 0) {
                    scrollY = 0;
                }
                // The list may scroll up only until its end sits an icon height above 113.
                if (scrollY <= 113 - listEnd - frameHeights[5]) {
                    scrollY = 113 - listEnd - frameHeights[5];
                }
            } else if (screen == 15) {
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[42], null);
                }
                int lineCount = 1;
                int trackBits = 0;
                int bonusBits = 0;
                int nextCup = cup + 1;
                int tie = 0;
                int playerWon = 0;
                screenChoices[15] = 0;
                // The player wins on sole or shared first place.
                if (standings[0] == driver) {
                    playerWon = 1;
                }
                for (int k = 1; k < 4; k++) {
                    if (cupPoints[standings[k]] == cupPoints[standings[0]]) {
                        tie = 1;
                        if (standings[k] == driver) {
                            playerWon = 1;
                        }
                    }
                }
                if (playerWon == 1) {
                    labels[0] = strings[60];
                    // A win unlocks this cup's first three tracks, 7 << 4 * (cup - 1); an outright
                    // win also unlocks the fourth, 8 << 4 * (cup - 1). For example, cup 2 gives
                    // 0x70 and 0x80.
                    trackBits = 7 << (cup - 1 << 2);
                    if (unlockedCups < nextCup && nextCup <= 3) {
                        labels[lineCount] = strings[61];
                        lineCount++;
                    }
                    if (tie == 0) {
                        bonusBits = 8 << (cup - 1 << 2);
                    }
                    // At most one track message is shown, and only for tracks not already
                    // unlocked.
                    if (trackBits != 0 && (unlockedTracks & trackBits) == 0) {
                        labels[lineCount] = strings[62];
                        lineCount++;
                    } else if (bonusBits != 0 && (unlockedTracks & bonusBits) == 0) {
                        labels[lineCount] = strings[63];
                        lineCount++;
                    }
                } else {
                    labels[0] = strings[59];
                    // A loss keeps nextCup at unlockedCups, so nothing unlocks and the ending cannot
                    // trigger.
                    nextCup = unlockedCups;
                }
                int action = updateMenu(screenGraphics, 12, lineCount, 0, 0, 2147448320, 1);
                if (action == -1 || (action & 0x80) == 0) {
                    if (nextCup <= 3 && nextCup > unlockedCups) {
                        unlockedCups = nextCup;
                    }
                    unlockedTracks |= bonusBits | trackBits;
                    cup = 0;
                    saveOptions();
                    // Winning cup 3 makes nextCup 4, which leads to the ending screen.
                    if (nextCup == 4) {
                        nextScreen = 18;
                    } else {
                        nextScreen = 3;
                    }
                }
            } else if (screen == 18) {
                if (frameTick == 0) {
                    background = null;
                    System.gc();
                    holder.setSoftKeys(strings[42], null);
                    screenGraphics.setColor(-6250241);
                    screenGraphics.fillRect(0, 0, 128, 113);
                    drawSprite(128 - frameWidths[37] >> 1, 113 - frameHeights[37] >> 1,
                            37, 0, screenGraphics, bufferGraphics, 128, 113);
                }
                // Any key returns from the ending to the main menu.
                if (newKeys != 0) {
                    cachedImage = null;
                    nextScreen = 3;
                }
            } else if (screen == 8) {
                if (frameTick == 0) {
                    holder.setSoftKeys(strings[40], strings[43]);
                }
                if (entered == 0) {
                    int titleY = contentTop;
                    int titleId = 57;
                    slotCount = 0;
                    if (cup != 0) {
                        slideSide = 0;
                        drawItem(screenGraphics, 54 + (cup - 1), 0, titleY, 0, 0,
                                2147448320, 1, 118);
                        titleY += slotSizes[1] + 5;
                        slotCount++;
                        // In a cup the track follows from the cup and the race count; for example,
                        // cup 2 after one race gives track 5.
                        track = (cup - 1 << 2) + cupRacesDone;
                        slideSide = 0;
                        labels[0] = new StringBuffer().append(cupRacesDone + 1).append("/3");
                    } else {
                        slideSide = 0;
                        labels[0] = new StringBuffer().append((track & 3) + 1);
                        titleId = 45 + (track >> 2);
                    }
                    drawItem(screenGraphics, titleId, slotCount, titleY, 0, 0,
                            2147448320, 1, 118);
                    slotCount++;
                    entered = 1;
                }
                int trackX = 64 - frameWidths[31] >> 1;
                int driverX = 192 - frameWidths[5] >> 1;
                int textBottom = slotPos[1 + (slotCount - 1 << 1)] + slotSizes[1 + (slotCount - 1 << 1)] + 5;
                int middleY = textBottom + (108 - textBottom >> 1);
                if (transition == 0) {
                    trackX = -frameWidths[31] + animStep * (trackX + frameWidths[31]) / 10;
                    driverX = 128 + animStep * (driverX - 128) / 10;
                } else if (transition == 2) {
                    trackX -= animStep * (trackX + (frameWidths[31] << 1)) / 5;
                    driverX -= animStep * (driverX - (128 + frameWidths[5])) / 5;
                }
                drawSprite(trackX, middleY - (frameHeights[31] >> 1), 31 + (track >> 2), 0,
                        screenGraphics, bufferGraphics, 128, 113);
                drawSprite(driverX, middleY - (frameHeights[5] >> 1), 5 + driver, 0,
                        screenGraphics, bufferGraphics, 128, 113);
                for (int k = 0; k < slotCount; k++) {
                    drawSlot(k, false);
                }
                // Back returns to the standings or the track choice; any other key starts the
                // race.
                if (newKeys != 0) {
                    if ((newKeys & 0x80) != 0) {
                        if (cup != 0) {
                            nextScreen = 14;
                        } else {
                            nextScreen = 7;
                        }
                    } else {
                        nextScreen = 0;
                    }
                }
            }
            if (screen != 1 && screen != 2 && screen != 18) {
                screenGraphics.setColor(-16777216);
                screenGraphics.drawLine(0, frameHeights[28] + slideOffset + 1, 128, frameHeights[28] + slideOffset + 1);
                drawSprite(64, slideOffset + 1, 29, 0, screenGraphics,
                        bufferGraphics, 128, 113);
                // Slide-out ends when animStep reaches 5: the requested screen takes over with a
                // new random slide direction and empty slots.
                if (transition == 2) {
                    scrollY >>= 1;
                    if (animStep == 5) {
                        scrollY = 0;
                        entered = 0;
                        previousScreen = screen;
                        screen = nextScreen;
                        animStep = 0;
                        transition = 0;
                        slotCount = 0;
                        // Java's % keeps the dividend's sign, so the result is made nonnegative to
                        // get 0 to 3.
                        slideSide = random.nextInt() % 4;
                        if (slideSide < 0) {
                            slideSide = -slideSide;
                        }
                    }
                }
            }
            if (soundLevel != 0 && screen != 1 && screen != 23 && screen != 25 && screen != 24) {
                if (getSoundState(0) != 0) {
                    loadSettings();
                    playSound((byte) 0, 0, GAIN_LEVELS[soundLevel], 1);
                }
            }
            // The soft-key strip below 113 is painted only on a screen's first frame.
            if (holder.rightSoftKey != null || holder.leftSoftKey != null) {
                if (frameTick == 0) {
                    screenGraphics.setColor(-1);
                    screenGraphics.setClip(0, 113, 128, 128);
                    screenGraphics.fillRect(0, 113, 128, 15);
                    screenGraphics.setColor(0);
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
            // animStep counts every menu frame, which drives both slide directions.
            animStep++;
            // Entering the race stops menu sound, drops menu images and loads race data. Coming
            // back from pause (previousScreen 9) keeps the race state instead of initializing.
            if (screen == 0) {
                stopSound(0);
                tileImage = null;
                System.gc();
                holder.setSoftKeys(strings[44], null);
                clearImages();
                // The race sprite set replaces the menu set until the race ends.
                loadSpriteData("Data.dat", "j", 6634);
                if (previousScreen != 9) {
                    initialize(track, driver);
                }
                drawSprite(126, 126, 107, 0, screenGraphics, bufferGraphics, 128, 128);
                drawSprite(127, 127, skySprite, 0, screenGraphics, bufferGraphics, 128, 128);
            } else if (nextScreen != screen) {
                if (screen != 2 && screen != 18) {
                    lastMenuIndex = menuSelection;
                    screenChoices[screen] = menuSelection;
                    if (transition != 2) {
                        transition = 2;
                        animStep = 0;
                    }
                } else {
                    entered = 0;
                    screen = nextScreen;
                    animStep = 0;
                    transition = 0;
                    slotCount = 0;
                    slideSide = random.nextInt() % 4;
                    if (slideSide < 0) {
                        slideSide = -slideSide;
                    }
                }
            } else if (menuSelection != lastSelection) {
                lastMenuIndex = lastSelection;
                lastSelection = menuSelection;
            }
        }
        updateVibra();
        // The Graphics references are dropped so they are not used outside paint.
        screenGraphics = null;
        bufferGraphics = null;
        holder.paintPending = 0;
    }
}
