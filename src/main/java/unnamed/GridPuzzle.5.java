/*
 * Part of a MIDlet puzzle game that draws a loading dialog and a help screen, keeps high scores,
 * settings and a game in progress in numbered storage slots, and builds random 20 by 20 boards.
 * Every save and load method streams fields through DataOutputStream or DataInputStream, and each
 * loader must read fields in the same order its saver writes them. startLevel either generates a
 * new board through generateLevel and buildBoard, saving it unless autoTracking is set, or
 * restores one through loadGame. It then resets the per-level counters. The board, boardMeta,
 * collected, cursor and score fields are shared between generation, persistence and drawing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GridPuzzle extends MIDlet {
    static final byte VIEW_HELP = 49;

    static final byte SPRITE_ARROW = 0;

    static final byte LEVEL_AUTO = 5;

    static final byte TILE_EMPTY = 0;
    static final byte TILE_FILLED = 1;
    static final byte TILE_BONUS = 2;

    static final byte TERRAIN_OCEAN = 3;
    static final byte TERRAIN_CAVE = 5;
    static final byte TERRAIN_CHIMERA = 7;

    static final short HISCORE_SLOT = 2;
    static final short SETTINGS_SLOT = 3;
    static final short GAME_SLOT = 4;

    public static byte[] tileCodes = { 0, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 44 };
    public byte levelIndex;
    public byte difficulty;
    public byte bonusCount;
    public static byte[] tileOrder = { 12, 21, 27, 10, 17, 26, 22, 13, 19, 20, 14, 11, 9, 15, 18, 23, 24, 29, 16, 25, 28, 8 };
    public static byte[] gridWidths = { 3, 3, 3, 3, 4, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 11, 11, 3, 3, 3, 3, 3 };
    public static byte[] creditKeys = { 56, 67, 73, 71, 70, 72, 74, 75, 76, 77, 78, 79, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 69, 68 };
    /**
     * One row per difficulty2 level from 0 to 4; generateLevel subtracts 8 from each value to
     * index collected, so values must stay within 8 to 29, and a repeated value such as 11 in the
     * last row counts twice.
     */
    public static byte[][] groupMembers = { { 12, 13, 22, 10 }, { 14, 15, 16, 17, 10 }, { 18, 19, 20, 21, 10, 8, 9, 11 },
            { 23, 24, 10, 8, 9, 11, 25, 27 }, { 8, 9, 11, 11, 26, 29, 28 } };
    /**
     * One row per difficulty2 level, read by generateLevel as {bonusMoves, targetScore}; level 0
     * gives 7 and 290.
     */
    public static short[][] boardSizes = { { 7, 290 }, { 8, 440 }, { 10, 640 }, { 12, 720 }, { 14, 880 } };
    public GameView gameCanvas;
    public int moveCount;
    public boolean needsRefresh;
    public static byte[] settings;
    public static byte[] palette;
    public static byte[] fontData;
    public byte[] lockMask;
    public short[] spriteX;
    public short[] spriteY;
    public int gameState;
    public int nextState;
    public int previousState;

    public int screenWidth;
    public int screenHeight;

    public Font font;

    public int tickCount;
    public byte[][] activeBlock;
    public int bounceFrame;
    public int bounceOffset;
    public String[] buttonLabels;
    public String[] aboutLines;

    public byte[][] board;
    public byte[][] boardMeta;
    public byte[] placedPieces;
    public byte[] collected;
    public int bonusMoves;
    public int targetScore;

    public byte difficulty2;
    public int hintCount;
    public int boardIndex;
    public int cursorX;
    public int cursorY;
    public int score;
    public int bestScore2;

    public short bestTime;
    public short bestLevel;
    public boolean autoTracking;
    public boolean complete;
    public boolean autoPlay;

    /**
     * Clears the screen, stacks all labels but the last above the vertical centre, draws the last
     * label on the centre line followed by bounceFrame dots, and draws a progress bar one font
     * height below the centre.
     */
    public void drawDialog(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // One dot per bounceFrame, so a value of 3 shows "...".
        String dots = "";
        for (int i = 0; i < bounceFrame; i++)
            dots += ".";

        if (buttonLabels.length > 1) {
            // Label i sits (length - 1 - i) font heights above the centre line, so the first label
            // is the highest and the list ends directly above the last label.
            for (int i = 0; i < buttonLabels.length - 1; i++) {
                // Anchor 20 is Graphics.TOP | LEFT, so the computed x and y are the text's
                // top-left corner.
                drawStringWithBorder(g, buttonLabels[i],
                        screenX((screenWidth / 2) - (textWidth(buttonLabels[i], font) / 2)),
                        screenY((screenHeight / 2) - (font.getHeight() / 2) - (font.getHeight() * ((buttonLabels.length - 1) - i))),
                        0xffffbe, 0xffffff, 0xf9af6c, 0x000000, 20);
            }
        }

        // Centred on the label's width without the dots, so the text stays still while the dots
        // grow to the right.
        drawStringWithBorder(g, buttonLabels[buttonLabels.length - 1] + dots,
                screenX((screenWidth / 2) - (textWidth(buttonLabels[buttonLabels.length - 1], font) / 2)),
                screenY((screenHeight / 2) - (font.getHeight() / 2)),
                0xffffbe, 0xffffff, 0xf9af6c, 0x000000, 20);

        // The bar track is two thirds of the screen wide and centred; with a width of 240 it is
        // 160 pixels wide and starts at x 40, and this dark fill is one pixel larger on every
        // side.
        g.setColor(0x4d3316); g.fillRect(screenX(((screenWidth - ((screenWidth * 2) / 3)) / 2) - 1), screenY((screenHeight / 2) + ((2 * font.getHeight()) / 2) - 1), ((screenWidth * 2) / 3) + 2, (font.getHeight() / 2) + 2);
        // Outline drawn one pixel outside the dark fill, giving 163 by (height / 2 + 3) pixels at
        // x 38 for a width of 240.
        g.setColor(0xf9cb68); g.drawRect(screenX(((screenWidth - ((screenWidth * 2) / 3)) / 2) - 2), screenY((screenHeight / 2) +  ((2 * font.getHeight()) / 2) - 2), ((screenWidth * 2) / 3) + 3, (font.getHeight() / 2) + 3);
        // Moving block a quarter of the screen wide, 60 pixels for a width of 240, placed at the
        // track start plus bounceOffset; nothing here clamps bounceOffset to the track.
        g.setColor(0xf9cb68); g.fillRect(screenX(((screenWidth - ((screenWidth * 2) / 3)) / 2) + bounceOffset), screenY((screenHeight / 2) + ((2 * font.getHeight()) / 2)), screenWidth / 4, font.getHeight() / 2);
    }

    /**
     * Clears the screen, draws aboutLines in the help message box, and places the arrow sprite in
     * the bottom-right corner.
     */
    public void drawHelp(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawMessageBox(g, VIEW_HELP, aboutLines);

        lockMask[SPRITE_ARROW] = 4;
        // Puts the sprite's top-left corner 18 pixels plus a one-pixel margin in from the right
        // and bottom edges.
        spriteX[SPRITE_ARROW] = (short)(screenX(screenWidth) - 18 - 1);
        spriteY[SPRITE_ARROW] = (short)(screenY(screenHeight) - 18 - 1);
        drawSprite(g, SPRITE_ARROW);
    }

    /**
     * Reads the record in slot 2 in the order int, byte, short. Any failure, including a missing
     * record, is swallowed, and fields read before the failure keep their new values.
     */
    public void loadBestScores() {
        byte[] record = loadSlot(HISCORE_SLOT);

        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;

        try {
            byteIn = new ByteArrayInputStream(record);
            dataIn = new DataInputStream(byteIn);

            bestScore2 = dataIn.readInt();

            // stored as a single byte with an offset of 101
            bestTime = (short)(dataIn.readByte() + 101);

            bestLevel = dataIn.readShort();
        }
        catch (Exception ex) {
        }
        finally {
            // If the streams were never created, the close calls throw here and are ignored as
            // well.
            try {
                dataIn.close();
                byteIn.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Writes bestScore2 as an int, bestTime as a single byte and bestLevel as a short into slot 2,
     * the layout loadBestScores reads; any exception is swallowed, so a failed write leaves the
     * old record.
     */
    public void saveBestScores() {
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            dataOut.writeInt(bestScore2);

            // writeByte keeps only the low 8 bits of bestTime.
            dataOut.writeByte(bestTime);
            dataOut.writeShort(bestLevel);

            saveSlot(HISCORE_SLOT, byteOut.toByteArray());
        }
        catch (Exception ex) {
        }
        finally {
            try {
                dataOut.close();
                byteOut.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Restores levelIndex, difficulty and bonusCount from slot 3, one byte each, in the order
     * saveSettings writes them; on a missing or short record the remaining fields keep their
     * current values.
     */
    public void loadSettings() {
        byte[] configData = loadSlot(SETTINGS_SLOT);

        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;

        try {
            byteIn = new ByteArrayInputStream(configData);
            dataIn = new DataInputStream(byteIn);

            levelIndex = dataIn.readByte();
            difficulty = dataIn.readByte();
            bonusCount = dataIn.readByte();
        }
        catch (Exception ex) {
        }
        finally {
            try {
                dataIn.close();
                byteIn.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Writes the three setting bytes to slot 3, in the same order loadSettings reads them.
     */
    public void saveSettings() {
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            dataOut.writeByte(levelIndex);
            dataOut.writeByte(difficulty);
            dataOut.writeByte(bonusCount);

            saveSlot(SETTINGS_SLOT, byteOut.toByteArray());
        }
        catch (Exception ex) {
        }
        finally {
            try {
                dataOut.close();
                byteOut.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Restores a saved game from slot 4 in exactly the order saveGame writes it, then rebuilds
     * derived state through setCursor and computeScore. A failure partway leaves earlier fields
     * overwritten and later ones untouched, and the two calls are then skipped.
     */
    public void loadGame() {
        // This local shadows the board field, so the grid read below is assigned through
        // this.board.
        byte[] board = loadSlot(GAME_SLOT);

        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;

        try {
            byteIn = new ByteArrayInputStream(board);
            dataIn = new DataInputStream(byteIn);

            score = dataIn.readInt();
            difficulty2 = dataIn.readByte();
            bonusMoves = dataIn.readInt();
            targetScore = dataIn.readInt();

            cursorX = dataIn.readInt();
            cursorY = dataIn.readInt();
            // Grids and arrays stored with a zero length come back as null.
            this.board = readGrid(dataIn);
            boardMeta = readGrid(dataIn);

            placedPieces = readBytes(dataIn);
            collected = readBytes(dataIn);

            setCursor(cursorX, cursorY);
            computeScore();
        }
        catch (Exception ex) {
        }
        finally {
            try {
                dataIn.close();
                byteIn.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Keeps a save only while bonusMoves is positive; otherwise slot 4 is deleted, so a finished
     * or empty game is never offered for restore.
     */
    public void saveGame() {
        if (bonusMoves > 0) {
            ByteArrayOutputStream byteOut = null;
            DataOutputStream dataOut = null;

            try {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);

                dataOut.writeInt(score);
                dataOut.writeByte(difficulty2);
                dataOut.writeInt(bonusMoves);
                dataOut.writeInt(targetScore);
                dataOut.writeInt(cursorX);
                dataOut.writeInt(cursorY);
                writeGrid(board, dataOut);
                writeGrid(boardMeta, dataOut);
                writeBytes(placedPieces, dataOut);
                writeBytes(collected, dataOut);

                saveSlot(GAME_SLOT, byteOut.toByteArray());
            }
            catch (Exception ex) {
            }
            finally {
                try {
                    dataOut.close();
                    byteOut.close();
                }
                catch (Exception ex) {
                }
            }
        }
        else {
            deleteSlot(GAME_SLOT);
        }
    }

    /**
     * Writes a one-byte length followed by the bytes; null and a zero-length array both produce a
     * single 0, which readBytes turns back into null.
     */
    public void writeBytes(byte[] block, DataOutputStream dataOut) throws Exception {
        if (block != null) {
            // writeByte keeps only the low 8 bits, so the length prefix holds the array length
            // only while it is below 128.
            dataOut.writeByte(block.length);
            for (int i = 0; i < block.length; i++) {
                dataOut.writeByte(block[i]);
            }
        }
        else {
            dataOut.writeByte(0);
        }
    }

    /**
     * Reverses writeBytes: a length of zero or below yields null, otherwise that many bytes are
     * read.
     */
    public byte[] readBytes(DataInputStream dataIn) throws Exception {
        byte len = dataIn.readByte();
        if (len > 0) {
            byte[] block = new byte[len];
            for (int i = 0; i < block.length; i++) {
                block[i] = dataIn.readByte();
            }
            return block;
        }
        return null;
    }

    /**
     * Writes the row count and the length of row 0 as two bytes, then every cell row by row; the
     * header assumes every row is as long as row 0, and a null grid is written as two zeros.
     */
    public void writeGrid(byte[][] grid, DataOutputStream dataOut) throws Exception {
        if (grid != null) {
            dataOut.writeByte(grid.length);
            dataOut.writeByte(grid[0].length);

            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    dataOut.writeByte(grid[i][j]);
                }
            }
        }
        else {
            dataOut.writeByte(0);
            dataOut.writeByte(0);
        }
    }

    /**
     * Reverses writeGrid: despite their names, w is the row count and h the column count, so new
     * byte[w][h] gives back the saved shape, and a zero in either header byte yields null.
     */
    public byte[][] readGrid(DataInputStream dataIn) throws Exception {
        byte w = dataIn.readByte();
        byte h = dataIn.readByte();

        if (w > 0 && h > 0) {
            byte[][] grids = new byte[w][h];

            for (int i = 0; i < grids.length; i++) {
                for (int j = 0; j < grids[i].length; j++) {
                    grids[i][j] = dataIn.readByte();
                }
            }

            return grids;
        }

        return null;
    }

    /**
     * Resets the per-level flags and the active block, then builds or restores a board.
     * generateLevel is called before setCursor so that the cursor position left by the template
     * search is replaced by the centre.
     */
    public void startLevel(boolean newBoard) {
        needsRefresh = false;
        complete = false;
        autoPlay = false;
        activeBlock = null;
        releaseBoard();

        if (newBoard) {
            generateLevel();

            if (!autoTracking) {
                saveGame();
            }

            // The centre of the 20 by 20 board is (10, 10), the same tile buildBoard always fills
            // first.
            setCursor(board.length / 2, board[0].length / 2);
        } else {
            loadGame();
        }

        hintCount = 0;
        computeBounds();
        // generateLevel sets boardIndex to 2 for its template search, so it has to be set back
        // after generation.
        boardIndex = 0;
    }

    /**
     * Builds the board, then fills collected and the move and score limits; levels below
     * LEVEL_AUTO take fixed values from groupMembers and boardSizes, and other levels go to
     * generateFreeLevel.
     */
    public void generateLevel() {
        buildBoard();

        if (!autoTracking) {
            if (difficulty2 < LEVEL_AUTO) {
                // Holds 22 counters, one for each value 8 to 29; for level 0 the group {12, 13,
                // 22, 10} sets indexes 4, 5, 14 and 2 to 1.
                collected = new byte[22];

                for (int i = 0; i < groupMembers[difficulty2].length; i++) {
                    collected[groupMembers[difficulty2][i] - 8]++;
                }

                computeScore();

                bonusMoves = boardSizes[difficulty2][0];
                targetScore = boardSizes[difficulty2][1];
            } else {
                generateFreeLevel();
            }
        } else {
            // With autoTracking every counter is 1 and no limits are set here.
            collected = new byte[22];

            for (int i = 0; i < collected.length; i++) {
                collected[i] = 1;
            }

            computeScore();
        }
    }

    /**
     * Builds a 20 by 20 board in layers: a connected filled area grown from the centre, bonus
     * tiles among the filled ones, one ocean path, a crossing path of caves and chimeras, crossing
     * orientations, and finally two cleared tiles beside the first place where the template fits.
     */
    public void buildBoard() {
        board = new byte[20][20];
        boardMeta = new byte[20][20];

        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board[i].length; j++) {
                board[i][j] = 0;
                // Packs two values from randomInt(0, 3) into the low and high nibbles of each meta
                // cell; the high nibble of crossing tiles is replaced later.
                boardMeta[i][j] = (byte)(randomInt(0, 3) | (randomInt(0, 3) << 4));
            }
        }

        // Counts the centre tile plus each arm drawn, giving 1 to 5, which scales the random
        // growth target below.
        int part = 1;

        board[board.length / 2][board[0].length / 2] = 1;

        // Random arms reaching out from the centre tile
        if (randomInt(1, 100) <= 50) {
            // board[0].length / 4 is 5, so this arm fills columns 5 to 9 of row 10; the next three
            // arms fill columns 15 down to 11, rows 5 to 9 and rows 15 down to 11.
            for (int i = 0; i < board[0].length / 4; i++) {
                board[board.length / 2][(board[0].length / 4) + i] = 1;
            }

            part++;
        }

        if (randomInt(1, 100) <= 50) {
            for (int i = 0; i < board[0].length / 4; i++) {
                board[board.length / 2][((board[0].length / 4) * 3) - i] = 1;
            }

            part++;
        }

        if (randomInt(1, 100) <= 50) {
            for (int i = 0; i < board[0].length / 4; i++) {
                board[(board.length / 4) + i][board[0].length / 2] = 1;
            }

            part++;
        }

        if (randomInt(1, 100) <= 50) {
            for (int i = 0; i < board[0].length / 4; i++) {
                board[((board.length / 4) * 3) - i][board[0].length / 2] = 1;
            }

            part++;
        }

        // With part 3 the growth target falls between 120 and 160 new tiles.
        int mask = randomInt(40 * part, 40 * (part + 1));

        if (difficulty2 < LEVEL_AUTO) {
            // Fixed levels always grow 300 new tiles (400 * 3 / 4), which is fewer than the 379 or
            // more tiles left unfilled, so the loop below can finish.
            mask = board.length * board[0].length * 3 / 4;
        }

        // Grow the filled area only next to tiles that are already filled
        int count = 0;

        while (count < mask) {
            int x = randomInt(0, board[0].length - 1);
            int y = randomInt(0, board.length - 1);

            // hasNeighbor takes (x, y) while the board is indexed [y][x]; only cells touching a
            // filled tile are accepted, so the filled area stays connected to the centre.
            if (board[y][x] != TILE_FILLED && hasNeighbor(x, y, TILE_FILLED)) {
                board[y][x] = TILE_FILLED;
                count++;
            }
        }

        // 40% of the filled tiles become bonus tiles
        int streams = (mask * 40) / 100;
        count = 0;

        while (count < streams) {
            int x = randomInt(0, board[0].length - 1);
            int y = randomInt(0, board.length - 1);

            if (board[y][x] == TILE_FILLED) {
                board[y][x] = TILE_BONUS;
                count++;
            }
        }

        // First path across the board, drifting towards a random target line
        int dir = randomInt(0, 1);

        // dir 0 runs the ocean path along a row from column 0 to 19; dir 1 runs it down a column
        // from row 0 to 19.
        if (dir == 0) {
            int x = 0;
            int y = randomInt(0, board.length - 1);
            int target = randomInt(0, board.length - 1);
            // steps is the row distance plus one, capped at 3; when y equals target it is 1, and
            // 20 % 20 never matches for x from 1 to 19, so the path runs straight.
            int steps = (y > target ? y - target : target - y) + 1;

            if (steps > 3) {
                steps = 3;
            }

            board[y][0] = TERRAIN_OCEAN;
            x++;

            while (x < board[0].length) {
                // The path moves one row towards the target every 20 / steps columns. For y 4,
                // target 15 and steps 3 this happens at x 6, 12 and 18, ending on row 7. The tile
                // is marked before and after the move, so the two rows stay joined in that column.
                if (x % (board[0].length / steps) == 0) {
                    board[y][x] = TERRAIN_OCEAN;

                    if (target > y) {
                        y++;
                    } else if (target < y) {
                        y--;
                    }
                }
                board[y][x] = TERRAIN_OCEAN;
                x++;
            }
        } else {
            // Same walk as above with the axes swapped: x counts rows and y is the column.
            int x = 0;
            int y = randomInt(0, board[0].length - 1);
            int target = randomInt(0, board[0].length - 1);
            int steps = (y > target ? y - target : target - y) + 1;

            if (steps > 3) {
                steps = 3;
            }

            board[0][y] = TERRAIN_OCEAN;
            x++;

            while (x < board.length) {
                if (x % (board.length / steps) == 0) {
                    board[x][y] = TERRAIN_OCEAN;

                    if (target > y) {
                        y++;
                    } else if (target < y) {
                        y--;
                    }
                }
                board[x][y] = TERRAIN_OCEAN;
                x++;
            }
        }

        // Second path in the other direction; where it crosses the first one the tile becomes a crossing
        if (dir == 1) {
            int x = 0;
            int y = randomInt(0, board.length - 1);
            int target = randomInt(0, board.length - 1);
            int steps = (y > target ? y - target : target - y) + 1;

            if (steps > 5) {
                steps = 5;
            }

            if (board[y][0] == TERRAIN_OCEAN) {
                board[y][0] = TERRAIN_CHIMERA;
            } else {
                board[y][0] = TERRAIN_CAVE;
            }

            x++;

            while (x < board[0].length) {
                if (x % (board[0].length / steps) == 0) {
                    // When a turn column lands on the ocean, the path is marked straight through
                    // that column and the next two before it may turn, so no turn happens on the
                    // crossing tile itself; the breaks stop it at the board edge.
                    if (board[y][x] == TERRAIN_OCEAN) {
                        board[y][x] = TERRAIN_CHIMERA;
                        x++;

                        if (x >= board[0].length)
                            break;

                        if (board[y][x] == TERRAIN_OCEAN) {
                            board[y][x] = TERRAIN_CHIMERA;
                        } else {
                            board[y][x] = TERRAIN_CAVE;
                        }

                        x++;

                        if (x >= board[0].length)
                            break;

                        if (board[y][x] == TERRAIN_OCEAN) {
                            board[y][x] = TERRAIN_CHIMERA;
                        } else {
                            board[y][x] = TERRAIN_CAVE;
                        }
                    } else {
                        board[y][x] = TERRAIN_CAVE;
                    }

                    // target > y ensures y + 1 is at most 19; the turn is skipped when the next
                    // row in that column is ocean, so the crossing path does not run along the
                    // ocean path.
                    if (target > y) {
                        if (board[y + 1][x] != TERRAIN_OCEAN) {
                            y++;
                        }
                    } else if (target < y) {
                        if (board[y - 1][x] != TERRAIN_OCEAN) {
                            y--;
                        }
                    }
                }

                if (board[y][x] == TERRAIN_OCEAN) {
                    board[y][x] = TERRAIN_CHIMERA;
                } else {
                    board[y][x] = TERRAIN_CAVE;
                }

                x++;
            }
        } else {
            // Mirror of the crossing walk with x counting rows and y the column, used when the
            // ocean path ran along a row.
            int x = 0;
            int y = randomInt(0, board[0].length - 1);
            int target = randomInt(0, board[0].length - 1);
            int steps = (y > target ? y - target : target - y) + 1;

            if (steps > 5) {
                steps = 5;
            }

            if (board[0][y] == TERRAIN_OCEAN) {
                board[0][y] = TERRAIN_CHIMERA;
            } else {
                board[0][y] = TERRAIN_CAVE;
            }

            x++;

            while (x < board.length) {
                if (x % (board.length / steps) == 0) {
                    if (board[x][y] == TERRAIN_OCEAN) {
                        board[x][y] = TERRAIN_CHIMERA;
                        x++;

                        if (x >= board.length)
                            break;

                        if (board[x][y] == TERRAIN_OCEAN) {
                            board[x][y] = TERRAIN_CHIMERA;
                        } else {
                            board[x][y] = TERRAIN_CAVE;
                        }

                        x++;

                        if (x >= board.length)
                            break;

                        if (board[x][y] == TERRAIN_OCEAN) {
                            board[x][y] = TERRAIN_CHIMERA;
                        } else {
                            board[x][y] = TERRAIN_CAVE;
                        }
                    } else {
                        board[x][y] = TERRAIN_CAVE;
                    }

                    if (target > y) {
                        if (board[x][y + 1] != TERRAIN_OCEAN) {
                            y++;
                        }
                    } else if (target < y) {
                        if (board[x][y - 1] != TERRAIN_OCEAN) {
                            y--;
                        }
                    }
                }

                if (board[x][y] == TERRAIN_OCEAN) {
                    board[x][y] = TERRAIN_CHIMERA;
                } else {
                    board[x][y] = TERRAIN_CAVE;
                }

                x++;
            }
        }

        // Orientation of the crossing tiles goes into the high nibble of boardMeta
        int orient = randomInt(0, 1);

        for (int j = 0; j < board.length; j++) {
            for (int i = 0; i < board[j].length; i++) {
                if (board[j][i] == TERRAIN_CHIMERA) {
                    if ((j > 0 && board[j - 1][i] == TERRAIN_CAVE) ||
                            (j < board.length - 1 && board[j + 1][i] == TERRAIN_CAVE)) {
                        orient = randomInt(2, 3);
                    }
                    // Keeps the low nibble set earlier and replaces only the high nibble with
                    // orient.
                    boardMeta[j][i] = (byte)((boardMeta[j][i] & 0x0f) | (orient << 4));
                }
            }
        }

        // Clear two tiles right of the first spot where the template fits
        if (difficulty2 < LEVEL_AUTO) {
            boardIndex = 2;

            for (int j = 0; j < board.length - shapeTemplates[boardIndex].length; j++) {
                for (int i = 0; i < board[j].length - shapeTemplates[boardIndex][0].length; i++) {
                    setCursor(i, j);

                    if (canPlace(0)) {
                        // Compares a column index against the row count; this bounds the column
                        // only because the board is square.
                        if (board.length > (i + shapeTemplates[boardIndex][0].length)) {
                            byte t1 = board[j][i + shapeTemplates[boardIndex][0].length];
                            byte t2 = board[j + 1][i + shapeTemplates[boardIndex][0].length];

                            if ((t1 == TILE_EMPTY || t1 == TILE_FILLED || t1 == TILE_BONUS) &&
                                    (t2 == TILE_EMPTY || t2 == TILE_FILLED || t2 == TILE_BONUS)) {
                                board[j][i + shapeTemplates[boardIndex][0].length] = 0;
                                board[j + 1][i + shapeTemplates[boardIndex][0].length] = 0;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
}
