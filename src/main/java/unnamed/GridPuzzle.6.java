/*
 * Holds the state and rules of a grid puzzle drawn in an isometric layout: board cells hold
 * terrain or piece values, boardMeta keeps extra bits per cell, and placedPieces lists every piece
 * laid down as a six-byte record. generateLevel2 sets a level target by filling the board with
 * shape templates through setCursor, canPlace, placePiece and computeScore, then puts the saved
 * board back so play starts from the unfilled board with a score to beat. Key input moves the
 * cursor through handleKey, which always ends in scrollToCursor; that shifts the view origins
 * misses and combo and refreshes the visible range with computeBounds. Scoring reads only the
 * placed records plus the board around them, so placePiece and removePiece must keep records and
 * board cells in step.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class GridPuzzle extends MIDlet {

    public static byte[] tileCodes = new byte[]{0, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 44};

    /**
     * Row of difficultyParams that generateLevel2 reads for its fill threshold, bonus range and
     * target percentage.
     */
    public byte levelIndex = 0;

    public byte bonusCount = 0;

    public static byte[] tileOrder = new byte[]{12, 21, 27, 10, 17, 26, 22, 13, 19, 20, 14, 11, 9, 15, 18, 23, 24, 29, 16, 25, 28, 8};
    public static byte[] gridWidths = new byte[]{3, 3, 3, 3, 4, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 11, 11, 3, 3, 3, 3, 3};
    public String[] helpLines;
    public String[] hintLines;
    public Thread gameThread;

    public int moveCount = 0;
    
    public boolean paused = false;
    public int bestScore3 = 0;
    public int colorIndex;
    public String[] imageNames;
    public static byte[] fontData;
    /**
     * Runs in parallel with historyStack: pushState and popState always add or remove one entry on
     * each, so the two stay the same size.
     */
    private Vector effects;
    private Vector historyStack;
    /**
     * Shared option bytes; handleKey reads settings[5], where 1 selects moving both axes at once
     * for the four screen-straight directions.
     */
    public static byte[] settings;
    public int lastStoreStatus;
    public int frameCount;
    public int menuIndex;
    public int gameState;
    public int screenWidth;
    public int screenHeight;
    public int cursor;
    public int dragTicks;
    public int hintSlot;
    public int flashTicks;
    /**
     * View origin along x, with combo the origin along y: cell (col, row) is drawn at
     * screenX(misses) + 17 * (col - row), screenY(combo) + 9 * (col + row), so each tile spans 34
     * by 18 pixels.
     */
    public int misses;
    public int combo;
    /**
     * Cell values used here: 1 and 2 are open cells a piece body may cover, 0 and 3 are what
     * special shape cells demand, 8–29, 30–51 and 52–73 are piece cells whose value minus 8, 30 or
     * 52 gives the template index, and 5 or 7 earn the bonus in hasNearbyTarget.
     */
    public byte[][] board;
    /**
     * placePiece and removePiece rewrite only the upper nibble here (a random pose for piece
     * values 52–73, otherwise 0) and always keep the lower nibble.
     */
    public byte[][] boardMeta;
    /**
     * Six bytes per piece: template index, left x, top y, right x, bottom y (both inclusive) and
     * rotation count; null means nothing is placed, and every coordinate must fit in a byte.
     */
    public byte[] placedPieces;
    /**
     * Per-template counters for indexes 0–21: generateLevel2 counts each piece it places and keeps
     * the counts after restoring the board, and removePiece adds one back unless autoTracking is
     * set.
     */
    public byte[] collected;
    public int bonusMoves;
    public int targetScore;
    /**
     * When this is 1, handleKey and scrollToCursor treat the cursor as the top-left cell of
     * pieceShape, keeping its whole footprint on the board and dropping the scroll margins.
     */
    public int hintCount;
    /**
     * Template index that canPlace reads; generateLevel2 sets it before every placement attempt.
     */
    public int boardIndex;
    public byte[][] pieceShape;
    public int cursorX;
    public int cursorY;
    /**
     * Up and down read this flag in mirror image, so away from the edges a down step reverses the
     * step the last up press took, and vice versa.
     */
    public boolean diagFlagA;
    /**
     * Shared by left and right in the same mirrored way as diagFlagA.
     */
    public boolean diagFlagB;
    /**
     * levelTime and nextY hold the first and one-past-last visible column, nextLevel and
     * dragOffset the same for rows, as set by computeBounds.
     */
    public int levelTime;
    public int nextY;
    public int nextLevel;
    public int dragOffset;
    public int currentScore;
    public boolean autoTracking;

    /**
     * Fills the live board, scores it and derives targetScore, then restores board and boardMeta
     * and clears placedPieces; afterwards currentScore is 0 and only collected, bonusMoves and
     * targetScore keep what the fill produced.
     */
    public void generateLevel2() {
        // the board is filled on a copy to estimate the target score, then restored
        byte[][] savedBoard = new byte[board.length][board[0].length];
        byte[][] savedMeta = new byte[boardMeta.length][boardMeta[0].length];
        collected = new byte[22];

        for (int r = 0; r < board.length; r++) {
            for (int c = 0; c < board[r].length; c++) {
                savedBoard[r][c] = board[r][c];
            }
        }

        for (int r = 0; r < boardMeta.length; r++) {
            for (int c = 0; c < boardMeta[r].length; c++) {
                savedMeta[r][c] = boardMeta[r][c];
            }
        }

        boardIndex = 0;
        int freeCells = 0;

        // Counts open cells (1 or 2), the only values an ordinary shape cell may cover; this is
        // the baseline for the stop threshold below.
        for (int r = 0; r < board.length; r++) {
            for (int c = 0; c < board[r].length; c++) {
                if ((board[r][c] == 1) || (board[r][c] == 2)) {
                    freeCells += 1;
                }
            }
        }

        int initialFree = freeCells;
        int placedCount = 0;
        int row = 0;
        int col;

        // Templates 0, 1 and 2 go first, unrotated, each at the first spot in row-by-row,
        // left-to-right order that canPlace accepts; the labelled break leaves both loops after
        // one placement, and a template that fits nowhere is skipped.
        firstPlacement:
        while (row < board.length - shapeTemplates[boardIndex].length) {
            for (col = 0; col < board[row].length - shapeTemplates[boardIndex][0].length; col++) {
                setCursor(col, row);
                if (canPlace(0)) {
                    // The whole bounding box is subtracted, including cells the shape leaves
                    // untouched, so freeCells can run lower than the true number of open cells.
                    freeCells -= shapeTemplates[boardIndex].length * shapeTemplates[boardIndex][0].length;
                    placePiece(boardIndex, shapeTemplates[boardIndex], cursorX, cursorY, 0);
                    countPlaced(boardIndex);
                    placedCount += 1;
                    break firstPlacement;
                }
            }

            row++;
        }

        boardIndex = 1;
        row = 0;

        secondPlacement:
        while (row < board.length - shapeTemplates[boardIndex].length) {
            for (col = 0; col < board[row].length - shapeTemplates[boardIndex][0].length; col++) {
                setCursor(col, row);
                if (canPlace(0)) {
                    freeCells -= shapeTemplates[boardIndex].length * shapeTemplates[boardIndex][0].length;
                    placePiece(boardIndex, shapeTemplates[boardIndex], cursorX, cursorY, 0);
                    countPlaced(boardIndex);
                    placedCount += 1;
                    break secondPlacement;
                }
            }

            row++;
        }

        boardIndex = 2;
        row = 0;

        thirdPlacement:
        while (row < board.length - shapeTemplates[boardIndex].length) {
            for (col = 0; col < board[row].length - shapeTemplates[boardIndex][0].length; col++) {
                setCursor(col, row);
                if (canPlace(0)) {
                    freeCells -= shapeTemplates[boardIndex].length * shapeTemplates[boardIndex][0].length;
                    placePiece(boardIndex, shapeTemplates[boardIndex], cursorX, cursorY, 0);
                    countPlaced(boardIndex);
                    placedCount += 1;
                    break thirdPlacement;
                }
            }

            row++;
        }

        // Counts scans that ended without a fit; the cap of 200 ends the fill when random shapes
        // keep failing.
        int failedAttempts = 0;

        randomPlacement:
        while (true) {
            while (true) {
                // Stops at the level's share of the starting open cells, e.g. 80 open cells with
                // difficultyParams[levelIndex][0] = 40 stop the fill at 32 or fewer.
                if (freeCells <= initialFree * difficultyParams[levelIndex][0] / 100) {
                    break randomPlacement;
                }

                if (failedAttempts >= 200) {
                    break randomPlacement;
                }

                boardIndex = randomInt(1, 21);
                // canPlace is given this same count, so it rebuilds the identical rotated shape
                // from boardIndex before testing it.
                int rotations = randomInt(0, 3);
                byte[][] shape = shapeTemplates[boardIndex];
                int k;
                for (k = 0; k < rotations; ++k) {
                    shape = rotatePiece(shape, boardIndex);
                }

                for (int r = 0; r < board.length - shape.length; r++) {
                    for (col = 0; col < board[r].length - shape[0].length; col++) {
                        setCursor(col, r);
                        if (canPlace(rotations)) {
                            freeCells -= shape.length * shape[0].length;
                            placePiece(boardIndex, shape, cursorX, cursorY, rotations);
                            countPlaced(boardIndex);
                            placedCount += 1;
                            // Jumping back to the outer label starts a fresh random draw as soon
                            // as one piece lands, so each draw places at most one piece.
                            continue randomPlacement;
                        }

                        // Only a scan that reaches its last checked position without placing
                        // counts as a failure.
                        if (col == board[r].length - shape[0].length - 1 && r == board.length - shape.length - 1) {
                            failedAttempts += 1;
                        }
                    }
                }
            }
        }

        // Adds a random amount from the level's range per placed piece, divides by 15 and caps at
        // 52; e.g. 6 pieces drawing 30 each give 180 / 15 = 12.
        bonusMoves = 0;
        for (int k = 0; k < placedCount; k++) {
            bonusMoves += randomInt(difficultyParams[levelIndex][1], difficultyParams[levelIndex][2]);
        }
        bonusMoves /= 15;
        if (bonusMoves > 52) {
            bonusMoves = 52;
        }
        computeScore();

        // The target is a level-chosen percentage of the filled board's score, e.g. 200 with a
        // draw of 80 gives 160.
        targetScore = currentScore * randomInt(difficultyParams[levelIndex][3], difficultyParams[levelIndex][4]) / 100;
        // Swapping in the saved copies and nulling placedPieces undoes the fill; the second
        // computeScore then finds no records and sets currentScore to 0.
        board = savedBoard;
        boardMeta = savedMeta;
        placedPieces = null;
        computeScore();
    }

    public void countPlaced(int index) {
        collected[index] = (byte) (collected[index] + 1);
    }

    /**
     * Keypad 1, 3, 7 and 9 change only x or y, which moves the tile one step diagonally on screen;
     * the other four directions need both axes, together when settings[5] is 1, otherwise one axis
     * per press, alternating. Each branch undoes a step that would push the cursor, or the
     * pieceShape footprint when hintCount is 1, off the board.
     */
    public void handleKey(int keyCode) {
        int w = 0;
        int h = 0;
        // w and h are the extra columns and rows beyond the cursor cell; both stay 0 unless
        // hintCount is 1.
        if (hintCount == 1) {
            w = pieceShape[0].length - 1;
            h = pieceShape.length - 1;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                cursorX -= 1;
                if (cursorX < 0) {
                    cursorX += 1;
                }
                break;
            case Canvas.KEY_NUM3:
                cursorY -= 1;
                if (cursorY < 0) {
                    cursorY += 1;
                }
                break;
            case Canvas.KEY_NUM7:
                cursorY += 1;
                if (cursorY + h >= board.length) {
                    cursorY -= 1;
                }
                break;
            case Canvas.KEY_NUM9:
                cursorX += 1;
                if (cursorX + w >= board[0].length) {
                    cursorX -= 1;
                }
                break;
            // Screen-up: x-1 and y-1 together raise the tile 18 pixels with no sideways shift.
            case -1:
            case Canvas.KEY_NUM2:
                if (settings[5] == 1) {
                    cursorX -= 1;
                    cursorY -= 1;
                } else if (cursorY <= 0) {
                    cursorX -= 1;
                } else if (cursorX <= 0) {
                    cursorY -= 1;
                } else if (diagFlagA) {
                    cursorX -= 1;
                    diagFlagA = false;
                } else {
                    cursorY -= 1;
                    diagFlagA = true;
                }
                if (cursorX < 0) {
                    cursorX += 1;
                }

                if (cursorY < 0) {
                    cursorY += 1;
                }

                break;
            // Screen-down mirrors screen-up: on the last row (allowing for h) only x moves, on the
            // last column only y moves.
            case -2:
            case Canvas.KEY_NUM8:
                if (settings[5] == 1) {
                    cursorX += 1;
                    cursorY += 1;
                } else if (cursorY + h >= board.length - 1) {
                    cursorX += 1;
                } else if (cursorX + w >= board[0].length - 1) {
                    cursorY += 1;
                } else if (diagFlagA) {
                    cursorY += 1;
                    diagFlagA = false;
                } else {
                    cursorX += 1;
                    diagFlagA = true;
                }
                if (cursorX + w >= board[0].length) {
                    cursorX -= 1;
                }
                if (cursorY + h >= board.length) {
                    cursorY -= 1;
                }
                break;
            // Screen-left: x-1 with y+1 shifts the tile 34 pixels left; diagFlagB picks the axis
            // on this press.
            case -3:
            case Canvas.KEY_NUM4:
                if (settings[5] == 1) {
                    cursorX -= 1;
                    cursorY += 1;
                } else if (cursorY + h >= board.length - 1) {
                    cursorX -= 1;
                } else if (cursorX <= 0) {
                    cursorY += 1;
                } else if (diagFlagB) {
                    cursorX -= 1;
                    diagFlagB = false;
                } else {
                    cursorY += 1;
                    diagFlagB = true;
                }
                if (cursorX < 0) {
                    cursorX += 1;
                }
                if (cursorY + h >= board.length) {
                    cursorY -= 1;
                }
                break;
            // Right reads diagFlagB inverted relative to left, so a right step straight after a
            // left step takes the same axis back.
            case -4:
            case Canvas.KEY_NUM6:
                if (settings[5] == 1) {
                    cursorX += 1;
                    cursorY -= 1;
                } else if (cursorY <= 0) {
                    cursorX += 1;
                } else if (cursorX + w >= board[0].length - 1) {
                    cursorY -= 1;
                } else if (!diagFlagB) {
                    cursorX += 1;
                    diagFlagB = true;
                } else {
                    cursorY -= 1;
                    diagFlagB = false;
                }
                if (cursorX + w >= board[0].length) {
                    cursorX -= 1;
                }
                if (cursorY < 0) {
                    cursorY += 1;
                }
                break;
        }

        // Runs after every key so the moved cursor and footprint stay on screen.
        scrollToCursor(w, h);
    }

    /**
     * Shifts the view origins so the footprint, w columns and h rows beyond the cursor, stays a
     * margin of one tile (34 by 18 pixels) inside the screen, or zero margin when hintCount is 1.
     * The left edge comes from cell (cursorX, cursorY+h), the right from (cursorX+w, cursorY) plus
     * the 34-pixel tile width, the top from (cursorX, cursorY) and the bottom from (cursorX+w,
     * cursorY+h) plus 18. Each correction moves an origin by the overshoot and reruns
     * computeBounds.
     */
    public void scrollToCursor(int w, int h) {
        int marginW = 34;
        int marginH = 18;
        if (hintCount == 1) {
            marginW = 0;
            marginH = 0;
        }
        if (screenX(misses) + cursorX * 17 - (cursorY + h) * 17 <= screenX(0 + marginW)) {
            misses -= screenX(misses) + cursorX * 17 - (cursorY + h) * 17 - screenX(0 + marginW);
            computeBounds();
        } else if (screenX(misses) + (cursorX + w) * 17 - cursorY * 17 + 34 > screenX(screenWidth - marginW)) {
            misses -= screenX(misses) + (cursorX + w) * 17 - cursorY * 17 + 34 - screenX(screenWidth - marginW);
            computeBounds();
        }
        // The top test always keeps 18 pixels on top of marginH.
        if (screenY(combo) + cursorX * 9 + cursorY * 9 <= screenY(0 + 18 + marginH)) {
            combo -= screenY(combo) + cursorX * 9 + cursorY * 9 - screenX(marginH + 18);
            computeBounds();
        } else if (screenY(combo) + (cursorX + w) * 9 + (cursorY + h) * 9 + 18 > screenX(screenHeight - marginH)) {
            combo -= screenY(combo) + (cursorX + w) * 9 + (cursorY + h) * 9 + 18 - screenX(screenHeight - marginH);
            computeBounds();
        }
    }

    /**
     * Pulls the cursor back so pieceShape's box ends on the last column and row, e.g. board width
     * 10 with a 3-wide shape caps cursorX at 7; it never raises a negative cursor.
     */
    public void clampCursor() {
        if (cursorX + (pieceShape[0].length - 1) >= board[0].length) {
            cursorX = board[0].length - 1 - (pieceShape[0].length - 1);
        }

        if (cursorY + (pieceShape.length - 1) >= board.length) {
            cursorY = board.length - 1 - (pieceShape.length - 1);
        }
    }

    /**
     * True when any of the four edge-sharing cells holds tile; each side is bounds-checked before
     * it is read, so border cells just have fewer neighbours.
     */
    public boolean hasNeighbor(int x, int y, int tile) {
        if (y > 0 && board[y - 1][x] == tile
                || board.length > y + 1 && board[y + 1][x] == tile
                || x > 0 && board[y][x - 1] == tile
                || board[0].length > x + 1 && board[y][x + 1] == tile) {
            return true;
        }

        return false;
    }

    /**
     * Returns a new array with pattern turned a quarter turn clockwise, e.g. 2x3 becomes 3x2.
     * Every value in 30–51 then becomes the plain piece value index+8, and the last index+8 cell
     * in row order (bottom row, rightmost) gets the last such value back, so after each turn the
     * single 30–51 cell sits at the shape's last body cell rather than where the rotation moved
     * it.
     */
    public byte[][] rotatePiece(byte[][] pattern, int index) {
        byte[][] rotated = new byte[pattern[0].length][pattern.length];
        byte MARKER = (byte) (index + 8);
        byte tempStore = -1;
        for (int r = 0; r < rotated.length; r++) {
            for (int c = 0; c < rotated[r].length; c++) {
                // Output row r is input column r read from the bottom row up, which is the
                // clockwise turn.
                rotated[r][c] = pattern[pattern.length - 1 - c][r];
            }
        }

        for (int r = 0; r < rotated.length; r++) {
            for (int c = 0; c < rotated[r].length; c++) {
                if (rotated[r][c] >= 30 && rotated[r][c] <= 51) {
                    tempStore = rotated[r][c];
                    rotated[r][c] = MARKER;
                }
            }
        }

        for (int r = rotated.length - 1; r >= 0; r--) {
            for (int c = rotated[r].length - 1; c >= 0; c--) {
                if (rotated[r][c] == MARKER) {
                    rotated[r][c] = tempStore;
                    return rotated;
                }
            }
        }
        return rotated;
    }

    /**
     * Tests the template at boardIndex, turned rotations times, against the board at the cursor:
     * -1 cells accept anything, 56 needs a 3 under it, 57 and 58 need a 0, every other cell needs
     * an open 1 or 2. Nothing is bounds-checked, so the caller must keep the shape's box on the
     * board.
     */
    public boolean canPlace(int rotations) {
        byte[][] shape = shapeTemplates[boardIndex];
        int k;
        for (k = 0; k < rotations; ++k) {
            shape = rotatePiece(shape, boardIndex);
        }

        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (shape[r][c] == -1 || shape[r][c] == 56 || shape[r][c] == 57 || shape[r][c] == 58) {
                    if (shape[r][c] == 56) {
                        if (board[r + cursorY][c + cursorX] != 3) {
                            return false;
                        }
                    } else if ((shape[r][c] == 57 || shape[r][c] == 58) && board[r + cursorY][c + cursorX] != 0) {
                        return false;
                    }
                } else if (board[r + cursorY][c + cursorX] != 1 && board[r + cursorY][c + cursorX] != 2) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The record array grows by six bytes per call through a full copy, storing inclusive right
     * and bottom edges, e.g. a 3x2 shape at (4,1) is saved as 4,1,6,2. Cells marked -1 or 56–58
     * only constrain placement and are never written, so the board keeps its old value there.
     */
    public void placePiece(int index, byte[][] shape, int x, int y, int rotCount) {
        int r;
        if (placedPieces == null) {
            placedPieces = new byte[6];
            placedPieces[0] = (byte) index;
            placedPieces[1] = (byte) x;
            placedPieces[2] = (byte) y;
            placedPieces[3] = (byte) (x + shape[0].length - 1);
            placedPieces[4] = (byte) (y + shape.length - 1);
            placedPieces[5] = (byte) rotCount;
        } else {
            byte[] expanded = new byte[placedPieces.length + 6];
            for (r = 0; r < placedPieces.length; r++) {
                expanded[r] = placedPieces[r];
            }

            expanded[placedPieces.length + 0] = (byte) index;
            expanded[placedPieces.length + 1] = (byte) x;
            expanded[placedPieces.length + 2] = (byte) y;
            expanded[placedPieces.length + 3] = (byte) (x + shape[0].length - 1);
            expanded[placedPieces.length + 4] = (byte) (y + shape.length - 1);
            expanded[placedPieces.length + 5] = (byte) rotCount;
            placedPieces = expanded;
        }

        for (r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (shape[r][c] != -1 && !(shape[r][c] == 56 || shape[r][c] == 57 || shape[r][c] == 58)) {
                    board[y + r][x + c] = shape[r][c];
                    int pose = 0;
                    // Values 52–73 get a random pose in the upper nibble; every other written cell
                    // gets pose 0, clearing any earlier one.
                    if (shape[r][c] >= 52 && shape[r][c] <= 73) {
                        pose = randomInt(0, 4);
                    }

                    boardMeta[y + r][x + c] = (byte) (boardMeta[y + r][x + c] & 15 | (pose << 4));
                }
            }
        }
    }

    /**
     * Moves the cursor to a cell near a shape's box that holds no piece value (8–73): the box is
     * widened by one cell where the board allows and scanned from bottom-right back to top-left,
     * so the lowest, rightmost such cell wins. If every cell there is taken, the cursor stays put.
     */
    public void findFreeSpot(byte[][] pattern, int startX, int startY) {
        if (startX > 0) {
            startX -= 1;
        }
        if (startY > 0) {
            startY -= 1;
        }
        int checkX = startX + pattern[0].length + 1;
        if (startX + pattern[0].length + 1 >= board[0].length) {
            checkX = startX + pattern[0].length;
        }

        int checkY = startY + pattern.length + 1;

        if (startY + pattern.length + 1 >= board.length) {
            checkY = startY + pattern.length;
        }

        for (int r = checkY; r >= startY; r--) {
            for (int c = checkX; c >= startX; c--) {
                if ((board[r][c] < 8 || board[r][c] > 29)
                        && (board[r][c] < 30 || board[r][c] > 51)
                        && (board[r][c] < 52 || board[r][c] > 73)) {
                    cursorX = c;
                    cursorY = r;
                    scrollToCursor(0, 0);
                    return;
                }
            }
        }
    }

    /**
     * Removes the piece under the cursor whose record covers column num and row detect. The record
     * list is rebuilt without it and sized one record smaller, so a matching record must exist.
     * The shape is rebuilt from its template and stored rotation to clear exactly the cells
     * placePiece wrote, which become open value 1 with pose 0.
     */
    public void removePiece(int num, int detect) {
        int[] target = findPieceAt(num, detect);
        byte[] reduced = new byte[placedPieces.length - 6];
        // Write position in reduced; advances by six for each kept record.
        int tilesRemoved = 0;

        int x;
        for (x = 0; x < placedPieces.length; x += 6) {
            if (placedPieces[x + 0] != target[0] || placedPieces[x + 1] != target[1] || placedPieces[x + 2] != target[2] || placedPieces[x + 3] != target[3] || placedPieces[x + 4] != target[4] || placedPieces[x + 5] != target[5]) {
                reduced[tilesRemoved + 0] = placedPieces[x + 0];
                reduced[tilesRemoved + 1] = placedPieces[x + 1];
                reduced[tilesRemoved + 2] = placedPieces[x + 2];
                reduced[tilesRemoved + 3] = placedPieces[x + 3];
                reduced[tilesRemoved + 4] = placedPieces[x + 4];
                reduced[tilesRemoved + 5] = placedPieces[x + 5];
                tilesRemoved += 6;
            }
        }

        placedPieces = reduced;
        x = target[1];
        int y = target[2];
        byte[][] shape = shapeTemplates[target[0]];

        int r;
        for (r = 0; r < target[5]; r++) {
            shape = rotatePiece(shape, target[0]);
        }

        for (r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (shape[r][c] != -1 && !(shape[r][c] == 56 || shape[r][c] == 57 || shape[r][c] == 58)) {
                    board[y + r][x + c] = 1;
                    boardMeta[y + r][x + c] = (byte) (boardMeta[y + r][x + c] & 15 | 0);
                }
            }
        }

        // Unless autoTracking is set, the piece goes back to its template's counter in collected.
        if (!autoTracking) {
            collected[target[0]] = (byte) (collected[target[0]] + 1);
        }
    }

    /**
     * Reads the template index from the value under the cursor (value minus 8, 30 or 52 by band,
     * e.g. 33 gives 3) and returns a copy of the record with that index whose inclusive box
     * contains column num and row j. If several match, the last wins; if none do, all six fields
     * are 0.
     */
    public int[] findPieceAt(int num, int j) {
        int[] result = new int[6];
        int target = board[cursorY][cursorX] - 8;
        if (board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51) {
            target -= 22;
        } else if (board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73) {
            target -= 44;
        }

        for (int idx = 0; idx < placedPieces.length; idx += 6) {
            if (placedPieces[idx + 0] == target
                    && placedPieces[idx + 1] <= num
                    && placedPieces[idx + 3] >= num
                    && placedPieces[idx + 2] <= j
                    && placedPieces[idx + 4] >= j) {
                result[0] = placedPieces[idx + 0];
                result[1] = placedPieces[idx + 1];
                result[2] = placedPieces[idx + 2];
                result[3] = placedPieces[idx + 3];
                result[4] = placedPieces[idx + 4];
                result[5] = placedPieces[idx + 5];
            }
        }

        return result;
    }

    /**
     * Re-centres the view on the new cursor: the half-tile 17 and 9 are subtracted so the tile's
     * centre, not its corner, lines up with the middle of the screen.
     */
    public void setCursor(int newX, int newY) {
        cursorX = newX;
        cursorY = newY;
        misses = screenX(screenWidth / 2) - 17 - (cursorX * 17 - cursorY * 17);
        combo = screenY(screenHeight / 2) - 9 - (cursorX * 9 + cursorY * 9);
    }

    /**
     * Collects the columns and rows with a tile within three tiles (102 by 54 pixels) of the
     * screen. Minimums start at 20 and maximums at 0, so if no tile is near the screen the ranges
     * come out empty, first 20 and end 1.
     */
    public void computeBounds() {
        levelTime = 20;
        nextY = 0;
        nextLevel = 20;
        dragOffset = 0;
        for (int row = 0; row < board.length; row++) {
            for (int col = 0; col < board[row].length; col++) {
                int px = screenX(misses) + col * 17 - row * 17;
                int py = screenY(combo) + col * 9 + row * 9;
                if (px >= screenX(0) - 102
                        && px <= screenX(screenWidth) + 102
                        && py >= screenY(0) - 54
                        && py <= screenY(screenHeight) + 54) {
                    if (col < levelTime) {
                        levelTime = col;
                    }

                    if (col > nextY) {
                        nextY = col;
                    }

                    if (row < nextLevel) {
                        nextLevel = row;
                    }

                    if (row > dragOffset) {
                        dragOffset = row;
                    }
                }
            }
        }

        ++nextY;
        ++dragOffset;
    }

    /**
     * Each piece earns stageInfo[index][2], plus 15 when hasNearbyTarget finds a 5 or 7 beside it,
     * plus a bonus for every other piece whose index equals stageInfo[index][1] - 8. The bonus
     * falls with the gap between the two boxes: within one cell (touching, diagonally too, or
     * overlapping) the full stageInfo[index][3], within two half, within three a quarter; e.g. 40
     * gives 40, 20 or 10.
     */
    public void computeScore() {
        currentScore = 0;
        if (placedPieces != null) {
            for (int idx = 0; idx < placedPieces.length; idx += 6) {
                currentScore += stageInfo[placedPieces[idx + 0]][2];
                currentScore += hasNearbyTarget(idx);

                for (int j = 0; j < placedPieces.length; j += 6) {
                    if (idx != j && stageInfo[placedPieces[idx + 0]][1] - 8 == placedPieces[j + 0]) {
                        // Boxes grown by d cells overlap on both axes only when the gap is under
                        // d; e.g. x spans 2..3 and 5..6 fail the one-cell test (3+1 < 5) but pass
                        // the two-cell test, so a one-column gap earns half.
                        if (placedPieces[idx + 1] - 1 <= placedPieces[j + 3]
                                && placedPieces[idx + 3] + 1 >= placedPieces[j + 1]
                                && placedPieces[idx + 2] - 1 <= placedPieces[j + 4]
                                && placedPieces[idx + 4] + 1 >= placedPieces[j + 2]) {
                            currentScore += stageInfo[placedPieces[idx + 0]][3];
                        } else if (placedPieces[idx + 1] - 2 <= placedPieces[j + 3]
                                && placedPieces[idx + 3] + 2 >= placedPieces[j + 1]
                                && placedPieces[idx + 2] - 2 <= placedPieces[j + 4]
                                && placedPieces[idx + 4] + 2 >= placedPieces[j + 2]) {
                            currentScore += stageInfo[placedPieces[idx + 0]][3] / 2;
                        } else if (placedPieces[idx + 1] - 3 <= placedPieces[j + 3]
                                && placedPieces[idx + 3] + 3 >= placedPieces[j + 1]
                                && placedPieces[idx + 2] - 3 <= placedPieces[j + 4]
                                && placedPieces[idx + 4] + 3 >= placedPieces[j + 2]) {
                            currentScore += stageInfo[placedPieces[idx + 0]][3] * 25 / 100;
                        }
                    }
                }
            }
        }
    }

    /**
     * The search returns at the first 5 or 7 found, so several such cells around one piece still
     * give only 15.
     */
    public int hasNearbyTarget(int start) {
        int left = placedPieces[start + 1] - 1 < 0 ? placedPieces[start + 1] : placedPieces[start + 1] - 1;
        int right = placedPieces[start + 3] + 1 >= board[0].length ? placedPieces[start + 3] : placedPieces[start + 3] + 1;
        int top = placedPieces[start + 2] - 1 < 0 ? placedPieces[start + 2] : placedPieces[start + 2] - 1;
        int bottom = placedPieces[start + 4] + 1 >= board.length ? placedPieces[start + 4] : placedPieces[start + 4] + 1;

        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                if (board[row][col] == 5 || board[row][col] == 7) {
                    return 15;
                }
            }
        }

        return 0;
    }

    /**
     * cursor goes in the low four bits and dragTicks in the next four; e.g. cursor 3 and dragTicks
     * 2 pack to 35.
     */
    public void pushState(int value) {
        effects.addElement(new Integer(value));
        historyStack.addElement(new Integer(cursor | dragTicks << 4));
    }

    /**
     * Unpacks the saved pair into hintSlot and flashTicks, e.g. 35 gives 3 and 2; only values 0–15
     * come back unchanged. The stacks must not be empty, since Vector.lastElement throws
     * NoSuchElementException then.
     */
    private int popState() {
        int value = ((Integer) effects.lastElement()).intValue();
        effects.removeElement(effects.lastElement());
        hintSlot = ((Integer) historyStack.lastElement()).intValue() & 15;
        flashTicks = ((Integer) historyStack.lastElement()).intValue() >> 4 & 15;
        historyStack.removeElement(historyStack.lastElement());
        return value;
    }

    public void reset() {
    }
    

    /**
     * Reads slot 1 into the shared settings array and returns lastStoreStatus as it stands after
     * the read.
     */
    public int loadProgress() {
        settings = loadSlot(1);
        return lastStoreStatus;
    }

    /**
     * Writes settings to slot 1 and returns lastStoreStatus as it stands after the write.
     */
    public int saveProgress() {
        saveSlot(1, settings);
        return lastStoreStatus;
    }

}
