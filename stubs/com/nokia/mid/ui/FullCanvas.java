// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a plain Canvas in
// full-screen mode, so that the game runs in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
