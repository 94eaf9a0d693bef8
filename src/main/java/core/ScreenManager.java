package core;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.GridPuzzle;

// Starts, shows and ends the MIDlet: the constructor registers it in midlet, startApp starts
// starter, which runs the one-time start on its own thread so the host is not held up.
public class ScreenManager implements Runnable {

    public static GridPuzzle midlet;
    public static ScreenManager starter = new ScreenManager();

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        midlet.ensureStarted();
    }

    // Shows the game canvas
    public static void attach(Display display, Displayable screen) {
        setCurrent(display, screen);
    }

    public static void setCurrent(Display display, Displayable screen) {
        display.setCurrent(screen);
    }

    // Ends the MIDlet
    public static void release() {
        midlet.notifyDestroyed();
    }

    // Clears the screen and ends the MIDlet
    public static void shutdown() {
        setCurrent(Display.getDisplay(midlet), null);
        release();
    }
}
