// Replacement for Nokia's UI API, built on MIDP 2.0: a Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are not refused here, unlike Nokia's FullCanvas.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
