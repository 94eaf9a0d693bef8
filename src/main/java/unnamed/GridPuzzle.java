/*
 * A MIDlet that holds the game's static lookup tables and its shared runtime state, plus helpers
 * for saving, text layout and startup data. The storage helpers all address a record store named
 * "BS" followed by the slot number and keep the payload in record 1. saveSlot creates the store on
 * demand, loadSlot reads it back, and deleteSlot removes the store entirely, with lastStoreStatus
 * reporting the outcome of the last load or save. wrapText breaks a string into lines that fit a
 * pixel width for a given Font, and textWidth sums character widths. loadDescriptor fills the
 * static dataVersion, defaultLanguage and infoPairs fields from the /ldf resource.
 */
package unnamed;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Almost all state lives in public fields, so code outside this class reads and changes it
 * directly without accessors.
 */
public class GridPuzzle extends MIDlet {
    // Seven values per entry: id followed by six size and offset values
    public static short[] levelTable = {0, 126, 18, 18, 18, 0, 0, 1, 85, 88, 85, 88, -42, 0, 2, 18, 36, 18, 18, 0, 0, 3, 34,
            108, 34, 27, 0, -9, 4, 34, 72, 34, 18, 0, 0, 5, 33, 152, 33, 38, 1, -20, 6, 34, 72, 34, 18, 0, 0, 7, 34, 72,
            34, 18, 0, 0, 8, 68, 50, 34, 25, 0, -9, 9, 576, 20, 36, 20, -1, 0, 10, 170, 29, 34, 29, 0, -11, 11, 106, 79,
            106, 79, -36, -61, 12, 74, 65, 74, 65, -22, -46, 13, 76, 54, 76, 54, -17, -36, 14, 72, 38, 72, 38, -17, -20,
            15, 73, 51, 73, 51, -17, -32, 16, 70, 56, 70, 56, -15, -38, 17, 73, 59, 73, 59, -17, -40, 18, 73, 54, 73,
            54, -17, -35, 19, 73, 47, 73, 47, -17, -28, 20, 34, 40, 34, 40, 0, -22, 21, 75, 44, 75, 44, -17, -25, 22,
            70, 49, 70, 49, -18, -31, 23, 75, 44, 75, 44, -17, -25, 24, 73, 51, 73, 51, -17, -32, 25, 34, 27, 34, 27, 0,
            -9, 26, 34, 38, 34, 38, 0, -16, 27, 73, 51, 73, 51, -17, -32, 28, 70, 48, 70, 48, -18, -30, 29, 106, 77,
            106, 77, -37, -59, 30, 106, 67, 106, 67, -36, -49, 31, 106, 83, 106, 83, -36, -65, 32, 70, 72, 70, 72, -18,
            -54, 33, 192, 8, 16, 8, -8, 0, 34, 16, 12, 8, 12, 0, 0, 35, 31, 37, 31, 37, 0, -1, 36, 16, 34, 16, 34, 0, 0,
            37, 31, 37, 31, 37, 0, -1, 38, 87, 29, 29, 29, 0, 0, 39, 31, 37, 31, 37, 0, -1, 40, 16, 34, 16, 34, 0, 0,
            41, 31, 37, 31, 37, 0, -1, 42, 46, 24, 23, 24, 0, 0, 43, 12, 6, 6, 6, 0, 0, 44, 96, 96, 32, 32, 0, 0, 45,
            140, 62, 140, 62, 0, 0, 46, 140, 62, 140, 62, 0, 0, 47, 140, 62, 140, 62, 0, 0, 48, 140, 62, 140, 62, 0, 0,
            49, 140, 62, 140, 62, 0, 0, 50, 24, 12, 12, 12, -6, -7, 51, 40, 12, 10, 12, 0, 0, 52, 14, 14, 14, 14, 0, 0,
            53, 112, 4, 8, 4, -4, 0, 54, 48, 30, 48, 30, -7, -6, 55, 164, 14, 41, 14, 0, 0, 56, 14, 14, 14, 14, 0, 0};
    public static byte[] menuItemIds = {0,1,2,35,36,37,38,39,40,41,50};

    public static byte[] tileCodes = {0,2,3,4,5,6,7,8,10,11,12,13,14,15,16,17
    ,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,44
    };
	public static byte[] tileCodesC = {0,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17
    ,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,44
    ,33,34,42,43,45,46,47,48,49,51,52,53,54,55,56
    };

    public byte levelIndex;
    public byte difficulty;
    public byte bonusCount;
    /**
     * Ten rows of five values each. Every value is at most 100 and fits a signed byte, so the
     * casts leave the numbers unchanged. The first column falls from 80 in row 0 to 16 in row 9.
     */
    public static byte[][] difficultyParams = { { (byte)80, (byte)24, (byte)30, (byte)75, (byte)100 },
            { (byte)60, (byte)24, (byte)30, (byte)75, (byte)100 }, { (byte)50, (byte)24, (byte)30,
            (byte)75, (byte)100 }, { (byte)30, (byte)22, (byte)28, (byte)75, (byte)80 },
            { (byte)26, (byte)20, (byte)26, (byte)75, (byte)85 }, { (byte)24, (byte)18, (byte)24, (byte)75,
            (byte)90 }, { (byte)22, (byte)16, (byte)22, (byte)80, (byte)95 },
            { (byte)20, (byte)14, (byte)20, (byte)85, (byte)100 },
            { (byte)18, (byte)12, (byte)18, (byte)90, (byte)100 },
            { (byte)16, (byte)10, (byte)16, (byte)95, (byte)100 } };

    /**
     * Fifty-four rows of differing length. The first row holds only -1, and every other row is a
     * sequence of the digits 0 to 3.
     */
    public static byte[][] pathShapes = { { (byte)-1 }, { (byte)0 }, { (byte)0, (byte)0 }, { (byte)0, (byte)0, (byte)0 },
            { (byte)0, (byte)1 }, { (byte)1 }, { (byte)1, (byte)0 }, { (byte)1, (byte)0, (byte)0 },
            { (byte)1, (byte)0, (byte)0, (byte)0 }, { (byte)0, (byte)2 }, { (byte)2 }, { (byte)2, (byte)0 },
            { (byte)2, (byte)0, (byte)0 }, { (byte)2, (byte)0, (byte)0, (byte)0 }, { (byte)2, (byte)0, (byte)1 },
            { (byte)2, (byte)1 }, { (byte)2, (byte)1, (byte)0 }, { (byte)2, (byte)1, (byte)0, (byte)0 },
            { (byte)2, (byte)1, (byte)0, (byte)0, (byte)0 }, { (byte)2, (byte)0, (byte)2 }, { (byte)2, (byte)2 },
            { (byte)2, (byte)2, (byte)0 }, { (byte)2, (byte)2, (byte)0, (byte)0 }, { (byte)2, (byte)2, (byte)0, (byte)0,
            (byte)0 }, { (byte)2, (byte)2, (byte)0, (byte)1 }, { (byte)2, (byte)2, (byte)1 },
            { (byte)2, (byte)2, (byte)1, (byte)0 }, { (byte)2, (byte)2, (byte)1, (byte)0, (byte)0 },
            { (byte)2, (byte)2, (byte)1, (byte)0, (byte)0, (byte)0 }, { (byte)2, (byte)2, (byte)0, (byte)2 },
            { (byte)2, (byte)2, (byte)2 }, { (byte)2, (byte)2, (byte)2, (byte)0 },
            { (byte)2, (byte)2, (byte)2, (byte)0, (byte)0 }, { (byte)2, (byte)2, (byte)2, (byte)0, (byte)0,
            (byte)0 }, { (byte)2, (byte)2, (byte)2, (byte)0, (byte)1 }, { (byte)2, (byte)2, (byte)2, (byte)1 },
            { (byte)2, (byte)2, (byte)2, (byte)1, (byte)0 }, { (byte)2, (byte)2, (byte)2, (byte)1, (byte)0,
            (byte)0 }, { (byte)2, (byte)2, (byte)2, (byte)1, (byte)0, (byte)0, (byte)0 },
            { (byte)2, (byte)2, (byte)2, (byte)0, (byte)2 }, { (byte)2, (byte)3 }, { (byte)2, (byte)3, (byte)0 },
            { (byte)2, (byte)3, (byte)0, (byte)0 }, { (byte)2, (byte)3, (byte)0, (byte)0, (byte)0 },
            { (byte)2, (byte)3, (byte)0, (byte)1 }, { (byte)2, (byte)3, (byte)1 }, { (byte)2, (byte)3, (byte)1,
            (byte)0 }, { (byte)2, (byte)3, (byte)1, (byte)0, (byte)0 }, { (byte)2, (byte)3, (byte)1, (byte)0, (byte)0,
            (byte)0 }, { (byte)2, (byte)3, (byte)0, (byte)2 }, { (byte)3 }, { (byte)3, (byte)0 },
            { (byte)3, (byte)0, (byte)0 }, { (byte)3, (byte)0, (byte)0, (byte)0 } };
    public String[] levelNames;
    /**
     * Ten consecutive codes, so digit d maps to 0x27 + d; for example, digit 5 gives 0x2c.
     */
    public static byte[] digitTiles = {0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f, 0x30};
    public static byte[] keyMap = {3,4,5,6,7,7,8,8,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1
    ,-1,-1,-1,-1,-1,-1,11,12,13,27,14,15,17,16,19,18,21,20,23,22,24,26,25,28,29,30,31,32
    ,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10
    };

    public String[] hintTexts;
    /**
     * A permutation of the ids 8 to 29, each used once, which are the same ids found in the first
     * column of stageInfo. It has 22 entries, the same count as gridWidths and stageInfo.
     */
    public static byte[] tileOrder = {0x0c,0x15,0x1b,0x0a,0x11,0x1a,0x16,0x0d,0x13,0x14,0x0e,0x0b,0x09,0x0f,0x12,0x17,0x18,0x1d,0x10,0x19,0x1c,0x08};

    /**
     * Widths rise from 3 to 11 across the first seventeen entries, and the last five are 3 again.
     */
    public static byte[] gridWidths = {(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x06,(byte)0x07,(byte)0x07,(byte)0x08,(byte)0x08,(byte)0x09,(byte)0x09,(byte)0x0a,(byte)0x0b,(byte)0x0b,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03};
    public String[] helpLines;
    public static byte[] creditKeys = {0x38,0x43,0x49,0x47,0x46,0x48,0x4a,0x4b,0x4c,0x4d,0x4e,0x4f,0x39,0x3a,0x3b,0x3c,0x3d,0x3e,0x3f,0x40,0x41,0x42,0x45,0x44};
	public String[] hintLines;

    /**
     * Five entries, matching the five rows of groupMembers and levelTargets.
     */
    public static short[] bonusKeys = {0x9f,0xa0,0xa1,0xa2,0xa3};

    public static byte[][] groupMembers = { { (byte)12, (byte)13, (byte)22, (byte)10 },
        { (byte)14, (byte)15, (byte)16, (byte)17, (byte)10 }, { (byte)18, (byte)19, (byte)20, (byte)21, (byte)10, (byte)8,
            (byte)9, (byte)11 }, { (byte)23, (byte)24, (byte)10, (byte)8, (byte)9, (byte)11, (byte)25, (byte)27 },
        { (byte)8, (byte)9, (byte)11, (byte)11, (byte)26, (byte)29, (byte)28 } };
    /**
     * Five pairs. The first value rises from 7 to 14 and the second from 290 to 880.
     */
    public static short[][] levelTargets = {{7, 290}, {8, 440}, {10, 640}, {12, 720}, {14, 880}};
    /**
     * Rows of four values, with the first value running from 8 to 29 in order. The second value is
     * either another id from that same range or -1, which appears only in the row for id 11.
     */
    public static short[][] stageInfo = {{8,9,90,30}
,{9,11,60,25}
,{10,9,40,30}
,{11,-1,50,0}
,{12,10,60,20}
,{13,10,60,20}
,{14,15,80,30}
,{15,10,60,20}
,{16,17,70,40}
,{17,10,80,20}
,{18,19,70,15}
,{19,10,30,20}
,{20,21,70,30}
,{21,10,60,20}
,{22,10,70,20}
,{23,24,20,15}
,{24,10,30,20}
,{25,11,120,25}
,{26,11,210,25}
,{27,11,140,25}
,{28,11,170,25}
,{29,28,80,65}};

    /**
     * Twenty-two rectangular templates. (byte)0xff is stored as -1 and fills the unused cells.
     * Template k uses only -1 and the codes k+8, k+30 and k+52, and k+30 appears exactly once; for
     * example, template 17 holds 25, 47 and 69. Some templates omit k+8 or k+52.
     */
    public static byte[][][] shapeTemplates = {{{(byte)8,(byte)8,(byte)8},
		{(byte)8,(byte)8,(byte)8},
		{(byte)8,(byte)8,(byte)30}},
		{{(byte)9,(byte)9,(byte)0xff},
		{(byte)9,(byte)31,(byte)53},
		{(byte)0xff,(byte)53,(byte)0xff}},
		{{(byte)10,(byte)10},
		{(byte)10,(byte)32}},
		{{(byte)11,(byte)11,(byte)55},
		{(byte)11,(byte)33,(byte)0xff}},
		{{(byte)12,(byte)12,(byte)56},
		{(byte)12,(byte)34,(byte)0xff}},
		{{(byte)13,(byte)13,(byte)0xff},
		{(byte)13,(byte)35,(byte)57}},
		{{(byte)14,(byte)14,(byte)58},
		{(byte)14,(byte)36,(byte)58}},
		{{(byte)15,(byte)15,(byte)0xff},
		{(byte)15,(byte)37,(byte)59},
		{(byte)59,(byte)0xff,(byte)0xff}},
		{{(byte)16,(byte)16,(byte)60},
		{(byte)16,(byte)38,(byte)60},
		{(byte)60,(byte)0xff,(byte)0xff}},
		{{(byte)17,(byte)17,(byte)61},
		{(byte)17,(byte)39,(byte)61},
		{(byte)61,(byte)61,(byte)0xff}},
		{{(byte)18,(byte)18,(byte)62},
		{(byte)18,(byte)40,(byte)0xff},
		{(byte)62,(byte)62,(byte)0xff}},
		{{(byte)41,(byte)63},
		{(byte)63,(byte)0xff}},
		{{(byte)20,(byte)20,(byte)0xff},
		{(byte)20,(byte)42,(byte)64},
		{(byte)64,(byte)64,(byte)0xff}},
		{{(byte)21,(byte)21,(byte)65},
		{(byte)21,(byte)43,(byte)0xff},
		{(byte)65,(byte)0xff,(byte)0xff}},
		{{(byte)22,(byte)22,(byte)66},
		{(byte)22,(byte)44,(byte)66},
		{(byte)0xff,(byte)66,(byte)0xff}},
		{{(byte)45,(byte)67}},
		{{(byte)68}, { (byte)46}, {(byte)68}},
		{{(byte)0xff,(byte)69,(byte)69,(byte)0xff},
		{(byte)69,(byte)25,(byte)25,(byte)69},
		{(byte)69,(byte)25,(byte)47,(byte)69},
		{(byte)0xff,(byte)69,(byte)69,(byte)0xff}},
		{{(byte)0xff,(byte)70,(byte)70,(byte)70,(byte)0xff},
		{(byte)70,(byte)26,(byte)26,(byte)26,(byte)70},
		{(byte)70,(byte)26,(byte)26,(byte)26,(byte)70},
		{(byte)70,(byte)26,(byte)26,(byte)48,(byte)70},
		{(byte)0xff,(byte)70,(byte)70,(byte)70,(byte)0xff}},
		{{(byte)71,(byte)71,(byte)0xff,(byte)0xff},
		{(byte)27,(byte)27,(byte)27,(byte)0xff},
		{(byte)27,(byte)27,(byte)27,(byte)71},
		{(byte)27,(byte)27,(byte)49,(byte)0xff},
		{(byte)71,(byte)71,(byte)0xff,(byte)0xff}},
		{{(byte)0xff,(byte)72,(byte)0xff,(byte)72,(byte)0xff},
		{(byte)72,(byte)28,(byte)28,(byte)28,(byte)72},
		{(byte)0xff,(byte)28,(byte)28,(byte)28,(byte)0xff},
		{(byte)72,(byte)28,(byte)28,(byte)50,(byte)72},
		{(byte)0xff,(byte)72,(byte)0xff,(byte)72,(byte)0xff}},
		{{(byte)0xff,(byte)73,(byte)0xff,(byte)0xff},
		{(byte)0xff,(byte)29,(byte)29,(byte)73},
		{(byte)73,(byte)29,(byte)51,(byte)0xff},
		{(byte)0xff,(byte)0xff,(byte)73,(byte)0xff}}};

    public short[][] cellData;
    /**
     * Twenty-one entries that are symmetric about the middle, so index i and index 20 - i hold the
     * same value. The value drops by one every three entries, reaching 0 at indices 9 to 11; for
     * example, index 4 and index 16 both give 2.
     */
    public static byte[] angleTable = {3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};

    public GameCanvas gameCanvas;
    public Thread gameThread;
    public int moveCount;
    public int elapsedMs;
    public boolean paused;
    public boolean finished;
    public boolean needsRefresh;
    public int cursorPos;
    public Image logoImage;
    public int bestScore3;
    public int colorIndex;
    public String[] imageNames;
    public int[] colorPalette;
    public static SoundPlayer controller;
    public static byte[] fontData;
    /**
     * Stays 0 until loadDescriptor reads the version byte from /ldf.
     */
    public static byte dataVersion = 0;
    public static String defaultLanguage = "";
    /**
     * Stays null unless the descriptor reports version 3.
     */
    public static String[][] infoPairs = (String[][]) null;
    private Vector effects;
    private Vector historyStack;
    private boolean busy;
    public static byte[] settings;
    public static byte[] palette;
    // Result code of the most recent storage operation: 0 success, -1 failure, -2 no room or store missing
    public int lastStoreStatus;
    // Delimiter characters used for word wrapping
    private static char[] wordBreaks = {'\n',' ',',','?','-',':',';','/','.','"','!'};

    public Thread animThread;
    public Thread inputThread;
    public int cursorCol;
    public int cursorRow;
    public long startTime;
    public boolean hasMusic;
    /**
     * A single generator shared by every user of this class.
     */
    public static Random random = new Random();
    public Image[] images;
    public boolean[] imageLoaded;
    public byte[] lockMask;
    public short[] spriteX;
    public short[] spriteY;
    public boolean gameOver;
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
    public int idleTicks;
    public int hudX;
    public int fadeStep;
    public byte introIndex;
    public byte[] bounceOffsets;
    public int cursor;
    public int dragTicks;
    public int hintSlot;
    public int flashTicks;
    public int dragCount;
    public int endY;
    public int boardLeft;
    public int boardTop;
    public int columnLow;
    public int bestScore;
    public int columnHigh;
    public int animFrame;
    public byte[] blinkPattern;
    public String[] helpLines2;
    public int helpScroll;
    public int misses;
    public int combo;
    public byte[][] activeBlock;
    public int activeShape;
    public byte blockLeft;
    public byte blockTop;
    public byte blockRight;
    public byte blockBottom;
    public byte dropFrame;
    public int rowCount;
    public boolean animating;
    public String[] errorLines;
    public int menuWidth;
    public int menuHeight;
    public int colIndex;
    public int errPosX;
    public int margin;
    public int gridRight;
    public int dialogSprite;
    public String[] menuLines;
    public int comboCount;
    public int fadeTarget;
    public int bounceFrame;
    public int bounceOffset;
    public int bounceSpeed;
    public int bounceStep;
    public String[] buttonLabels;
    public String[] aboutLines;
    public byte[][] board;
    public byte[][] boardMeta;
    public byte[] placedPieces;
    public byte[] collected;
    public int bonusMoves;
    public int historyIndex;
    public int targetScore;
    public byte difficulty2;
    public int hintCount;
    public int boardIndex;
    public byte[][] pieceShape;
    public int rotation;
    public int cursorX;
    public int cursorY;
    public boolean firstLaunch;
    public boolean autoTracking;
    public int score;
    public int bestScore2;
    public short bestTime;
    public short bestLevel;
    public int levelTime;
    public int nextY;
    public int nextLevel;
    public int dragOffset;
    public int currentScore;
    public boolean confirmQuit;
    public boolean atStart;
    public String diagFlagA;
    public String diagFlagB;
    public String diagFlagC;
    public String labelSave;
    public String labelLoad;
    public String errorText;
    public String label;
    public String hintText;
    public String creditsText;
    public String congratsText;
    public String labelScore;
    public String[] labelTips;
    public String[] labelOptions;
    public String[] helpTexts;
    public String bottomText;
    public boolean autoPlay;
    public boolean complete;
    public int cooldown;
    /**
     * Three rows with 6, 7 and 5 entries.
     */
    public static byte[][] sequenceTable = {{8, 7, 2, 5, 2, 6}, {4, 2, 3, 7, 4, 2, 6}, {8, 4, 8, 8, 7}};
    public byte[] keyBuffer;
    public boolean showGrid;
    public boolean helpScrolled;
    public boolean overlayShown;
    public boolean keyHeld;
    private boolean initialized;

    /**
     * Reports whether store "BS" + id already exists, so id 3 checks "BS3". Opening with the
     * create flag false makes a missing store throw, and any exception gives false. A successful
     * open returns true even if the close that follows fails.
     */
    private boolean hasRecordStore(int id) {
        RecordStore storage;
        try {
            storage = RecordStore.openRecordStore(new StringBuffer().append("BS").append(id).toString(), false);
        } catch (Exception e) {
            return false;
        }
        if (storage != null) {
            try {
                storage.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * Returns quietly when the store is absent, and swallows every error.
     */
    private void deleteSlot(int id) {
        if (!hasRecordStore(id)) {
            return;
        }
        try {
            RecordStore storage = RecordStore.openRecordStore(new StringBuffer().append("BS").append(id).toString(), false);
            // Record 1 is removed only when it is the store's single record.
            if (storage.getNumRecords() == 1) {
                storage.deleteRecord(1);
            }
            // The store must be closed before deleteRecordStore, because MIDP refuses to delete a
            // store that this MIDlet still has open.
            storage.closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("BS").append(id).toString());
        } catch (Exception e) {
        }
    }

    /**
     * Returns a copy of record 1, or null on any failure. Setting the status to -1 first
     * guarantees that an exception leaves -1; only a completed read sets it to 0. Opening without
     * the create flag means a missing slot yields null rather than an empty store.
     */
    private byte[] loadSlot(int id) {
        lastStoreStatus = -1;
        RecordStore storage = null;

        byte[] data;
        try {
            storage = RecordStore.openRecordStore(new StringBuffer().append("BS").append(id).toString(), false);
            data = storage.getRecord(1);
            lastStoreStatus = 0;
        } catch (Exception e) {
            data = null;
            lastStoreStatus = -1;
        }

        // The store is closed on both paths so the open count it added is released.
        if (storage != null) {
            try {
                storage.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        return data;
    }

    /**
     * Writes data as record 1 of store "BS" + id, creating the store when needed, and returns the
     * same code it leaves in lastStoreStatus. An empty data array makes the one-byte placeholder
     * write throw, which yields -1.
     */
    private int saveSlot(int id, byte[] data) {
        lastStoreStatus = 0;
        RecordStore storage = null;
        // Set while the store only holds the one-byte placeholder; such a store is removed again
        boolean fresh = false;

        try {
            storage = RecordStore.openRecordStore(new StringBuffer().append("BS").append(id).toString(), true);
            // A new store has no records, so one byte from data is added first; this makes record
            // id 1 exist for setRecord.
            if (storage.getNumRecords() < 1) {
                storage.addRecord(data, 0, 1);
                fresh = true;
            }

            // At least twice the payload must be free; for example, 100 bytes of data needs 200
            // available. When there is not enough room, the result is -2, nothing is written, and
            // fresh stays true.
            if (storage.getSizeAvailable() < data.length * 2) {
                lastStoreStatus = -2;
            } else {
                storage.setRecord(1, data, 0, data.length);
                fresh = false;
            }
        } catch (RecordStoreNotFoundException e) {
            lastStoreStatus = -2;
        } catch (Exception e) {
            lastStoreStatus = -1;
        }

        if (storage != null) {
            try {
                storage.closeRecordStore();
                // A store that still holds only the placeholder is deleted after closing, so a
                // failed first save leaves no store behind.
                if (fresh) {
                    deleteSlot(id);
                }
            } catch (Exception ex) {
            }
        }

        return lastStoreStatus;
    }

    /**
     * Returns the lines of input wrapped to maxWidth pixels, each trimmed and prefixed by indent
     * spaces. An empty input returns a single empty string. Example with every character 5 px wide
     * and maxWidth 20: "ab cd" becomes "ab " (width 10 plus a 5 px space, column 15), then "cd" no
     * longer fits since 15+10 is not under 20, so the result is ["ab", "cd"].
     */
    public static String[] wrapText(String input, Font font, int maxWidth, int indent) {
        int column = 0;
        int lineCount = 0;
        String outLine = "";
        String masterText = "";
        String word = "";
        String remainder = "";

        // The indent's width comes off the usable width; for example, indent 2 with a 5 px space
        // leaves maxWidth - 10.
        if (indent > 0) {
            maxWidth -= indent * font.charWidth(' ');
        }

        remainder = input;

        while (remainder.length() > 0) {
            int bestBreak = remainder.length();

            int nextWordLen;
            // Finds the earliest position of any delimiter in wordBreaks, or the full length when
            // none occurs.
            for (nextWordLen = 0; nextWordLen < wordBreaks.length; ++nextWordLen) {
                int tempBreak = remainder.indexOf(wordBreaks[nextWordLen]);
                if (tempBreak < bestBreak && tempBreak != -1) {
                    bestBreak = tempBreak;
                }
            }

            // With no delimiter left, the rest of the text is the final word.
            if (bestBreak == remainder.length()) {
                word = remainder.substring(0, bestBreak);
                remainder = "";
            } else {
                // The word keeps its delimiter, so spaces and punctuation stay with the text
                // before them.
                word = remainder.substring(0, bestBreak + 1);
                remainder = remainder.substring(bestBreak + 1, remainder.length());
            }

            nextWordLen = 0;
            // A single character is measured as is, so a lone delimiter still has width; longer
            // words are measured without surrounding whitespace.
            if (word.length() <= 1) {
                nextWordLen = font.charsWidth(word.toCharArray(), 0, word.length());
            } else {
                nextWordLen = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
            }

            int idx = 0;
            int wordchars = 0;

            // A word with leading or trailing whitespace adds one space width to the running
            // column but not to the fit test.
            if (word.trim().length() != word.length()) {
                wordchars = font.charWidth(' ');
            }

            // Code 10 is '\n'. A word joins the current line only when it fits strictly inside the
            // width and the line holds no newline yet.
            if (column + nextWordLen < maxWidth && outLine.indexOf(10) == -1) {
                outLine = new StringBuffer().append(outLine).append(word).toString();
                column += nextWordLen + wordchars;
            } else if (nextWordLen > maxWidth) {
                // The word is wider than a line: split it where the line runs full
                while (idx < word.length()) {
                    // Characters are counted while they still fit. For "abcdefgh" at 5 px each and
                    // width 20, the count stops at 3, "ab" is kept, and "cdefgh" carries over.
                    // Repeating this gives the lines ab, cd, ef, gh.
                    if (column + font.charWidth(word.charAt(idx)) < maxWidth) {
                        column += font.charWidth(word.charAt(idx));
                        ++idx;
                        continue;
                    }

                    // The first idx - 1 characters stay on the current line, and the rest is
                    // measured again as the new word.
                    if (idx > 1) {
                        outLine = new StringBuffer().append(outLine).append(word.substring(0, idx - 1)).toString();
                        word = word.substring(idx - 1, word.length());
                        nextWordLen = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
                    }

                    // Once the leftover fits on a line, the current line is flushed and the
                    // leftover starts the next line.
                    if (nextWordLen < maxWidth) {
                        if (outLine.indexOf(10) == 0) {
                            ++lineCount;
                        }

                        masterText = new StringBuffer().append(masterText).append(outLine).toString();
                        if (outLine.indexOf(10) == -1 || outLine.indexOf(10) == 0) {
                            masterText = new StringBuffer().append(masterText).append('\n').toString();
                        }

                        outLine = word;
                        column = nextWordLen + wordchars;
                        ++lineCount;
                        break;
                    }

                    // The leftover is still too wide, so the line is flushed and the scan restarts
                    // from an empty line.
                    if (outLine.indexOf(10) == 0) {
                        ++lineCount;
                    }

                    masterText = new StringBuffer().append(masterText).append(outLine).toString();
                    if (outLine.indexOf("\n") == -1 || outLine.indexOf(10) == 0) {
                        masterText = new StringBuffer().append(masterText).append('\n').toString();
                    }

                    outLine = "";
                    ++lineCount;
                    column = 0;
                    idx = 0;
                }
            } else {
                // When the word does not fit, the finished line goes to masterText with a newline
                // unless it or the word already supplies one.
                if (outLine.length() > 0) {
                    masterText = new StringBuffer().append(masterText).append(outLine).toString();
                    if (outLine.indexOf(10) == -1 && word.indexOf(10) != 0) {
                        masterText = new StringBuffer().append(masterText).append('\n').toString();
                        outLine = new StringBuffer().append(outLine).append('\n').toString();
                    }

                    if (word.indexOf(10) != 0 || remainder.indexOf(10) == 0 && word.indexOf(10) == 0 || outLine.indexOf(10) != -1) {
                        // When the word carries a newline but the flushed line did not, this
                        // decrement cancels the increment below, leaving lineCount unchanged.
                        if (word.indexOf(10) != -1 && outLine.indexOf(10) == -1) {
                            --lineCount;
                        }

                        ++lineCount;
                    }
                }

                // The word that did not fit becomes the start of the next line.
                outLine = word;
                column = nextWordLen + wordchars;
            }

            // The last fragment is never flushed by a later word, so it is appended here.
            if (remainder.length() == 0 && word.length() > 0) {
                masterText = new StringBuffer().append(masterText).append(outLine).toString();
            }
        }

        // remove extra whitespace from left and right
        int i = 0;
        int j = 0;
        String indentSpaces = "";
        // One slot per counted line break plus the final line.
        String[] output = new String[lineCount + 1];

        if (indent > 0) {
            for (i = 0; i < indent; ++i) {
                indentSpaces = new StringBuffer().append(indentSpaces).append(' ').toString();
            }
        }

        // Splits masterText at each newline. The loop stops when no newline is left or when
        // lineCount + 1 lines have been produced.
        for (i = 0; (j != -1) && (lineCount + 1 != i); ++i) {
            j = masterText.indexOf("\n");
            if (j == -1) {
                output[i] = masterText.substring(0, masterText.length()).trim();
            } else {
                output[i] = masterText.substring(0, j).trim();
            }

            if ((indent > 0)) {
                output[i] = new StringBuffer().append(indentSpaces).append(output[i]).toString();
            }

            // After the final piece, masterText is cleared so the code after the loop adds nothing
            // more.
            if (j >= masterText.length() || (j == -1)) {
                masterText = "";
                break;
            }

            masterText = masterText.substring(j + 1, masterText.length());
        }

        if (lineCount > 0 && masterText.length() > 0) {
            if (indent > 0) {
                output[i] = new StringBuffer().append(indentSpaces).append(masterText).toString();
            } else {
                output[i] = masterText;
            }
        }

        return output;
    }

    /**
     * Sums Font.charWidth over each character and returns 0 for null; for example, "ab" at 5 px
     * per character gives 10.
     */
    public static int textWidth(String string, Font font) {
        int extent = 0;

        if (string == null) {
            return 0;
        }

        for (int i = 0; i < string.length(); ++i) {
            extent += font.charWidth(string.charAt(i));
        }

        return extent;
    }

    /* Reads the language data descriptor from the /ldf resource */
    public int loadDescriptor() {
        byte count = 0;
        byte[] strbuf;
        InputStream res;

        try {
            // Returns -1 when the resource cannot be opened or is absent.
            res = this.getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }

        if (res == null) {
            return -1;
        }
        try {

            // read version
            res.read();
            dataVersion = (byte) res.read();

            // read length
            count = (byte) res.read();
            // Lengths are single bytes read as signed, so a length above 127 becomes negative. The
            // array creation then throws, and the method returns -1.
            strbuf = new byte[count];
            // read default language
            res.read(strbuf);
            defaultLanguage = new String(strbuf);

            // version 3 has key-value info pairs
            if (dataVersion == 3) {
                // Only version 3 is followed by a count and that many key-value pairs, each string
                // preceded by its own length byte.
                int i;
                count = (byte) res.read();
                infoPairs = new String[count][2];
                for (i = 0; i < count; i++) {
                    strbuf = new byte[(byte) res.read()];
                    res.read(strbuf);
                    infoPairs[i][0] = new String(strbuf);
                    strbuf = new byte[(byte) res.read()];
                    res.read(strbuf);
                    infoPairs[i][1] = new String(strbuf);

                }
            }
        } catch (Exception e) {
            // Any read failure, including end of stream turning a length into -1, returns -1, with
            // dataVersion and defaultLanguage possibly already changed.
            return -1;
        }
        try {
            res.close();
        } catch (Exception e) {
            return -1;
        }

        System.gc();

        // Returns 0 only after every field has been read and the stream has been closed.
        return 0;
    }
}
