package app.engine;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

public class GameCanvas extends FullCanvas {
  public StringBuffer[] text;
  public int[] config;
  public int[] table;
  public int roadWidth;
  public byte[] segmentCurves;
  public byte[] segmentColors;
  public int[] results;
  public int alt;
  public int bgDrawn;
  public int n;
  public int[] scores;
  public int n2;
  public int len;
  public int two;
  public int one;
  public int aliens;
  public int n3;
  public int raceState;
  public int roadStyle;
  public int backColor;
  public int[] mus;
  public int[] counter;
  public int[] racerOrder;
  public int[] racerRank;
  public int[] effectX;
  public int[] effectY;
  public int[] effectAge;
  public int[] trackObjects;
  public int[] objectStates;
  public int[] pathLengths;
  public int[][] paths;
  public int[] headerValues;

  public void initialize(int pluginNum, int jarNum) {
    boolean mirrored = false;
    int fixedColor = -1;
    resetState();
    this.roadStyle = -1;
    // Indices above 2 map onto mirrored versions of the stored tracks
    if (pluginNum >= 3) {
      // Worked mapping: 3 gives stored track 3 mirrored with fixed colour 82, 7 gives 5 mirrored,
      // and 11 and above give 8 mirrored. 4 gives 3 and 8 gives 6, both unmirrored.
      pluginNum -= 1;
      if (pluginNum == 2) {
        pluginNum = 3;
        mirrored = true;
        fixedColor = 82;
        this.roadStyle = 1;
      } else if (pluginNum >= 6) {
        pluginNum -= 1;
        if (pluginNum == 5) {
          pluginNum = 5;
          mirrored = true;
        } else if (pluginNum >= 9) {
          pluginNum = 8;
          mirrored = true;
        }
      }
    }
    try {
      InputStream resourceAsStream = getClass().getResourceAsStream("Data.dat");
      resourceAsStream.skip(8655L);
      int[] array11 = new int[8];
      for (int index = 0; index < 8; ++index) {
        array11[index] = resourceAsStream.read();
        // Each header value is a 16-bit word, low byte first.
        array11[index] |= resourceAsStream.read() << 8;
      }
      this.headerValues = array11;
      this.paths = new int[4][];
      for (int pathIndex = 0; pathIndex < 4; ++pathIndex) {
        int[] array12 = new int[65];
        for (int index2 = 0; index2 < 65; ++index2) {
          array12[index2] = resourceAsStream.read();
        }
        this.paths[pathIndex] = array12;
      }
      byte[] curveBuffer = new byte[64];
      byte[] colorBuffer = new byte[64];
      int[] objectData = new int[256];
      int segmentCount = 0;
      int skyColor = 0;
      // Every record up to pluginNum is parsed in turn, and the counts reset on each pass, so only
      // the last record's data survives.
      for (int skyColor2 = 0; skyColor2 <= pluginNum; ++skyColor2) {
        int styleByte = resourceAsStream.read();
        if (skyColor2 == pluginNum) {
          if (this.roadStyle < 0) {
            this.roadStyle = styleByte;
          }
          if (this.roadStyle == 0) {
            this.backColor = 12231935;
          } else if (this.roadStyle == 1) {
            this.backColor = 12290099;
          } else {
            this.backColor = 0;
          }
          // roadStyle is offset by 95 only after it has chosen backColor.
          this.roadStyle += 95;
        }
        this.roadWidth = resourceAsStream.read();
        // read() gives 0..255, or -1 at end of stream. Only -1 is changed here, to 255.
        if (this.roadWidth < 0) {
          this.roadWidth += 256;
        }
        int offsetByte = resourceAsStream.read();
        if (offsetByte > 127) {
          offsetByte -= 256;
        }
        skyColor = 0;
        segmentCount = 0;
        // A segment's curve is the byte read at the end of the previous segment, so segment 0
        // always has curve 0. The segment followed by 127 is still counted, and the buffers hold
        // at most 64 segments.
        for (int skyColor3 = 0; skyColor3 != 127;) {
          curveBuffer[segmentCount] = (byte) skyColor3;
          colorBuffer[segmentCount] = (byte) resourceAsStream.read();
          skyColor3 = resourceAsStream.read();
          if (skyColor3 > 127) {
            skyColor3 -= 256;
          }
          // Values from 60 up (except the 127 terminator) introduce track objects
          while (skyColor3 >= 60 && skyColor3 != 127) {
            int objectType;
            if (skyColor3 == 60) {
              objectType = 5;
            } else if (skyColor3 == 61) {
              objectType = 6;
            } else if (skyColor3 == 62) {
              objectType = 120;
            } else {
              // Codes 63 to 126 fall back to type 5.
              objectType = 5;
            }
            objectData[skyColor + 1] = objectType << 16;
            int positionByte = resourceAsStream.read();
            if (positionByte < 0) {
              positionByte += 256;
            }
            // Each object takes two ints: segment * 256 + position byte (segment 3, byte 40 gives
            // 808), then high byte << 24 | type << 16 | two parameter bytes.
            objectData[skyColor + 0] = segmentCount * 256 + positionByte;
            int highByte = resourceAsStream.read() & 0xFF;
            objectData[skyColor + 1] |= highByte << 24;
            // Only types 5 and 6 carry the two parameter bytes. Type 120 does not.
            if (objectType > 4 && objectType < 7) {
              int paramHigh = resourceAsStream.read();
              if (paramHigh < 0) {
                paramHigh += 256;
              }
              objectData[skyColor + 1] |= paramHigh << 8;
              int paramLow = resourceAsStream.read();
              if (paramLow < 0) {
                paramLow += 256;
              }
              objectData[skyColor + 1] |= paramLow;
            }
            skyColor3 = resourceAsStream.read();
            if (skyColor3 > 127) {
              skyColor3 -= 256;
            }
            skyColor += 2;
          }
          ++segmentCount;
        }
      }
      byte[] temp1 = new byte[segmentCount];
      byte[] temp2 = new byte[segmentCount];
      int[] array3 = new int[skyColor];
      if (!mirrored) {
        for (int index3 = 0; index3 < segmentCount; ++index3) {
          temp1[index3] = curveBuffer[index3];
          temp2[index3] = colorBuffer[index3];
        }
        for (int index4 = 0; index4 < skyColor; index4 += 2) {
          array3[index4 + 0] = objectData[index4 + 0];
          array3[index4 + 1] = objectData[index4 + 1];
        }
      } else {
        // Mirrored track: reverse the segment order and negate the curves
        for (int index5 = 0; index5 < segmentCount; ++index5) {
          temp1[index5] = (byte) -curveBuffer[segmentCount - 1 - index5];
          if (fixedColor < 0) {
            // Mirroring swaps bits 0-2 with bits 5-7 and keeps bits 3-4, so 0x07 becomes 0xE0.
            temp2[index5] = (byte) ((colorBuffer[segmentCount - 1 - index5] & 0x7) >> 0 << 5
                | (colorBuffer[segmentCount - 1 - index5] & 0x18)
                | (colorBuffer[segmentCount - 1 - index5] & 0xE0) >> 5 << 0);
          } else {
            temp2[index5] = (byte) fixedColor;
          }
        }
        for (int index6 = 0; index6 < skyColor; index6 += 2) {
          // Mirrored positions count back from the track end, and the pairs are written in reverse
          // so objects stay in ascending position order. With 20 segments, 300 becomes 5120 - 300
          // = 4820.
          array3[skyColor - 2 - (index6 - 0)] = segmentCount * 256 - objectData[index6 + 0];
          if ((objectData[index6 + 1] >> 16 & 0xFF) == 0x6) {
            // For type 6 the high byte is negated after adding the parameter's high byte, so 10
            // with parameter high byte 4 becomes -14.
            array3[skyColor - 2 - (index6 - 1)] = -((objectData[index6 + 1] >> 24) + (objectData[index6 + 1] >> 8 & 0xFF))
                << 24 | (objectData[index6 + 1] & 0xFFFFFF);
          } else {
            array3[skyColor - 2 - (index6 - 1)] = -(objectData[index6 + 1] >> 24) << 24
                | (objectData[index6 + 1] & 0xFFFFFF);
          }
        }
      }
      this.segmentCurves = temp1;
      this.segmentColors = temp2;
      this.trackObjects = array3;
      this.objectStates = new int[this.trackObjects.length / 2];
      for (int length = 0; length < this.objectStates.length; ++length) {
        this.objectStates[length] = 0;
      }
      curveBuffer = null;
      colorBuffer = null;
      objectData = null;
      System.gc();
      resourceAsStream.close();
    } catch (IOException ex) {
    }
    // mus holds 12 slots of 19 ints. Slots 0-3 are the racers.
    this.mus = new int[228];
    this.counter = new int[12];
    this.racerOrder = new int[4];
    this.racerRank = new int[4];
    for (int index7 = 0; index7 < 4; ++index7) {
      this.racerOrder[index7] = index7;
      this.racerRank[index7] = index7;
      this.counter[index7] = index7;
      this.mus[index7 * 19 + 15] = -this.config[98] << 8;
      // The shift applies to the whole sum: with roadWidth 120, even racers get -30 << 8 and odd
      // racers +30 << 8.
      this.mus[index7 * 19 + 1] = -this.roadWidth / 4 + this.roadWidth / 2 * (index7 & 0x1) << 8;
      // Racers 2 and 3 start 10240 ahead, in units where the track length is segmentCount << 16.
      this.mus[index7 * 19 + 8] = 5120 * (index7 & 0x2);
      // Adding the track length first keeps the modulo result non-negative.
      this.mus[index7 * 19 + 3] = (this.mus[index7 * 19 + 8] + (this.segmentCurves.length << 16)) % (this.segmentCurves.length << 16);
      // jarNum rotates which kind each racer gets, and the kind sets field 9.
      this.mus[index7 * 19 + 0] = (0 + jarNum + index7) % 4;
      if (this.mus[index7 * 19 + 0] == 0) {
        this.mus[index7 * 19 + 9] = 98304;
      } else if (this.mus[index7 * 19 + 0] == 1) {
        this.mus[index7 * 19 + 9] = 65536;
      } else if (this.mus[index7 * 19 + 0] == 2) {
        this.mus[index7 * 19 + 9] = 65536;
      } else {
        this.mus[index7 * 19 + 9] = 98304;
      }
      this.mus[index7 * 19 + 9] |= 8192;
      this.mus[index7 * 19 + 18] = (this.mus[index7 * 19 + 12] = (this.mus[index7 * 19 + 11] = (this.mus[index7 * 19 + 10] = (this.mus[index7 * 19 + 6] = 0))));
      this.mus[index7 * 19 + 17] = -1;
    }
    this.results = new int[5];
    for (int slot = 4; slot < 12; ++slot) {
      this.counter[slot] = slot;
      this.mus[slot * 19 + 3] = Integer.MIN_VALUE;
    }
    this.pathLengths = new int[4];
    for (int index20 = 0; index20 < 4; ++index20) {
      int pathLength;
      for (pathLength = 0; pathLength < this.paths[index20].length && this.paths[index20][pathLength] != 0; ++pathLength) {
      }
      // Length is the count of bytes before the first zero (at most 65), times 64: 10 bytes give
      // 640.
      this.pathLengths[index20] = pathLength << 6;
    }
    this.raceState = 0;
    this.effectX = new int[6];
    this.effectY = new int[6];
    this.effectAge = new int[6];
    this.bgDrawn = 0;
    this.n = 0;
    this.alt = 0;
    this.scores = new int[4];
    for (int scoreIndex = 0; scoreIndex < 4;) {
      this.scores[scoreIndex++] = -1;
    }
    this.aliens = 0;
    this.one = 0;
    this.two = 0;
    // len is racer 0's position minus 5120, wrapped into the track. With 10 segments, 0 becomes
    // 655360 - 5120 = 650240.
    int length2 = this.mus[this.aliens * 19 + 3] - 5120;
    if (length2 < 0) {
      length2 += this.segmentCurves.length << 16;
    }
    this.len = (length2 + (this.segmentCurves.length << 16)) % (this.segmentCurves.length << 16);
    this.n2 = this.mus[this.aliens * 19 + 1];
    this.n3 = 0;
    System.gc();
  }
}
