/*
 * A MIDlet that holds the game's static lookup tables and its shared runtime state, plus helpers
 * for saving, text layout and startup data. The storage helpers all address a record store named
 * "BS" followed by the slot number and keep the payload in record 1. saveSlot creates the store on
 * demand, loadSlot reads it back, and deleteSlot removes the store entirely, with lastStoreStatus
 * reporting the outcome of the last load or save. wrapText breaks a string into lines that fit a
 * pixel width for a given Font, and textWidth sums character widths. loadDescriptor fills the
 * static dataVersion, defaultLanguage and languageFiles fields from the /ldf resource.
 */
package unnamed;
import core.ScreenManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Almost all state lives in public fields, so code outside this class reads and changes it
 * directly without accessors.
 */
public class GridPuzzle extends MIDlet {

    static final byte VIEW_PAUSE = 49;
    static final byte SPRITE_ARROW = 0;
    static final byte LEVEL_AUTO = 5;
    static final byte TILE_EMPTY = 0;
    static final byte TILE_FILLED = 1;
    static final byte TILE_BONUS = 2;
    static final byte TERRAIN_OCEAN = 3;
    static final byte TERRAIN_CAVE = 5;
    static final byte TERRAIN_CHIMERA = 7;
    static final short HISCORE_SLOT = 2;
    static final short LEVEL_SLOT = 3;
    static final short GAME_SLOT = 4;

    // Seven values per entry: id followed by six size and offset values
    public static short[] spriteTable = {0, 126, 18, 18, 18, 0, 0, 1, 85, 88, 85, 88, -42, 0, 2, 18, 36, 18, 18, 0, 0, 3, 34,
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
    /**
     * Image ids passed to loadAllImages by enterState for every state except -1, 0, 1, 3 and 14.
     */
    public static byte[] menuImageIds = {0,1,2,35,36,37,38,39,40,41,50};

    /**
     * Image ids loaded instead of the default set when state 14 is entered.
     */
    public static byte[] roundInfoImageIds = {0,2,3,4,5,6,7,8,10,11,12,13,14,15,16,17
    ,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,44
    };
	public static byte[] gameImageIds = {0,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17
    ,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,44
    ,33,34,42,43,45,46,47,48,49,51,52,53,54,55,56
    };

    /**
     * Row of difficultyParams that generateRandomGoals reads for its fill threshold, bonus range and
     * target percentage.
     *
     * Current level, kept between 0 and difficultyParams.length - 1. The round tally multiplies by
     * levelIndex + 1, and levelNames is indexed by it.
     */
    public byte levelIndex;
    /**
     * Progress within the current level: increaseLevel needs two calls to raise levelIndex, while
     * decreaseLevel lowers it on every call.
     */
    public byte levelProgress;
    /**
     * Set to 1 by action 4 when record 4 exists; action 13 then resets levelIndex to 0 and clears
     * the flag.
     */
    public byte levelResetPending;
    /**
     * Ten rows of five values each. Every value is at most 100 and fits a signed byte. The first
     * column falls from 80 in row 0 to 16 in row 9.
     */
    public static byte[][] difficultyParams = { { 80, 24, 30, 75, 100 },
            { 60, 24, 30, 75, 100 }, { 50, 24, 30,
            75, 100 }, { 30, 22, 28, 75, 80 },
            { 26, 20, 26, 75, 85 }, { 24, 18, 24, 75,
            90 }, { 22, 16, 22, 80, 95 },
            { 20, 14, 20, 85, 100 },
            { 18, 12, 18, 90, 100 },
            { 16, 10, 16, 95, 100 } };

    /**
     * Fifty-four rows of differing length. The first row holds only -1, and every other row is a
     * sequence of the digits 0 to 3.
     */
    public static byte[][] romanNumerals = { { -1 }, { 0 }, { 0, 0 }, { 0, 0, 0 },
            { 0, 1 }, { 1 }, { 1, 0 }, { 1, 0, 0 },
            { 1, 0, 0, 0 }, { 0, 2 }, { 2 }, { 2, 0 },
            { 2, 0, 0 }, { 2, 0, 0, 0 }, { 2, 0, 1 },
            { 2, 1 }, { 2, 1, 0 }, { 2, 1, 0, 0 },
            { 2, 1, 0, 0, 0 }, { 2, 0, 2 }, { 2, 2 },
            { 2, 2, 0 }, { 2, 2, 0, 0 }, { 2, 2, 0, 0,
            0 }, { 2, 2, 0, 1 }, { 2, 2, 1 },
            { 2, 2, 1, 0 }, { 2, 2, 1, 0, 0 },
            { 2, 2, 1, 0, 0, 0 }, { 2, 2, 0, 2 },
            { 2, 2, 2 }, { 2, 2, 2, 0 },
            { 2, 2, 2, 0, 0 }, { 2, 2, 2, 0, 0,
            0 }, { 2, 2, 2, 0, 1 }, { 2, 2, 2, 1 },
            { 2, 2, 2, 1, 0 }, { 2, 2, 2, 1, 0,
            0 }, { 2, 2, 2, 1, 0, 0, 0 },
            { 2, 2, 2, 0, 2 }, { 2, 3 }, { 2, 3, 0 },
            { 2, 3, 0, 0 }, { 2, 3, 0, 0, 0 },
            { 2, 3, 0, 1 }, { 2, 3, 1 }, { 2, 3, 1,
            0 }, { 2, 3, 1, 0, 0 }, { 2, 3, 1, 0, 0,
            0 }, { 2, 3, 0, 2 }, { 3 }, { 3, 0 },
            { 3, 0, 0 }, { 3, 0, 0, 0 } };
    public String[] levelNames;
    /**
     * Ten consecutive codes, so digit d maps to 0x27 + d; for example, digit 5 gives 0x2c.
     *
     * Ten string ids in rank order; enterState copies them into levelNames, and state 4 also
     * indexes this table directly with a rounded average, so that index must stay within 0..9.
     *
     * Only the length of this array is read here, to decide whether the next-level message can
     * name levelIndex + 1.
     */
    public static byte[] levelNameIds = {0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x2e, 0x2f, 0x30};
    public static byte[] cellSprites = {3,4,5,6,7,7,8,8,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1
    ,-1,-1,-1,-1,-1,-1,11,12,13,27,14,15,17,16,19,18,21,20,23,22,24,26,25,28,29,30,31,32
    ,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10
    };

    public String[] pieceNames;
    /**
     * A permutation of the ids 8 to 29, each used once, which are the same ids found in the first
     * column of pieceScoring. It has 22 entries, the same count as pieceFrames and pieceScoring.
     *
     * String ids parallel to pieceNames; state 14 lists pieceStock[i] next to pieceNames[i], so
     * pieceStock must have no more than these 22 entries.
     */
    public static byte[] pieceNameIds = {0x0c,0x15,0x1b,0x0a,0x11,0x1a,0x16,0x0d,0x13,0x14,0x0e,0x0b,0x09,0x0f,0x12,0x17,0x18,0x1d,0x10,0x19,0x1c,0x08};

    /**
     * Values rise from 3 to 11 across the first seventeen entries, and the last five are 3 again.
     *
     * Read in drawCells with a folded piece number (0..21) to get a palette index, and in drawCursorTile
     * with pieceType to get a sprite frame; its 22 entries cover every board code from 8 to 29.
     *
     * Indexed by tile type (0 to 21): gives the sprite frame used for board cells in slot 53 and
     * for panel shapes in slot 33. Board values 8 to 73 are folded onto these 22 entries.
     */
    public static byte[] pieceFrames = {0x03,0x03,0x03,0x03,0x04,0x05,0x06,0x06,0x07,0x07,0x08,0x08,0x09,0x09,0x0a,0x0b,0x0b,0x03,0x03,0x03,0x03,0x03};
    public String[] tipTexts;
    /**
     * String ids of gameplay tips; state 14 shows one picked at random and state 17 joins them
     * all, starting from index 0, so the table must not be empty.
     */
    public static byte[] tipIds = {0x38,0x43,0x49,0x47,0x46,0x48,0x4a,0x4b,0x4c,0x4d,0x4e,0x4f,0x39,0x3a,0x3b,0x3c,0x3d,0x3e,0x3f,0x40,0x41,0x42,0x45,0x44};
	public String[] tutorialTexts;

    /**
     * Five entries, matching the five rows of tutorialPieces and tutorialTargets.
     *
     * One tutorial text per early level; state 14 reads tutorialTexts[roundIndex] only while
     * roundIndex < 5, which matches these five entries.
     */
    public static short[] tutorialIds = {0x9f,0xa0,0xa1,0xa2,0xa3};

    /**
     * One row per roundIndex level from 0 to 4; generateLevel subtracts 8 from each value to
     * index pieceStock, so values must stay within 8 to 29, and a repeated value such as 11 in the
     * last row counts twice.
     */
    public static byte[][] tutorialPieces = { { 12, 13, 22, 10 },
        { 14, 15, 16, 17, 10 }, { 18, 19, 20, 21, 10, 8,
            9, 11 }, { 23, 24, 10, 8, 9, 11, 25, 27 },
        { 8, 9, 11, 11, 26, 29, 28 } };
    /**
     * Five pairs. The first value rises from 7 to 14 and the second from 290 to 880.
     *
     * One row per roundIndex level, read by generateLevel as {timeLeft, targetScore}; level 0
     * gives 7 and 290.
     */
    public static short[][] tutorialTargets = {{7, 290}, {8, 440}, {10, 640}, {12, 720}, {14, 880}};
    /**
     * Rows of four values, with the first value running from 8 to 29 in order. The second value is
     * either another id from that same range or -1, which appears only in the row for id 11.
     */
    public static short[][] pieceScoring = {{8,9,90,30}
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
    public static byte[][][] shapeTemplates = {{{8,8,8},
		{8,8,8},
		{8,8,30}},
		{{9,9,(byte)0xff},
		{9,31,53},
		{(byte)0xff,53,(byte)0xff}},
		{{10,10},
		{10,32}},
		{{11,11,55},
		{11,33,(byte)0xff}},
		{{12,12,56},
		{12,34,(byte)0xff}},
		{{13,13,(byte)0xff},
		{13,35,57}},
		{{14,14,58},
		{14,36,58}},
		{{15,15,(byte)0xff},
		{15,37,59},
		{59,(byte)0xff,(byte)0xff}},
		{{16,16,60},
		{16,38,60},
		{60,(byte)0xff,(byte)0xff}},
		{{17,17,61},
		{17,39,61},
		{61,61,(byte)0xff}},
		{{18,18,62},
		{18,40,(byte)0xff},
		{62,62,(byte)0xff}},
		{{41,63},
		{63,(byte)0xff}},
		{{20,20,(byte)0xff},
		{20,42,64},
		{64,64,(byte)0xff}},
		{{21,21,65},
		{21,43,(byte)0xff},
		{65,(byte)0xff,(byte)0xff}},
		{{22,22,66},
		{22,44,66},
		{(byte)0xff,66,(byte)0xff}},
		{{45,67}},
		{{68}, { 46}, {68}},
		{{(byte)0xff,69,69,(byte)0xff},
		{69,25,25,69},
		{69,25,47,69},
		{(byte)0xff,69,69,(byte)0xff}},
		{{(byte)0xff,70,70,70,(byte)0xff},
		{70,26,26,26,70},
		{70,26,26,26,70},
		{70,26,26,48,70},
		{(byte)0xff,70,70,70,(byte)0xff}},
		{{71,71,(byte)0xff,(byte)0xff},
		{27,27,27,(byte)0xff},
		{27,27,27,71},
		{27,27,49,(byte)0xff},
		{71,71,(byte)0xff,(byte)0xff}},
		{{(byte)0xff,72,(byte)0xff,72,(byte)0xff},
		{72,28,28,28,72},
		{(byte)0xff,28,28,28,(byte)0xff},
		{72,28,28,50,72},
		{(byte)0xff,72,(byte)0xff,72,(byte)0xff}},
		{{(byte)0xff,73,(byte)0xff,(byte)0xff},
		{(byte)0xff,29,29,73},
		{73,29,51,(byte)0xff},
		{(byte)0xff,(byte)0xff,73,(byte)0xff}}};

    /**
     * Indexed by screen id (the currentState value). Each row is a flat run of four-short records:
     * offset 0 is a string id, offset 1 a command target, and offset 2 the type. Type 0 is the
     * title, 1 to 3 are selectable rows, 4 is description text, 5 acts on fire and 6 acts on the
     * right soft key. Element [1] of a row, the first record's offset 1, picks list mode (0) or
     * scrolling-text mode (1).
     *
     * Menu descriptors, one short array per screen, in the layout read by drawTitle, drawRow,
     * drawIcon and drawArrows.
     *
     * One row per main state, indexed by state number; enterState reads only index 1, where 1
     * means the state gets a wrapped description text.
     */
    public short[][] screenItems;
    /**
     * Twenty-one entries that are symmetric about the middle, so index i and index 20 - i hold the
     * same value. The value drops by one every three entries, reaching 0 at indices 9 to 11; for
     * example, index 4 and index 16 both give 2.
     *
     * Indexed by (dropFrame + x + y) modulo its length, so cells on different diagonals show
     * different frames in the same tick; for example, dropFrame 2 at cell (1,1) reads entry 4.
     *
     * Offsets for a 21-frame bounce; dropFrame starts at length + 1, past the last index, so no
     * bounce is in progress at start.
     *
     * Twenty-one frames going from 3 down to 0 and back up; tick advances dropFrame until it is
     * past the last index.
     */
    public static byte[] blockEffectFrames = {3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};

    public PuzzleCanvas gameCanvas;
    public Thread gameThread;
    /**
     * renderState switches on this value: -1 draws nothing, 0 the menu, 1 the splash, 3 the game
     * or help, 14 the second menu, and any other value a menu screen. ensureStarted treats -1 as not
     * yet started.
     *
     * drawDescription centres the help lines only when this equals 15; any other value draws them
     * left-aligned at screenX(10).
     *
     * tick handles 0, 1, 3 and 14 itself and treats every other value as a menu screen.
     */
    public volatile int currentState;
    /**
     * Screen saved when the pause menu opens; action 15 returns to it.
     */
    public int stateBeforeMenu;
    public boolean pendingStart;
    public boolean pendingNewBoard;
    /**
     * While set, the error lines are drawn at their current offset but do not scroll.
     */
    public boolean gamePaused;
    /**
     * Holds the key code of the last press; handleMenuKey resets it to 0 so each press is
     * handled once.
     *
     * Single-key buffer: onKeyPressed overwrites it, and the active screen's update reads it and
     * resets it to 0, so a newer key replaces one not yet handled.
     */
    public int pendingKey;
    public Image logoImage;
    public int splashTicks;
    public int splashIndex;
    public String[] splashImageNames;
    public int[] splashColors;
    public static SoundManager soundManager;
    /**
     * Byte 0 selects the string encoding (0, 1 or 2). It is followed by little-endian 16-bit words
     * that hold absolute offsets into this same array, then the string bytes.
     */
    public static byte[] stringData;
    /**
     * Stays 0 until loadDescriptor reads the version byte from /ldf.
     *
     * Selects how loadLanguage picks a file name; 0 turns off text loading, and getString then
     * returns a fixed literal.
     */
    public static byte dataVersion = 0;
    public static String defaultLanguage = "";
    /**
     * Stays null unless the descriptor reports version 3.
     *
     * Rows of [language, file name] pairs that loadLanguage searches when dataVersion is 3.
     */
    public static String[][] languageFiles = null;
    /**
     * Runs in parallel with menuPosStack: pushState and popState always add or remove one entry on
     * each, so the two stay the same size.
     */
    private Vector stateStack;
    private Vector menuPosStack;
    /**
     * One-shot flag: enterState keeps cursor and firstVisibleRow when it is set, then always
     * clears it, so it lasts for a single state change.
     */
    private boolean keepMenuPos;
    /**
     * Only entry 4 is read here. A value of 1 shows timeLeft as a row of sprites instead of
     * text.
     *
     * Shared option bytes; moveCursor reads settings[5], where 1 selects moving both axes at once
     * for the four screen-straight directions.
     *
     * Six preference bytes, saved through saveOptions; index 4 equal to 1 switches the section
     * number in state 14 to Roman numerals.
     *
     * Option flags toggled by menuAction: index 0 and index 1 are never both 1 after actions 6, 7
     * or 8, and index 2 decides whether help is skipped from stage 5 on.
     */
    public static byte[] settings;
    /**
     * Snapshot of settings taken each time state 5 is entered; it is allocated once and then
     * overwritten in place.
     */
    public static byte[] settingsSnapshot;
    // Result code of the most recent storage operation: 0 success, -1 failure, -2 no room or store missing
    public int lastStoreStatus;
    // Delimiter characters used for word wrapping
    private static char[] wordBreaks = {'\n',' ',',','?','-',':',';','/','.','"','!'};

    public Thread switchThread;
    public Thread watchdogThread;
    public volatile int targetState;
    public int previousState;
    /**
     * Holds the start time in milliseconds set by changeState; the value -1 keeps the timer thread
     * from starting.
     */
    public long startTime;
    public boolean switchingState;
    /**
     * A single generator shared by every user of this class.
     */
    public static Random random = new Random();
    public Image[] images;
    /**
     * One flag per image slot (57 in all). loadImages drops the images of unflagged slots and
     * loads the flagged slots that are still empty.
     */
    public boolean[] imageNeeded;
    /**
     * These three arrays are indexed by sprite id. spriteFrame holds the frame number, and spriteX
     * and spriteY hold the position that drawSprite adds to the table offsets.
     *
     * Per-sprite frame and screen position.
     *
     * Sprite frame and position for each sprite slot.
     */
    public byte[] spriteFrame;
    /**
     * A slot's position is rewritten before each drawSprite call, so one slot inside a loop draws
     * many copies, as with the bar segments.
     *
     * Slots such as 0, 34, 42 and 43 are filled and drawn several times within one paint, so each
     * frame and position is valid only until the next write to that slot.
     */
    public short[] spriteX;
    public short[] spriteY;
    public boolean imagesReady;
    /**
     * These fields are scratch values rewritten by every drawSprite call. They hold the frame
     * width and height, the frames across and down the sheet, the on-screen position, and the
     * column and row of the current frame.
     */
    public int frameWidth;
    public int frameHeight;
    public int framesPerRow;
    public int framesPerColumn;
    public int spriteLeft;
    public int spriteTop;
    public int frameCol;
    public int frameRow;
    // Generic UI state/timers and scratch fields.
    public int screenWidth;
    public int screenHeight;
    /** Font for drawing text. */
    public Font font;
    /**
     * Set whenever a scrolling text advances, so that the next frame is painted even when there is
     * no input.
     *
     * Set when a scrolling text needs another repaint.
     */
    public boolean needsRepaint;
    /**
     * drawMenuScreen animates only while this is zero or below, and sets it to a random 30–50 after
     * each cycle.
     */
    public int idleTicks;
    /**
     * introX and introY are the x and y of intro sprite 38, chosen again after each pass through
     * introFrames.
     */
    public int introX;
    public int introY;
    public byte introIndex;
    public byte[] introFrames;
    // Menu/game loop and gameplay state.
    public int cursor;
    public int firstVisibleRow;
    public int savedCursor;
    public int savedFirstRow;
    /**
     * Row counter that drawRow reads and then increments on every call, drawn or not; it is
     * compared with firstVisibleRow (first visible row) and cursor (selected row), so rows must be drawn
     * in order in one pass.
     */
    public int rowCounter;
    /**
     * Title text scroll offset in pixels, from minus the overflow width up to 0.
     */
    public int titleScrollX;
    /**
     * Title scroll step per frame: -1, 0 or +1.
     */
    public int titleScrollStep;
    /**
     * Frames left in the pause at either end of the title scroll; set to 15 at each end.
     */
    public int titleScrollPause;
    /**
     * Scroll offset, step and pause counter for the selected menu row, used the same way as
     * titleScrollX, titleScrollStep and titleScrollPause for the title.
     *
     * Scroll offset, step and pause of the text at the bottom of the HUD.
     */
    public int itemScrollX;
    public int itemScrollStep;
    public int itemScrollPause;
    /**
     * Index into blinkPattern for the selection markers; advanced once per drawn row and wrapped
     * to 0.
     */
    public int blinkIndex;
    public byte[] blinkPattern;
    /**
     * Lines of the help page. textScroll is only compared against its length to decide which
     * arrows to show.
     */
    public String[] textLines;
    /**
     * First visible line of textLines in scrolling-text mode, clamped by the down and up
     * handlers.
     *
     * Index of the first help line shown; drawTextLines, drawCenteredLines and drawArrows all add
     * or compare against it.
     *
     * Used for scrolling through help entries.
     */
    public int textScroll;
    /**
     * boardOriginX and boardOriginY are passed through screenX and screenY as the board origin for every cell
     * position.
     *
     * View origin along x, with boardOriginY the origin along y: cell (col, row) is drawn at
     * screenX(boardOriginX) + 17 * (col - row), screenY(boardOriginY) + 9 * (col + row), so each tile spans 34
     * by 18 pixels.
     */
    public int boardOriginX;
    public int boardOriginY;
    /**
     * Shape of the block covering columns blockLeft..blockRight and rows blockTop..blockBottom;
     * entries of -1 are empty cells.
     *
     * Footprint and shape of the last placed or removed piece, used with dropFrame to run
     * blockEffectFrames after the move.
     */
    public byte[][] activeBlock;
    public int activeBlockType;
    public byte blockLeft;
    public byte blockTop;
    public byte blockRight;
    public byte blockBottom;
    /**
     * Animation step of the block in drawMoveEffect; the block is only drawn while this is below
     * blockEffectFrames.length, and when blockRemoved is false it is also lifted by this many pixels.
     */
    public byte dropFrame;
    /**
     * Its sign chooses the + or - text and the green or red colours of the bonus text.
     *
     * Holds points before a move, then the change that computeScore made.
     */
    public int scoreChange;
    public boolean blockRemoved;
    /**
     * Lines for mode 3 of drawModeControls, centred and scrolled vertically inside the bottom panel.
     */
    public String[] removePromptLines;
    /**
     * Horizontal scroll state of the panel's type text: offset in pixels, step of -1, 0 or 1, and
     * pause frames left.
     */
    public int panelScrollX;
    public int panelScrollStep;
    public int panelScrollPause;
    /**
     * Vertical scroll state of the error lines: offset, step and pause frames, driven like the
     * panel text.
     */
    public int promptScrollY;
    public int promptScrollStep;
    public int promptScrollPause;
    /**
     * Sprite slot shown at the top of the result box. A value of -1 in drawMessageBox means no
     * sprite.
     */
    public int dialogSprite;
    public String[] resultLines;
    /**
     * Vertical scroll state of the message box lines: boxScrollY is the offset, boxScrollStep the step
     * and boxScrollPause the pause countdown.
     */
    public int boxScrollY;
    public int boxScrollStep;
    public int boxScrollPause;
    public int loadingDots;
    public int loadingBarX;
    public int loadingBarStep;
    public String[] loadingLines;
    public String[] pauseLines;
    // Board data: tiles and meta.
    /**
     * Indexed as board[y][x]. Values 8 to 29, 30 to 51 and 52 to 73 each name one of 22 tile
     * types.
     *
     * Cell values used here: 1 and 2 are open cells a piece body may cover, 0 and 3 are what
     * special shape cells demand, 8–29, 30–51 and 52–73 are piece cells whose value minus 8, 30 or
     * 52 gives the template index, and 5 or 7 earn the bonus in nearbyTargetBonus.
     *
     * Rows are indexed first, as board[cursorY][cursorX]; codes 8–29, 30–51 and 52–73 are three
     * runs of 22 buildings that map onto pieceNames.
     */
    public byte[][] board;
    /**
     * Two 4-bit palette indices per cell: the high nibble goes with the cellSprites sprite for the cell
     * code and the low nibble with sprite 4.
     *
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
     * Count per tile type, shown as the "Nx" prefix. A positive count makes an arrow appear toward
     * that type.
     *
     * Per-template counters for indexes 0–21: generateRandomGoals counts each piece it places and keeps
     * the counts after restoring the board, and removePiece adds one back unless practiceMode is
     * set.
     *
     * Remaining count for each piece, lowered on each placement outside practice mode.
     */
    public byte[] pieceStock;
    /**
     * Read as an index into romanNumerals when sprite digits are on, and clamped at 0 when shown as
     * text.
     *
     * timeLeft drops by one every 400 ticks counted by timeStepTicks; -1 marks time that has run out
     * or has been counted into the score.
     */
    public int timeLeft;
    public int timeStepTicks;
    public int targetScore;
    /**
     * Rounds played; a win at 39 or more shows the completion message, and reaching 40 ends the
     * game.
     */
    public byte roundIndex;
    /**
     * When 1 and settings[3] is 1, drawCells uses the hint view; the value 1 also makes drawCursor
     * and drawCursorTile use pieceShape and sprite 9.
     *
     * When this is 1, moveCursor and scrollToCursor treat the cursor as the top-left cell of
     * pieceShape, keeping its whole footprint on the board and dropping the scroll margins.
     *
     * 0 moves the cursor, 2 chooses a piece, 1 positions and rotates the chosen piece, and 3 waits
     * to confirm a removal.
     */
    public int inputMode;
    /**
     * Selected tile type. It indexes pieceNames, pieceStock, shapeTemplates and pieceFrames together.
     *
     * Template index that canPlace reads; generateRandomGoals sets it before every placement attempt.
     */
    public int pieceType;
    public byte[][] pieceShape;
    /**
     * Number of rotations applied; only rotation % 4 is passed on.
     */
    public int rotation;
    /**
     * Cursor position in board cells, used as board[cursorY][cursorX].
     */
    public int cursorX;
    public int cursorY;
    /**
     * Up and down read this flag in mirror image, so away from the edges a down step reverses the
     * step the last up press took, and vice versa.
     */
    public boolean upDownToggle;
    /**
     * Shared by left and right in the same mirrored way as upDownToggle.
     */
    public boolean leftRightToggle;
    public int score;
    public int highScore;
    public short bestRound;
    public short bestLevelSum;
    /**
     * visibleColStart..visibleColEnd (exclusive) bounds the drawn board columns and visibleRowStart..visibleRowEnd
     * (exclusive) the drawn rows.
     *
     * visibleColStart and visibleColEnd hold the first and one-past-last visible column, visibleRowStart and
     * visibleRowEnd the same for rows, as set by computeBounds.
     */
    public int visibleColStart;
    public int visibleColEnd;
    public int visibleRowStart;
    public int visibleRowEnd;
    public int currentScore;
    public boolean menuMusicPending;
    /**
     * When set, the HUD drops the move counter and the target, and the panel drops the count
     * prefix.
     */
    public boolean practiceMode;
    public String scoreLabel;
    public String removePromptText;
    public String practiceIntroText;
    public String tipHeader;
    public String roundLabel;
    public String levelLabel;
    public String timeLabel;
    public String pointsNeededLabel;
    public String stockLabel;
    public String levelDownText;
    public String levelDownSuffix;
    public String[] gameOverLines;
    public String[] gameCompleteLines;
    public String[] winLines;
    public String levelUpText;
    /**
     * When set, the HUD draws the end dialog and drawModeControls skips its mode-0 button.
     */
    public boolean roundOver;
    /**
     * Selects drawMiniMap instead of drawModeControls in drawGame.
     */
    public boolean roundWon;
    public int cooldown;
    /**
     * Three rows with 6, 7 and 5 entries.
     */
    // digit sequences typed in code entry mode
    public static byte[][] sequenceTable = {{8, 7, 2, 5, 2, 6}, {4, 2, 3, 7, 4, 2, 6}, {8, 4, 8, 8, 7}};
    /**
     * Digits typed so far in code entry mode, one element longer for each digit; null when empty.
     */
    public byte[] keyBuffer;
    public boolean timerFrozen;
    public boolean keypadLocked;
    public boolean tipPageShown;
    public boolean tipPending;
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
                languageFiles = new String[count][2];
                for (i = 0; i < count; i++) {
                    strbuf = new byte[(byte) res.read()];
                    res.read(strbuf);
                    languageFiles[i][0] = new String(strbuf);
                    strbuf = new byte[(byte) res.read()];
                    res.read(strbuf);
                    languageFiles[i][1] = new String(strbuf);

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

    /*
     * Runs a MIDlet whose screens are driven by the value in currentState: each screen is a row of
     * screenItems made of four-short records, and the record type at offset 2 decides what gets drawn
     * and which keys act. Text comes from a ".lng" resource that loadLanguage reads into stringData, and
     * getString decodes it by id. Key codes are left in pendingKey; handleMenuKey consumes them,
     * moves the selection or scroll position, or calls menuAction, then flags a repaint for
     * render. ensureStarted must run first, since it calls initialize once and then changeState(1),
     * which starts the timer and animation threads with this instance.
     *
     * Its public fields hold the loaded text table and all the menu, sprite and timing state that the
     * threads created in changeState receive through this reference.
     */

    /**
     * Returns 0 when text is loaded and -1 otherwise. The file name comes from dataVersion: case 1
     * uses the default, case 2 uses lang, and case 3 uses the first languageFiles entry whose key
     * equals lang exactly, falling back to the default.
     */
    private int loadLanguage(String lang) {
        int status = 0;
        try {
            String fileName = null;
            boolean searchLanguage = true;
            switch (dataVersion) {
                case 0:
                    status = -1;
                    break;
                case 1:
                    fileName = defaultLanguage;
                    break;
                case 2:
                    fileName = lang;
                    break;
                case 3:
                    for (int j = 0; j < languageFiles.length && searchLanguage; j++) {
                        if (languageFiles[j][0].compareTo(lang) == 0) {
                            fileName = languageFiles[j][1];
                            searchLanguage = false;
                        }
                    }
                    break;
            }
            if (status == -1) {
                return status;
            }
            if (fileName == null) {
                fileName = defaultLanguage;
            }
            // The resource path is "/" + name + ".lng". If that file is missing and the name is
            // not the default, the default file is tried once.
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).append(".").append("lng").toString());
            if ((in == null) && (fileName.compareTo(defaultLanguage) != 0)) {
                in = getClass().getResourceAsStream(new StringBuffer().append("/").append(defaultLanguage).append(".").append("lng").toString());
            }
            if (in == null) {
                return -1;
            }
            byte[] result = new byte[2];
            in.read(result, 0, 2);
            // Two little-endian bytes give the total length including themselves, so bytes
            // 0x10,0x01 give 272, and 270 bytes are then read into stringData.
            int length = ((result[1] + 256) % 256) << 8 | (result[0] + 256) % 256;
            length -= 2;
            if (length < 0) {
                status = -1;
                return status;
            }
            byte[] dataStr = new byte[length];
            new DataInputStream(in).readFully(dataStr);
            stringData = dataStr;
            try {
                in.close();
            } catch (Exception e) {
                status = -1;
                return status;
            }
        } catch (Exception e) {
            return -1;
        }
        return status;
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
     * String id n takes its start offset from the word at stringData[2n+3..2n+4] and its end offset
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
        if ((id3 < 0) || (id3 >= stringData.length)) {
            return "";
        }
        int high2 = (((stringData[id3 + 4]) + 256) % 256) << 8;
        int low2 = (stringData[id3 + 3] + 256) % 256;
        int end2 = high2 | low2;
        int high = (((stringData[id3 + 2]) + 256) % 256) << 8;
        int low = (stringData[id3 + 1] + 256) % 256;
        int bytesInt_M1 = high | low;
        byte[] b = new byte[end2 - bytesInt_M1];
        System.arraycopy(stringData, bytesInt_M1, b, 0, b.length);
        switch (stringData[0]) {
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
     * initialize runs only on the first call, while changeState(1) runs on any call made while
     * currentState is still -1.
     */
    public void ensureStarted() {
        if (!initialized) {
            initialized = true;
            initialize();
        }
        if (currentState == -1) {
            changeState(1);
        }
    }

    public void pauseApp() {
    }

    /**
     * Shuts down the soundManager first, then clears the current screen through ScreenManager before
     * releasing it.
     */
    public void destroyApp(boolean unconditional) {
        soundManager.stopAll();
        ScreenManager.setCurrent(Display.getDisplay(this), null);
        ScreenManager.release();
        ScreenManager.release();
    }

    /**
     * Resets the pending key and the menu offsets and records the screen that was current in
     * previousState. Every call starts a new ResetThread.
     */
    public void changeState(int state) {
        switchingState = true;
        targetState = state;
        previousState = currentState;
        pendingKey = 0;
        titleScrollX = 0;
        titleScrollPause = 15;
        itemScrollX = 0;
        itemScrollPause = 15;
        // a start time of -1 disables the timer thread
        if (startTime != -1L) {
            startTime = System.currentTimeMillis();
            watchdogThread = new WatchdogThread(this);
            watchdogThread.start();
        } else {
            // With the timer off, the menu screen (0) is entered directly.
            currentState = 0;
        }
        switchThread = new ResetThread(this);
        switchThread.start();
    }

    /**
     * pendingKey is copied and cleared before anything else, so the switch works on one key code.
     * Both action keys loop over every record of the current screen, so two matching records cause
     * two menuAction calls.
     */
    public void handleMenuKey() {
        int currentAction = pendingKey;
        pendingKey = 0;
        switch (currentAction) {
            case -7: { // right soft key
                int screen = currentState;
                if (screen != 0) {
                    // Each type-6 record first runs its own target when that target is not -1,
                    // then calls menuAction(-1, -1, true).
                    int recordCount = screenItems[screen].length / 4;
                    for (int c = 0; c < recordCount; c++) {
                        switch (screenItems[screen][(c * 4) + 2]) {
                            case 6:
                                if (screenItems[screen][(c * 4) + 1] != -1) {
                                    menuAction(-1, screenItems[screen][(c * 4) + 1], false);
                                }
                                menuAction(-1, -1, true);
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
                int screen = currentState;
                // When element [1] of the row is 1 (text mode), fire and '5' are ignored and only
                // the left soft key acts. Screen 0 never acts here.
                if (screen != 0 && ((screenItems[screen][1] != 1) || ((currentAction != 53) && (currentAction != -5)))) {
                    int recordCount = screenItems[screen].length / 4;
                    for (int c = 0; c < recordCount; c++) {
                        switch (screenItems[screen][(c * 4) + 2]) {
                            case 5:
                                // A target of 500 means "the highlighted row". Its type decides
                                // whether that row's target is passed as the first or the second
                                // menuAction argument. typeOfSelected and indexOfSelected
                                // return -1 in the same cases, so offId is never used as -1.
                                if (screenItems[screen][(c * 4) + 1] == 500) {
                                    int cursorTyp = typeOfSelected(screen);
                                    int offId = indexOfSelected(screen);
                                    switch (cursorTyp) {
                                        case 1:
                                            menuAction(screenItems[screen][(offId * 4) + 1], -1, false);
                                            break;
                                        case 2:
                                        case 3:
                                            menuAction(-1, screenItems[screen][(offId * 4) + 1], false);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    menuAction(-1, screenItems[screen][(c * 4) + 1], false);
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
                switch (screenItems[currentState][1]) {
                    case 0:
                        itemScrollX = 0;
                        itemScrollPause = 15;
                        cursor++;
                        if (cursor > (getOptionsCount(currentState) - 1)) {
                            cursor = getOptionsCount(currentState) - 1;
                        }

                        // Visible rows are (screenHeight-107)/34. At a height of 320 that is 6, so
                        // with firstVisibleRow 0, moving to item 6 tests 0+6-1 < 6 and scrolls by
                        // one. With no selectable rows, the clamp above leaves cursor at
                        // -1.
                        if (firstVisibleRow + ((screenHeight - 88 - 19) / 34) - 1 < cursor) {
                            firstVisibleRow++;
                        }

                        break;
                    case 1:
                        // Visible lines are (screenHeight - (54 + fh/2 - 7) - 56) / (fh + 2),
                        // where fh is the font height. At a height of 320 with fh 16 this is
                        // 209/18 = 11, so 20 wrapped lines let textScroll reach at most 9. Text
                        // that fits does not scroll.
                        if (textLines.length > ((screenHeight - (54 + (font.getHeight() / 2) - 7) - 19 - 18 - 19) / (font.getHeight() + 2))) {
                            textScroll++;
                            if (textScroll > textLines.length - (screenHeight - (54 + (font.getHeight() / 2) - 7) - 19 - 18 - 19) / (font.getHeight() + 2)) {
                                textScroll = textLines.length - (screenHeight - (54 + (font.getHeight() / 2) - 7) - 19 - 18 - 19) / (font.getHeight() + 2);
                            }
                        }

                        break;
                    default:
                        break;
                }
                break;
            case -1: // up or '2'
            case 50:
                switch (screenItems[currentState][1]) {
                    case 0:
                        itemScrollX = 0;
                        itemScrollPause = 15;
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }

                        // Moving the selection above the first visible row pulls the list back so
                        // the selection becomes the top row.
                        if (firstVisibleRow > cursor) {
                            firstVisibleRow = cursor;
                        }

                        break;
                    case 1:
                        textScroll--;
                        if (textScroll < 0) {
                            textScroll = 0;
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
     * Counts only record types 1–3, which are the rows that cursor ranges over.
     */
    public int getOptionsCount(int screen) {
        int ret = 0;
        int recordCount = screenItems[screen].length / 4;
        for (int o = 0; o < recordCount; o++) {
            switch (screenItems[screen][(o * 4) + 2]) {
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
     * Returns the record index of the cursor-th selectable record. With types
     * [0,4,1,2,5] and a selection of 1, it returns 3; it returns -1 when the selection is past the
     * last selectable record.
     */
    public int indexOfSelected(int screen) {
        int cnt = 0;
        int recordCount = screenItems[screen].length / 4;
        for (int k = 0; k < recordCount; k++) {
            switch (screenItems[screen][(k * 4) + 2]) {
                case 1:
                case 2:
                case 3:
                    if (cnt == cursor) {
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
    public int typeOfSelected(int screen) {
        int cnt = 0;
        int recordCount = screenItems[screen].length / 4;
        for (int k = 0; k < recordCount; k++) {
            short type = screenItems[screen][(k * 4) + 2];
            switch (type) {
                case 1:
                case 2:
                case 3:
                    if (cnt == cursor) {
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
    public String getDescription(int screen) {
        String s = "";
        int recordCount = screenItems[screen].length / 4;
        for (int k = 0; k < recordCount; k++) {
            short type = screenItems[screen][(k * 4) + 2];
            switch (type) {
                case 4:
                    if (screenItems[screen][(k * 4) + 0] > -1) {
                        if (!s.equals("")) {
                            s += "\n\n";
                        }

                        s += getString(screenItems[screen][(k * 4) + 0]);
                    }
                    break;
            }
        }
        return s.trim();
    }

    public void setWrappedText(String text) {
        // The 20-pixel reduction leaves a margin. The wrapped lines feed the scrolling-text mode
        // handled in handleMenuKey.
        textLines = wrapText(text, font, screenWidth - 20, 0);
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
            int face = (in.read() + 256) % 256;
            int style = (in.read() + 256) % 256;
            int size = (in.read() + 256) % 256;
            if ((face == 0xFF) && (style == 0xFF) && (size == 0xFF)) {
                font = Font.getDefaultFont();
            } else {
                font = Font.getFont(face, style, size);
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
     * drawSprite skips. imagesReady is set even after failures, and later calls then return at
     * once.
     */
    public void loadImages() {
        if (imagesReady) {
            return;
        }
        int highest = -1; // find highest index to load
        for (int i = 0; i < 57; i++) {
            if (!imageNeeded[i]) {
                images[i] = null;
            } else if (images[i] == null) {
                highest = i;
            }
        }
        if (highest >= 0) // only if data required
        {
            for (int i = 0; i <= highest; i++) {
                if (imageNeeded[i] && images[i] == null) // required, but not loaded -> load it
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
        imagesReady = true;
    }

    /**
     * Marks all 57 slots as required before loading. loadImages returns early once imagesReady is
     * true, so this only loads while that flag is still false.
     */
    public void loadAllImages(byte[] imageIds) {
        for (int i = 0; i < 57; i++) {
            imageNeeded[i] = true;
        }
        loadImages();
    }

    public void drawSprite(Graphics g, int spriteId) {
        // spriteTable holds seven shorts per sprite: the image slot, sheet width, sheet height,
        // frame width, frame height, and x and y offsets.
        int imgId = spriteTable[(spriteId * 7) + 0];
        if (images[imgId] == null) { // image not available -> exit
            return;
        }

        int fstart = 0;
        frameWidth = spriteTable[(spriteId * 7) + 3];
        frameHeight = spriteTable[(spriteId * 7) + 4];
        framesPerRow = spriteTable[(spriteId * 7) + 1] / frameWidth;
        framesPerColumn = spriteTable[(spriteId * 7) + 2] / frameHeight;
        spriteLeft = spriteX[spriteId] + spriteTable[(spriteId * 7) + 5];
        spriteTop = spriteY[spriteId] + spriteTable[(spriteId * 7) + 6];
        fstart = spriteFrame[spriteId];
        // The frame number is split into a column and a row of the sheet. For a 96×32 sheet with
        // 32×32 frames, there are 3 frames per row and 1 row, so frame 4 is column 1, row 0.
        frameCol = fstart % framesPerRow;
        frameRow = (fstart / framesPerRow) % framesPerColumn;

        // clip to a single frame, kept inside the screen
        g.setClip(((spriteLeft > screenX(0)) ? spriteLeft : screenX(0)), ((spriteTop > screenY(0)) ? spriteTop : screenY(0)), ((spriteLeft > screenX(0)) ? frameWidth : frameWidth - (screenX(0) - spriteLeft)), ((spriteTop > screenY(0)) ? frameHeight : frameHeight - (screenY(0) - spriteTop)));
        g.setClip(g.getClipX(), g.getClipY(), (((g.getClipX() + g.getClipWidth()) > screenX(screenWidth)) ? (screenX(screenWidth) - g.getClipX()) : g.getClipWidth()), (((g.getClipY() + g.getClipHeight()) > screenY(screenHeight)) ? (screenY(screenHeight) - g.getClipY()) : g.getClipHeight()));
        // The whole sheet is shifted left and up by the frame's column and row, so only the chosen
        // frame falls inside the clip. The full-screen clip is then restored for later drawing.
        g.drawImage(images[imgId], spriteLeft - (frameCol * frameWidth), spriteTop - (frameRow * frameHeight), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void render(Graphics g) {
        g.setFont(font);
        // Only the menu and splash screens redraw on every call. Other screens redraw when
        // flagged, while idleTicks is zero or below, or while dropFrame has not passed the 21
        // entries of blockEffectFrames.
        if (needsRepaint || (currentState == 0) || (currentState == 1)
                || (idleTicks <= 0) || (dropFrame <= blockEffectFrames.length)) {
            needsRepaint = false;
            g.setClip(0, 0, screenWidth, screenHeight);
            renderState(g);
        }
    }

    /**
     * Adds no offset, so coordinates pass through unchanged; screenY does the same for y.
     */
    public int screenX(int x) {
        return x;
    }

    public int screenY(int y) {
        return y;
    }

    private void renderState(Graphics g) {
        switch (currentState) {
            case -1:
                break;
            case 0:
                drawLoadingScreen(g);
                break;
            case 1:
                drawSplash(g, splashColors[splashIndex]);
                break;
            case 3:
                if (gamePaused) {
                    drawPauseScreen(g);
                } else {
                    drawGame(g);
                }
                break;
            case 14:
                drawHelpScreen(g);
                break;
            default:
                drawMenuScreen(g);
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

    public void drawMenuScreen(Graphics g) {
        // Sprite 38 only advances while idleTicks is zero or below. It steps through introFrames
        // and wraps before reaching the last entry.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (idleTicks <= 0) {
            spriteFrame[38] = introFrames[introIndex];
            spriteX[38] = (short) introX;
            spriteY[38] = (short) introY;
            drawSprite(g, 38);
            introIndex++;
            if (introIndex >= (introFrames.length - 1)) {
                introIndex = 0;
                // pick a new position that keeps clear of the screen centre
                introX = randomInt(screenX(0), (screenX(screenWidth - 29)));
                // The sprite is 29 pixels wide and its middle is at introX+14. Positions overlapping
                // the 42-pixel band on either side of the centre are pushed out. At a width of
                // 240, introX 100 becomes 49, and introX 110 becomes 162.
                if ((introX + 14 < screenX(screenWidth / 2)) && (introX + 29) > (screenX(screenWidth / 2) - 42)) {
                    introX = (screenX(screenWidth / 2) - 42) - 29;
                } else if ((introX + 14 >= screenX(screenWidth / 2)) && introX < (screenX(screenWidth / 2) + 42)) {
                    introX = (screenX(screenWidth / 2) + 42);
                }

                // The new y is random from 0 to 25. The next pass waits 30–50 ticks, and the flag
                // forces a repaint.
                introY = randomInt(screenY(0), screenY(25));

                idleTicks = randomInt(30, 50);
                needsRepaint = true;
            }

        }

        // Sprite 1 is drawn with frame 0 at the top centre on every intro frame, and the screen's
        // records are drawn after it.
        spriteFrame[1] = 0;
        spriteX[1] = (short) screenX(screenWidth / 2);
        spriteY[1] = (short) screenY(0);
        drawSprite(g, 1);
        drawScreenItems(g, currentState);
    }

    /**
     * Type-0 records draw the title, types 1–3 draw rows with their record index, and 5–6 draw
     * icons. The description for type 4 is drawn once however many type-4 records there are.
     * rowCounter starts from zero on each pass, and the arrows are drawn last, over everything
     * else.
     */
    public void drawScreenItems(Graphics g, int screen) {

        int recordCount = screenItems[screen].length / 4;

        rowCounter = 0;
        boolean menuShown = false;
        for (int k = 0; k < recordCount; k++) {
            short type = screenItems[screen][(k * 4) + 2];
            switch (type) {
                case 0:
                    drawTitle(g, screen);
                    break;
                case 1:
                case 2:
                case 3:
                    drawRow(g, screen, k);
                    break;
                case 4:
                    if (!menuShown) {
                        drawDescription(g);
                        menuShown = true;
                    }
                    break;
                case 5:
                case 6:
                    drawIcon(g, screen, k);
                    break;
            }

        }

        drawArrows(g, screen);
    }

    /*
     * Draws the menu screens and the isometric board of a grid puzzle MIDlet. Menu code reads
     * per-screen descriptors from screenItems: the title string id at index 0, a mode flag at index 1 (0
     * for an option list, 1 for help text), and four shorts per item, giving the string id at i*4, the
     * item type at i*4+2 and the icon frame at i*4+3. Every sprite is drawn by setting its slot in
     * spriteFrame, spriteX and spriteY and then calling drawSprite. Over-wide text scrolls through field
     * triples that persist between frames and set needsRepaint. Board cells are placed isometrically
     * at x*17 - y*17 and x*9 + y*9 from the origin given by boardOriginX and boardOriginY.
     *
     * Grid puzzle game MIDlet.
     */

    // Draws the title bar; text wider than the bar scrolls back and forth.
    public void drawTitle(Graphics g, int activeScreen) {
        // Only a non-negative title id draws a bar.
        if (screenItems[activeScreen][0] > -1) {
            // Number of 16px middle segments on each side of the 84px centre; for example,
            // screenWidth 240 gives (120 - 42 - 31) / 16 = 2.
            int cnt = (((screenWidth / 2) - 42) - 31) / 16;
            // Left end of the bar: with screenWidth 240 and cnt 2 this is screenX(120 - 42 - 32 -
            // 31) = screenX(15), and the segments start 31px to its right.
            int offset = screenX(((screenWidth / 2) - 42) - (cnt * 16) - 31);

            for (int i = 0; i < cnt; i++) {
                spriteFrame[40] = 0;
                spriteX[40] = (short) (offset + 31 + (i * 16));
                spriteY[40] = 54;
                drawSprite(g, 40);
            }
            spriteFrame[39] = 0;
            spriteX[39] = (short) offset;
            spriteY[39] = 54;
            drawSprite(g, 39);

            // Right end of the bar, mirrored: 120 + 42 + 32 = 194 for the same example; segments
            // are laid leftward from 16px before it.
            offset = screenX(((screenWidth / 2) + 42) + (cnt * 16));

            for (int j = 0; j < cnt; j++) {
                spriteFrame[40] = 0;
                spriteX[40] = (short) ((offset - 16) - (j * 16));
                spriteY[40] = 54;
                drawSprite(g, 40);
            }
            spriteFrame[41] = 0;
            spriteX[41] = (short) offset;
            spriteY[41] = 54;
            drawSprite(g, 41);

            // Vertically centres the text in the bar and corrects for the gap between the font's
            // height and its baseline.
            int textY = screenY((54 + (font.getHeight() / 2)) - 7)
                    + (17 - (font.getHeight() / 2) + ((font.getHeight() - font.getBaselinePosition()) / 2));
            String str = getString(screenItems[activeScreen][0]);
            int textX = screenX((screenWidth / 2) - (textWidth(str, font) / 2));
            // Clips to the inside of the bar (85px centre plus the segments on both sides), so
            // scrolled text cannot spill over the caps.
            g.setClip((screenX(((screenWidth / 2) - 42) - (cnt * 16))) - 1,
                    textY - 1,
                    85 + ((cnt * 2) * 16) + 2,
                    font.getHeight() + 2);
            // Scrolling starts only when the text plus its 1px border is wider than the clip; the
            // text is then pinned to the clip's left edge and moved by titleScrollX.
            if (textWidth(str, font) + 2 > g.getClipWidth()) {
                textX = g.getClipX() + 1;
                // While paused, the step stays 0, so the text holds still for 15 frames.
                if (titleScrollPause > 0) {
                    titleScrollPause--;
                    titleScrollStep = 0;
                } else {
                    int overflow = (textWidth(str, font) + 2) - g.getClipWidth();
                    // At the left limit (offset equal to minus the overflow) a leftward step
                    // triggers a pause, and after the pause the step turns to +1; at offset 0 the
                    // mirror case pauses and then sets -1. From a fresh start (offset 0, step 0)
                    // the first step is -1.
                    if (textX + titleScrollX <= textX - overflow) {
                        if (titleScrollStep < 0) {
                            titleScrollPause = 15;
                            titleScrollStep = 0;
                        } else {
                            titleScrollStep = 1;
                        }
                    } else if (textX + titleScrollX >= textX) {
                        if (titleScrollStep > 0) {
                            titleScrollPause = 15;
                            titleScrollStep = 0;
                        } else {
                            titleScrollStep = -1;
                        }
                    }
                }
                titleScrollX += titleScrollStep;
                needsRepaint = true;
            }
            drawStringWithBorder(g, str, (textX + titleScrollX), textY, 0xFFF300, 0xFFFFB5, 0xFFAA00, 0x180000, 20);
            // Restores the full-screen clip for later drawing.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // Draws one menu item row; the selected row is highlighted and its text scrolls when too wide.
    public void drawRow(Graphics g, int activeScreen, int i) {
        // Rows are 34px apart, starting 37px below the title area and shifted up by firstVisibleRow rows
        // when the list is scrolled.
        int y = screenY((54 + (font.getHeight() / 2)) - 7) + 37 + (34 * (rowCounter - firstVisibleRow));
        String str = getString(screenItems[activeScreen][i * 4 + 0]);
        int textX = screenX((screenWidth / 2) - (textWidth(str, font) / 2));

        // A row is drawn only if it ends above the 19px bottom margin and is not scrolled above
        // the first visible row.
        if (y + 34 <= screenY(screenHeight - 19) && rowCounter >= firstVisibleRow) {
            // Middle segments between two 31px caps; screenWidth 240 gives 178 / 16 = 11 segments,
            // with the remainder 2 split as a 1px left offset.
            int cnt = (screenWidth - 31 - 31) / 16;
            int offset = screenX(((screenWidth - 31 - 31) % 16) / 2);

            spriteFrame[35] = 0;
            spriteX[35] = (short) offset;
            spriteY[35] = (short) y;
            drawSprite(g, 35);

            // The selected row gets a blinking marker (sprite 50) at each end, with its frame
            // taken from blinkPattern.
            if (cursor == rowCounter) {
                spriteFrame[50] = blinkPattern[blinkIndex];
                spriteX[50] = (short) (offset + 15 + 1);
                spriteY[50] = (short) (y + 18);
                drawSprite(g, 50);
            }

            for (int j = 0; j < cnt; j++) {
                spriteFrame[36] = 0;
                spriteX[36] = (short) (offset + 31 + (j * 16));
                spriteY[36] = (short) y;
                drawSprite(g, 36);
            }

            spriteFrame[37] = 0;
            spriteX[37] = (short) (offset + 31 + (cnt * 16));
            spriteY[37] = (short) y;
            drawSprite(g, 37);

            if (cursor == rowCounter) {
                spriteFrame[50] = blinkPattern[blinkIndex];
                spriteX[50] = (short) (offset + 31 + (cnt * 16) + 15 - 1);
                spriteY[50] = (short) (y + 18);
                drawSprite(g, 50);
            }

            blinkIndex++;
            if (blinkIndex >= blinkPattern.length) {
                blinkIndex = 0;
            }

            // Items of type 3 show an icon whose frame comes from getSetting(i - 1), and their
            // text starts 23px further right.
            if (screenItems[activeScreen][i * 4 + 2] == 3) {
                textX = offset + 31;
                spriteFrame[0] = (byte) getSetting(i - 1);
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
            if (screenItems[activeScreen][i * 4 + 2] == 3) {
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

            // Same pause-and-bounce scrolling as drawTitle, kept in itemScrollX, itemScrollStep and
            // itemScrollPause.
            if (cursor == rowCounter) {
                if (textWidth(str, font) + 2 > g.getClipWidth()) {
                    if (itemScrollPause > 0) {
                        itemScrollPause--;
                        itemScrollStep = 0;
                    } else {
                        int overflow = (textWidth(str, font) + 2) - g.getClipWidth();
                        if (textX + itemScrollX <= textX - overflow) {
                            if (itemScrollStep < 0) {
                                itemScrollPause = 15;
                                itemScrollStep = 0;
                            } else {
                                itemScrollStep = 1;
                            }
                        } else if (textX + itemScrollX >= textX) {
                            if (itemScrollStep > 0) {
                                itemScrollPause = 15;
                                itemScrollStep = 0;
                            } else {
                                itemScrollStep = -1;
                            }
                        }
                    }
                    itemScrollX += itemScrollStep;
                    needsRepaint = true;
                }
                drawStringWithBorder(g, str, (textX + itemScrollX), textY, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0xFF0000, 20);
            } else {
                // Rows that are not selected use border colour 0 instead of the selected row's
                // border colour.
                drawStringWithBorder(g, str, textX, textY, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0, 20);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Advanced even when the row was not drawn, so row numbers stay in step with item indexes.
        rowCounter++;
    }

    /**
     * Visible line count = space between the title area and the bottom margins divided by line
     * height; for example, font height 16 and screenHeight 320 give (320 - 55 - 19 - 37) / 18 =
     * 11.
     */
    public void drawDescription(Graphics g) {
        int displayY = (54 + (font.getHeight() / 2)) - 7;
        int maxItems = (screenHeight - (displayY) - 19 - 37) / (font.getHeight() + 2);

        if (currentState == 15) {
            drawCenteredLines(g, textLines, maxItems, screenY(displayY) + 37, font.getHeight() + 2,
                    0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0, 20);
        } else {
            drawTextLines(g, textLines, maxItems, screenX(10), screenY(displayY) + 37, font.getHeight() + 2,
                    0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0, 20);
        }
    }

    /**
     * Draws min(arr.length, maxlines) lines starting at arr[textScroll]; textScroll must not
     * exceed arr.length minus that count, or the array access throws.
     */
    public void drawTextLines(Graphics g, String[] arr, int maxlines, int startX, int startY, int rowHeight, int color1, int color2, int color3, int border, int fontOffset) {
        int cnt = arr.length < maxlines ? arr.length : maxlines;
        for (int i = 0; i < cnt; i++) {
            drawStringWithBorder(g, arr[i + textScroll], startX, startY + (rowHeight * i), color1, color2, color3, border, fontOffset);
        }
    }

    /**
     * Same as drawTextLines, but each line is centred on its own width.
     */
    public void drawCenteredLines(Graphics g, String[] arr, int maxlines, int startY, int rowHeight, int color1, int color2, int color3, int border, int fontOffset) {
        int cnt = arr.length < maxlines ? arr.length : maxlines;
        for (int i = 0; i < cnt; i++) {
            drawStringWithBorder(g,
                    arr[i + textScroll],
                    screenX((screenWidth / 2) - (textWidth(arr[i + textScroll], font) / 2)),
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
        switch (screenItems[activeScreen][i * 4 + 2]) {
            case 5:
                drawX = screenX(1);
                break;

            case 6:
                drawX = screenX(screenWidth) - 18 - 1;
                break;

            default:
                break;
        }
        spriteFrame[0] = (byte) screenItems[activeScreen][i * 4 + 3];
        spriteX[0] = (short) drawX;
        spriteY[0] = (short) (screenY(screenHeight) - 18 - 1);
        drawSprite(g, 0);
    }

    // Draws the up/down arrows when the menu or help text can scroll further.
    public void drawArrows(Graphics g, int activeScreen) {
        int arrowY = screenY(screenHeight) - 18 - 1;
        int maxVisibleLines = (screenHeight - (54 + (font.getHeight() / 2) - 7) - 19 - 37) / (font.getHeight() + 2);
        // The first arrow (frame 0, left of centre) shows for an option list (mode 0) when the
        // cursor is not on the first option, or for help text (mode 1) when textScroll is above 0.
        if (cursor != 0 && getOptionsCount(activeScreen) > 0 && screenItems[activeScreen][1] == 0
                || textScroll != 0 && screenItems[activeScreen][1] == 1) {
            spriteFrame[2] = 0;
            spriteX[2] = (short) (screenX(screenWidth / 2) - 18);
            spriteY[2] = (short) (arrowY);
            drawSprite(g, 2);
        }
        // The second arrow (frame 1, right of centre) shows for an option list when the cursor is
        // not on the last option, or for help text longer than the screen until textScroll reaches
        // length minus the visible lines.
        if (cursor != getOptionsCount(activeScreen) - 1 && getOptionsCount(activeScreen) > 0 && screenItems[activeScreen][1] == 0
                || textScroll != textLines.length - maxVisibleLines
                && textLines.length > maxVisibleLines
                && screenItems[activeScreen][1] == 1) {
            spriteFrame[2] = 1;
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
        drawMoveEffect(g);
        if (roundWon) {
            drawMiniMap(g);
        } else {
            drawModeControls(g);
        }
        drawHud(g);
    }

    public void drawCells(Graphics g) {
        // cells 3, 4 and 5
        for (int y = visibleRowStart; y < visibleRowEnd; y++) {
            for (int x = visibleColStart; x < visibleColEnd; x++) {
                // First pass: cell codes 3, 4 and 5 use their cellSprites sprite and the high nibble.
                if (board[y][x] == 3 || board[y][x] == 4 || board[y][x] == 5) {
                    drawCellAt(g, cellSprites[board[y][x]], boardMeta[y][x] >> 4 & 0x0F, x, y);
                }
            }
        }

        // all other cells except 0, 2, 6 and 7
        for (int y = visibleRowStart; y < visibleRowEnd; y++) {
            // Codes 3 to 5 are skipped as well, so code 1 and every code from 8 upward are drawn
            // here with sprite 4 and the low nibble.
            for (int x = visibleColStart; x < visibleColEnd; x++) {
                if (board[y][x] == 3 || board[y][x] == 4 || board[y][x] == 5 ||
                        board[y][x] == 6 || board[y][x] == 7 || board[y][x] == 0 || board[y][x] == 2) {
                    continue;
                }
                drawCellAt(g, 4, boardMeta[y][x] & 0x0F, x, y);
            }
        }

        // Hint view: cells are drawn in row order, with piece cells shown in plain palette colours
        // instead of their sprites.
        if (inputMode == 1 && settings[3] == 1) {
            for (int y = visibleRowStart; y < visibleRowEnd; y++) {
                for (int x = visibleColStart; x < visibleColEnd; x++) {
                    if (board[y][x] == 0 || board[y][x] == 6 || board[y][x] == 7) {
                        drawCellAt(g, cellSprites[board[y][x]], boardMeta[y][x] >> 4 & 0x0F, x, y);
                    } else if (board[y][x] == TILE_BONUS || board[y][x] == TILE_FILLED) {
                        if (board[y][x] == TILE_BONUS)
                            drawCellAt(g, cellSprites[1], boardMeta[y][x] >> 4 & 0x0F, x, y);
                        drawCellAt(g, 9, 15, x, y);
                    } else if (board[y][x] >= 8 && board[y][x] <= 29 ||
                            board[y][x] >= 52 && board[y][x] <= 73 ||
                            board[y][x] >= 30 && board[y][x] <= 51) {
                        // fold the ranges 30..51 and 52..73 onto 8..29
                        int x1 = board[y][x];
                        // For example, code 35 folds to 13 and code 60 to 16, which reads
                        // pieceFrames[8].
                        if (board[y][x] >= 30) {
                            x1 -= 22;
                        }
                        if (board[y][x] >= 52) {
                            x1 -= 22;
                        }
                        drawCellAt(g, 9, pieceFrames[x1 - 8], x, y);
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
                    if (x >= visibleColStart && x < visibleColEnd && y >= visibleRowStart && y < visibleRowEnd && (board[y][x] == 0 || board[y][x] == 2 || board[y][x] == 6 || board[y][x] == 7 || board[y][x] >= 52 && board[y][x] <= 73 || board[y][x] >= 30 && board[y][x] <= 51)) {
                        drawCellAt(g, cellSprites[board[y][x]], boardMeta[y][x] >> 4 & 0x0F, x, y);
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
                    if (x >= visibleColStart && x < visibleColEnd && y >= visibleRowStart && y < visibleRowEnd && (board[y][x] == 0 || board[y][x] == 2 || board[y][x] == 6 || board[y][x] == 7 || board[y][x] >= 52 && board[y][x] <= 73 || board[y][x] >= 30 && board[y][x] <= 51)) {
                        drawCellAt(g, cellSprites[board[y][x]], boardMeta[y][x] >> 4 & 0x0F, x, y);
                    }
                    x++;
                    y--;
                } while (x < board.length);
            }
        }
    }

    public void drawCursor(Graphics g) {
        // The piece outline is drawn when the cursor is on a piece cell (codes 8..73) or inputMode
        // is neither 0 nor 2; otherwise only the single cursor cell is highlighted.
        if (board[cursorY][cursorX] >= 8 && board[cursorY][cursorX] <= 29
                || board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51
                || board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73
                || inputMode != 0 && inputMode != 2) {
            int drawX = cursorX;
            int drawY = cursorY;
            byte currentPiece[][] = pieceShape;
            if (inputMode != 1) {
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

            // Highlights every non-empty cell of the piece and passes the shape value to drawCursorTile
            // as its mode.
            for (int j = 0; j < currentPiece.length; j++) {
                for (int i = 0; i < currentPiece[j].length; i++) {
                    if (currentPiece[j][i] != -1) {
                        drawCursorTile(g, i + drawX, j + drawY, currentPiece[j][i]);
                    }
                }
            }

            // Redraws each cell's own sprite after all the highlights, so the piece stays on top
            // of them.
            if (inputMode != 1) {
                for (int j = 0; j < currentPiece.length; j++) {
                    for (int i = 0; i < currentPiece[j].length; i++) {
                        if (currentPiece[j][i] != -1) {
                            redrawCell(g, i + drawX, j + drawY);
                        }
                    }
                }
            }

        } else {
            // Mode -1 matches none of drawCursorTile's special cases.
            drawCursorTile(g, cursorX, cursorY, -1);
            redrawCell(g, cursorX, cursorY);
        }
    }

    public void drawCursorTile(Graphics g, int tx, int ty, int cursorDrawMode) {
        int cursorDrawTileIndex = 0;

        // Hint view: one sprite 9 per cell, frame 12 by default, replaced by
        // pieceFrames[pieceType] on code 1 or 2 cells and by fixed frames for the listed
        // pieceType and mode pairs.
        if (inputMode == 1) {
            cursorDrawTileIndex = 12;
            if (board[ty][tx] == TILE_FILLED || board[ty][tx] == TILE_BONUS) {
                cursorDrawTileIndex = pieceFrames[pieceType];
            }
            if (pieceType == 4 && cursorDrawMode == 56) {
                if (board[ty][tx] == TERRAIN_OCEAN) {
                    cursorDrawTileIndex = 1;
                } else {
                    cursorDrawTileIndex = 13;
                }
            }
            if (pieceType == 5 && cursorDrawMode == 57 || pieceType == 6 && cursorDrawMode == 58) {
                if (board[ty][tx] == TILE_EMPTY) {
                    cursorDrawTileIndex = 2;
                } else {
                    cursorDrawTileIndex = 14;
                }
            }
            spriteFrame[9] = (byte) cursorDrawTileIndex;
            spriteX[9] = (short) (screenX(boardOriginX) + (tx * 17) - (ty * 17));
            spriteY[9] = (short) (screenY(boardOriginY) + (tx * 9) + (ty * 9));
            drawSprite(g, 9);
            return;
        }

        // Highlight sprite 54 at the cell's isometric position, then sprite 4 again for the codes
        // that drawCells' second pass draws, so that sprite stays above the highlight.
        spriteFrame[54] = 0;
        spriteX[54] = (short) (screenX(boardOriginX) + (tx * 17) - (ty * 17));
        spriteY[54] = (short) (screenY(boardOriginY) + (tx * 9) + (ty * 9));
        drawSprite(g, 54);
        if (board[ty][tx] != 3 && board[ty][tx] != 4 && board[ty][tx] != 5 && board[ty][tx] != 6 && board[ty][tx] != 7 && board[ty][tx] != 0 && board[ty][tx] != 2) {
            drawCellAt(g, 4, boardMeta[ty][tx] & 0x0F, tx, ty);
        }
    }

    public void redrawCell(Graphics g, int tx, int ty) {
        // Code 1 cells get no redraw here.
        if (board[ty][tx] != TILE_FILLED) {
            drawCellAt(g, cellSprites[board[ty][tx]], boardMeta[ty][tx] >> 4 & 0x0F, tx, ty);
        }
    }

    // Draws sprite cellImgIndex for a board cell when it lies near the visible area.
    public void drawCellAt(Graphics g, int spriteId, int frame, int cellX, int cellY) {
        // A cellSprites entry of -1 means the code has no sprite.
        if (spriteId == -1) {
            return;
        }
        // For example, cell (2,1) lands 17px right and 27px down from the origin.
        int drawX = (screenX(boardOriginX) + (cellX * 17) - (cellY * 17));
        int drawY = (screenY(boardOriginY) + (cellX * 9) + (cellY * 9));

        // Skips cells more than 102px (6 * 17) or 54px (6 * 9) outside the screen; drawSprite is
        // not called for them.
        if (drawX < screenX(0) - 102
                || drawX > screenX(screenWidth) + 102
                || drawY < screenY(0) - 54
                || drawY > screenY(screenHeight) + 54) {
            return;
        }

        spriteFrame[spriteId] = (byte) frame;
        spriteX[spriteId] = (short) drawX;
        spriteY[spriteId] = (short) drawY;
        if (spriteId != -1) {
            drawSprite(g, spriteId);
        }
    }

    // Draws the dropping block's animation and its bonus text.
    public void drawMoveEffect(Graphics g) {
        // Of the whole window, only the cell (blockRight, blockBottom) passes the checks below, so
        // the block is drawn once and only while that corner lies near the screen.
        for (int i = visibleRowStart; i < visibleRowEnd; i++) {

            for (int j = visibleColStart; j < visibleColEnd; j++) {

                // skip tiles far outside the screen
                int drawX = (screenX(boardOriginX) + (j * 17) - (i * 17));
                int drawY = (screenY(boardOriginY) + (j * 9) + (i * 9));

                if (drawX < screenX(0) - 102 || drawX > screenX(screenWidth) + 102 || drawY < screenY(0) - 54 || drawY > screenY(screenHeight) + 54) {
                    continue;
                }

                // only in the vertical and horizontal ranges of the block
                if (!(j >= blockLeft && j <= blockRight && i == blockBottom || i >= blockTop && i <= blockBottom && j == blockRight)) {
                    continue;
                }
                // only at the block's last cell, while the animation runs and the block exists
                if (dropFrame >= blockEffectFrames.length || activeBlock == null || j != blockRight || i != blockBottom) {
                    continue;
                }

                // Each non-empty block cell gets sprite 55, with a frame offset by the cell's x +
                // y.
                for (int y2 = blockTop; y2 <= blockBottom; y2++) {
                    for (int x2 = blockLeft; x2 <= blockRight; x2++) {
                        if (activeBlock[y2 - blockTop][x2 - blockLeft] != -1) {
                            spriteFrame[55] = blockEffectFrames[(dropFrame + y2 + x2) % blockEffectFrames.length];
                            spriteX[55] = (short) (screenX(boardOriginX) + (x2 * 17) - (y2 * 17));
                            spriteY[55] = (short) (screenY(boardOriginY) + (x2 * 9) + (y2 * 9) - (!blockRemoved ? dropFrame : 0));
                            drawSprite(g, 55);
                        }

                        // Cells with codes 30..51 also get a two-part label:
                        // pieceScoring[activeBlockType][2] signed by scoreChange, then how far scoreChange goes
                        // beyond it. With a value of 3, scoreChange 5 shows "+3" " +2", scoreChange -5
                        // shows "-3" " -2", and scoreChange 2 shows "+3" " +0".
                        if (activeBlock[y2 - blockTop][x2 - blockLeft] >= 30 && activeBlock[y2 - blockTop][x2 - blockLeft] <= 51) {
                            String str = scoreChange > 0 ? ("+" + pieceScoring[activeBlockType][2]) : ("-" + pieceScoring[activeBlockType][2]);
                            String s2 = scoreChange > 0 ? " +0" : " -0";
                            if (scoreChange > pieceScoring[activeBlockType][2]) {
                                s2 = " +" + (scoreChange - pieceScoring[activeBlockType][2]);
                            } else if (scoreChange < -pieceScoring[activeBlockType][2]) {
                                s2 = " " + (scoreChange + pieceScoring[activeBlockType][2]);
                            }
                            int color1 = 0xAFFF05;
                            int color2 = 0xD9FF87;
                            int color3 = 0x93D604;
                            int color4 = 0xFFF300;
                            int color5 = 0xFFFFB5;
                            int color6 = 0xFFAA00;
                            // A negative scoreChange switches both parts to red shades.
                            if (scoreChange < 0) {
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
                                    screenX(boardOriginX) + ((x2 + 1) * 17) - (y2 * 17)
                                    - (font.stringWidth(str) + font.stringWidth(s2)) / 2,
                                    screenY(boardOriginY) + (x2 * 9) + ((y2 - 1) * 9) - (!blockRemoved ? dropFrame : 0),
                                    color1, color2, color3, 0, 20);
                            drawStringWithBorder(g, s2,
                                    screenX(boardOriginX) + ((x2 + 1) * 17) - (y2 * 17)
                                    - (font.stringWidth(str) + font.stringWidth(s2)) / 2 + font.stringWidth(str),
                                    screenY(boardOriginY) + (x2 * 9) + ((y2 - 1) * 9) - (!blockRemoved ? dropFrame : 0),
                                    color4, color5, color6, 0, 20);
                        }
                    }
                }
            }
        }
    }

    /*
     * Draws a grid puzzle's screens on a MIDP Graphics: the isometric board with its cursor, the score
     * HUD, a bottom panel listing the selected tile type, a scrolling error text, a centred message
     * box and a tiled help page. Every drawn image goes through shared sprite slots: a caller writes a
     * frame into spriteFrame and a position into spriteX and spriteY, then calls drawSprite with that
     * slot, so these writes must come right before each draw. Any text wider or taller than its clip
     * scrolls back and forth, one pixel per paint, with its own offset, step and pause fields. Each
     * scroll sets needsRepaint so that painting continues.
     */

    /**
     * Draws the overlay for the current mode held in inputMode. Mode 2 shows the type panel, mode
     * 3 the error panel, and modes 0 and 1 only corner buttons. Modes 2 and 3 then add the two
     * inset buttons at the end.
     */
    public void drawModeControls(Graphics gc) {
        if (inputMode == 2) {
            //DISPLAYS CURRENT TOKEN TYPE
            drawPanel(gc);
            // For example, a count of 3 and a name of "Gem" give "3x Gem". Practice mode shows the
            // name alone.
            String s = pieceStock[pieceType] + "x " + pieceNames[pieceType];
            if (practiceMode) {
                s = pieceNames[pieceType];
            }
            // Clip to the panel's text row: 24 px in from the left, screenWidth-48 wide, and one
            // extra pixel on each side for the text border.
            gc.setClip(screenX(24)-1, screenY(screenHeight-(40+font.getHeight()+8))+4+(font.getHeight()-font.getBaselinePosition())/2-1, screenX(screenWidth-48)+2, font.getHeight()+2);
            // Scroll only when the text plus its 2 px border overflows the clip. Otherwise it is
            // centred and the scroll state is left as it is.
            if (textWidth(s, font)+2 > gc.getClipWidth()) {
                int x = gc.getClipX()+1;
                //Rebound!
                if (panelScrollPause > 0) {
                    panelScrollPause--;
                    panelScrollStep = 0;
                } else if (x+panelScrollX <= x-(textWidth(s, font)+2-gc.getClipWidth())) { //Reached left end
                    if (panelScrollStep < 0) {
                        panelScrollPause = 15;
                        panelScrollStep = 0;
                    } else {
                        panelScrollStep = 1;
                    }
                } else if (x+panelScrollX >= x) {
                    if (panelScrollStep > 0) {
                        panelScrollPause = 15;
                        panelScrollStep = 0;
                    } else {
                        panelScrollStep = -1;
                    }
                }
                panelScrollX += panelScrollStep;
                drawStringWithBorder(gc, s, x+panelScrollX, screenY(screenHeight-(40+font.getHeight()+8))+4+(font.getHeight()-font.getBaselinePosition())/2, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
                // Keeps paints coming so the scroll advances on the next frame.
                needsRepaint = true;
            } else {
                drawStringWithBorder(gc, s, screenX(screenWidth/2-font.stringWidth(s)/2), screenY(screenHeight-(40+font.getHeight()+8))+4+(font.getHeight()-font.getBaselinePosition())/2, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
            }
            // Draws the type's shape in isometric layout below the text. Column j moves +8 px
            // right and +4 px down, row i moves 8 px left and 4 px down, and cells marked -1 are
            // skipped.
            byte[][] shape = shapeTemplates[pieceType];
            for (int i = 0; i < shape.length; i++) {
                for (int j = 0; j < shape[i].length; j++) {
                    if (shape[i][j] == -1) {
                        continue;
                    }
                    
                    int xx = screenX(screenWidth/2)+(j*16)/2-i*16/2;
                    int yy = screenY(screenHeight-40)+(j*8)/2+i*8/2;
                     
                    // Frame comes from the type's pieceFrames entry. Three type and cell-value
                    // pairs override it with frames 1 or 2.
                    byte frame = pieceFrames[pieceType];
                    if (pieceType == 4 && shape[i][j] == 56) {
                        frame = 1;
                    }
                    if ((pieceType == 5 && shape[i][j] == 57)
                        || (pieceType == 6 && shape[i][j] == 58)) {
                        frame = 2;
                    }
                    spriteFrame[33] = frame;
                    spriteX[33] = (short)xx;
                    spriteY[33] = (short)yy;
                    drawSprite(gc, 33);
                }
            }
            //Left button
            if (hasPrevious()) {
                spriteFrame[34] = 0;
                spriteX[34] = (short)(screenX(screenWidth/2)-48-4);
                spriteY[34] = (short)(screenY(screenHeight-(40+font.getHeight()+8)/2-6));
                drawSprite(gc, 34);
            }
            //Right button
            if (hasNext()) {
                spriteFrame[34] = 1;
                spriteX[34] = (short)(screenX(screenWidth/2)+48-4);
                spriteY[34] = (short)(screenY(screenHeight-(40+font.getHeight()+8)/2-6));
                drawSprite(gc, 34);
            }
            
        } else if (inputMode == 3) {
            drawPanel(gc);
            // Usable text height is the panel height (40+font height+8) minus 8. With a 16 px
            // font, that is 56 px, which fits 3 lines.
            int h = 40+font.getHeight()+8-8;
            int lines = (removePromptLines.length < h/font.getHeight()) ? removePromptLines.length : h/font.getHeight();
            int w = screenWidth-5-5;
            int yy = screenY(screenHeight-(40+font.getHeight()+8)+4);
            gc.setClip(3, yy, w+2, h);
            // Same bounce as the panel text, but vertical: the offset runs from 0 down to
            // -(lines*font height+2-clip height) and back, with 15-frame pauses at each end.
            if (removePromptLines.length > lines && !gamePaused) {
                //Rebounding
                if (promptScrollPause > 0) {
                    promptScrollPause--;
                    promptScrollStep = 0;
                } else if (yy+promptScrollY <= yy-(removePromptLines.length*font.getHeight()+2-gc.getClipHeight())) {
                    if (promptScrollStep < 0) {
                        promptScrollPause = 15;
                        promptScrollStep = 0;
                    } else {
                        promptScrollStep = 1;
                    }
                } else if (yy+promptScrollY >= yy) {
                    if (promptScrollStep > 0) {
                        promptScrollPause = 15;
                        promptScrollStep = 0;
                    } else {
                        promptScrollStep = -1;
                    }
                }
                promptScrollY += promptScrollStep;
                needsRepaint = true;
            }
            for (int i = 0; i < removePromptLines.length; i++) {
                int xx = screenX(screenWidth/2)-font.stringWidth(removePromptLines[i])/2;
                drawStringWithBorder(gc, removePromptLines[i], xx, yy+promptScrollY, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);     
                yy += font.getHeight();
            }
            // Restores the full-screen clip so that later drawing is not cut to the panel.
            gc.setClip(0,0,screenWidth,screenHeight);
        } else if (inputMode == 1) {
            // Mode 1 puts frame 5 at the bottom left and frame 0 at the bottom right, 1 px from
            // the edges.
            spriteFrame[0] = 5;
            spriteX[0] = (short)screenX(1);
            spriteY[0] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 0);
            
            spriteFrame[0] = 0;
            spriteX[0] = (short)(screenX(screenWidth)-18-1);
            spriteY[0] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 0);
        } else if (inputMode == 0 && !roundOver) {
            spriteFrame[0] = 4;
            spriteX[0] = (short)(screenX(screenWidth)-18-1);
            spriteY[0] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 0);
        }
        // Modes 2 and 3 place their buttons 8 px in from the corners, clear of the panel's rounded
        // frame.
        if (inputMode == 2 || inputMode == 3) {
            spriteFrame[0] = 1;
            spriteX[0] = (short)(screenX(8));
            spriteY[0] = (short)(screenY(screenHeight)-18-8);
            drawSprite(gc, 0);
            
            spriteFrame[0] = 0;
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
        spriteFrame[42] = 0;
        spriteX[42] = (short)(screenX(0)+1);
        spriteY[42] = (short)(screenY(screenHeight-(40+font.getHeight()+8))+1);
        drawSprite(gc, 42);
        spriteFrame[42] = 1;
        spriteX[42] = (short)screenX(screenWidth-1-23);
        spriteY[42] = (short)(screenY(screenHeight-(40+font.getHeight()+8))+1);
        drawSprite(gc, 42);
        spriteFrame[43] = 0;
        spriteX[43] = (short)(screenX(0)+1);
        spriteY[43] = (short)(screenY(screenHeight-(40+font.getHeight()+8))+(40+font.getHeight()+8)-1-6);
        drawSprite(gc, 43);
        spriteFrame[43] = 1;
        spriteX[43] = (short)screenX(screenWidth-1-6);
        spriteY[43] = (short)(screenY(screenHeight-(40+font.getHeight()+8))+(40+font.getHeight()+8)-1-6);
        drawSprite(gc, 43);
    }
    
    /** True if any entry before the current one has a positive count. */
    public boolean hasPrevious() {
        // Scans downward from the entry just before pieceType. It returns false at index 0, where
        // the loop never runs.
        for (int i = pieceType-1; i >= 0; i--) {
            if (pieceStock[i] > 0) {
                return true;
            }
        }
        return false;
    }
    /** True if any entry after the current one has a positive count. */
    public boolean hasNext() {
        // Scans upward from the entry after pieceType. It returns false when pieceType is the
        // last entry.
        for (int i = pieceType+1; i < pieceStock.length; i++) {
            if (pieceStock[i] > 0) {
                return true;
            }
        }
        return false;
    }
    /** Sums all counts. */
    public int countStock() {
        // Entries are bytes, so negative counts lower the total.
        int n = 0;
        for (int i = 0; i < pieceStock.length; i++) {
            n += pieceStock[i];
        }
        return n;
    }
    /**
     * Draws the top-left counters, then the end dialog when roundOver is set, then a scrolling
     * hint line at the bottom. The hint names the selected type in mode 1, or the type under the
     * cursor in mode 0 when that cell holds a tile value.
     */
    public void drawHud(Graphics gc) {
        //HUDs
        if (!practiceMode) {
            spriteFrame[56] = 0;
            spriteX[56] = (short)screenX(0);
            spriteY[56] = (short)screenY(1);
            drawSprite(gc, 56);
            if (settings[4] == 1) {
                if (timeLeft > 0) {
                    // Each entry of romanNumerals[timeLeft] is a frame for slot 51, placed 10 px
                    // apart starting at x 17.
                    for (int i = 0; i < romanNumerals[timeLeft].length; i++) {
                        spriteFrame[51] = romanNumerals[timeLeft][i];
                        spriteX[51] = (short)screenX(17+(11-1)*i);
                        spriteY[51] = (short)screenY(1);
                        drawSprite(gc, 51);
                    }
                }
            } else {
                drawStringWithBorder(gc, ""+(timeLeft < 0 ? 0 : timeLeft), screenX(17), screenY(1)+(font.getHeight()-font.getBaselinePosition())/2, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
            }
        }
        // The second row sits below the first at 1 + max(14, font height). With a 12 px font that
        // is 15. Practice mode moves it up to row 1, because the first row is not drawn then.
        int lineY = 1+((14 > font.getHeight()) ? 14 : font.getHeight());
        String s = currentScore + " / " + targetScore;
        if (practiceMode) {
            lineY = 1;
            s = "" + currentScore;
        }
        spriteFrame[52] = 0;
        spriteX[52] = (short)screenX(0);
        spriteY[52] = (short)screenY(lineY);
        drawSprite(gc, 52);
        drawStringWithBorder(gc, s, screenX(17), screenY(lineY)+(font.getHeight()-font.getBaselinePosition())/2, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);

        if (roundOver) {
            spriteFrame[0] = 1;
            spriteX[0] = (short)screenX(1);
            spriteY[0] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 0);
            // The right-hand button appears only when the round is not won and levelIndex is above 0.
            if (!roundWon && levelIndex > 0) {
                spriteFrame[0] = 0;
                spriteX[0] = (short)(screenX(screenWidth)-18-1);
                spriteY[0] = (short)(screenY(screenHeight)-18-1);
                drawSprite(gc, 0);
            }
            // Wraps "label: score" to screenWidth-20 and appends it after resultLines, so the box
            // shows the header first and the score last.
            String[] scoreLines = wrapText(scoreLabel + ": " + score, font, screenWidth-20, 0);
            String[] newLines = new String[resultLines.length + scoreLines.length];
            for (int i = 0; i < resultLines.length; i++) {
                newLines[i] = resultLines[i];
            }
            for (int i = 0; i < scoreLines.length; i++) {
                newLines[resultLines.length+i] = scoreLines[i];
            }
            drawMessageBox(gc, dialogSprite, newLines);
        }
        // In mode 0 the three value ranges 8 to 29, 30 to 51 and 52 to 73 together cover every
        // tile value. Other cell values show no hint.
        if (inputMode == 1 || (inputMode == 0 && board[cursorY][cursorX] >= 8 && board[cursorY][cursorX] <= 29)
            || (inputMode == 0 && board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73)
            || (inputMode == 0 && board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51)) {

            int type = pieceType;
            if (inputMode != 1) {
                // Folds the cell value onto a type index. For example, 55 falls in 52 to 73, so
                // 55-8-44=3, the same index drawMiniMap uses. Likewise 35 gives 5 and 12 gives 4.
                type = board[cursorY][cursorX]-8;
                if (board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51) {
                    type -= 30-8;
                } else if (board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73) {
                    type -= 52-8;
                }
            }
            String typeName = pieceNames[type];
            int yy = screenY(screenHeight)-font.getHeight()-2+(font.getHeight()-font.getBaselinePosition())/2;
            // Clips to a strip from x 20 that is screenWidth-36 wide, 2 px above the bottom. The
            // hint uses its own scroll fields, separate from the panel text.
            gc.setClip(screenX(10+10)-1, yy-1, screenWidth-36-4 + 2, font.getHeight()+2);
            int xx;
            if (textWidth(typeName, font)+2 > gc.getClipWidth()) {
                xx = gc.getClipX()+1;
                //Rebound!
                if (itemScrollPause > 0) {
                    itemScrollPause--;
                    itemScrollStep = 0;
                } else if (xx+itemScrollX <= xx-(textWidth(typeName, font)+2-gc.getClipWidth())) { //Reached left end
                    if (itemScrollStep < 0) {
                        itemScrollPause = 15;
                        itemScrollStep = 0;
                    } else {
                        itemScrollStep = 1;
                    }
                } else if (xx+itemScrollX >= xx) {
                    if (itemScrollStep > 0) {
                        itemScrollPause = 15;
                        itemScrollStep = 0;
                    } else {
                        itemScrollStep = -1;
                    }
                }
                itemScrollX += itemScrollStep;
                needsRepaint = true;
            } else {
                xx = screenX(screenWidth/2)-font.stringWidth(typeName)/2;
                itemScrollX = 0;
            }
            drawStringWithBorder(gc, typeName, xx+itemScrollX, yy, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
            gc.setClip(0,0,screenWidth,screenHeight);
        }
    }
    
    /**
     * Draws a centred framed box with an optional header sprite and centred text lines starting 66
     * px below its top. The same edges and corner slots as drawPanel are sized to the box. When
     * there are more lines than fit, they bounce-scroll vertically using boxScrollY, boxScrollStep and
     * boxScrollPause.
     */
    public void drawMessageBox(Graphics gc, int spriteIndex, String[] lines) {
        // Visible lines are capped at (screenHeight-130)/font height. For example, a height of 320
        // with a 16 px font gives 190/16 = 11 lines.
        int lines2 = (lines.length < (screenHeight-62-14-14-2-36-2)/font.getHeight()) ? lines.length : (screenHeight-62-14-14-2-36-2)/font.getHeight();
        int w = (screenWidth-(10+10)+8);
        // Height is 62 px for the header area plus the visible lines plus 10. Width is
        // screenWidth-12.
        int h = 62+font.getHeight()*lines2+8+2;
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
            spriteFrame[spriteIndex] = 0;
            spriteX[spriteIndex] = (short)screenX(screenWidth/2-70);
            // The header sprite sits 70 px left of the screen centre, 4 px below the box top.
            spriteY[spriteIndex] = (short)(yy+4);
        }
        if (spriteIndex != -1) {
            drawSprite(gc, spriteIndex);
        }
        //Corners
        spriteFrame[42] = 0;
        spriteX[42] = (short)(xx+1);
        spriteY[42] = (short)(yy+1);
        drawSprite(gc, 42);
        spriteFrame[42] = 1;
        spriteX[42] = (short)(xx+w-1-23);
        spriteY[42] = (short)(yy+1);
        drawSprite(gc, 42);
        spriteFrame[43] = 0;
        spriteX[43] = (short)(xx+1);
        spriteY[43] = (short)(yy+h-1-6);
        drawSprite(gc, 43);
        spriteFrame[43] = 1;
        spriteX[43] = (short)(xx+w-1-6);
        spriteY[43] = (short)(yy+h-1-6);
        drawSprite(gc, 43);
        yy += 66;
        // Clips text to the visible lines plus 2 px, so scrolled lines outside the box are hidden.
        gc.setClip(xx+4-1, yy, screenWidth-20+1, font.getHeight()*lines2+2);
        if (lines.length > lines2) {
            //Rebounding
            if (boxScrollPause > 0) {
                boxScrollPause--;
                boxScrollStep = 0;
            } else if (yy+boxScrollY <= yy-(lines.length*font.getHeight()+2-gc.getClipHeight())) {
                if (boxScrollStep < 0) {
                    boxScrollPause = 15;
                    boxScrollStep = 0;
                } else {
                    boxScrollStep = 1;
                }
            } else if (yy+boxScrollY >= yy) {
                if (boxScrollStep > 0) {
                    boxScrollPause = 15;
                    boxScrollStep = 0;
                } else {
                    boxScrollStep = -1;
                }
            }
            boxScrollY += boxScrollStep;
            needsRepaint = true;
        }
        for (int i = 0; i < lines.length; i++) {
            int xxx = screenX(screenWidth/2)-font.stringWidth(lines[i])/2;
            drawStringWithBorder(gc, lines[i], xxx, yy+boxScrollY, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
            yy += font.getHeight();
        }
        gc.setClip(0,0,screenWidth,screenHeight);
    }
    /**
     * Draws every board cell as one slot-53 sprite in an isometric diamond, then the bottom-right
     * button. The cell's value picks the frame, and the cursor cell always uses frame 13.
     */
    public void drawMiniMap(Graphics gc) {
        //Renders the tokens
        for (int j = 0; j < board.length; j++) {
            for (int i = 0; i < board[j].length; i++) {
                // Column i moves 4 px right and 2 px down, and row j moves 4 px left and 2 px
                // down. For example, cell i=2, j=1 lands 4 px right of the centre and 6 px below
                // the top. The top is centred from 4 px per row.
                int xx = screenX(screenWidth/2)+(i*8)/2-j*8/2;
                int yy = screenY((screenHeight-4*board.length)/2)+(i*4)/2+j*4/2;
                byte frame = 0;
                if (board[j][i] == TERRAIN_OCEAN) {
                    frame = 1;
                } else if (board[j][i] == TILE_EMPTY) {
                    frame = 2;
                } else if (board[j][i] == 4 || board[j][i] == 5 || board[j][i] == 6 || board[j][i] == 7) {
                    frame = 12;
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
                    frame = pieceFrames[tileIndex-8];
                }
                if (i == cursorX && j == cursorY) {
                    frame = 13;
                }
                spriteFrame[53] = frame;
                spriteX[53] = (short)xx;
                spriteY[53] = (short)yy;
                drawSprite(gc, 53);
            }
        }
        //Right button
        spriteFrame[0] = 4;
        spriteX[0] = (short)(screenX(screenWidth)-18-1);
        spriteY[0] = (short)(screenY(screenHeight)-18-1);
        drawSprite(gc, 0);
    }
    /**
     * Draws the help page: a black screen, drawCells, a frame tiled from 32 px slot-44 sprites,
     * the help text inside it, then scroll arrows and both bottom buttons.
     */
    public void drawHelpScreen(Graphics gc) {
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
                int frame = 4;
                if (j == 0 && i == 0) {
                    frame = 0;
                } else if (j == 0 && i > 0 && i < w-1) {
                    frame = 1;
                } else if (j == 0 && i == w-1) {
                    frame = 2;
                } else if (i == 0 && j > 0 && j < h-1) {
                    frame = 3;
                } else if (i == w-1 && j > 0 && j < h-1) {
                    frame = 5;
                } else if (i == 0 && j == h-1) {
                    frame = 6;
                } else if (j == h-1 && i > 0 && i < w-1) {
                    frame = 7;
                } else if (i == w-1 && j == h-1) {
                    frame = 8;
                }
                spriteFrame[44] = (byte)frame;
                spriteX[44] = (short)(xx+i*32);
                spriteY[44] = (short)(yy+j*32);
                drawSprite(gc, 44);
            }
        }
        // Visible line count is ((screenHeight-20)/32*32-30)/(font height+2). For example, a
        // height of 320 with a 16 px font gives (288-30)/18 = 14.
        drawTextLines(gc, textLines, ((screenHeight-18-2)/32*32-30)/(font.getHeight()+2), screenX(10+5+xx), screenY(10+5+yy), font.getHeight()+2, 0xFFFFBE, 0xFFFFFF, 0xF9AF6C, 0x000000, 20);
        //Up button
        if (textScroll != 0) {
            spriteFrame[2] = 0;
            spriteX[2] = (short)(screenX(screenWidth/2)-18);
            spriteY[2] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 2);
        }
        //Down button
        if (textScroll != textLines.length-((screenHeight-18-2)/32*32-30)/(font.getHeight()+2) && textLines.length > ((screenHeight-18-2)/32*32-30)/(font.getHeight()+2)) {
            spriteFrame[2] = 1;
            spriteX[2] = (short)screenX(screenWidth/2);
            spriteY[2] = (short)(screenY(screenHeight)-18-1);
            drawSprite(gc, 2);
        }
        //Left button
        spriteFrame[0] = 1;
        spriteX[0] = (short)screenX(1);
        spriteY[0] = (short)(screenY(screenHeight)-18-1);
        drawSprite(gc, 0);
        //Right button
        spriteFrame[0] = 4;
        spriteX[0] = (short)(screenX(screenWidth)-18-1);
        spriteY[0] = (short)(screenY(screenHeight)-18-1);
        drawSprite(gc, 0);
    }

    /*
     * Part of a MIDlet puzzle game that draws a loading dialog and a help screen, keeps high scores,
     * settings and a game in progress in numbered storage slots, and builds random 20 by 20 boards.
     * Every save and load method streams fields through DataOutputStream or DataInputStream, and each
     * loader must read fields in the same order its saver writes them. startGame either generates a
     * new board through generateLevel and buildBoard, saving it unless practiceMode is set, or
     * restores one through loadGame. It then resets the per-level counters. The board, boardMeta,
     * pieceStock, cursor and score fields are shared between generation, persistence and drawing.
     */

    /**
     * Clears the screen, stacks all labels but the last above the vertical centre, draws the last
     * label on the centre line followed by loadingDots dots, and draws a progress bar one font
     * height below the centre.
     */
    public void drawLoadingScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // One dot per loadingDots, so a value of 3 shows "...".
        String dots = "";
        for (int i = 0; i < loadingDots; i++)
            dots += ".";

        if (loadingLines.length > 1) {
            // Label i sits (length - 1 - i) font heights above the centre line, so the first label
            // is the highest and the list ends directly above the last label.
            for (int i = 0; i < loadingLines.length - 1; i++) {
                // Anchor 20 is Graphics.TOP | LEFT, so the computed x and y are the text's
                // top-left corner.
                drawStringWithBorder(g, loadingLines[i],
                        screenX((screenWidth / 2) - (textWidth(loadingLines[i], font) / 2)),
                        screenY((screenHeight / 2) - (font.getHeight() / 2) - (font.getHeight() * ((loadingLines.length - 1) - i))),
                        0xffffbe, 0xffffff, 0xf9af6c, 0x000000, 20);
            }
        }

        // Centred on the label's width without the dots, so the text stays still while the dots
        // grow to the right.
        drawStringWithBorder(g, loadingLines[loadingLines.length - 1] + dots,
                screenX((screenWidth / 2) - (textWidth(loadingLines[loadingLines.length - 1], font) / 2)),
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
        // track start plus loadingBarX; nothing here clamps loadingBarX to the track.
        g.setColor(0xf9cb68); g.fillRect(screenX(((screenWidth - ((screenWidth * 2) / 3)) / 2) + loadingBarX), screenY((screenHeight / 2) + ((2 * font.getHeight()) / 2)), screenWidth / 4, font.getHeight() / 2);
    }

    /**
     * Clears the screen, draws pauseLines in the help message box, and places the arrow sprite in
     * the bottom-right corner.
     */
    public void drawPauseScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawMessageBox(g, VIEW_PAUSE, pauseLines);

        spriteFrame[SPRITE_ARROW] = 4;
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

            highScore = dataIn.readInt();

            // stored as a single byte with an offset of 101
            bestRound = (short)(dataIn.readByte() + 101);

            bestLevelSum = dataIn.readShort();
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
     * Writes highScore as an int, bestRound as a single byte and bestLevelSum as a short into slot 2,
     * the layout loadBestScores reads; any exception is swallowed, so a failed write leaves the
     * old record.
     */
    public void saveBestScores() {
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            dataOut.writeInt(highScore);

            // writeByte keeps only the low 8 bits of bestRound.
            dataOut.writeByte(bestRound - 101);
            dataOut.writeShort(bestLevelSum);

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
     * Restores levelIndex, levelProgress and levelResetPending from slot 3, one byte each, in the order
     * saveLevelState writes them; on a missing or short record the remaining fields keep their
     * current values.
     */
    public void loadLevelState() {
        byte[] configData = loadSlot(LEVEL_SLOT);

        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;

        try {
            byteIn = new ByteArrayInputStream(configData);
            dataIn = new DataInputStream(byteIn);

            levelIndex = dataIn.readByte();
            levelProgress = dataIn.readByte();
            levelResetPending = dataIn.readByte();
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
     * Writes the three setting bytes to slot 3, in the same order loadLevelState reads them.
     */
    public void saveLevelState() {
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            dataOut.writeByte(levelIndex);
            dataOut.writeByte(levelProgress);
            dataOut.writeByte(levelResetPending);

            saveSlot(LEVEL_SLOT, byteOut.toByteArray());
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
        byte[] record = loadSlot(GAME_SLOT);

        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;

        try {
            byteIn = new ByteArrayInputStream(record);
            dataIn = new DataInputStream(byteIn);

            score = dataIn.readInt();
            roundIndex = dataIn.readByte();
            timeLeft = dataIn.readInt();
            targetScore = dataIn.readInt();

            cursorX = dataIn.readInt();
            cursorY = dataIn.readInt();
            // Grids and arrays stored with a zero length come back as null.
            board = readGrid(dataIn);
            boardMeta = readGrid(dataIn);

            placedPieces = readBytes(dataIn);
            pieceStock = readBytes(dataIn);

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
     * Keeps a save only while timeLeft is positive; otherwise slot 4 is deleted, so a finished
     * or empty game is never offered for restore.
     */
    public void saveGame() {
        if (timeLeft > 0) {
            ByteArrayOutputStream byteOut = null;
            DataOutputStream dataOut = null;

            try {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);

                dataOut.writeInt(score);
                dataOut.writeByte(roundIndex);
                dataOut.writeInt(timeLeft);
                dataOut.writeInt(targetScore);
                dataOut.writeInt(cursorX);
                dataOut.writeInt(cursorY);
                writeGrid(board, dataOut);
                writeGrid(boardMeta, dataOut);
                writeBytes(placedPieces, dataOut);
                writeBytes(pieceStock, dataOut);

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
     * Reverses writeGrid: the row count comes first and then the column count, so new
     * byte[rows][cols] gives back the saved shape, and a zero in either header byte yields null.
     */
    public byte[][] readGrid(DataInputStream dataIn) throws Exception {
        byte rows = dataIn.readByte();
        byte cols = dataIn.readByte();

        if (rows > 0 && cols > 0) {
            byte[][] grid = new byte[rows][cols];

            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    grid[i][j] = dataIn.readByte();
                }
            }

            return grid;
        }

        return null;
    }

    /**
     * Resets the per-level flags and the active block, then builds or restores a board.
     * generateLevel is called before setCursor so that the cursor position left by the template
     * search is replaced by the centre.
     */
    public void startGame(boolean newBoard) {
        gamePaused = false;
        roundWon = false;
        roundOver = false;
        activeBlock = null;
        releaseBoard();

        if (newBoard) {
            generateLevel();

            if (!practiceMode) {
                saveGame();
            }

            // The centre of the 20 by 20 board is (10, 10), the same tile buildBoard always fills
            // first.
            setCursor(board.length / 2, board[0].length / 2);
        } else {
            loadGame();
        }

        inputMode = 0;
        computeBounds();
        // generateLevel sets pieceType to 2 for its template search, so it has to be set back
        // after generation.
        pieceType = 0;
    }

    /**
     * Builds the board, then fills pieceStock and the move and score limits; levels below
     * LEVEL_AUTO take fixed values from tutorialPieces and tutorialTargets, and other levels go to
     * generateRandomGoals.
     */
    public void generateLevel() {
        buildBoard();

        if (!practiceMode) {
            if (roundIndex < LEVEL_AUTO) {
                // Holds 22 counters, one for each value 8 to 29; for level 0 the group {12, 13,
                // 22, 10} sets indexes 4, 5, 14 and 2 to 1.
                pieceStock = new byte[22];

                for (int i = 0; i < tutorialPieces[roundIndex].length; i++) {
                    pieceStock[tutorialPieces[roundIndex][i] - 8]++;
                }

                computeScore();

                timeLeft = tutorialTargets[roundIndex][0];
                targetScore = tutorialTargets[roundIndex][1];
            } else {
                generateRandomGoals();
            }
        } else {
            // With practiceMode every counter is 1 and no limits are set here.
            pieceStock = new byte[22];

            for (int i = 0; i < pieceStock.length; i++) {
                pieceStock[i] = 1;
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
                board[i][j] = TILE_EMPTY;
                // Packs two values from randomInt(0, 3) into the low and high nibbles of each meta
                // cell; the high nibble of crossing tiles is replaced later.
                boardMeta[i][j] = (byte)(randomInt(0, 3) | (randomInt(0, 3) << 4));
            }
        }

        // Counts the centre tile plus each arm drawn, giving 1 to 5, which scales the random
        // growth target below.
        int part = 1;

        board[board.length / 2][board[0].length / 2] = TILE_FILLED;

        // Random arms reaching out from the centre tile
        if (randomInt(1, 100) <= 50) {
            // board[0].length / 4 is 5, so this arm fills columns 5 to 9 of row 10; the next three
            // arms fill columns 15 down to 11, rows 5 to 9 and rows 15 down to 11.
            for (int i = 0; i < board[0].length / 4; i++) {
                board[board.length / 2][(board[0].length / 4) + i] = TILE_FILLED;
            }

            part++;
        }

        if (randomInt(1, 100) <= 50) {
            for (int i = 0; i < board[0].length / 4; i++) {
                board[board.length / 2][((board[0].length / 4) * 3) - i] = TILE_FILLED;
            }

            part++;
        }

        if (randomInt(1, 100) <= 50) {
            for (int i = 0; i < board[0].length / 4; i++) {
                board[(board.length / 4) + i][board[0].length / 2] = TILE_FILLED;
            }

            part++;
        }

        if (randomInt(1, 100) <= 50) {
            for (int i = 0; i < board[0].length / 4; i++) {
                board[((board.length / 4) * 3) - i][board[0].length / 2] = TILE_FILLED;
            }

            part++;
        }

        // With part 3 the growth target falls between 120 and 160 new tiles.
        int mask = randomInt(40 * part, 40 * (part + 1));

        if (roundIndex < LEVEL_AUTO) {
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
        if (roundIndex < LEVEL_AUTO) {
            pieceType = 2;

            for (int j = 0; j <= board.length - shapeTemplates[pieceType].length; j++) {
                for (int i = 0; i < board[j].length - shapeTemplates[pieceType][0].length; i++) {
                    setCursor(i, j);

                    if (canPlace(0)) {
                        // Compares a column index against the row count; this bounds the column
                        // only because the board is square.
                        if (board.length > (i + shapeTemplates[pieceType][0].length)) {
                            byte t1 = board[j][i + shapeTemplates[pieceType][0].length];
                            byte t2 = board[j + 1][i + shapeTemplates[pieceType][0].length];

                            if ((t1 == TILE_EMPTY || t1 == TILE_FILLED || t1 == TILE_BONUS) &&
                                    (t2 == TILE_EMPTY || t2 == TILE_FILLED || t2 == TILE_BONUS)) {
                                board[j][i + shapeTemplates[pieceType][0].length] = TILE_EMPTY;
                                board[j + 1][i + shapeTemplates[pieceType][0].length] = TILE_EMPTY;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Holds the state and rules of a grid puzzle drawn in an isometric layout: board cells hold
     * terrain or piece values, boardMeta keeps extra bits per cell, and placedPieces lists every piece
     * laid down as a six-byte record. generateRandomGoals sets a level target by filling the board with
     * shape templates through setCursor, canPlace, placePiece and computeScore, then puts the saved
     * board back so play starts from the unfilled board with a score to beat. Key input moves the
     * cursor through moveCursor, which always ends in scrollToCursor; that shifts the view origins
     * boardOriginX and boardOriginY and refreshes the visible range with computeBounds. Scoring reads only the
     * placed records plus the board around them, so placePiece and removePiece must keep records and
     * board cells in step.
     */

    /**
     * Fills the live board, scores it and derives targetScore, then restores board and boardMeta
     * and clears placedPieces; afterwards currentScore is 0 and only pieceStock, timeLeft and
     * targetScore keep what the fill produced.
     */
    public void generateRandomGoals() {
        // the board is filled on a copy to estimate the target score, then restored
        byte[][] savedBoard = new byte[board.length][board[0].length];
        byte[][] savedMeta = new byte[boardMeta.length][boardMeta[0].length];
        pieceStock = new byte[22];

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

        pieceType = 0;
        int freeCells = 0;

        // Counts open cells (1 or 2), the only values an ordinary shape cell may cover; this is
        // the baseline for the stop threshold below.
        for (int r = 0; r < board.length; r++) {
            for (int c = 0; c < board[r].length; c++) {
                if ((board[r][c] == TILE_FILLED) || (board[r][c] == TILE_BONUS)) {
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
        while (row <= board.length - shapeTemplates[pieceType].length) {
            for (col = 0; col <= board[row].length - shapeTemplates[pieceType][0].length; col++) {
                setCursor(col, row);
                if (canPlace(0)) {
                    // The whole bounding box is subtracted, including cells the shape leaves
                    // untouched, so freeCells can run lower than the true number of open cells.
                    freeCells -= shapeTemplates[pieceType].length * shapeTemplates[pieceType][0].length;
                    placePiece(pieceType, shapeTemplates[pieceType], cursorX, cursorY, 0);
                    countPlaced(pieceType);
                    placedCount += 1;
                    break firstPlacement;
                }
            }

            row++;
        }

        pieceType = 1;
        row = 0;

        secondPlacement:
        while (row <= board.length - shapeTemplates[pieceType].length) {
            for (col = 0; col <= board[row].length - shapeTemplates[pieceType][0].length; col++) {
                setCursor(col, row);
                if (canPlace(0)) {
                    freeCells -= shapeTemplates[pieceType].length * shapeTemplates[pieceType][0].length;
                    placePiece(pieceType, shapeTemplates[pieceType], cursorX, cursorY, 0);
                    countPlaced(pieceType);
                    placedCount += 1;
                    break secondPlacement;
                }
            }

            row++;
        }

        pieceType = 2;
        row = 0;

        thirdPlacement:
        while (row <= board.length - shapeTemplates[pieceType].length) {
            for (col = 0; col <= board[row].length - shapeTemplates[pieceType][0].length; col++) {
                setCursor(col, row);
                if (canPlace(0)) {
                    freeCells -= shapeTemplates[pieceType].length * shapeTemplates[pieceType][0].length;
                    placePiece(pieceType, shapeTemplates[pieceType], cursorX, cursorY, 0);
                    countPlaced(pieceType);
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

                pieceType = randomInt(1, 21);
                // canPlace is given this same count, so it rebuilds the identical rotated shape
                // from pieceType before testing it.
                int rotations = randomInt(0, 3);
                byte[][] shape = shapeTemplates[pieceType];
                int k;
                for (k = 0; k < rotations; ++k) {
                    shape = rotatePiece(shape, pieceType);
                }

                for (int r = 0; r <= board.length - shape.length; r++) {
                    for (col = 0; col <= board[r].length - shape[0].length; col++) {
                        setCursor(col, r);
                        if (canPlace(rotations)) {
                            freeCells -= shape.length * shape[0].length;
                            placePiece(pieceType, shape, cursorX, cursorY, rotations);
                            countPlaced(pieceType);
                            placedCount += 1;
                            // Jumping back to the outer label starts a fresh random draw as soon
                            // as one piece lands, so each draw places at most one piece.
                            continue randomPlacement;
                        }

                        // Only a scan that reaches its last checked position without placing
                        // counts as a failure.
                        if (col == board[r].length - shape[0].length && r == board.length - shape.length) {
                            failedAttempts += 1;
                        }
                    }
                }
            }
        }

        // Adds a random amount from the level's range per placed piece, divides by 15 and caps at
        // 52; e.g. 6 pieces drawing 30 each give 180 / 15 = 12.
        timeLeft = 0;
        for (int k = 0; k < placedCount; k++) {
            timeLeft += randomInt(difficultyParams[levelIndex][1], difficultyParams[levelIndex][2]);
        }
        timeLeft /= 15;
        if (timeLeft > 52) {
            timeLeft = 52;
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
        pieceStock[index] = (byte) (pieceStock[index] + 1);
    }

    /**
     * Keypad 1, 3, 7 and 9 change only x or y, which moves the tile one step diagonally on screen;
     * the other four directions need both axes, together when settings[5] is 1, otherwise one axis
     * per press, alternating. Each branch undoes a step that would push the cursor, or the
     * pieceShape footprint when inputMode is 1, off the board.
     */
    public void moveCursor(int keyCode) {
        int w = 0;
        int h = 0;
        // w and h are the extra columns and rows beyond the cursor cell; both stay 0 unless
        // inputMode is 1.
        if (inputMode == 1) {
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
                } else if (upDownToggle) {
                    cursorX -= 1;
                    upDownToggle = false;
                } else {
                    cursorY -= 1;
                    upDownToggle = true;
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
                } else if (upDownToggle) {
                    cursorY += 1;
                    upDownToggle = false;
                } else {
                    cursorX += 1;
                    upDownToggle = true;
                }
                if (cursorX + w >= board[0].length) {
                    cursorX -= 1;
                }
                if (cursorY + h >= board.length) {
                    cursorY -= 1;
                }
                break;
            // Screen-left: x-1 with y+1 shifts the tile 34 pixels left; leftRightToggle picks the axis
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
                } else if (leftRightToggle) {
                    cursorX -= 1;
                    leftRightToggle = false;
                } else {
                    cursorY += 1;
                    leftRightToggle = true;
                }
                if (cursorX < 0) {
                    cursorX += 1;
                }
                if (cursorY + h >= board.length) {
                    cursorY -= 1;
                }
                break;
            // Right reads leftRightToggle inverted relative to left, so a right step straight after a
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
                } else if (!leftRightToggle) {
                    cursorX += 1;
                    leftRightToggle = true;
                } else {
                    cursorY -= 1;
                    leftRightToggle = false;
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
     * margin of one tile (34 by 18 pixels) inside the screen, or zero margin when inputMode is 1.
     * The left edge comes from cell (cursorX, cursorY+h), the right from (cursorX+w, cursorY) plus
     * the 34-pixel tile width, the top from (cursorX, cursorY) and the bottom from (cursorX+w,
     * cursorY+h) plus 18. Each correction moves an origin by the overshoot and reruns
     * computeBounds.
     */
    public void scrollToCursor(int w, int h) {
        int marginW = 34;
        int marginH = 18;
        if (inputMode == 1) {
            marginW = 0;
            marginH = 0;
        }
        if (screenX(boardOriginX) + cursorX * 17 - (cursorY + h) * 17 <= screenX(0 + marginW)) {
            boardOriginX -= screenX(boardOriginX) + cursorX * 17 - (cursorY + h) * 17 - screenX(0 + marginW);
            computeBounds();
        } else if (screenX(boardOriginX) + (cursorX + w) * 17 - cursorY * 17 + 34 > screenX(screenWidth - marginW)) {
            boardOriginX -= screenX(boardOriginX) + (cursorX + w) * 17 - cursorY * 17 + 34 - screenX(screenWidth - marginW);
            computeBounds();
        }
        // The top test always keeps 18 pixels on top of marginH.
        if (screenY(boardOriginY) + cursorX * 9 + cursorY * 9 <= screenY(0 + 18 + marginH)) {
            boardOriginY -= screenY(boardOriginY) + cursorX * 9 + cursorY * 9 - screenY(marginH + 18);
            computeBounds();
        } else if (screenY(boardOriginY) + (cursorX + w) * 9 + (cursorY + h) * 9 + 18 > screenY(screenHeight - marginH)) {
            boardOriginY -= screenY(boardOriginY) + (cursorX + w) * 9 + (cursorY + h) * 9 + 18 - screenY(screenHeight - marginH);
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
        byte bodyCode = (byte) (index + 8);
        byte anchorCode = -1;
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
                    anchorCode = rotated[r][c];
                    rotated[r][c] = bodyCode;
                }
            }
        }

        for (int r = rotated.length - 1; r >= 0; r--) {
            for (int c = rotated[r].length - 1; c >= 0; c--) {
                if (rotated[r][c] == bodyCode) {
                    rotated[r][c] = anchorCode;
                    return rotated;
                }
            }
        }
        return rotated;
    }

    /**
     * Tests the template at pieceType, turned rotations times, against the board at the cursor:
     * -1 cells accept anything, 56 needs a 3 under it, 57 and 58 need a 0, every other cell needs
     * an open 1 or 2. Nothing is bounds-checked, so the caller must keep the shape's box on the
     * board.
     */
    public boolean canPlace(int rotations) {
        byte[][] shape = shapeTemplates[pieceType];
        int k;
        for (k = 0; k < rotations; ++k) {
            shape = rotatePiece(shape, pieceType);
        }

        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (shape[r][c] == -1 || shape[r][c] == 56 || shape[r][c] == 57 || shape[r][c] == 58) {
                    if (shape[r][c] == 56) {
                        if (board[r + cursorY][c + cursorX] != TERRAIN_OCEAN) {
                            return false;
                        }
                    } else if ((shape[r][c] == 57 || shape[r][c] == 58) && board[r + cursorY][c + cursorX] != TILE_EMPTY) {
                        return false;
                    }
                } else if (board[r + cursorY][c + cursorX] != TILE_FILLED && board[r + cursorY][c + cursorX] != TILE_BONUS) {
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
    public void moveCursorToFreeCell(byte[][] pattern, int startX, int startY) {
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
    public void removePiece(int cellX, int cellY) {
        int[] target = findPieceAt(cellX, cellY);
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
                    board[y + r][x + c] = TILE_FILLED;
                    boardMeta[y + r][x + c] = (byte) (boardMeta[y + r][x + c] & 15 | 0);
                }
            }
        }

        // Unless practiceMode is set, the piece goes back to its template's counter in pieceStock.
        if (!practiceMode) {
            pieceStock[target[0]] = (byte) (pieceStock[target[0]] + 1);
        }
    }

    /**
     * Reads the template index from the value under the cursor (value minus 8, 30 or 52 by band,
     * e.g. 33 gives 3) and returns a copy of the record with that index whose inclusive box
     * contains column num and row j. If several match, the last wins; if none do, all six fields
     * are 0.
     */
    public int[] findPieceAt(int cellX, int cellY) {
        int[] result = new int[6];
        int target = board[cursorY][cursorX] - 8;
        if (board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51) {
            target -= 22;
        } else if (board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73) {
            target -= 44;
        }

        for (int idx = 0; idx < placedPieces.length; idx += 6) {
            if (placedPieces[idx + 0] == target
                    && placedPieces[idx + 1] <= cellX
                    && placedPieces[idx + 3] >= cellX
                    && placedPieces[idx + 2] <= cellY
                    && placedPieces[idx + 4] >= cellY) {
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
        boardOriginX = screenX(screenWidth / 2) - 17 - (cursorX * 17 - cursorY * 17);
        boardOriginY = screenY(screenHeight / 2) - 9 - (cursorX * 9 + cursorY * 9);
    }

    /**
     * Collects the columns and rows with a tile within three tiles (102 by 54 pixels) of the
     * screen. Minimums start at 20 and maximums at 0, so if no tile is near the screen the ranges
     * come out empty, first 20 and end 1.
     */
    public void computeBounds() {
        visibleColStart = 20;
        visibleColEnd = 0;
        visibleRowStart = 20;
        visibleRowEnd = 0;
        for (int row = 0; row < board.length; row++) {
            for (int col = 0; col < board[row].length; col++) {
                int px = screenX(boardOriginX) + col * 17 - row * 17;
                int py = screenY(boardOriginY) + col * 9 + row * 9;
                if (px >= screenX(0) - 102
                        && px <= screenX(screenWidth) + 102
                        && py >= screenY(0) - 54
                        && py <= screenY(screenHeight) + 54) {
                    if (col < visibleColStart) {
                        visibleColStart = col;
                    }

                    if (col > visibleColEnd) {
                        visibleColEnd = col;
                    }

                    if (row < visibleRowStart) {
                        visibleRowStart = row;
                    }

                    if (row > visibleRowEnd) {
                        visibleRowEnd = row;
                    }
                }
            }
        }

        ++visibleColEnd;
        ++visibleRowEnd;
    }

    /**
     * Each piece earns pieceScoring[index][2], plus 15 when nearbyTargetBonus finds a 5 or 7 beside it,
     * plus a bonus for every other piece whose index equals pieceScoring[index][1] - 8. The bonus
     * falls with the gap between the two boxes: within one cell (touching, diagonally too, or
     * overlapping) the full pieceScoring[index][3], within two half, within three a quarter; e.g. 40
     * gives 40, 20 or 10.
     */
    public void computeScore() {
        currentScore = 0;
        if (placedPieces != null) {
            for (int idx = 0; idx < placedPieces.length; idx += 6) {
                currentScore += pieceScoring[placedPieces[idx + 0]][2];
                currentScore += nearbyTargetBonus(idx);

                for (int j = 0; j < placedPieces.length; j += 6) {
                    if (idx != j && pieceScoring[placedPieces[idx + 0]][1] - 8 == placedPieces[j + 0]) {
                        // Boxes grown by d cells overlap on both axes only when the gap is under
                        // d; e.g. x spans 2..3 and 5..6 fail the one-cell test (3+1 < 5) but pass
                        // the two-cell test, so a one-column gap earns half.
                        if (placedPieces[idx + 1] - 1 <= placedPieces[j + 3]
                                && placedPieces[idx + 3] + 1 >= placedPieces[j + 1]
                                && placedPieces[idx + 2] - 1 <= placedPieces[j + 4]
                                && placedPieces[idx + 4] + 1 >= placedPieces[j + 2]) {
                            currentScore += pieceScoring[placedPieces[idx + 0]][3];
                        } else if (placedPieces[idx + 1] - 2 <= placedPieces[j + 3]
                                && placedPieces[idx + 3] + 2 >= placedPieces[j + 1]
                                && placedPieces[idx + 2] - 2 <= placedPieces[j + 4]
                                && placedPieces[idx + 4] + 2 >= placedPieces[j + 2]) {
                            currentScore += pieceScoring[placedPieces[idx + 0]][3] / 2;
                        } else if (placedPieces[idx + 1] - 3 <= placedPieces[j + 3]
                                && placedPieces[idx + 3] + 3 >= placedPieces[j + 1]
                                && placedPieces[idx + 2] - 3 <= placedPieces[j + 4]
                                && placedPieces[idx + 4] + 3 >= placedPieces[j + 2]) {
                            currentScore += pieceScoring[placedPieces[idx + 0]][3] * 25 / 100;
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
    public int nearbyTargetBonus(int recordOffset) {
        int left = placedPieces[recordOffset + 1] - 1 < 0 ? placedPieces[recordOffset + 1] : placedPieces[recordOffset + 1] - 1;
        int right = placedPieces[recordOffset + 3] + 1 >= board[0].length ? placedPieces[recordOffset + 3] : placedPieces[recordOffset + 3] + 1;
        int top = placedPieces[recordOffset + 2] - 1 < 0 ? placedPieces[recordOffset + 2] : placedPieces[recordOffset + 2] - 1;
        int bottom = placedPieces[recordOffset + 4] + 1 >= board.length ? placedPieces[recordOffset + 4] : placedPieces[recordOffset + 4] + 1;

        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                if (board[row][col] == TERRAIN_CAVE || board[row][col] == TERRAIN_CHIMERA) {
                    return 15;
                }
            }
        }

        return 0;
    }

    /**
     * cursor goes in the low four bits and firstVisibleRow in the next four; e.g. cursor 3 and firstVisibleRow
     * 2 pack to 35.
     */
    public void pushState(int state) {
        stateStack.addElement(new Integer(state));
        menuPosStack.addElement(new Integer(cursor | firstVisibleRow << 4));
    }

    /**
     * Unpacks the saved pair into savedCursor and savedFirstRow, e.g. 35 gives 3 and 2; only values 0–15
     * come back unchanged. The stacks must not be empty, since Vector.lastElement throws
     * NoSuchElementException then.
     */
    private int popState() {
        int state = ((Integer) stateStack.lastElement()).intValue();
        stateStack.removeElementAt(stateStack.size() - 1);
        savedCursor = ((Integer) menuPosStack.lastElement()).intValue() & 15;
        savedFirstRow = ((Integer) menuPosStack.lastElement()).intValue() >> 4 & 15;
        menuPosStack.removeElementAt(menuPosStack.size() - 1);
        return state;
    }

    public void reset() {
    }
    

    /**
     * Reads slot 1 into the shared settings array and returns lastStoreStatus as it stands after
     * the read.
     */
    public int loadOptions() {
        settings = loadSlot(1);
        return lastStoreStatus;
    }

    /**
     * Writes settings to slot 1 and returns lastStoreStatus as it stands after the write.
     */
    public int saveOptions() {
        saveSlot(1, settings);
        return lastStoreStatus;
    }

    /*
     * Sets up and runs a grid puzzle MIDlet and prepares each main screen before it is shown.
     * initialize fills the fixed tables and runtime fields in order: strings, then resources, then
     * preferences, then sound, canvas and game thread. enterState picks the image set for a state and
     * builds that state's localized text. The text is built only for states whose screenItems row has 1
     * at index 1. It also resets the text scroll and, unless told otherwise, the menu cursor.
     * leaveState releases what a state held; only the splash image is released in the shown code. The
     * canvas is built with a reference to this object.
     */

    /**
     * Runs the startup sequence. Locale strings are loaded before resources and preferences. The
     * canvas gets the sound manager already created. The game thread starts last, once everything
     * it reads exists.
     */
    public void initialize()
    {
        levelProgress = 0;
        levelIndex = 0;
        levelProgress = 0;
        levelResetPending = 0;
        // Per main state: groups of four values describing the state's entries
        this.screenItems = new short[][] {
            {-1, -1, 0, -1},
            {-1, -1, 0, -1},
            {2, 0, 0, -1, 153, 2, 2, -1, 157, 20, 2, -1, 84, 4, 1, -1, 122, 5, 1, -1, 53, 6, 1, -1, 0, 7, 1, -1, 136, 1, 2, -1, -1, 500, 5, 1},
            {-1, -1, 0, -1},
            {84, 1, 0, -1, -1, -1, 4, -1, -1, 12, 5, 3, -1, -1, 6, 2},
            {122, 0, 0, -1, 112, 6, 3, -1, 86, 7, 3, -1, 152, 8, 3, -1, 156, 16, 3, -1, 148, 21, 3, -1, 149, 22, 3, -1, 1, 14, 3, -1, -1, 500, 5, 6, -1, 11, 6, 2},
            {53, 0, 0, -1, 2, 11, 1, -1, 82, 16, 1, -1, 55, 17, 1, -1, 80, 18, 1, -1, 36, 12, 1, -1, -1, 500, 5, 1, -1, -1, 6, 2},
            {0, 1, 0, -1, -1, -1, 4, -1, -1, -1, 6, 2},
            {153, 0, 0, -1, 33, 3, 2, -1, 115, 13, 1, -1, -1, 500, 5, 1, -1, -1, 6, 2},
            {84, 1, 0, -1, 85, -1, 4, -1, -1, 4, 5, 1, -1, -1, 6, 0},
            {51, 0, 0, -1, 33, 15, 2, -1, 31, 19, 1, -1, 118, 19, 2, -1, 122, 5, 1, -1, 53, 6, 1, -1, -1, 500, 5, 1, -1, 15, 6, 2},
            {2, 1, 0, -1, 54, -1, 4, -1, -1, -1, 6, 2},
            {36, 1, 0, -1, -1, -1, 4, -1, -1, -1, 6, 2},
            {115, 1, 0, -1, 123, -1, 4, -1, -1, 13, 5, 1, -1, -1, 6, 0},
            {-1, -1, 0, -1},
            {150, 1, 0, -1, 151, -1, 4, -1, -1, 17, 5, 1, -1, 18, 6, 0},
            {82, 1, 0, -1, 83, -1, 4, -1, -1, -1, 6, 2},
            {55, 1, 0, -1, -1, -1, 4, -1, -1, -1, 6, 2},
            {80, 1, 0, -1, 81, -1, 4, -1, -1, -1, 6, 2},
            {31, 1, 0, -1, -1, -1, 4, -1, -1, 5, 5, 1, -1, -1, 6, 0}
        };
        this.pendingKey = 0;
        this.splashTicks = 60;
        this.splashIndex = 0;
        this.splashImageNames = new String[] {"hg_logo", "splash" };
        this.splashColors = new int[] {
            16777215,
            5769998,
            5769998
        };
        this.lastStoreStatus = 0;
        this.switchingState = false;
        this.images = new Image[57];
        this.imageNeeded = new boolean[57];
        this.spriteFrame = new byte[57];
        this.spriteX = new short[57];
        this.spriteY = new short[57];
        this.imagesReady = false;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.framesPerRow = 0;
        this.framesPerColumn = 0;
        this.spriteLeft = 0;
        this.spriteTop = 0;
        this.frameCol = 0;
        this.frameRow = 0;
        this.needsRepaint = true;
        // The decoration waits a random 30..50 before it appears, and its position is drawn at
        // random within scaled screen bounds that keep it 29 units clear of the right edge.
        this.idleTicks = randomInt(30, 50);
        this.introX = randomInt(screenX(0), screenX(screenWidth - 29));
        this.introY = randomInt(screenY(0), screenY(25));
        this.introIndex = 0;
        this.introFrames = new byte[] {0, 1, 2, 2, 1, 0};
        this.cursor = 0;
        this.firstVisibleRow = 0;
        this.savedCursor = -1;
        this.savedFirstRow = -1;
        this.rowCounter = 0;
        this.titleScrollX = 0;
        this.titleScrollStep = 0;
        this.titleScrollPause = 0;
        this.itemScrollX = 0;
        this.itemScrollStep = 0;
        this.itemScrollPause = 0;
        this.blinkIndex = 0;
        // Sixty flags: the first thirty are 0 and the last thirty are 1.
        this.blinkPattern = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        this.textLines = new String[] {""};
        this.textScroll = 0;
        this.boardOriginX = 0;
        this.boardOriginY = 0;
        this.activeBlock = null;
        this.activeBlockType = 0;
        this.blockLeft = 0;
        this.blockTop = 0;
        this.blockRight = 0;
        this.blockBottom = 0;
        // Starting past the end of blockEffectFrames (21 + 1 = 22) marks the bounce as finished.
        this.dropFrame = (byte) (blockEffectFrames.length + 1);
        this.scoreChange = 0;
        this.blockRemoved = false;
        this.panelScrollX = 0;
        this.panelScrollStep = 0;
        this.panelScrollPause = 0;
        this.promptScrollY = 0;
        this.promptScrollStep = 0;
        this.promptScrollPause = 0;
        this.dialogSprite = 0;
        this.resultLines = new String[] {""};
        this.boxScrollY = 0;
        this.boxScrollStep = 0;
        this.boxScrollPause = 0;
        this.loadingDots = 0;
        this.loadingBarX = 0;
        this.loadingBarStep = 0;
        this.inputMode = 0;
        this.pieceType = 0;
        // A new session always starts on the first entry of shapeTemplates.
        this.pieceShape = shapeTemplates[pieceType];
        this.rotation = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.upDownToggle = false;
        this.leftRightToggle = false;
        this.score = 0;
        this.highScore = 0;
        this.bestRound = 0;
        this.bestLevelSum = 0;
        this.visibleColStart = 0;
        this.visibleColEnd = 0;
        this.visibleRowStart = 0;
        this.visibleRowEnd = 0;
        this.currentScore = 0;
        this.menuMusicPending = true;
        this.practiceMode = false;
        this.roundOver = false;
        this.roundWon = false;
        this.cooldown = 0;
        this.timerFrozen = false;
        this.keypadLocked = false;
        System.out.println("Compiled on 14-07-2006");            //$NON-NLS-1$

        // Must come before loadScoresAndLevel and before any enterState call, since every label and
        // text is fetched through getString.
        initLocale();

        this.currentState = -1;
        this.stateStack = new Vector();
        this.menuPosStack = new Vector();
        this.keepMenuPos = false;
        loadScoresAndLevel();
        // No stored preferences: use the defaults and store them
        if(loadOptions() != 0)
        {
            settings = new byte[6];
            for(int i = 0; i < settings.length; i++)
                settings[i] = 1;
            settings[1] = 0;
            settings[4] = 0;
            settings[5] = 0;
            saveOptions();
        }
        // Created after the preferences so the sound manager can see settings already filled.
        soundManager = new SoundManager(this);
        this.gameCanvas = new PuzzleCanvas(this);

        // Puts the canvas on this MIDlet's display before the thread that drives it starts.
        ScreenManager.attach(Display.getDisplay(this), gameCanvas);
        try
        {
            // The canvas itself is the thread's Runnable, so its run loop is the game loop.
            this.gameThread = new Thread(this.gameCanvas);

            // Waits half a second before starting the loop; an interrupted sleep is ignored and
            // the start still goes ahead.
            try { Thread.sleep(500L); } catch (Exception e) {}
            this.gameThread.start();
        }
        catch(Error e)
        {
            // Only an Error from creating or starting the thread ends up here; the MIDlet is then
            // destroyed and the screen manager shut down instead of running without a loop.
            destroyApp(false);
            ScreenManager.shutdown();
        }
    }

    /**
     * Loads the descriptor first, then the language matching the upper-cased microedition.locale
     * property. A missing property is passed on as null. Each step's result goes through
     * exitOnError.
     */
    public void initLocale()
    {
        exitOnError(loadDescriptor());
        String locale;
        locale = System.getProperty("microedition.locale");
        if(locale != null) locale = locale.toUpperCase();
        exitOnError(loadLanguage(locale));
    }

    /**
     * Loads what the rest of the start leaves out: the best scores and the rank state.
     */
    public void loadScoresAndLevel()
    {
        loadBestScores();
        loadLevelState();
    }

    /**
     * Called by the canvas once screenWidth and screenHeight are set, before the first paint.
     */
    public void layout()
    {
        loadFont();
    }

    /**
     * Prepares the texts, images and sounds needed by a main state.
     * @param state A main state that will be entered.
     */
    private void enterState(int state)
    {
        // Text gathered here is applied only for states flagged in screenItems[state][1]; other
        // states build nothing visible.
        String desc = "";
        if(screenItems[state][1] == 1)
        {
            desc = getDescription(state);
        }
        // States -1, 0 and 1 load no images. State 3 loads gameImageIds, state 14
        // roundInfoImageIds, and all others menuImageIds.
        switch(state)
        {
            case -1:
            case 0:
            case 1:
                break;
            case 3:
                loadAllImages(gameImageIds);
                break;
            case 14:
                loadAllImages(roundInfoImageIds);
                break;
            default:
                loadAllImages(menuImageIds);
                break;
        }
        switch(state)
        {
            case 1:
                // Wrapped once and kept; later visits reuse the same lines.
                if(loadingLines == null) loadingLines = wrapText(getString(126), font, screenWidth - 2, 0);
                try
                {
                    // A missing or unreadable splash image is ignored, leaving logoImage as it
                    // was.
                    logoImage = Image.createImage("/" + splashImageNames[splashIndex] + ".png");
                }catch(Exception e){}
                // The second splash loads every localized label and prompt at once, guarded by
                // pauseLines being null. It then starts track 0 and clears menuMusicPending, so
                // the first menu entry does not start the menu track.
                if(splashIndex == 1)
                {
                    menuMusicPending = false;
                    if(pauseLines == null)
                    {
                        pauseLines = wrapText(getString(124) + "\n" + getString(135) + ": " + getString(93), font, screenWidth - 20, 0);
                        pieceNames = new String[pieceNameIds.length];
                        for(int i = 0; i < pieceNameIds.length; i++)
                            pieceNames[i] = getString(pieceNameIds[i]);
                        scoreLabel = getString(138);
                        removePromptText = getString(38);
                        practiceIntroText = getString(157) + "\n\n" + getString(158);
                        tipHeader = getString(155);
                        tipTexts = new String[tipIds.length];
                        for(int i = 0; i < tipIds.length; i++)
                            tipTexts[i] = getString(tipIds[i]);
                        tutorialTexts = new String[tutorialIds.length];
                        for(int i = 0; i < tutorialIds.length; i++)
                            tutorialTexts[i] = getString(tutorialIds[i]);
                        levelNames = new String[levelNameIds.length];
                        for(int i = 0; i < levelNameIds.length; i++)
                            levelNames[i] = getString(levelNameIds[i]);
                        roundLabel = getString(167) + ": " + getString(108);
                        levelLabel = getString(134);
                        timeLabel = getString(154);
                        pointsNeededLabel = getString(133);
                        stockLabel = getString(7);
                        levelDownText = getString(34);
                        levelDownSuffix = getString(35);
                        gameOverLines = wrapText(getString(52), font, screenWidth - 20, 0);
                        gameCompleteLines = wrapText(getString(50), font, screenWidth - 20, 0);
                        winLines = wrapText(getString(109), font, screenWidth - 20, 0);
                        levelUpText = getString(110);
                    }
                    soundManager.playTrack(0);
                }
                break;
            case 2:
                practiceMode = false;
                if(logoImage != null)
                    logoImage = null;
                // Entering the menu drops the splash and frees game resources. It clears both
                // queues and starts track 1 only while menuMusicPending is set, so music is not
                // restarted on each return.
                soundManager.preloadTracks(currentState);
                releaseBoard();
                reset();
                if(stateStack != null)
                {
                    stateStack.removeAllElements();
                    menuPosStack.removeAllElements();
                }
                if(menuMusicPending)
                {
                    soundManager.playTrack(1);
                    menuMusicPending = false;
                }
                break;
            case 4:
                // Statistics text: high score, best level and a rank. Level 0 is shown as 101. The
                // rank index is the rank points averaged over levels, rounded to the nearest:
                // bestRound 104 and bestLevelSum 14 give 14 * 10 / 4 = 35, (35 + 5) / 10 = 4.
                desc = desc + getString(138) + ":\n- " + highScore + "\n"
                        + getString(167) + ":\n- " + getString(108) + " "
                        + (bestRound == 0 ? 101 : bestRound) + "\n" + getString(4) + ":\n- "
                        + getString(levelNameIds[(bestLevelSum * 10 / (bestRound - 101 + 1) + 5) / 10]);
                break;
            case 5:
                // Allocated only on the first visit; later visits copy over the same array.
                if(settingsSnapshot == null)
                    settingsSnapshot = new byte[6];
                System.arraycopy(settings, 0, settingsSnapshot, 0, settings.length);
                break;
            case 7:
                // The version shown is read from the MIDlet-Version application property.
                desc = desc + "\u00A9 2006,\n" + getString(164) + "\n" + getString(2)
                        + "\nv." + this.getAppProperty("MIDlet-Version") + "\n"
                        + getString(37);
                break;
            // Same one-time menu music start as state 2, for a menu reached without passing
            // through state 2.
            case 10:
                if(menuMusicPending)
                {
                    soundManager.playTrack(1);
                    menuMusicPending = false;
                }
                break;
            case 12:
                // Help text built from fixed string ids joined with blank lines; its order here is
                // the order shown on screen.
                desc = desc + getString(166) + "\n\n" + getString(90) + ", "
                        + getString(97) + ": " + getString(143) + "\n\n" + getString(91) + ", "
                        + getString(99) + ": " + getString(144) + "\n\n" + getString(92) + ", "
                        + getString(95) + ": " + getString(145) + "\n\n" + getString(89) + ", "
                        + getString(101) + ": " + getString(140) + "\n\n" + getString(94) + ": "
                        + getString(146) + "\n\n" + getString(96) + ": " + getString(147) + "\n\n"
                        + getString(100) + ": " + getString(142) + "\n\n" + getString(102) + ": "
                        + getString(141) + "\n\n" + getString(88) + ", " + getString(98) + ": "
                        + getString(113) + "/ " + getString(125) + "/ " + getString(38) + "\n\n"
                        + getString(106) + ": " + getString(113) + "/ " + getString(137) + "\n\n"
                        + getString(107) + ": " + getString(117) + "/ " + getString(51) + "\n\n\n"
                        + getString(113) + "\n\n" + getString(90) + ", " + getString(97) + ": "
                        + getString(143) + "\n\n" + getString(91) + ", " + getString(99) + ": "
                        + getString(144) + "\n\n" + getString(88) + ", " + getString(106) + ", "
                        + getString(98) + ": " + getString(139) + "\n\n" + getString(107) + ": "
                        + getString(5) + "\n\n\n" + getString(103) + ": " + getString(6) + "\n\n"
                        + getString(104) + ": " + getString(114) + "\n\n" + getString(93) + ": "
                        + getString(124);
                break;
            case 14:
            {
                // Entering the game screen unpauses it. A pending new or resumed game is started
                // exactly once, and any pending save or load request is dropped with it.
                gamePaused = false;
                if(pendingStart)
                {
                    startGame(pendingNewBoard);
                    pendingStart = false;
                    roundOver = false;
                    roundWon = false;
                }
                // Priority of the text: finish message, then tips, then level status. Reaching the
                // finish also turns tips on, so the next screen shows tips.
                if(practiceMode)
                {
                    tipPageShown = true;
                    tipPending = false;
                    desc = desc + practiceIntroText;
                }
                else
                if(tipPageShown)
                {
                    // Levels 0..4 show their tutorial text; later levels show the tip header and a
                    // random tip.
                    if(roundIndex < LEVEL_AUTO)
                        desc = desc + tutorialTexts[roundIndex];
                    else
                        desc = desc + tipHeader + "\n\n" + tipTexts[randomInt(0, tipIds.length - 1)];
                }
                else
                {
                    String sectionText = "";
                    // Section number shown in Roman numerals when enabled in the settings
                    if(settings[4] == 1)
                    {
                        // Each stored digit code maps to a numeral: 0 I, 1 V, 2 X, 3 L. Any other
                        // code adds nothing.
                        for(int i = 0; i < romanNumerals[timeLeft].length; i++)
                        {
                            switch(romanNumerals[timeLeft][i])
                            {
                                case 0: sectionText = sectionText + "I"; break;
                                case 1: sectionText = sectionText + "V"; break;
                                case 2: sectionText = sectionText + "X"; break;
                                case 3: sectionText = sectionText + "L"; break;
                                default: break;
                            }
                        }
                    }
                    else
                        sectionText = "" + timeLeft;
                    // Levels are shown offset by 101, so roundIndex 0 reads as 101. Pieces left is
                    // targetScore minus currentScore. Only items with a positive count are
                    // listed.
                    desc = desc + roundLabel + " " + (roundIndex + 101) + "\n"
                            + levelLabel + ": " + levelNames[levelIndex] + "\n" + scoreLabel + ": "
                            + score + "\n\n";
                    desc = desc + timeLabel + ": " + sectionText;
                    desc = desc + "\n" + pointsNeededLabel + ": " + (targetScore - currentScore) + "\n\n";
                    desc = desc + stockLabel + ":\n";
                    for(int i = 0; i < pieceStock.length; i++)
                        if(pieceStock[i] > 0) desc = desc + pieceStock[i] + "x " + pieceNames[i] + "\n";
                }

                // Text width follows whole 32-pixel columns, centred by sideMargin. A 176-wide screen
                // gives 5 columns, sideMargin (176 - 160) / 2 = 8, and a wrap width of 176 - 30 - 16 =
                // 130.
                int columns = screenWidth / 32;
                int sideMargin = (screenWidth - columns * 32) / 2;
                // State 14 wraps its own lines here, with this narrower width, instead of leaving
                // it to the generic step below.
                this.textLines = wrapText(desc, font, screenWidth - 30 - sideMargin * 2, 0);
                break;
            }
            case 17:
                // Joins every tip, separated by blank lines, into one scrolling text.
                desc = desc + getString(tipIds[0]);
                for(int i = 1; i < tipIds.length; i++)
                    desc = desc + "\n\n" + getString(tipIds[i]);
                break;
            case 19:
                // Shows one message after the game is finished and another otherwise.
                if(practiceMode)
                {
                    desc = desc + getString(3);
                    break;
                }
                desc = desc + getString(32);
                break;
            default:
                break;
        }
        // Flagged states go through setWrappedText. For state 14 that means desc also passes
        // through it after the wrap above.
        if(screenItems[state][1] == 1)
        {
            setWrappedText(desc);
            // Drop the leading '-' of list lines
            if(state == 4)
                for(int i = 0; i < this.textLines.length; i++)
                    if(this.textLines[i].charAt(0) == '-')
                        this.textLines[i] = this.textLines[i].substring(1, this.textLines[i].length());
        }
        // Every state change starts its text from the top, whether or not the menu position is
        // kept.
        this.textScroll = 0;
        if(!keepMenuPos)
        {
            cursor = 0;
            firstVisibleRow = 0;
        }
        keepMenuPos = false;
    }

    /**
     * Releases what a state held when it is left; only the splash image is dropped, so it can be
     * freed before the menu loads its images.
     */
    private void leaveState(int state)
    {
        switch(state)
        {
            case 1:
                logoImage = null;
                break;
            default:
                break;
        }
    }

    /*
     * Runs a grid puzzle in which pieces are placed on and removed from a board, as a MIDlet. Key
     * presses are stored in pendingKey, and tick, called once per frame, reads that key on whichever
     * screen is active: the title animation, the logo sequence, the game, the help page or the menus.
     * In the game, handleGameKey steps through input states, while tick runs the countdown and ends
     * the round when time runs out or points reach the goal. Round results raise or lower levelIndex
     * through increaseLevel and decreaseLevel, and menuAction carries out menu commands, option
     * toggles and saves.
     */

	/**
	 * Advances one frame for the current screen and consumes or discards pendingKey.
	 */
	public void tick() {
		switch (currentState) {
			case 0:
				// The loading bar bounces between 0 and two thirds of the width minus a quarter, at a
				// sixteenth of the width per tick; for width 176 that is 11 per tick up to 73.
				loadingBarX += loadingBarStep;
				if (loadingBarX + screenWidth / 4 >= screenWidth * 2 / 3) {
					loadingBarX = screenWidth * 2 / 3 - screenWidth / 4;
					loadingBarStep = -(screenWidth / 16);
				} else if (loadingBarX <= 0) {
					loadingBarX = 0;
					loadingBarStep = screenWidth / 16;
				}
				// loadingDots cycles through 0 to 3.
				loadingDots++;
				if (loadingDots > 3) {
					loadingDots = 0;
				}
				pendingKey = 0;
				break;

			case 1:
				// Without a logo image the logo screen is skipped at once.
				if (logoImage == null) {
					startTime = -1L;
					changeState(2);
					startTime = 0L;
					break;
				}
				// Each logo stage lasts 60 ticks; stage 1 goes to screen 15, and other stages
				// re-enter screen 1.
				splashTicks--;
				if (splashTicks <= 0) {
					splashTicks = 60;
					splashIndex++;
					if (splashIndex == 1) {
						startTime = -1L;
						changeState(15);
						startTime = 0L;
						break;
					}
					changeState(1);
				}
				break;

			case 3:
				if (dropFrame <= blockEffectFrames.length) {
					dropFrame++;
				}
				// checkCheatCode must run before handleGameKey, because it reads pendingKey
				// without clearing it and handleGameKey then resets it.
				checkCheatCode();
				handleGameKey();
				if (!practiceMode) {
					if (!gamePaused && !roundOver) {
						// While timerFrozen, timeStepTicks stays above 0, so timeLeft never drops.
						if (timeStepTicks > 0) {
							if (!timerFrozen) {
								timeStepTicks--;
							}
						} else {
							timeLeft--;
							needsRepaint = true;
							timeStepTicks = 400;
						}
						// The round ends on the first tick where time is gone or the goal is met;
						// a win counts even if time also ran out.
						if (timeLeft <= 0 || currentScore >= targetScore) {
							inputMode = 0;
							keypadLocked = false;
							roundOver = true;
							if (timeLeft <= 0) {
								timeLeft = -1;
							}
							if (currentScore >= targetScore) {
								roundWon = true;
							}
							if (!roundWon) {
								// A loss above level 0 names the level below, the one
								// decreaseLevel will move to.
								if (levelIndex > 0) {
									boxScrollY = 0;
									boxScrollPause = 15;
									dialogSprite = 46;
									resultLines = wrapText(levelDownText + ": " + levelNames[levelIndex - 1]
											+ ". " + levelDownSuffix, font, screenWidth - 20, 0);
									soundManager.playTrack(7);
								} else {
									boxScrollY = 0;
									boxScrollPause = 15;
									dialogSprite = 45;
									resultLines = gameOverLines;
									soundManager.playTrack(8);
								}
							} else if (roundIndex >= 39) {
								boxScrollY = 0;
								boxScrollPause = 15;
								dialogSprite = 48;
								resultLines = gameCompleteLines;
								soundManager.playTrack(5);
							} else {
								boxScrollY = 0;
								boxScrollPause = 15;
								dialogSprite = 47;
								// levelProgress 1 means this win is the second at this level, so the
								// next level is named.
								if (levelProgress == 1 && levelIndex < levelNameIds.length - 1) {
									resultLines = wrapText(levelUpText + levelNames[levelIndex + 1], font,
											screenWidth - 20, 0);
								} else {
									resultLines = winLines;
								}
								soundManager.playTrack(6);
							}
						}
					} else if (roundOver && roundWon && cooldown <= 0) {
						// count the remaining points and time into the score
						if (currentScore > 0) {
							int step = 10;
							if (currentScore < 10) {
								step = currentScore;
							}
							score += step * (levelIndex + 1);
							currentScore -= step;
							if (currentScore <= 0) {
								cooldown = 10;
							}
							needsRepaint = true;
						} else if (timeLeft > 0) {
							score += 10 * (levelIndex + 1);
							timeLeft--;
							if (timeLeft <= 0) {
								timeLeft = -1;
							}
							needsRepaint = true;
						}
					}
					if (cooldown > 0) {
						cooldown--;
					}
				}
				break;

			case 14:
				updateHelpScreen();
				break;

			default:
				if (idleTicks > 0) {
					idleTicks--;
				}
				handleMenuKey();
				break;
		}
	}

	/**
	 * Handles keys on the help screen, which also opens before each round.
	 */
	public void updateHelpScreen() {
		int key = this.pendingKey;
		this.pendingKey = 0;
		switch (key) {
			case -6:
			case -5:
			case 53:
				// Goes on to the game when help is turned off from stage 5 on, when help was
				// already shown, or when the round did not ask for help from stage 5 on. Otherwise
				// it marks help as shown and re-enters screen 14.
				if (settings[2] != 1 && roundIndex >= LEVEL_AUTO || tipPageShown || !tipPending && roundIndex >= LEVEL_AUTO) {
					tipPageShown = false;
					startTime = -1L;
					changeState(3);
					startTime = 0L;
					break;
				}
				tipPageShown = true;
				tipPending = false;
				startTime = -1L;
				changeState(14);
				startTime = 0L;
				break;

			case -2:
			case 56:
				// Visible lines are ((screenHeight − 20) / 32 × 32 − 30) / (font height + 2); for
				// height 208 and font 14 that is 130 / 16 = 8, so 20 lines can scroll up to 12.
				if (textLines.length > ((screenHeight - 18 - 2) / 32 * 32 - 30) / (font.getHeight() + 2)) {
					textScroll++;
					if (textScroll > textLines.length - ((screenHeight - 18 - 2) / 32 * 32 - 30) / (font.getHeight() + 2)) {
						textScroll = textLines.length - ((screenHeight - 18 - 2) / 32 * 32 - 30) / (font.getHeight() + 2);
					}
				}
				break;

			case -1:
			case 50:
				textScroll--;
				if (textScroll < 0) {
					textScroll = 0;
				}
				break;

			// Key 35 ('#') returns to the game without the checks above.
			case 35:
				tipPageShown = false;
				changeState(3);
				break;

			default:
				break;
		}
		if (key != 0) {
			needsRepaint = true;
		}
	}

	/**
	 * In code entry mode, appends the digit keys '1' to '9' to keyBuffer and applies the first
	 * code in sequenceTable whose digits match the start of keyBuffer.
	 */
	public void checkCheatCode() {
		int key = this.pendingKey;
		if (gamePaused) {
			int digit = 0;
			switch (key) {
				case 49:
					digit = 1;
					break;
				case 50:
					digit = 2;
					break;
				case 51:
					digit = 3;
					break;
				case 52:
					digit = 4;
					break;
				case 53:
					digit = 5;
					break;
				case 54:
					digit = 6;
					break;
				case 55:
					digit = 7;
					break;
				case 56:
					digit = 8;
					break;
				case 57:
					digit = 9;
					break;
				default:
					break;
			}
			// Key 48 ('0') is not a digit here; handleGameKey uses it to toggle the mode.
			if (digit != 0) {
				if (keyBuffer == null) {
					keyBuffer = new byte[1];
					keyBuffer[0] = (byte) digit;
				} else {
					byte[] grown = new byte[keyBuffer.length + 1];
					for (int pos = 0; pos < keyBuffer.length; pos++) {
						grown[pos] = keyBuffer[pos];
					}
					grown[keyBuffer.length] = (byte) digit;
					keyBuffer = grown;
				}
				for (int code = 0; code < sequenceTable.length; code++) {
					int matches = 1;
					for (int pos = 0; pos < sequenceTable[code].length; pos++) {
						if (pos >= keyBuffer.length || sequenceTable[code][pos] != keyBuffer[pos]) {
							matches = 0;
							break;
						}
					}
					// A match applies its effect and clears keyBuffer, so the next code starts
					// from empty.
					if (matches != 0) {
						switch (code) {
							case 0:
								timerFrozen = !timerFrozen;
								break;
							case 1:
								timeStepTicks = 1;
								timeLeft = 1;
								break;
							case 2:
								currentScore += 1000;
								break;
							default:
								break;
						}
						keyBuffer = null;
						return;
					}
				}
			}
		}
	}

	/**
	 * Handles one game key: '*' toggles pause, '0' toggles code entry, and other keys drive the
	 * input states or, after the round, the next step.
	 */
	public void handleGameKey() {
		int key = this.pendingKey;
		this.pendingKey = 0;
		if (key == 42 && !gamePaused && !roundOver) {
			keypadLocked = !keypadLocked;
		}
		if (key == 48 && !roundOver) {
			boxScrollY = 0;
			boxScrollPause = 15;
			gamePaused = !gamePaused;
			keyBuffer = null;
			if (gamePaused) {
				// Entering code entry stops the music, and leaving it restarts a random track.
				soundManager.stopAll();
			} else {
				soundManager.playTrack(randomInt(2, 4));
			}
		} else if (!gamePaused && !roundOver && !keypadLocked) {
			switch (key) {
				case -7:
					if (inputMode != 2 && inputMode != 3 && inputMode != 1) {
						break;
					}
					inputMode = 0;
					break;

				case -6:
					if (inputMode == 2) {
						pieceShape = shapeTemplates[pieceType];
						soundManager.playTrack(10);
						rotation = 0;
						itemScrollX = 0;
						itemScrollPause = 15;
						clampCursor();
						inputMode = 1;
						break;
					}
					if (inputMode == 3) {
						// findPieceAt returns the piece index, then left, top, right and bottom,
						// then the number of rotations; activeBlock is rebuilt by rotating the base
						// shape that many times.
						int[] pieceInfo = findPieceAt(cursorX, cursorY);
						activeBlock = shapeTemplates[pieceInfo[0]];
						activeBlockType = pieceInfo[0];
						for (int turn = 0; turn < pieceInfo[5]; turn++) {
							activeBlock = rotatePiece(activeBlock, pieceInfo[0]);
						}
						blockRemoved = true;
						blockLeft = (byte) pieceInfo[1];
						blockTop = (byte) pieceInfo[2];
						blockRight = (byte) pieceInfo[3];
						blockBottom = (byte) pieceInfo[4];
						dropFrame = 0;
						scoreChange = currentScore;
						removePiece(cursorX, cursorY);
						pieceType = activeBlockType;
						soundManager.playTrack(9);
						computeScore();
						// scoreChange becomes the points change caused by removePiece together with
						// computeScore.
						scoreChange = currentScore - scoreChange;
						inputMode = 0;
						break;
					}
					if (inputMode == 1) {
						pieceShape = rotatePiece(pieceShape, pieceType);
						soundManager.playTrack(10);
						rotation++;
						clampCursor();
						break;
					}
					// Piece selection opens only when at least one piece is in stock, and it moves
					// off an empty piece first.
					if (countStock() > 0) {
						inputMode = 2;
						if (pieceStock[pieceType] == 0) {
							selectNextPiece();
						}
					}
					break;

				case -5:
				case 53:
					// rotation % 4 is checked both for fit and for stock before placing.
					if (inputMode == 1 && canPlace(rotation % 4) && pieceStock[pieceType] > 0) {
						inputMode = 0;
						// placePiece is called before moveCursorToFreeCell changes the board.
						placePiece(pieceType, pieceShape, cursorX, cursorY, rotation % 4);
						activeBlock = pieceShape;
						activeBlockType = pieceType;
						blockRemoved = false;
						blockLeft = (byte) cursorX;
						blockTop = (byte) cursorY;
						// A shape 3 wide and 2 tall at (4, 1) gives a right edge of 6 and a bottom
						// edge of 2.
						blockRight = (byte) (cursorX + pieceShape[0].length - 1);
						blockBottom = (byte) (cursorY + pieceShape.length - 1);
						dropFrame = 0;
						scoreChange = currentScore;
						moveCursorToFreeCell(pieceShape, cursorX, cursorY);
						soundManager.playTrack(pieceType + 12);
						computeScore();
						scoreChange = currentScore - scoreChange;
						if (!practiceMode) {
							pieceStock[pieceType]--;
						}
						break;
					}
					if (inputMode == 0) {
						// a placed building under the cursor: ask whether to remove it
						if (board[cursorY][cursorX] >= 8 && board[cursorY][cursorX] <= 29 || board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51
								|| board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73) {
							// Code 35 gives 27 − 22 = 5, and code 60 gives 52 − 44 = 8.
							int building = board[cursorY][cursorX] - 8;
							if (board[cursorY][cursorX] >= 30 && board[cursorY][cursorX] <= 51) {
								building -= 22;
							} else if (board[cursorY][cursorX] >= 52 && board[cursorY][cursorX] <= 73) {
								building -= 44;
							}
							promptScrollY = 0;
							promptScrollPause = 15;
							removePromptLines = wrapText(removePromptText + ": " + pieceNames[building] + "?",
									font, screenWidth - 54, 0);
							inputMode = 3;
							break;
						}
						if (countStock() > 0) {
							panelScrollX = 0;
							panelScrollPause = 15;
							inputMode = 2;
							if (pieceStock[pieceType] == 0) {
								selectNextPiece();
							}
						}
						break;
					}
					if (inputMode == 2) {
						pieceShape = shapeTemplates[pieceType];
						soundManager.playTrack(10);
						rotation = 0;
						clampCursor();
						inputMode = 1;
						break;
					}
					if (inputMode == 1 && !canPlace(rotation % 4)) {
						soundManager.playTrack(11);
					}
					break;

				case -4:
				case -3:
				case -2:
				case -1:
				case 49:
				case 50:
				case 51:
				case 52:
				case 54:
				case 55:
				case 56:
				case 57:
					// While choosing a piece only the -4/54 and -3/52 keys act, to cycle pieces;
					// during a removal question the cursor is kept still so the question stays
					// tied to its cell.
					if (inputMode == 2) {
						switch (key) {
							case -4:
							case 54:
								panelScrollX = 0;
								panelScrollPause = 15;
								selectNextPiece();
								break;
							case -3:
							case 52:
								panelScrollX = 0;
								panelScrollPause = 15;
								selectPrevPiece();
								break;
							default:
								break;
						}
						break;
					}
					if (inputMode == 3) {
						break;
					}
					itemScrollX = 0;
					itemScrollPause = 15;
					moveCursor(key);
					break;

				case 35:
					changeState(14);
					break;

				default:
					break;
			}
		} else if (!gamePaused && roundOver && !keypadLocked) {
			switch (key) {
				case -7:
					// After a loss above level 0, -7 drops a level and leaves for the menu through
					// action 5.
					if (!roundWon && levelIndex > 0) {
						decreaseLevel();
						soundManager.stopAll();
						menuMusicPending = true;
						menuAction(-1, 5, false);
						saveLevelState();
					}
					break;

				case -6:
				case -5:
				case 53:
					// The first confirm after a win finishes the tally at once; points 25 and
					// timeLeft 3 at levelIndex 1 add (25 + 30) × 2 = 110.
					if (roundWon && (currentScore > 0 || timeLeft > 0)) {
						score += (currentScore + timeLeft * 10) * (levelIndex + 1);
						currentScore = 0;
						timeLeft = -1;
						break;
					}
					// After a loss above level 0 only -6 continues; 53 and -5 do nothing there.
					if (!roundWon && (key != 53 && key != -5 || levelIndex <= 0) || roundWon) {
						// bestLevelSum and bestRound change only when the score beats highScore.
						if (score > highScore) {
							highScore = score;
							if (roundWon) {
								if (roundIndex < 40) {
									bestLevelSum += levelIndex;
								}
							} else if (levelIndex > 0) {
								bestLevelSum--;
							}
							bestRound = (short) (roundIndex + 101);
							saveBestScores();
						}
						roundIndex++;
						if (roundWon) {
							increaseLevel();
							if (roundIndex >= 40) {
								soundManager.stopAll();
								menuMusicPending = true;
								menuAction(-1, 5, false);
							} else {
								startRound(true, true);
							}
						} else if (levelIndex > 0) {
							decreaseLevel();
							startRound(true, true);
						} else {
							levelIndex = 0;
							levelProgress = 0;
							soundManager.stopAll();
							menuMusicPending = true;
							menuAction(-1, 5, false);
						}
						saveLevelState();
					}
					break;

				default:
					break;
			}
		}
		if (key != 0) {
			needsRepaint = true;
		}
	}

	/**
	 * Resets the round timer and always opens the help screen first; music starts only when the
	 * current screen is neither the game nor the help screen.
	 */
	public void startRound(boolean pendingStart, boolean pendingNewBoard) {
		tipPageShown = false;
		tipPending = true;
		this.pendingStart = pendingStart;
		this.pendingNewBoard = pendingNewBoard;
		startTime = -1L;
		timeStepTicks = 400;
		if (this.pendingStart && currentState != 3 && currentState != 14) {
			soundManager.playTrack(randomInt(2, 4));
		}
		changeState(14);
		startTime = 0L;
	}

	/**
	 * Drops the round's arrays; action 5 calls it after switching to screen 2.
	 */
	public void releaseBoard() {
		board = null;
		boardMeta = null;
		placedPieces = null;
		pieceStock = null;
	}

	/**
	 * Since the threshold is 1, every call lowers levelIndex by one and resets levelProgress, stopping
	 * at 0.
	 */
	public void decreaseLevel() {
		levelProgress++;
		if (levelProgress >= 1) {
			levelIndex--;
			levelProgress = 0;
			if (levelIndex < 0) {
				levelIndex = 0;
			}
		}
	}

	/**
	 * Two calls raise levelIndex by one, up to difficultyParams.length − 1.
	 */
	public void increaseLevel() {
		levelProgress++;
		if (levelProgress >= 2) {
			levelIndex++;
			levelProgress = 0;
			if (levelIndex >= difficultyParams.length) {
				levelIndex = (byte) (difficultyParams.length - 1);
			}
		}
	}

	/**
	 * Moves forward to the next piece in stock. At the last index with none found it searches
	 * backward, so stock {0, 2, 0, 0} starting at 1 ends back at 1, and it stays put if no piece
	 * is in stock.
	 */
	public void selectNextPiece() {
		do {
			if (pieceType >= shapeTemplates.length - 1) {
				if (pieceStock[pieceType] == 0) {
					do {
						if (pieceType <= 0) {
							return;
						}
						pieceType--;
					} while (pieceStock[pieceType] == 0);
				}
				return;
			}
			pieceType++;
		} while (pieceStock[pieceType] == 0);
	}

	/**
	 * Mirror of selectNextPiece: moves backward, and from index 0 searches forward.
	 */
	public void selectPrevPiece() {
		do {
			if (pieceType <= 0) {
				if (pieceStock[pieceType] == 0) {
					do {
						if (pieceType >= shapeTemplates.length - 1) {
							return;
						}
						pieceType++;
					} while (pieceStock[pieceType] == 0);
				}
				return;
			}
			pieceType--;
		} while (pieceStock[pieceType] == 0);
	}

	/**
	 * goBack pops stateStack when it is not empty; a screen other than -1 is pushed and switched
	 * to; otherwise action picks the command.
	 */
	public void menuAction(int screen, int action, boolean goBack) {
		if (goBack) {
			if (stateStack.size() > 0) {
				keepMenuPos = true;
				changeState(popState());
			}
			return;
		}
		if (screen != -1) {
			pushState(currentState);
			changeState(screen);
			return;
		}
		switch (action) {
			case 1:
				destroyApp(true);
				break;

			case 2:
				practiceMode = false;
				// With record 4 present, asks first on screen 8 rather than resetting progress.
				if (hasRecordStore(GAME_SLOT)) {
					pushState(currentState);
					changeState(8);
					return;
				}
				score = 0;
				roundIndex = 0;
				bestLevelSum = 0;
				levelProgress = 0;
				saveLevelState();
				startRound(true, true);
				break;

			case 3:
				score = 0;
				startRound(true, false);
				break;

			case 4:
				highScore = 0;
				bestRound = 0;
				bestLevelSum = 0;
				saveBestScores();
				if (!hasRecordStore(GAME_SLOT)) {
					levelIndex = 0;
					levelProgress = 0;
				} else {
					levelResetPending = 1;
				}
				saveLevelState();
				menuAction(-1, -1, true);
				break;

			case 5:
				if (!practiceMode) {
					saveGame();
				}
				startTime = -1L;
				changeState(2);
				startTime = 0L;
				releaseBoard();
				break;

			case 6:
				// Turning index 0 on plays sound 1 and clears index 1; action 7 does the reverse.
				if (settings[0] == 1) {
					settings[0] = 0;
					soundManager.stopAll();
					break;
				}
				settings[0] = 1;
				soundManager.playTrack(1);
				settings[1] = 0;
				break;

			case 7:
				if (settings[1] == 1) {
					settings[1] = 0;
				} else {
					settings[1] = 1;
					settings[0] = 0;
				}
				soundManager.stopAll();
				break;

			case 8:
				settings[0] = 0;
				settings[1] = 0;
				soundManager.stopAll();
				break;

			case 11:
				saveOptions();
				break;

			case 12:
				pushState(4);
				changeState(9);
				return;

			case 13:
				// Starts fresh after deleting record 4, resetting the level only when action 4 set
				// levelResetPending.
				deleteSlot(GAME_SLOT);
				score = 0;
				roundIndex = 0;
				bestLevelSum = 0;
				if (levelResetPending == 1) {
					levelIndex = 0;
					levelResetPending = 0;
				}
				levelProgress = 0;
				saveLevelState();
				startRound(true, true);
				break;

			case 14:
				if (settings[5] == 1) {
					settings[5] = 0;
					break;
				}
				settings[5] = 1;
				break;

			case 15:
				startTime = -1L;
				changeState(stateBeforeMenu);
				startTime = 0L;
				if (!gamePaused) {
					soundManager.playTrack(randomInt(2, 4));
					break;
				}
				soundManager.stopAll();
				break;

			case 16:
				if (settings[2] == 1) {
					settings[2] = 0;
					break;
				}
				settings[2] = 1;
				break;

			case 17:
				if (settings[1] != 1) {
					settings[0] = 1;
					saveOptions();
				}
				changeState(1);
				break;

			case 18:
				settings[0] = 0;
				settings[1] = 0;
				saveOptions();
				changeState(1);
				break;

			case 19:
				tipPageShown = false;
				startTime = -1L;
				changeState(14);
				startTime = 0L;
				soundManager.playTrack(randomInt(2, 4));
				break;

			case 20:
				practiceMode = true;
				score = 0;
				roundIndex = 0;
				bestLevelSum = 0;
				startRound(true, true);
				break;

			case 21:
				if (settings[3] == 1) {
					settings[3] = 0;
					break;
				}
				settings[3] = 1;
				break;

			case 22:
				if (settings[4] == 1) {
					settings[4] = 0;
					break;
				}
				settings[4] = 1;
				break;

			default:
				break;
		}
	}

	/**
	 * Drops every key while switchingState; on the logo screen any key skips ahead, to screen 15
	 * first and to screen 2 after that.
	 */
	public void onKeyPressed(int keyCode) {
		if (switchingState) {
			return;
		}
		switch (currentState) {
			case 1:
				if (splashIndex == 0) {
					splashIndex++;
					startTime = -1L;
					changeState(15);
					startTime = 0L;
					break;
				}
				startTime = -1L;
				changeState(2);
				startTime = 0L;
				break;

			case 3:
			case 14:
				// the right soft key opens the pause menu
				if (keyCode == -7 && (inputMode != 3 && inputMode != 2 && inputMode != 1 && !roundOver || currentState == 14 || gamePaused || keypadLocked)) {
					stateBeforeMenu = currentState;
					soundManager.stopAll();
					menuMusicPending = true;
					pushState(currentState);
					changeState(10);
					return;
				}
				this.pendingKey = keyCode;
				break;

			default:
				this.pendingKey = keyCode;
				break;
		}
	}

	public void onKeyReleased(int keyCode) {}

	/**
	 * Static forwarders that pass a value to the puzzle's leaveState or enterState.
	 */
	public static void dispatchLeaveState(GridPuzzle puzzle, int value) {
		puzzle.leaveState(value);
	}

	public static void dispatchEnterState(GridPuzzle puzzle, int value) {
		puzzle.enterState(value);
	}

	public void startApp() {
		ScreenManager.starter.start();
	}

	/**
	 * Registers this MIDlet with ScreenManager, and startApp later starts ScreenManager's starter.
	 */
	public GridPuzzle() {
		ScreenManager.midlet = this;
	}
}
