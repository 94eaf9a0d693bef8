// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, written for this build: no package
// registry serves Nokia's UI API. It keeps only what unnamed.PuzzleCanvas uses, a Canvas
// that is in full-screen mode from its construction.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
