/*
 * Runs a scene-driven board game on a 240 by 320 MIDP screen. paint is called once per frame: it
 * reads ChessCanvas.lastKey, handles the input of the current sceneId and draws that scene. Scene
 * changes are only recorded in nextScene, through requestScene or direct assignment, and take
 * effect when applySceneChange runs, apart from the few places that call applySceneChange
 * themselves. Player moves, computer moves and takebacks all pass through startMoveAnimation,
 * stepAnimation and finishAnimation, where moveKind chooses what follows each animation. The
 * position lives in the static Board2 cells array of 256 entries, 16 per row, which the Board
 * engine and its referee share; the cursor ranges over columns 3 to 11 and rows 3 to 12.
 * loadResources must run before loadData, which needs the overlay and dataLoader it creates, and
 * both must run before the first paint.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChessGame
{
    /**
     * sceneId is -1 before the first change. nextScene is -1 whenever no change is pending.
     * prevScene is the scene left last, which the handicap, help, pause, sound and dialog screens
     * return to; pausedPrevScene is the paused scene's own, while the pause screen shows.
     */
    private int sceneId;
    private int nextScene = -1;
    private int prevScene = -1;
    private int pausedPrevScene = -1;
    /**
     * Counts paints since the last scene change: paint adds one each frame and applySceneChange
     * zeroes it. Scenes use it to time opening animations and blinking, and some change it
     * themselves. Scene 0 masks it with & 7, scene 16 zeroes it after each cursor move and each
     * computer turn, and scenes 8 and 20 add extra counts while they open.
     */
    private static int frameCounter;
    /**
     * Per-scene tick count kept apart from frameCounter. applySceneChange zeroes it on every
     * change, but only scenes 0, 11, 16, 24, 48 and 55 advance it, so scene 0's intro timings do
     * not shift when frameCounter is masked.
     */
    public static int sceneTimer;
    /**
     * Shared cursor for whichever list is showing. It is the main menu row in scene 1, the group
     * in 12, the battle in 13, the help tab in 4, the odds row in 3, the in-game menu entry in 20
     * and the difficulty option in 54. applySceneChange zeroes it before the scene's own setup may
     * set it again.
     */
    private int menuIndex;
    /**
     * Seeded from the clock in the constructor and read only by paintBackground, which uses it for
     * the 0 to 3 pixel board shake in scene 48.
     */
    private static Random random;
    /**
     * Campaign state. progress[1] is the highest unlocked level id, from 0 to 27; scene 38 raises
     * it and the main menu restores it from record byte 33. saveProgress stores progress[0] and
     * progress[1], and loadData hands the whole array to soundPlayer.bind.
     */
    public int[] progress;
    /**
     * Created in loadResources. loadData calls its open() again and again and parses the returned
     * streams in a fixed order: sound data, level positions, talk data, the four help tabs,
     * uiText, characterNames and lineTexts.
     */
    SpriteSheet dataLoader;
    private SpriteSheet bgSprites;
    private SpriteSheet pieceSprites;
    SpriteSheet chessSprites;
    private SpriteSheet uiSprites;
    /**
     * The recorded move line of the current level. ready stays true while every player move equals
     * values[index], and index then points at the next expected move. That entry feeds the hint,
     * hintMove, and the computer's replies in aiTurn.
     */
    public History replayQueue;
    private SoundPlayer soundPlayer;
    /**
     * Cell that scene 40's animation heads for, set when scene 40 is entered. Squares hold the
     * column in the low nibble and the row in the high nibble.
     */
    private int targetCol;
    private int targetRow;
    /**
     * Vertical nudge for the capture flash sprite, indexed by 6 - flashFrames: entry 0 is used
     * when flashFrames is 6 and entry 5 on the last flash frame.
     */
    private int[] flashOffsetY = new int[]
            {
                -1, -1, -1, -2, -5, -3
            };
    /**
     * Banner y positions for steps 0 to 4 of scenes 38, 39 and 53. Scenes 38 and 53 scale them by
     * 320 / 220 with Java's truncating division, so 59 becomes 85 and -73 becomes -106. Scene 39
     * uses them unscaled.
     */
    private int[] shakeOffsets = new int[]
            {
                -73, 59, 64, 72, 64
            };
    /**
     * Extra downward offset, before scaling, of the two side sprites under the banner in scenes 38
     * and 53: (64 + 20) * 320 / 220 places them at y 122.
     */
    private int shakeAmplitude = 20;
    /**
     * These three tables give the x offset, y offset and sprite number of the bubble beside the
     * banner in scene 39, indexed by step - 5 for steps 5 to 9. x is added to 59, y is added to
     * shakeOffsets[4], and the sprite is 53 plus the table entry.
     */
    private int[] bubbleOffsetX = new int[]
            {
                22, 22, 22, 27, 27
            };
    private int[] bubbleOffsetY = new int[]
            {
                26, 26, 26, 60, 60
            };
    private int[] bubbleSpriteIdx = new int[]
            {
                0, 0, 1, 1, 2
            };
    /**
     * x of sprite 57 for steps 5 to 9 of scenes 38 and 53. Sprite 58 is mirrored at 240 - x, so
     * the pair slides in from the screen edges and settles at 94 and 146.
     */
    private int[] sideSpriteX = new int[]
            {
                -5, 62, 94, 94, 94
            };
    private int okButtonY = 125;
    /**
     * x of the left sprite drawn in scene 52, one entry per step 0 to 5. The right sprite sits at
     * 240 - buttonX[step], and both are drawn at okButtonY.
     */
    private int[] buttonX = new int[]
            {
                48, 55, 42, 54, 48, 0
            };
    /**
     * Offsets of sprites 31 to 33, which are drawn over the king marker during steps 0 to 2 of
     * scene 52, measured from the marker's anchor point.
     */
    private int[] hintDx = new int[]
            {
                0, 0, -1
            };
    private int[] hintDy = new int[]
            {
                0, -2, -10
            };
    /**
     * Scene that paintTalk requests through applyQueuedScene once the last line of a talk has been
     * read or the talk is skipped. This class only reads it.
     */
    public int queuedScene;
    /**
     * Set by option 0 of scene 54. saveStatistics then credits a free-game win to record byte 65
     * instead of 81.
     */
    private boolean weakerComputer = false;
    /**
     * Limits the blinking badge in paintSoftKeys to its first 32 paints. Scene 51 zeroes it when
     * it hands over to scene 16.
     */
    private int blinkCounter = 0;
    /**
     * glyphWidth is assigned inside menuWidth's initializer, and dialogWidth and dialogX read it
     * next, so these static declarations must keep this order and ChessCanvas.font must exist when
     * the class loads. With a 12-pixel glyph, menuWidth is 6 * 12 + 20 = 92 and dialogWidth is 4 *
     * 12 + 38 = 86. Because >> binds looser than -, dialogX is (240 - 86) >> 1 = 77.
     */
    private static int glyphWidth;
    private static int menuWidth = (glyphWidth = ChessCanvas.font.stringWidth("\u83dc")) * 5 + glyphWidth + 10 + 10;
    private static int dialogWidth = (glyphWidth + 6) * 3 + glyphWidth + 10 + 10;
    private static int dialogX = 240 - dialogWidth >> 1;
    /**
     * Screen positions of the six group icons in scene 12, indexed by group.
     */
    private short[] itemX;
    private short[] itemY;
    /**
     * Background sprite that paintBackground draws under the board: the group index for campaign
     * levels and 6 for free and versus games.
     */
    private int bgIndex;
    private int stepCount;
    /**
     * Opponent portrait drawn to the right of the board. Free and versus games pick it with
     * randomRange(1, 27).
     */
    public int opponentPortrait;
    /**
     * Current portrait effect and its countdown, for side 0 (from) and side 1 (to). setHighlight
     * starts them, and paintBackground counts the timers down and sets the effect to -1 when its
     * timer reaches 0.
     */
    private int highlightFrom;
    private int highlightTo;
    private int highlightFromTimer;
    private int highlightToTimer;
    /**
     * Portrait shown for each group in scene 12.
     */
    private int[] groupPortraits;
    /**
     * Battles per group: 5 + 6 + 4 + 3 + 5 + 5 = 28, so level ids run from 0 to 27. groupOf,
     * offsetInGroup and scene 13 convert between a (group, offset) pair and a level id by summing
     * these sizes.
     */
    private byte[] groupSizes;
    public int groupIndex;
    private int levelId;
    /**
     * Chosen odds, two bits per row for three rows, each row holding a value from 0 to 2; row r
     * occupies bits 2r and 2r + 1. Entering the main menu resets it to 0, and scene 3 writes it on
     * confirm.
     */
    public static int handicap = 0;
    /**
     * Working copy of handicap that scene 3 edits. It is copied from handicap when that scene is
     * entered.
     */
    private int handicapBits;
    private SoundPlayer2 startSound;
    private SoundPlayer2 selectSound;
    private SoundPlayer2 confirmSound;
    private SoundPlayer2 cursorSound;
    private SoundPlayer2 captureSound;
    private SoundPlayer2 invalidMoveSound;
    private SoundPlayer2 checkSound;
    private SoundPlayer2 pickSound;
    private SoundPlayer2 backSound;
    private SoundPlayer2 cancelSound;
    private SoundPlayer2 errorSound;
    /**
     * Engine wrapper. Its engine field searches and holds chosenMove, and engine.referee accepts
     * moves, reports check and positions with no legal move, and takes moves back.
     */
    private Board gameEngine;
    /**
     * Chooses the text and the key actions of the scene 23 dialog. The values used here are 0, 1,
     * 2, 5, 6, 7, 10, 14, 15 and 18.
     */
    private int dialogType;
    /**
     * Animation state. moveFrom and moveTo hold the start and end points and animX and animY the
     * current one, all in pixels relative to the board origin, where cell (col, row) is at ((col -
     * 3) * 26, (row - 3) * 26). Portrait points such as (30, 12) and (177, 12) are passed in the
     * same fields, and the draw code adds 5 and 63 to reach the screen.
     */
    private int animX;
    private int animY;
    private int moveFromPx;
    private int moveFromPy;
    private int moveToPx;
    private int moveToPy;
    /**
     * Square whose piece the piece loops leave out while an animation draws it elsewhere; 0 when
     * there is none.
     */
    private int movingPiece;
    /**
     * Cursor cell, within columns 3 to 11 and rows 3 to 12 while the player moves it. A column of
     * 0 hides the cursor in paintBoard and paintVersusBoard.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * The selected cell and its square index, col + (row << 4). The normal piece loops in
     * paintBoard and paintVersusBoard skip selIndex.
     */
    private int selCol;
    private int selRow;
    private int selIndex;
    /**
     * From and to cells of the computer's last move, drawn as rings on the board. A from column of
     * 0 means no rings.
     */
    private int hintFromCol;
    private int hintFromRow;
    private int hintToCol;
    private int hintToRow;
    private int lastCol;
    private int lastRow;
    private boolean pieceSelected;
    /**
     * Capture flash frames still to draw: set to 6 on a capture and lowered once per board paint.
     * flashIndex is the captured square.
     */
    private int flashFrames;
    private int flashIndex;
    /**
     * Frame count of each portrait effect, ids 0 to 6. setHighlight sets a countdown of twice this
     * value, and drawPortrait draws nothing for frames at or above it.
     */
    private int[] effectFrames;
    /**
     * Sprite offsets used in drawPortrait. effectOffset serves frames 0 to 2 of effects 1 to 3,
     * stackOffset serves effect 1 frames 3 to 6, bannerOffset effect 2, rankOffset effect 3,
     * markerOffsetA and markerOffsetB effects 4 and 5, and frameSeq effect 6.
     */
    private int[] effectOffsetX;
    private int[] effectOffsetY;
    private int[] stackOffsetX;
    private int[] stackOffsetY;
    private int bannerOffsetX;
    private int[] bannerOffsetY;
    private int[] rankOffset;
    private int[] markerOffsetA;
    private int[] markerOffsetB;
    private int[] frameSeq;
    /**
     * First text segment on the current dialog page. Each confirm moves it on by 2, because a page
     * holds two lines.
     */
    private int dialogPos;
    /**
     * Speaker of the current line, an index into charIds and characterNames, and the side of the
     * screen its portrait stands on, 0 for the left.
     */
    private int speakerId;
    private int speakerSide;
    /**
     * Result of TextTable.split for the current line, read as drawTypedText reads it: element 0 is
     * the number of segments and element k + 1 is the length of segment k.
     */
    private byte[] dialogSegments;
    private String dialogText;
    /**
     * Characters revealed so far on the current page, one more per drawTypedText call. It is reset
     * when the page changes.
     */
    private int dialogTick;
    /**
     * Talk tables filled by loadData. segmentStarts[s] is the first line of talk s and
     * segmentLineCounts[s] its number of lines, while lineCharIds and lineSides give each line's
     * speaker and side.
     */
    private int sceneCount;
    private int charCount;
    private byte charIds[];
    private int lineCount;
    private byte lineCharIds[];
    private byte lineSides[];
    private short segmentStarts[];
    private byte segmentLineCounts[];
    /**
     * Line within the current talk and the talk segment itself; startTalk sets both.
     */
    private int lineIndex;
    private int segment;
    /**
     * True once drawTypedText has revealed the whole page. Only then do the confirm and -7 keys in
     * paintTalk act.
     */
    private boolean typing;
    /**
     * The four help tabs. A page shows 14 lines, so a tab of 30 lines has 30 / 14 = 2 full pages
     * plus one more for the remainder.
     */
    private TextTable helpTabs[];
    private TextTable uiText;
    TextTable levelPositions;
    private TextTable characterNames;
    private TextTable lineTexts;
    private int helpPage;
    private int helpPages;
    private int helpLineCount;
    /**
     * Two characters per help tab label, which paintHelp cuts out with substring(k * 2, k * 2 +
     * 2).
     */
    private String tabLabels;
    /**
     * In versus games, the side whose turn it is. Scene 40 flips it after every move.
     */
    private int playerSide;
    /**
     * Runs 1 to 15 and then back to 0 in paintBackground. The highlight timers only tick on even
     * values, 7 times in every 15 paints.
     */
    private int animTick;
    private int winner;
    /**
     * Whether the replay hint, the move in hintMove, is drawn. Every move the referee accepts from
     * the player hides it.
     */
    private boolean hintVisible;
    private int hintMove;
    /**
     * Value that stood on the target square of the last move before the move was made, 0 when
     * nothing was captured. captureEffect maps it to portrait effects.
     */
    private int lastPieceType;
    /**
     * What finishAnimation does when the current animation ends. 0, 1, 4, 7 and 8 return to play,
     * 2 and 3 are the two halves of a computer move, 5 and 6 end a versus move, and 9 is a
     * takeback; -1 means none. paintBackground also marks the opponent portrait while it is 1.
     */
    private int moveKind;
    /**
     * 0 before the first ply of a takeback and 1 before the second. endUndo sets it back to 0.
     */
    private int undoStage;
    /**
     * Game mode. versusMode means both sides are moved from the keypad, freeGame means a single
     * game against the computer outside the campaign, and both false means a campaign level.
     */
    public boolean versusMode;
    boolean freeGame;
    /**
     * While Overlay.timer is above 0, paint draws only this overlay and skips all scene logic.
     */
    private Overlay overlay;

    /**
     * Sets up the layout tables and the default state. sceneId and nextScene both start at -1, so
     * nothing shows until a scene is requested and applySceneChange runs. Resources are loaded
     * separately, by loadResources and then loadData.
     */
    public ChessGame(ChessCanvas canvas)
    {
        itemX = new short[]
                {
                    5, 15, 81, 138, 143, 80
                };
        itemY = new short[]
                {
                    109, 63, 50, 66, 141, 95
                };
        bgIndex = 0;
        groupPortraits = new int[]
                {
                    6, 10, 14, 18, 22, 27
                };
        groupSizes = new byte[]
                {
                    5, 6, 4, 3, 5, 5
                };
        groupIndex = 0;
        levelId = 0;
        dialogType = 0;
        animX = 0;
        animY = 0;
        moveFromPx = 0;
        moveFromPy = 0;
        moveToPx = 0;
        moveToPy = 0;
        movingPiece = 0;
        // selIndex starts at 32, row 2 and column 0, outside the playable columns; startGame later
        // sets it to 0.
        selIndex = 32;
        hintFromCol = 0;
        hintFromRow = 0;
        hintToCol = 0;
        hintToRow = 0;
        lastCol = 0;
        lastRow = 0;
        effectFrames = new int[]
                {
                    1, 7, 7, 6, 6, 6, 7
                };
        effectOffsetX = new int[]
                {
                    9, 7, 6
                };
        effectOffsetY = new int[]
                {
                    6, 1, -1
                };
        stackOffsetX = new int[]
                {
                    5, 3, 3, 3
                };
        stackOffsetY = new int[]
                {
                    1, 0, 0, 0
                };
        bannerOffsetX = 7;
        bannerOffsetY = new int[]
                {
                    0, 2, 0, 2
                };
        rankOffset = new int[]
                {
                    9, 9, 6
                };
        markerOffsetA = new int[]
                {
                    2, 2, 0, 2, 2, 0
                };
        markerOffsetB = new int[]
                {
                    7, 0, 0, 7, 0, 0
                };
        frameSeq = new int[]
                {
                    0, 1, 2, 3, 2, 3, 1
                };
        dialogTick = 0;
        typing = false;
        tabLabels = "\u7B80\u4ECB\u89C4\u5219\u64CD\u4F5C\u7248\u6743";
        playerSide = 0;
        winner = 0;
        hintVisible = false;
        hintMove = 0;
        lastPieceType = 0;
        moveKind = -1;
        undoStage = 0;
        versusMode = false;
        freeGame = false;
        sceneId = -1;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Loads the saved record first, then creates the overlay and the replay history and loads four
     * sprite sheets. dataLoader is only created here and is read by loadData, so this method must
     * run first.
     */
    public final void loadResources() throws IOException
    {
        ChessCanvas.loadRecord();
        overlay = new Overlay(this);
        replayQueue = new History(this);
        bgSprites = new SpriteSheet('b', 9, 1);
        bgSprites.load();
        pieceSprites = new SpriteSheet('f', 60, 16);
        pieceSprites.load();
        chessSprites = new SpriteSheet('o', 88, 32);
        chessSprites.load();
        uiSprites = new SpriteSheet('i', 46, 32);
        uiSprites.load();
        dataLoader = new SpriteSheet('r', 0, 0);
    }

    /**
     * Reads every data stream from dataLoader in a fixed order and builds the sound player, the
     * level positions, the talk tables, the help and text tables, the board engine and the sound
     * effects.
     */
    public final void loadData() throws IOException
    {
        progress = new int[16];
        SoundPlayer.init();
        DataInputStream stream = dataLoader.open();
        soundPlayer = new SoundPlayer(this);
        // Sound block layout: a count, then count + 1 offsets, then three byte arrays sized by the
        // last offset, the first one byte longer. With count 2 and offsets 0, 10 and 25, total is
        // 25 and the arrays take 26, 25 and 25 bytes.
        int count = stream.readUnsignedShort();
        short offsets[] = new short[count + 1];
        for (int k = 0; k <= count; k++)
        {
            offsets[k] = stream.readShort();
        }
        short total = offsets[count];
        byte data0[] = new byte[total + 1];
        byte data1[] = new byte[total];
        byte data2[] = new byte[total];
        stream.readFully(data0);
        stream.readFully(data1);
        stream.readFully(data2);
        soundPlayer.setup(count, offsets, data0, data1, data2);
        soundPlayer.bind(2, progress);
        levelPositions = new TextTable(dataLoader.open());
        DataInputStream talkStream = dataLoader.open();
        // Talk block layout: a character count and that many ids, a segment count, a line count,
        // one start per segment, one line count per segment, then a (speaker, side) byte pair per
        // line.
        charCount = talkStream.readByte();
        charIds = new byte[charCount];
        talkStream.readFully(charIds);
        sceneCount = talkStream.readByte();
        lineCount = talkStream.readShort();
        lineCharIds = new byte[lineCount];
        lineSides = new byte[lineCount];
        segmentStarts = new short[sceneCount];
        segmentLineCounts = new byte[sceneCount];
        for (int k = 0; k < sceneCount; k++)
        {
            // Starts are stored as single bytes and widened to unsigned values here. A read of -56
            // becomes 200, so starts up to 255 fit.
            segmentStarts[k] = talkStream.readByte();
            if (segmentStarts[k] < 0)
            {
                segmentStarts[k] &= 0xff;
            }
        }
        talkStream.readFully(segmentLineCounts);
        for (int k = 0; k < lineCount; k++)
        {
            lineCharIds[k] = talkStream.readByte();
            lineSides[k] = talkStream.readByte();
        }
        overlay.load(dataLoader);
        gameEngine = new Board(this);
        // The cursor starts on cell (10, 10).
        cursorCol = 10;
        cursorRow = 10;
        pieceSelected = false;
        helpTabs = new TextTable[4];
        for (int k = 0; k < 4; k++)
        {
            helpTabs[k] = new TextTable(dataLoader.open());
        }
        // Page count of the first tab, rounded up: 28 lines give exactly 2 pages and 29 lines give
        // 3.
        helpLineCount = helpTabs[0].count;
        helpPages = helpTabs[0].count / 14;
        if (helpLineCount % 14 != 0)
        {
            helpPages++;
        }
        uiText = new TextTable(dataLoader.open());
        characterNames = new TextTable(dataLoader.open());
        lineTexts = new TextTable(dataLoader.open());
        dataLoader.load();
        startSound = new SoundPlayer2(0);
        selectSound = new SoundPlayer2(1);
        confirmSound = new SoundPlayer2(2);
        pickSound = new SoundPlayer2(6);
        new SoundPlayer2(7);
        backSound = new SoundPlayer2(3);
        errorSound = new SoundPlayer2(4);
        cursorSound = new SoundPlayer2(101);
        invalidMoveSound = new SoundPlayer2(103);
        checkSound = new SoundPlayer2(104);
        cancelSound = new SoundPlayer2(107);
        captureSound = new SoundPlayer2(106);
    }

    /**
     * Steps value up by one within 0 to count - 1, either wrapping to 0 or sticking at count - 1.
     * wrapNext(6, 7, true) is 0 and wrapNext(2, 3, false) is 2. count must be at least 1, or the
     * non-wrapping result is -1.
     */
    private static int wrapNext(int value, int count, boolean wrap)
    {
        value++;
        if(value>=count){
            return wrap?0:count - 1;
        }
        return value;
    }

    /**
     * Mirror of wrapNext: wrapPrev(0, 7, true) is 6 and wrapPrev(0, 3, false) stays 0.
     */
    private static int wrapPrev(int value, int count, boolean wrap)
    {
        value--;
        if(value<0){
            return wrap?count - 1:0;
        }
        return value;
    }

    // switches to the scene requested by requestScene and prepares its state
    public final void applySceneChange()
    {
        // A negative nextScene means nothing is pending, so a call with no request leaves every
        // field untouched.
        if(nextScene<0){
            return;
        }
        // Every change resets frameCounter, sceneTimer and menuIndex, so scene code counts frames
        // from 0.
        // The pause screen (6) keeps the paused scene's own prevScene and gives it back on leaving.
        if(sceneId != 6){
            if(nextScene == 6){
                pausedPrevScene = prevScene;
            }
            prevScene = sceneId;
        }else if(nextScene != 6){
            prevScene = pausedPrevScene;
        }
        sceneId = nextScene;
        nextScene = -1;
        frameCounter = 0;
        sceneTimer = 0;
        menuIndex = 0;
        // Entry setup for each scene, run after the counters are zeroed. Scenes without a case
        // need no setup.
        switch(sceneId){
            case 0:
                ChessCanvas.playMusic(startSound);
                break;
            case 1:
                // Entering the main menu clears any odds left from the previous game.
                handicap = 0;
                break;
            case 3:
                // Scene 3 edits a working copy; handicap is only overwritten when the odds are
                // confirmed.
                handicapBits = handicap;
                break;
            case 4:
                // Help opens on the first tab at page 0, with that tab's page count rounded up as
                // in loadData.
                helpPage = 0;
                menuIndex = 0;
                helpLineCount = helpTabs[menuIndex].count;
                helpPages = helpTabs[menuIndex].count / 14;
                if (helpLineCount % 14 != 0)
                {
                    helpPages++;
                }
                helpPage = 0;
                break;
            case 5:
                break;
            case 8:
                // Restarts the reveal of the talk text; startTalk has already chosen the segment
                // and its first line.
                lineIndex = 0;
                dialogTick = 0;
                typing = false;
                break;
            case 10:
                break;
            case 12:
                // The group list opens on the group that holds the highest unlocked level:
                // progress[1] = 7 opens group 1, since 5 <= 7 < 11.
                menuIndex = groupOf(progress[1]);
                break;
            case 13:
                // The battle list opens on the last unlocked battle of the chosen group.
                menuIndex = offsetInGroup(progress[1], groupIndex);
                break;
            case 16:
                // This call has already cleared nextScene, so a scene set here stays pending until
                // the next call. Versus games go to scene 53 with winner 0 when playerSide is
                // 1, and 1 otherwise. Single games go to 38 or 39 depending on the side to move.
                if (gameEngine.engine.referee.hasNoLegalMove())
                {
                    if(versusMode){
                        if(playerSide==1){
                            winner = 0;
                        }else{
                            winner = 1;
                        }
                        nextScene = 53;
                    }
                    else if(Board2.sideToMove==1){
                        nextScene = 38;
                    }else{
                        nextScene = 39;
                    }
                }
                break;
            case 17:
                break;
            case 18:
                break;
            case 19:
                break;
            case 20:
                break;
            case 21:
                break;
            case 38:
                // Scene 38 follows when side 1 has no legal move, or when aiTurn finds the
                // recorded line used up. Outside versus games it puts effect 5 on side 0's
                // portrait and effect 4 on side 1's.
                ChessCanvas.playEffect(selectSound);
                if(!versusMode){
                    setHighlight(0, 5);
                    setHighlight(1, 4);
                }
                break;
            case 39:
                // Scene 39 swaps the two effects: 4 on side 0 and 5 on side 1.
                ChessCanvas.playEffect(confirmSound);
                setHighlight(0, 4);
                setHighlight(1, 5);
                break;
            case 40:
                // When Board2.hasMove(moveCount - 2) holds, the target is Board2.fromSquare split
                // into column (low nibble) and row (high nibble). Otherwise it is (10, 10) for
                // playerSide 1 and (4, 5) for playerSide 0. The cursor starts on that cell as
                // well.
                if (Board2.hasMove(Board2.moveCount - 2))
                {
                    targetCol = Board2.fromSquare & 0xf;
                    targetRow = Board2.fromSquare >> 4;
                }
                else if (playerSide == 1){
                    targetCol = 10;
                    targetRow = 10;
                }
                else
                {
                    targetCol = 4;
                    targetRow = 5;
                }
                cursorCol = targetCol;
                cursorRow = targetRow;
                break;
            case 51:
                ChessCanvas.playEffect(pickSound);
                break;
            case 53:
                // Versus end: the winner's portrait gets effect 5 and the other portrait effect 4.
                if (winner == 0){
                    setHighlight(0, 5);
                    setHighlight(1, 4);
                }else{
                    setHighlight(1, 5);
                    setHighlight(0, 4);
                }
                ChessCanvas.playEffect(selectSound);
                break;
            case 54:
                menuIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Only records the request. The latest call before applySceneChange wins, and the current
     * scene keeps painting until then.
     */
    public final void requestScene(int scene)
    {
        nextScene = scene;
    }

    /**
     * Runs one frame. While the overlay is up it draws only that; otherwise it bumps frameCounter
     * and dispatches on sceneId to that scene's input handling and drawing. Most scenes read
     * ChessCanvas.lastKey directly, so one key value acts on whichever scene is current. Anchors
     * follow MIDP Graphics: 17 is HCENTER | TOP, 20 is TOP | LEFT, 3 is HCENTER | VCENTER, 36 is
     * BOTTOM | LEFT and 40 is BOTTOM | RIGHT.
     */
    public final void paint(Graphics g)
    {
        if(Overlay.timer>0){
            overlay.paint(g);
            return;
        }
        g.setFont(ChessCanvas.font);
        frameCounter++;
        switch(sceneId){
            case 0:
                // intro: four rows of portraits are revealed, then the title screen
                if (ChessCanvas.lastKey != 0x0fffffff)
                {
                    requestScene(1);
                }
                sceneTimer++;
                ChessCanvas.fillScreen(0);
                // Each 20-tick quarter reveals four portraits, one every 4 ticks: step =
                // sceneTimer >> 2 picks the portrait and phase = sceneTimer & 3 sets its growth.
                // At sceneTimer 9, step is 2 and phase is 1, so portrait 2 shows through an 8 by 8
                // clip around its centre while portraits 0 and 1 are whole. Phase 0 gives an empty
                // clip, which hides a new portrait on its first tick.
                if (sceneTimer < 20)
                {
                    int step = sceneTimer >> 2;
                    int phase = sceneTimer - (step << 2);
                    if (sceneTimer < 16)
                    {
                        // This growing clip only limits the diagonal line; the loop below resets
                        // the clip before each portrait.
                        g.setClip(0, 0, 15 * sceneTimer, 20 * sceneTimer);
                    }
                    g.setColor(65280);
                    g.drawLine(0, 0, 240, 320);
                    for (int k = 0; k < 4; k++)
                    {
                        g.setClip(0, 0, 240, 320);
                        // Portrait k of this quarter sits at x = 48(k + 1) ± 32 and y = 64(k + 1).
                        // For k = 0 that is (80, 64), and the 32-pixel box is drawn from (64, 48).
                        int x = 48 * (k + 1) + (k % 2 == 0 ? 32 : -32);
                        int y = 64 * (k + 1);
                        if (step == k && sceneTimer < 16)
                        {
                            g.setClip(x - (phase << 2), y - (phase << 2), phase << 3, phase << 3);
                        }
                        if (k <= step)
                        {
                            drawPortrait(g, x - 16, y - 16, k, 0, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                }
                else if (sceneTimer < 40)
                {
                    // The next two quarters repeat the reveal along the other diagonal and then
                    // along the middle row, with portraits 4 to 11.
                    int time = sceneTimer - 20;
                    int step = time >> 2;
                    int phase = time - (step << 2);
                    if (time < 16)
                    {
                        g.setClip(240 - time * 15, 0, time * 15, time * 20);
                    }
                    g.setColor(65280);
                    g.drawLine(240, 0, 0, 320);
                    for (int k = 0; k < 4; k++)
                    {
                        g.setClip(0, 0, 240, 320);
                        int x = 240 - 48 * (k + 1) + (k % 2 == 0 ? -32 : 32);
                        int y = 64 * (k + 1);
                        if (step == k && time < 16)
                        {
                            g.setClip(x - (phase << 2), y - (phase << 2), phase << 3, phase << 3);
                        }
                        if (k <= step)
                        {
                            drawPortrait(g, x - 16, y - 16, k + 4, 0, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                }
                else if (sceneTimer < 60)
                {
                    int time = sceneTimer - 40;
                    int step = time >> 2;
                    int phase = time - (step << 2);
                    if (time < 16)
                    {
                        g.setClip(240 - time * 15, 0, time * 60, 320);
                    }
                    g.setColor(65280);
                    g.drawLine(0, 160, 240, 160);
                    for (int k = 0; k < 4; k++)
                    {
                        g.setClip(0, 0, 240, 320);
                        int x = 240 - 48 * (k + 1);
                        int y = 160 + (k % 2 == 0 ? 32 : -32);
                        if (step == k && time < 16)
                        {
                            g.setClip(x - (phase << 2), y - (phase << 2), phase << 3, phase << 3);
                        }
                        if (k <= step)
                        {
                            drawPortrait(g, x - 16, y - 16, k + 8, 0, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                }
                else if (sceneTimer < 80)
                {
                    // The last quarter reveals portraits 12 to 15 along the vertical centre line,
                    // starting at the bottom.
                    int time = sceneTimer - 60;
                    int step = time >> 2;
                    int phase = time - (step << 2);
                    if (time < 16)
                    {
                        g.setClip(0, 0, 240, time * 20);
                    }
                    g.setColor(65280);
                    g.drawLine(120, 320, 120, 0);
                    for (int k = 0; k < 4; k++)
                    {
                        g.setClip(0, 0, 240, 320);
                        int x = 120 + (k % 2 == 0 ? 32 : -32);
                        int y = 320 - 64 * (k + 1);
                        if (step == k && time < 16)
                        {
                            g.setClip(x - (phase << 2), y - (phase << 2), phase << 3, phase << 3);
                        }
                        if (k <= step)
                        {
                            drawPortrait(g, x - 16, y - 16, k + 12, 0, 0);
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                }
                else if (sceneTimer < 96)
                {
                    // Ticks 80 to 95 open the title image through a centred window that grows by
                    // 15 by 20 pixels per tick: time 0 gives 30 by 40 and time 14 the full 240 by
                    // 320. The four lines trace the window's edges out to the screen borders.
                    int time = sceneTimer - 80;
                    int width = (time + 2) * 15;
                    int height = (time + 2) * 20;
                    g.setColor(65280);
                    int left = 240 - width >> 1;
                    int top = 320 - height >> 1;
                    g.setClip(240 - width >> 1, 320 - height >> 1, width, height);
                    g.drawImage(bgSprites.select(7), 120, 0, 17);
                    g.setClip(0, 0, 240, 320);
                    g.drawLine(left, 0, left, top + height);
                    g.drawLine(left + width, top, left + width, 320);
                    g.drawLine(left, top, 240, top);
                    g.drawLine(0, top + height, left + width, top + height);
                }
                else
                {
                    // Title screen. frameCounter is masked with & 7 after each check, so the check
                    // sees values 1 to 8 in turn and the prompt shows on 3 paints out of every 8.
                    // The four offset black copies outline the white text.
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(bgSprites.select(7), 120, 0, 17);
                    if (frameCounter < 4)
                    {
                        g.setColor(0);
                        g.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 119, 266, 17);
                        g.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 121, 266, 17);
                        g.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 120, 267, 17);
                        g.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 120, 265, 17);
                        g.setColor(16777215);
                        g.drawString("\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 120, 266, 17);
                    }
                    frameCounter &= 7;
                }
                break;
            case 1:
                // Keys are ignored until the menu frame has finished opening at frameCounter 8.
                // Confirm runs one of the seven entries, which appear in uiText order 0 to 6.
                if (frameCounter > 8)
                {
                    switch(ChessCanvas.lastKey){
                        case -6:
                        case -5:
                        case 53:
                            switch(menuIndex){
                                case 0:
                                    // Entry 0 starts a free game. It needs a positive item-5
                                    // counter, readBytes(308, 5), which onPurchase raises, or a
                                    // non-negative record byte 49; otherwise overlay 5 is shown.
                                    if (ChessCanvas.readBytes(308, 5) > 0)
                                    {
                                        freeGame = true;
                                        versusMode = false;
                                        ChessCanvas.stopMusic();
                                        stepCount = 0;
                                        opponentPortrait = ChessCanvas.randomRange(1, 27);
                                        bgIndex = 6;
                                        requestScene(54);
                                    }
                                    else if(ChessCanvas.readByte(49) >= 0 )
                                    {
                                        freeGame = true;
                                        versusMode = false;
                                        ChessCanvas.stopMusic();
                                        stepCount = 0;
                                        opponentPortrait = ChessCanvas.randomRange(1, 27);
                                        bgIndex = 6;
                                        requestScene(54);
                                    }
                                    else{
                                        overlay.show(5, false, false);
                                    }
                                    break;
                                case 1:
                                    freeGame = false;
                                    versusMode = false;
                                    ChessCanvas.stopMusic();
                                    // Entry 1 starts the campaign. It restores saved progress when
                                    // record byte 1 is 1, the flag that saveProgress writes, then
                                    // opens group select with search depth 1.
                                    if (ChessCanvas.readByte(1) == 1)
                                    {
                                        progress[0] = ChessCanvas.readByte(17);
                                        progress[1] = ChessCanvas.readByte(33);
                                    }
                                    requestScene(12);
                                    soundPlayer.run(1);
                                    Board.searchDepth = 1;
                                    break;
                                case 2:
                                    // Entry 2 starts a versus game and needs a positive item-3
                                    // counter; startGame then queues scene 51 itself.
                                    if (ChessCanvas.readBytes(308, 3) > 0)
                                    {
                                        freeGame = false;
                                        versusMode = true;
                                        ChessCanvas.stopMusic();
                                        stepCount = 0;
                                        opponentPortrait = ChessCanvas.randomRange(1, 27);
                                        bgIndex = 6;
                                        startGame();
                                    }
                                    else
                                    {
                                        overlay.show(3, false,false);
                                    }
                                    break;
                                case 3:
                                    requestScene(4);
                                    break;
                                case 4:
                                    requestScene(11);
                                    break;
                                case 5:
                                    // Entry 5 opens the settings overlay and entry 6 asks the
                                    // canvas to stop.
                                    Settings.cursor = 0;
                                    Overlay.open(0x4405);
                                    break;
                                case 6:
                                    ChessCanvas.requestStop();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            // Up and down wrap around the seven entries.
                            menuIndex = wrapNext(menuIndex, 7, true);
                            ChessCanvas.playEffect(cursorSound);
                            break;
                        case -1:
                        case 50:
                            menuIndex = wrapPrev(menuIndex, 7, true);
                            ChessCanvas.playEffect(cursorSound);
                            break;
                        default:
                            break;
                    }
                }
                g.drawImage(bgSprites.select(7), 120, 0, 17);
                // For the first 8 paints the frame widens from the centre by menuWidth >> 3 per
                // paint. After that the seven entries are drawn 18 pixels apart from y 185, the
                // selected one in blue (255).
                if (frameCounter < 8)
                {
                    drawFrame(g, 120 - (menuWidth >> 4) * frameCounter, 177, (menuWidth >> 3) * frameCounter, 138);
                    g.setClip(0, 0, 240, 320);
                }
                else
                {
                    drawFrame(g, 240 - menuWidth >> 1, 177, menuWidth, 138);
                    for (int k = 0; k < 7; k++)
                    {
                        String s = uiText.get(k);
                        int y = 185 + k * 18;
                        if (k == menuIndex)
                        {
                            g.setColor(255);
                        }
                        else
                        {
                            g.setColor(0);
                        }
                        g.drawString(s, 120, y, 17);
                    }
                }
                break;
            case 3:
                paintHandicap(g);
                return;
            case 4:
                paintHelp(g);
                return;
            case 5:
                return;
            case 6:
                // -7 leaves for the main menu. Confirm returns to prevScene, which while paused
                // holds the interrupted scene.
                switch (ChessCanvas.lastKey)
                {
                    case -7:
                        requestScene(1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        requestScene(prevScene);
                        break;
                    default:
                        break;
                }
                g.setColor(3421952);
                g.fillRect(0, 142, 240, 20);
                g.fillRect(0, 299, 240, 20);
                g.setColor(16776076);
                g.drawString( "\u6682        \u505C", 120, 143, 17);
                drawLeftSoftKey("\u7EE7\u7EED", 16776076);
                drawRightSoftKey("\u9000\u51FA", 16776076);
                return;
            case 7:
                paintSoundPrompt(g);
                return;
            case 8:
                paintTalk(g, ChessCanvas.lastKey);
                // paint has already counted this frame once, and paintTalk adds more while it
                // opens, so frameCounter advances by at least 2 per paint here.
                frameCounter++;
                break;
            case 9:
                return;
            case 10:
                // stepAnimation may finish the flight and queue the next scene; in that case this
                // frame draws nothing.
                stepAnimation();
                if(nextScene>=0){
                    return;
                }
                if(sceneId!=10){
                    return;
                }
                paintMoveAnimation(g);
                // Confirm jumps straight to the end of the animation.
                if (ChessCanvas.lastKey == 53 || ChessCanvas.lastKey == -5)
                {
                    finishAnimation();
                }
                return;
            case 11:
                // The backdrop matches where the sound screen was opened from: the title image for
                // the main menu, otherwise the current board.
                if (prevScene == 1){
                    g.drawImage(bgSprites.select(7), 120, 0, 17);
                }
                else if(versusMode){
                    paintVersusBoard(g);
                }else{
                    paintBoard(g);
                }
                // Keys are ignored for the first two paints.
                if (sceneTimer < 2)
                {
                    sceneTimer++;
                }
                else
                {
                    // -6 goes back, and also stops the music when the volume was left at 0. Left
                    // and right change the volume in steps of 18 between 0 and 90, which gives six
                    // levels.
                    switch(ChessCanvas.lastKey) {
                        case -6:
                            requestScene(prevScene);
                            if (ChessCanvas.volume == 0)
                            {
                                ChessCanvas.stopMusic();
                            }
                            break;
                        case -4:
                        case 54:
                            ChessCanvas.volume += 18;
                            if (ChessCanvas.volume >= 90)
                            {
                                ChessCanvas.volume = 90;
                            }
                            ChessCanvas.playEffect(cursorSound);
                            break;
                        case -3:
                        case 52:
                            ChessCanvas.volume -= 18;
                            if (ChessCanvas.volume <= 0)
                            {
                                ChessCanvas.volume = 0;
                            }
                            ChessCanvas.playEffect(cursorSound);
                            break;
                        default:
                            break;
                    }
                }
                drawFrame(g, 5, 108, 230, 76);
                drawFrame(g, 5, 294, 230, 26);
                // The volume bar shows band volume / 18 of its sprite, 15 pixels high, so volume
                // 54 shows the band starting at y 45.
                ChessCanvas.drawPanel(pieceSprites.select(47), 105, 128, 0, 15 * (ChessCanvas.volume / 18), 29, 15);
                uiSprites.select(33);
                g.drawImage(uiSprites.image, 97, 134, 24);
                uiSprites.select(34);
                g.drawImage(uiSprites.image, 142, 134, 20);
                drawOutlinedString(g, "\u786E\u5B9A", 8, 316, 16776192, 9062144, 36);
                return;
            case 12:
                // Keys are read after 10 paints. Confirm opens only unlocked groups and then
                // returns at once, so that frame draws nothing further.
                if (frameCounter > 10)
                {
                    switch (ChessCanvas.lastKey)
                    {
                        case -7:
                            requestScene(1);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if(menuIndex<=groupOf(progress[1])){
                                groupIndex = menuIndex;
                                requestScene(13);
                            }
                            soundPlayer.update();
                            return;
                        case -4:
                        case -2:
                        case 54:
                        case 56:
                            menuIndex = wrapNext(menuIndex, 6, true);
                            ChessCanvas.playEffect(cursorSound);
                            break;
                        case -3:
                        case -1:
                        case 50:
                        case 52:
                            menuIndex = wrapPrev(menuIndex, 6, true);
                            ChessCanvas.playEffect(cursorSound);
                            break;
                        default:
                            break;
                    }
                }
                ChessCanvas.fillScreen(9228543);
                g.drawImage(bgSprites.select(8), 120, 0, 17);
                // For the first 8 paints black bars close in from top and bottom, 20 pixels
                // shorter each paint. From paint 13 on, the selected group's icon, title, portrait
                // and frame appear.
                if (frameCounter < 8)
                {
                    g.setColor(0);
                    int barHeight = 20 * (8 - frameCounter);
                    g.fillRect(0, 0, 240, barHeight);
                    g.fillRect(0, 320 - barHeight, 240, barHeight);
                }
                else if (frameCounter > 12)
                {
                    String title;
                    // Locked groups show a fixed title instead of uiText 13 + group.
                    if(menuIndex<=groupOf(progress[1])){
                        title = uiText.get(13 + menuIndex);
                    }else{
                        title = "\u5C1A\u672A\u5F00\u542F";
                    }
                    // The frame spans x 5 to width - 5, so its centre is width >> 1, which is
                    // where the title is centred.
                    int width = ChessCanvas.font.stringWidth(title) + 10 + 10;
                    g.drawImage(pieceSprites.select(39 + menuIndex), itemX[menuIndex], itemY[menuIndex], 20);
                    g.drawImage(uiSprites.select(17 + (frameCounter >> 1) % 3), itemX[menuIndex] + (pieceSprites.image.getWidth() >> 1), itemY[menuIndex] + (pieceSprites.image.getHeight() >> 1), 36);
                    drawFrame(g, 5, 292, width - 10, 28);
                    g.setColor(0);
                    g.drawString(title, width >> 1, 297, 17);
                    drawPortrait(g, 208, 0, groupPortraits[menuIndex], 0, 0);
                    drawCornerIcon(g, 304);
                }
                soundPlayer.update();
                return;
            case 13:
            {
                g.drawImage(bgSprites.select(8), 120, 0, 17);
                // Keys are read after 10 paints. The cursor cycles over the unlocked battles only,
                // offsetInGroup + 1 of them.
                if (frameCounter > 10)
                {
                    switch (ChessCanvas.lastKey)
                    {
                        case -7:
                            requestScene(12);
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // Confirm on an unlocked battle turns (group, index) into a level id
                            // by adding the sizes of the earlier groups: group 2, index 1 gives 5
                            // + 6 + 1 = 12. The level is then loaded through gameEngine.loadLevel;
                            // no scene is requested here.
                            if(menuIndex<=offsetInGroup(progress[1], groupIndex)){
                                stepCount = 0;
                                bgIndex = groupIndex;
                                int level;
                                if (groupIndex != 0)
                                {
                                    int start = 0;
                                    for (int k = 0; k < groupIndex; k++)
                                    {
                                        start += groupSizes[k];
                                    }
                                    level = start + menuIndex;
                                }
                                else
                                {
                                    level = menuIndex;
                                }
                                levelId = level;
                                soundPlayer.run(2 + levelId);
                                try
                                {
                                    gameEngine.loadLevel(levelId);
                                }
                                catch (Exception exception)
                                {
                                }
                            }
                            drawCornerIcon(g, 304);
                            soundPlayer.update();
                            return;
                        case -4:
                        case -2:
                        case 54:
                        case 56:
                            menuIndex = wrapNext(menuIndex, offsetInGroup(progress[1], groupIndex) + 1, true);
                            ChessCanvas.playEffect(cursorSound);
                            break;
                        case -3:
                        case -1:
                        case 50:
                        case 52:
                            menuIndex = wrapPrev(menuIndex, offsetInGroup(progress[1], groupIndex) + 1, true);
                            ChessCanvas.playEffect(cursorSound);
                            break;
                        default:
                            break;
                    }
                }
                int width = glyphWidth * 3 + 10 + 10;
                // The list frame is 18 pixels per battle plus 16, centred on the screen, and
                // locked battles are drawn in grey (12303291).
                int height = 18 * groupSizes[groupIndex] + 16;
                int top = 320 - height >> 1;
                drawFrame(g, 240 - width >> 1, 320 - height >> 1, width, height);
                for (int k = 0; k < groupSizes[groupIndex]; k++)
                {
                    if (k < offsetInGroup(progress[1], groupIndex) + 1)
                    {
                        g.setColor(0);
                        if (k == menuIndex)
                        {
                            g.setColor(255);
                        }
                    }
                    else
                    {
                        g.setColor(12303291);
                    }
                    g.drawString("\u7B2C" + (k + 1) + "\u6218", 120, top + 8 + k * 18, 17);
                }
                drawCornerIcon(g, 304);
                soundPlayer.update();
                return;
            }
            case 16:
            {
                // One paint of play: input is handled first, then the board is drawn and, in
                // single games, the computer gets its turn.
                sceneTimer++;
                int key = ChessCanvas.lastKey;
                // in a single game the player only moves while it is side 0's turn
                if (versusMode || Board2.sideToMove != 1)
                {
                    switch (key)
                    {
                        // -7 first cancels a selection. In a campaign it shows the hint when this
                        // level's hint bit is set, that is bit levelId of record 116, which
                        // onPurchase item 1 sets. On the recorded line the hint shows directly;
                        // off the line, dialog 18 opens. Without the bit, overlay 1 is shown. Free
                        // and versus games open the takeback dialog instead, type 14 when fewer
                        // than two moves have been played.
                        case -7:
                            if (pieceSelected)
                            {
                                deselectPiece();
                                break;
                            }
                            if (!freeGame && !versusMode)
                            {
                                if (replayQueue.ready)
                                {
                                    if ((ChessCanvas.readBytes(116, 0) & 1 << levelId) == 0)
                                    {
                                        overlay.show(1, false, false);
                                        break;
                                    }
                                    hintVisible = true;
                                    hintMove = replayQueue.current();
                                    break;
                                }
                                if ((ChessCanvas.readBytes(116, 0) & 1 << levelId) == 0)
                                {
                                    overlay.show(1, false, false);
                                    break;
                                }
                                dialogType = 18;
                                requestScene(23);
                                break;
                            }
                            if (Board2.moveCount < 2)
                            {
                                dialogType = 14;
                            }
                            else
                            {
                                dialogType = 1;
                            }
                            requestScene(23);
                            break;
                        // -6 opens the in-game menu.
                        case -6:
                            requestScene(20);
                            break;
                        case -5:
                        case 53:
                        {
                            // Confirm on the selected cell deselects it. Confirm on an empty or
                            // enemy cell with nothing selected does nothing. Confirm on one of the
                            // mover's own pieces selects it, even when another piece is already
                            // selected; anything else is a move attempt.
                            if (pieceSelected && cursorCol == selCol && cursorRow == selRow)
                            {
                                deselectPiece();
                                break;
                            }
                            int square = Board2.squareIndex(cursorCol, cursorRow);
                            byte target = Board2.cells[square];
                            if ((target & Board2.sideBit(Board2.sideToMove)) == 0 && !pieceSelected)
                            {
                                break;
                            }
                            if (!pieceSelected)
                            {
                                selectPiece();
                                break;
                            }
                            if ((target & Board2.sideBit(Board2.sideToMove)) != 0)
                            {
                                selectPiece();
                                break;
                            }
                            // Only moves for which Board2.canMove returns true are tried. Any
                            // other move counts as not moved and plays errorSound.
                            int move = Board2.moveCode(selCol, selRow, cursorCol, cursorRow);
                            boolean moved;
                            if (Board2.canMove(move))
                            {
                                // These cells are read before makeMove overwrites the target, so
                                // captured and toPiece hold what stood there. toPiece becomes
                                // lastPieceType, which captureEffect reads.
                                byte captured = Board2.cells[Board2.moveTo(move)];
                                int from = Board2.moveFrom(move);
                                int to = Board2.moveTo(move);
                                byte fromPiece = Board2.cells[from];
                                byte toPiece = Board2.cells[to];
                                // A move that canMove allows but referee.tryMove refuses opens
                                // dialog 15 and plays errorSound.
                                if (gameEngine.engine.referee.tryMove(move))
                                {
                                    // Here the move is made after tryMove has accepted it, while
                                    // the computer's path in finishAnimation makes the move first
                                    // and calls tryMove afterwards.
                                    Board2.makeMove(fromPiece, from, toPiece, to);
                                    lastPieceType = toPiece;
                                    if(!versusMode){
                                        setHighlight(0, captureEffect(0));
                                        setHighlight(1, captureEffect(1));
                                    }
                                    hintVisible = false;
                                    pieceSelected = false;
                                    // a move that leaves the recorded line stops the replay hints
                                    if (!freeGame && !versusMode && replayQueue.ready)
                                    {
                                        if (move == replayQueue.values[replayQueue.index])
                                        {
                                            replayQueue.index++;
                                        }
                                        else
                                        {
                                            replayQueue.ready = false;
                                        }
                                    }
                                    rememberSelection();
                                    // Check takes priority over the capture flash: scene 52 is
                                    // requested, and the return animation waits for scene 52 to
                                    // end.
                                    if (isInCheck() && nextScene != 48)
                                    {
                                        requestScene(52);
                                        moved = true;
                                    }
                                    else
                                    {
                                        // A capture starts a 6-paint flash on the target and
                                        // applies scene 48 at once, so the next paint already
                                        // shows the flash.
                                        if (captured > 0)
                                        {
                                            ChessCanvas.playEffect(captureSound);
                                            flashFrames = 6;
                                            flashIndex = Board2.moveTo(move);
                                            gameEngine.engine.referee.newGeneration();
                                            requestScene(48);
                                            applySceneChange();
                                        }
                                        else if (versusMode)
                                        {
                                            // A quiet versus move animates the cursor from the
                                            // target cell to the mover's portrait, (30, 12) for
                                            // playerSide 0 and (177, 12) for playerSide 1, as kind
                                            // 5. In single games it goes to side 0's portrait as
                                            // kind 1.
                                            ChessCanvas.playEffect(invalidMoveSound);
                                            if (playerSide == 0)
                                            {
                                                startMoveAnimation((cursorCol - 3) * 26, (cursorRow - 3) * 26, 30, 12, 5);
                                            }
                                            else
                                            {
                                                startMoveAnimation((cursorCol - 3) * 26, (cursorRow - 3) * 26, 177, 12, 5);
                                            }
                                        }
                                        else
                                        {
                                            startMoveAnimation((cursorCol - 3) * 26, (cursorRow - 3) * 26, 30, 12, 1);
                                        }
                                        moved = true;
                                    }
                                }
                                else
                                {
                                    dialogType = 15;
                                    requestScene(23);
                                    ChessCanvas.playEffect(errorSound);
                                    moved = false;
                                }
                            }
                            else
                            {
                                moved = false;
                            }
                            if (!moved)
                            {
                                ChessCanvas.playEffect(errorSound);
                            }
                            break;
                        }
                        // Arrow keys move the cursor within columns 3 to 11 and rows 3 to 12. Each
                        // step restarts frameCounter, so the cursor shows at once in its blink
                        // cycle and the computer's turn below waits again.
                        case -4:
                        case 54:
                            frameCounter = 0;
                            if (cursorCol < 11)
                            {
                                frameCounter = 0;
                                cursorCol++;
                            }
                            break;
                        case -3:
                        case 52:
                            if (cursorCol > 3)
                            {
                                frameCounter = 0;
                                cursorCol--;
                            }
                            break;
                        case -2:
                        case 56:
                            if (cursorRow < 12)
                            {
                                frameCounter = 0;
                                cursorRow++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (cursorRow > 3)
                            {
                                frameCounter = 0;
                                cursorRow--;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // A pending check banner or move animation takes over on the next frame, so the
                // board is not drawn now.
                if (nextScene == 52)
                {
                    return;
                }
                if (nextScene == 10)
                {
                    return;
                }
                // Versus games have no computer turn. If a capture has already applied scene 48
                // during input, this frame draws nothing.
                if(versusMode){
                    if (sceneId != 16)
                    {
                        return;
                    }
                    paintVersusBoard(g);
                    return;
                }
                paintBoard(g);
                // Single games give the computer a turn once frameCounter passes 4; aiTurn only
                // acts when side 1 is to move.
                if (frameCounter > 4)
                {
                    aiTurn();
                    frameCounter = 0;
                    return;
                }
                break;
            }
            case 17:
                return;
            case 18:
                return;
            case 19:
                return;
            case 20:
                // The in-game menu is drawn over the frozen board.
                if (versusMode)
                {
                    paintVersusBoard(g);
                }
                else
                {
                    paintBoard(g);
                }
                paintGameMenu(g);
                return;
            case 21:
                return;
            case 23:
                if (versusMode)
                {
                    paintVersusBoard(g);
                }
                else
                {
                    paintBoard(g);
                }
                // -7 closes most dialogs back to prevScene. For the result dialogs 5 and 6 it
                // returns to the main menu and, outside versus games, saves campaign progress.
                switch(ChessCanvas.lastKey){
                    case -7:
                        switch(dialogType){
                            case 0:
                            case 1:
                            case 2:
                            case 7:
                            case 14:
                            case 15:
                            case 18:
                                requestScene(prevScene);
                                break;
                            case 5:
                            case 6:
                                requestScene(1);
                                if (!versusMode)
                                {
                                    saveProgress();
                                }
                                break;
                            case 10:
                                requestScene(prevScene);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm actions: 0 saves and quits, 1 undoes, 2 leaves to group select
                        // (or the menu for free games), 5, 6 and 10 restart, 7 quits, and 18
                        // reloads the level and shows the hint. Types 14 and 15 only close on -7.
                        switch(dialogType){
                            case 0:
                                requestScene(1);
                                saveProgress();
                                break;
                            case 1:
                                // A takeback needs a positive item-2 counter. It starts scene 55
                                // with moveKind 9, and prepareUndoStep sets up the first ply's
                                // animation. Without the item, overlay 2 is shown.
                                if (ChessCanvas.readBytes(308, 2) > 0)
                                {
                                    requestScene(55);
                                    selCol = 0;
                                    hintFromCol = 0;
                                    moveKind = 9;
                                    prepareUndoStep();
                                    hintVisible = false;
                                    break;
                                }
                                overlay.show(2, false,false);
                                break;
                            case 2:
                                if (!freeGame)
                                {
                                    requestScene(12);
                                    saveProgress();
                                    soundPlayer.run(31);
                                    break;
                                }
                                requestScene(1);
                                break;
                            case 5:
                                startGame();
                                break;
                            case 6:
                                startGame();
                                break;
                            case 7:
                                requestScene(1);
                                break;
                            case 10:
                                startGame();
                                break;
                            case 18:
                                try
                                {
                                    gameEngine.loadLevel(levelId);
                                }
                                catch (Exception exception)
                                {
                                }
                                hintVisible = true;
                                hintMove = replayQueue.current();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // The dialog box runs along the bottom of the screen: the message is centred at y
                // 266, with the confirm label at the left and the back label at the right of y
                // 312.
                drawFrame(g, 5, 258, 230, 62);
                g.setColor(0);
                switch(dialogType){
                    case 0:
                        g.setColor(0);
                        g.drawString("\u786E\u5B9A\u9000\u51FA\u4E48?", 120, 266, 17);
                        g.setColor(0);
                        g.drawString("\u786E\u5B9A", 8, 312, 36);
                        g.drawString("\u8FD4\u56DE", 232, 312, 40);
                        break;
                    case 1:
                        g.setColor(0);
                        if(!versusMode && !freeGame){
                            g.drawString("\u786E\u5B9A\u6094\u68CB\u4E48?", 120, 266, 17);
                        }
                        else
                        {
                            g.drawString("\u786E\u5B9A\u6094\u68CB\u4E48?", 120, 266, 17);
                        }
                        g.setColor(0);
                        g.drawString("\u786E\u5B9A", 8, 312, 36);
                        g.drawString("\u8FD4\u56DE", 232, 312, 40);
                        break;
                    case 2:
                        g.setColor(0);
                        g.drawString("\u786E\u5B9A\u8BA4\u8F93\u4E48?", 120, 266, 17);
                        g.setColor(0);
                        g.drawString("\u786E\u5B9A", 8, 312, 36);
                        g.drawString("\u8FD4\u56DE", 232, 312, 40);
                        break;
                    case 5:
                        g.setColor(0);
                        g.drawString("\u7EA2\u65B9\u80DC\u5229!", 120, 266, 17);
                        g.setColor(0);
                        g.drawString("\u518D\u6765\u4E00\u5C40", 8, 312, 36);
                        g.drawString("\u8FD4\u56DE\u83DC\u5355", 232, 312, 40);
                        break;
                    case 6:
                        g.setColor(0);
                        g.drawString("\u9ED1\u65B9\u80DC\u5229", 120, 266, 17);
                        g.setColor(0);
                        g.drawString("\u518D\u6765\u4E00\u5C40", 8, 312, 36);
                        g.drawString("\u8FD4\u56DE\u83DC\u5355", 232, 312, 40);
                        break;
                    case 7:
                        g.setColor(0);
                        g.drawString("\u786E\u5B9A\u9000\u51FA\u4E48?", 120, 266, 17);
                        g.setColor(0);
                        g.drawString("\u786E\u5B9A", 8, 312, 36);
                        g.drawString("\u8FD4\u56DE", 232, 312, 40);
                        break;
                    case 10:
                        g.setColor(0);
                        g.drawString("\u786E\u5B9A\u91CD\u5F00\u4E00\u5C40\u4E48?", 120, 266, 17);
                        g.setColor(0);
                        g.drawString("\u786E\u5B9A", 8, 312, 36);
                        g.drawString("\u8FD4\u56DE", 232, 312, 40);
                        break;
                    case 14:
                    case 15:
                        g.setColor(0);
                        if(dialogType==14){
                            g.drawString("\u65E0\u6CD5\u6094\u68CB", 120, 266, 17);
                        }else{
                            g.drawString("\u6B63\u88AB\u5C06\u519B", 120, 266, 17);
                        }
                        g.setColor(0);
                        g.drawString("\u8FD4\u56DE", 232, 312, 40);
                        break;
                    case 18:
                        g.setColor(0);
                        g.drawString("\u5BF9\u5C40\u504F\u79BB\u6B63\u786E\u8DEF", 120, 266, 17);
                        g.drawString("\u7EBF\uFF0C\u662F\u5426\u91CD\u5F00\u5C40\uFF1F", 120, 284, 17);
                        g.drawString("\u786E\u5B9A", 8, 312, 36);
                        g.drawString("\u8FD4\u56DE", 232, 312, 40);
                        break;
                    default:
                        break;
                }
                return;
            case 24:
                // Animates the computer's piece from its from square to its to square, 8 pixels
                // per paint.
                sceneTimer++;
                stepAnimation();
                paintAiMove(g);
                // Confirm skips the rest, unless stepAnimation has already finished the move.
                if (sceneId == 24 && nextScene < 0 && (ChessCanvas.lastKey == 53 || ChessCanvas.lastKey == -5))
                {
                    finishAnimation();
                }
                return;
            case 38:
            {
                paintBoard(g);
                // step advances every 2 paints. Steps 0 to 4 drop the banner through shakeOffsets,
                // steps 5 to 9 add the side sprites, and sprite 59 appears on steps 7 and 8 only.
                // At step 10, paint 20, the result is recorded.
                int step = frameCounter >> 1;
                if (step < 10)
                {
                    if (step < 5)
                    {
                        g.drawImage(pieceSprites.select(56), 120, shakeOffsets[step] * 320 / 220, 17);
                        return;
                    }
                    g.drawImage(pieceSprites.select(56), 120, shakeOffsets[4] * 320 / 220, 17);
                    pieceSprites.select(57);
                    g.drawImage(pieceSprites.image, sideSpriteX[step - 5], (shakeOffsets[4] + shakeAmplitude) * 320 / 220, 17);
                    pieceSprites.select(58);
                    g.drawImage(pieceSprites.image, 240 - sideSpriteX[step - 5], (shakeOffsets[4] + shakeAmplitude) * 320 / 220, 17);
                    if (step > 6 && step != 9)
                    {
                        g.drawImage(pieceSprites.select(59), 120, shakeOffsets[4] * 320 / 220 + 4, 17);
                        return;
                    }
                    break;
                }
                if (!freeGame)
                {
                    // Winning the furthest level unlocks the next one: levelId 4 with progress[1]
                    // at 4 gives 5, while replaying an earlier level changes nothing. The cap at
                    // 27 runs after saveStatistics.
                    if (levelId < 27 && levelId >= progress[1])
                    {
                        progress[1] = levelId + 1;
                    }
                    saveStatistics();
                    if (progress[1] > 27)
                    {
                        progress[1] = 27;
                    }
                    saveProgress();
                    requestScene(12);
                    if (levelId == 27)
                    {
                        soundPlayer.run(32);
                    }
                    else
                    {
                        soundPlayer.run(30);
                    }
                    soundPlayer.update();
                    return;
                }
                // A free-game win only updates the statistics and returns to the main menu.
                saveStatistics();
                requestScene(1);
                return;
            }
            case 39:
            {
                paintBoard(g);
                // Same 20-paint banner timing as scene 38, with a bubble beside the banner on
                // steps 5 to 9. Afterwards a campaign saves progress without raising it and runs
                // sound player entry 31; no scene is requested here in that case.
                int step = frameCounter >> 1;
                if (step < 10)
                {
                    pieceSprites.select(52);
                    if (step < 5)
                    {
                        g.drawImage(pieceSprites.select(52), 120, shakeOffsets[step], 17);
                        return;
                    }
                    g.drawImage(pieceSprites.select(52), 120, shakeOffsets[4], 17);
                    g.drawImage(pieceSprites.select(53 + bubbleSpriteIdx[step - 5]), 59 + bubbleOffsetX[step - 5], shakeOffsets[4] + bubbleOffsetY[step - 5], 20);
                    return;
                }
                if (!freeGame)
                {
                    saveProgress();
                    soundPlayer.run(31);
                    soundPlayer.update();
                    return;
                }
                requestScene(1);
                return;
            }
            case 40:
                // Hands a versus turn over: the marker flies from the portrait of the side to move
                // to targetCol and targetRow as kind 7. startMoveAnimation requests scene 10, and
                // playerSide flips on each paint spent in this scene.
                if (Board2.sideToMove == 0)
                {
                    startMoveAnimation(30, 12, (targetCol - 3) * 26, (targetRow - 3) * 26, 7);
                }
                else
                {
                    startMoveAnimation(177, 12, (targetCol - 3) * 26, (targetRow - 3) * 26, 7);
                }
                playerSide = (playerSide + 1) % 2;
                return;
            case 48:
                sceneTimer++;
                // While flashFrames is above 0, paintBoard draws the flash and lowers the count,
                // so the flash lasts 6 paints. After that the selection is dropped and play moves
                // on to check, to the versus hand-over, or to the single-game animation back to
                // side 0's portrait.
                if(flashFrames>0){
                    paintBoard(g);
                    return;
                }
                pieceSelected = false;
                // When side 0 is to move, the rings of the computer's last move are cleared.
                if (Board2.sideToMove == 0)
                {
                    hintFromCol = 0;
                    hintToCol = 0;
                }
                if (isInCheck())
                {
                    requestScene(52);
                    return;
                }
                if(versusMode){
                    startHintPlayback();
                    return;
                }
                startMoveAnimation((cursorCol - 3) * 26, (cursorRow - 3) * 26, 30, 12, 1);
                return;
            case 49:
                // When side 0 is to move, this scene waits up to 128 paints or for a -7 key before
                // scene 51; otherwise it moves on at once.
                if (Board2.sideToMove == 0)
                {
                    if (frameCounter > 128)
                    {
                        requestScene(51);
                    }
                    if (ChessCanvas.lastKey == -7)
                    {
                        requestScene(51);
                        return;
                    }
                    break;
                }
                requestScene(51);
                return;
            case 51:
            {
                // Start banner, lasting 12 paints or until a -7 key. Steps 0 to 2 draw side 0's
                // sprite 48 and steps 3 to 5 draw side 1's sprite 49, at x 60 + side * 120. Sprite
                // 50 is added at x 60 from step 1, and sprite 51 at x 180 on steps 4 and 5.
                if (ChessCanvas.lastKey == -7)
                {
                    requestScene(16);
                    blinkCounter = 0;
                }
                if (frameCounter >= 12)
                {
                    requestScene(16);
                    blinkCounter = 0;
                }
                if(versusMode){
                    paintVersusBoard(g);
                }else{
                    paintBoard(g);
                }
                int step = frameCounter >> 1;
                if (step < 6)
                {
                    int side = step / 3;
                    if (step % 3 == 0)
                    {
                        g.drawImage(pieceSprites.select(side + 48), 60 + side * 120, 164, 3);
                    }
                    if (step % 3 > 0 || side == 1)
                    {
                        g.drawImage(pieceSprites.select(50), 60, 164, 3);
                    }
                    if (step % 3 > 0 && side == 1)
                    {
                        g.drawImage(pieceSprites.select(51), 60 + side * 120, 164, 3);
                    }
                }
                return;
            }
            case 52:
            {
                if(versusMode){
                    paintVersusBoard(g);
                }else{
                    paintBoard(g);
                }
                int step = frameCounter >> 1;
                // The check banner lasts 24 paints. Afterwards versus games apply scene 40 at
                // once. After a computer move (moveKind 3) the marker returns to the computer's
                // portrait as kind 4; otherwise the cursor animates to side 0's portrait as kind
                // 1.
                if (frameCounter >= 24)
                {
                    if (versusMode)
                    {
                        nextScene = 40;
                        applySceneChange();
                        return;
                    }
                    if (moveKind == 3)
                    {
                        startMoveAnimation((hintToCol - 3) * 26, (hintToRow - 3) * 26, 177, 12, 4);
                        return;
                    }
                    startMoveAnimation((cursorCol - 3) * 26, (cursorRow - 3) * 26, 30, 12, 1);
                    return;
                }
                if ( step >= 6){
                    return;
                }
                // checkSound plays once, on paint 4.
                if (frameCounter == 4){
                    ChessCanvas.playEffect(checkSound);
                }
                if (step < 6)
                {
                    // The king marked is that of the side to move in single games, and in versus
                    // games that of the side other than playerSide.
                    int side;
                    if (versusMode)
                    {
                        side = playerSide != 0 ? 0 : 1;
                    }
                    else
                    {
                        side = Board2.sideToMove == 0 ? 0 : 1;
                    }
                    int kingSquare = findKing(side);
                    int x = cellToPixelX(kingSquare) + 10;
                    int y = cellToPixelY(kingSquare) + 21;
                    if (side == 0)
                    {
                        // The king sprite alternates every 2 paints, between 36 and 37 for side 0
                        // and between 34 and 35 for side 1.
                        pieceSprites.select(36 + (step & 1));
                    }
                    else
                    {
                        pieceSprites.select(34 + (step & 1));
                    }
                    g.drawImage(pieceSprites.image, x, y, 33);
                    if (step < 3)
                    {
                        g.drawImage(pieceSprites.select(step + 31), x + hintDx[step], y + hintDy[step], 33);
                    }
                    pieceSprites.select(29);
                    g.drawImage(pieceSprites.image, buttonX[step], okButtonY, 17);
                    pieceSprites.select(30);
                    g.drawImage(pieceSprites.image, 240 - buttonX[step], okButtonY, 17);
                    return;
                }
                break;
            }
            case 53:
            {
                paintVersusBoard(g);
                // Same banner timing as scene 38, drawn on the versus board.
                int step = frameCounter >> 1;
                if (step < 10)
                {
                    if (step < 5)
                    {
                        g.drawImage(pieceSprites.select(56), 120, shakeOffsets[step] * 320 / 220, 17);
                        return;
                    }
                    g.drawImage(pieceSprites.select(56), 120, shakeOffsets[4] * 320 / 220, 17);
                    pieceSprites.select(57);
                    g.drawImage(pieceSprites.image, sideSpriteX[step - 5], (shakeOffsets[4] + shakeAmplitude) * 320 / 220, 17);
                    pieceSprites.select(58);
                    g.drawImage(pieceSprites.image, 240 - sideSpriteX[step - 5], (shakeOffsets[4] + shakeAmplitude) * 320 / 220, 17);
                    if (step > 6 && step != 9)
                    {
                        g.drawImage(pieceSprites.select(59), 120, shakeOffsets[4] * 320 / 220 + 4, 17);
                        return;
                    }
                    break;
                }
                // winner was set when scene 16 was entered: 0 gives dialog 5 and 1 gives
                // dialog 6.
                switch (winner)
                {
                    case 0:
                        dialogType = 5;
                        break;
                    case 1:
                        dialogType = 6;
                        break;
                    default:
                        break;
                }
                requestScene(23);
                return;
            }
            case 54:
                switch (ChessCanvas.lastKey)
                {
                    case -7:
                        requestScene(1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Option 0 searches at depth 1 with weakerComputer set. Option 1 needs an
                        // item-4 count or a non-negative record byte 49, and searches at depth 2.
                        if (menuIndex == 0)
                        {
                            weakerComputer = true;
                            Board.searchDepth = 1;
                        }
                        else
                        {
                            if (ChessCanvas.readBytes(308, 4) <= 0 && ChessCanvas.readByte(49) < 0)
                            {
                                overlay.show(4, false,false);
                                return;
                            }
                            weakerComputer = false;
                            Board.searchDepth = 2;
                        }
                        requestScene(3);
                        ChessCanvas.playEffect(backSound);
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // Up and down both toggle between the two options.
                        menuIndex = (menuIndex + 1) % 2;
                        ChessCanvas.playEffect(cursorSound);
                        break;
                    default:
                        break;
                }
                // The selection sprite sits 30 pixels lower for option 1.
                g.drawImage(bgSprites.select(7), 120, 0, 17);
                drawFrame(g, 5, 203, 230, 103);
                chessSprites.select(1);
                g.drawImage(chessSprites.image, 106, 219, 20);
                chessSprites.select(2);
                g.drawImage(chessSprites.image, 106, 249, 20);
                uiSprites.select(31);
                g.drawImage(uiSprites.image, 82, 219 + 30 * menuIndex, 20);
                drawOutlinedString(g, "\u786E\u5B9A", 2, 316, 16776192, 9062144, 36);
                drawOutlinedString(g, "\u8FD4\u56DE", 237, 316, 16776192, 9062144, 40);
                return;
            case 55:
                // Takeback animation: the piece slides back 8 pixels per paint, and
                // finishAnimation with moveKind 9 handles both plies.
                sceneTimer++;
                stepAnimation();
                paintUndoMove(g);
                return;
            default:
                break;
        }
    }

    /**
     * Requests queuedScene; paintTalk calls this when a talk ends or is skipped.
     */
    private void applyQueuedScene()
    {
        nextScene = queuedScene;
    }

    /**
     * Free games add one to record byte 65 (weakerComputer) or 81, each capped at 10. The
     * campaign keeps the furthest level in byte 97, set to 28 once level 27 is won. The sum is at
     * most 10 + 10 + 28 = 48. It is stored at 1396, and as a percentage at 1377: a total of 24
     * gives 50.
     */
    private void saveStatistics()
    {
        int firstScore = ChessCanvas.readByte(65);
        int secondScore = ChessCanvas.readByte(81);
        int levelScore = ChessCanvas.readByte(97);
        if (freeGame)
        {
            if (weakerComputer)
            {
                if (++firstScore > 10)
                {
                    firstScore = 10;
                }
            }
            else if (++secondScore > 10)
            {
                secondScore = 10;
            }
        }
        else
        {
            int reached = progress[1];
            if (levelId == 27)
            {
                reached = 28;
            }
            if (reached > levelScore)
            {
                levelScore = reached;
            }
        }
        int total = firstScore + secondScore + levelScore;
        ChessCanvas.writeByte((byte) firstScore, 65);
        ChessCanvas.writeByte((byte) secondScore, 81);
        ChessCanvas.writeByte((byte) levelScore, 97);
        ChessCanvas.writeBytes(total, 1396, 0);
        // The division truncates: a total of 47 gives 4700 / 48 = 97, so only the full 48 reaches
        // 100.
        int percent = total * 100 / 48;
        if (percent > 100)
        {
            percent = 100;
        }
        ChessCanvas.writeByte((byte) percent, 1377);
        ChessCanvas.saveRecord();
    }

    /**
     * Handles the talk keys and draws the speaker's portrait and the typed text. Keys count only
     * once frameCounter has passed 2, and the earlier paints add an extra count each.
     */
    private void paintTalk(Graphics g, int key)
    {
        if (frameCounter > 2)
        {
            switch (key)
            {
                case -7:
                    if (typing)
                    {
                        applyQueuedScene();
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    // Confirm only acts on a fully revealed page: it moves two segments on and
                    // restarts the reveal. Past the last segment, the next line of the talk is
                    // loaded as the speaker's name, a separator and the line text, split to 190
                    // pixels. After the segment's last line the queued scene is requested. With 5
                    // segments, pages start at 0, 2 and 4, and the next confirm gives 6 >= 5.
                    if (typing)
                    {
                        dialogPos += 2;
                        dialogTick = 0;
                        if (dialogPos >= dialogSegments[0])
                        {
                            lineIndex++;
                            typing = false;
                            if (lineIndex < segmentLineCounts[segment])
                            {
                                speakerId = lineCharIds[segmentStarts[segment] + lineIndex];
                                speakerSide = lineSides[segmentStarts[segment] + lineIndex];
                                dialogText = null;
                                dialogSegments = null;
                                dialogText = characterNames.get(speakerId) + "\uFF1A" + lineTexts.get(segmentStarts[segment] + lineIndex);
                                dialogSegments = TextTable.split(dialogText, 190, 8);
                                dialogPos = 0;
                            }
                            else
                            {
                                applyQueuedScene();
                            }
                            typing = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            frameCounter++;
        }
        ChessCanvas.fillScreen(9228543);
        g.drawImage(bgSprites.select(8), 120, 0, 17);
        int x;
        // The portrait goes on the left at x 5 for side 0 and on the right at x 203 for side 1.
        if (speakerSide == 0)
        {
            x = 5;
        }
        else
        {
            x = 235 - 32;
        }
        // A negative speakerId draws only the background.
        if (speakerId >= 0)
        {
            g.setColor(12532227);
            g.drawRect(x, 222, 32, 32);
            g.setColor(16769113);
            g.drawRect(x + 1, 223, 30, 30);
            g.drawImage(chessSprites.select(30 + charIds[speakerId]), x + 2, 224, 20);
            drawFrame(g, 5, 254, 230, 61);
            drawTypedText(g, dialogText, 10, 269, 0, true, 2);
        }
    }

    /**
     * Four-entry in-game menu over the board. Entry 0 opens the takeback dialog (type 14 before
     * two moves, type 1 after). Entry 1 opens dialog 2, or dialog 10 in versus games. Entry 2
     * opens sound scene 11. Entry 3 opens dialog 0, or dialog 7 in versus games. -7 returns to
     * play. Keys count after 7 paints, and earlier paints add an extra count each.
     */
    private void paintGameMenu(Graphics g)
    {
        if (frameCounter > 7)
        {
            switch (ChessCanvas.lastKey)
            {
                case -7:
                    nextScene = 16;
                    break;
                case -6:
                case -5:
                case 53:
                    ChessCanvas.playEffect(backSound);
                    switch (menuIndex)
                    {
                        case 0:
                            if (Board2.moveCount < 2)
                            {
                                dialogType = 14;
                            }
                            else
                            {
                                dialogType = 1;
                            }
                            nextScene = 23;
                            break;
                        case 1:
                            if (versusMode)
                            {
                                dialogType = 10;
                            }
                            else
                            {
                                dialogType = 2;
                            }
                            nextScene = 23;
                            break;
                        case 2:
                            nextScene = 11;
                            break;
                        case 3:
                            if (versusMode)
                            {
                                dialogType = 7;
                            }
                            else
                            {
                                dialogType = 0;
                            }
                            nextScene = 23;
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case 54:
                    menuIndex = wrapNext(menuIndex, 4, true);
                    ChessCanvas.playEffect(cursorSound);
                    break;
                case -3:
                case 52:
                    menuIndex = wrapPrev(menuIndex, 4, true);
                    ChessCanvas.playEffect(cursorSound);
                    break;
                default:
                    break;
            }
        }
        else
        {
            frameCounter++;
        }
        // The frame widens from the centre for the first 8 counts; then the four columns are drawn
        // at dialogX + 10 + k * (glyphWidth + 6). Each label must have at least 4 characters,
        // because one is drawn per row.
        if (frameCounter < 8)
        {
            drawFrame(g, 120 - (dialogWidth >> 4) * frameCounter, 108, (dialogWidth >> 3) * frameCounter, 84);
        }
        else
        {
            drawFrame(g, 240 - dialogWidth >> 1, 108, dialogWidth, 84);
            for (int k = 0; k < 4; k++)
            {
                String s = uiText.get(k + 8);
                if (k == 1 && versusMode)
                {
                    s = uiText.get(12);
                }
                int x = dialogX + 5 + 5 + k * (glyphWidth + 6);
                if (k == menuIndex)
                {
                    g.setColor(255);
                }
                else
                {
                    g.setColor(0);
                }
                // menu entries are written vertically, one glyph per row
                for (int c = 0; c < 4; c++)
                {
                    g.drawSubstring(s, c, 1, x, 116 + c * 18, 20);
                }
            }
        }
        drawFrame(g, 5, 294, 230, 26);
        drawOutlinedString(g, "\u786E\u5B9A", 8, 316, 16776192, 9062144, 36);
        drawOutlinedString(g, "\u8FD4\u56DE", 232, 316, 16776192, 9062144, 40);
    }

    /**
     * Draws the two soft-key icons under the board, the right one lifted 2 pixels for 4 of every 8
     * frames. A blinking badge, limited to 32 paints, points at the hint key while this campaign
     * level's hint is not bought, or at the takeback key in free and versus games while the item-2
     * counter is 0.
     */
    private void paintSoftKeys(Graphics g)
    {
        int bounce = (frameCounter & 7) < 4 ? 2 : 0;
        if (!freeGame && !versusMode)
        {
            g.drawImage(uiSprites.select(7), 8, 312, 3);
            if ((ChessCanvas.readBytes(116, 0) & 1 << levelId) == 0 && blinkCounter < 32)
            {
                blinkCounter++;
                int lift = 0;
                if ((blinkCounter & 7) < 4)
                {
                    lift = 2;
                }
                g.drawImage(uiSprites.select(26), 240, 302 - lift, 40);
            }
            g.drawImage(uiSprites.select(8), 232, 312 - bounce, 3);
            return;
        }
        g.drawImage(uiSprites.select(7), 8, 312, 3);
        if (ChessCanvas.readBytes(308, 2) == 0 && blinkCounter < 32)
        {
            blinkCounter++;
            int lift = 0;
            if ((blinkCounter & 7) < 4)
            {
                lift = 2;
            }
            g.drawImage(uiSprites.select(29), 240, 302 - lift, 40);
        }
        g.drawImage(uiSprites.select(9), 232, 312 - bounce, 3);
    }

    /**
     * Returns the group that holds a level id by walking the cumulative group sizes: 7 gives 1,
     * since 5 <= 7 < 11, and 27 gives 5. Ids of 28 or more also give 5.
     */
    public final int groupOf(int offset)
    {
        int start = 0;
        for (int k = 0; k < 6; k++)
        {
            if (offset < groupSizes[k] + start){
                return k;
            }
            start += groupSizes[k];
        }
        return 5;
    }

    /**
     * Gives the index of the last unlocked battle in group, given the highest unlocked level id.
     * If that id lies in the group, the result is its offset there. If it lies in a later group,
     * the result is the group's last index. (7, 1) gives 2 and (12, 1) gives 5. Callers pass only
     * groups up to groupOf(unlocked), and ids of 28 and above give 0.
     */
    private int offsetInGroup(int unlocked, int group)
    {
        int start = 0;
        for (int k = 0; k < 6; k++)
        {
            if (unlocked < groupSizes[k] + start)
            {
                if (k > group){
                    return groupSizes[group] - 1;
                }
                return unlocked - start;
            }
            start += groupSizes[k];
        }
        return 0;
    }

    /**
     * Odds screen. Up and down pick one of three rows, left and right set that row's value from 0
     * to 2 without wrapping, -7 returns to prevScene, and confirm starts the game with these odds.
     */
    private void paintHandicap(Graphics g)
    {
        switch (ChessCanvas.lastKey)
        {
            case -7:
                nextScene = prevScene;
                break;
            case -6:
            case -5:
            case 53:
                // Without an item-5 counter, confirming lowers record byte 49 by one when it is
                // not negative, so 0 becomes -1, and saves the record.
                if (ChessCanvas.readBytes(308, 5) == 0)
                {
                    int val = ChessCanvas.readByte(49);
                    if (val >= 0){
                        val--;
                    }
                    ChessCanvas.writeByte((byte)val, 49);
                    ChessCanvas.saveRecord();
                }
                // handicap is set before startGame, and applyHandicap runs after startGame's
                // engine reset and Board2.clear.
                handicap = handicapBits;
                startGame();
                gameEngine.applyHandicap();
                ChessCanvas.playEffect(backSound);
                break;
            case -4:
            case 54:
            {
                ChessCanvas.playEffect(cursorSound);
                // Clears the row's two bits and writes the new value. With handicapBits 36 (row 1
                // = 1, row 2 = 2) and menuIndex 1, var is 4, the new value is wrapNext(1, 3,
                // false) = 2, and 32 | 8 gives 40.
                int var = handicapBits & 3 << (menuIndex << 1);
                handicapBits -= var;
                int level = wrapNext(var >> (menuIndex << 1) & 3, 3, false);
                handicapBits |= level << (menuIndex << 1);
                break;
            }
            case -3:
            case 52:
            {
                ChessCanvas.playEffect(cursorSound);
                int var = handicapBits & 3 << (menuIndex << 1);
                handicapBits -= var;
                int level = wrapPrev(var >> (menuIndex << 1) & 3, 3, false);
                handicapBits |= level << (menuIndex << 1);
                break;
            }
            case -2:
            case 56:
                ChessCanvas.playEffect(cursorSound);
                menuIndex = wrapNext(menuIndex, 3, true);
                break;
            case -1:
            case 50:
                ChessCanvas.playEffect(cursorSound);
                menuIndex = wrapPrev(menuIndex, 3, true);
                break;
            default:
                break;
        }
        g.drawImage(bgSprites.select(7), 120, 0, 17);
        drawFrame(g, 5, 203, 230, 103);
        chessSprites.select(0);
        g.drawImage(chessSprites.image, 46, 216, 20);
        uiSprites.select(31);
        g.drawImage(uiSprites.image, 77, 217 + menuIndex * 28, 20);
        uiSprites.select(33);
        // The arrows step 2 pixels outward every 8 paints through (frameCounter & 8) >> 2.
        g.drawImage(uiSprites.image, 158 - ((frameCounter & 8) >> 2), 216 + menuIndex * 28 + 10, 10);
        uiSprites.select(34);
        g.drawImage(uiSprites.image, 162 + glyphWidth + 4 + ((frameCounter & 8) >> 2), 216 + menuIndex * 28 + 10, 6);
        for (int k = 0; k < 3; k++)
        {
            drawPiece(g, 100, 216 + k * 28, k + 12);
            uiSprites.select(27);
            g.drawImage(uiSprites.image, 127, 226 + k * 28, 6);
            if (k == menuIndex)
            {
                g.setColor(16750848);
            }
            else
            {
                g.setColor(0);
            }
            // Each row shows its two-bit value, in orange on the selected row.
            int val = handicapBits >> (k << 1) & 3;
            g.drawString(String.valueOf(val), 162 + (glyphWidth >> 1),
                    216 + k * 28 + 10 - 9, 17);
            drawOutlinedString(g, "\u786E\u5B9A", 2, 316, 16776192, 9062144, 36);
            drawOutlinedString(g, "\u8FD4\u56DE", 237, 316, 16776192, 9062144, 40);
        }
    }

    /**
     * Sound question: -7 sets volume 0 and confirm sets 90, the maximum scene 11 allows; both go
     * on to the intro, scene 0.
     */
    private void paintSoundPrompt(Graphics g)
    {
        ChessCanvas.fillScreen(1253919);
        switch (ChessCanvas.lastKey)
        {
            case -7:
                ChessCanvas.volume = 0;
                nextScene = 0;
                break;
            case -6:
            case -5:
            case 53:
                ChessCanvas.volume = 90;
                nextScene = 0;
                break;
            default:
                break;
        }
        drawFrame(g, 5, 125, 230, 48);
        g.setColor(0);
        g.drawString( "\u6253\u5F00\u97F3\u6548\u4E48\uFF1F", 120, 140, 17);
        chessSprites.select(59);
        g.drawImage(chessSprites.image, 120, 312, 17);
        drawOutlinedString(g, "\u6253\u5F00", 2, 308, 16776192, 9062144, 36);
        drawOutlinedString(g, "\u5173\u95ED", 237, 308, 16776192, 9062144, 40);
    }

    /**
     * Draws the piece on one square at its board position; empty squares, value 0, are skipped.
     */
    private void drawCellPiece(Graphics g, int offset)
    {
        byte piece = Board2.cells[offset];
        if (piece != 0)
        {
            drawPiece(g, cellToPixelX(offset), cellToPixelY(offset), piece);
        }
    }

    // finds the square holding the king of the given side
    private static int findKing(int side)
    {
        // King values are 9 for side 0 and 17 for side 1. All 256 cells are scanned, and 0 is
        // returned when no king is found, which cellToPixelX turns into x = -73, off the board.
        int king = (side == 0) ? 9 : 17;
        for (int k = 0; k < 256; k++)
        {
            if (Board2.cells[k] == king){
                return k;
            }
        }
        return 0;
    }

    /**
     * Cuts one 21-pixel piece out of sheet 38, which holds seven pieces per row: values 9 to 15
     * map to row 0, columns 0 to 6, and values 17 to 23 to row 1. Value 12 gives column 3, so the
     * sheet is drawn 63 pixels left of x. Afterwards the clip is reset to the full screen, which
     * also drops paintBackground's board clip.
     */
    private void drawPiece(Graphics g, int x, int y, int piece)
    {
        int index = piece > 16 ? piece - 10 : piece - 9;
        int currentCol = index % 7;
        int currentRow = (index - currentCol) / 7;
        int currentX = currentCol * 21;
        int currentY = currentRow * 21;
        pieceSprites.select(38);
        Image image = pieceSprites.image;
        g.setClip(x, y, 21, 21);
        g.drawImage(image, x - currentX, y - currentY,
                20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Screen x of a square: the column comes from the low nibble, 26 pixels per column starting at
     * x 5 for column 3, so column 11 gives 213.
     */
    private static int cellToPixelX(int offset)
    {
        int col = offset & 0xf;
        return (col - 3) * 26 + 5;
    }

    /**
     * Screen y of a square: the row comes from the high nibble, 26 pixels per row starting at y 63
     * for row 3, and one pixel higher from row 8 on. Row 7 gives 167 and row 8 gives 192.
     */
    private static int cellToPixelY(int offset)
    {
        int row = offset >> 4;
        if (row > 7)
        {
            return (row - 3) * 26 + 60 + 3 - 1;
        }
        else
        {
            return (row - 3) * 26 + 60 + 3;
        }
    }

    /**
     * Draws a single-game board frame in this order: background and portraits, the capture flash,
     * the pieces, the rings of the computer's last move, the cursor and selection, the scene-48
     * capture marker, the blinking hint marks and the soft keys. Each call lowers flashFrames, so
     * the flash lasts as many board paints as it was set to.
     */
    private void paintBoard(Graphics g)
    {
        paintBackground(g);
        if (flashFrames > 0)
        {
            // index runs from 0 to 5 as flashFrames falls from 6 to 1, picking sprites 3 to 8.
            int index = 6 - flashFrames;
            if (index > 5)
            {
                index = 5;
            }
            chessSprites.select(index + 3);
            g.drawImage(chessSprites.image, cellToPixelX(flashIndex) + 10, cellToPixelY(flashIndex) + flashOffsetY[index] + 10, 3);
            flashFrames--;
        }
        // The piece on selIndex is left out of this loop and is drawn after it only while no piece
        // is selected.
        for (int k = 0; k < 256; k++)
        {
            if (Board2.isValidSquare(k) && Board2.cells[k] > 0 && k != selIndex)
            {
                drawCellPiece(g, k);
            }
        }
        if (selIndex != 0 && !pieceSelected)
        {
            drawCellPiece(g, selIndex);
        }
        if (hintFromCol != 0)
        {
            g.setColor(7672214);
            if (hintFromRow >= 3)
            {
                g.drawArc((hintFromCol - 3) * 26 - 1 + 5, (hintFromRow - 3) * 26 - 1 + 60 + 3, 21, 21, 0, 360);
            }
            g.setColor(5635874);
            if (hintToRow >= 3)
            {
                g.drawArc((hintToCol - 3) * 26 + 5 - 1, (hintToRow - 3) * 26 - 1 + 60 + 3, 21, 21, 0, 360);
            }
        }
        g.setColor(8855296);
        if (cursorCol != 0)
        {
            if (pieceSelected)
            {
                g.drawArc((selCol - 3) * 26 + 5 - 1, (selRow - 3) * 26 - 1 + 60 + 3, 21, 21, 0, 360);
            }
            // The cursor blinks, showing while frameCounter & 15 is below 11. It is drawn only
            // when the player may move, and not during the start banner.
            if ((Board2.sideToMove == 0 || versusMode) && !pieceSelected && (frameCounter & 0xf) < 11 && sceneId != 51)
            {
                drawCursor(g, (cursorCol - 3) * 26 + 5, (cursorRow - 3) * 26 + 60 + 3, 0);
            }
        }
        if (sceneId == 48)
        {
            drawCursor(g, cellToPixelX(flashIndex), cellToPixelY(flashIndex), 0);
        }
        if (selIndex > 0 && pieceSelected && (frameCounter & 0xf) < 11 && sceneId != 51)
        {
            drawCursor(g, (cursorCol - 3) * 26 + 5, (cursorRow - 3) * 26 + 60 + 3, 1);
        }
        // The hint marks blink, 2 paints out of every 4, on the from and to squares of hintMove.
        if (hintVisible)
        {
            int from = Board2.moveFrom(hintMove);
            int to = Board2.moveTo(hintMove);
            int fromX = cellToPixelX(from);
            int fromY = cellToPixelY(from);
            if ((frameCounter & 3) < 2)
            {
                g.drawImage(uiSprites.select(25), fromX + 10, fromY + 10, 3);
            }
            int toX = cellToPixelX(to);
            int toY = cellToPixelY(to);
            if ((frameCounter & 3) < 2)
            {
                g.drawImage(uiSprites.select(24), toX + 10, toY + 10, 3);
            }
        }
        paintSoftKeys(g);
    }

    // portrait box with an optional effect animation drawn over it
    private void drawPortrait(Graphics g, int x, int y, int portrait, int effect, int frame)
    {
        g.setColor(12532227);
        g.drawRect(x, y, 32, 32);
        g.setColor(16769113);
        g.drawRect(x + 1, y + 1, 30, 30);
        g.drawImage(chessSprites.select(portrait + 30), x + 2, y + 2, 20);
        // Effect 0 or -1 draws the box only. A frame at or above effectFrames[effect] draws
        // nothing, which hides the first half of setHighlight's countdown.
        if (effect <= 0){
            return;
        }
        if (frame >= effectFrames[effect]){
            return;
        }
        x += 2;
        y += 2;
        // Effects 1 to 3 share an opening of sprites 9 to 11 for frames 0 to 2, then hold sprite
        // 11 and add their own sprite: 12 to 15 for effect 1, 16 for effect 2 and 17 for effect 3.
        // Effects 4 and 5 cycle through three sprites each, and effect 6 hangs a sprite from the
        // box's bottom edge.
        switch (effect)
        {
            case 1:
                if (frame < 3)
                {
                    g.drawImage(chessSprites.select(frame + 9), x + effectOffsetX[frame], y + effectOffsetY[frame], 20);
                    return;
                }
                g.drawImage(chessSprites.select(11), x + effectOffsetX[2], y + effectOffsetY[2], 20);
                // Frame 4, for example, draws sprite 13 at stackOffset[1], which is (3, 0) from
                // the portrait's inner corner.
                g.drawImage(chessSprites.select(frame + 12 - 3), x + stackOffsetX[frame - 3], y + stackOffsetY[frame - 3], 20);
                return;
            case 2:
                if (frame < 3)
                {
                    g.drawImage(chessSprites.select(frame + 9), x + effectOffsetX[frame], y + effectOffsetY[frame], 20);
                    return;
                }
                g.drawImage(chessSprites.select(11), x + effectOffsetX[2], y + effectOffsetY[2], 20);
                g.drawImage(chessSprites.select(16), x + bannerOffsetX, y + bannerOffsetY[frame - 3], 20);
                return;
            case 3:
                if (frame < 3)
                {
                    g.drawImage(chessSprites.select(frame + 9), x + effectOffsetX[frame], y + effectOffsetY[frame], 20);
                    return;
                }
                g.drawImage(chessSprites.select(11), x + effectOffsetX[2], y + effectOffsetY[2], 20);
                g.drawImage(chessSprites.select(17), x + rankOffset[frame - 3], y + rankOffset[frame - 3], 20);
                return;
            case 4:
                g.drawImage(chessSprites.select(20 + frame % 3), x + markerOffsetA[frame], y + markerOffsetA[frame], 20);
                return;
            case 5:
                g.drawImage(chessSprites.select(23 + frame % 3), x + markerOffsetB[frame], y + markerOffsetB[frame], 20);
                return;
            case 6:
                g.drawImage(chessSprites.select(26 + frameSeq[frame]), x, y + 32, 36);
                break;
            default:
                break;
        }
    }

    // draws up to two lines of the current dialog, revealing one character per tick
    private void drawTypedText(Graphics g, String s, int x, int y, int txtColor, boolean newLine, int format)
    {
        // dialogTick counts the characters to show on this page. tick sums the lengths of the
        // lines already passed, so the second line only starts once the first is complete.
        dialogTick++;
        typing = false;
        int start = 0;
        g.setColor(0);
        int tick = 0;
        int seg = 0;
        int line = 0;
        while (line < 2 && seg < dialogSegments[0])
        {
            // Segments before dialogPos belong to earlier pages and only advance start, the
            // character offset into s.
            if (seg >= dialogPos)
            {
                int remain;
                // Example: with lines of 8 and 6 characters, dialogTick 10 shows all 8 of the
                // first line and 2 of the second; at dialogTick 14 the second line is full and
                // typing turns true.
                if (dialogTick - tick < dialogSegments[seg + 1])
                {
                    remain = dialogTick - tick;
                }
                else
                {
                    remain = dialogSegments[seg + 1];
                    if (line == 1 || seg == dialogSegments[0] - 1)
                    {
                        typing = true;
                    }
                }
                if (remain < 0)
                {
                    remain = 0;
                }
                String shown;
                // A cut that would run past the end of s draws nothing rather than throwing.
                if (start <= s.length() && start + remain <= s.length())
                {
                    shown = s.substring(start, start + remain);
                }
                else
                {
                    shown = "";
                }
                // Lines are drawn at x 10 from y 269, 18 pixels apart.
                g.drawString(shown, 10, 269 + line * 18, 20);
                tick += dialogSegments[seg + 1];
                line++;
            }
            // The length of segment k is stored at index k + 1, so after seg++ this adds the
            // length of the segment just passed.
            seg++;
            start += dialogSegments[seg];
        }
    }

    /**
     * Loads the first line of the given talk segment and queues scene 8 directly. The speaker name
     * and line text are joined and split to 190 pixels as in paintTalk, and queuedScene decides
     * where the talk leads afterwards.
     */
    public final void startTalk(int segment)
    {
        this.segment = segment;
        lineIndex = 0;
        speakerId = lineCharIds[segmentStarts[segment]];
        speakerSide = lineSides[segmentStarts[segment]];
        dialogText = characterNames.get(speakerId) + "\uFF1A" + lineTexts.get(segmentStarts[this.segment] | lineIndex);
        dialogSegments = TextTable.split(dialogText, 190, 8);
        dialogPos = 0;
        typing = false;
        nextScene = 8;
    }

    /**
     * Draws cursor sprite 22 + highlightId with its own offset plus 4 pixels each way, except in
     * scenes 52, 20, 11 and 23. For ids 1 and 5, while the player holds a selection on their own
     * turn, a marker alternating between sprites 37 and 38 every 2 paints also shows at the cell
     * centre, for 24 of every 32 paints.
     */
    private void drawCursor(Graphics g, int x, int y, int highlightId)
    {
        if (sceneId == 52 || sceneId == 20 || sceneId == 11 || sceneId == 23)
        {
            return;
        }
        int x1 = x;
        int y1 = y;
        uiSprites.select(highlightId + 22);
        switch (highlightId)
        {
            case 0:
                x1++;
                y1 += 4;
                break;
            case 1:
                x1 += 2;
                y1 += 5;
                break;
            case 2:
                x1 += 3;
                break;
            case 3:
                x1 += 3;
                y1 += 4;
                break;
            case 4:
                x1 -= 2;
                y1 += 4;
                break;
            case 5:
                x1 -= 3;
                y1 += 5;
                break;
            case 6:
                x1 -= 2;
                break;
            case 7:
                x1 -= 2;
                y1 += 4;
                break;
            default:
                break;
        }
        x1 += 4;
        y1 += 4;
        g.drawImage(uiSprites.image, x1, y1, 20);
        if (highlightId != 1 && highlightId != 5)
        {
            return;
        }
        if (!versusMode && Board2.sideToMove == 1)
        {
            return;
        }
        if (!pieceSelected)
        {
            return;
        }
        if ((frameCounter & 0x1f) >= 24)
        {
            return;
        }
        if ((frameCounter & 3) < 2)
        {
            uiSprites.select(37);
        }
        else
        {
            uiSprites.select(38);
        }
        g.drawImage(uiSprites.image, x + 10, y + 10, 3);
    }

    /**
     * Help screen. Left and right switch among the four tabs without wrapping, resetting to page 0
     * and recomputing the page count. Up and down turn pages without wrapping, and -7 returns to
     * prevScene.
     */
    private void paintHelp(Graphics g)
    {
        switch (ChessCanvas.lastKey)
        {
            case -7:
                nextScene = prevScene;
                break;
            case -4:
            case 54:
                menuIndex = wrapNext(menuIndex, 4, false);
                helpLineCount = helpTabs[menuIndex].count;
                helpPages = helpTabs[menuIndex].count / 14;
                if (helpLineCount % 14 != 0)
                {
                    helpPages++;
                }
                helpPage = 0;
                break;
            case -3:
            case 52:
                menuIndex = wrapPrev(menuIndex, 4, false);
                helpLineCount = helpTabs[menuIndex].count;
                helpPages = helpTabs[menuIndex].count / 14;
                if (helpLineCount % 14 != 0)
                {
                    helpPages++;
                }
                helpPage = 0;
                break;
            case -2:
            case 56:
                helpPage = wrapNext(helpPage, helpPages, false);
                break;
            case -1:
            case 50:
                helpPage = wrapPrev(helpPage, helpPages, false);
                break;
            default:
                break;
        }
        ChessCanvas.fillScreen(0);
        drawFrame(g, 5, 0, 230, 320);
        int x = 10;
        // Four tabs, each 55 pixels wide, from x 10; the current tab is drawn in brighter colours.
        for (int k = 0; k < 4; k++)
        {
            g.setColor(15918543);
            g.drawRect(x, 4, 55, 26);
            g.setColor(6117206);
            g.drawRect(x + 1, 5, 53, 24);
            if (k == menuIndex)
            {
                drawOutlinedString(g, tabLabels.substring(k << 1, (k << 1) + 2), x + 27, 8, 16774656, 7363130, 17);
            }
            else
            {
                drawOutlinedString(g, tabLabels.substring(k << 1, (k << 1) + 2), x + 27, 8, 13087544, 6575430, 17);
            }
            x += 55;
        }
        g.setColor(0);
        if (helpPage > 0)
        {
            g.drawImage(uiSprites.select(35), 227, 154, 20);
        }
        if (helpPage < helpPages - 1)
        {
            g.drawImage(uiSprites.select(32), 227, 160, 20);
        }
        int y = 44;
        g.setColor(0);
        int line = helpPage * 14;
        for (int k = 0; k < 14 && line < helpLineCount; k++, line++)
        {
            g.drawString(helpTabs[menuIndex].get(line), 12, y, 20);
            y += 18;
        }
        g.drawString("- " + (helpPage + 1) + "/" + helpPages + " -", 120, 298, 17);
        drawOutlinedString(g, "\u8fd4\u56de", 232, 316, 16776192, 9062144, 40);
    }

    /**
     * Draws sprite 10 at (224, 304), the bottom-right corner.
     */
    private void drawCornerIcon(Graphics g, int y)
    {
        uiSprites.select(10);
        g.drawImage(uiSprites.image, 224, 304, 20);
    }

    /**
     * Centres the label on a box 6 pixels wider than the text at the left screen edge, with its
     * top at y 299: a 24-pixel label is centred at x 15.
     */
    public static void drawLeftSoftKey(String s, int color)
    {
        ChessCanvas.graphics.setColor(color);
        int width = 6 + ChessCanvas.font.stringWidth(s);
        drawOutlinedString(ChessCanvas.graphics, s, width >> 1, 299, 16776192, 9062144, 17);
    }

    /**
     * Same as drawLeftSoftKey at the right edge: a 24-pixel label is centred at 240 - 15 = 225.
     */
    public static void drawRightSoftKey(String s, int color)
    {
        int width = 6 + ChessCanvas.font.stringWidth(s);
        ChessCanvas.graphics.setColor(color);
        drawOutlinedString(ChessCanvas.graphics, s, 240 - (width >> 1), 299, 16776192, 9062144, 17);
    }

    /**
     * Versus counterpart of paintBoard. It draws the same layers without the hint marks and the
     * scene-48 marker, shows the cursor on every turn and uses a dark selection ring colour.
     */
    private void paintVersusBoard(Graphics g)
    {
        paintBackground(g);
        if (flashFrames > 0)
        {
            int index = 6 - flashFrames;
            if (index > 5)
            {
                index = 5;
            }
            chessSprites.select(index + 3);
            g.drawImage(chessSprites.image, cellToPixelX(flashIndex) + 10, cellToPixelY(flashIndex) + flashOffsetY[index] + 10, 3);
            flashFrames--;
        }
        for (int k = 0; k < 256; k++)
        {
            if (Board2.isValidSquare(k) && Board2.cells[k] > 0 && k != selIndex)
            {
                drawCellPiece(g, k);
            }
        }
        if (selIndex != 0 && !pieceSelected)
        {
            drawCellPiece(g, selIndex);
        }
        if (hintFromCol != 0)
        {
            g.setColor(7672214);
            if (hintFromRow >= 3)
            {
                g.drawArc((hintFromCol - 3) * 26 - 1 + 5, (hintFromRow - 3) * 26 + 60 + 3, 21, 21, 0,
                        360);
            }
            g.setColor(5635874);
            if (hintToCol >= 3)
            {
                g.drawArc((hintToCol - 3) * 26 - 1 + 5, (hintToRow - 3) * 26 + 60 + 3, 21, 21, 0, 360);
            }
        }
        if (pieceSelected)
        {
            g.setColor(38, 6, 69);
        }
        else
        {
            g.setColor(8855296);
        }
        if (cursorCol != 0)
        {
            if (pieceSelected)
            {
                g.drawArc((selCol - 3) * 26 + 5 - 1, (selRow - 3) * 26 - 1 + 60 + 3, 21, 21, 0, 360);
            }
            if (!pieceSelected && (frameCounter & 0xf) < 11 && sceneId != 51)
            {
                drawCursor(g, (cursorCol - 3) * 26 + 5, (cursorRow - 3) * 26 + 60 + 3, 0);
            }
        }
        if (selIndex > 0 && pieceSelected && (frameCounter & 0xf) < 11 && sceneId != 51)
        {
            drawCursor(g, (cursorCol - 3) * 26 + 5, (cursorRow - 3) * 26 + 60 + 3, 1);
        }
        paintSoftKeys(g);
    }

    /**
     * Clears the screen and draws the board frame, the portraits with their effects, and the board
     * background, ticking the portrait effect timers on the way. It ends with a clip of (0, 60,
     * 240, 260), which stays in force for the caller until something resets it.
     */
    private void paintBackground(Graphics g)
    {
        ChessCanvas.fillScreen(0);
        int shake = 0;
        if (sceneId == 48)
        {
            // In scene 48 the board background jolts 0 to 3 pixels to the right on each paint.
            shake = Math.abs(random.nextInt()) % 4;
        }
        g.drawImage(pieceSprites.select(28), 120, 0, 17);
        g.drawImage(pieceSprites.select(45), 84, 37, 17);
        g.drawImage(pieceSprites.select(46), 160, 37, 17);
        // The player and opponent sprites beside the portraits only appear outside versus games.
        if (!versusMode)
        {
            g.drawImage(pieceSprites.select(0), 15, 28, 3);
            g.drawImage(pieceSprites.select(opponentPortrait), 225, 28, 3);
        }
        g.setColor(16776076);
        drawPortrait(g, 30, 12, 0, highlightFrom, highlightFromTimer);
        drawPortrait(g, 177, 12, opponentPortrait, highlightTo, highlightToTimer);
        animTick++;
        // The timers tick on even animTick values only, so a countdown of 14 lasts about 30
        // paints.
        if ((animTick & 1) == 0)
        {
            if (highlightFromTimer > 0)
            {
                highlightFromTimer--;
                if (highlightFromTimer == 0)
                {
                    // A finished effect becomes -1, which drawPortrait treats as no effect.
                    highlightFrom = -1;
                }
            }
            if (highlightToTimer > 0)
            {
                highlightToTimer--;
                if (highlightToTimer == 0)
                {
                    highlightTo = -1;
                }
            }
        }
        if (animTick == 15)
        {
            animTick = 0;
        }
        // Sprite 36 marks the opponent portrait while moveKind is 1.
        if (moveKind == 1)
        {
            uiSprites.select(36);
            g.drawImage(uiSprites.image, 179, 16, 20);
        }
        g.setClip(0, 60, 240, 260);
        g.drawImage(bgSprites.select(bgIndex), shake, 60, 20);
    }

    /**
     * Draws the computer's move in progress: every piece except the one on movingPiece, the rings
     * of the move, and the cursor sprite at (animX + 5, animY + 63) in place of the moving piece.
     */
    private void paintAiMove(Graphics g)
    {
        paintBackground(g);
        for (int k = 0; k < 256; k++)
        {
            if (Board2.isValidSquare(k) && Board2.cells[k] > 0 && k != movingPiece)
            {
                drawCellPiece(g, k);
            }
        }
        if (hintFromCol != 0)
        {
            g.setColor(7672214);
            if (hintFromRow >= 3)
            {
                g.drawArc((hintFromCol - 3) * 26 - 1 + 5, (hintFromRow - 3) * 26 + 60 + 3, 21, 21, 0, 360);
            }
            g.setColor(5635874);
            if (hintToCol >= 3)
            {
                g.drawArc((hintToCol - 3) * 26 - 1 + 5, (hintToRow - 3) * 26 + 60 + 3, 21, 21, 0, 360);
            }
        }
        if (pieceSelected)
        {
            g.setColor(38, 6, 69);
        }
        else
        {
            g.setColor(8855296);
        }
        if (cursorCol != 0 && pieceSelected)
        {
            g.drawArc((selCol - 3) * 26 - 1 + 5, (selRow - 3) * 26 - 1 + 60 + 3, 21, 21, 0, 360);
        }
        drawCursor(g, animX + 5, animY + 60 + 3, 1);
        paintSoftKeys(g);
    }

    /**
     * Draws one takeback step: the piece on movingPiece is drawn at the animation point instead of
     * on its square.
     */
    private void paintUndoMove(Graphics g)
    {
        paintBackground(g);
        for (int k = 0; k < 256; k++)
        {
            if (Board2.isValidSquare(k) && Board2.cells[k] > 0 && k != movingPiece)
            {
                drawCellPiece(g, k);
            }
        }
        drawPiece(g, animX + 5, animY + 60 + 3, Board2.cells[movingPiece]);
        paintSoftKeys(g);
    }

    /**
     * Scene 10 frame: the full board plus the cursor sprite at the animation point, used for
     * marker flights between cells and portraits.
     */
    private void paintMoveAnimation(Graphics g)
    {
        paintBackground(g);
        for (int k = 0; k < 256; k++)
        {
            if (Board2.isValidSquare(k) && Board2.cells[k] > 0)
            {
                drawCellPiece(g, k);
            }
        }
        if (pieceSelected)
        {
            g.setColor(38, 6, 69);
        }
        else
        {
            g.setColor(3351295);
        }
        if (cursorCol != 0)
        {
            drawCursor(g, animX + 5, animY + 60 + 3, 0);
        }
        paintSoftKeys(g);
    }

    /**
     * Resets the engine, the board and every move, selection and hint field for a new game with
     * side 0 to move. It also rewinds the recorded line to its start and queues the start banner,
     * scene 51, without applying it.
     */
    public final void startGame()
    {
        gameEngine.counts[0] = 1;
        gameEngine.reset();
        moveKind = -1;
        highlightFrom = -1;
        highlightTo = -1;
        hintFromCol = 0;
        hintFromRow = 0;
        hintToCol = 0;
        hintToRow = 0;
        lastCol = 0;
        lastRow = 0;
        playerSide = 0;
        cursorCol = 10;
        cursorRow = 10;
        pieceSelected = false;
        selCol = 0;
        selRow = 0;
        selIndex = 0;
        Board2.clear();
        replayQueue.ready = true;
        hintVisible = false;
        replayQueue.index = 0;
        Board2.sideToMove = 0;
        nextScene = 51;
    }

    private boolean isInCheck()
    {
        return gameEngine.engine.referee.isInCheck();
    }

    // lets the computer (side 1) pick its move, from the recorded line while it is followed
    private void aiTurn()
    {
        if (Board2.sideToMove == 1)
        {
            if (gameEngine.engine.referee.hasNoLegalMove())
            {
                nextScene = 38;
                return;
            }
            if (!freeGame)
            {
                if (replayQueue.ready)
                {
                    // In a campaign, reaching the end of the recorded line counts as the finish
                    // and gives scene 38.
                    if (replayQueue.ready && replayQueue.index == replayQueue.size)
                    {
                        nextScene = 38;
                        return;
                    }
                    else
                    {
                        int move = replayQueue.values[replayQueue.index];
                        replayQueue.index++;
                        gameEngine.engine.chosenMove = move;
                    }
                }
                else
                {
                    gameEngine.engine.search(Board.searchDepth);
                }
            }
            else
            {
                gameEngine.engine.search(Board.searchDepth);
            }
            // The move is only animated here: the marker flies from the computer's portrait at
            // (177, 12) to the from square as kind 2, and finishAnimation makes the move later.
            byte captured = Board2.cells[Board2.moveTo(gameEngine.engine.chosenMove)];
            hintFromCol = Board2.moveFrom(gameEngine.engine.chosenMove) & 0xf;
            hintFromRow = Board2.moveFrom(gameEngine.engine.chosenMove) >> 4;
            startMoveAnimation(177, 12, (hintFromCol - 3) * 26, (hintFromRow - 3) * 26, 2);
            if (captured > 0)
            {
                gameEngine.engine.referee.newGeneration();
            }
        }
    }

    /**
     * Selects the cursor cell; selIndex is col + (row << 4), so (4, 5) gives 84.
     */
    private void selectPiece()
    {
        selIndex = cursorCol + (cursorRow << 4);
        selCol = cursorCol;
        selRow = cursorRow;
        pieceSelected = true;
        ChessCanvas.playEffect(cancelSound);
    }

    /**
     * Clears the selection, which puts the piece on the old selIndex back into the piece loops,
     * and plays invalidMoveSound.
     */
    private void deselectPiece()
    {
        selCol = 0;
        selRow = 0;
        selIndex = 0;
        pieceSelected = false;
        ChessCanvas.playEffect(invalidMoveSound);
    }

    private void rememberSelection()
    {
        lastCol = cursorCol;
        lastRow = cursorRow;
    }

    /**
     * Sets up one takeback ply from Board2.nextMove: the piece on fromSquare is animated from
     * fromSquare to toSquare in board-relative pixels. It requests no scene; its callers queue
     * scene 55 or are already in it.
     */
    private void prepareUndoStep()
    {
        Board2.nextMove();
        movingPiece = Board2.fromSquare;
        moveFromPx = ((Board2.fromSquare & 0xf) - 3) * 26;
        moveFromPy = ((Board2.fromSquare >> 4) - 3) * 26;
        moveToPx = ((Board2.toSquare & 0xf) - 3) * 26;
        moveToPy = ((Board2.toSquare >> 4) - 3) * 26;
        animX = moveFromPx;
        animY = moveFromPy;
    }

    /**
     * Starts a marker or piece flight between two board-relative pixel points and queues scene 10.
     * kind is stored in moveKind, which finishAnimation reads at the end.
     */
    private void startMoveAnimation(int fromX, int fromY, int toX, int toY, int kind)
    {
        moveFromPx = fromX;
        moveFromPy = fromY;
        moveToPx = toX;
        moveToPy = toY;
        animX = moveFromPx;
        animY = moveFromPy;
        nextScene = 10;
        moveKind = kind;
    }

    // moves the animated marker 8 pixels towards its target
    private void stepAnimation()
    {
        // A flight whose start equals its end finishes at once.
        if (moveFromPx == moveToPx && moveFromPy == moveToPy)
        {
            finishAnimation();
            return;
        }
        // Straight vertical and horizontal flights move along one axis 8 pixels per step and
        // finish on reaching or passing the end point.
        if (moveFromPx == moveToPx && moveFromPy != moveToPy)
        {
            animY += moveFromPy < moveToPy ? 8 : -8;
            if (moveFromPy < moveToPy && animY >= moveToPy)
            {
                finishAnimation();
            }
            if (moveFromPy > moveToPy && animY <= moveToPy)
            {
                finishAnimation();
                return;
            }
        }
        else if (moveFromPy == moveToPy && moveFromPx != moveToPx)
        {
            animX += moveFromPx < moveToPx ? 8 : -8;
            if (moveFromPx < moveToPx && animX >= moveToPx)
            {
                finishAnimation();
            }
            if (moveFromPx > moveToPx && animX <= moveToPx)
            {
                finishAnimation();
                return;
            }
        }
        else if (moveFromPy != moveToPy && moveFromPx != moveToPx)
        {
            // Diagonal flights step x by 8 and derive y on the straight line. From (0, 0) to (52,
            // 26), x 8 gives y = 8 * 26 / 52 = 4, and x 56 passes 52 and finishes.
            animX += moveFromPx < moveToPx ? 8 : -8;
            animY = (animX - moveFromPx) * (moveToPy - moveFromPy) / (moveToPx - moveFromPx) + moveFromPy;
            if (moveFromPx < moveToPx && animX >= moveToPx)
            {
                finishAnimation();
            }
            if (moveFromPx > moveToPx && animX <= moveToPx)
            {
                finishAnimation();
            }
        }
    }

    /**
     * Ends the current flight, clears its fields and carries on according to moveKind. 0, 1, 4, 7
     * and 8 return to scene 16, 2 and 3 are the two halves of a computer move, 5 and 6 end a
     * versus move, and 9 runs the takeback.
     */
    private void finishAnimation()
    {
        movingPiece = 0;
        moveFromPx = 0;
        moveFromPy = 0;
        moveToPx = 0;
        moveToPy = 0;
        animX = 0;
        animY = 0;
        switch (moveKind)
        {
            case 0:
                nextScene = 16;
                return;
            case 1:
                nextScene = 16;
                return;
            case 2:
                // The marker has reached the computer's piece. The piece itself now flies from the
                // from square to the to square in scene 24 as kind 3, and the rings show the move.
                moveKind = 3;
                hintFromCol = Board2.moveFrom(gameEngine.engine.chosenMove) & 0xf;
                hintFromRow = Board2.moveFrom(gameEngine.engine.chosenMove) >> 4;
                hintToCol = Board2.moveTo(gameEngine.engine.chosenMove) & 0xf;
                hintToRow = Board2.moveTo(gameEngine.engine.chosenMove) >> 4;
                movingPiece = Board2.moveFrom(gameEngine.engine.chosenMove);
                moveFromPx = (hintFromCol - 3) * 26;
                moveFromPy = (hintFromRow - 3) * 26;
                moveToPx = (hintToCol - 3) * 26;
                moveToPy = (hintToRow - 3) * 26;
                animX = moveFromPx;
                animY = moveFromPy;
                nextScene = 24;
                return;
            case 3:
            {
                // The piece has arrived: the capture or quiet sound plays, the move is made on
                // Board2, and referee.tryMove then records it.
                if (Board2.cells[Board2.moveTo(gameEngine.engine.chosenMove)] > 0)
                {
                    ChessCanvas.playEffect(captureSound);
                    gameEngine.engine.referee.newGeneration();
                }
                else
                {
                    ChessCanvas.playEffect(invalidMoveSound);
                }
                int move = gameEngine.engine.chosenMove;
                int src = Board2.moveFrom(move);
                int tgt = Board2.moveTo(move);
                // The target value is read before makeMove overwrites it, for captureEffect.
                lastPieceType = Board2.cells[tgt];
                Board2.makeMove(Board2.cells[src], src, Board2.cells[tgt], tgt);
                if (!versusMode)
                {
                    setHighlight(1, captureEffect(1));
                    setHighlight(0, captureEffect(0));
                }
                gameEngine.engine.referee.tryMove(move);
                // Check applies scene 52 at once; otherwise the marker flies back to the
                // computer's portrait as kind 4.
                if (isInCheck())
                {
                    nextScene = 52;
                    applySceneChange();
                    break;
                }
                if (nextScene != 39 && nextScene != 52)
                {
                    startMoveAnimation((hintToCol - 3) * 26, (hintToRow - 3) * 26, 177, 12, 4);
                }
                return;
            }
            case 4:
                nextScene = 16;
                return;
            // startHintPlayback applies scene 40 at once, replacing the request for 16, and scene
            // 40's entry code puts the cursor back on its target cell.
            case 5:
            case 6:
                nextScene = 16;
                cursorCol = 0;
                cursorRow = 0;
                startHintPlayback();
                return;
            case 7:
            case 8:
                nextScene = 16;
                return;
            case 9:
                // undo: take back two plies, the second one animated as well
                if (undoStage == 0)
                {
                    // First ply: take it back and drop the matching replay entry. When moves
                    // remain, the next ply is animated; otherwise the takeback ends here.
                    gameEngine.engine.referee.takeBack();
                    replayQueue.undo();
                    undoStage++;
                    if (Board2.moveCount > 0)
                    {
                        moveKind = 9;
                        prepareUndoStep();
                        return;
                    }
                    endUndo();
                    return;
                }
                // Second ply: take it back and finish in scene 16.
                gameEngine.engine.referee.takeBack();
                endUndo();
                replayQueue.undo();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the takeback and animation state and queues scene 16.
     */
    private void endUndo()
    {
        undoStage = 0;
        movingPiece = 0;
        moveFromPx = 0;
        moveFromPy = 0;
        moveToPx = 0;
        moveToPy = 0;
        animX = 0;
        animY = 0;
        nextScene = 16;
    }

    /**
     * Starts an effect on a side's portrait with a countdown of twice its frame count. Effect 1
     * gives 14 and shows frames 6 down to 1. Effect 0 clears the effect but keeps the old
     * countdown.
     */
    private void setHighlight(int side, int effect)
    {
        if (side == 0)
        {
            highlightFrom = effect;
            if (effect != 0)
            {
                highlightFromTimer = effectFrames[effect] << 1;
            }
        }
        else
        {
            highlightTo = effect;
            if (effect != 0)
            {
                highlightToTimer = effectFrames[effect] << 1;
            }
        }
    }

    // portrait effect for each side after the last captured piece
    private int captureEffect(int side)
    {
        // Side 0 values: 10 to 15 give effect 1, 18 and 19 give effect 6, and 20 to 23 give effect
        // 2. Side 1 values: 10 and 11 give 6, 12 to 15 give 2, and 17 to 23 give 1. Anything else,
        // including 0 for no capture, gives 0.
        if (side == 0)
        {
            switch (lastPieceType)
            {
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return 1;
                case 18:
                case 19:
                    return 6;
                case 20:
                case 21:
                case 22:
                case 23:
                    return 2;
                default:
                    return 0;
            }
        }
        switch (lastPieceType)
        {
            case 10:
            case 11:
                return 6;
            case 12:
            case 13:
            case 14:
            case 15:
                return 2;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Applies scene 40 immediately rather than queuing it, then sets both portrait effects from
     * the last captured value.
     */
    private void startHintPlayback()
    {
        nextScene = 40;
        applySceneChange();
        setHighlight(0, captureEffect(0));
        setHighlight(1, captureEffect(1));
    }

    /**
     * Writes the flag at record byte 1 and progress[0] and progress[1] at 17 and 33. Free games
     * never write.
     */
    private void saveProgress()
    {
        if (freeGame)
        {
            return;
        } else{
            ChessCanvas.writeByte((byte)1, 1);
            ChessCanvas.writeByte((byte)progress[0], 17);
            ChessCanvas.writeByte((byte)progress[1], 33);
            ChessCanvas.saveRecord();
        }
    }

    /**
     * Draws s four times in edgeColor, one pixel off in each direction, then once in txtColor on
     * top; the graphics colour is left at txtColor.
     */
    private static void drawOutlinedString(Graphics g, String s, int x, int y, int txtColor, int edgeColor, int format)
    {
        g.setColor(edgeColor);
        g.drawString(s, x + 1, y, format);
        g.drawString(s, x - 1, y, format);
        g.drawString(s, x, y + 1, format);
        g.drawString(s, x, y - 1, format);
        g.setColor(txtColor);
        g.drawString(s, x, y, format);
    }

    // framed panel: corner and side sprites around a filled box
    private void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        // Corner sprite 14 and side sprite 15 sit 5 pixels outside the box. The right and bottom
        // pieces reuse the same images, drawn through ChessCanvas.drawSprite with transforms 1 to
        // 3.
        uiSprites.select(14);
        int cornerW = uiSprites.image.getWidth();
        int cornerH = uiSprites.image.getHeight();
        int top = y - 5;
        g.drawImage(uiSprites.image, x - 5, top, 20);
        ChessCanvas.drawSprite(uiSprites.image, x + w - cornerW + 5, top, 2);
        uiSprites.select(15);
        int sideW = uiSprites.image.getWidth();
        int sideH = uiSprites.image.getHeight();
        // Side pieces tile downward from below the top corners while a whole piece still fits
        // above the box bottom, and one more is placed flush with the bottom.
        for (int rowY = top + cornerH; rowY + sideH < y + h; rowY += sideH)
        {
            g.drawImage(uiSprites.image, x - 5, rowY, 20);
            ChessCanvas.drawSprite(uiSprites.image, x + w - sideW + 5, rowY, 2);
        }
        g.drawImage(uiSprites.image, x - 5, y + h - sideH, 20);
        ChessCanvas.drawSprite(uiSprites.image, x + w - sideW + 5, y + h - sideH, 2);
        uiSprites.select(14);
        ChessCanvas.drawSprite(uiSprites.image, x - 5, y + h - cornerH + 5, 1);
        ChessCanvas.drawSprite(uiSprites.image, x + w - cornerW + 5, y + h - cornerH + 5, 3);
        // The box is filled last, with a 1-pixel outer colour and a lighter inside, over any part
        // of the sprites that reaches into it.
        g.setColor(6117206);
        g.fillRect(x, y, w, h);
        g.setColor(15918543);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Records a bought item and carries out what it unlocks. readBytes(180, 0) counts all
     * purchases and readBytes(308, item) counts each item; these per-item counters are what the
     * menus test. Item 1 sets this level's hint bit in record 116, item 2 starts a takeback, item
     * 4 picks the deeper search and item 5 starts a free game. Item 3 only raises its counter,
     * which unlocks versus games.
     */
    public final void onPurchase(int item)
    {
        ChessCanvas.writeBytes(ChessCanvas.readBytes(180, 0) + 1, 180, 0);
        ChessCanvas.writeBytes(ChessCanvas.readBytes(308, item) + 1, 308, item);
        switch (item)
        {
            case 1:
                // The hint shows at once while the recorded line is being followed; otherwise
                // dialog 18 opens.
                ChessCanvas.writeBytes(ChessCanvas.readBytes(116, 0) | 1 << levelId, 116, 0);
                if (replayQueue.ready)
                {
                    hintVisible = true;
                    hintMove = replayQueue.current();
                    break;
                }
                dialogType = 18;
                nextScene = 23;
                break;
            case 2:
                nextScene = 55;
                selCol = 0;
                hintFromCol = 0;
                moveKind = 9;
                prepareUndoStep();
                break;
            case 4:
                weakerComputer = false;
                Board.searchDepth = 2;
                nextScene = 3;
                ChessCanvas.playEffect(backSound);
                break;
            case 5:
                freeGame = true;
                versusMode = false;
                ChessCanvas.stopMusic();
                stepCount = 0;
                opponentPortrait = ChessCanvas.randomRange(1, 27);
                bgIndex = 6;
                nextScene = 54;
                break;
            default:
                break;
        }
        ChessCanvas.saveRecord();
    }

    /**
     * Counts openings in record 244, opens overlay 0 and saves the record.
     */
    public static void openMainOverlay(int item)
    {
        ChessCanvas.writeBytes(ChessCanvas.readBytes(244, 0) + 1, 244, 0);
        Overlay.open(0);
        ChessCanvas.saveRecord();
    }
}
