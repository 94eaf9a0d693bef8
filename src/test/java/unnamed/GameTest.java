/*
 * Plays GridPuzzle in the shared emulator through Emu's key helpers, asserting on the MIDlet's
 * public fields once each key has been handled. Tests begin from the main menu through menu or
 * newGame, so each may end on any screen and the next brings it back. The saved game lives in the
 * record store BS4, which tests drop or check. spot finds board positions on a fresh instance
 * holding a copy of the board, so probing never moves the running game's cursor, and quit leaves a
 * round through the pause menu while keeping the save.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emu.FIRE;
import static unnamed.Emu.HASH;
import static unnamed.Emu.LEFT;
import static unnamed.Emu.LSK;
import static unnamed.Emu.RIGHT;
import static unnamed.Emu.RSK;
import static unnamed.Emu.STAR;
import static unnamed.Emu.choose;
import static unnamed.Emu.digits;
import static unnamed.Emu.hasStore;
import static unnamed.Emu.key;
import static unnamed.Emu.menu;
import static unnamed.Emu.moveTo;
import static unnamed.Emu.newGame;
import static unnamed.Emu.text;
import static unnamed.Emu.until;

import java.util.Arrays;

import org.junit.Test;

/** New game, practice, a round, pausing, and a saved game, played with the phone's keys. */
public class GameTest {

    /**
     * Copies each row, so the snapshot keeps the board as it was while the game goes on writing
     * its own rows.
     */
    private static byte[][] copy(byte[][] b) {
        byte[][] c = new byte[b.length][];
        for (int i = 0; i < b.length; i++) {
            c[i] = b[i].clone();
        }
        return c;
    }

    /** The spot nearest the board's middle where the piece, turned rot times, fits (or does not). */
    private static int[] spot(GridPuzzle g, int index, int rot, boolean fits) throws Exception {
        GridPuzzle f = Emu.fresh();
        f.board = copy(g.board);
        f.pieceType = index;
        // The shape is turned here only for its size in the loop bounds; canPlace turns the
        // template itself by rot.
        byte[][] s = GridPuzzle.shapeTemplates[index];
        for (int i = 0; i < rot; i++) {
            s = f.rotatePiece(s, index);
        }
        int[] best = null;
        for (int y = 0; y + s.length <= 20; y++) {
            for (int x = 0; x + s[0].length <= 20; x++) {
                f.cursorX = x;
                f.cursorY = y;
                // Keeps the spot nearest (10,10) by Manhattan distance; the strict < keeps the
                // first one found on a tie, scanning rows top-down and then columns.
                if (f.canPlace(rot) == fits
                        && (best == null || Math.abs(x - 10) + Math.abs(y - 10) < Math.abs(best[0] - 10) + Math.abs(best[1] - 10))) {
                    best = new int[] {x, y};
                }
            }
        }
        // Fails the test rather than returning null when no position gives the wanted answer.
        assertNotNull("no spot for piece " + index, best);
        return best;
    }

    /**
     * The right soft key opens the pause menu, row 1 asks to quit and the left soft key confirms,
     * which ends on the main menu with the game saved in BS4.
     */
    private static void quit() throws Exception {
        key(RSK);
        choose(1);
        key(LSK);
    }

    @Test
    public void newGameWithoutASavedGameStartsStage101AndSavesIt() throws Exception {
        // With BS4 dropped, New game has no saved game to offer; the score of 77 shows that
        // starting resets it.
        GridPuzzle g = menu();
        Emu.dropStore("BS4");
        g.score = 77;
        choose(0);
        assertEquals(14, g.currentState);
        assertTrue(hasStore("BS4"));
        assertEquals(0, g.score);
        assertEquals(0, g.roundIndex);
        assertEquals(7, g.timeLeft);
        assertEquals(290, g.targetScore);
        byte[] stock = new byte[22];
        // Stage 101 stocks one each of pieces 2, 4, 5 and 14.
        stock[4] = stock[5] = stock[14] = stock[2] = 1;
        assertArrayEquals(stock, g.pieceStock);
        String info = text(g);
        assertTrue(info, info.contains("Stage 101") && info.contains("Time: 7") && info.contains("goal: 290"));
        // The first FIRE shows the tutorial, and only the second opens the board with the cursor
        // in the middle at (10,10).
        key(FIRE);
        assertEquals("then the stage's tutorial", 14, g.currentState);
        assertTrue(text(g), text(g).startsWith("Tutorial 1 of 5"));
        key(FIRE);
        assertEquals(3, g.currentState);
        assertEquals(10, g.cursorX);
        assertEquals(10, g.cursorY);
    }

    @Test
    public void newGameWithASavedGameOffersToContinueOrToStartAnew() throws Exception {
        GridPuzzle g = newGame();
        // The cursor is moved off the middle so that the continued game can be recognised by it.
        moveTo(g, 12, 8);
        byte[][] saved = copy(g.board);
        quit();
        assertEquals(2, g.currentState);
        choose(0);
        // With BS4 present, New game goes to state 8, where row 0 continues and row 1 starts anew.
        assertEquals(8, g.currentState);
        choose(0);
        assertEquals(14, g.currentState);
        key(HASH);
        assertArrayEquals(saved, g.board);
        assertEquals(12, g.cursorX);
        assertEquals(8, g.cursorY);
        quit();
        choose(0);
        // Row 1 leads to state 13, and the right soft key there returns to state 8.
        choose(1);
        assertEquals(13, g.currentState);
        key(RSK);
        assertEquals(8, g.currentState);
        choose(1);
        // Confirming starts stage 101 again on a new board and saves it at once.
        key(LSK);
        assertEquals(14, g.currentState);
        assertFalse(Arrays.deepEquals(saved, g.board));
        assertEquals(0, g.roundIndex);
        assertTrue(hasStore("BS4"));
    }

    @Test
    public void practiceHasNoTimerKeepsItsStockAndAsksBeforeLeaving() throws Exception {
        GridPuzzle g = menu();
        Emu.dropStore("BS4");
        choose(1);
        assertEquals(14, g.currentState);
        assertTrue(text(g), text(g).startsWith("Practice"));
        assertFalse("practice is not saved", hasStore("BS4"));
        key(HASH);
        assertTrue(g.practiceMode);
        // timeStepTicks is the clock's counter; unchanged after 300 ms, it shows the clock is not
        // running.
        int ticks = g.timeStepTicks;
        Thread.sleep(300);
        assertEquals("no timer", ticks, g.timeStepTicks);
        // LSK opens the piece choice and FIRE takes the current piece into placing mode.
        key(LSK, FIRE);
        int index = g.pieceType;
        int[] at = spot(g, index, 0, true);
        moveTo(g, at[0], at[1]);
        byte before = g.pieceStock[index];
        key(FIRE);
        assertEquals(6, g.placedPieces.length);
        assertEquals("stock is not used up", before, g.pieceStock[index]);
        key(RSK);
        // Row 1 of the pause menu asks first in state 19, and confirming goes to the main menu
        // without saving.
        choose(1);
        assertEquals(19, g.currentState);
        assertTrue(text(g), text(g).startsWith("Leave this practice game"));
        key(LSK);
        assertEquals(2, g.currentState);
        assertFalse(hasStore("BS4"));
    }

    @Test
    public void aRoundIsPlayedChoosingTurningPlacingRemovingAndWinning() throws Exception {
        GridPuzzle g = newGame();
        g.highScore = 0;
        g.levelIndex = 1; // a player of the second rank: the tally counts double
        int rank = 1;
        key(LSK);
        assertEquals("choosing", 2, g.inputMode);
        assertEquals("first building in stock", 2, g.pieceType);
        // RIGHT steps through the stocked pieces 2, 4, 5 and 14; LEFT steps back to 5.
        key(RIGHT, RIGHT, RIGHT);
        assertEquals(14, g.pieceType);
        key(LEFT);
        assertEquals(5, g.pieceType);
        key(RSK);
        assertEquals("cancelled", 0, g.inputMode);
        // The selection is still on 5 after cancelling, so RIGHT reaches 14 before FIRE takes it
        // into placing mode.
        key(LSK, RIGHT, FIRE);
        assertEquals("placing", 1, g.inputMode);
        // In placing mode LSK turns the piece as rotatePiece does and sets rotation to 1.
        key(LSK);
        byte[][] turned = g.rotatePiece(GridPuzzle.shapeTemplates[14], 14);
        assertArrayEquals(turned, g.pieceShape);
        assertEquals(1, g.rotation);

        int[] bad = spot(g, 14, 1, false);
        moveTo(g, bad[0], bad[1]);
        key(FIRE);
        assertNull("does not fit there", g.placedPieces);
        int[] at = spot(g, 14, 1, true);
        moveTo(g, at[0], at[1]);
        key(FIRE);
        // The record ends two cells right and down from its corner because the turned piece is 3
        // by 3.
        assertArrayEquals(new byte[] {14, (byte) at[0], (byte) at[1], (byte) (at[0] + 2), (byte) (at[1] + 2), 1},
                g.placedPieces);
        assertEquals(0, g.inputMode);
        assertEquals(0, g.pieceStock[14]);
        int bx = -1;
        int by = -1;
        boolean cave = false;
        // Every body cell must hold the turned shape's value; the last body cell found is kept for
        // removing the building later.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                if (turned[r][c] != -1) {
                    assertEquals(turned[r][c], g.board[at[1] + r][at[0] + c]);
                    bx = at[0] + c;
                    by = at[1] + r;
                }
            }
        }
        // Scans the piece's 5 by 5 box, clipped to the board, for cells 5 or 7: base 70, plus 15
        // if any is found.
        for (int y = Math.max(0, at[1] - 1); y <= Math.min(19, at[1] + 3); y++) {
            for (int x = Math.max(0, at[0] - 1); x <= Math.min(19, at[0] + 3); x++) {
                cave |= g.board[y][x] == 5 || g.board[y][x] == 7;
            }
        }
        assertEquals(cave ? 85 : 70, g.currentScore);

        // FIRE on a building's cell asks first (inputMode 3), naming the building in
        // removePromptLines.
        moveTo(g, bx, by);
        key(FIRE);
        assertEquals("asks first", 3, g.inputMode);
        String question = String.join(" ", g.removePromptLines);
        assertTrue(question, question.startsWith("Remove") && question.contains(g.pieceNames[14]));
        key(LSK);
        assertEquals(0, g.placedPieces.length);
        assertEquals(1, g.board[by][bx]);
        assertEquals(1, g.pieceStock[14]);
        assertEquals(0, g.currentScore);

        // '0' opens code entry, 84887 adds 1000 to the round's points and '0' closes it, so the
        // goal is reached on a later tick.
        key('0');
        digits("84887");
        key('0');
        assertTrue(until(() -> g.roundOver, 2000));
        assertTrue(g.roundWon);
        int time = g.timeLeft;
        // FIRE finishes the tally at once: 1000 points plus 10 per time unit, doubled at rank 1.
        key(FIRE);
        int score = (1000 + 10 * time) * (rank + 1);
        assertEquals(score, g.score);
        assertEquals(-1, g.timeLeft);
        // The next FIRE opens stage 102's info, and the high score takes the new score.
        key(FIRE);
        assertEquals(14, g.currentState);
        assertEquals(score, g.highScore);
        assertEquals(1, g.roundIndex);
        assertEquals(8, g.timeLeft);
        assertEquals(440, g.targetScore);
        assertTrue(text(g), text(g).contains("Stage 102"));
    }

    @Test
    public void aShortBuildingNameAfterALongOneThatScrolledIsCentred() throws Exception {
        // spot is found before anything is placed, so the second piece is moved onto the first
        // one's spot.
        GridPuzzle g = newGame();
        int[] at = spot(g, 2, 0, true);
        key(LSK, FIRE);
        moveTo(g, at[0], at[1]);
        // FIRE places piece 2, then LSK, RIGHT and FIRE take the next stocked piece into placing
        // mode.
        key(FIRE, LSK, RIGHT, FIRE);
        moveTo(g, at[0], at[1]);
        assertEquals("placing another building on top of the first", 1, g.inputMode);
        g.pieceNames[g.pieceType] = "A name far too long to fit the hint row at the bottom of the board";
        // A negative itemScrollX shows that the hint row is scrolling the long name.
        assertTrue("scrolls", until(() -> g.itemScrollX < 0, 3000));
        key(RSK);
        assertTrue("centred, not shifted by the old scroll", until(() -> g.itemScrollX == 0, 1000));
    }

    /** Left/right steps flip leftRightToggle, which once also told the board builder "practice". */
    @Test
    public void aSidewaysStepDoesNotSpoilTheNextRound() throws Exception {
        final GridPuzzle g = newGame();
        // Each sideways step flips leftRightToggle, so at most two presses leave it true.
        for (int i = 0; i < 2 && !g.leftRightToggle; i++) {
            key(RIGHT);
        }
        key('0');
        digits("84887");
        key('0');
        assertTrue(until(() -> g.roundOver, 2000));
        key(FIRE, FIRE);
        assertEquals(14, g.currentState);
        assertEquals(8, g.timeLeft);
        assertEquals(440, g.targetScore);
        // Stage 102's time 8, goal 440 and a stock of 5 match what the plain win in the round test
        // gives.
        assertEquals(5, g.countStock());
    }

    /** Runs the time out with the code 4237426 and waits for the round to end. */
    private static void loseRound(final GridPuzzle g) throws Exception {
        // The code sets time and step to 1, so the clock ends the round soon after code entry
        // closes.
        key('0');
        digits("4237426");
        key('0');
        assertTrue(until(() -> g.roundOver, 2000));
        assertFalse(g.roundWon);
    }

    @Test
    public void aLostRoundCostsARankAndAtTheLowestRankEndsTheGame() throws Exception {
        final GridPuzzle g = newGame();
        g.levelIndex = 2;
        loseRound(g);
        assertEquals(46, g.dialogSprite);
        key(FIRE, '5');
        assertTrue("only the soft keys act after a loss", g.roundOver);
        // LSK plays on one rank lower, and roundIndex moves on to 1 even though the round was
        // lost.
        key(LSK);
        assertEquals("play on one rank lower", 1, g.levelIndex);
        assertEquals(14, g.currentState);
        assertEquals(1, g.roundIndex);
        key(HASH);
        loseRound(g);
        key(RSK);
        assertEquals(2, g.currentState);
        assertEquals(0, g.levelIndex);
        newGame();
        // A loss at rank 0 shows 45, and FIRE ends the game and deletes BS4.
        loseRound(g);
        assertEquals(45, g.dialogSprite);
        key(FIRE);
        assertEquals("game over", 2, g.currentState);
        assertEquals(0, g.levelIndex);
        assertFalse("nothing left to resume", hasStore("BS4"));
    }

    @Test
    public void keyLockCodeEntryRoundInfoAndPauseMenu() throws Exception {
        GridPuzzle g = newGame();
        key('9');
        assertEquals(11, g.cursorX);
        // STAR locks the keypad so '9' is ignored until STAR unlocks it again.
        key(STAR);
        assertTrue(g.keypadLocked);
        key('9');
        assertEquals("keys locked", 11, g.cursorX);
        key(STAR, '9');
        assertEquals(12, g.cursorX);
        // '0' enters code entry, which holds the clock; leaving it lets timeStepTicks count down
        // again.
        key('0');
        assertTrue(g.gamePaused);
        int ticks = g.timeStepTicks;
        Thread.sleep(300);
        assertEquals("time stands still", ticks, g.timeStepTicks);
        key('0');
        assertFalse(g.gamePaused);
        assertTrue(until(() -> g.timeStepTicks < ticks, 1000));

        key(HASH);
        assertEquals(14, g.currentState);
        assertTrue(text(g), text(g).contains("Stage 101"));
        key(HASH);
        assertEquals(3, g.currentState);

        // RSK opens the pause menu, state 10; row 3 opens state 5 and row 4 opens state 6, each
        // closed with RSK.
        key(RSK);
        assertEquals(10, g.currentState);
        choose(3);
        assertEquals(5, g.currentState);
        key(RSK);
        assertEquals(10, g.currentState);
        choose(4);
        assertEquals(6, g.currentState);
        choose(0);
        key(RSK, RSK);
        assertEquals(10, g.currentState);
        assertEquals("back on the Help row, though the game and the first help row noted the same", 4, g.cursor);
        choose(0);
        assertEquals("resumed", 3, g.currentState);
        key(RSK, RSK);
        assertEquals("right soft key resumes too", 3, g.currentState);
        key(RSK);
        // Row 2 shows the round info, RSK returns to the pause menu, and resuming from there lands
        // on the round info until '#'.
        choose(2);
        assertEquals("round info", 14, g.currentState);
        key(RSK);
        assertEquals(10, g.currentState);
        choose(0);
        assertEquals(14, g.currentState);
        key(HASH);
        assertEquals(3, g.currentState);
        key(RSK);
        choose(1);
        assertEquals(19, g.currentState);
        assertTrue(text(g), text(g).startsWith("Quit this game"));
        key(RSK);
        assertEquals(10, g.currentState);
        choose(1);
        key(LSK);
        assertEquals(2, g.currentState);
        assertTrue(hasStore("BS4"));
    }

    @Test
    public void aSavedGameResumesAfterTheMidletIsStartedAgain() throws Exception {
        GridPuzzle g = newGame();
        moveTo(g, 13, 7);
        byte[][] board = copy(g.board);
        byte[] stock = g.pieceStock.clone();
        int goal = g.targetScore;
        int time = g.timeLeft;
        quit();
        // Emu.exit waits for the MIDlet to stop and menu starts it again, so the game that
        // continues is read back from BS4.
        Emu.exit();
        g = menu();
        choose(0);
        assertEquals(8, g.currentState);
        choose(0);
        key(HASH);
        assertEquals(3, g.currentState);
        assertArrayEquals(board, g.board);
        assertArrayEquals(stock, g.pieceStock);
        assertEquals(goal, g.targetScore);
        assertEquals(time, g.timeLeft);
        assertEquals(13, g.cursorX);
        assertEquals(7, g.cursorY);
    }

    /** Guards the switch that once raced the watchdog and could stay on the loading screen. */
    @Test
    public void fiveOnTheRoundInfoStartsTheRound() throws Exception {
        for (int i = 0; i < 6; i++) {
            final GridPuzzle g = menu();
            choose(1);
            // send does not wait for the MIDlet to be idle, so FIRE can arrive while the switch to
            // the round info is still under way.
            Emu.send(FIRE);
            assertTrue("start " + i + " left on screen " + g.currentState, until(() -> g.currentState == 3, 3000));
        }
    }
}
