/*
 * Checks GridPuzzle's board and round rules by calling its methods directly on an instance from
 * Emu.fresh, with no keys and no game thread. setUp gives each test a 20 by 20 board of 1s, meta
 * bytes of 0x05 and an empty 22-slot stock. Each test then writes only the cells and fields its
 * case needs, calls one rule and asserts on the public fields. Round-end and tally tests put the
 * instance on the game screen with inRound and drive it with ticks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The board rules under the game screen, on a GridPuzzle apart from the running one. */
public class BoardRulesTest {
    /**
     * A new instance for every test, so fields changed by one test never reach the next test or
     * the running game.
     */
    private GridPuzzle g;

    @Before
    public void setUp() throws Exception {
        g = Emu.fresh();
        // Every cell starts as 1, the open land that body cells may stand on.
        g.board = grid(20, 1);
        // With low nibble 5 in every meta byte, placing that clears the high nibble and keeps the
        // low one reads back as 0x05.
        g.boardMeta = grid(20, 0x05);
        g.pieceStock = new byte[22];
    }

    private static byte[][] grid(int n, int v) {
        byte[][] b = new byte[n][n];
        for (byte[] row : b) {
            Arrays.fill(row, (byte) v);
        }
        return b;
    }

    /**
     * Sets the piece and its top-left board position, then asks canPlace with the number of
     * clockwise turns; fits(4, 0, 0, 0) tests template 4 over columns 0 to 2 of rows 0 and 1.
     */
    private boolean fits(int index, int x, int y, int rotations) {
        g.pieceType = index;
        g.cursorX = x;
        g.cursorY = y;
        return g.canPlace(rotations);
    }

    @Test
    public void rotatePieceTurnsClockwiseAndKeepsTheMarkerOnTheLastBodyCell() {
        // template 3 is {11,11,55},{11,33,-1}; turned: {11,11},{11,33},{-1,55}
        byte[][] once = g.rotatePiece(GridPuzzle.shapeTemplates[3], 3);
        // The template's 3 columns become 3 rows, and 55, the last cell of its top row, ends as
        // the last cell of the bottom row.
        assertArrayEquals(new byte[][] {{11, 11}, {11, 33}, {-1, 55}}, once);
        // the 2x2 template 2 turns into itself, marker back at the bottom right
        assertArrayEquals(GridPuzzle.shapeTemplates[2], g.rotatePiece(GridPuzzle.shapeTemplates[2], 2));
        // four turns give back the footprint, and the template itself is left alone
        byte[][] s = GridPuzzle.shapeTemplates[7];
        for (int i = 0; i < 4; i++) {
            s = g.rotatePiece(s, 7);
        }
        assertEquals(3, s.length);
        // Template 7 still holds 59 here after the four turns, so turning left the shared template
        // unchanged at that cell.
        assertEquals(59, GridPuzzle.shapeTemplates[7][2][0]);
        assertEquals(59, s[2][0]);
        assertEquals(1, count(s, 37));
    }

    private static int count(byte[][] s, int v) {
        int n = 0;
        for (byte[] row : s) {
            for (byte b : row) {
                n += b == v ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void canPlaceNeedsOpenLandAndTheSpecialCellsTheirTerrain() {
        // template 4 {12,12,56},{12,34,-1}: 56 must stand on ocean (3)
        assertFalse(fits(4, 0, 0, 0));
        // Ocean under the 56 cell at row 0, column 2 is the only change the piece needs to fit.
        g.board[0][2] = 3;
        assertTrue(fits(4, 0, 0, 0));
        g.board[1][2] = 29; // under a -1 cell: anything goes
        g.board[1][0] = 2; // bonus land is open land too
        // Still fits: the cell under -1 is not checked even at 29, and 2 counts as land a body
        // cell may cover.
        assertTrue(fits(4, 0, 0, 0));
        g.board[1][1] = 0; // a body cell on bare ground
        assertFalse(fits(4, 0, 0, 0));
        g.board[1][1] = 40; // or on another building
        assertFalse(fits(4, 0, 0, 0));
        // turned once the 56 cell moves to (1,2)
        g.board = grid(20, 1);
        // One turn moves the 56 cell to row 2, column 1, so ocean there suits the turned piece,
        // while the unturned one finds land at row 0, column 2 again.
        g.board[2][1] = 3;
        assertTrue(fits(4, 0, 0, 1));
        assertFalse(fits(4, 0, 0, 0));
        // template 5 {13,13,-1},{13,35,57}: 57 must stand on empty land (0)
        assertFalse(fits(5, 5, 5, 0));
        // With the cursor at (5,5), the 57 cell at template row 1, column 2 falls on board row 6,
        // column 7.
        g.board[6][7] = 0;
        assertTrue(fits(5, 5, 5, 0));
    }

    @Test
    public void placeAndRemoveKeepRecordsBoardAndStockInStep() {
        g.board[0][2] = 3;
        g.boardMeta[0][0] = (byte) 0x35;
        // placePiece takes index, shape, x, y and rotation and appends a 6-byte record of index,
        // x, y, last column, last row and rotation, so template 4 at (0,0) adds 4,0,0,2,1,0.
        g.placePiece(4, GridPuzzle.shapeTemplates[4], 0, 0, 0);
        g.placePiece(2, GridPuzzle.shapeTemplates[2], 5, 3, 1);
        g.placePiece(2, GridPuzzle.shapeTemplates[2], 8, 3, 0);
        assertArrayEquals(new byte[] {4, 0, 0, 2, 1, 0, 2, 5, 3, 6, 4, 1, 2, 8, 3, 9, 4, 0}, g.placedPieces);
        assertEquals(12, g.board[0][0]);
        assertEquals(34, g.board[1][1]);
        assertEquals("the 56 cell is not written", 3, g.board[0][2]);
        assertEquals("the -1 cell is not written", 1, g.board[1][2]);
        assertEquals("pose cleared, low nibble kept", 0x05, g.boardMeta[0][0]);
        assertEquals(32, g.board[4][9]);

        // remove the second 2x2 one (cursor on it): the other one stays
        g.cursorX = 9;
        g.cursorY = 4;
        // Removing by a cell of the last record drops only its 6 bytes, sets its cells back to 1
        // and raises stock 2 from 0 to 1.
        g.removePiece(9, 4);
        assertArrayEquals(new byte[] {4, 0, 0, 2, 1, 0, 2, 5, 3, 6, 4, 1}, g.placedPieces);
        assertEquals(1, g.board[4][9]);
        assertEquals(1, g.board[3][8]);
        assertEquals(32, g.board[4][6]);
        assertEquals(1, g.pieceStock[2]);

        // practice (practiceMode): stock is not given back
        g.practiceMode = true;
        g.cursorX = 0;
        g.cursorY = 0;
        // In practice mode the record and the body cells go as usual, but stock 4 stays at 0 and
        // the ocean under the 56 cell is untouched.
        g.removePiece(0, 0);
        assertEquals(0, g.pieceStock[4]);
        assertEquals(1, g.board[0][0]);
        assertEquals(3, g.board[0][2]);
        assertEquals(6, g.placedPieces.length);
    }

    @Test
    public void computeScoreAddsBasePointsTerrainBonusAndPartnerBonusByDistance() {
        // template 2: 40 points, partner is template 1 (id 9) worth 30 when near; template 1: 60
        int[] expected = {130, 115, 107, 100};
        for (int i = 0; i < expected.length; i++) {
            g.board = grid(20, 1);
            g.placedPieces = null;
            g.placePiece(2, GridPuzzle.shapeTemplates[2], 0, 0, 0);
            g.placePiece(1, GridPuzzle.shapeTemplates[1], 2 + i, 0, 0);
            g.computeScore();
            assertEquals("partner " + i + " cells away", expected[i], g.currentScore);
        }
        g.placedPieces = null;
        g.computeScore();
        assertEquals(0, g.currentScore);
        g.placePiece(2, GridPuzzle.shapeTemplates[2], 4, 4, 0);
        g.board[3][3] = 5; // cave at the corner: +15
        g.board[6][6] = 7; // a second one adds nothing
        g.computeScore();
        // 40 plus one bonus of 15: the diagonal neighbour (3,3) counts, and a second bonus cell at
        // (6,6) adds nothing.
        assertEquals(55, g.currentScore);
        g.board[3][3] = 1;
        g.board[6][6] = 1;
        g.board[7][7] = 5; // two cells away: no bonus
        g.computeScore();
        // (7,7) is two cells from the piece's corner at (5,5), outside the one-cell ring, so only
        // the base 40 remains.
        assertEquals(40, g.currentScore);
    }

    /** A game screen at round time, with the texts the round end shows. */
    private void inRound(int rank, int points, int goal, int time) {
        // State 3 is the screen tick plays rounds on; roundOver and roundWon are not reset here,
        // so callers clear them by hand.
        g.currentState = 3;
        g.levelIndex = (byte) rank;
        g.currentScore = points;
        g.targetScore = goal;
        g.timeLeft = time;
        g.timeStepTicks = 400;
        g.levelNames = new String[] {"R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9"};
        g.levelDownText = "Down";
        g.levelDownSuffix = "S";
        g.levelUpText = "Up ";
        g.gameOverLines = new String[] {"over"};
        g.gameCompleteLines = new String[] {"done"};
        g.winLines = new String[] {"won"};
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            g.tick();
        }
    }

    @Test
    public void timeRunsOneUnitPer400TicksExceptInCodeEntryFrozenTimeAndPractice() {
        inRound(0, 0, 100, 5);
        // A unit takes 401 ticks: after 400 the time is still 5 and the next tick makes it 4, and
        // 4 to 3 goes the same way.
        ticks(400);
        assertEquals(5, g.timeLeft);
        ticks(1);
        assertEquals(4, g.timeLeft);
        ticks(400);
        assertEquals(4, g.timeLeft);
        ticks(1);
        assertEquals(3, g.timeLeft);
        g.gamePaused = true;
        ticks(500);
        assertEquals(3, g.timeLeft);
        g.gamePaused = false;
        g.timerFrozen = true;
        ticks(500);
        assertEquals(3, g.timeLeft);
        g.timerFrozen = false;
        g.practiceMode = true;
        ticks(900);
        assertEquals(3, g.timeLeft);
        assertFalse(g.roundOver);
    }

    @Test
    public void roundEndsOnGoalOrTimeWithTheRightMessage() {
        inRound(0, 0, 100, 1);
        // With a step of 0 one tick takes the last unit, leaving timeLeft at -1 and the round
        // lost.
        g.timeStepTicks = 0;
        ticks(1);
        assertTrue(g.roundOver);
        assertFalse(g.roundWon);
        assertEquals(-1, g.timeLeft);
        assertEquals(45, g.dialogSprite);
        assertEquals("over", g.resultLines[0]);

        // At rank 2 a loss shows 46 and the text names R1, the rank it falls to.
        inRound(2, 0, 100, 1);
        g.roundOver = false;
        g.timeStepTicks = 0;
        ticks(1);
        assertEquals(46, g.dialogSprite);
        assertTrue(String.join(" ", g.resultLines), String.join(" ", g.resultLines).contains("R1"));

        inRound(2, 100, 100, 3);
        g.roundOver = false;
        ticks(1);
        assertTrue(g.roundWon);
        assertEquals(47, g.dialogSprite);
        assertEquals("won", g.resultLines[0]);

        inRound(2, 120, 100, 3);
        g.roundOver = false;
        g.roundWon = false;
        // levelProgress 1 stands for one win already counted, so this win raises the rank and the
        // text names R3.
        g.levelProgress = 1;
        ticks(1);
        assertTrue(String.join(" ", g.resultLines).contains("R3"));

        inRound(2, 120, 100, 3);
        g.roundOver = false;
        g.roundIndex = 39;
        ticks(1);
        assertEquals(48, g.dialogSprite);
        assertEquals("done", g.resultLines[0]);
    }

    @Test
    public void tallyCountsPointsThenTimeTimesRankPlusOne() {
        inRound(1, 125, 100, 3);
        ticks(1);
        assertTrue(g.roundWon);
        assertEquals(0, g.score);
        ticks(13); // 125 points in steps of 10 (then 5), times 2
        assertEquals(250, g.score);
        assertEquals(0, g.currentScore);
        ticks(9); // a short pause before the time is counted
        assertEquals(250, g.score);
        // Three time units at 10 points each, times 2, add 60: 250 plus 60 is 310.
        ticks(3);
        assertEquals(310, g.score);
        assertEquals(-1, g.timeLeft);
        ticks(20);
        assertEquals(310, g.score);
    }

    @Test
    public void rankRisesAfterTwoWinsAndFallsAfterEachLossWithinItsBounds() {
        // The first win only sets progress; the second raises rank 0 to 1 and resets progress to
        // 0.
        g.increaseLevel();
        assertEquals(0, g.levelIndex);
        g.increaseLevel();
        assertEquals(1, g.levelIndex);
        assertEquals(0, g.levelProgress);
        g.increaseLevel();
        g.decreaseLevel();
        assertEquals(0, g.levelIndex);
        assertEquals(0, g.levelProgress);
        g.decreaseLevel();
        assertEquals(0, g.levelIndex);
        // 9 is the top rank, matching the ten entries of levelNames, so two wins there leave it at
        // 9.
        g.levelIndex = 9;
        g.increaseLevel();
        g.increaseLevel();
        assertEquals(9, g.levelIndex);
    }

    @Test
    public void pieceSelectionSkipsEmptyStockAndTurnsBackAtTheEnds() {
        g.pieceStock[1] = 2;
        g.pieceStock[7] = 1;
        g.pieceStock[21] = 1;
        g.pieceType = 1;
        g.selectNextPiece();
        assertEquals(7, g.pieceType);
        g.selectNextPiece();
        assertEquals(21, g.pieceType);
        g.selectNextPiece();
        assertEquals(21, g.pieceType);
        g.pieceStock[21] = 0;
        g.selectNextPiece();
        // With 21 empty, next finds nothing ahead and turns back to the nearest stocked piece, 7.
        assertEquals(7, g.pieceType);
        g.selectPrevPiece();
        assertEquals(1, g.pieceType);
        g.selectPrevPiece();
        assertEquals(1, g.pieceType);
        g.pieceStock[1] = 0;
        g.pieceType = 0;
        g.selectPrevPiece();
        // From 0 with nothing stocked before it, previous turns forward to 7.
        assertEquals(7, g.pieceType);
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // Calls checkCheatCode directly, bypassing key handling, so a typed '0' here does not
            // switch code entry on or off.
            g.pendingKey = c;
            g.checkCheatCode();
        }
    }

    @Test
    public void codesWorkOnlyInCodeEntryAndOnlyFromAnEmptyBuffer() {
        g.currentScore = 5;
        type("84887");
        assertEquals("not in code entry", 5, g.currentScore);
        g.gamePaused = true;
        type("84887");
        assertEquals(1005, g.currentScore);
        assertNull(g.keyBuffer);
        type("872526");
        assertTrue(g.timerFrozen);
        type("872526");
        assertFalse(g.timerFrozen);
        g.timeLeft = 9;
        g.timeStepTicks = 300;
        type("4237426");
        assertEquals(1, g.timeLeft);
        assertEquals(1, g.timeStepTicks);
        type("0"); // '0' is the mode key, not a digit
        assertNull(g.keyBuffer);
        type("5");
        type("84887"); // a wrong first digit blocks the codes
        assertEquals(1005, g.currentScore);
        // The buffer holds the 5 and the five digits after it; a code only matches from an empty
        // buffer, so none fires.
        assertEquals(6, g.keyBuffer.length);
    }
}
