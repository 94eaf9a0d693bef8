/*
 * Drives the game with simulated keys and menu choices. It checks the option bytes in the static
 * GridPuzzle.settings array, the BS1 to BS4 record stores, the media players and the statistics
 * screen. Option rows flip bytes that leaving the options screen writes to BS1 and that a restart
 * reads back. The statistics screen reads the best scores and rank, and a confirmed reset clears
 * them. Settings and stores outlive each test, so tests that change them change them back before
 * they end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.FIRE;
import static unnamed.Emu.HASH;
import static unnamed.Emu.LSK;
import static unnamed.Emu.RSK;
import static unnamed.Emu.choose;
import static unnamed.Emu.digits;
import static unnamed.Emu.key;
import static unnamed.Emu.menu;
import static unnamed.Emu.newGame;
import static unnamed.Emu.player;
import static unnamed.Emu.text;
import static unnamed.Emu.until;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options and their store, the music, and the statistics. */
public class OptionsStatsTest {

    /**
     * Opens the store without creating it, so a missing store throws instead of reading as empty.
     * The finally block closes the store even when getRecord fails.
     */
    private static byte[] record(String store) throws Exception {
        RecordStore r = RecordStore.openRecordStore(store, false);
        try {
            return r.getRecord(1);
        } finally {
            r.closeRecordStore();
        }
    }

    /**
     * Round music counts as playing when any of players 2, 3 or 4 has started, so the tests need
     * not know which one a round uses.
     */
    private static boolean gameMusic() {
        return player(2) == Player.STARTED || player(3) == Player.STARTED || player(4) == Player.STARTED;
    }

    @Test
    public void eachOptionTogglesAndIsStoredForTheNextStart() throws Exception {
        GridPuzzle g = menu();
        // s is the live static array, so it shows each change the menu makes; was keeps the values
        // from before the test.
        byte[] s = GridPuzzle.settings;
        byte[] was = s.clone();
        choose(3);
        choose(2);
        // Row 2 turns music and effects off together, and getSetting(2) then reports 1, the ticked
        // state.
        assertEquals(0, s[0] + s[1]);
        assertEquals("sound off shows ticked", 1, g.getSetting(2));
        choose(0);
        assertEquals(1, s[0]);
        assertEquals(0, g.getSetting(2));
        assertEquals(Player.STARTED, player(1));
        choose(1);
        assertEquals("effects on turns music off", 0, s[0]);
        assertEquals(1, s[1]);
        assertEquals(0, g.getSetting(2));
        assertFalse(Emu.anyPlaying());
        // Rows 3 to 6 each flip one byte, settings[row - 1]; for row 3 that is settings[2].
        // choose, FIRE and 5 each flip it, so after all three it holds the opposite of was.
        for (int row = 3; row <= 6; row++) {
            choose(row);
            assertEquals(1 - was[row - 1], s[row - 1]);
            key(FIRE);
            assertEquals(was[row - 1], s[row - 1]);
            key('5');
            assertEquals(1 - was[row - 1], s[row - 1]);
            assertEquals(s[row - 1], g.getSetting(row));
        }
        byte[] chosen = s.clone();
        // Leaving options returns to the main menu (state 2) and writes the whole array as record
        // 1 of BS1.
        key(RSK);
        assertEquals(2, g.currentState);
        assertArrayEquals(chosen, record("BS1"));
        Emu.exit();
        Emu.gp();
        assertArrayEquals("read back at the start", chosen, GridPuzzle.settings);
        g = menu();
        choose(3);
        // Flipping rows 3 to 6 once more restores their values from before the test. The loop's
        // first choose hits row 3 because choose(3) above only opened the options screen.
        for (int row = 3; row <= 6; row++) {
            choose(row);
        }
        key(RSK);
        assertEquals(was[2], GridPuzzle.settings[2]);
        assertEquals(was[5], GridPuzzle.settings[5]);
    }

    @Test
    public void romanNumeralsAndDiagonalCursorChangeRoundInfoAndMoves() throws Exception {
        GridPuzzle g = menu();
        choose(3);
        choose(5);
        choose(6);
        key(RSK);
        assertEquals(1, GridPuzzle.settings[4] & GridPuzzle.settings[5]);
        Emu.dropStore("BS4");
        choose(0);
        assertTrue(text(g), text(g).contains("Time: VII"));
        key(HASH, Emu.UP);
        assertEquals(9, g.cursorX);
        assertEquals(9, g.cursorY);
        // RSK opens the pause menu, whose row 3 leads to options; rows 5 and 6 are flipped back,
        // then RSK twice returns to the round before the next UP.
        key(RSK);
        choose(3);
        choose(5);
        choose(6);
        key(RSK, RSK, Emu.UP);
        // From (9, 9) a single UP now moves only one coordinate, so the sum drops to 17 and 18 -
        // 17 = 1.
        assertEquals("one axis at a time", 1, 18 - g.cursorX - g.cursorY);
    }

    @Test
    public void musicPlaysInMenusAndRoundsAndStopsWhenTurnedOffOrForCodeEntry() throws Exception {
        GridPuzzle g = menu();
        Emu.musicOn();
        assertEquals(Player.STARTED, player(1));
        key(RSK);
        assertEquals(Player.STARTED, player(1));
        newGame();
        assertTrue("round music", gameMusic());
        // The first 0 silences every player and the second brings the round music back.
        key('0');
        assertFalse(Emu.anyPlaying());
        key('0');
        assertTrue(gameMusic());
        key(RSK);
        assertEquals("menu music in the pause menu", Player.STARTED, player(1));
        key(RSK);
        assertTrue("round music again on resuming", gameMusic());
        key(RSK);
        choose(3);
        choose(0);
        assertEquals(0, GridPuzzle.settings[0]);
        assertFalse(Emu.anyPlaying());
        key(RSK, RSK);
        assertEquals(3, g.currentState);
        assertFalse(Emu.anyPlaying());
    }

    @Test
    public void statisticsShowTheBestsAndResetClearsThemAfterAsking() throws Exception {
        GridPuzzle g = menu();
        Emu.dropStore("BS4");
        g.highScore = 4321;
        g.bestRound = 0;
        g.bestLevelSum = 0;
        g.levelIndex = 3;
        choose(2);
        assertEquals(4, g.currentState);
        String stats = text(g);
        assertTrue(stats, stats.contains("4321") && stats.contains("Stage 101") && stats.contains("Beginner"));
        key(FIRE);
        assertEquals(4, g.currentState);
        key(LSK);
        assertEquals(9, g.currentState);
        assertTrue(text(g).startsWith("Reset the statistics?"));
        key(RSK);
        assertEquals(4, g.currentState);
        assertEquals(4321, g.highScore);
        key(LSK, LSK);
        assertEquals(4, g.currentState);
        assertEquals(0, g.highScore);
        assertEquals("0", g.textLines[1].trim());
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(record("BS2"))).readInt());
        assertEquals("no game going on: rank reset too", 0, g.levelIndex);
        assertEquals(0, record("BS3")[0]);

        // An empty BS4 is enough to count as a saved game. The reset then keeps levelIndex and
        // sets levelResetPending instead.
        RecordStore.openRecordStore("BS4", true).closeRecordStore();
        g.levelIndex = 3;
        key(LSK, LSK);
        assertEquals("a saved game keeps its rank", 3, g.levelIndex);
        assertEquals(1, g.levelResetPending);
        key(RSK);
        Emu.dropStore("BS4");
        g.levelIndex = 0;
        g.levelResetPending = 0;
    }

    @Test
    public void statisticsShowTheStageOfTheBestScore() throws Exception {
        final GridPuzzle g = newGame();
        for (int round = 0; round < 2; round++) {
            key('0');
            digits("84887");
            key('0');
            assertTrue(until(() -> g.roundOver, 2000));
            key(FIRE);
            // highScore is zeroed between rounds, so the second round's score also counts as a new
            // best, and its stage, 102, is the one shown.
            g.highScore = 0;
            key(FIRE, HASH);
        }
        menu();
        choose(2);
        assertTrue(text(g), text(g).contains("Stage 102"));
    }
}
