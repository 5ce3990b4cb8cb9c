package app.engine;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas
{
    public int frameTick;
    public Graphics screenGraphics;
    public Graphics offscreenGraphics;
    public Sound sound;
    public byte[][] frameData;
    public int prevIndex = -1;
    public int hold;
    public int choice;
    public long elapsedMs;
    public int frameCount;
    public static int textWidth;
    public int keyCursor;
    public int[] keyCodes;
    public int[] keyStates;
    public int inputKeys;
    public int keysPressed;
    public int keyCode;
    /** Index into the letters of the last pressed digit key while editing text. */
    public int charIndex;
    public int drawIndex;
    public StringBuffer[] texts;
    public StringBuffer[] labels2;
    public int[] heights;
    public int[] candidates;
    public int difficulty = 1;
    public int[] lineX;
    public int[] lineWidth;
    public int[] layerX;
    public int[] flags2;
    public int gameMode = 1;
    public int optionB;
    public int menuIndex;
    public Random random;
    public Random decoyRandom;
    public int difficulty2 = 2;
    public int mode;
    public byte entered;
    public byte language;
    public byte cursor = 1;
    public byte actionHeld;
    public int animStep;
    public int menuSelection = 1;
    public int hitCount;
    public int delayFrames;
    public int[] itemPos;
    public int[] drawnPos;
    public Image[] frameImages;
    public int[] frameOffsets;
    public int[] frameDurations;
    public int columns = 2;
    public int[] choiceIndices;
    public int scrollY;
    public int depth;
    public int[] counters;
    public byte[] rowIcons;
    public int[] optionCosts;
    public int armorLevel;
    public StringBuffer editBuffer;
    public int ammo;
    public int lastEditKey;
    public int flagByte = 1;
    public int lapsDone;
    public int[] scores;
    public int hintIndex;
    public int extraValue;
    public char[] dotChars;
    public byte[][] grid;
    public char[][][] dialogLines;
    public int[][] gridValues;
    private MainMidlet holder;
    public boolean paused;

    /** Bit 0, 1 and 2 are set when the records S0, S1 and S2 hold their expected length. */
    public int validRecordMask()
    {
        // The length header is the only check on a record, so any change to a record's size must
        // be made in the save method and here together.
        int v = 0;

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
        // Record S0 is 9 bytes: the length header at 0 and one byte each for difficulty, choice,
        // mode, difficulty2 and language at 4 to 8.
        byte[] b = new byte[9];

        b[4] = ( byte ) difficulty;
        b[7] = ( byte ) difficulty2;
        b[6] = ( byte ) mode;
        b[5] = ( byte ) choice;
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
        byte[] b = loadRecord( "S0", 0 );

        // An invalid record leaves language unchanged.
        if ( b == null || ( validRecordMask() & 1 ) == 0 )
        {
            difficulty = 1;
            difficulty2 = 1;
            mode = 1;
            choice = 0;

            return;
        }

        // Bytes are signed, so a stored value above 127 reads back negative.
        difficulty = b[4];
        difficulty2 = b[7];
        mode = b[6];
        choice = b[5];
        language = b[8];
    }

    public void saveProgress()
    {
        // Record S1 is 487 bytes: a length header at 0, dotChars at 4 to 6, 60 gridValues ints at
        // 7 to 246, 60 × 3 dialogLines chars at 247 to 426 and 60 grid bytes at 427 to 486.
        byte[] b = new byte[487];

        for ( int i = 0; i < 3; ++i )
        {
            // Only the low 8 bits of each character are stored.
            b[4 + i] = ( byte ) dotChars[i];
        }
        for ( int i = 0, k = 0; i < 12; ++i ) {
            for ( int j = 0; j < 5; ++j, ++k ) {
                writeInt( gridValues[i][j], b, 7 + j * 4 + i * 4 * 5 );
                b[427 + k] = grid[i][j];
                for ( int midlet = 0; midlet < 3; ++midlet ) {
                    b[247 + k * 3 + midlet] = ( byte ) dialogLines[i][j][midlet];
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

        if ( b == null || ( validRecordMask() & 2 ) == 0 )
        {
            for ( int i = 0; i < 12; ++i )
            {
                for ( int j = 0; j < 5; ++j )
                {
                    gridValues[i][j] = -1;
                    grid[i][j] = 0;

                    for ( int midlet = 0; midlet < 3; ++midlet )
                    {
                        dialogLines[i][j][midlet] = ( char ) 0;
                    }
                }
            }

            return;
        }

        for ( int i = 0; i < 3; ++i )
        {
            dotChars[i] = ( char ) b[4 + i];
        }

        for ( int i = 0, k = 0; i < 12; ++i )
        {
            for ( int j = 0; j < 5; ++j, ++k )
            {
                gridValues[i][j] = readInt( b, 7 + j * 4 + i * 4 * 5 );
                grid[i][j] = b[427 + k];

                for ( int midlet = 0; midlet < 3; ++midlet )
                {
                    dialogLines[i][j][midlet] = ( char ) b[247 + k * 3 + midlet];
                }
            }
        }
    }

    public void saveOptions()
    {
        // Record S2 is 32 bytes: header at 0, menuIndex, lapsDone and optionB at 4 to 6, four
        // score ints at 7 to 22, four optionCosts at 23 to 26, extraValue at 27 to 30 and flagByte
        // at 31.
        byte[] b = new byte[32];

        b[4] = ( byte ) menuIndex;
        b[5] = ( byte ) lapsDone;
        b[6] = ( byte ) optionB;

        for ( int i = 0; i < 4; ++i )
        {
            writeInt( scores[i], b, 7 + i * 4 );
            b[23 + i] = ( byte ) optionCosts[i];
        }

        writeInt( extraValue, b, 27 );
        b[31] = ( byte ) flagByte;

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

        // An invalid record leaves extraValue and flagByte at their current values.
        if ( b == null || ( validRecordMask() & 4 ) == 0 )
        {
            menuIndex = 0;
            lapsDone = 0;
            optionB = 0;

            for ( int i = 0; i < 4; ++i )
            {
                scores[i] = 0;
                optionCosts[i] = i;
            }
        }
        else
        {
            menuIndex = b[4];
            lapsDone = b[5];
            optionB = b[6];

            for ( int i = 0; i < 4; ++i )
            {
                scores[i] = readInt( b, 7 + i * 4 );
                optionCosts[i] = b[23 + i];
            }

            extraValue = readInt( b, 27 );
            flagByte = b[31];
        }

        // Runs on both paths, so the hint always starts from the first one after loading.
        hintIndex = 0;
    }

    public void clearImages()
    {
        for ( int i = 0; i < 15; ++i )
        {
            // References are dropped before the collector runs so the images can be freed.
            frameImages[i] = null;
        }

        releaseResources();
        System.gc();
    }

    public int drawItem( Graphics g, int index, int slot, int y, int extra1, int extra2, int extra3, int extra4, int width )
    {
        int w = 17;
        int h = 0;
        int c = 0;
        int anchor = 8;
        int W = 11;

        // called without graphics to get the text height; the box is rounded up to a multiple of 8
        int lines = drawWrappedText( labels2[index], null, 64, 0, w, h, c, anchor, W, width, -1, 0, 0 ) + 1;
        // Example: 17 to 24 lines of text both give a 24-pixel box, and 16 lines gives 16.
        int h2 = lines + 7;
        h2 = ( h2 >> 3 ) << 3;

        int offsetX = textWidth + 6 + 0x7;
        // Width is textWidth + 13 rounded down to a multiple of 8, e.g. a textWidth of 40 gives 53
        // and then 48.
        int w2 = ( offsetX >> 3 ) << 3;

        if ( extra4 == 0 )
        {
            // extra4 picks the alignment: 0 puts the left edge at 15, 2 puts the right edge at
            // 113, and anything else centers the box within width with a 5-pixel margin, e.g.
            // width 118 and a 48-wide box give x = 40.
            itemPos[slot << 1] = 15;
        }
        else if ( extra4 == 2 )
        {
            itemPos[slot << 1] = 118 - w2 - 5;
        }
        else
        {
            itemPos[slot << 1] = 5 + ( ( width - w2 ) >> 1 );
        }
        // Each slot owns the pair at 2 * slot (x) and 2 * slot + 1 (y), so the 30-entry arrays
        // hold 15 slots.
        itemPos[ ( slot << 1 ) + 1 ] = y;

        int hPadding = 1;

        frameImages[slot] = createImage( frameImages[slot], w2, h2 );
        Graphics g2 = frameImages[slot].getGraphics();

        g2.setColor( extra3 );
        g2.fillRect( 0, 0, frameImages[slot].getWidth(), frameImages[slot].getHeight() );
        g2.setColor( 0 );
        g2.drawRect( 0, 0, frameImages[slot].getWidth() - 1, frameImages[slot].getHeight() - 1 );
        drawWrappedText( labels2[index], g2, frameImages[slot].getWidth() >> 1, ( ( h2 - ( lines + 2 ) ) >> 1 ) + hPadding, 17, 0, 0, 8, 11, width, -1, 1, 0 );

        // start position of the slide-in animation, off screen on the side given by columns
        choiceIndices[ ( slot << 1 )] = itemPos[slot << 1];
        choiceIndices[ ( slot << 1 ) + 1] = itemPos[ ( slot << 1 ) + 1];

        if ( columns == 3 )
        {
            choiceIndices[ ( slot << 1 )] = 10 + width;
        }
        else if ( columns == 2 )
        {
            choiceIndices[ ( slot << 1 )] = -w2;
        }
        else if ( columns == 0 )
        {
            choiceIndices[ ( slot << 1 ) + 1] = -h2;
        }
        else if ( columns == 1 )
        {
            choiceIndices[ ( slot << 1 ) + 1] =  113;
        }

        frameOffsets[ ( slot << 1 )] = w2;
        frameOffsets[ ( slot << 1 ) + 1] = h2;
        return h2;
    }

    public void drawSlot( int slot, boolean highlight )
    {
        int x = itemPos[ slot << 1];
        int y = itemPos[ ( slot << 1 ) + 1];

        if ( actionHeld == 0 )
        {
            // Slide in: animStep 0 is the start position and 10 is the target, e.g. start -48,
            // target 40, step 5 gives -48 + 5 × 88 / 10 = -4.
            x = choiceIndices[ slot << 1] + animStep * ( x - choiceIndices[ slot << 1] ) / 10;
            y = choiceIndices[ ( slot << 1 ) + 1] + animStep * ( y - choiceIndices[ ( slot << 1 ) + 1] ) / 10;

        }
        else if ( actionHeld == 2 )
        {
            // Slide out runs back toward the start position five times as fast as the slide in,
            // with animStep / 5 as the fraction.
            x += animStep * ( choiceIndices[ ( slot << 1 )] - x ) / 5;
            y += animStep * ( choiceIndices[ ( slot << 1 ) + 1] - y ) / 5;
        }

        if ( highlight && slot == menuSelection )
        {
            // the selected item jitters by a pixel
            x += random.nextInt() % 2;
            y += random.nextInt() % 2;
        }

        screenGraphics.drawImage( frameImages[slot], x, y + scrollY, 0 );
        // The recorded position leaves out scrollY.
        drawnPos[ slot << 1] = x;
        drawnPos[ ( slot << 1 ) + 1] = y;
    }

    /**
     * Builds the menu one item per call (returning 128 until all items exist), then draws it.
     * Returns the selection on fire, the selection | 0x80 while browsing, -1 on back and 0 while scrolling text.
     */
    public int updateMenu( Graphics g, int udata1, int udata7, int udata2, int udata3, int udata5, int udata6 )
    {
        if ( entered == 0 )
        {
            if ( frameTick == 0 )
            {
                for ( int i = 0; i < 15; ++i )
                {
                    frameImages[i] = null;
                }
            }

            System.gc();

            int startY = hitCount;
            if ( delayFrames != 0 )
            {
                // Each new item starts 2 pixels below the bottom of the previous one.
                startY = itemPos[ 1 + ( ( delayFrames - 1 ) << 1 )] + frameOffsets[ 1 + ( ( delayFrames - 1 ) << 1 )] + 2;
            }

            // A value of -1 switches the menu into plain scrolling text with no selection.
            menuSelection = frameDurations[cursor];
            drawItem( g, udata1 + delayFrames, delayFrames, startY, udata2, udata3, udata5, udata6, 118 );
            scrollY = 0;
            depth = 0;
            delayFrames++;

            if ( delayFrames != udata7 )
            {
                return 128;
            }

            int bottomY = 108;

            // center the items vertically when they do not fill the screen
            if ( itemPos[ 1 + ( ( delayFrames - 1 ) << 1 )] + frameOffsets[ 1 + ( ( delayFrames - 1 ) << 1 )] < bottomY )
            {
                // Example: items from y 10 to 80 with hitCount 10 leave 108 - 10 - 70 = 28 free
                // pixels, so every item moves down 14.
                int mh = bottomY - hitCount - ( itemPos[ 1 + ( ( delayFrames - 1 ) << 1 )] + frameOffsets[ 1 + ( ( delayFrames - 1 ) << 1 )] - itemPos[1] );

                for ( int i = 0; i < delayFrames; ++i )
                {
                    itemPos[ 1 + ( i << 1 )] += mh >> 1;

                    // Only horizontal slides start on screen vertically; for columns 0 and 1 the
                    // start y is off screen and must stay there.
                    if ( columns == 2 || columns == 3 )
                    {
                        choiceIndices[ 1 + ( i << 1 )] += mh >> 1;
                    }
                }
            }
            entered = 1;
            animStep = 0;
        }

        if ( actionHeld == 1 )
        {
            if ( menuSelection != -1 )
            {
                depth = 0;
                // Scrolls up just enough that the selected item's bottom edge sits at 108.
                if ( itemPos[ ( menuSelection << 1 ) + 1] + frameOffsets[ ( menuSelection << 1 ) + 1] > 108 )
                {
                    depth = 108 -
                    ( itemPos[ ( menuSelection << 1 ) + 1] + frameOffsets[ ( menuSelection << 1 ) + 1] );
                }
            }

            int a = scrollY - depth;

            if ( a != 0 )
            {
                // Moves half the remaining distance each frame, e.g. scrollY 0 toward depth -20
                // gives -10, then -15.
                scrollY -= a >> 1;
            }
        }

        for ( int slot = 0; slot < delayFrames; ++slot )
        {
            drawSlot( slot, true );
        }

        if ( menuSelection != -1 )
        {
            if ( ( keysPressed & 0x80 ) != 0 )
            {
                return -1;
            }

            // Bit 8 is down and bit 4 is up; the selection wraps at both ends of the udata7 items.
            if ( ( keysPressed & 8 ) != 0 )
            {
                menuSelection++;
            }
            else if ( ( keysPressed & 4 ) != 0 )
            {
                menuSelection--;
            }
            else if ( ( keysPressed & 0x10 ) != 0 )
            {
                return menuSelection;
            }

            if ( menuSelection < 0 )
            {
                menuSelection = udata7 - 1;
            }
            else if ( menuSelection == udata7 )
            {
                menuSelection = 0;
            }

            return 0x80 | menuSelection;
        }

        if ( ( keysPressed & 4 ) != 0 )
        {
            // Keys held since an earlier frame scroll 2 pixels per frame and new presses 8.
            depth += 8;
        }
        else if ( ( keysPressed & 8 ) != 0 )
        {
            depth -= 8;
        }
        else if ( ( inputKeys & 4 ) != 0 )
        {
            depth += 2;
        }
        else if ( ( inputKeys & 8 ) != 0 )
        {
            depth -= 2;
        }
        else if ( keysPressed != 0 )
        {
            return -1;
        }

        if ( frameOffsets[1] > ( 113 ) - hitCount )
        {
            // Keeps the text's bottom edge from rising above 108 and its top from moving below its
            // start position.
            if ( depth + itemPos[1] + frameOffsets[1] + 5 < 113 )
            {
                depth = 108 -
                itemPos[1] - frameOffsets[1];
            }

            if ( depth > 0 )
            {
                depth = 0;
            }
        }
        else
        {
            depth = 0;
        }

        return 0;
    }

    /**
     * Edits a fixed-length text with the keypad.
     * Returns 1 to accept, -1 to cancel, 0 after a change and 128 otherwise.
     */
    public int handleTextInput( char[] actionButtonChar, int length )
    {
        Object udata9 = null;

        if ( frameTick == 0 )
        {
            armorLevel = 0;
            editBuffer = new StringBuffer().append( actionButtonChar );

            return 0;
        }

        if ( keysPressed == 0 )
        {
            // after a pause the cursor moves on to the next character
            if ( ( frameTick - ammo ) > 15 && armorLevel < length - 1 )
            {
                if ( lastEditKey != 0 )
                {
                    lastEditKey = 0;
                    charIndex = 0;
                    armorLevel++;
                }
            }
        }
        else
        {
            if ( keyCode >= '0' && keyCode <= '9' )
            {
                // labels2 entries 65 to 74 hold the letters for keys 0 to 9.
                StringBuffer digitChars = labels2[65 + ( keyCode - '0' )];

                if ( lastEditKey != keyCode )
                {
                    if ( lastEditKey != 0 && armorLevel < length - 1 )
                    {
                        armorLevel++;
                    }

                    charIndex = 0;
                    lastEditKey = keyCode;
                    // Marks when the current key was first pressed, which starts the 15-frame
                    // pause before the cursor moves on.
                    ammo = frameTick;
                }

                editBuffer.setCharAt( armorLevel, digitChars.charAt( charIndex % digitChars.length() ) );

                return 0;
            }
            else
            {
                lastEditKey = 0;

                if ( keyCode == Canvas.KEY_POUND )
                {
                    return - 1;
                }

                if ( keyCode == Canvas.KEY_STAR )
                {
                    return 1;
                }

                // Negative codes are the Nokia keys: -5 fire, -10 send, -6 and -7 the soft keys,
                // -3 and -4 left and right, -1 and -2 up and down.
                if ( keyCode == - 5 )
                {
                    return 1;
                }

                if ( keyCode == - 10 )
                {
                    return 1;
                }

                String sums = labels2[64].toString();

                if ( keyCode == - 6 )
                {
                    return 1;
                }

                if ( keyCode == - 7 )
                {
                    return - 1;
                }

                if ( armorLevel > 0 && keyCode == - 3 )
                {
                    --armorLevel;
                }

                if ( armorLevel < length - 1 && keyCode == - 4 )
                {
                    armorLevel++;
                }

                if ( keyCode != - 1 && keyCode != - 2 )
                {
                    return 128;
                }

                // up and down step through the allowed characters
                int charIndex = sums.indexOf( editBuffer.charAt( armorLevel ) );

                // Net step is +1 for up and -1 for down.
                charIndex++;

                if ( keyCode == - 2 )
                {
                    charIndex -= 2;
                }

                if ( charIndex >= sums.length() )
                {
                    charIndex = 0;
                }

                if ( charIndex < 0 )
                {
                    charIndex = sums.length() - 1;
                }

                editBuffer.setCharAt( armorLevel, sums.charAt( charIndex ) );

                return 0;
            }

        }

        return 128;
    }

    public GameCanvas( MainMidlet holder )
    {
        this.holder = holder;
    }

    public void hideNotify()
    {
        // Both sound channels are silenced and stopped while the canvas is hidden.
        setVolume( 0, 0 );
        setVolume( 1, 0 );

        stopSound( 0 );
        stopSound( 1 );

        stopVibration();

        paused = true;
    }

    public void showNotify()
    {
    }

    public void loadResources()
    {
        initSoundBuffers2( 2, 5 );

        try
        {
            int soundBufferIndex = 0;
            InputStream sbJar = this.getClass().getResourceAsStream( "sb" );
            // Samples are read back to back from one stream, so their order and byte lengths must
            // match the file.
            loadSample( soundBufferIndex++, sbJar, 213 );
            loadSample( soundBufferIndex++, sbJar, 19 );
            loadSample( soundBufferIndex++, sbJar, 22 );
            loadSample( soundBufferIndex++, sbJar, 33 );
            loadSample( soundBufferIndex++, sbJar, 34 );

            sbJar.close();
        }
        catch ( IOException ioexception )
        {
        }

        keyCodes = new int[16];
        keyStates = new int[16];
        resetKeyQueues();

        try
        {
            int i;
            InputStream stream = getClass().getResourceAsStream( "Data.dat" );

            // skip the zero-terminated strings that precede the texts
            for ( int a = 0; a < 5; ++a )
            {
                // 5 blocks of 76 strings, 380 in all, are skipped.
                for ( int b = 0; b < 18 + 5 + 2 + 22 + 29; ++b )
                {
                    for ( i = stream.read(); i != 0; i = stream.read() )
                    {
                    }
                }
            }

            texts = new StringBuffer[5];

            for ( int a = 0; a < 5; ++a )
            {
                texts[a] = new StringBuffer();

                for ( i = stream.read(); i != 0; i = stream.read() )
                {
                    texts[a].append( ( char ) i );
                }
            }

            stream.close();
        }
        catch ( IOException ioexception )
        {
        }

        // The property's first character is a digit; subtracting 48 turns '2' into 2. A missing
        // property throws.
        loadStrings( ( ( MIDlet ) holder ).getAppProperty( "Kaolink-Language" ).charAt( 0 ) - 48 );

        loadSpriteData( "Data.dat", "", 6053 );

        frameDurations = new int[32];

        itemPos = new int[30];
        choiceIndices = new int[30];
        drawnPos = new int[30];
        frameOffsets = new int[30];
        // Fifteen images, one for each menu slot.
        frameImages = new Image[15];

        counters = new int[3];
        rowIcons = new byte[5];
        extraValue = 7;

        dotChars = new char[3];
        grid = new byte[12][5];
        dialogLines = new char[12][5][3];
        gridValues = new int[12][5];

        for ( int a = 0; a < 3; ++a )
        {
            dotChars[a] = '.';
        }

        scores = new int[4];
        optionCosts = new int[4];
        optionB = 0;
        gameMode = 0;

        // Runs after the arrays above exist; loadProgress and loadOptions write into dotChars,
        // grid, dialogLines, gridValues, scores and optionCosts, so they need these too.
        loadSettings();

        lineX = new int[129];
        lineWidth = new int[129];
        layerX = new int[129];
        random = new Random();
        decoyRandom = new Random();
        holder.state = 0;
    }
}
