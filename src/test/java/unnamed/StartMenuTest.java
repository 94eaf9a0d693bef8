/*
 * Boots the game and walks through the start sequence, the main menu, the scrolling options list,
 * the help pages, About, the loading screen and Exit. After each key it checks the state number,
 * cursor, scroll fields, pixels or players. The states seen are 1 logo and splash, 15 sound
 * question, 2 main menu, 4 statistics, 5 options, 6 help, 7 About, 0 loading screen, and 11, 16,
 * 17, 18 and 12 for the help pages. Where timing matters, a test holds a lock the game also needs,
 * which stops the game at a known point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.DOWN;
import static unnamed.Emu.FIRE;
import static unnamed.Emu.LSK;
import static unnamed.Emu.RSK;
import static unnamed.Emu.UP;
import static unnamed.Emu.choose;
import static unnamed.Emu.count;
import static unnamed.Emu.key;
import static unnamed.Emu.menu;
import static unnamed.Emu.screen;
import static unnamed.Emu.text;
import static unnamed.Emu.until;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

/** Start, the main menu, the help pages, About, the loading screen and Exit. */
public class StartMenuTest {

    @Test
    public void startShowsLogoAsksForSoundThenSplashAndMenu() throws Exception {
        GridPuzzle before = menu();
        GridPuzzle.settings[1] = 0; // sound effects off, so "yes" turns the music on
        before.saveOptions();
        Emu.exit();
        final GridPuzzle g = Emu.gp();
        Emu.idle();
        assertEquals(1, g.currentState);
        int[] px = screen(g);
        // More than half the pixels being white marks the logo; the splash check below tests its
        // own colour the same way.
        assertTrue("logo on white", count(px, 0xFFFFFF) > px.length / 2);
        // No key is sent: the logo must reach the sound question (state 15) by itself within 8
        // seconds.
        assertTrue("the logo gives way by itself", until(() -> g.currentState == 15, 8000));
        Emu.idle();
        assertTrue(text(g), text(g).startsWith("Turn sound on?"));
        // LSK answers yes. This sets settings[0] and writes it to BS1 at once, before the splash
        // is shown.
        key(LSK);
        assertEquals(1, GridPuzzle.settings[0]);
        RecordStore bs1 = RecordStore.openRecordStore("BS1", false);
        assertEquals("stored", 1, bs1.getRecord(1)[0]);
        bs1.closeRecordStore();
        assertEquals(1, g.currentState);
        px = screen(g);
        assertTrue("splash", count(px, 0x580B0E) > px.length / 2);
        assertEquals("splash theme", Player.STARTED, Emu.player(0));
        key(FIRE);
        assertEquals(2, g.currentState);
        assertEquals(0, g.cursor);
    }

    @Test
    public void menuKeysMoveWithinTheRowsAndOpenThemAndBackReturns() throws Exception {
        GridPuzzle g = menu();
        while (g.cursor > 0) {
            key(UP);
        }
        // An extra UP at row 0 keeps the cursor there, so the list does not wrap.
        key(UP);
        assertEquals(0, g.cursor);
        // 8 moves down like DOWN and 2 moves up like UP: two DOWNs reach row 2 and 8 makes it 3.
        key(DOWN, DOWN, '8');
        assertEquals(3, g.cursor);
        key('2');
        assertEquals(2, g.cursor);
        for (int i = 0; i < 8; i++) {
            key(DOWN);
        }
        assertEquals("Exit is the last row", 6, g.cursor);
        choose(3);
        assertEquals(5, g.currentState);
        key(RSK);
        assertEquals(2, g.currentState);
        choose(5);
        assertEquals(7, g.currentState);
        key(RSK);
        choose(2);
        assertEquals(4, g.currentState);
        key(RSK);
        assertEquals(2, g.currentState);
    }

    @Test
    public void longListsScrollWithTheSelectionAndKeysWithoutAnEntryDoNothing() throws Exception {
        GridPuzzle g = menu();
        key(RSK);
        assertEquals("no way back from the main menu", 2, g.currentState);
        choose(3);
        // Gives the number of rows that fit on screen. With a screen height of 320, (320 - 107) /
        // 34 = 6, so after six DOWNs the first visible row is 6 - 6 + 1 = 1 and the selection sits
        // on the last visible line.
        int visible = (g.screenHeight - 107) / 34;
        for (int i = 0; i < 6; i++) {
            key(DOWN);
        }
        assertEquals(6, g.cursor);
        assertEquals(6 - visible + 1, g.firstVisibleRow);
        for (int i = 0; i < 5; i++) {
            key(UP);
        }
        // Back at row 1, the selection is also the top visible row.
        assertEquals(1, g.cursor);
        assertEquals(1, g.firstVisibleRow);
        key(RSK);
        choose(5);
        key(DOWN);
        assertEquals("About fits: no scrolling", 0, g.textScroll);
        key(RSK);
    }

    @Test
    public void aScreenSizeChangeLeavesTheGameLoopRunning() throws Exception {
        GridPuzzle g = menu();
        PuzzleCanvas c = g.gameCanvas;
        // Runs sizeChanged on the display thread through callSerially with the current size;
        // afterwards a key must still move the cursor.
        Display.getDisplay(g).callSerially(() -> c.sizeChanged(c.getWidth(), c.getHeight()));
        Emu.flush(g);
        int row = g.cursor;
        // The direction is picked so a move is always possible: row 0 goes down to 1, and any
        // other row goes up by one.
        key(row == 0 ? DOWN : UP);
        assertEquals(row == 0 ? 1 : row - 1, g.cursor);
    }

    @Test
    public void backReturnsToTheRowItLeftFrom() throws Exception {
        final GridPuzzle g = menu();
        while (g.cursor != 3) {
            key(g.cursor < 3 ? DOWN : UP);
        }
        // the game loop is held while it notes the row; a switch started before that would
        // reset the cursor meanwhile
        Vector<?> history = (Vector<?>) Emu.field(g, GridPuzzle.class, "stateStack");
        synchronized (history) {
            Emu.send(LSK);
            Thread.sleep(500);
        }
        // Both conditions are needed, so that the RSK below arrives only after the switch to
        // options has fully ended.
        assertTrue(until(() -> g.currentState == 5 && !g.switchingState, 2000));
        key(RSK);
        assertEquals(2, g.currentState);
        assertEquals(3, g.cursor);
    }

    @Test
    public void helpRowsOpenTheirPagesWhichScrollAndGoBack() throws Exception {
        GridPuzzle g = menu();
        choose(4);
        assertEquals(6, g.currentState);
        // Help rows 0 to 4 open these states in this order, each page starting with the matching
        // text below.
        int[] screens = {11, 16, 17, 18, 12};
        String[] starts = {"Build on the land", "Each building has its own points", "Press 5 on free land",
            "There are ten ranks", "On the board"};
        for (int row = 0; row < 5; row++) {
            choose(row);
            assertEquals(screens[row], g.currentState);
            assertTrue(text(g), text(g).startsWith(starts[row]));
            key(FIRE, '5');
            assertEquals("text pages ignore fire and 5", screens[row], g.currentState);
            key(RSK);
            assertEquals(6, g.currentState);
        }
        choose(2);
        int lines = g.textLines.length;
        // Five more DOWNs than there are lines make sure the end is reached. Scrolling stops there
        // with textScroll still below the line count.
        for (int i = 0; i < lines + 5; i++) {
            key(DOWN);
        }
        int last = g.textScroll;
        assertTrue("tips scroll", last > 0 && last < lines);
        key(DOWN);
        assertEquals("and stop at the end", last, g.textScroll);
        key(UP, '2');
        assertEquals(last - 2, g.textScroll);
        key(RSK, RSK);
        assertEquals(2, g.currentState);
    }

    @Test
    public void aboutShowsNameVendorAndVersion() throws Exception {
        GridPuzzle g = menu();
        choose(5);
        assertEquals(7, g.currentState);
        String about = text(g);
        assertTrue(about, about.contains("GridPuzzle"));
        assertTrue(about, about.contains("Unnamed"));
        assertTrue(about, about.contains("v.1.0.0"));
        key(RSK);
        assertEquals(2, g.currentState);
    }

    @Test
    public void aSwitchTakingOverASecondShowsTheLoadingScreenUntilItIsDone() throws Exception {
        final GridPuzzle g = menu();
        choose(4);
        while (g.cursor < 2) {
            key(DOWN);
        }
        // The tips page waits for the fonts while it wraps its text. The menu painter is kept
        // idle meanwhile, so the key is taken before anything else needs the fonts.
        g.idleTicks = 1 << 20;
        Thread.sleep(200);
        J2SEFontManager fm = (J2SEFontManager) DeviceFactory.getDevice().getFontManager();
        Hashtable<?, ?> fonts = (Hashtable<?, ?>) Emu.field(fm, J2SEFontManager.class, "fonts");
        // While this lock is held, the tips page cannot finish wrapping. The switch to state 17
        // therefore stays pending, with targetState already set.
        synchronized (fonts) {
            g.gameCanvas.keyPressed(LSK);
            assertTrue(until(() -> g.targetState == 17, 2000));
            // In the first 700 ms after the target is set, the help menu (state 6) must still
            // show. Within the next 2 seconds, the loading screen must take over.
            Thread.sleep(700);
            assertEquals("not before a second", 6, g.currentState);
            assertTrue(until(() -> g.currentState == 0, 2000));
            int[] px = screen(g);
            assertTrue("dark screen", count(px, 0) > px.length / 2);
            assertTrue("bar", count(px, 0xF9CB68) > 100);
        }
        // Releasing the lock and the idle hold lets the wrapping finish and the tips page open.
        g.idleTicks = 0;
        assertTrue(until(() -> g.currentState == 17, 3000));
        Emu.idle();
        assertTrue(text(g).startsWith("Press 5 on free land"));
    }

    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() throws Exception {
        GridPuzzle g = menu();
        Emu.musicOn();
        assertEquals(Player.STARTED, Emu.player(1));
        // RSK on the main menu changes nothing, so the music is still on when Exit (row 6) is
        // chosen.
        key(RSK);
        choose(6);
        assertTrue(until(() -> !Emu.running(), 5000));
        assertFalse(Emu.anyPlaying());
    }

    @Test
    public void theLoadingScreenDrawsTheBarWhereTickMovesIt() throws Exception {
        GridPuzzle g = menu();
        // Other code that synchronizes on the canvas is kept out while currentState is forced to
        // the loading screen (0) and then put back. Only loadingBarX differs between the two
        // renders, so their pixels must differ.
        synchronized (g.gameCanvas) {
            int state = g.currentState;
            g.currentState = 0;
            g.loadingBarX = 0;
            int[] start = screen(g);
            g.loadingBarX = 40;
            int[] moved = screen(g);
            g.currentState = state;
            assertFalse("the bar moves", java.util.Arrays.equals(start, moved));
        }
    }
}
