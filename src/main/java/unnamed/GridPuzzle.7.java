/*
 * Sets up and runs a grid puzzle MIDlet and prepares each main screen before it is shown.
 * initialize fills the fixed tables and runtime fields in order: strings, then resources, then
 * preferences, then sound, canvas and game thread. enterState picks the image set for a state and
 * builds that state's localized text. The text is built only for states whose stateTable row has 1
 * at index 1. It also resets the text scroll and, unless told otherwise, the menu cursor.
 * leaveState releases what a state held; only the splash image is released in the shown code. The
 * canvas is built with a reference to this object.
 */
package unnamed;

import platform.ScreenManager;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GridPuzzle extends MIDlet
{
    /**
     * Image ids passed to loadImages by enterState for every state except -1, 0, 1, 3 and 14.
     */
    public static byte[] defaultImageSet = {0, 1, 2, 35, 36, 37, 38, 39, 40, 41, 50};
    /**
     * Image ids loaded instead of the default set when state 14 is entered.
     */
    public static byte[] gameImageSet = {0, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30, 31, 32, 44};
    public byte rankIndex;
    public byte modeIndex;
    public byte stageIndex;
    public String[] rankNames;
    /**
     * Ten string ids in rank order; enterState copies them into rankNames, and state 4 also
     * indexes this table directly with a rounded average, so that index must stay within 0..9.
     */
    public static byte[] rankStringIds = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
    public String[] itemNames;
    /**
     * String ids parallel to itemNames; state 14 lists itemCounts[i] next to itemNames[i], so
     * itemCounts must have no more than these 22 entries.
     */
    public static byte[] itemStringIds = {12, 21, 27, 10, 17, 26, 22, 13, 19, 20, 14, 11, 9, 15, 18, 23, 24, 29, 16, 25, 28, 8};
    public static byte[] itemWeights = {3, 3, 3, 3, 4, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 11, 11, 3, 3, 3, 3, 3};
    public String[] tips;
    /**
     * String ids of gameplay tips; state 14 shows one picked at random and state 17 joins them
     * all, starting from index 0, so the table must not be empty.
     */
    public static byte[] tipStringIds = {56, 67, 73, 71, 70, 72, 74, 75, 76, 77, 78, 79, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66,
            69, 68};
    public String[] tutorialTexts;
    /**
     * One tutorial text per early level; state 14 reads tutorialTexts[levelIndex] only while
     * levelIndex < 5, which matches these five entries.
     */
    public static short[] tutorialStringIds = {159, 160, 161, 162, 163};
    public static short[][] levelTable = {{7, 290}, {8, 440}, {10, 640}, {12, 720}, {14, 880}};
    /**
     * One row per main state, indexed by state number; enterState reads only index 1, where 1
     * means the state gets a wrapped description text.
     */
    public short[][] stateTable;
    public PuzzleCanvas canvas;
    public Thread gameThread;
    public int trackIndex;
    public boolean newGamePending;
    public boolean resumeSavedGame;
    public boolean gamePaused;
    public int stateTimer;
    public Image splashImage;
    public int frameDelay;
    public int splashIndex;
    public String[] splashNames;
    public int[] splashColors;
    public static SoundManager soundManager;
    public static byte[] scoreData;
    private Vector animationQueue;
    private Vector effectQueue;
    /**
     * One-shot flag: enterState keeps menuSelection and menuScroll when it is set, then always
     * clears it, so it lasts for a single state change.
     */
    private boolean keepMenuPosition;
    /**
     * Six preference bytes, saved through savePreferences; index 4 equal to 1 switches the section
     * number in state 14 to Roman numerals.
     */
    public static byte[] settings;
    /**
     * Snapshot of settings taken each time state 5 is entered; it is allocated once and then
     * overwritten in place.
     */
    public static byte[] savedSettings;
    public int loadProgress;
    public boolean resourcesLoaded;
    public Image[] images;
    public boolean[] imageLoaded;
    public byte[] imageFrames;
    public short[] imageWidths;
    public short[] imageHeights;
    public boolean imagesDirty;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int drawX;
    public int drawY;
    public int drawWidth;
    public int drawHeight;
    public int screenWidth;
    public Font font;
    public boolean repaintNeeded;
    public int idleDelay;
    public int decorX;
    public int decorY;
    public byte animPhase;
    public byte[] animSequence;
    public int menuSelection;
    public int menuScroll;
    public int cursorX;
    public int cursorY;
    public int tileX;
    public int tileY;
    public int targetX;
    public int targetY;
    public int moveStep;
    public int moveDirection;
    public int moveTimer;
    public int comboCount;
    public byte[] cellFlags;
    public String[] descriptionLines;
    public int descriptionScroll;
    public int descriptionHeight;
    public int descriptionStep;
    public byte[][] boardCells;
    public int boardSize;
    public byte bounceRow;
    public byte bounceColumn;
    public byte bounceType;
    public byte bounceStep;
    public byte bounceFrame;
    public int bounceTimer;
    /**
     * Offsets for a 21-frame bounce; bounceFrame starts at length + 1, past the last index, so no
     * bounce is in progress at start.
     */
    public static byte[] bounceOffsets = {3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
    public boolean hintVisible;
    public int hintX;
    public int hintY;
    public int hintTimer;
    public int swapX;
    public int swapY;
    public int swapTimer;
    public int swapStep;
    public String[] messageLines;
    public int messageTimer;
    public int messageY;
    public int popupX;
    public int popupY;
    public int popupWidth;
    public int popupHeight;
    public String[] splashTextLines;
    public String[] introLines;
    public byte[] itemCounts;
    public int sectionNumber;
    public int totalPieces;
    public byte levelIndex;
    public int moveCounter;
    public int mapIndex;
    public byte[][] currentMap;
    public int bonusX;
    public int bonusY;
    public int bonusTimer;
    public boolean bonusActive;
    public boolean levelComplete;
    public int score;
    public int highScore;
    public short highestLevel;
    public short rankPoints;
    public int elapsedTime;
    public int timeLimit;
    public int lastTick;
    public int pauseTime;
    public int clearedPieces;
    public boolean menuMusicPending;
    public boolean gameFinished;
    public String scoreLabel;
    public String backLabel;
    public String finishText;
    public String tipHeader;
    public String levelLabel;
    public String rankLabel;
    public String sectionLabel;
    public String piecesLabel;
    public String itemsLabel;
    public String yesLabel;
    public String noLabel;
    public String[] exitPromptLines;
    public String[] restartPromptLines;
    public String[] completePromptLines;
    public String completeTitle;
    public boolean saveRequested;
    public boolean loadRequested;
    public int frameCounter;
    public boolean keyHeld;
    public boolean keyReleased;
    public boolean showingTips;
    public boolean tipsDismissed;

    /**
     * Runs the startup sequence. Locale strings are loaded before resources and preferences. The
     * canvas gets the sound manager already created. The game thread starts last, once everything
     * it reads exists.
     */
    public void initialize()
    {
        modeIndex = 0;
        rankIndex = 0;
        modeIndex = 0;
        stageIndex = 0;
        // Per main state: groups of four values describing the state's entries
        this.stateTable = new short[][] {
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
        this.stateTimer = 0;
        this.frameDelay = 60;
        this.splashIndex = 0;
        this.splashNames = new String[] {"hg_logo", "splash" };
        this.splashColors = new int[] {
            16777215,
            5769998,
            5769998
        };
        this.loadProgress = 0;
        this.resourcesLoaded = false;
        this.images = new Image[57];
        this.imageLoaded = new boolean[57];
        this.imageFrames = new byte[57];
        this.imageWidths = new short[57];
        this.imageHeights = new short[57];
        this.imagesDirty = false;
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = 0;
        this.clipHeight = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.drawWidth = 0;
        this.drawHeight = 0;
        this.repaintNeeded = true;
        // The decoration waits a random 30..50 before it appears, and its position is drawn at
        // random within scaled screen bounds that keep it 29 units clear of the right edge.
        this.idleDelay = random(30, 50);
        this.decorX = random(scaleX(0), scaleX(screenWidth - 29));
        this.decorY = random(scaleY(0), scaleX(25));
        this.animPhase = 0;
        this.animSequence = new byte[] {0, 1, 2, 2, 1, 0};
        this.menuSelection = 0;
        this.menuScroll = 0;
        this.cursorX = -1;
        this.cursorY = -1;
        this.tileX = 0;
        this.tileY = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.moveStep = 0;
        this.moveDirection = 0;
        this.moveTimer = 0;
        this.comboCount = 0;
        // Sixty flags: the first thirty are 0 and the last thirty are 1.
        this.cellFlags = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        this.descriptionLines = new String[] {""};
        this.descriptionScroll = 0;
        this.descriptionHeight = 0;
        this.descriptionStep = 0;
        this.boardCells = null;
        this.boardSize = 0;
        this.bounceRow = 0;
        this.bounceColumn = 0;
        this.bounceType = 0;
        this.bounceStep = 0;
        // Starting past the end of bounceOffsets (21 + 1 = 22) marks the bounce as finished.
        this.bounceFrame = (byte) (bounceOffsets.length + 1);
        this.bounceTimer = 0;
        this.hintVisible = false;
        this.hintX = 0;
        this.hintY = 0;
        this.hintTimer = 0;
        this.swapX = 0;
        this.swapY = 0;
        this.swapTimer = 0;
        this.swapStep = 0;
        this.messageLines = new String[] {""};
        this.messageTimer = 0;
        this.messageY = 0;
        this.popupX = 0;
        this.popupY = 0;
        this.popupWidth = 0;
        this.popupHeight = 0;
        this.moveCounter = 0;
        this.mapIndex = 0;
        // A new session always starts on the first entry of levelMaps.
        this.currentMap = levelMaps[mapIndex];
        this.bonusX = 0;
        this.bonusY = 0;
        this.bonusTimer = 0;
        this.bonusActive = false;
        this.levelComplete = false;
        this.score = 0;
        this.highScore = 0;
        this.highestLevel = 0;
        this.rankPoints = 0;
        this.elapsedTime = 0;
        this.timeLimit = 0;
        this.lastTick = 0;
        this.pauseTime = 0;
        this.clearedPieces = 0;
        this.menuMusicPending = true;
        this.gameFinished = false;
        this.saveRequested = false;
        this.loadRequested = false;
        this.frameCounter = 0;
        this.keyHeld = false;
        this.keyReleased = false;
        System.out.println("Compiled on 14-07-2006");            //$NON-NLS-1$

        // Must come before loadResources and before any enterState call, since every label and
        // text is fetched through getString.
        initLocale();

        this.trackIndex = -1;
        this.animationQueue = new Vector();
        this.effectQueue = new Vector();
        this.keepMenuPosition = false;
        loadResources();
        // No stored preferences: use the defaults and store them
        if(loadPreferences() != 0)
        {
            settings = new byte[6];
            for(int i = 0; i < settings.length; i++)
                settings[i] = 1;
            settings[1] = 0;
            settings[4] = 0;
            settings[5] = 0;
            savePreferences();
        }
        // Created after the preferences so the sound manager can see settings already filled.
        soundManager = new SoundManager(this);
        this.canvas = new PuzzleCanvas(this);

        // Puts the canvas on this MIDlet's display before the thread that drives it starts.
        ScreenManager.attach(Display.getDisplay(this), canvas);
        try
        {
            // The canvas itself is the thread's Runnable, so its run loop is the game loop.
            this.gameThread = new Thread(this.canvas);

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
     * Prepares the texts, images and sounds needed by a main state.
     * @param state A main state that will be entered.
     */
    private void enterState(int state)
    {
        // Text gathered here is applied only for states flagged in stateTable[state][1]; other
        // states build nothing visible.
        String desc = "";
        if(stateTable[state][1] == 1)
        {
            desc = getDescription(state);
        }
        // States -1, 0 and 1 load no images. State 3 loads extraImageSet, state 14 the game set,
        // and all others the default set.
        switch(state)
        {
            case -1:
            case 0:
            case 1:
                break;
            case 3:
                loadImages(extraImageSet);
                break;
            case 14:
                loadImages(gameImageSet);
                break;
            default:
                loadImages(defaultImageSet);
                break;
        }
        switch(state)
        {
            case 1:
                // Wrapped once and kept; later visits reuse the same lines.
                if(splashTextLines == null) splashTextLines = wrapText(getString(126), font, screenWidth - 2, 0);
                try
                {
                    // A missing or unreadable splash image is ignored, leaving splashImage as it
                    // was.
                    splashImage = Image.createImage("/" + splashNames[splashIndex] + ".png");
                }catch(Exception e){}
                // The second splash loads every localized label and prompt at once, guarded by
                // introLines being null. It then starts track 0 and clears menuMusicPending, so
                // the first menu entry does not start the menu track.
                if(splashIndex == 1)
                {
                    menuMusicPending = false;
                    if(introLines == null)
                    {
                        introLines = wrapText(getString(124) + "\n" + getString(135) + ": " + getString(93), font, screenWidth - 20, 0);
                        itemNames = new String[itemStringIds.length];
                        for(int i = 0; i < itemStringIds.length; i++)
                            itemNames[i] = getString(itemStringIds[i]);
                        scoreLabel = getString(138);
                        backLabel = getString(38);
                        finishText = getString(157) + "\n\n" + getString(158);
                        tipHeader = getString(155);
                        tips = new String[tipStringIds.length];
                        for(int i = 0; i < tipStringIds.length; i++)
                            tips[i] = getString(tipStringIds[i]);
                        tutorialTexts = new String[tutorialStringIds.length];
                        for(int i = 0; i < tutorialStringIds.length; i++)
                            tutorialTexts[i] = getString(tutorialStringIds[i]);
                        rankNames = new String[rankStringIds.length];
                        for(int i = 0; i < rankStringIds.length; i++)
                            rankNames[i] = getString(rankStringIds[i]);
                        levelLabel = getString(167) + ": " + getString(108);
                        rankLabel = getString(134);
                        sectionLabel = getString(154);
                        piecesLabel = getString(133);
                        itemsLabel = getString(7);
                        yesLabel = getString(34);
                        noLabel = getString(35);
                        exitPromptLines = wrapText(getString(52), font, screenWidth - 20, 0);
                        restartPromptLines = wrapText(getString(50), font, screenWidth - 20, 0);
                        completePromptLines = wrapText(getString(109), font, screenWidth - 20, 0);
                        completeTitle = getString(110);
                    }
                    soundManager.playTrack(0);
                }
                break;
            case 2:
                gameFinished = false;
                if(splashImage != null)
                    splashImage = null;
                // Entering the menu drops the splash and frees game resources. It clears both
                // queues and starts track 1 only while menuMusicPending is set, so music is not
                // restarted on each return.
                soundManager.preloadTracks(trackIndex);
                freeGameResources();
                resetMenu();
                if(animationQueue != null)
                {
                    animationQueue.removeAllElements();
                    effectQueue.removeAllElements();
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
                // highestLevel 104 and rankPoints 14 give 14 * 10 / 4 = 35, (35 + 5) / 10 = 4.
                desc = desc + getString(138) + ":\n- " + highScore + "\n"
                        + getString(167) + ":\n- " + getString(108) + " "
                        + (highestLevel == 0 ? 101 : highestLevel) + "\n" + getString(4) + ":\n- "
                        + getString(rankStringIds[(rankPoints * 10 / (highestLevel - 101 + 1) + 5) / 10]);
                break;
            case 5:
                // Allocated only on the first visit; later visits copy over the same array.
                if(savedSettings == null)
                    savedSettings = new byte[6];
                System.arraycopy(settings, 0, savedSettings, 0, settings.length);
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
                if(newGamePending)
                {
                    startGame(resumeSavedGame);
                    newGamePending = false;
                    saveRequested = false;
                    loadRequested = false;
                }
                // Priority of the text: finish message, then tips, then level status. Reaching the
                // finish also turns tips on, so the next screen shows tips.
                if(gameFinished)
                {
                    showingTips = true;
                    tipsDismissed = false;
                    desc = desc + finishText;
                }
                else
                if(showingTips)
                {
                    // Levels 0..4 show their tutorial text; later levels show the tip header and a
                    // random tip.
                    if(levelIndex < 5)
                        desc = desc + tutorialTexts[levelIndex];
                    else
                        desc = desc + tipHeader + "\n\n" + tips[random(0, tipStringIds.length - 1)];
                }
                else
                {
                    String sectionText = "";
                    // Section number shown in Roman numerals when enabled in the settings
                    if(settings[4] == 1)
                    {
                        // Each stored digit code maps to a numeral: 0 I, 1 V, 2 X, 3 L. Any other
                        // code adds nothing.
                        for(int i = 0; i < romanDigits[sectionNumber].length; i++)
                        {
                            switch(romanDigits[sectionNumber][i])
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
                        sectionText = "" + sectionNumber;
                    // Levels are shown offset by 101, so levelIndex 0 reads as 101. Pieces left is
                    // totalPieces minus clearedPieces. Only items with a positive count are
                    // listed.
                    desc = desc + levelLabel + " " + (levelIndex + 101) + "\n"
                            + rankLabel + ": " + rankNames[rankIndex] + "\n" + scoreLabel + ": "
                            + score + "\n\n";
                    desc = desc + sectionLabel + ": " + sectionText;
                    desc = desc + "\n" + piecesLabel + ": " + (totalPieces - clearedPieces) + "\n\n";
                    desc = desc + itemsLabel + ":\n";
                    for(int i = 0; i < itemCounts.length; i++)
                        if(itemCounts[i] > 0) desc = desc + itemCounts[i] + "x " + itemNames[i] + "\n";
                }

                // Text width follows whole 32-pixel columns, centred by margin. A 176-wide screen
                // gives 5 columns, margin (176 - 160) / 2 = 8, and a wrap width of 176 - 30 - 16 =
                // 130.
                int columns = screenWidth / 32;
                int margin = (screenWidth - columns * 32) / 2;
                // State 14 wraps its own lines here, with this narrower width, instead of leaving
                // it to the generic step below.
                this.descriptionLines = wrapText(desc, font, screenWidth - 30 - margin * 2, 0);
                break;
            }
            case 17:
                // Joins every tip, separated by blank lines, into one scrolling text.
                desc = desc + getString(tipStringIds[0]);
                for(int i = 1; i < tipStringIds.length; i++)
                    desc = desc + "\n\n" + getString(tipStringIds[i]);
                break;
            case 19:
                // Shows one message after the game is finished and another otherwise.
                if(gameFinished)
                {
                    desc = desc + getString(3);
                    break;
                }
                desc = desc + getString(32);
                break;
            default:
                break;
        }
        // Flagged states go through setDescription. For state 14 that means desc also passes
        // through it after the wrap above.
        if(stateTable[state][1] == 1)
        {
            setDescription(desc);
            // Drop the leading '-' of list lines
            if(state == 4)
                for(int i = 0; i < this.descriptionLines.length; i++)
                    if(this.descriptionLines[i].charAt(0) == '-')
                        this.descriptionLines[i] = this.descriptionLines[i].substring(1, this.descriptionLines[i].length());
        }
        // Every state change starts its text from the top, whether or not the menu position is
        // kept.
        this.descriptionScroll = 0;
        if(!keepMenuPosition)
        {
            menuSelection = 0;
            menuScroll = 0;
        }
        keepMenuPosition = false;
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
                splashImage = null;
                break;
            default:
                break;
        }
    }

}
