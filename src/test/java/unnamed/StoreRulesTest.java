/*
 * Checks the save and load methods behind the BS2, BS3 and BS4 stores by saving from one fresh
 * game instance and loading into a second. It also checks lastStoreStatus: 0 after success, -1
 * when a store to load is missing, and -2 when a write fails. Storage takes the place of the
 * emulator's record store manager to act as a phone with little room, or one that refuses to open
 * stores. The real manager is put back in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The record stores BS2 (best scores), BS3 (rank) and BS4 (saved game) in the emulator's RMS. */
public class StoreRulesTest {

    /** A phone's storage that has only so much room, or refuses to make stores. */
    static class Storage extends MemoryRecordStoreManager {
        /**
         * room is what every store reports as free space; the default of 1 MiB is large enough
         * that only tests which lower it see a full phone.
         */
        int room = 1 << 20;
        boolean refuse;

        @Override
        public int getSizeAvailable(RecordStoreImpl store) {
            return room;
        }

        @Override
        public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
            // With refuse set, every open fails, whether or not create is asked for.
            if (refuse) {
                throw new RecordStoreNotFoundException(name);
            }
            return super.openRecordStore(name, create);
        }
    }

    @Test
    public void rankBestScoresAndGameComeBackAsSaved() throws Exception {
        // Two instances over the same emulator stores: whatever a saves, b must load.
        GridPuzzle a = Emu.fresh();
        GridPuzzle b = Emu.fresh();
        a.levelIndex = 4;
        a.levelProgress = 1;
        a.levelResetPending = 1;
        a.saveLevelState();
        b.loadLevelState();
        assertEquals(0, b.lastStoreStatus);
        assertEquals(4, b.levelIndex);
        assertEquals(1, b.levelProgress);
        assertEquals(1, b.levelResetPending);

        a.highScore = 123456;
        a.bestRound = 104; // the stage as shown, 101 + round
        a.bestLevelSum = 7;
        a.saveBestScores();
        b.loadBestScores();
        assertEquals(123456, b.highScore);
        assertEquals(104, b.bestRound);
        assertEquals(7, b.bestLevelSum);

        a.board = new byte[20][20];
        a.boardMeta = new byte[20][20];
        for (int i = 0; i < 400; i++) {
            // A cell gets 1 where i is a multiple of 3 and i % 7 otherwise, e.g. i = 4 gives 4 and
            // i = 7 gives 0. The meta cells get i cut to a byte, so i = 200 stores -56.
            a.board[i / 20][i % 20] = (byte) (i % 3 == 0 ? 1 : i % 7);
            a.boardMeta[i / 20][i % 20] = (byte) i;
        }
        a.pieceStock = new byte[22];
        a.pieceStock[2] = 3;
        a.placePiece(2, GridPuzzle.shapeTemplates[2], 4, 5, 1);
        a.placePiece(8, GridPuzzle.shapeTemplates[8], 10, 11, 0);
        a.computeScore();
        // score is set after computeScore, so it is saved as its own value, while loadGame must
        // work out currentScore again.
        a.score = 999;
        a.roundIndex = 12;
        a.timeLeft = 17;
        a.targetScore = 640;
        a.cursorX = 6;
        a.cursorY = 9;
        a.saveGame();
        b.loadGame();
        assertEquals(0, b.lastStoreStatus);
        assertArrayEquals(a.board, b.board);
        assertArrayEquals(a.boardMeta, b.boardMeta);
        assertArrayEquals(a.placedPieces, b.placedPieces);
        assertArrayEquals(a.pieceStock, b.pieceStock);
        assertEquals(999, b.score);
        assertEquals(12, b.roundIndex);
        assertEquals(17, b.timeLeft);
        assertEquals(640, b.targetScore);
        assertEquals(6, b.cursorX);
        assertEquals(9, b.cursorY);
        assertEquals("points worked out again", a.currentScore, b.currentScore);
        // The board origin follows the cursor. With cursorX 6 and cursorY 9, (6 - 9) * 17 = -51,
        // so the origin is screenWidth / 2 - 17 + 51.
        assertEquals(a.screenWidth / 2 - 17 - (6 - 9) * 17, b.boardOriginX);

        a.placedPieces = null;
        a.saveGame();
        b.loadGame();
        assertNull(b.placedPieces);
        assertEquals(0, b.currentScore);
        a.timeLeft = 0; // time is up: no game to resume
        a.saveGame();
        // BS4 existed from the save just before, so a save with no time left deletes it rather
        // than leaving it in place.
        assertFalse(Emu.hasStore("BS4"));
    }

    @Test
    public void missingStoresLeaveTheFieldsAsTheyWere() throws Exception {
        Emu.dropStore("BS2");
        Emu.dropStore("BS3");
        Emu.dropStore("BS4");
        GridPuzzle g = Emu.fresh();
        g.highScore = 55;
        g.loadBestScores();
        // -1 reports the missing store, and the fields set beforehand keep their values; board
        // stays null.
        assertEquals(-1, g.lastStoreStatus);
        assertEquals(55, g.highScore);
        g.levelIndex = 3;
        g.loadLevelState();
        assertEquals(3, g.levelIndex);
        g.score = 42;
        g.loadGame();
        assertEquals(-1, g.lastStoreStatus);
        assertEquals(42, g.score);
        assertNull(g.board);
    }

    @Test
    public void aFullOrRefusingStorageWritesNothingAndKeepsTheOldRecord() throws Exception {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager real = emulator.getRecordStoreManager();
        Storage storage = new Storage();
        GridPuzzle a = Emu.fresh();
        GridPuzzle b = Emu.fresh();
        emulator.setRecordStoreManager(storage);
        try {
            storage.room = 13; // the 7-byte record needs twice its size
            a.highScore = 1;
            a.saveBestScores();
            assertEquals(-2, a.lastStoreStatus);
            assertFalse("no empty store left behind", Emu.hasStore("BS2"));
            storage.room = 14;
            a.saveBestScores();
            assertEquals(0, a.lastStoreStatus);
            // With no room, the new best of 2 is refused, and b still reads the 1 written before.
            storage.room = 0;
            a.highScore = 2;
            a.saveBestScores();
            assertEquals(-2, a.lastStoreStatus);
            b.loadBestScores();
            assertEquals(0, b.lastStoreStatus);
            assertEquals(1, b.highScore);
            storage.refuse = true;
            a.saveLevelState();
            assertEquals(-2, a.lastStoreStatus);
        } finally {
            // The real manager must come back even if an assertion fails, or later tests would run
            // on this memory storage. Finding BS1 afterwards shows the original stores are back.
            emulator.setRecordStoreManager(real);
        }
        assertTrue(Emu.hasStore("BS1"));
    }
}
