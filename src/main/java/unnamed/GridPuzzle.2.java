/*
 * Runs a MIDlet whose screens are driven by the value in moveCount: each screen is a row of
 * visualData made of four-short records, and the record type at offset 2 decides what gets drawn
 * and which keys act. Text comes from a ".lng" resource that loadLanguage reads into fontData, and
 * getString decodes it by id. Key codes are left in cursorPos; processPendingAction consumes them,
 * moves the selection or scroll position, or calls executeCommand, then flags a repaint for
 * render. ensureStarted must run first, since it calls initFields once and then startLevel(1),
 * which starts the timer and animation threads with this instance.
 */
package unnamed;

import ui.ScreenManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Its public fields hold the loaded text table and all the menu, sprite and timing state that the
 * threads created in startLevel receive through this reference.
 */
public class GridPuzzle extends MIDlet {

    public static byte[] menuItemIds = {0, 1, 2, 35, 36, 37, 38, 39, 40, 41, 50};
    public static byte[] tileCodes = {0, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 44};
    public byte menuReset2;
    public byte menuMode;
    public String[] menuLabels;
    public static byte[] digitTiles = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
    public String[] menuTitles;
    public static byte[] tileOrder = {12, 21, 27, 10, 17, 26, 22, 13, 19, 20, 14, 11, 9, 15, 18, 23, 24, 29, 16, 25, 28, 8};
    public static short[][] boardSizes = {{7, 0x0122}, {8, 0x01b8}, {10, 0x0280}, {12, 0x02d0}, {14, 0x0370}};
    /**
     * Indexed by screen id (the moveCount value). Each row is a flat run of four-short records:
     * offset 0 is a string id, offset 1 a command target, and offset 2 the type. Type 0 is the
     * title, 1 to 3 are selectable rows, 4 is description text, 5 acts on fire and 6 acts on the
     * right soft key. Element [1] of a row, the first record's offset 1, picks list mode (0) or
     * scrolling-text mode (1).
     */
    public short[][] visualData;
    /**
     * renderState switches on this value: -1 draws nothing, 0 the menu, 1 the splash, 3 the game
     * or help, 14 the second menu, and any other value the intro. ensureStarted treats -1 as not
     * yet started.
     */
    public int moveCount;
    public boolean showHelp;
    /**
     * Holds the key code of the last press; processPendingAction resets it to 0 so each press is
     * handled once.
     */
    public int cursorPos;
    public Image logoImage;
    public int mColorIndex;
    public int[] colorPalette;
    public static GameController controller;
    /**
     * Byte 0 selects the string encoding (0, 1 or 2). It is followed by little-endian 16-bit words
     * that hold absolute offsets into this same array, then the string bytes.
     */
    public static byte[] fontData;
    /**
     * Selects how loadLanguage picks a file name; 0 turns off text loading, and getString then
     * returns a fixed literal.
     */
    public static byte dataVersion = (byte) 0;
    public static String defaultLanguage = "";
    /**
     * Rows of [language, file name] pairs that loadLanguage searches when dataVersion is 3.
     */
    public static String[][] infoPairs = (String[][]) null;
    private boolean paused;
    public static byte[] settings;
    public Thread animThread;
    public Thread timerThread;
    public int levelIndex;
    public int previousScreen;
    /**
     * Holds the start time in milliseconds set by startLevel; the value -1 keeps the timer thread
     * from starting.
     */
    public long nTimes;
    public boolean running;
    public static Random random = new Random();
    public Image[] images;
    /**
     * One flag per image slot (57 in all). loadImages drops the images of unflagged slots and
     * loads the flagged slots that are still empty.
     */
    public boolean[] mImagesReady;
    /**
     * These three arrays are indexed by sprite id. lockMask holds the frame number, and spriteX
     * and spriteY hold the position that drawSprite adds to the table offsets.
     */
    public byte[] lockMask;
    public short[] spriteX;
    public short[] spriteY;
    public boolean imagesLoaded;
    /**
     * These fields are scratch values rewritten by every drawSprite call. They hold the frame
     * width and height, the frames across and down the sheet, the on-screen position, and the
     * column and row of the current frame.
     */
    public int boardWidth;
    public int boardHeight;
    public int framesPerRow;
    public int colEnd;
    public int boardRows;
    public int boardCols;
    public int bonus;
    public int frameRow;
    public int screenWidth;
    public int screenHeight;
    public Font font;
    public boolean needsRepaint;
    /**
     * drawIntro animates only while this is zero or below, and sets it to a random 30–50 after
     * each cycle.
     */
    public int idleTicks;
    /**
     * hudX and fadeStep are the x and y of intro sprite 38, chosen again after each pass through
     * bounceOffsets.
     */
    public int hudX;
    public int fadeStep;
    public byte introIndex;
    public byte[] bounceOffsets;
    public int selectedMenuItem;
    public int scrollOffset;
    public int dragCount;
    public int listOffsetTop;
    public int listOffsetBottom;
    public int menuOffsetTop;
    public int menuOffsetBottom;
    public String[] menuLabels2;
    /**
     * First visible line of menuLabels2 in scrolling-text mode, clamped by the down and up
     * handlers.
     */
    public int menuScrollY;
    public byte dropFrame;
    public static byte[] angleTable = {3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
    private boolean initialized;

    /**
     * Returns 0 when text is loaded and -1 otherwise. The file name comes from dataVersion: case 1
     * uses the default, case 2 uses lang, and case 3 uses the first infoPairs entry whose key
     * equals lang exactly, falling back to the default.
     */
    private int loadLanguage(String lang) {
        int i = (int) 0;
        try {
            String desiredPair = null;
            boolean searchLanguage = true;
            switch (dataVersion) {
                case 0:
                    i = (int) -1;
                    break;
                case 1:
                    desiredPair = defaultLanguage;
                    break;
                case 2:
                    desiredPair = lang;
                    break;
                case 3:
                    for (int j = 0; j < infoPairs.length && searchLanguage; j++) {
                        if (infoPairs[j][(int) 0].compareTo(lang) == 0) {
                            desiredPair = infoPairs[j][1];
                            searchLanguage = false;
                        }
                    }
                    break;
            }
            if (i == -1) {
                return i;
            }
            if (desiredPair == null) {
                desiredPair = defaultLanguage;
            }
            // The resource path is "/" + name + ".lng". If that file is missing and the name is
            // not the default, the default file is tried once.
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(desiredPair).append(".").append("lng").toString());
            if ((in == null) && (desiredPair.compareTo(defaultLanguage) != 0)) {
                in = getClass().getResourceAsStream(new StringBuffer().append("/").append(defaultLanguage).append(".").append("lng").toString());
            }
            if (in == null) {
                return -1;
            }
            byte[] result = new byte[2];
            in.read(result, 0, 2);
            // Two little-endian bytes give the total length including themselves, so bytes
            // 0x10,0x01 give 272, and 270 bytes are then read into fontData.
            int length = ((result[1] + 256) % 256) << 8 | (result[0] + 256) % 256;
            length -= 2;
            if (length < 0) {
                i = (int) -1;
                return i;
            }
            byte[] dataStr = new byte[length];
            in.read(dataStr);
            fontData = dataStr;
            try {
                in.close();
            } catch (Exception e) {
                i = (int) -1;
                return i;
            }
        } catch (Exception e) {
            return i;
        }
        return i;
    }

    /**
     * A negative code, such as loadLanguage's -1, tears the app down through destroyApp(true);
     * zero or positive codes do nothing.
     */
    public void exitOnError(int errorCode) {
        if (errorCode < 0) {
            destroyApp(true);
        }
    }

    /**
     * String id n takes its start offset from the word at fontData[2n+3..2n+4] and its end offset
     * from the word at [2n+5..2n+6], both little-endian. For example, id 0 reads its start at
     * bytes 3–4 and its end at bytes 5–6. Every decoded string has CR turned into LF, and an
     * encoding byte other than 0–2 yields null.
     */
    public static String getString(int id) {
        String result = null;
        if (dataVersion == (byte) 0) {
            return "BAADFOOD";
        }
        int id2 = id + 1;
        int id3 = id2 * 2;
        // An id below -1 gives a negative index here and returns an empty string instead.
        if ((id3 < 0) || (id3 >= fontData.length)) {
            return "";
        }
        int high2 = (((fontData[id3 + 4]) + 256) % 256) << 8;
        int low2 = (fontData[id3 + 3] + 256) % 256;
        int end2 = high2 | low2;
        int high = (((fontData[id3 + 2]) + 256) % 256) << 8;
        int low = (fontData[id3 + 1] + 256) % 256;
        int bytesInt_M1 = high | low;
        byte[] b = new byte[end2 - bytesInt_M1];
        System.arraycopy(fontData, bytesInt_M1, b, 0, b.length);
        switch (fontData[0]) {
            case (byte) 0:
                // Encoding 0 decodes the bytes with the platform default charset.
                result = new String(b, 0, b.length).replace((char) 0x0D, (char) 0x0A);
                break;
            case (byte) 1:
                // Encoding 1 reads UTF-16 little-endian pairs, so the bytes 0x41,0x00 give 'A'; an
                // odd trailing byte is ignored.
                StringBuffer buffer = new StringBuffer(b.length / 2);
                for (int k = 0; k < b.length - 1; k += 2) {
                    int high3 = (((b[k + 1]) + 256) % 256) << 8;
                    int low3 = (b[k] + 256) % 256;
                    int value2 = high3 | low3;
                    buffer.append((char) value2);
                }

                result = buffer.toString().replace((char) 0x0D, (char) 0x0A);
                break;
            case (byte) 2:
                // Encoding 2 stores modified UTF-8 without its length. A big-endian two-byte
                // length is prepended so readUTF can parse it, for example 0x00,0x05 for a
                // five-byte string; a parse failure leaves the result null.
                byte[] b2 = new byte[b.length + 2];
                b2[0] = (byte) (b.length >>> 8);
                b2[1] = (byte) b.length;
                System.arraycopy(b, 0, b2, 2, b.length);
                try {
                    InputStream reader = new DataInputStream(new ByteArrayInputStream(b2));
                    result = ((DataInputStream) reader).readUTF().replace((char) 0x0D, (char) 0x0A);
                } catch (Exception ex) {
                }
                break;
        }

        return result;
    }

    /**
     * initFields runs only on the first call, while startLevel(1) runs on any call made while
     * moveCount is still -1.
     */
    public void ensureStarted() {
        if (!initialized) {
            initialized = true;
            initFields();
        }
        if (moveCount == -1) {
            startLevel(1);
        }
    }

    public void pauseApp() {
    }

    /**
     * Shuts down the controller first, then clears the current screen through ScreenManager before
     * releasing it.
     */
    public void destroyApp(boolean unconditional) {
        controller.shutdown();
        ScreenManager.setCurrent(Display.getDisplay(this), null);
        ScreenManager.release();
        ScreenManager.release();
    }

    /**
     * Resets the pending key and the menu offsets and records the screen that was current in
     * previousScreen. Every call starts a new GForceThread.
     */
    public void startLevel(int level) {
        running = true;
        levelIndex = level;
        previousScreen = moveCount;
        cursorPos = 0;
        listOffsetTop = 0;
        listOffsetBottom = 15;
        menuOffsetTop = 0;
        menuOffsetBottom = 15;
        // a start time of -1 disables the timer thread
        if (nTimes != -1L) {
            nTimes = System.currentTimeMillis();
            timerThread = new TimerThread(this);
            timerThread.start();
        } else {
            // With the timer off, the menu screen (0) is entered directly.
            moveCount = 0;
        }
        animThread = new GForceThread(this);
        animThread.start();
    }

    /**
     * cursorPos is copied and cleared before anything else, so the switch works on one key code.
     * Both action keys loop over every record of the current screen, so two matching records cause
     * two executeCommand calls.
     */
    public void processPendingAction() {
        int currentAction = cursorPos;
        cursorPos = 0;
        switch (currentAction) {
            case -7: { // right soft key
                int itemId = moveCount;
                if (itemId != 0) {
                    // Each type-6 record first runs its own target when that target is not -1,
                    // then calls executeCommand(-1, -1, true).
                    int objCount2 = ((short[]) visualData[itemId]).length / 4;
                    for (int c = 0; c < objCount2; c++) {
                        switch (((short[]) visualData[itemId])[(c * 4) + 2]) {
                            case 6:
                                if (((short[]) visualData[itemId])[(c * 4) + 1] != -1) {
                                    executeCommand(-1, ((short[]) visualData[itemId])[(c * 4) + 1], false);
                                }
                                executeCommand(-1, -1, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            }
            case -6: // left soft key, fire or '5'
            case -5:
            case 53: {
                int itemId = moveCount;
                // When element [1] of the row is 1 (text mode), fire and '5' are ignored and only
                // the left soft key acts. Screen 0 never acts here.
                if (itemId != 0 && ((((short[]) visualData[itemId])[1] != 1) || ((currentAction != 53) && (currentAction != -5)))) {
                    int objCount3 = ((short[]) visualData[itemId]).length / 4;
                    for (int c = 0; c < objCount3; c++) {
                        switch (((short[]) visualData[itemId])[(c * 4) + 2]) {
                            case 5:
                                // A target of 500 means "the highlighted row". Its type decides
                                // whether that row's target is passed as the first or the second
                                // executeCommand argument. typeOfSelected and indexOfSelected
                                // return -1 in the same cases, so offId is never used as -1.
                                if (((short[]) visualData[itemId])[(c * 4) + 1] == 500) {
                                    int cursorTyp = typeOfSelected(itemId);
                                    int offId = indexOfSelected(itemId);
                                    switch (cursorTyp) {
                                        case 1:
                                            executeCommand(((short[]) visualData[itemId])[(offId * 4) + 1], -1, false);
                                            break;
                                        case 2:
                                        case 3:
                                            executeCommand(-1, ((short[]) visualData[itemId])[(offId * 4) + 1], false);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    executeCommand(-1, ((short[]) visualData[itemId])[(c * 4) + 1], false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            }
            case -2: // down or '8'
            case 56:
                switch (((short[]) visualData[moveCount])[1]) {
                    case 0:
                        menuOffsetTop = 0;
                        menuOffsetBottom = 15;
                        selectedMenuItem++;
                        if (selectedMenuItem > (getOptionsCount(moveCount) - 1)) {
                            selectedMenuItem = getOptionsCount(moveCount) - 1;
                        }

                        // Visible rows are (screenHeight-107)/34. At a height of 320 that is 6, so
                        // with scrollOffset 0, moving to item 6 tests 0+6-1 < 6 and scrolls by
                        // one. With no selectable rows, the clamp above leaves selectedMenuItem at
                        // -1.
                        if (scrollOffset + ((screenHeight - 88 - ((byte) 19)) / 34) - 1 < selectedMenuItem) {
                            scrollOffset++;
                        }

                        break;
                    case 1:
                        // Visible lines are (screenHeight - (54 + fh/2 - 7) - 56) / (fh + 2),
                        // where fh is the font height. At a height of 320 with fh 16 this is
                        // 209/18 = 11, so 20 wrapped lines let menuScrollY reach at most 9. Text
                        // that fits does not scroll.
                        if (menuLabels2.length > ((screenHeight - (54 + (font.getHeight() / 2) - 7) - ((byte) 19) - 18 - 19) / (font.getHeight() + 2))) {
                            menuScrollY++;
                            if (menuScrollY > menuLabels2.length - (screenHeight - (54 + (font.getHeight() / 2) - 7) - ((byte) 19) - 18 - 19) / (font.getHeight() + ((byte) 2))) {
                                menuScrollY = menuLabels2.length - (screenHeight - (54 + (font.getHeight() / 2) - 7) - ((byte) 19) - 18 - 19) / (font.getHeight() + ((byte) 2));
                            }
                        }

                        break;
                    default:
                        break;
                }
                break;
            case -1: // up or '2'
            case 50:
                switch (((short[]) visualData[moveCount])[1]) {
                    case 0:
                        menuOffsetTop = 0;
                        menuOffsetBottom = 15;
                        selectedMenuItem--;
                        if (selectedMenuItem < 0) {
                            selectedMenuItem = 0;
                        }

                        // Moving the selection above the first visible row pulls the list back so
                        // the selection becomes the top row.
                        if (scrollOffset > selectedMenuItem) {
                            scrollOffset = selectedMenuItem;
                        }

                        break;
                    case 1:
                        menuScrollY--;
                        if (menuScrollY < 0) {
                            menuScrollY = 0;
                        }

                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (currentAction != 0) {
            needsRepaint = true; // repaint necessary
        }
    }

    /**
     * Id 2 is computed: 0 if settings[0] or settings[1] is 1, and 1 otherwise. Higher ids shift
     * down by one, so id 3 reads settings[2].
     */
    public int getSetting(int id) {
        int setting = 0;
        if (id == 2) {
            setting = ((((settings[0] == 1) || (settings[1] == 1))) ? 0 : 1);
        } else {
            if (id > 2) {
                id--;
            }
            setting = settings[id];
        }
        return setting;
    }

    /**
     * Counts only record types 1–3, which are the rows that selectedMenuItem ranges over.
     */
    public int getOptionsCount(int itemId) {
        int ret = 0;
        int objCount = ((short[]) visualData[itemId]).length / 4;
        for (int o = 0; o < objCount; o++) {
            switch (((short[]) visualData[itemId])[(o * 4) + 2]) {
                case 1:
                case 2:
                case 3:
                    ret++;
                    break;
            }
        }
        return ret;
    }

    /**
     * Returns the record index of the selectedMenuItem-th selectable record. With types
     * [0,4,1,2,5] and a selection of 1, it returns 3; it returns -1 when the selection is past the
     * last selectable record.
     */
    public int indexOfSelected(int itemId) {
        int cnt = 0;
        int objCount = ((short[]) visualData[itemId]).length / 4;
        for (int k = 0; k < objCount; k++) {
            switch (((short[]) visualData[itemId])[(k * 4) + 2]) {
                case 1:
                case 2:
                case 3:
                    if (cnt == selectedMenuItem) {
                        return k;
                    }

                    cnt++;
                    break;
            }
        }
        return -1;
    }

    /**
     * Walks the records the same way as indexOfSelected but returns the record type, which is 2
     * for the example there.
     */
    public int typeOfSelected(int itemId) {
        int cnt = 0;
        int objCount = ((short[]) visualData[itemId]).length / 4;
        for (int k = 0; k < objCount; k++) {
            short type = ((short[]) visualData[itemId])[(k * 4) + 2];
            switch (type) {
                case 1:
                case 2:
                case 3:
                    if (cnt == selectedMenuItem) {
                        return type;
                    }

                    cnt++;
                    break;
            }
        }
        return -1;
    }

    /**
     * Joins the strings of all type-4 records whose id is 0 or more, with a blank line between
     * them, and trims the result.
     */
    public String getDescription(int itemId) {
        String s = "";
        int objCount = ((short[]) visualData[itemId]).length / 4;
        for (int k = 0; k < objCount; k++) {
            short type = ((short[]) visualData[itemId])[(k * 4) + 2];
            switch (type) {
                case 4:
                    if (((short[]) visualData[itemId])[(k * 4) + 0] > -1) {
                        if (s.equals("") == false) {
                            s += "\n\n";
                        }

                        s += getString(((short[]) visualData[itemId])[(k * 4) + 0]);
                    }
                    break;
            }
        }
        return s.trim();
    }

    public void setWrappedText(String text) {
        // The 20-pixel reduction leaves a margin. The wrapped lines feed the scrolling-text mode
        // handled in processPendingAction.
        menuLabels2 = wrapText(text, font, screenWidth - ((byte) 20), 0);
    }

    /**
     * Both bounds are inclusive and swapped when reversed, so (30, 50) gives d = 21 and a result
     * from 30 to 50.
     */
    public static int randomInt(int a, int b) {
        int swap;
        if (b < a) {
            swap = a;
            a = b;
            b = swap;
        }
        int d = Math.abs(b - a + 1);
        return ((d == 0) ? 0 : a + (Math.abs(random.nextInt()) % d));
    }

    /**
     * The three bytes of "/f" are passed to Font.getFont as face, style and size. Adding 256 and
     * taking mod 256 turns a read of -1 at end of stream into 255. A missing resource throws and
     * lands in the catch, which falls back to the default font.
     */
    public void loadFont() {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/f");
            int red = (in.read() + 256) % 256;
            int green = (in.read() + 256) % 256;
            int blue = (in.read() + 256) % 256;
            if ((red == 0xFF) && (green == 0xFF) && (blue == 0xFF)) {
                font = Font.getDefaultFont();
            } else {
                font = Font.getFont(red, green, blue);
            }

        } catch (Exception e) {
            font = Font.getDefaultFont();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * The first pass clears unflagged slots and finds the last flagged slot still empty, so the
     * second pass can stop there. Slot numbers are padded to three digits, so slot 7 loads
     * "/i007.png" and slot 42 loads "/i042.png". A failed load leaves the slot null, which
     * drawSprite skips. imagesLoaded is set even after failures, and later calls then return at
     * once.
     */
    public void loadImages() {
        if (imagesLoaded == true) {
            return;
        }
        int highest = -1; // find highest index to load
        for (int i = 0; i < 57; i++) {
            if (mImagesReady[i] == false) {
                images[i] = null;
            } else if (images[i] == null) {
                highest = i;
            }
        }
        if (highest >= 0) // only if data required
        {
            for (int i = 0; i <= highest; i++) {
                if (mImagesReady[i] == true && images[i] == null) // required, but not loaded -> load it
                {
                    try {
                        String append = "/";
                        if (i < 0x0a) {
                            append = (new StringBuffer().append(("/")).append(("i00"))).toString();
                        } else if (i < 0x64) {
                            append = (new StringBuffer().append(("/")).append(("i0"))).toString();
                        }
                        String s = (new StringBuffer().append(append).append((i)).append((".png"))).toString();
                        Image img = Image.createImage(s);
                        images[i] = img;
                    } catch (Exception ex) {

                    }


                }
            }
        }
        imagesLoaded = true;
    }

    /**
     * Marks all 57 slots as required before loading. loadImages returns early once imagesLoaded is
     * true, so this only loads while that flag is still false.
     */
    public void onDataLoaded(byte[] data) {
        for (int i = 0; i < 57; i++) {
            mImagesReady[i] = true;
        }
        loadImages();
    }

    public void drawSprite(Graphics g, int spriteId) {
        // levelTable holds seven shorts per sprite: the image slot, sheet width, sheet height,
        // frame width, frame height, and x and y offsets.
        int imgId = levelTable[(spriteId * 7) + 0];
        if (images[imgId] == null) { // image not available -> exit
            return;
        }

        int fstart = 0;
        boardWidth = levelTable[(spriteId * 7) + 3];
        boardHeight = levelTable[(spriteId * 7) + 4];
        framesPerRow = levelTable[(spriteId * 7) + 1] / boardWidth;
        colEnd = levelTable[(spriteId * 7) + 2] / boardHeight;
        boardRows = spriteX[spriteId] + levelTable[(spriteId * 7) + 5];
        boardCols = spriteY[spriteId] + levelTable[(spriteId * 7) + 6];
        fstart = lockMask[spriteId];
        // The frame number is split into a column and a row of the sheet. For a 96×32 sheet with
        // 32×32 frames, there are 3 frames per row and 1 row, so frame 4 is column 1, row 0.
        bonus = fstart % framesPerRow;
        frameRow = (fstart / framesPerRow) % colEnd;

        // clip to a single frame, kept inside the screen
        g.setClip(((boardRows > screenX(0)) ? boardRows : screenX(0)), ((boardCols > screenY(0)) ? boardCols : screenY(0)), ((boardRows > screenX(0)) ? boardWidth : boardWidth - (screenX(0) - boardRows)), ((boardCols > screenY(0)) ? boardHeight : boardHeight - (screenY(0) - boardCols)));
        g.setClip(((int) (g.getClipX())), ((int) (g.getClipY())), (((g.getClipX() + g.getClipWidth()) > screenX(screenWidth)) ? (screenX(screenWidth) - g.getClipX()) : g.getClipWidth()), (((g.getClipY() + g.getClipHeight()) > screenY(screenHeight)) ? (screenY(screenHeight) - g.getClipY()) : g.getClipHeight()));
        // The whole sheet is shifted left and up by the frame's column and row, so only the chosen
        // frame falls inside the clip. The full-screen clip is then restored for later drawing.
        g.drawImage(images[imgId], boardRows - (bonus * boardWidth), boardCols - (frameRow * boardHeight), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void render(Graphics g) {
        g.setFont(font);
        // Only the menu and splash screens redraw on every call. Other screens redraw when
        // flagged, while idleTicks is zero or below, or while dropFrame has not passed the 21
        // entries of angleTable.
        if (needsRepaint || (moveCount == 0) || (moveCount == 1)
                || (idleTicks <= 0) || (dropFrame <= angleTable.length)) {
            needsRepaint = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            renderState(g);
        }
    }

    /**
     * Adds an offset of 0, so coordinates pass through unchanged; screenY does the same for y.
     */
    public int screenX(int x) {
        int nx = x + 0;
        return nx;
    }

    public int screenY(int y) {

        int a = y + 0;
        return a;
    }

    private void renderState(Graphics g) {
        switch (moveCount) {
            case -1:
                break;
            case 0:
                drawMenu(g);
                break;
            case 1:
                drawSplash(g, colorPalette[mColorIndex]);
                break;
            case 3:
                if (showHelp) {
                    drawHelp(g);
                } else {
                    drawGame(g);
                }
                break;
            case 14:
                drawMenu2(g);
                break;
            default:
                drawIntro(g);
                break;
        }
    }

    public void drawSplash(Graphics g, int bgcolor) {
        g.setColor(bgcolor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (logoImage != null) {
            g.drawImage(logoImage, screenX(screenWidth / 2), screenY(screenHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * When all three colours match, the cheaper single-colour outline is drawn; otherwise the
     * banded version is used.
     */
    public void drawStringWithBorder(Graphics gr, String s, int x, int y, int color1, int color2, int color3, int borderColor, int justify) {
        if ((color1 == color2) && (color1 == color3)) {
            drawOutlinedString(gr, s, x, y, color1, borderColor, justify);
        } else {
            drawTwoToneString(gr, s, x, y, color1, color2, color3, borderColor, justify);
        }

    }

    // draws the outlined string, then recolours its middle and lower thirds
    public void drawTwoToneString(Graphics gr, String s, int x, int y, int color1, int color2, int color3, int borderColor, int justify) {
        // The clip width is kept one pixel short, and the original clip is restored with +1 at the
        // end.
        int cx = gr.getClipX();
        int cy = gr.getClipY();
        int cw = gr.getClipWidth() - 1;
        int ch = gr.getClipHeight();
        int cx2 = x;
        int y2 = y;
        int cw2 = (font.stringWidth(s) > cw) ? cw : font.stringWidth(s);
        // The band drawn in color2 starts at y and is one third of the font height tall, plus one
        // pixel. The color3 band starts two thirds down. With a font height of 18 these bands are
        // y..y+6 and y+12..y+17, and the middle stays color1.
        int ch2 = font.getHeight() / 3;
        if (cx2 < cx) {
            cx2 = cx;
            cw2 = cw;
        } else if (cx2 > (cx + cw)) {
            cx2 = cx + cw;
            cw2 = cw - (cx - cx2);
        }
        // These checks trim the color2 band so it stays inside the clip that was current on entry.
        if (y2 < cy) {
            ch2 -= cy - y2;
            y2 = cy;
        } else if (y2 >= (cy + ch - ch2) && y2 <= cy + ch) {
            ch2 = cy + ch - y2 - 1;
        } else if (y2 > (cy + ch)) {
            y2 = cy + ch;
            ch2 = 0;
        }
        drawOutlinedString(gr, s, x, y, color1, borderColor, justify);
        gr.setColor(color2);
        gr.setClip(cx2, y2, cw2, ch2 + 1);
        gr.drawString(s, x, y, justify);
        int ch3 = font.getHeight() / 3;
        int y3 = y + ch3 * 2;
        if (y3 < cy) {
            ch3 -= cy - y3;
            y3 = cy;
        } else if (y3 >= (cy + ch - ch3) && y3 <= cy + ch) {
            ch3 = cy + ch - y3;
        } else if (y3 > (cy + ch)) {
            y3 = cy + ch;
            ch3 = 0;
        }
        gr.setColor(color3);
        gr.setClip(cx2, y3, cw2, ch3);
        gr.drawString(s, x, y, justify);
        gr.setClip(cx, cy, cw + 1, ch);
    }

    public void drawOutlinedString(Graphics gr, String s, int x, int y, int color1, int borderColor, int justify) {
        // The border comes from eight copies offset by one pixel around (x, y); the text is then
        // drawn on top in color1.
        gr.setColor(borderColor);
        gr.drawString(s, x - 1, y - 1, justify);
        gr.drawString(s, x, y - 1, justify);
        gr.drawString(s, x + 1, y - 1, justify);
        gr.drawString(s, x + 1, y, justify);
        gr.drawString(s, x + 1, y + 1, justify);
        gr.drawString(s, x, y + 1, justify);
        gr.drawString(s, x - 1, y + 1, justify);
        gr.drawString(s, x - 1, y, justify);
        gr.setColor(color1);
        gr.drawString(s, x, y, justify);
    }

    public void drawIntro(Graphics g) {
        // Sprite 38 only advances while idleTicks is zero or below. It steps through bounceOffsets
        // and wraps before reaching the last entry.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (idleTicks <= 0) {
            lockMask[38] = bounceOffsets[introIndex];
            spriteX[38] = (short) hudX;
            spriteY[38] = (short) fadeStep;
            drawSprite(g, 38);
            introIndex++;
            if (introIndex >= (bounceOffsets.length - 1)) {
                introIndex = 0;
                // pick a new position that keeps clear of the screen centre
                hudX = randomInt(screenX(0), (screenX(screenWidth - 29)));
                // The sprite is 29 pixels wide and its middle is at hudX+14. Positions overlapping
                // the 42-pixel band on either side of the centre are pushed out. At a width of
                // 240, hudX 100 becomes 49, and hudX 110 becomes 162.
                if ((hudX + 14 < screenX(screenWidth / 2)) && (hudX + 29) > (screenX(screenWidth / 2) - 42)) {
                    hudX = (screenX(screenWidth / 2) - 42) - 29;
                } else if ((hudX + 14 >= screenX(screenWidth / 2)) && hudX < (screenX(screenWidth / 2) + 42)) {
                    hudX = (screenX(screenWidth / 2) + 42);
                }

                // The new y is random from 0 to 25. The next pass waits 30–50 ticks, and the flag
                // forces a repaint.
                fadeStep = randomInt(screenY(0), screenX(25));

                idleTicks = randomInt(30, 50);
                needsRepaint = true;
            }

        }

        // Sprite 1 is drawn with frame 0 at the top centre on every intro frame, and the screen's
        // records are drawn after it.
        lockMask[1] = 0;
        spriteX[1] = (short) screenX(screenWidth / 2);
        spriteY[1] = (short) screenY(0);
        drawSprite(g, 1);
        drawLevel(g, moveCount);
    }

    /**
     * Type-0 records draw the title, types 1–3 draw rows with their record index, and 5–6 draw
     * icons. The description for type 4 is drawn once however many type-4 records there are.
     * dragCount starts from zero on each pass, and the arrows are drawn last, over everything
     * else.
     */
    public void drawLevel(Graphics g, int irow) {

        int objCount = ((short[]) visualData[irow]).length / 4;

        dragCount = 0;
        boolean menuShown = false;
        for (int k = 0; k < objCount; k++) {
            short type = ((short[]) visualData[irow])[(k * 4) + 2];
            switch (type) {
                case 0:
                    drawTitle(g, irow);
                    break;
                case 1:
                case 2:
                case 3:
                    drawRow(g, irow, k);
                    break;
                case 4:
                    if (!menuShown) {
                        drawDescription(g);
                        menuShown = true;
                    }
                    break;
                case 5:
                case 6:
                    drawIcon(g, irow, k);
                    break;
            }

        }

        drawArrows(g, irow);
    }
}
