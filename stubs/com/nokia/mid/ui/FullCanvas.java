/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a small replacement written
 * from its callers in this game. It is a MIDP Canvas that takes the whole screen; game actions,
 * key codes and repainting come from Canvas itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
