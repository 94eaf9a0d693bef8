package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import core.ScreenManager;

/**
 * The one MicroEmulator of the test JVM with GridPuzzle running in it, started on first use and
 * shared by every test class (statics survive restarts). Keys go to the MIDlet's display the way
 * the emulator's keypad sends them; state is read from the MIDlet's public fields.
 */
final class Emu {
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = 42, HASH = 35;

    private static boolean booted;

    private Emu() {
    }

    /** The running GridPuzzle: started (or started again after an exit) when there is none. */
    static synchronized GridPuzzle gp() throws Exception {
        if (!booted) {
            booted = true;
            Headless.main(new String[] {"--appclassloader", "system", "unnamed.GridPuzzle", "--propertiesjad",
                    "target/GridPuzzle.jad"});
        } else if (!running()) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        for (int i = 0; i < 400 && (!running() || current().currentState < 1); i++) {
            Thread.sleep(25);
        }
        if (!running()) {
            throw new AssertionError("GridPuzzle did not start");
        }
        return current();
    }

    static boolean running() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m instanceof GridPuzzle && m == ScreenManager.midlet && ((GridPuzzle) m).gameCanvas != null;
    }

    static GridPuzzle current() {
        return (GridPuzzle) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Waits until no key is waiting, no screen switch is under way and the game loop is not inside
     * a tick (checked between two reads of the fields, so a tick that took the key has ended).
     */
    static void idle() throws Exception {
        GridPuzzle g = current();
        for (int i = 0; i < 1000; i++) {
            if (settled(g) && !inTick(g) && settled(g)) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("MIDlet busy: screen " + g.currentState + " -> " + g.targetState);
    }

    private static boolean settled(GridPuzzle g) {
        return g.pendingKey == 0 && !g.switchingState && g.currentState == g.targetState && g.gameThread != null;
    }

    private static boolean inTick(GridPuzzle g) {
        for (StackTraceElement e : g.gameThread.getStackTrace()) {
            if (e.getClassName().equals(GridPuzzle.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Presses and releases each key on the MIDlet's display, waiting for it to be handled. */
    static void key(int... codes) throws Exception {
        for (int c : codes) {
            idle();
            send(c);
        }
        idle();
    }

    /** Presses and releases a key without waiting for the MIDlet to act on it. */
    static void send(int code) throws Exception {
        MIDlet m = current();
        org.microemu.DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        da.keyPressed(code);
        da.keyReleased(code);
        flush(m);
    }

    /** Types digits ('0'..'9') as keys. */
    static void digits(String s) throws Exception {
        for (char ch : s.toCharArray()) {
            key(ch);
        }
    }

    /** Waits until the display's event thread has handled everything queued so far. */
    static void flush(MIDlet m) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
    }

    /** Moves the menu selection of the current screen to row n, then presses the left soft key. */
    static void choose(int row) throws Exception {
        GridPuzzle g = current();
        while (g.cursor > row) {
            key(UP);
        }
        while (g.cursor < row) {
            key(DOWN);
        }
        key(LSK);
    }

    /** From the main menu, opens Options and turns the music on, first off if it was on. */
    static void musicOn() throws Exception {
        choose(3);
        if (GridPuzzle.settings[0] == 1) {
            choose(0);
        }
        choose(0);
    }

    /** Brings the running MIDlet to the main menu through its own keys, from any screen. */
    static GridPuzzle menu() throws Exception {
        GridPuzzle g = gp();
        for (int i = 0; i < 40; i++) {
            idle();
            switch (g.currentState) {
                case 2:
                    return g;
                case 1:
                    key(FIRE);
                    break;
                case 15:
                    key(RSK);
                    break;
                case 3:
                    if (g.gamePaused) {
                        key('0');
                    } else if (g.keypadLocked) {
                        key(STAR);
                    } else if (g.roundOver) {
                        key(LSK);
                    } else {
                        key(RSK);
                    }
                    break;
                case 10:
                    choose(1);
                    break;
                case 19:
                    key(LSK);
                    break;
                case 0:
                    Thread.sleep(50);
                    break;
                default:
                    key(RSK);
                    break;
            }
        }
        throw new AssertionError("no way back to the menu from screen " + g.currentState);
    }

    /** Waits up to ms for the condition. */
    static boolean until(java.util.function.BooleanSupplier c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Main menu, New game (no saved game), then '#' from the round info straight to the board. */
    static GridPuzzle newGame() throws Exception {
        GridPuzzle g = menu();
        dropStore("BS4");
        choose(0);
        key(HASH);
        return g;
    }

    /** Moves the board cursor with the one-axis keys 1 (x-1), 9 (x+1), 3 (y-1) and 7 (y+1). */
    static void moveTo(GridPuzzle g, int x, int y) throws Exception {
        while (g.cursorX != x) {
            key(g.cursorX < x ? '9' : '1');
        }
        while (g.cursorY != y) {
            key(g.cursorY < y ? '7' : '3');
        }
    }

    /** Leaves through the menu's Exit row and waits until the emulator has put its launcher up. */
    static void exit() throws Exception {
        menu();
        choose(6);
        for (int i = 0; i < 200 && running(); i++) {
            Thread.sleep(25);
        }
    }

    /** Paints the current screen through the MIDlet's own render into an image of the screen's size. */
    static int[] screen(GridPuzzle g) {
        Image img = Image.createImage(g.screenWidth, g.screenHeight);
        g.needsRepaint = true;
        g.render(img.getGraphics());
        int[] px = new int[g.screenWidth * g.screenHeight];
        img.getRGB(px, 0, g.screenWidth, 0, 0, g.screenWidth, g.screenHeight);
        return px;
    }

    static int count(int[] px, int rgb) {
        int n = 0;
        for (int p : px) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** The text lines of the current text screen, joined. */
    static String text(GridPuzzle g) {
        return String.join(" ", g.textLines);
    }

    static boolean hasStore(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void dropStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // not there
        }
    }

    /** The state of a sound player of SoundManager, or -1 when it has none in that slot. */
    static int player(int track) {
        Player p = GridPuzzle.soundManager.players[track];
        return p == null ? -1 : p.getState();
    }

    static boolean anyPlaying() {
        for (int i = 0; i < GridPuzzle.soundManager.players.length; i++) {
            if (player(i) == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * A GridPuzzle apart from the running one, for the rules: the MIDlet constructor registers it
     * with the emulator and ScreenManager, which is undone here so the running one stays current.
     */
    static GridPuzzle fresh() throws Exception {
        GridPuzzle running = gp();
        GridPuzzle g = new GridPuzzle();
        ScreenManager.midlet = running;
        MIDletBridge.setThreadMIDletContext(null);
        g.font = Font.getDefaultFont();
        g.screenWidth = running.screenWidth;
        g.screenHeight = running.screenHeight;
        return g;
    }

    static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
