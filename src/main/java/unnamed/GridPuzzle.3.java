/*
 * Draws the menu screens and the isometric board of a grid puzzle MIDlet. Menu code reads
 * per-screen descriptors from cellData: the title string id at index 0, a mode flag at index 1 (0
 * for an option list, 1 for help text), and four shorts per item, giving the string id at i*4, the
 * item type at i*4+2 and the icon frame at i*4+3. Every sprite is drawn by setting its slot in
 * lockMask, spriteX and spriteY and then calling drawSprite. Over-wide text scrolls through field
 * triples that persist between frames and set needsRepaint. Board cells are placed isometrically
 * at x*17 - y*17 and x*9 + y*9 from the origin given by misses and combo.
 */
package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Grid puzzle game MIDlet.
 */
public class GridPuzzle extends MIDlet {
    public static byte[] tileCodes = {0, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30, 31, 32, 44};
    public byte levelIndex = 0;
    public String[] levelNames;

    public static byte[] digitTiles = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48};

    public static byte[] tileOrder = {12, 21, 27, 10, 17, 26, 22, 13, 19, 20, 14, 11, 9, 15, 18, 23, 24, 29, 16, 25, 28, 8};

    /**
     * Read in drawCells with a folded piece number (0..21) to get a palette index, and in drawTile
     * with boardIndex to get a sprite frame; its 22 entries cover every board code from 8 to 29.
     */
    public static byte[] gridWidths = {3, 3, 3, 3, 4, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 11, 11, 3, 3, 3, 3, 3};

    public static byte[] creditKeys = {56, 67, 73, 71, 70, 72, 74, 75, 76, 77, 78, 79, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66,
            69, 68};
    /**
     * Menu descriptors, one short array per screen, in the layout read by drawTitle, drawRow,
     * drawIcon and drawArrows.
     */
    public short[][] cellData;
    /**
     * drawMenu centres the help lines only when this equals 15; any other value draws them
     * left-aligned at screenX(10).
     */
    public int moveCount = 0;
    public boolean paused;
    public static byte[] fontData;
    public static byte[] settings;
    public static byte[] palette;

    // Per-sprite frame and screen position.
    public byte[] lockMask;
    /**
     * A slot's position is rewritten before each drawSprite call, so one slot inside a loop draws
     * many copies, as with the bar segments.
     */
    public short[] spriteX;
    public short[] spriteY;

    // Generic UI state/timers and scratch fields.
    public int screenWidth;
    public int screenHeight;
    public Font font;
    /**
     * Set whenever a scrolling text advances, so that the next frame is painted even when there is
     * no input.
     */
    public boolean needsRepaint;
    public int idleTicks;

    // Menu/game loop and gameplay state.
    public int cursor;
    public int dragTicks;

    /**
     * Row counter that drawRow reads and then increments on every call, drawn or not; it is
     * compared with dragTicks (first visible row) and cursor (selected row), so rows must be drawn
     * in order in one pass.
     */
    public int dragCount;
    /**
     * Title text scroll offset in pixels, from minus the overflow width up to 0.
     */
    public int columnLow;
    /**
     * Title scroll step per frame: -1, 0 or +1.
     */
    public int boardLeft;
    /**
     * Frames left in the pause at either end of the title scroll; set to 15 at each end.
     */
    public int boardTop;
    /**
     * Scroll offset, step and pause counter for the selected menu row, used the same way as
     * columnLow, boardLeft and boardTop for the title.
     */
    public int itemTextOffset;
    public int bestScore;
    public int columnHigh;
    /**
     * Index into blinkPattern for the selection markers; advanced once per drawn row and wrapped
     * to 0.
     */
    public int animFrame;
    public byte[] blinkPattern;
    public String[] helpLines2;

    /**
     * Index of the first help line shown; drawTextLines, drawCenteredLines and drawArrows all add
     * or compare against it.
     */
    public int helpScroll;

    /**
     * misses and combo are passed through screenX and screenY as the board origin for every cell
     * position.
     */
    public int misses;
    public int combo;

    /**
     * Shape of the block covering columns blockLeft..blockRight and rows blockTop..blockBottom;
     * entries of -1 are empty cells.
     */
    public byte[][] activeBlock;
    public int activeShape;

    public byte blockLeft;
    public byte blockTop;
    public byte blockRight;
    public byte blockBottom;
    /**
     * Animation step of the block in drawBonusText; the block is only drawn while this is below
     * angleTable.length, and when animating is false it is also lifted by this many pixels.
     */
    public byte dropFrame;

    /**
     * Its sign chooses the + or - text and the green or red colours of the bonus text.
     */
    public int rowCount;
    /**
     * Indexed by (dropFrame + x + y) modulo its length, so cells on different diagonals show
     * different frames in the same tick; for example, dropFrame 2 at cell (1,1) reads entry 4.
     */
    public static byte[] angleTable = {3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
    public boolean animating;
    // Board data: tiles and meta.
    public byte[][] board;
    /**
     * Two 4-bit palette indices per cell: the high nibble goes with the keyMap sprite for the cell
     * code and the low nibble with sprite 4.
     */
    public byte[][] boardMeta;

    /**
     * When 1 and settings[3] is 1, drawCells uses the hint view; the value 1 also makes drawCursor
     * and drawTile use pieceShape and sprite 9.
     */
    public int hintCount;
    public int boardIndex;
    public byte[][] pieceShape;

    /**
     * Cursor position in board cells, used as board[cursorY][cursorX].
     */
    public int cursorX;
    public int cursorY;

    /**
     * levelTime..nextY (exclusive) bounds the drawn board columns and nextLevel..dragOffset
     * (exclusive) the drawn rows.
     */
    public int levelTime;
    public int nextY;
    public int nextLevel;
    public int dragOffset;
    /**
     * Selects drawGrid instead of paintCurrent in drawGame.
     */
    public boolean complete;

    // Draws the title bar; text wider than the bar scrolls back and forth.
    public void drawTitle(Graphics g, int activeScreen) {
        // Only a non-negative title id draws a bar.
        if (cellData[activeScreen][0] > -1) {
            // Number of 16px middle segments on each side of the 84px centre; for example,
            // screenWidth 240 gives (120 - 42 - 31) / 16 = 2.
            int cnt = (((screenWidth / 2) - 42) - 31) / 16;
            // Left end of the bar: with screenWidth 240 and cnt 2 this is screenX(120 - 42 - 32 -
            // 31) = screenX(15), and the segments start 31px to its right.
            int offset = screenX(((screenWidth / 2) - 42) - (cnt * 16) - 31);

            for (int i = 0; i < cnt; i++) {
                lockMask[40] = 0;
                spriteX[40] = (short) (offset + 31 + (i * 16));
                spriteY[40] = 54;
                drawSprite(g, 40);
            }
            lockMask[39] = 0;
            spriteX[39] = (short) offset;
            spriteY[39] = 54;
            drawSprite(g, 39);

            // Right end of the bar, mirrored: 120 + 42 + 32 = 194 for the same example; segments
            // are laid leftward from 16px before it.
            offset = screenX(((screenWidth / 2) - -42) + (cnt * 16));

            for (int j = 0; j < cnt; j++) {
                lockMask[40] = 0;
                spriteX[40] = (short) ((offset - 16) - (j * 16));
                spriteY[40] = 54;
                drawSprite(g, 40);
            }
            lockMask[41] = 0;
            spriteX[41] = (short) offset;
            spriteY[41] = 54;
            drawSprite(g, 41);

            // Vertically centres the text in the bar and corrects for the gap between the font's
            // height and its baseline.
            int textY = screenY((54 + (font.getHeight() / 2)) - 7)
                    + (17 - (font.getHeight() / 2) + ((font.getHeight() - font.getBaselinePosition()) / 2));
            String str = getString(cellData[activeScreen][0]);
            int textX = screenX((screenWidth / 2) - (textWidth(str, font) / 2));
            // Clips to the inside of the bar (85px centre plus the segments on both sides), so
            // scrolled text cannot spill over the caps.
            g.setClip((screenX(((screenWidth / 2) - 42) - (cnt * 16))) - 1,
                    textY - 1,
                    85 + ((cnt * 2) * 16) + 2,
                    font.getHeight() + 2);
            // Scrolling starts only when the text plus its 1px border is wider than the clip; the
            // text is then pinned to the clip's left edge and moved by columnLow.
            if (textWidth(str, font) + 2 > g.getClipWidth()) {
                textX = g.getClipX() + 1;
                // While paused, the step stays 0, so the text holds still for 15 frames.
                if (boardTop > 0) {
                    boardTop--;
                    boardLeft = 0;
                } else {
                    int textWidth = (textWidth(str, font) + 2) - g.getClipWidth();
                    // At the left limit (offset equal to minus the overflow) a leftward step
                    // triggers a pause, and after the pause the step turns to +1; at offset 0 the
                    // mirror case pauses and then sets -1. From a fresh start (offset 0, step 0)
                    // the first step is -1.
                    if (textX + columnLow <= textX - textWidth) {
                        if (boardLeft < 0) {
                            boardTop = 15;
                            boardLeft = 0;
                        } else {
                            boardLeft = 1;
                        }
                    } else if (textX + columnLow >= textX) {
                        if (boardLeft > 0) {
                            boardTop = 15;
                            boardLeft = 0;
                        } else {
                            boardLeft = -1;
                        }
                    }
                }
                columnLow += boardLeft;
                needsRepaint = true;
            }
            drawStringWithBorder(g, str, (textX + columnLow), textY, 0xFFF300, 0xFFFFB5, 0xFFAA00, 0x180000, 20);
            // Restores the full-screen clip for later drawing.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // Draws one menu item row; the selected row is highlighted and its text scrolls when too wide.
    public void drawRow(Graphics g, int activeScreen, int i) {
        // Rows are 34px apart, starting 37px below the title area and shifted up by dragTicks rows
        // when the list is scrolled.
        int y = screenY((54 + (font.getHeight() / 2)) - 7) + 37 + 0 + (34 * (dragCount - dragTicks));
        String str = getString(cellData[activeScreen][i * 4 + 0]);
        int textX = screenX((screenWidth / 2) - (textWidth(str, font) / 2));

        // A row is drawn only if it ends above the 19px bottom margin and is not scrolled above
        // the first visible row.
        if (y + 34 <= screenY(screenHeight - 19) && dragCount >= dragTicks) {
            // Middle segments between two 31px caps; screenWidth 240 gives 178 / 16 = 11 segments,
            // with the remainder 2 split as a 1px left offset.
            int cnt = (screenWidth - 0 - 31 - 31) / 16;
            int offset = screenX(((screenWidth - 0 - 31 - 31) % 16) / 2 + 0);

            lockMask[35] = 0;
            spriteX[35] = (short) offset;
            spriteY[35] = (short) y;
            drawSprite(g, 35);

            // The selected row gets a blinking marker (sprite 50) at each end, with its frame
            // taken from blinkPattern.
            if (cursor == dragCount) {
                lockMask[50] = blinkPattern[animFrame];
                spriteX[50] = (short) (offset + 15 + 1);
                spriteY[50] = (short) (y + 18);
                drawSprite(g, 50);
            }

            for (int j = 0; j < cnt; j++) {
                lockMask[36] = 0;
                spriteX[36] = (short) (offset + 31 + (j * 16));
                spriteY[36] = (short) y;
                drawSprite(g, 36);
            }

            lockMask[37] = 0;
            spriteX[37] = (short) (offset + 31 + (cnt * 16));
            spriteY[37] = (short) y;
            drawSprite(g, 37);

            if (cursor == dragCount) {
                lockMask[50] = blinkPattern[animFrame];
                spriteX[50] = (short) (offset + 31 + (cnt * 16) + 15 - 1);
                spriteY[50] = (short) (y + 18);
                drawSprite(g, 50);
            }

            animFrame++;
            if (animFrame >= blinkPattern.length) {
                animFrame = 0;
            }

            // Items of type 3 show an icon whose frame comes from getSetting(i - 1), and their
            // text starts 23px further right.
            if (cellData[activeScreen][i * 4 + 2] == 3) {
                textX = offset + 31;
                lockMask[0] = (byte) getSetting(i - 1);
                spriteX[0] = (short) textX;
                spriteY[0] = (short) (y + 8);
                drawSprite(g, 0);
                textX += 23;
            }

            // Centres the text within the row's 34px height, with the same baseline correction as
            // the title.
            int textY = y + ((17 - font.getHeight() / 2) + ((font.getHeight() - font.getBaselinePosition()) / 2));
            // The clip for type 3 rows leaves out the icon area, so scrolling text cannot draw
            // over the icon.
            if (cellData[activeScreen][i * 4 + 2] == 3) {
                g.setClip(offset + 31 + 18 + 5 - 1,
                        textY - 1,
                        (cnt * 16 - 23) + 2,
                        font.getHeight() + 2);
            } else {
                g.setClip((offset + 31) - 1,
                        textY - 1,
                        (cnt * 16) + 2,
                        font.getHeight() + 2);
            }

            // Every over-wide row is pinned to the clip's left edge, but only the selected row
            // scrolls.
            if (textWidth(str, font) + 2 > g.getClipWidth()) {
                textX = g.getClipX() + 1;
            }

            // Same pause-and-bounce scrolling as drawTitle, kept in itemTextOffset, bestScore and
            // columnHigh.
            if (cursor == dragCount) {
                if (textWidth(str, font) + 2 > g.getClipWidth()) {
                    if (columnHigh > 0) {
                        columnHigh--;
                        bestScore = 0;
                    } else {
                        int textWidth = (textWidth(str, font) + 2) - g.getClipWidth();
                        if (textX + itemTextOffset <= textX - textWidth) {
                            if (bestScore < 0) {
                                columnHigh = 15;
                                bestScore = 0;
                            } else {
                                bestScore = 1;
                            }
                        } else if (textX + itemTextOffset >= textX) {
                            if (bestScore > 0) {
                                columnHigh = 15;
                                bestScore = 0;
                            } else {
                                bestScore = -1;
                            }
                        }
                    }
                    itemTextOffset += bestScore;
                    needsRepaint = true;
                }
                drawStringWithBorder(g, str, (textX + itemTextOffset), textY, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0xFF0000, 20);
            } else {
                // Rows that are not selected use border colour 0 instead of the selected row's
                // border colour.
                drawStringWithBorder(g, str, textX, textY, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0, 20);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Advanced even when the row was not drawn, so row numbers stay in step with item indexes.
        dragCount++;
    }

    /**
     * Visible line count = space between the title area and the bottom margins divided by line
     * height; for example, font height 16 and screenHeight 320 give (320 - 55 - 19 - 37) / 18 =
     * 11.
     */
    public void drawMenu(Graphics g) {
        int displayY = (54 + (font.getHeight() / 2)) - 7;
        int maxItems = (screenHeight - (displayY) - 19 - 37) / (font.getHeight() + 2);

        if (moveCount == 15) {
            drawCenteredLines(g, helpLines2, maxItems, screenY(displayY) + 37, font.getHeight() + 2,
                    0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0, 20);
        } else {
            drawTextLines(g, helpLines2, maxItems, screenX(10), screenY(displayY) + 37, font.getHeight() + 2,
                    0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0, 20);
        }
    }

    /**
     * Draws min(arr.length, maxlines) lines starting at arr[helpScroll]; helpScroll must not
     * exceed arr.length minus that count, or the array access throws.
     */
    public void drawTextLines(Graphics g, String[] arr, int maxlines, int startX, int startY, int rowHeight, int color1, int color2, int color3, int border, int fontOffset) {
        int cnt = arr.length < maxlines ? arr.length : maxlines;
        for (int i = 0; i < cnt; i++) {
            drawStringWithBorder(g, arr[i + helpScroll], startX, startY + (rowHeight * i), color1, color2, color3, border, fontOffset);
        }
    }

    /**
     * Same as drawTextLines, but each line is centred on its own width.
     */
    public void drawCenteredLines(Graphics g, String[] arr, int maxlines, int startY, int rowHeight, int color1, int color2, int color3, int border, int fontOffset) {
        int cnt = arr.length < maxlines ? arr.length : maxlines;
        for (int i = 0; i < cnt; i++) {
            drawStringWithBorder(g,
                    arr[i + helpScroll],
                    screenX((screenWidth / 2) - (textWidth(arr[i + helpScroll], font) / 2)),
                    startY + (rowHeight * i),
                    color1,
                    color2,
                    color3,
                    border,
                    fontOffset);
        }
    }

    // Draws a menu item's icon in the bottom-left or bottom-right corner.
    public void drawIcon(Graphics g, int activeScreen, int i) {
        // Type 5 goes to the bottom-left corner and type 6 to the bottom-right; any other type
        // keeps x = 0 without going through screenX.
        int drawX = 0;
        switch (cellData[activeScreen][i * 4 + 2]) {
            case 5:
                drawX = screenX(1);
                break;

            case 6:
                drawX = screenX(screenWidth) - 18 - 1;
                break;

            default:
                break;
        }
        lockMask[0] = (byte) cellData[activeScreen][i * 4 + 3];
        spriteX[0] = (short) drawX;
        spriteY[0] = (short) (screenY(screenHeight) - 18 - 1);
        drawSprite(g, 0);
    }

    // Draws the up/down arrows when the menu or help text can scroll further.
    public void drawArrows(Graphics g, int activeScreen) {
        int arrowY = screenY(screenHeight) - 18 - 1;
        int maxVisibleLines = (screenHeight - (54 + (font.getHeight() / 2) - 7) - 19 - 37) / (font.getHeight() + 2);
        // The first arrow (frame 0, left of centre) shows for an option list (mode 0) when the
        // cursor is not on the first option, or for help text (mode 1) when helpScroll is above 0.
        if (cursor != 0 && countOptions(activeScreen) > 0 && cellData[activeScreen][1] == 0
                || helpScroll != 0 && cellData[activeScreen][1] == 1) {
            lockMask[2] = 0;
            spriteX[2] = (short) (screenX(screenWidth / 2) - 18);
            spriteY[2] = (short) (arrowY);
            drawSprite(g, 2);
        }
        // The second arrow (frame 1, right of centre) shows for an option list when the cursor is
        // not on the last option, or for help text longer than the screen until helpScroll reaches
        // length minus the visible lines.
        if (cursor != countOptions(activeScreen) - 1 && countOptions(activeScreen) > 0 && cellData[activeScreen][1] == 0
                || helpScroll != helpLines2.length - maxVisibleLines
                && helpLines2.length > maxVisibleLines
                && cellData[activeScreen][1] == 1) {
            lockMask[2] = 1;
            spriteX[2] = (short) (screenX(screenWidth / 2));
            spriteY[2] = (short) (arrowY);
            drawSprite(g, 2);
        }
    }

    public void drawGame(Graphics g) {
        // Clears the whole screen to black so nothing from the previous frame remains.
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Later layers are drawn over earlier ones.
        drawCells(g);
        drawCursor(g);
        drawBonusText(g);
        if (complete) {
            drawGrid(g);
        } else {
            paintCurrent(g);
        }
        drawHud(g);
    }

    public void drawCells(Graphics g) {
        // cells 3, 4 and 5
        for (int y = nextLevel; y < dragOffset; y++) {
            for (int x = levelTime; x < nextY; x++) {
                // First pass: cell codes 3, 4 and 5 use their keyMap sprite and the high nibble.
                if (board[y][x] == 3 || board[y][x] == 4 || board[y][x] == 5) {
                    drawCellAt(g, keyMap[board[y][x]], boardMeta[y][x] >> 4 & 0x0F, x, y);
                }
            }
        }

        // all other cells except 0, 2, 6 and 7
        for (int y = nextLevel; y < dragOffset; y++) {
            // Codes 3 to 5 are skipped as well, so code 1 and every code from 8 upward are drawn
            // here with sprite 4 and the low nibble.
            for (int x = levelTime; x < nextY; x++) {
                if (board[y][x] == 3 || board[y][x] == 4 || board[y][x] == 5 ||
                        board[y][x] == 6 || board[y][x] == 7 || board[y][x] == 0 || board[y][x] == 2) {
                    continue;
                }
                drawCellAt(g, 4, boardMeta[y][x] & 0x0F, x, y);
            }
        }

        // Hint view: cells are drawn in row order, with piece cells shown in plain palette colours
        // instead of their sprites.
        if (hintCount == 1 && settings[3] == 1) {
            for (int y = nextLevel; y < dragOffset; y++) {
                for (int x = levelTime; x < nextY; x++) {
                    if (board[y][x] == 0 || board[y][x] == 6 || board[y][x] == 7) {
                        drawCellAt(g, keyMap[board[y][x]], boardMeta[y][x] >> 4 & 0x0F, x, y);
                    } else if (board[y][x] == 2 || board[y][x] == 1) {
                        if (board[y][x] == 2)
                            drawCellAt(g, keyMap[1], boardMeta[y][x] >> 4 & 0x0F, x, y);
                        drawCellAt(g, 9, 15, x, y);
                    } else if (board[y][x] >= 8 && board[y][x] <= 29 ||
                            board[y][x] >= 52 && board[y][x] <= 73 ||
                            board[y][x] >= 30 && board[y][x] <= 51) {
                        // fold the ranges 30..51 and 52..73 onto 8..29
                        int x1 = board[y][x];
                        // For example, code 35 folds to 13 and code 60 to 16, which reads
                        // gridWidths[8].
                        if (board[y][x] >= 30) {
                            x1 -= 22;
                        }
                        if (board[y][x] >= 52) {
                            x1 -= 22;
                        }
                        drawCellAt(g, 9, gridWidths[x1 - 8], x, y);
                        drawCellAt(g, 9, 15, x, y);
                    }
                }
            }
        } else {
            // Normal view: codes 0, 2, 6, 7 and 30..73 are drawn one anti-diagonal at a time, so
            // cells with a larger x + y (lower on screen, since y is 9 * (x + y)) are painted over
            // those behind them.
            int increment = 0;
            int x = 0;
            int y = 0;

            // Cells 0, 2, 6, 7 and 30..73 are drawn along diagonals, back to front.
            for (increment = 0; increment < board.length; increment++) {
                // Each diagonal starts at (0, increment) and steps x+1, y-1 until y passes 0; a
                // 3x3 board visits (0,0), then (0,1),(1,0), then (0,2),(1,1),(2,0).
                x = 0;
                y = increment;
                do {
                    // Cells outside the visible window are skipped but still walked.
                    if (x >= levelTime && x < nextY && y >= nextLevel && y < dragOffset && (board[y][x] == 0 || board[y][x] == 2 || board[y][x] == 6 || board[y][x] == 7 || board[y][x] >= 52 && board[y][x] <= 73 || board[y][x] >= 30 && board[y][x] <= 51)) {
                        drawCellAt(g, keyMap[board[y][x]], boardMeta[y][x] >> 4 & 0x0F, x, y);
                    }
                    x++;
                } while (--y >= 0);
            }

            // Remaining diagonals start on the last row at x = increment and end when x reaches
            // board.length; x is bounded by the row count, so each row must be at least as long as
            // the board has rows.
            for (increment = 1; increment < board.length; increment++) {
                x = increment;
                y = board.length - 1;
                do {
                    if (x >= levelTime && x < nextY && y >= nextLevel && y < dragOffset && (board[y][x] == 0 || board[y][x] == 2 || board[y][x] == 6 || board[y][x] == 7 || board[y][x] >= 52 && board[y][x] <= 73 || board[y][x] >= 30 && board[y][x] <= 51)) {
                        drawCellAt(g, keyMap[board[y][x]], boardMeta[y][x] >> 4 & 0x0F, x, y);
                    }
                    x++;
                    y--;
                } while (x < board.length);
            }
        }
    }

    public void drawCursor(Graphics g) {
        // The piece outline is drawn when the cursor is on a piece cell (codes 8..73) or hintCount
        // is neither 0 nor 2; otherwise only the single cursor cell is highlighted.
        if (board[cursorY][cursorX] >= 8 && board[cursorY][cursorX] <= 29
                || board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51
                || board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73
                || hintCount != 0 && hintCount != 2) {
            int drawX = cursorX;
            int drawY = cursorY;
            byte currentPiece[][] = pieceShape;
            if (hintCount != 1) {
                // Folds codes 30..51 and 52..73 back to a piece index 0..21.
                int pieceIndex = board[cursorY][cursorX] - 8;
                if (board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51) {
                    pieceIndex -= 22;
                } else if (board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73) {
                    pieceIndex -= 44;
                }
                // findPieceAt supplies the piece origin at [1] and [2] and, at [5], how many times
                // its template is rotated.
                int offsetCells[] = findPieceAt(cursorX, cursorY);
                drawX = offsetCells[1];
                drawY = offsetCells[2];
                currentPiece = shapeTemplates[pieceIndex];

                for (int r = 0; r < offsetCells[5]; r++) {
                    currentPiece = rotatePiece(currentPiece, pieceIndex);
                }
            }

            // Highlights every non-empty cell of the piece and passes the shape value to drawTile
            // as its mode.
            for (int j = 0; j < currentPiece.length; j++) {
                for (int i = 0; i < currentPiece[j].length; i++) {
                    if (currentPiece[j][i] != -1) {
                        drawTile(g, i + drawX, j + drawY, currentPiece[j][i]);
                    }
                }
            }

            // Redraws each cell's own sprite after all the highlights, so the piece stays on top
            // of them.
            if (hintCount != 1) {
                for (int j = 0; j < currentPiece.length; j++) {
                    for (int i = 0; i < currentPiece[j].length; i++) {
                        if (currentPiece[j][i] != -1) {
                            drawOverlay(g, i + drawX, j + drawY);
                        }
                    }
                }
            }

        } else {
            // Mode -1 matches none of drawTile's special cases.
            drawTile(g, cursorX, cursorY, -1);
            drawOverlay(g, cursorX, cursorY);
        }
    }

    public void drawTile(Graphics g, int tx, int ty, int cursorDrawMode) {
        int cursorDrawTileIndex = 0;

        // Hint view: one sprite 9 per cell, frame 12 by default, replaced by
        // gridWidths[boardIndex] on code 1 or 2 cells and by fixed frames for the listed
        // boardIndex and mode pairs.
        if (hintCount == 1) {
            cursorDrawTileIndex = 12;
            if (board[ty][tx] == 1 || board[ty][tx] == 2) {
                cursorDrawTileIndex = gridWidths[boardIndex];
            }
            if (boardIndex == 4 && cursorDrawMode == 56) {
                if (board[ty][tx] == 3) {
                    cursorDrawTileIndex = 1;
                } else {
                    cursorDrawTileIndex = 13;
                }
            }
            if (boardIndex == 5 && cursorDrawMode == 57 || boardIndex == 6 && cursorDrawMode == 58) {
                if (board[ty][tx] == 0) {
                    cursorDrawTileIndex = 2;
                } else {
                    cursorDrawTileIndex = 14;
                }
            }
            lockMask[9] = (byte) cursorDrawTileIndex;
            spriteX[9] = (short) (screenX(misses) + (tx * 17) - (ty * 17));
            spriteY[9] = (short) (screenY(combo) + (tx * 9) + (ty * 9));
            drawSprite(g, 9);
            return;
        }

        // Highlight sprite 54 at the cell's isometric position, then sprite 4 again for the codes
        // that drawCells' second pass draws, so that sprite stays above the highlight.
        lockMask[54] = 0;
        spriteX[54] = (short) (screenX(misses) + (tx * 17) - (ty * 17));
        spriteY[54] = (short) (screenY(combo) + (tx * 9) + (ty * 9));
        drawSprite(g, 54);
        if (board[ty][tx] != 3 && board[ty][tx] != 4 && board[ty][tx] != 5 && board[ty][tx] != 6 && board[ty][tx] != 7 && board[ty][tx] != 0 && board[ty][tx] != 2) {
            drawCellAt(g, 4, boardMeta[ty][tx] & 0x0F, tx, ty);
        }
    }

    public void drawOverlay(Graphics g, int tx, int ty) {
        // Code 1 cells get no redraw here.
        if (board[ty][tx] != 1) {
            drawCellAt(g, keyMap[board[ty][tx]], boardMeta[ty][tx] >> 4 & 0x0F, tx, ty);
        }
    }

    // Draws sprite cellImgIndex for a board cell when it lies near the visible area.
    public void drawCellAt(Graphics g, int cellImgIndex, int paletteColorIndex, int row, int col) {
        // A keyMap entry of -1 means the code has no sprite.
        if (cellImgIndex == -1) {
            return;
        }
        // The row parameter acts as board x and col as board y, since callers pass (x, y); for
        // example, cell (2,1) lands 17px right and 27px down from the origin.
        int drawX = (screenX(misses) + (row * 17) - (col * 17));
        int drawY = (screenY(combo) + (row * 9) + (col * 9));

        // Skips cells more than 102px (6 * 17) or 54px (6 * 9) outside the screen; drawSprite is
        // not called for them.
        if (drawX < screenX(0) - 102
                || drawX > screenX(screenWidth) + 102
                || drawY < screenY(0) - 54
                || drawY > screenY(screenHeight) + 54) {
            return;
        }

        lockMask[cellImgIndex] = (byte) paletteColorIndex;
        spriteX[cellImgIndex] = (short) drawX;
        spriteY[cellImgIndex] = (short) drawY;
        if (cellImgIndex != -1) {
            drawSprite(g, cellImgIndex);
        }
    }

    // Draws the dropping block's animation and its bonus text.
    public void drawBonusText(Graphics g) {
        // Of the whole window, only the cell (blockRight, blockBottom) passes the checks below, so
        // the block is drawn once and only while that corner lies near the screen.
        for (int i = nextLevel; i < dragOffset; i++) {

            for (int j = levelTime; j < nextY; j++) {

                // skip tiles far outside the screen
                int drawX = (screenX(misses) + (j * 17) - (i * 17));
                int drawY = (screenY(combo) + (j * 9) + (i * 9));

                if (drawX < screenX(0) - 102 || drawX > screenX(screenWidth) + 102 || drawY < screenY(0) - 54 || drawY > screenY(screenHeight) + 54) {
                    continue;
                }

                // only in the vertical and horizontal ranges of the block
                if (!(j >= blockLeft && j <= blockRight && i == blockBottom || i >= blockTop && i <= blockBottom && j == blockRight)) {
                    continue;
                }
                // only at the block's last cell, while the animation runs and the block exists
                if (dropFrame >= angleTable.length || activeBlock == null || j != blockRight || i != blockBottom) {
                    continue;
                }

                // Each non-empty block cell gets sprite 55, with a frame offset by the cell's x +
                // y.
                for (int y2 = blockTop; y2 <= blockBottom; y2++) {
                    for (int x2 = blockLeft; x2 <= blockRight; x2++) {
                        if (activeBlock[y2 - blockTop][x2 - blockLeft] != -1) {
                            lockMask[55] = angleTable[(dropFrame + y2 + x2) % angleTable.length];
                            spriteX[55] = (short) (screenX(misses) + (x2 * 17) - (y2 * 17));
                            spriteY[55] = (short) (screenY(combo) + (x2 * 9) + (y2 * 9) - (!animating ? dropFrame : (byte) 0));
                            drawSprite(g, 55);
                        }

                        // Cells with codes 30..51 also get a two-part label:
                        // stageInfo[activeShape][2] signed by rowCount, then how far rowCount goes
                        // beyond it. With a value of 3, rowCount 5 shows "+3" " +2", rowCount -5
                        // shows "-3" " -2", and rowCount 2 shows "+3" " +0".
                        if (activeBlock[y2 - blockTop][x2 - blockLeft] >= 30 && activeBlock[y2 - blockTop][x2 - blockLeft] <= 51) {
                            String str = rowCount > 0 ? ("+" + stageInfo[activeShape][2]) : ("-" + stageInfo[activeShape][2]);
                            String s2 = rowCount > 0 ? " +0" : " -0";
                            if (rowCount > stageInfo[activeShape][2]) {
                                s2 = " +" + (rowCount - stageInfo[activeShape][2]);
                            } else if (rowCount < -stageInfo[activeShape][2]) {
                                s2 = " " + (rowCount + stageInfo[activeShape][2]);
                            }
                            int color1 = 0xAFFF05;
                            int color2 = 0xD9FF87;
                            int color3 = 0x93D604;
                            int color4 = 0xFFF300;
                            int color5 = 0xFFFFB5;
                            int color6 = 0xFFAA00;
                            // A negative rowCount switches both parts to red shades.
                            if (rowCount < 0) {
                                color1 = 0xFE4E4E;
                                color2 = 0xFD9A9A;
                                color3 = 0xE00505;
                                color4 = 0xFE4E4E;
                                color5 = 0xFD9A9A;
                                color6 = 0xE00505;
                            }
                            // The pair is centred on the cell's right neighbour, one row up, and
                            // lifted with the block; the second part starts where the first one
                            // ends.
                            drawStringWithBorder(g, str,
                                    screenX(misses) + ((x2 + 1) * 17) - (y2 * 17)
                                    - (font.stringWidth(str) + font.stringWidth(s2)) / 2,
                                    screenY(combo) + (x2 * 9) + ((y2 - 1) * 9) - (!animating ? dropFrame : (byte) 0),
                                    color1, color2, color3, 0, 20);
                            drawStringWithBorder(g, s2,
                                    screenX(misses) + ((x2 + 1) * 17) - (y2 * 17)
                                    - (font.stringWidth(str) + font.stringWidth(s2)) / 2 + font.stringWidth(str),
                                    screenY(combo) + (x2 * 9) + ((y2 - 1) * 9) - (!animating ? dropFrame : (byte) 0),
                                    color4, color5, color6, 0, 20);
                        }
                    }
                }
            }
        }
    }
}
