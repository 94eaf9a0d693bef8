/*
 * Draws a grid puzzle's screens on a MIDP Graphics: the isometric board with its cursor, the score
 * HUD, a bottom panel listing the selected tile type, a scrolling error text, a centred message
 * box and a tiled help page. Every drawn image goes through shared sprite slots: a caller writes a
 * frame into lockMask and a position into spriteX and spriteY, then calls drawSprite with that
 * slot, so these writes must come right before each draw. Any text wider or taller than its clip
 * scrolls back and forth, one pixel per paint, with its own offset, step and pause fields. Each
 * scroll sets needsRepaint so that painting continues.
 */
package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GridPuzzle extends MIDlet {
    public static byte[] tileCodes = { 0, 2, 3, 4, 5, 6, 7, 8,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,44 };
    public byte levelIndex;
    
    public String[] hintTexts;
    
    public static byte[] tileOrder = { 12, 21, 27, 10, 17, 26, 22, 13, 19, 20, 14, 11, 9, 15, 18, 23, 24, 29, 16, 25, 28, 8 };
    /**
     * Indexed by tile type (0 to 21): gives the sprite frame used for board cells in slot 53 and
     * for panel shapes in slot 33. Board values 8 to 73 are folded onto these 22 entries.
     */
    public static byte[] gridWidths = { 3, 3, 3, 3, 4, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 11, 11, 3, 3, 3, 3, 3 };
    
    public static byte[] creditKeys = { 56, 67, 73, 71, 70, 72, 74, 75, 76, 77, 78, 79, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 69, 68 };
    
    public static short[] bonusKeys = { 159, 160, 161, 162, 163 };
    
    /**
     * While set, the error lines are drawn at their current offset but do not scroll.
     */
    public boolean needsRefresh;
    
    public static byte[] fontData;
    /**
     * Only entry 4 is read here. A value of 1 shows bonusMoves as a row of sprites instead of
     * text.
     */
    public static byte[] settings;
    public static byte[] extraData;
    
    /** Sprite frame and position for each sprite slot. */
    public byte[] lockMask;
    /**
     * Slots such as 0, 34, 42 and 43 are filled and drawn several times within one paint, so each
     * frame and position is valid only until the next write to that slot.
     */
    public short[] spriteX;
    public short[] spriteY;
    
    public int screenWidth;
    public int screenHeight;
    /** Font for drawing text. */
    public Font font;
    /** Set when a scrolling text needs another repaint. */
    public boolean needsRepaint;
    
    public int endY;
    
    /** Scroll offset, step and pause of the text at the bottom of the HUD. */
    public int hintScroll;
    public int hintScrollStep;
    public int hintScrollPause;
    
    /**
     * Lines of the help page. helpScroll is only compared against its length to decide which
     * arrows to show.
     */
    public String[] helpLines2;
    /** Used for scrolling through help entries. */
    public int helpScroll;
    /**
     * Lines for mode 3 of paintCurrent, centred and scrolled vertically inside the bottom panel.
     */
    public String[] errorLines;
    
    /**
     * Horizontal scroll state of the panel's type text: offset in pixels, step of -1, 0 or 1, and
     * pause frames left.
     */
    public int menuWidth;
    public int menuHeight;
    public int colIndex;
    
    /**
     * Vertical scroll state of the error lines: offset, step and pause frames, driven like the
     * panel text.
     */
    public int errPosX;
    public int margin;
    public int pauseCount;
    
    /**
     * Sprite slot shown at the top of the quit dialog. A value of -1 in drawMessageBox means no
     * sprite.
     */
    public int dialogSprite;
    public String[] headerLines;
    
    /**
     * Vertical scroll state of the message box lines: fadeAlpha is the offset, comboCount the step
     * and fadeTarget the pause countdown.
     */
    public int fadeAlpha;
    public int comboCount;
    public int fadeTarget;
    
    /**
     * Indexed as board[y][x]. Values 8 to 29, 30 to 51 and 52 to 73 each name one of 22 tile
     * types.
     */
    public byte[][] board;
    /**
     * Count per tile type, shown as the "Nx" prefix. A positive count makes an arrow appear toward
     * that type.
     */
    public byte[] collected;
    
    /**
     * Read as an index into pathShapes when sprite digits are on, and clamped at 0 when shown as
     * text.
     */
    public int bonusMoves;
    public int targetScore;
    public int hintCount;
    /**
     * Selected tile type. It indexes hintTexts, collected, shapeTemplates and gridWidths together.
     */
    public int boardIndex;
    public int cursorX;
    public int cursorY;
    public int score;
    public int currentScore;
    /**
     * When set, the HUD drops the move counter and the target, and the panel drops the count
     * prefix.
     */
    public boolean autoTracking;
    public String label;
    /**
     * When set, the HUD draws the end dialog and paintCurrent skips its mode-0 button.
     */
    public boolean confirmQuit;
    public boolean atStart;

    /**
     * Draws the overlay for the current mode held in hintCount. Mode 2 shows the type panel, mode
     * 3 the error panel, and modes 0 and 1 only corner buttons. Modes 2 and 3 then add the two
     * inset buttons at the end.
     */
    public void paintCurrent(Graphics gc) {
        if (hintCount == 2) {
            //DISPLAYS CURRENT TOKEN TYPE
            drawPanel(gc);
            // For example, a count of 3 and a name of "Gem" give "3x Gem". Auto tracking shows the
            // name alone.
            String s = collected[boardIndex] + "x " + hintTexts[boardIndex];
            if (autoTracking) {
                s = hintTexts[boardIndex];
            }
            // Clip to the panel's text row: 24 px in from the left, screenWidth-48 wide, and one
            // extra pixel on each side for the text border.
            gc.setClip(screenX(24)-1, screenY(screenHeight-(40+font.getHeight()+8))+4+(font.getHeight()-font.getBaselinePosition())/2-1, screenX(screenWidth-48)+2, font.getHeight()+2);
            // Scroll only when the text plus its 2 px border overflows the clip. Otherwise it is
            // centred and the scroll state is left as it is.
            if (textWidth(s, font)+2 > gc.getClipWidth()) {
                int x = gc.getClipX()+1;
                //Rebound!
                if (colIndex > 0) {
                    colIndex--;
                    menuHeight = 0;
                } else if (x+menuWidth <= x-(textWidth(s, font)+2-gc.getClipWidth())) { //Reached left end
                    if (menuHeight < 0) {
                        colIndex = 15;
                        menuHeight = 0;
                    } else {
                        menuHeight = 1;
                    }
                } else if (x+menuWidth >= x) {
                    if (menuHeight > 0) {
                        colIndex = 15;
                        menuHeight = 0;
                    } else {
                        menuHeight = -1;
                    }
                }
                menuWidth += menuHeight;
                drawStringWithBorder(gc, s, x+menuWidth, screenY(screenHeight-(40+font.getHeight()+8))+4+(font.getHeight()-font.getBaselinePosition())/2, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
                // Keeps paints coming so the scroll advances on the next frame.
                needsRepaint = true;
            } else {
                drawStringWithBorder(gc, s, screenX(screenWidth/2-font.stringWidth(s)/2), screenY(screenHeight-(40+font.getHeight()+8))+4+(font.getHeight()-font.getBaselinePosition())/2, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
            }
            // Draws the type's shape in isometric layout below the text. Column j moves +8 px
            // right and +4 px down, row i moves 8 px left and 4 px down, and cells marked -1 are
            // skipped.
            byte[][] shape = shapeTemplates[boardIndex];
            for (int i = 0; i < shape.length; i++) {
                for (int j = 0; j < shape[i].length; j++) {
                    if (shape[i][j] == -1) {
                        continue;
                    }
                    
                    int xx = screenX(screenWidth/2)+(j*16)/2-i*16/2;
                    int yy = screenY(screenHeight-40)+(j*8)/2+i*8/2;
                     
                    // Frame comes from the type's gridWidths entry. Three type and cell-value
                    // pairs override it with frames 1 or 2.
                    byte slotType = gridWidths[boardIndex];
                    if (boardIndex == 4 && shape[i][j] == 56) {
                        slotType = 1;
                    }
                    if ((boardIndex == 5 && shape[i][j] == 57)
                        || (boardIndex == 6 && shape[i][j] == 58)) {
                        slotType = 2;
                    }
                    lockMask[33] = slotType;
                    spriteX[33] = (short)xx;
                    spriteY[33] = (short)yy;
                    drawSprite(gc, 33);
                }
            }
            //Left button
            if (hasPrevious()) {
                byte effectIndex = 0;
                int xPos = screenX(screenWidth/2)-48-4-0;
                int yPos = screenY(screenHeight-(40+font.getHeight()+8)/2-6)+0;
                lockMask[34] = effectIndex;
                spriteX[34] = (short)xPos;
                spriteY[34] = (short)yPos;
                drawSprite(gc, 34);
            }
            //Right button
            if (hasNext()) {
                byte effectIndex = 1;
                int xPos = screenX(screenWidth/2)+48-4+0;
                int yPos = screenY(screenHeight-(40+font.getHeight()+8)/2-6)+0;
                lockMask[34] = effectIndex;
                spriteX[34] = (short)xPos;
                spriteY[34] = (short)yPos;
                drawSprite(gc, 34);
            }
            
        } else if (hintCount == 3) {
            drawPanel(gc);
            // Usable text height is the panel height (40+font height+8) minus 8. With a 16 px
            // font, that is 56 px, which fits 3 lines.
            int h = 40+font.getHeight()+8-8;
            int lines = (errorLines.length < h/font.getHeight()) ? errorLines.length : h/font.getHeight();
            int w = screenWidth-5-5;
            int yy = screenY(screenHeight-(40+font.getHeight()+8)+4);
            gc.setClip(3, yy, w+2, h);
            // Same bounce as the panel text, but vertical: the offset runs from 0 down to
            // -(lines*font height+2-clip height) and back, with 15-frame pauses at each end.
            if (errorLines.length > lines && !needsRefresh) {
                //Rebounding
                if (pauseCount > 0) {
                    pauseCount--;
                    margin = 0;
                } else if (yy+errPosX <= yy-(errorLines.length*font.getHeight()+2-gc.getClipHeight())) {
                    if (margin < 0) {
                        pauseCount = 15;
                        margin = 0;
                    } else {
                        margin = 1;
                    }
                } else if (yy+errPosX >= yy) {
                    if (margin > 0) {
                        pauseCount = 15;
                        margin = 0;
                    } else {
                        margin = -1;
                    }
                }
                errPosX += margin;
                needsRepaint = true;
            }
            for (int i = 0; i < errorLines.length; i++) {
                int xx = screenX(screenWidth/2)-font.stringWidth(errorLines[i])/2;
                drawStringWithBorder(gc, errorLines[i], xx, yy+errPosX, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);     
                yy += font.getHeight();
            }
            // Restores the full-screen clip so that later drawing is not cut to the panel.
            gc.setClip(0,0,screenWidth,screenHeight);
        } else if (hintCount == 1) {
            // Mode 1 puts frame 5 at the bottom left and frame 0 at the bottom right, 1 px from
            // the edges.
            lockMask[0] = 5;
            spriteX[0] = (short)screenX(1);
            spriteY[0] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 0);
            
            lockMask[0] = 0;
            spriteX[0] = (short)(screenX(screenWidth)-18-1);
            spriteY[0] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 0);
        } else if (hintCount == 0 && !confirmQuit) {
            lockMask[0] = 4;
            spriteX[0] = (short)(screenX(screenWidth)-18-1);
            spriteY[0] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 0);
        }
        // Modes 2 and 3 place their buttons 8 px in from the corners, clear of the panel's rounded
        // frame.
        if (hintCount == 2 || hintCount == 3) {
            lockMask[0] = 1;
            spriteX[0] = (short)(screenX(8));
            spriteY[0] = (short)(screenY(screenHeight)-18-8);
            drawSprite(gc, 0);
            
            lockMask[0] = 0;
            spriteX[0] = (short)(screenX(screenWidth)-18-8);
            spriteY[0] = (short)(screenY(screenHeight)-18-8);
            drawSprite(gc, 0);
        }
    }
    
    /**
     * Draws the bottom panel, 40+font height+8 px tall and flush with the screen bottom. It draws
     * highlight and shadow edge lines, two nested dark fills inset 3 and 4 px, and the corner
     * sprites last so that they cover the fill. Slot 42 holds the top corners (frames 0 and 1) and
     * slot 43 the bottom corners.
     */
    public void drawPanel(Graphics gc) {
        gc.setColor(0xFEC47B);
        // The top edge lines start 24 px in, leaving room for the 23 px wide top corner sprites.
        // Side lines start 24 px down for the same reason.
        gc.fillRect(screenX(0)+23+1, screenY(screenHeight-(40+font.getHeight()+8))+1, screenWidth-46-2, 1);
        gc.fillRect(screenX(0)+6+1, screenHeight-3, screenWidth-12-2, 1);
        gc.setColor(0x6E4D24);
        gc.fillRect(screenX(0)+23+1, screenY(screenHeight-(40+font.getHeight()+8))+2, screenWidth-46-2, 1);
        gc.setColor(0xFFF7B3);
        gc.fillRect(screenX(0)+1, screenY(screenHeight-(40+font.getHeight()+8))+1+24, 1, (40+font.getHeight()+8)-24-6-2);
        gc.fillRect(screenX(screenWidth)-3, screenY(screenHeight-(40+font.getHeight()+8))+1+24, 1, (40+font.getHeight()+8)-24-6-2);
        gc.setColor(0x896332);
        gc.fillRect(screenX(0)+2, screenY(screenHeight-(40+font.getHeight()+8))+1+24, 1, (40+font.getHeight()+8)-24-6-2);
        gc.fillRect(screenX(screenWidth)-2, screenY(screenHeight-(40+font.getHeight()+8))+1+24, 1, (40+font.getHeight()+8)-24-6-2);
        gc.fillRect(screenX(0)+6+1, screenHeight-2, screenWidth-12-2, 1);
        gc.setColor(0x0E0606);
        gc.fillRect(screenX(0)+3, screenY(screenHeight-(40+font.getHeight()+8))+3, screenWidth-6, (40+font.getHeight()+8)-6);
        gc.setColor(0x2C1300);
        gc.fillRect(screenX(0)+4, screenY(screenHeight-(40+font.getHeight()+8))+4, screenWidth-8, (40+font.getHeight()+8)-8);
        //Corners
        byte effectIndex = 0;
        int xPos = screenX(0)+1;
        int yPos = screenY(screenHeight-(40+font.getHeight()+8))+1;
        lockMask[42] = effectIndex;
        spriteX[42] = (short)xPos;
        spriteY[42] = (short)yPos;
        drawSprite(gc, 42);
        effectIndex = 1;
        xPos = screenX(screenWidth-1-23);
        yPos = screenY(screenHeight-(40+font.getHeight()+8))+1;
        lockMask[42] = effectIndex;
        spriteX[42] = (short)xPos;
        spriteY[42] = (short)yPos;
        drawSprite(gc, 42);
        effectIndex = 0;
        xPos = screenX(0)+1;
        yPos = screenY(screenHeight-(40+font.getHeight()+8))+(40+font.getHeight()+8)-1-6;
        lockMask[43] = effectIndex;
        spriteX[43] = (short)xPos;
        spriteY[43] = (short)yPos;
        drawSprite(gc, 43);
        effectIndex = 1;
        xPos = screenX(screenWidth-1-6);
        yPos = screenY(screenHeight-(40+font.getHeight()+8))+(40+font.getHeight()+8)-1-6;
        lockMask[43] = effectIndex;
        spriteX[43] = (short)xPos;
        spriteY[43] = (short)yPos;
        drawSprite(gc, 43);
    }
    
    /** True if any entry before the current one has a positive count. */
    public boolean hasPrevious() {
        // Scans downward from the entry just before boardIndex. It returns false at index 0, where
        // the loop never runs.
        for (int i = boardIndex-1; i >= 0; i--) {
            if (collected[i] > 0) {
                return true;
            }
        }
        return false;
    }
    /** True if any entry after the current one has a positive count. */
    public boolean hasNext() {
        // Scans upward from the entry after boardIndex. It returns false when boardIndex is the
        // last entry.
        for (int i = boardIndex+1; i < collected.length; i++) {
            if (collected[i] > 0) {
                return true;
            }
        }
        return false;
    }
    /** Sums all counts. */
    public int countTotal() {
        // Entries are bytes, so negative counts lower the total.
        int n = 0;
        for (int i = 0; i < collected.length; i++) {
            n += collected[i];
        }
        return n;
    }
    /**
     * Draws the top-left counters, then the end dialog when confirmQuit is set, then a scrolling
     * hint line at the bottom. The hint names the selected type in mode 1, or the type under the
     * cursor in mode 0 when that cell holds a tile value.
     */
    public void drawHud(Graphics gc) {
        //HUDs
        if (!autoTracking) {
            lockMask[56] = 0;
            spriteX[56] = (short)screenX(0);
            spriteY[56] = (short)screenY(1);
            drawSprite(gc, 56);
            if (settings[4] == 1) {
                if (bonusMoves > 0) {
                    // Each entry of pathShapes[bonusMoves] is a frame for slot 51, placed 10 px
                    // apart starting at x 17.
                    for (int i = 0; i < pathShapes[bonusMoves].length; i++) {
                        byte effectIndex = pathShapes[bonusMoves][i];
                        lockMask[51] = effectIndex;
                        spriteX[51] = (short)screenX(17+(11-1)*i);
                        spriteY[51] = (short)screenY(1);
                        drawSprite(gc, 51);
                    }
                }
            } else {
                drawStringWithBorder(gc, ""+(bonusMoves < 0 ? 0 : bonusMoves), screenX(17), screenY(1)+(font.getHeight()-font.getBaselinePosition())/2+0, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
            }
        }
        // The second row sits below the first at 1 + max(14, font height). With a 12 px font that
        // is 15. Auto tracking moves it up to row 1, because the first row is not drawn then.
        int lineY = 1+((14 > font.getHeight()) ? 14 : font.getHeight());
        String s = currentScore + " / " + targetScore;
        if (autoTracking) {
            lineY = 1;
            s = "" + currentScore;
        }
        lockMask[52] = 0;
        spriteX[52] = (short)screenX(0);
        spriteY[52] = (short)screenY(lineY);
        drawSprite(gc, 52);
        drawStringWithBorder(gc, s, screenX(17), screenY(lineY)+(font.getHeight()-font.getBaselinePosition())/2+0, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);

        if (confirmQuit) {
            lockMask[0] = 1;
            spriteX[0] = (short)screenX(1);
            spriteY[0] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 0);
            // The right-hand button appears only when not at the start and levelIndex is above 0.
            if (!atStart && levelIndex > 0) {
                lockMask[0] = 0;
                spriteX[0] = (short)(screenX(screenWidth)-18-1);
                spriteY[0] = (short)(screenY(screenHeight)-18-1);
                drawSprite(gc, 0);
            }
            // Wraps "label: score" to screenWidth-20 and appends it after headerLines, so the box
            // shows the header first and the score last.
            String[] scoreLines = wrapText(label + ": " + score, font, screenWidth-20, 0);
            String[] newLines = new String[headerLines.length + scoreLines.length];
            for (int i = 0; i < headerLines.length; i++) {
                newLines[i] = headerLines[i];
            }
            for (int i = 0; i < scoreLines.length; i++) {
                newLines[headerLines.length+i] = scoreLines[i];
            }
            drawMessageBox(gc, dialogSprite, newLines);
        }
        // In mode 0 the three value ranges 8 to 29, 30 to 51 and 52 to 73 together cover every
        // tile value. Other cell values show no hint.
        if (hintCount == 1 || (hintCount == 0 && board[cursorY][cursorX] >= 8 && board[cursorY][cursorX] <= 29)
            || (hintCount == 0 && board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73)
            || (hintCount == 0 && board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51)) {

            int type = boardIndex;
            if (hintCount != 1) {
                // Folds the cell value onto a type index. For example, 55 gives 55-8=47 and then
                // 47-22=25... no: 55 falls in 52 to 73, so 55-8-44=3, the same index drawGrid
                // uses. Likewise 35 gives 5 and 12 gives 4.
                type = board[cursorY][cursorX]-8;
                if (board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51) {
                    type -= 30-8;
                } else if (board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73) {
                    type -= 52-8;
                }
            }
            String hintText = hintTexts[type];
            int yy = screenY(screenHeight)-font.getHeight()-2+(font.getHeight()-font.getBaselinePosition())/2;
            // Clips to a strip from x 20 that is screenWidth-36 wide, 2 px above the bottom. The
            // hint uses its own scroll fields, separate from the panel text.
            gc.setClip(screenX(10+10)-1, yy-1, screenWidth-36-4 + 2, font.getHeight()+2);
            int xx;
            if (textWidth(hintText, font)+2 > gc.getClipWidth()) {
                xx = gc.getClipX()+1;
                //Rebound!
                if (hintScrollPause > 0) {
                    hintScrollPause--;
                    hintScrollStep = 0;
                } else if (xx+hintScroll <= xx-(textWidth(hintText, font)+2-gc.getClipWidth())) { //Reached left end
                    if (hintScrollStep < 0) {
                        hintScrollPause = 15;
                        hintScrollStep = 0;
                    } else {
                        hintScrollStep = 1;
                    }
                } else if (xx+hintScroll >= xx) {
                    if (hintScrollStep > 0) {
                        hintScrollPause = 15;
                        hintScrollStep = 0;
                    } else {
                        hintScrollStep = -1;
                    }
                }
                hintScroll += hintScrollStep;
                needsRepaint = true;
            } else {
                xx = screenX(screenWidth/2)-font.stringWidth(hintText)/2;
            }
            drawStringWithBorder(gc, hintText, xx+hintScroll, yy, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
            gc.setClip(0,0,screenWidth,screenHeight);
        }
    }
    
    /**
     * Draws a centred framed box with an optional header sprite and centred text lines starting 66
     * px below its top. The same edges and corner slots as drawPanel are sized to the box. When
     * there are more lines than fit, they bounce-scroll vertically using fadeAlpha, comboCount and
     * fadeTarget.
     */
    public void drawMessageBox(Graphics gc, int spriteIndex, String[] lines) {
        // Visible lines are capped at (screenHeight-130)/font height. For example, a height of 320
        // with a 16 px font gives 190/16 = 11 lines.
        int lines2 = (lines.length < (screenHeight-62-14-14-2-36-2)/(font.getHeight()+0)) ? lines.length : (screenHeight-62-14-14-2-36-2)/(font.getHeight()+0);
        int w = (screenWidth-(10+10)+8);
        // Height is 62 px for the header area plus the visible lines plus 10. Width is
        // screenWidth-12.
        int h = 62+(font.getHeight()+0)*lines2+8+2;
        int xx = screenX(screenWidth/2-w/2);
        int yy = screenY((screenHeight-h)/2);
        gc.setColor(0xFEC47B);
        gc.fillRect(xx+23+1, yy+1, w-46-2, 1);
        gc.fillRect(xx+6+1, yy+h-3, w-12-2, 1);
        gc.setColor(0x6E4D24);
        gc.fillRect(xx+23+1, yy+2, w-46-2, 1);
        gc.setColor(0xFFF7B3);
        gc.fillRect(xx+1, yy+1+24, 1, h-24-6-2);
        gc.fillRect(xx+w-3, yy+1+24, 1, h-24-6-2);
        gc.setColor(0x896332);
        gc.fillRect(xx+2, yy+1+24, 1, h-24-6-2);
        gc.fillRect(xx+w-2, yy+1+24, 1, h-24-6-2);
        gc.fillRect(xx+6+1, yy+h-2, w-12-2, 1);
        gc.setColor(0x0E0606);
        gc.fillRect(xx+3, yy+3, w-6, h-6);
        gc.setColor(0x2C1300);
        gc.fillRect(xx+4, yy+4, w-8, h-8);
        if (spriteIndex != -1) {
            lockMask[spriteIndex] = 0;
            spriteX[spriteIndex] = (short)screenX(screenWidth/2-70);
            // The header sprite sits 70 px left of the screen centre, 4 px below the box top.
            spriteY[spriteIndex] = (short)(yy+4);
        }
        if (spriteIndex != -1) {
            drawSprite(gc, spriteIndex);
        }
        //Corners
        byte effectIndex = 0;
        int xPos = xx+1;
        int yPos = yy+1;
        lockMask[42] = effectIndex;
        spriteX[42] = (short)xPos;
        spriteY[42] = (short)yPos;
        drawSprite(gc, 42);
        effectIndex = 1;
        xPos = xx+w-1-23;
        yPos = yy+1;
        lockMask[42] = effectIndex;
        spriteX[42] = (short)xPos;
        spriteY[42] = (short)yPos;
        drawSprite(gc, 42);
        effectIndex = 0;
        xPos = xx+1;
        yPos = yy+h-1-6;
        lockMask[43] = effectIndex;
        spriteX[43] = (short)xPos;
        spriteY[43] = (short)yPos;
        drawSprite(gc, 43);
        effectIndex = 1;
        xPos = xx+w-1-6;
        yPos = yy+h-1-6;
        lockMask[43] = effectIndex;
        spriteX[43] = (short)xPos;
        spriteY[43] = (short)yPos;
        drawSprite(gc, 43);
        yy += 66;
        // Clips text to the visible lines plus 2 px, so scrolled lines outside the box are hidden.
        gc.setClip(xx+4-1, yy, screenWidth-20+1, (font.getHeight()+0)*lines2+2);
        if (lines.length > lines2) {
            //Rebounding
            if (fadeTarget > 0) {
                fadeTarget--;
                comboCount = 0;
            } else if (yy+fadeAlpha <= yy-(lines.length*(font.getHeight()+0)+2-gc.getClipHeight())) {
                if (comboCount < 0) {
                    fadeTarget = 15;
                    comboCount = 0;
                } else {
                    comboCount = 1;
                }
            } else if (yy+fadeAlpha >= yy) {
                if (comboCount > 0) {
                    fadeTarget = 15;
                    comboCount = 0;
                } else {
                    comboCount = -1;
                }
            }
            fadeAlpha += comboCount;
            needsRepaint = true;
        }
        for (int i = 0; i < lines.length; i++) {
            int xxx = screenX(screenWidth/2)-font.stringWidth(lines[i])/2;
            drawStringWithBorder(gc, lines[i], xxx, yy+fadeAlpha, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
            yy += font.getHeight() + 0;
        }
        gc.setClip(0,0,screenWidth,screenHeight);
    }
    /**
     * Draws every board cell as one slot-53 sprite in an isometric diamond, then the bottom-right
     * button. The cell's value picks the frame, and the cursor cell always uses frame 13.
     */
    public void drawGrid(Graphics gc) {
        //Renders the tokens
        for (int j = 0; j < board.length; j++) {
            for (int i = 0; i < board[j].length; i++) {
                // Column i moves 4 px right and 2 px down, and row j moves 4 px left and 2 px
                // down. For example, cell i=2, j=1 lands 4 px right of the centre and 6 px below
                // the top. The top is centred from 4 px per row.
                int xx = screenX(screenWidth/2)+(i*8)/2-j*8/2;
                int yy = screenY((screenHeight-4*board.length)/2)+(i*4)/2+j*4/2;
                byte effectIndex = 0;
                if (board[j][i] == 3) {
                    effectIndex = 1;
                } else if (board[j][i] == 0) {
                    effectIndex = 2;
                } else if (board[j][i] == 4 || board[j][i] == 5 || board[j][i] == 6 || board[j][i] == 7) {
                    effectIndex = 12;
                } else if (board[j][i] >= 8 && board[j][i] <= 73) {
                    int tileIndex = board[j][i];
                    // Subtracting 22 once for values 30 and up and again for 52 and up folds all
                    // three ranges onto 8 to 29. For example, 60 becomes 16, which is type 8.
                    if (board[j][i] >= 30) {
                        tileIndex -= 22;
                    }
                    if (board[j][i] >= 52) {
                        tileIndex -= 22;
                    }
                    effectIndex = gridWidths[tileIndex-8];
                }
                if (i == cursorX && j == cursorY) {
                    effectIndex = 13;
                }
                lockMask[53] = effectIndex;
                spriteX[53] = (short)xx;
                spriteY[53] = (short)yy;
                drawSprite(gc, 53);
            }
        }
        //Right button
        lockMask[0] = 4;
        spriteX[0] = (short)(screenX(screenWidth)-18-1);
        spriteY[0] = (short)(screenY(screenHeight)-18-1);
        drawSprite(gc, 0);
    }
    /**
     * Draws the help page: a black screen, drawCells, a frame tiled from 32 px slot-44 sprites,
     * the help text inside it, then scroll arrows and both bottom buttons.
     */
    public void drawMenu2(Graphics gc) {
        gc.setColor(0x000000);
        gc.fillRect(0, 0, screenWidth, screenHeight);
        drawCells(gc);
        // Tiles that fit across: screenWidth/32. For example, a width of 240 gives 7 tiles,
        // centred with (240-224)/2 = 8 px on each side. The height excludes the 20 px button row.
        int w = screenWidth/8/4;
        int xx = (screenWidth - w*32)/2;
        int h = (screenHeight-18-2)/8/4;
        int yy = (screenHeight-18-2-h*32)/2;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Nine-slice frame choice: 0, 2, 6 and 8 for the corners, 1 and 7 for the top and
                // bottom edges, 3 and 5 for the sides, and 4 for the interior.
                int effectIndex = 4;
                if (j == 0 && i == 0) {
                    effectIndex = 0;
                } else if (j == 0 && i > 0 && i < w-1) {
                    effectIndex = 1;
                } else if (j == 0 && i == w-1) {
                    effectIndex = 2;
                } else if (i == 0 && j > 0 && j < h-1) {
                    effectIndex = 3;
                } else if (i == w-1 && j > 0 && j < h-1) {
                    effectIndex = 5;
                } else if (i == 0 && j == h-1) {
                    effectIndex = 6;
                } else if (j == h-1 && i > 0 && i < w-1) {
                    effectIndex = 7;
                } else if (i == w-1 && j == h-1) {
                    effectIndex = 8;
                }
                int xPos = xx+i*32;
                int yPos = yy+j*32;
                lockMask[44] = (byte)effectIndex;
                spriteX[44] = (short)xPos;
                spriteY[44] = (short)yPos;
                drawSprite(gc, 44);
            }
        }
        // Visible line count is ((screenHeight-20)/32*32-30)/(font height+2). For example, a
        // height of 320 with a 16 px font gives (288-30)/18 = 14.
        drawTextLines(gc, helpLines2, ((screenHeight-18-2)/32*32-30)/(font.getHeight()+2), screenX(10+5+xx), screenY(10+5+yy), font.getHeight()+2, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
        //Up button
        if (helpScroll != 0) {
            lockMask[2] = 0;
            spriteX[2] = (short)(screenX(screenWidth/2)-18);
            spriteY[2] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 2);
        }
        //Down button
        if (helpScroll != helpLines2.length-((screenHeight-18-2)/32*32-30)/(font.getHeight()+2) && helpLines2.length > ((screenHeight-18-2)/32*32-30)/(font.getHeight()+2)) {
            lockMask[2] = 1;
            spriteX[2] = (short)screenX(screenWidth/2);
            spriteY[2] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 2);
        }
        //Left button
        lockMask[0] = 1;
        spriteX[0] = (short)screenX(1);
        spriteY[0] = (short)(screenY(screenHeight)-18-1);
        drawSprite(gc, 0);
        //Right button
        lockMask[0] = 4;
        spriteX[0] = (short)(screenX(screenWidth)-18-1);
        spriteY[0] = (short)(screenY(screenHeight)-18-1);
        drawSprite(gc, 0);
    }
}
