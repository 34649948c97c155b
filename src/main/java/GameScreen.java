/*
 * Runs one dice game session on a 240 by 320 canvas. It loads texts and sprites, then drives a
 * numbered state machine through rolling, holding dice, picking a category, scoring, results and
 * the score sheet, and finally hands control to a GameMenuScreen. setActive(true) must run first:
 * it loads resources and calls setState(1), which either starts fresh or restores a saved game.
 * update runs timers for the roll animation, hint blinking and computer pacing, while the key
 * handlers move cursors and request state changes. drawScreen paints from the same shared fields
 * (rowState, dieKeep, selectedRow, the sheet cursor) that the input and hint methods write.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Resources are reached through Canvas2 helpers such as selectPack, getObjects, getPoint, setLabel
 * and repaintRegion. The Yahtzee2 statics hold the shared fonts, sounds, soft-key bounds and the
 * loading and busyShown flags used by the two-pass state change.
 */
public class GameScreen extends Canvas2
{

    // pip positions for each die value
    public static final int PIP_ORDER[][] =
    {
        { 3 },
        { 2, 4 },
        { 2, 4, 3 },
        { 6, 0, 4, 2 },
        { 6, 3, 4, 2, 0 },
        { 6, 0, 4, 2, 1, 5 }
    };
    /**
     * Indexed by pip slot, this gives the sprite frame drawDie draws for that slot. Slots 0 and 4
     * use frame 0, slots 1, 3 and 5 use frame 1, and slots 2 and 6 use frame 2.
     */
    public static final int PIP_ROWS[] =
    {
        0, 1, 2, 1, 0, 1, 2
    };
    /**
     * This is the shared game model. setActive(false) clears it together with every loaded
     * resource.
     */
    public GameState game;

    /**
     * choosingDie and categoryFocus are set as opposites wherever focus moves between the dice row
     * and the category rows. drawScreen uses them to decide between the hold cursor, the category
     * arrow and the hint line.
     */
    public boolean choosingDie = false;          // true while the die row has focus
    public int selectedDie = 0;   // 0 - 4
    public boolean categoryFocus = false;          // category highlighted if true
    /**
     * selectedRow is the rowState index of the category under the play cursor, so the category
     * number is selectedRow + 1. Row 16 is the category 17 entry.
     */
    public int selectedRow = 0;   // 0 - 16
    /**
     * Highest potentialScore seen so far in one computeHints pass. A greater value clears the
     * earlier hints and a tie adds another hinted row.
     */
    public int bestValue = 0;
    /**
     * Set by computeHints when some open row would score more than 0. resetRoll and commitRow
     * clear it. While it is set, holding every die or moving focus to the categories can jump the
     * cursor to pendingRow.
     */
    public boolean pendingScore = false;
    /**
     * The next value flipRows writes into the hinted rows: true writes 2 and false writes 0.
     * flipRows inverts it after each pass, which makes the hinted rows blink.
     */
    public boolean flipFlag;
    /**
     * refreshRows sets these three flags from the dice and category 17. bonusMode and jokerMode
     * change what potentialScore returns, and navEnabled false pins the cursor to the row matching
     * getFiveOfAKindFace. commitRow resets all three after a category is scored.
     */
    public boolean bonusMode = false;
    public boolean jokerMode = false;
    public boolean navEnabled = true;

    /**
     * Each Object array below is a sprite set, font or layout fetched in setActive after
     * selectPack((short) 30). holdMarkers is drawn with dieKeep as its frame, so 0 means free and
     * 1 means held.
     */
    public Object holdMarkers[];

    public Object holdCursor[];
    public Object arrowSprite[];
    public Object fiveKindFrames[];
    public Object categoryFrames[];

    public Object iconPips[];
    public Object diceFramesA[];

    public Object dicePipsA[];
    public Object diceFramesB[];

    public Object dicePipsB[];
    public Object diceFramesC[];

    public Object dicePipsC[];
    public Object lowerIcons[];
    /**
     * rollDiceA is used for a tumbling die during its first steps, and rollDiceB is used once
     * rollDieStep passes 4.
     */
    public Object rollDiceA[];

    public Object rollDiceB[];
    public Object rollBanner[];

    public Object sheetLayout[];
    public Object scoreFont[];

    public Object labelFont[];

    /**
     * cellSpritesA, B and C are the icons of sheet columns 0 to 2. filledA, B and C replace them
     * for cells that already hold a score.
     */
    public Object cellSpritesA[];

    public Object cellSpritesB[];

    public Object cellSpritesC[];

    public Object filledA[];

    public Object filledB[];

    public Object filledC[];

    // 1 init, 2 roll, 3 play, 4 score, 5 results, 6 score sheet, 7 menu, 8 final menu
    public int state = 0;
    /**
     * The state before the latest setState call. State 7 stores it in game.phase so that a
     * restored game comes back to the screen that opened the menu.
     */
    public int prevState = 0;
    public int rowState[] = new int[17];  // -1 unused, 0 open, 1 scored, 2 highlighted
    /**
     * rowLocked marks the rows flipRows may blink: 1 means hinted. clearHints sets every entry to
     * -1. Java starts the array at 0, so all rows count as hinted for flipRows until clearHints
     * first runs.
     */
    public int rowLocked[] = new int[17];   // -1 when the row is not hinted

    /**
     * Holds a 1-based category number, with 0 meaning none. Callers turn it into a row with
     * focusRow - 1, except that 0 stays 0, so an empty hint puts the cursor on row 0.
     */
    public int focusRow = 0;
    /**
     * The 1-based category of the last best-scoring hint found by computeHints, or 0 when no open
     * row scores.
     */
    public int pendingRow = 0;
    /**
     * Three navigation groups of six row indices; rows are category number minus 1. The last group
     * repeats 16 so every group has length 6 and subIndex stays in range when moving between
     * groups. Rows 12 to 15 are set to -1 unless gameType is 2.
     */
    public static final int CATEGORY_ROWS[][] =
    {
        {
            0, 1, 2, 3, 4, 5
        },
        {
            6, 7, 8, 9, 10, 11
        },
        {
            12, 13, 14, 15, 16, 16
        }
    };
    public int subIndex = 0;  // [0-5] current subgroup index
    public int groupIndex = 0;  // [0-2] current column
    /**
     * One entry per die, 0 or 1, kept in step with game.getDice().kept. It selects the hold marker
     * frame and the die frame in drawDie. Rolls, scoring and the third roll clear it.
     */
    public int dieKeep[] = new int[5];
    /**
     * Hold markers and digit labels are drawn only for dice whose flag is true. Only a human turn
     * with rolls left sets them, and resetRoll clears them before each roll.
     */
    public boolean dieRevealed[] = new boolean[5];
    /**
     * Dice are drawn only while this is true. resetRoll hides every die that is not held, and
     * state 3 shows all five again once the roll is over.
     */
    public boolean dieVisible[] = new boolean[5];
    /**
     * The repaint rectangle used by the roll animation timers, built in state 1 from rect 0 and
     * the status tile.
     */
    public int rollArea[];
    public boolean rolling = false;
    public boolean rollSoundPlayed = false;
    /**
     * rollStart is when the current roll began, and elapsed is measured from it. rollStep and
     * animStep gate the 90 ms banner step and the 60 ms die step, and pauseStart gates the 1000 ms
     * computer delay.
     */
    public long rollStart;// animation timer
    public long rollStep = 0;
    public long animStep = 0;
    public long pauseStart = 0;
    public long blinkTime = 0; // blink hint text
    /**
     * Set when the computer's roll is skipped. The next delay tick in update then rolls without
     * animation until a category is picked, and state 3 clears it once a pick exists.
     */
    public boolean skipRequested = false;
    public long elapsed = 0;
    public long rowFlashTime = 0;// row blink
    public int bannerBaseY = 0;
    public int bannerStartOffset = 0;
    /**
     * bannerX is the roll banner's left edge. It starts at 240 (off screen) and is moved left by
     * the 90 ms step in update.
     */
    public int bannerX = 240;
    /**
     * Set again in setActive and resetRoll after the roll points are loaded.
     */
    public int bannerY = bannerBaseY;
    /**
     * Distance the banner covers in one 2100 ms roll. With bannerStartOffset 0 this is 340, which
     * takes x from 240 to -100.
     */
    public int bannerTravel = 240 + bannerStartOffset + 100;
    /**
     * Animation state per die. rollDieStep counts steps (0 means not started), diceAnimOn says
     * whether to draw the die, diceAnimPos is its x and y, rollDieSprites is its sprite set, and
     * diceAnimFrame is its current frame.
     */
    public int rollDieStep[] = new int[5];
    public boolean diceAnimOn[] = new boolean[5];
    public int diceAnimPos[][] = new int[5][2];
    public Object rollDieSprites[][] = new Object[5][1];
    public int diceAnimFrame[] = new int[5];
    /**
     * Screen x of each of the five dice. A die starts tumbling once the banner's x + 72 has passed
     * left of its entry.
     */
    public static final int DIE_TARGET_X[] =
    {
        7, 52, 98, 144, 189
    };

    public int paintPage = 0;
    /**
     * Pages produced by Canvas2.wrapText for the result text. Each element is a Vector of lines,
     * and only page paintPage (always 0 here) is drawn.
     */
    public Vector pageData = new Vector();
    /**
     * Both option flags are read once, when the screen object is built, so a later option change
     * does not reach an open game.
     */
    public boolean rollAnimation = Yahtzee2.optionFlags[2];
    public boolean showHints = Yahtzee2.optionFlags[4];
    /**
     * True once state 5 has run. State 6 then shows the final sheet and its left key goes to state
     * 8. It is also stored in game.resultsShown on save.
     */
    public boolean resultsShown = false;

    public String playerText, rollText, bonusText;
    public String sheetTexts[];
    public String categoryNames[];

    /**
     * Five messages, picked by score band in the single-player result text. keyLabels provides
     * soft-key texts at indices 0 to 6, and index 1 also serves as scoreLabel.
     */
    public String resultMsg[];
    public String pointsText;
    public String keyLabels[];

    public String yourScoreText;
    public String scoreLabel;
    public String tieText;
    public String jokerText;
    public String resultPlayerText;
    public String winsText;
    public String hintTexts[];

    /**
     * Selects hintTexts[0] or [1] for the blinking status line. update toggles it every 3000 ms.
     */
    public int hintIndex = 0;
    /**
     * The right-aligned caption of the score sheet: sheetTexts[0] during play and sheetTexts[1]
     * after the results.
     */
    public String statusMsg;
    /**
     * Score sheet layout, indexed [sheetColumn][sheetRow]. Column 0 has a seventh entry so the
     * cursor can stand on the upper bonus line. That entry is never drawn as a row, and the soft
     * label check leaves it out. Column 2 only has four rows, and the cursor bounds keep sheetRow
     * below 4 there.
     */
    public static final int CAT_GRID[][] =
    {
        {
            0, 1, 2, 3, 4, 5, 0
        },
        {
            6, 7, 8, 9, 10, 11, 16
        },
        {
            12, 13, 14, 15
        }
    };
    /**
     * Origin point of each score sheet column, loaded together with rowHeight, valueX and iconX
     * each time state 6 starts. Cell positions are the origin plus valueX or iconX, and ixRow *
     * rowHeight.
     */
    public int columnOrigin[][] = new int[3][2];
    public int highlightSize[];
    public int rowHeight = 0;
    public int bonusLabelX = 0;
    public int valueX[] = new int[3];
    public int iconX[] = new int[3];
    /**
     * On the score sheet, focus is on either the cells or the player box. The player box is only
     * offered with more than one player. Both can be false, for example right after results.
     */
    public boolean cellFocus = false;
    public boolean playerFocus = true;
    /**
     * Timestamp for the 500 ms hint blink on the score sheet, restarted when state 6 opens with
     * hints on.
     */
    public long autoViewTimer = 0;
    public int boxRect[] = new int[4];// player label box on the score sheet

    public int sheetColumn = 0;  // column of the cursor in the score sheet
    public int sheetRow = 0;  // row of the cursor in the score sheet
    /**
     * Index of the player whose sheet is displayed. The player arrows change it, and only the
     * current player's sheet can be scored.
     */
    public int shownPlayer;
    /**
     * Filled by buildResultText with the 1-based numbers of the human seats in rank order and
     * their totals, which are passed to the results menu.
     */
    public int sortedIndex[];
    public int sortedScores[];

    /**
     * Repaint area for most changes: the full 240 width and everything above the soft-key strip.
     */
    public int region[];
    public int msgRect[] = new int[4];
    /**
     * A scratch rectangle. setActive loads rect 23 into it to work out statusY, and drawScreen
     * overwrites it with each rect it fills.
     */
    public int tile[];
    public int statusY; // y of the status line
    /**
     * Point ids at which the five dice are drawn. UPPER_CELL_POINTS gives the six upper category
     * icons, and HOLD_POINTS gives the hold markers under the dice.
     */
    public static short DIE_POINTS[] =
    {
        5, 6, 7, 8, 9
    };
    public static short UPPER_CELL_POINTS[] =
    {
        31, 32, 33, 34, 35, 36
    };
    public static short HOLD_POINTS[] =
    {
        18, 19, 20, 21, 22
    };
    /**
     * Set when state 8 leaves for the results menu. It makes handleStateChange(3) build the
     * results menu instead of the game menu.
     */
    public boolean viewOnly = false;

    /**
     * A round is advanced as soon as the screen is built, before setActive loads anything.
     */
    public GameScreen(GameState game)
    {
        this.game = game;
        this.game.setupGame();
    }

    /**
     * With true, loads all screen resources, places the text areas and soft-key labels, and enters
     * state 1. With false, blanks both soft labels, drops every text, sprite and array the screen
     * holds and frees pack 30.
     */
    public void setActive(boolean flag)
    {
        if (flag)
        {

            Yahtzee2.loadTexts(Yahtzee2.TEXT_GAME);
            // The strings come from the TEXT_GAME bundle, which is released again before the
            // sprite bundles are selected.
            selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_GAME]);
            playerText = getText((short) 0);
            rollText = getText((short) 1);
            bonusText = getText((short) 12);
            sheetTexts = (String[]) getValue((short) 13);
            categoryNames = (String[]) getValue((short) 10);
            resultMsg = (String[]) getValue((short) 9);
            keyLabels = (String[]) getValue((short) 8);
            hintTexts = (String[]) getValue((short) 7);
            yourScoreText = getText((short) 3) + "\n";
            pointsText = getText((short) 4);
            // The score soft-key text is reused as the heading of the ranking in the multi-player
            // result text.
            scoreLabel = keyLabels[1];
            tieText = getText((short) 5);
            resultPlayerText = getText((short) 6);
            winsText = getText((short) 2);
            jokerText = getText((short) 11);
            Yahtzee2.releaseTexts(Yahtzee2.TEXT_GAME);
            selectPack((short) 0);
            Yahtzee2.leftArrow = getObjects((short) 15);
            Yahtzee2.rightArrow = getObjects((short) 16);
            // msgRect is the results text box: x 3, width 240 - 6, top from value 6, and bottom
            // one and a half soft-key heights above the screen edge. For example, a top of 40 and
            // a strip height of 20 give height 320 - 40 - 30 = 250.
            msgRect[0] = 3;
            msgRect[1] = ((Integer) getValue((short) 6)).intValue();
            msgRect[2] = 240 - msgRect[0] * 2;
            msgRect[3] = 320 - msgRect[1] - (Yahtzee2.leftBounds[3] + Yahtzee2.leftBounds[3] / 2);
            // Measured on the player label with the number 4 appended, so the box stays the same
            // width whichever player is shown.
            int labelWidth = Canvas2.textWidth(Yahtzee2.textFont, playerText + " " + 4);
            // The player box is centered around the label plus 12 pixels and widened by
            // selectionArrowSize[0] on each side. For example, a label width of 60 with a size of
            // 10 gives x 74 and width 92.
            boxRect[0] = (240 - labelWidth - 12) / 2 - Yahtzee2.selectionArrowSize[0];
            boxRect[1] = ((Integer) getValue((short) 6)).intValue();
            boxRect[2] = (240 + labelWidth + 12) / 2 - boxRect[0] + Yahtzee2.selectionArrowSize[0];
            boxRect[3] = 18;
            // The two arrow sprites sit 1 pixel inside the player box: the left one at its left
            // edge, the right one selectionArrowSize[0] in from its right edge.
            Yahtzee2.arrowPositions[0][0] = boxRect[0] + 1;
            Yahtzee2.arrowPositions[0][1] = boxRect[1] + 1;
            Yahtzee2.arrowPositions[1][0] = (boxRect[0] + boxRect[2]) - Yahtzee2.selectionArrowSize[0] - 1;
            Yahtzee2.arrowPositions[1][1] = boxRect[1] + 1;
            // Pack 30 must be loaded before it is selected. Every getObjects, getFont and
            // getLayout call that follows reads from it until freeResource in the false branch.
            loadResource((short) 30, new short[] {0});
            selectPack((short) 30);
            holdMarkers = getObjects((short) 61);
            holdCursor = getObjects((short) 59);
            arrowSprite = getObjects((short) 60);
            categoryFrames = getObjects((short) 65);
            diceFramesA = getObjects((short) 66);
            iconPips = getObjects((short) 63);
            dicePipsA = getObjects((short) 64);
            diceFramesB = getObjects((short) 69);
            dicePipsB = getObjects((short) 71);
            diceFramesC = getObjects((short) 70);
            dicePipsC = getObjects((short) 72);
            lowerIcons = getObjects((short) 67);
            fiveKindFrames = getObjects((short) 62);
            rollBanner = getObjects((short) 76);
            rollDiceA = getObjects((short) 77);
            rollDiceB = getObjects((short) 78);
            // The roll layout comes from point 79; bannerY and bannerTravel are recomputed from it
            // here.
            bannerBaseY = getPoint((short) 79)[0];
            bannerStartOffset = getPoint((short) 79)[1];
            bannerY = bannerBaseY;
            bannerTravel = 240 + bannerStartOffset + 100;
            scoreFont = getFont((short) 98);
            labelFont = getFont((short) 97);
            cellSpritesA = getObjects((short) 99);
            filledA = getObjects((short) 101);
            cellSpritesB = getObjects((short) 100);
            filledB = getObjects((short) 102);
            filledC = getObjects((short) 103);
            sheetLayout = getLayout((short) 104, (short) 81);
            cellSpritesC = getObjects((short) 68);
            // region spans the screen above the soft-key strip. Play-time repaints use it so the
            // soft keys are not redrawn.
            region = new int[4];
            region[0] = 0;
            region[1] = 0;
            region[2] = 240;
            region[3] = 320 - Yahtzee2.leftBounds[3];
            tile = getRect((short) 23);
            // Centers one text line vertically in tile rect 23. For example, a rect at y 280 with
            // height 24 and a line height of 14 gives statusY 285.
            statusY = tile[1] + (tile[3] - Yahtzee2.lineHeight) / 2;
            setLabel(0, keyLabels[0], Yahtzee2.leftBounds, 5);
            setLabel(1, keyLabels[2], Yahtzee2.rightBounds, 5);
            // State 1 builds the players and chooses between a new game and a restored one. It
            // needs tile and the texts loaded above.
            setState(1);
        } else
        {
            setLabel(0, "", Yahtzee2.leftBounds, 5);
            setLabel(1, "", Yahtzee2.rightBounds, 5);
            game = null;
            Yahtzee2.leftArrow = null;
            Yahtzee2.rightArrow = null;
            // Clears the loading flag, so a half-finished two-pass state change does not carry
            // over to the next screen.
            Yahtzee2.loading = false;
            playerText = null;
            rollText = null;
            bonusText = null;
            sheetTexts = null;
            categoryNames = null;
            resultMsg = null;
            keyLabels = null;
            hintTexts = null;
            yourScoreText = null;
            pointsText = null;
            scoreLabel = null;
            tieText = null;
            resultPlayerText = null;
            winsText = null;
            sortedIndex = null;
            sortedScores = null;
            holdMarkers = null;
            holdCursor = null;
            arrowSprite = null;
            categoryFrames = null;
            diceFramesA = null;
            iconPips = null;
            dicePipsA = null;
            diceFramesB = null;
            dicePipsB = null;
            diceFramesC = null;
            dicePipsC = null;
            cellSpritesC = null;
            filledC = null;
            fiveKindFrames = null;
            rollBanner = null;
            rollDiceA = null;
            rollDiceB = null;
            rollDieStep = null;
            diceAnimOn = null;
            diceAnimPos = null;
            rollDieSprites = null;
            diceAnimFrame = null;
            scoreFont = null;
            labelFont = null;
            cellSpritesB = null;
            filledB = null;
            cellSpritesA = null;
            filledA = null;
            sheetLayout = null;
            highlightSize = null;
            columnOrigin = null;
            statusMsg = null;
            boxRect = null;
            rollArea = null;
            dieRevealed = null;
            dieVisible = null;
            rowState = null;
            rowLocked = null;
            lowerIcons = null;
            region = null;
            tile = null;
            pageData = null;
            msgRect = null;
            // Releases pack 30 only after every reference into it has been cleared above.
            freeResource((short) 30);
        }
    }

    /**
     * States 5 to 8 take two passes. The first call records the state, sets the loading flag and
     * returns. paint then draws only the busy mark and raises busyShown. On the next update this
     * method is called again: it clears loading and runs the case for the stored state.
     * While loading, the argument is ignored and the stored state runs.
     */
    public void setState(int newState)
    {
        if (!Yahtzee2.loading)
        {
            // prevState is recorded before state changes, so state 7 can save the state that was
            // active when the menu was opened.
            prevState = state;
            state = newState;

            if (newState == 7 || newState == 6 || newState == 8 || newState == 5)
            {
                Yahtzee2.loading = true;
                Canvas2.repaintArea(Yahtzee2.busyPosition[0], Yahtzee2.busyPosition[1],
                        24, 24);
                return;
            }
        } else if (Yahtzee2.busyShown)
        {
            Yahtzee2.loading = false;
            Yahtzee2.busyShown = false;
        }
        // Drops keys queued during the previous state so they are not handled in the new one.
        Canvas2.midlet.clearKeyQueue();
        // The switch reads state, not newState, so on the second pass of a loading state it runs
        // the state stored by the first pass.
        switch (state)
        {
            case 1:
                // rollArea is only filled with rollAnimation on, and rolling is only set with
                // rollAnimation on, so it is set whenever it is repainted.
                if (rollAnimation)
                {
                    // Rect 0 is moved to the screen origin, set to the status tile width, and its
                    // height is extended by the tile height.
                    rollArea = Canvas2.getRect((short) 0);
                    rollArea[0] = 0;
                    rollArea[1] = 0;
                    rollArea[2] = tile[2];
                    rollArea[3] += tile[3];
                }

                // New Player2 objects are built for every seat in both paths. The game always
                // begins with player 0 and no rolls taken.
                game.players = new Player2[game.playerCount];
                for (int ixPlayer = 0; ixPlayer < game.playerCount; ixPlayer++)
                {
                    game.players[ixPlayer] = new Player2(game.gameType, ixPlayer);
                }
                game.rollNumber = 0;
                game.currentPlayer = game.players[0];
                game.dice.reset();
                if (!game.resumeSaved) // start new game
                {
                    // Rows 12 to 15 exist only when gameType is 2. They are disabled before any
                    // loop that skips rows at -1.
                    if (game.gameType != 2)
                    {
                        rowState[12] = -1;
                        rowState[13] = -1;
                        rowState[14] = -1;
                        rowState[15] = -1;
                    }
                    state = 2;
                } else
                {
                    game.loadState();
                    state = game.phase;
                    resultsShown = game.resultsShown;
                    // A game saved in the rolling state resumes in state 3 with the dice as
                    // stored, so no new roll is made.
                    if (state == 2)
                    {
                        state = 3;
                    }
                    for (int ixDie = 0; ixDie < 5; ixDie++)
                    {
                        dieKeep[ixDie] = game.getDice().kept[ixDie] ? 1 : 0;
                    }
                    // disable bonus rows for the basic set
                    if (game.gameType != 2)
                    {
                        rowState[12] = -1;
                        rowState[13] = -1;
                        rowState[14] = -1;
                        rowState[15] = -1;
                    }
                    // Rebuilds the row marks from the restored sheet. Rows already at -1 stay
                    // disabled; every other row becomes 1 if scored and 0 if open.
                    for (int ixCat = 1; ixCat <= 17; ixCat++)
                    {
                        if (rowState[ixCat - 1] != -1)
                        {
                            if (game.getScoreSheet().isScored(ixCat))
                            {
                                rowState[ixCat - 1] = 1;
                            } else
                            {
                                rowState[ixCat - 1] = 0;
                            }
                        }
                    }

                    refreshRows();
                    clearHints();
                    clearHighlights();
                    if (showHints && !game.isComputerTurn())
                    {
                        computeHints();
                    } else if (game.isComputerTurn())
                    {
                        game.pickedCategory = game.history.pickCategory();
                    }
                }
                // Re-enters setState with the chosen state, so a new game rolls at once. A
                // restored state 5 to 8 starts its two-pass loading here.
                setState(state);
                return;
            case 2:
                // A new roll is made only while fewer than three rolls have been taken. resetRoll
                // itself returns at once if an animation is running.
                if (game.getRollNumber() < 3)
                {
                    resetRoll();
                }
                // With rollAnimation off there is no roll animation, and play moves straight to
                // state 3.
                if (rollAnimation)
                {
                    rolling = true;
                    try
                    {
                        // Blocks the calling thread for 600 ms before the animation clock starts.
                        Thread.sleep(600L);
                    } catch (Exception e)
                    {
                    }
                    rollStart = Canvas2.midlet.getElapsedTime();
                    elapsed = 0;
                    categoryFocus = false;
                    if (game.isComputerTurn())
                    {
                        // During a computer roll the left key shows keyLabels[3] and can skip the
                        // roll. During a human roll the left label is blank.
                        setLabel(0, keyLabels[3], Yahtzee2.leftBounds, 5);
                    } else
                    {
                        setLabel(0, "", Yahtzee2.leftBounds, 1);
                    }
                    setLabel(1, keyLabels[2], Yahtzee2.rightBounds, 5);
                    return;
                }
                setState(3);
                return;

            case 3:
                // While animating, state 3 waits. update calls setState(3) again once the 2100 ms
                // roll ends.
                if (rolling)
                {
                    return;
                }
                for (int ixDie = 0; ixDie < 5; ixDie++)
                {
                    dieVisible[ixDie] = true;
                }
                // After the third roll no dice can be held, so holds are cleared and focus moves
                // to the categories, on the hinted row if there is one.
                if (game.getRollNumber() >= 3)
                {
                    choosingDie = false;
                    categoryFocus = true;
                    selectedDie = 0;
                    dieKeep[0] = 0;
                    dieKeep[1] = 0;
                    dieKeep[2] = 0;
                    dieKeep[3] = 0;
                    dieKeep[4] = 0;
                    if (!game.isComputerTurn() && showHints)
                    {
                        computeHints();
                    }
                    selectedRow = (focusRow > 0) ? (focusRow - 1) : focusRow;
                    setCursor(selectedRow);
                } else
                {
                    choosingDie = true;
                    categoryFocus = false;
                }
                if (!game.isComputerTurn())
                {
                    if (game.getRollNumber() < 3)
                    {
                        for (int ixDie = 0; ixDie < dieRevealed.length; ixDie++)
                        {
                            dieRevealed[ixDie] = true;
                        }
                    }
                    if (choosingDie)
                    {
                        setLabel(0, keyLabels[0], Yahtzee2.leftBounds, 5);
                    } else if (game.getScoreSheet().categoryScore(selectedRow + 1) == -1)
                    {
                        setLabel(0, keyLabels[1], Yahtzee2.leftBounds, 5);
                    } else
                    {
                        setLabel(0, "", Yahtzee2.leftBounds, 1);
                    }
                } else
                {
                    if (!skipRequested && !rollAnimation)
                    {
                        game.pickedCategory = game.history.pickCategory();
                        for (int ixDie = 0; ixDie < 5; ixDie++)
                        {

                            dieKeep[ixDie] = 0;
                            if (game.getDice().kept[ixDie])
                            {
                                dieKeep[ixDie] = 1;
                            }
                        }
                        // computerWaiting with pauseStart set starts the 1000 ms delay in update,
                        // after which the computer rolls again or picks.
                        game.computerWaiting = true;
                        pauseStart = Canvas2.midlet.getElapsedTime();
                    } else if (!skipRequested && rollAnimation)
                    {
                        game.computerWaiting = true;
                        pauseStart = Canvas2.midlet.getElapsedTime();
                    }
                    // A non-zero getPickedCategory is the category the pick chose; the cursor is
                    // placed on it.
                    if (game.getPickedCategory() != 0)
                    {
                        choosingDie = false;
                        categoryFocus = true;
                        game.computerWaiting = false;
                        skipRequested = false;
                        dieKeep[0] = 0;
                        dieKeep[1] = 0;
                        dieKeep[2] = 0;
                        dieKeep[3] = 0;
                        dieKeep[4] = 0;
                        selectedRow = game.getPickedCategory() - 1;
                        // Once the computer has a pick, the holds are cleared, the cursor moves to
                        // that row, and the left key (keyLabels[4]) confirms it through state 4.
                        Yahtzee2.playEffect(Yahtzee2.scoreSound, 1);
                    }
                    if (game.getPickedCategory() == 0)
                    {
                        setLabel(0, keyLabels[3], Yahtzee2.leftBounds, 5);
                    } else
                    {
                        setLabel(0, keyLabels[4], Yahtzee2.leftBounds, 5);
                    }
                }
                setLabel(1, keyLabels[2], Yahtzee2.rightBounds, 5);
                if (!game.isComputerTurn() && showHints)
                {
                    computeHints();
                } else
                {
                    clearHighlights();
                }

                break;
            case 4:
                // Records the selected row for the current player before the turn passes to the
                // next player.
                commitRow();
                // last player done and bonus rows left: game over
                if (game.currentPlayer.index() == game.playerCount - 1 && game.currentPlayer.getScoreSheet().isFull(game.gameType))
                {
                    setState(5);
                    return;
                }
                // end of round
                if (game.currentPlayer.index() == game.playerCount - 1)
                {
                    // roundOver marks a completed round. It is consumed below to call nextRound for
                    // the player who starts the next round.
                    game.roundOver = true;
                }
                // advance player
                game.currentPlayer = game.players[(game.getCurrentPlayer().index() + 1) % game.playerCount];
                if (game.currentPlayer.index() > game.players[game.playerCount - 1].index())
                {
                    game.currentPlayer = game.players[0];
                }
                // The last computerCount seats are run from timers rather than keys. For example,
                // with playerCount 4 and computerCount 2, indices 2 and 3 give 3 > 2 and 4 > 2, so
                // computerTurn is set.
                if (game.getCurrentPlayer().index() + 1 > game.playerCount - game.computerCount)
                {
                    game.computerTurn = true;
                } else
                {
                    game.computerTurn = false;
                }
                game.rollNumber = 0;
                if (game.roundOver)
                {
                    // After a full round, nextRound gets the index of the player now to move,
                    // which is 0 after the wrap.
                    game.dice.nextRound(game.currentPlayer.index());
                    game.roundOver = false;
                }
                game.dice.reset();
                dieKeep[0] = 0;
                dieKeep[1] = 0;
                dieKeep[2] = 0;
                dieKeep[3] = 0;
                dieKeep[4] = 0;
                // Rebuilds the row marks from game.getScoreSheet() after the player change, so the
                // marks match the sheet of the player about to roll.
                for (int ixCat = 1; ixCat <= 17; ixCat++)
                {
                    if (rowState[ixCat - 1] != -1)
                    {
                        rowState[ixCat - 1] = game.getScoreSheet().isScored(ixCat) ? 1 : 0;
                    }
                }
                setState(2);
                break;

            case 5:
                // Stores the results phase in game.phase and game.resultsShown, so a later save
                // can resume there.
                game.phase = state;
                game.resultsShown = resultsShown;
                try
                {
                    // Blocks the calling thread for 400 ms before the results are shown.
                    Thread.sleep(400L);
                } catch (Exception e)
                {
                }
                // Centers an image of width bannerSize[0] on the 240-pixel-wide screen.
                Yahtzee2.bannerPosition[0] = (240 - Yahtzee2.bannerSize[0]) / 2;
                Yahtzee2.bannerPosition[1] = 0;
                ((Yahtzee2) Canvas2.midlet).vibrate(true, true);
                Yahtzee2.playMusic(Yahtzee2.resultsMusic, 1);
                setLabel(0, keyLabels[4], Yahtzee2.leftBounds, 5);
                setLabel(1, "", Yahtzee2.rightBounds, 1);

                // From here on, resultsShown means the results were shown; state 6 then opens the
                // final sheet instead of the play sheet.
                resultsShown = true;
                // buildResultText also fills sortedIndex and sortedScores for the results menu
                // reached through states 6 and 8.
                String resultText = buildResultText();
                paintPage = 0;
                pageData = Canvas2.wrapText(resultText, msgRect, Yahtzee2.textFont, true);
                // Vertically centers page 0 inside msgRect. For example, with height 250, line
                // height 14 and 5 lines, the top moves down by (250 - 70) / 2 = 90.
                msgRect[1] = msgRect[1] + (msgRect[3] - Yahtzee2.lineHeight * ((Vector) pageData.elementAt(paintPage)).size()) / 2;
                break;
            case 6:
                // score sheet view
                Yahtzee2.arrowFrames[0] = 0;
                Yahtzee2.arrowFrames[1] = 0;
                // The sheet layout values are read from the selected pack each time the sheet
                // opens, not once in setActive.
                highlightSize = Canvas2.getPoint((short) 96);
                rowHeight = ((Integer) getValue((short) 90)).intValue();
                columnOrigin[0] = Canvas2.getPoint((short) 88);
                columnOrigin[1] = Canvas2.getPoint((short) 89);
                columnOrigin[2] = Canvas2.getPoint((short) 73);
                bonusLabelX = ((Integer) getValue((short) 91)).intValue();
                valueX[0] = ((Integer) getValue((short) 92)).intValue();
                iconX[0] = ((Integer) getValue((short) 93)).intValue();
                valueX[1] = ((Integer) getValue((short) 94)).intValue();
                iconX[1] = ((Integer) getValue((short) 95)).intValue();
                valueX[2] = ((Integer) getValue((short) 74)).intValue();
                iconX[2] = ((Integer) getValue((short) 75)).intValue();
                shownPlayer = game.getCurrentPlayer().index();
                playerFocus = false;
                cellFocus = false;
                if (game.playerCount > 1)
                {
                    playerFocus = true;
                }
                // After the results, the sheet is saved and opens on the top-ranked human seat:
                // sortedIndex holds 1-based numbers, hence the minus 1.
                if (resultsShown)
                {
                    game.phase = state;
                    game.resultsShown = resultsShown;
                    saveGame();
                    buildResultText();
                    shownPlayer = sortedIndex[0] - 1;
                    statusMsg = sheetTexts[1];
                    setLabel(0, keyLabels[6], Yahtzee2.leftBounds, 5);
                    setLabel(1, "", Yahtzee2.rightBounds, 1);
                    break;
                }
                statusMsg = sheetTexts[0];
                if (showHints)
                {
                    autoViewTimer = Canvas2.midlet.getElapsedTime();
                }
                // With one player there is no player box, so focus starts on the cells.
                if (game.playerCount < 2)
                {
                    cellFocus = true;
                    playerFocus = false;
                }
                // The cell cursor starts on the hinted row. With no hint, focusRow 0 gives row 0.
                int cursorRow = (focusRow > 0) ? (focusRow - 1) : focusRow;
                setCursor(cursorRow);
                if (game.getScoreSheet().categoryScore(cursorRow + 1) == -1 && cellFocus)
                {
                    setLabel(0, keyLabels[1], Yahtzee2.leftBounds, 5);
                } else
                {
                    setLabel(0, "", Yahtzee2.leftBounds, 1);
                }
                setLabel(1, keyLabels[5], Yahtzee2.rightBounds, 5);
                break;
            case 7:
                // Saves with game.phase set to the state the menu was opened from, then swaps the
                // board. Control does not come back to this screen.
                game.phase = prevState;
                game.resultsShown = resultsShown;
                saveGame();
                GameMidlet.setScreenReady(false);
                ((Yahtzee2) Canvas2.midlet).setBoard(new GameMenuScreen(game));
                return;
            case 8:
                // Clears the saved-game flag for this store id before leaving for the results
                // menu.
                setGameSaved(false);
                GameMidlet.setScreenReady(false);
                // Marks this screen as view-only, so handleStateChange(3) builds the results menu.
                viewOnly = true;
                ((Yahtzee2) Canvas2.midlet).setBoard(new GameMenuScreen(game.gameType, sortedIndex, sortedScores));
                return;
            default:
                break;
        }
        Canvas2.repaintRegion(region);


    }

    // prepares a new roll
    public void resetRoll()
    {
        // Returning during an animation keeps a second call from rerolling the dice or restarting
        // the frames mid-roll.
        if (rolling)
        {
            return;
        }
        for (int ixDie = 0; ixDie < 5; ixDie++)
        {
            rollDieStep[ixDie] = 0;
            diceAnimOn[ixDie] = false;
            diceAnimPos[ixDie][0] = 0;
            diceAnimPos[ixDie][1] = 0;
            diceAnimFrame[ixDie] = 0;
        }
        rollDieSprites = new Object[5][1];
        // The banner goes back to its off-screen start at x 240, with y taken from the roll point
        // loaded in setActive.
        bannerX = 240;
        bannerY = bannerBaseY;
        game.rollDice();
        // Dice that are not held are hidden until state 3 shows all five again. Hold markers are
        // hidden for every die.
        for (int ixDie = 0; ixDie < 5; ixDie++)
        {
            if (dieVisible[ixDie] && dieKeep[ixDie] == 0)
            {
                dieVisible[ixDie] = false;
            }
            dieRevealed[ixDie] = false;
        }
        // The new faces can change bonus, joker and navigation modes, so they are re-evaluated
        // before the hints are cleared.
        refreshRows();
        clearHighlights();
        clearHints();
        pendingScore = false;

        // Each die starts with rollDiceA at its final x and y 10. The 90 ms step then turns it on
        // when the banner reaches it.
        for (int ixDie = 0; ixDie < 5; ixDie++)
        {
            rollDieSprites[ixDie] = rollDiceA;
            diceAnimPos[ixDie][0] = DIE_TARGET_X[ixDie];
            diceAnimPos[ixDie][1] = 10;
        }
    }

    // ****************************************
    //  Update
    // ****************************************
    public void update(long now)
    {
        // Second pass of a loading state change. drawScreen has shown the busy mark, so the stored
        // state now runs.
        if (Yahtzee2.busyShown)
        {
            setState(state);
        }
        elapsed = Canvas2.midlet.getElapsedTime() - rollStart;
        // Every 3000 ms the hint text alternates between hintTexts[0] and hintTexts[1].
        if (state == 3 && Canvas2.midlet.getElapsedTime() - blinkTime >= 3000)
        {
            blinkTime = Canvas2.midlet.getElapsedTime();
            // The timer restarts on every 3000 ms tick, but the hint text only changes on a human
            // turn while the dice have focus.
            if (!game.isComputerTurn() && choosingDie)
            {
                hintIndex = (hintIndex + 1) % 2;
                Canvas2.repaintRegion(region);
            }
        }
        // On the score sheet during play, hinted cells blink every 500 ms. The early return skips
        // the other timers on that tick.
        if (state == 6 && !resultsShown && Canvas2.midlet.getElapsedTime() - autoViewTimer >= 500)
        {
            autoViewTimer = Canvas2.midlet.getElapsedTime();
            if (!game.isComputerTurn() && showHints)
            {
                flipRows();
                Canvas2.repaintRegion(region);
            }
            return;
        }
        if (state == 3 && Canvas2.midlet.getElapsedTime() - rowFlashTime >= 500)
        {
            rowFlashTime = Canvas2.midlet.getElapsedTime();
            if (!game.isComputerTurn() && showHints)
            {
                flipRows();
                Canvas2.repaintRegion(region);
            } else if (game.isComputerTurn() && !game.computerWaiting)
            {
                // On a computer turn after its pick, the chosen row's mark flips between 0 and 1
                // every 500 ms, so it blinks as if scored.
                if (rowState[selectedRow] == 1)
                {
                    rowState[selectedRow] = 0;
                } else
                {
                    rowState[selectedRow] = 1;
                }
                Canvas2.repaintRegion(region);
            }
            return;
        }
        // computer player delay
        if (game.isComputerTurn() && game.computerWaiting && Canvas2.midlet.getElapsedTime() - pauseStart >= 1000)
        {
            pauseStart = Canvas2.midlet.getElapsedTime();
            // Before the third roll, the delay either starts another animated roll or takes the
            // skip path. After the third roll, the delay leads to a pick and state 3.
            if (game.getRollNumber() < 3 && !rolling)
            {
                game.computerWaiting = false;
                if (!skipRequested)
                {
                    setState(2);
                } else
                {
                    // Skip path: the history judges the skipped roll, then re-rolls without
                    // animation until it picks a category (getPickedCategory non-zero), shown in
                    // state 3.
                    game.pickedCategory = game.history.pickCategory();
                    while (game.getPickedCategory() == 0)
                    {
                        resetRoll();
                        game.pickedCategory = game.history.pickCategory();
                    }
                    setState(3);
                }
            } else if (game.getRollNumber() == 3 && !rolling)
            {
                game.pickedCategory = game.history.pickCategory();
                setState(3);
            }
        }
        // The roll ends after 2100 ms. The clock restarts and state 3 shows the result.
        if (rolling && elapsed >= 2100)
        {
            rolling = false;
            rollSoundPlayed = false;
            elapsed = 0;
            rollStart = Canvas2.midlet.getElapsedTime();

            // After a computer roll, the pick is made first. dieKeep is then rebuilt from the
            // model's kept flags, so the held dice are shown.
            if (game.isComputerTurn() && !skipRequested)
            {
                game.pickedCategory = game.history.pickCategory();

                dieKeep[0] = 0;
                dieKeep[1] = 0;
                dieKeep[2] = 0;
                dieKeep[3] = 0;
                dieKeep[4] = 0;
                for (int ixDie = 0; ixDie < 5; ixDie++)
                {
                    if (game.getDice().kept[ixDie])
                    {
                        dieKeep[ixDie] = 1;
                    }
                }
            }
            setState(3);
        }
        // Every 90 ms, each idle die that is not held starts once the banner's x + 72 is left of
        // its target x. The loop runs from die 4 to die 0, following the banner as it moves left.
        // For example, die 4 at x 189 starts when bannerX drops below 117. rollDieStep then leaves
        // 0, so the die starts only once.
        if (rolling && Canvas2.midlet.getElapsedTime() - rollStep >= 90)
        {
            rollStep = Canvas2.midlet.getElapsedTime();
            for (int ixDie = 0; ixDie < 5; ixDie++)
            {
                int ixSlot = 4 - ixDie;
                if (rollDieStep[ixSlot] == 0 && !game.getDice().kept[ixSlot])
                {
                    if (bannerX + 72 < DIE_TARGET_X[ixSlot])
                    {
                        diceAnimOn[ixSlot] = true;
                        rollDieStep[ixSlot]++;
                    }
                }
            }
            // The banner slides from x = 240 to x = -100 over the 2100 ms roll. For example, with
            // bannerStartOffset 0, bannerTravel is 340: at 0 ms x is 240, at 1050 ms x is
            // 240 - 170 = 70, at 2100 ms x is -100. The long cast keeps elapsed * bannerTravel from
            // overflowing int.
            bannerX = 240 + bannerStartOffset - (int) (elapsed * bannerTravel / 2100L);
            Canvas2.repaintRegion(rollArea);
        }
        // animation
        if (rolling && Canvas2.midlet.getElapsedTime() - animStep >= 60)
        {
            animStep = Canvas2.midlet.getElapsedTime();
            for (int ixDie = 0; ixDie < 5; ixDie++)
            {
                if (diceAnimOn[ixDie])
                {
                    diceAnimPos[ixDie][0] = DIE_TARGET_X[ixDie];
                    // Each 60 ms step gives an active die a random frame from randomRange(0, 7).
                    diceAnimFrame[ixDie] = GameMidlet.randomRange(0, 7);
                    // rollDieStep 0 means not started. Values 1 to 4 hold the die at y 20 for four
                    // 60 ms steps. From 5 on, it jumps between y 10 and 20 and switches to
                    // rollDiceB.
                    if (rollDieStep[ixDie] > 4)
                    {
                        diceAnimPos[ixDie][1] = GameMidlet.randomRange(10, 20);
                        rollDieSprites[ixDie] = rollDiceB;
                    } else
                    {
                        diceAnimPos[ixDie][1] = 20;
                        rollDieStep[ixDie]++;
                    }
                }
            }
            Canvas2.repaintRegion(rollArea);
        }
        // Plays the roll sound once per roll, on the first tick after the banner has moved left of
        // 240. rollSoundPlayed is cleared when the roll ends or is skipped.
        if (rolling && bannerX < 240 && !rollSoundPlayed)
        {
            rollSoundPlayed = true;
            Yahtzee2.playEffect(Yahtzee2.rollSound, 1);
        }
    }

    // ****************************************
    //  Input Handling
    // ****************************************
    public void onKeyPressed(int keyCode)
    {
        if (Yahtzee2.loading)
        {
            return;
        }
        // During a roll only two presses are shown: key -9996 (left label) on a computer turn, and
        // key -9997 (right label) in state 2.
        if (rolling)
        {
            if (game.isComputerTurn() && keyCode == -9996)
            {
                setLabel(0, softKeyLabels[0], Yahtzee2.leftBounds, 3);
                Canvas2.repaintRegion(region);
                GameMidlet.queueBlocked = true;
            } else if (state == 2 && keyCode == -9997)
            {
                setLabel(1, softKeyLabels[1], Yahtzee2.rightBounds, 3);
                Canvas2.repaintRegion(region);
                GameMidlet.queueBlocked = true;
            }
            return;
        }
        // A soft key with an empty label does not react.
        if (softKeyLabels[0].length() != 0 && keyCode == -9996)
        {
            setLabel(0, softKeyLabels[0], Yahtzee2.leftBounds, 3);
            Canvas2.repaintRegion(region);
            GameMidlet.queueBlocked = true;
            return;
        }
        if (softKeyLabels[1].length() != 0 && keyCode == -9997)
        {
            setLabel(1, softKeyLabels[1], Yahtzee2.rightBounds, 3);
            Canvas2.repaintRegion(region);
            GameMidlet.queueBlocked = true;
            return;
        }
        // LEFT and RIGHT set the frame of the left or right player arrows while held. onKeyReleased
        // sets them back to 0.
        if (state == 6 && playerFocus)
        {
            if (keyCode == LEFT)
            {
                Yahtzee2.arrowFrames[0] = 1;
            } else if (keyCode == RIGHT)
            {
                Yahtzee2.arrowFrames[1] = 1;
            }
            Canvas2.repaintRegion(region);
            GameMidlet.queueBlocked = true;
            return;
        }
    }

    /**
     * Runs the action of a released key. During a roll, key -9997 opens the menu and key -9996
     * skips a computer roll. In state 3 a human moves the dice or category cursor, holds dice,
     * rolls, scores or opens the sheet. State 5 leads to the sheet, and in state 6 the sheet
     * cursor and the player shown can be changed.
     */
    public void onKeyReleased(int keyCode)
    {
        if (Yahtzee2.loading)
        {
            return;
        }
        // Only the two soft keys work during a roll. Key -9997 in state 2 goes to the menu, and
        // key -9996 on a computer turn cancels the animation.
        if (rolling)
        {
            if (state == 2 && keyCode == -9997)
            {
                setLabel(1, softKeyLabels[1], Yahtzee2.rightBounds, 5);
                setState(7);
            } else if (game.isComputerTurn() && keyCode == -9996)
            {
                // skip the roll of the computer player
                rolling = false;
                // pauseStart 0 makes the 1000 ms delay in update fire on the next tick.
                // skipRequested sends that tick down the skip path.
                rollSoundPlayed = false;
                game.computerWaiting = true;
                skipRequested = true;
                pauseStart = 0;
            }
            return;
        }
        // Returns the released soft label to its normal style 5.
        if (softKeyLabels[0].length() != 0 && keyCode == -9996)
        {
            setLabel(0, softKeyLabels[0], Yahtzee2.leftBounds, 5);
        } else if (softKeyLabels[1].length() != 0 && keyCode == -9997)
        {
            setLabel(1, softKeyLabels[1], Yahtzee2.rightBounds, 5);
        }
        if (state == 3 && keyCode == -9997)
        {
            setState(7);
            return;
        }
        if (state == 3 && !game.isComputerTurn())
        {
            // select die
            if ((keyCode >= KEY_NUM1 && keyCode <= KEY_NUM5) || (keyCode == -9996 && choosingDie))
            {
                // Holds can only change before the third roll. Keys 1 to 5 pick dice 0 to 4 and
                // toggle them; key -9996 toggles the die under the cursor. Each toggle changes the
                // model with toggleKeep and flips dieKeep between 0 and 1.
                if (game.getRollNumber() < 3)
                {
                    if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM5)
                    {
                        choosingDie = true;
                        categoryFocus = false;
                        selectedDie = keyCode - KEY_NUM1;
                        game.toggleKeep(selectedDie);
                        dieKeep[selectedDie] = (dieKeep[selectedDie] + 1) % 2;
                    } else if (keyCode == -9996 && choosingDie)
                    {
                        game.toggleKeep(selectedDie);
                        dieKeep[selectedDie] = (dieKeep[selectedDie] + 1) % 2;
                    }
                }
                // With hints on, holding all five dice while a hint exists moves focus to the
                // hinted row, because no roll is left to make.
                if (showHints)
                {
                    boolean allKept = true;
                    for (int ixDie = 0; ixDie < 5; ixDie++)
                    {
                        if (!game.getDice().isKept(ixDie))
                        {
                            allKept = false;
                        }
                    }
                    if (allKept && pendingScore)
                    {
                        choosingDie = false;
                        categoryFocus = true;
                        computeHints();
                        selectedRow = (focusRow > 0) ? (focusRow - 1) : focusRow;
                        setCursor(selectedRow);
                        Canvas2.repaintRegion(region);
                    }
                }
            } else if (keyCode == -9996 && softKeyLabels[0].length() != 0)
            {
                if (categoryFocus)
                {
                    Yahtzee2.playEffect(Yahtzee2.scoreSound, 1);
                    setState(4);
                    return;
                }
            } else if (keyCode == KEY_NUM0 && game.getRollNumber() < 3)
            {
                // roll unless all dice are kept
                boolean allKept = true;
                for (int ixDie = 0; ixDie < 5; ixDie++)
                {
                    if (!game.getDice().isKept(ixDie))
                    {
                        allKept = false;
                    }
                }
                if (!allKept)
                {
                    setState(2);
                }
                Canvas2.repaintRegion(region);
                return;
            } else if (keyCode == KEY_STAR)
            {
                setState(6);
                return;
            } else if ((keyCode == KEY_NUM7 || keyCode == KEY_NUM9) && Yahtzee2.autoRoll && choosingDie)
            {
                // 7 and 9 call raiseDieFace or lowerDieFace on the selected die, then the category
                // rows and hints are recomputed.
                if (keyCode == KEY_NUM7)
                {
                    game.raiseDieFace(selectedDie);
                } else if (keyCode == KEY_NUM9)
                {
                    game.lowerDieFace(selectedDie);
                }
                refreshRows();
                clearHighlights();
                if (showHints)
                {
                    computeHints();
                } else
                {
                    Canvas2.repaintRegion(region);
                }
            } else if (keyCode == LEFT)
            {
                // On the dice, LEFT wraps: (selectedDie + 4) % 5 takes 0 to 4. On the categories,
                // subIndex moves left and wraps, skipping rows at -1. Groups 0 and 1 never hold
                // -1, and group 2 always holds row 16, so the loop ends.
                if (choosingDie)
                {
                    selectedDie = (selectedDie + 5 - 1) % 5;
                } else if (categoryFocus && navEnabled)
                {
                    do
                    {
                        subIndex = (subIndex + CATEGORY_ROWS[groupIndex].length - 1) % CATEGORY_ROWS[groupIndex].length;
                    } while (rowState[CATEGORY_ROWS[groupIndex][subIndex]] == -1);
                    selectedRow = CATEGORY_ROWS[groupIndex][subIndex];
                } else if (game.getRollNumber() < 3)
                {
                    choosingDie = true;
                    categoryFocus = !choosingDie;
                }
            } else if (keyCode == RIGHT)
            {
                if (choosingDie)
                {
                    selectedDie = (selectedDie + 1) % 5;
                } else if (categoryFocus && navEnabled)
                {
                    do
                    {
                        subIndex = (subIndex + 1) % CATEGORY_ROWS[groupIndex].length;
                    } while (rowState[CATEGORY_ROWS[groupIndex][subIndex]] == -1);
                    selectedRow = CATEGORY_ROWS[groupIndex][subIndex];
                } else if (game.getRollNumber() < 3)
                {
                    choosingDie = true;
                    categoryFocus = !choosingDie;
                }
            } else if (keyCode == UP && !choosingDie)
            {
                // UP from the first group returns to the dice when rolls remain. Otherwise
                // (groupIndex + 2) % 3 steps back a group and wraps, skipping groups whose row at
                // subIndex is disabled.
                if (groupIndex == 0)
                {
                    choosingDie = game.getRollNumber() < 3;
                    categoryFocus = !choosingDie;
                } else if (navEnabled)
                {
                    do
                    {
                        groupIndex = (groupIndex + 2) % 3;
                    } while (rowState[CATEGORY_ROWS[groupIndex][subIndex]] == -1);
                    selectedRow = CATEGORY_ROWS[groupIndex][subIndex];
                } else if (game.getRollNumber() < 3)
                {
                    choosingDie = true;
                    categoryFocus = !choosingDie;
                }
            } else if (keyCode == DOWN && !choosingDie)
            {
                // DOWN from the last group returns to the dice when rolls remain. So does DOWN
                // into a disabled row: for example, without gameType 2, row 14 below row 8 sends
                // focus back to the dice.
                if (groupIndex == 2 || rowState[CATEGORY_ROWS[groupIndex + 1][subIndex]] == -1)
                {
                    choosingDie = game.getRollNumber() < 3;
                    categoryFocus = !choosingDie;
                } else if (navEnabled)
                {
                    groupIndex++;
                    selectedRow = CATEGORY_ROWS[groupIndex][subIndex];
                } else if (game.getRollNumber() < 3)
                {
                    choosingDie = true;
                    categoryFocus = !choosingDie;
                }
            } else if ((keyCode == UP) || (keyCode == DOWN && choosingDie))
            {
                // move focus from the dice to the categories
                choosingDie = false;
                categoryFocus = true;
                // With navigation locked in joker mode, the focus change only shows the score
                // label. The cursor stays where refreshRows put it.
                if (jokerMode && !navEnabled)
                {
                    setLabel(0, keyLabels[1], Yahtzee2.leftBounds, 5);
                    Canvas2.repaintRegion(region);
                    return;
                }
                // UP from the dice enters the categories at the last group and DOWN at the first.
                // Without hints, the loop steps through the groups until the row at subIndex is
                // enabled.
                if (keyCode == UP)
                {
                    groupIndex = 2;
                    if (!showHints)
                    {
                        while (rowState[CATEGORY_ROWS[groupIndex][subIndex]] == -1)
                        {
                            groupIndex = (groupIndex - 1) % 3;
                            selectedRow = CATEGORY_ROWS[groupIndex][subIndex];
                        }
                    }
                } else
                {
                    groupIndex = 0;
                    if (!showHints)
                    {
                        while (rowState[CATEGORY_ROWS[groupIndex][subIndex]] == -1)
                        {
                            groupIndex = (groupIndex + 1) % 3;
                            selectedRow = CATEGORY_ROWS[groupIndex][subIndex];
                        }
                    }
                }
                // With hints on, the cursor goes to the hinted row; without one, it goes to the
                // history's cursorCategory.
                if (showHints && navEnabled)
                {
                    if (pendingScore)
                    {
                        if (pendingRow > 0)
                        {
                            selectedRow = pendingRow - 1;
                        } else
                        {
                            pendingRow = 0;
                            selectedRow = 0;
                        }
                    } else
                    {
                        selectedRow = game.history.cursorCategory() - 1;
                    }
                }
                // Brings groupIndex, subIndex and the sheet cursor in line with the row chosen
                // above.
                setCursor(selectedRow);
            }
            // Index 5 of group 2 repeats row 16, so it is folded back to index 4. With gameType 2,
            // pressing right from row 16 lands on index 5 and is wrapped to 0 (row 12); otherwise
            // it would stay on row 16. Pressing left from 0 reaches 5 and is folded to 4, which is
            // row 16.
            if (subIndex == 5 && groupIndex == 2 && !choosingDie)
            {
                subIndex = 4;
                if (game.gameType == 2 && keyCode == RIGHT)
                {
                    subIndex = 0;
                }
                selectedRow = CATEGORY_ROWS[groupIndex][subIndex];
            }

            // The left label follows the new focus: hold on the dice, blank on a scored row, and
            // score on an open row.
            if (choosingDie)
            {
                setLabel(0, keyLabels[0], Yahtzee2.leftBounds, 5);
            } else if (game.getScoreSheet().categoryScore(selectedRow + 1) != -1 && !rolling)
            {
                setLabel(0, "", Yahtzee2.leftBounds, 1);
            } else
            {
                setLabel(0, keyLabels[1], Yahtzee2.leftBounds, 5);
            }

            Canvas2.repaintRegion(region);
        } else
        {
            // On a computer turn, key -9996 either requests a skip (before a pick) or, in state 3
            // once a category is picked, scores it through state 4.
            if (game.isComputerTurn() && state != 5 && state != 6)
            {
                if (keyCode == -9996 && game.getPickedCategory() == 0 && !skipRequested)
                {
                    skipRequested = true;
                    pauseStart = 0;
                } else if (keyCode == -9996 && game.getPickedCategory() != 0 && state == 3)
                {
                    setState(4);
                }
                return;
            }
            if (state == 5 && keyCode == -9996)
            {
                setState(6);
                return;
            }
            if (state == 6)
            {
                // After the results, key -9996 leaves the sheet for the results menu through state
                // 8.
                if (keyCode == -9996 && resultsShown)
                {
                    setState(8);
                }
                if (!resultsShown)
                {
                    if (keyCode == -9996 && softKeyLabels[0].length() != 0)
                    {
                        // On the sheet, key -9996 scores the cell under the cursor for the current
                        // player, but only if that category is still open. CAT_GRID turns the
                        // column and row into the rowState index.
                        if (game.getPlayerSheet(game.getCurrentPlayer().index()).categoryScore(CAT_GRID[sheetColumn][sheetRow] + 1) == -1)
                        {
                            selectedRow = CAT_GRID[sheetColumn][sheetRow];
                            if (!game.isComputerTurn())
                            {
                                Yahtzee2.playEffect(Yahtzee2.scoreSound, 1);
                            }
                            setState(4);
                            return;
                        }
                    } else
                    {
                        if (keyCode == -9997)
                        {
                            setState(3);
                            return;
                        }
                        if (keyCode == UP)
                        {
                            // In joker mode with navigation locked, UP and DOWN move focus between
                            // the player box and the one allowed cell at getFiveOfAKindFace - 1.
                            // The cell is offered only while the current player's sheet is shown.
                            if (game.playerCount > 1 && !navEnabled)
                            {
                                if (playerFocus && game.getCurrentPlayer().index() == shownPlayer)
                                {
                                    playerFocus = false;
                                    cellFocus = true;
                                    setCursor(game.getFiveOfAKindFace() - 1);
                                } else
                                {
                                    playerFocus = true;
                                    cellFocus = false;
                                }
                            } else if (sheetRow == 0)
                            {
                                if (game.playerCount > 1)
                                {
                                    playerFocus = true;
                                    cellFocus = false;
                                }
                            } else if (navEnabled)
                            {
                                sheetRow--;
                            } else if (game.playerCount > 1)
                            {
                                playerFocus = true;
                                cellFocus = false;
                            }
                        } else if (keyCode == DOWN)
                        {
                            if (game.playerCount > 1 && !navEnabled)
                            {
                                if (playerFocus && game.getCurrentPlayer().index() == shownPlayer)
                                {
                                    playerFocus = false;
                                    cellFocus = true;
                                    setCursor(game.getFiveOfAKindFace() - 1);
                                } else
                                {
                                    playerFocus = true;
                                    cellFocus = false;
                                }
                            } else
                            {
                                // The cells can only get focus while the sheet on show belongs to
                                // the current player.
                                if (game.getCurrentPlayer().index() != shownPlayer)
                                {
                                    return;
                                }
                                if (playerFocus)
                                {
                                    playerFocus = false;
                                    cellFocus = true;
                                    int cursorRow = (focusRow > 0) ? (focusRow - 1) : focusRow;
                                    setCursor(cursorRow);
                                } else if (sheetRow < 6 && (sheetRow < 3 || sheetColumn < 2))
                                {
                                    if (navEnabled)
                                    {
                                        sheetRow++;
                                    } else if (game.playerCount > 1)
                                    {
                                        playerFocus = true;
                                        cellFocus = false;
                                    }
                                }
                            }
                        } else if (keyCode == LEFT)
                        {
                            if (cellFocus)
                            {
                                if (!navEnabled)
                                {
                                    return;
                                }
                                if (sheetColumn > 0)
                                {
                                    sheetColumn--;
                                }
                            } else if (playerFocus)
                            {
                                Yahtzee2.arrowFrames[0] = 0;
                                if (shownPlayer > 0)
                                {
                                    shownPlayer--;
                                } else
                                {
                                    shownPlayer = game.playerCount - 1;
                                }
                            }
                        } else if (keyCode == RIGHT)
                        {
                            if (cellFocus)
                            {
                                if (!navEnabled)
                                {
                                    return;
                                }
                                // With gameType 2, RIGHT can move from any row of column 0, but
                                // into column 2 only from rows 0 to 3. Otherwise only columns 0
                                // and 1 can be reached.
                                if (game.gameType == 2)
                                {
                                    if (sheetColumn < 2 && (sheetRow < 4 || sheetColumn == 0))
                                    {
                                        sheetColumn++;
                                    }
                                } else if (sheetColumn < 1)
                                {
                                    sheetColumn++;
                                }
                            } else if (playerFocus)
                            {
                                Yahtzee2.arrowFrames[1] = 0;
                                if (shownPlayer < game.playerCount - 1)
                                {
                                    shownPlayer++;
                                } else
                                {
                                    shownPlayer = 0;
                                }
                            }
                        }
                    }
                } else
                {
                    // After the results the cells are not used, and LEFT and RIGHT only cycle the
                    // player shown, wrapping at both ends.
                    if (keyCode == LEFT)
                    {
                        if (playerFocus)
                        {
                            Yahtzee2.arrowFrames[0] = 0;
                            if (shownPlayer > 0)
                            {
                                shownPlayer--;
                            } else
                            {
                                shownPlayer = game.playerCount - 1;
                            }
                        }
                    } else if (keyCode == RIGHT)
                    {
                        Yahtzee2.arrowFrames[1] = 0;
                        if (shownPlayer < game.playerCount - 1)
                        {
                            shownPlayer++;
                        } else
                        {
                            shownPlayer = 0;
                        }
                    }
                }
                if (!resultsShown)
                {
                    // rowState holds the current player's marks, so the score label appears only
                    // on an unscored cell that has focus.
                    if (rowState[CAT_GRID[sheetColumn][sheetRow]] != 1 && (sheetColumn != 0 || sheetRow != 6) && !playerFocus)
                    {
                        setLabel(0, keyLabels[1], Yahtzee2.leftBounds, 5);
                    } else
                    {
                        setLabel(0, "", Yahtzee2.leftBounds, 1);
                    }
                }
                Canvas2.refresh();
            }
        }
    }

    public void paintSoftKeys(Graphics g)
    {
        Yahtzee2.drawSoftKeys(g);
    }

    // ****************************************
    //  Rendering
    // ****************************************
    public void drawScreen(Graphics g)
    {
        // While loading, only the busy image is drawn. busyShown lets the next update run the
        // second pass of setState.
        if (Yahtzee2.loading)
        {

            g.drawImage(Yahtzee2.busyImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
            Yahtzee2.busyShown = true;
            return;
        }

        Canvas2.drawLayout(g, Yahtzee2.backgroundLayout);
        if (state == 2 || state == 3 || state == 4)
        {
            tile = Canvas2.getRect((short) 1);
            g.setColor(0x710000);
            g.fillRect(tile[0], tile[1], tile[2], tile[3]);
            Canvas2.drawText(g, Yahtzee2.textFont, playerText + " " + String.valueOf(game.getCurrentPlayer().index() + 1),
                    Canvas2.getPoint((short) 2)[0], Canvas2.getPoint((short) 2)[1], Graphics.TOP | Graphics.LEFT);

            // The current player's total is centered at x 120, the middle of the 240-pixel screen.
            Canvas2.drawText(g, Yahtzee2.textFont, String.valueOf(game.getCurrentPlayer().totalScore()),
                    120, Canvas2.getPoint((short) 3)[1], Graphics.HCENTER);

            Canvas2.drawText(g, Yahtzee2.textFont, rollText + " " + String.valueOf(game.getRollNumber()) + "/3",
                    Canvas2.getPoint((short) 4)[0], Canvas2.getPoint((short) 4)[1], Graphics.TOP | Graphics.RIGHT);
            // look chooses the frame set and face minus 1 chooses the PIP_ORDER row.
            for (int ixDie = 0; ixDie < 5; ixDie++)
            {
                if (dieVisible[ixDie])
                {
                    drawDie(g, game.getDice().look(ixDie), game.getDice().getFace(ixDie) - 1, ixDie, 1, DIE_POINTS[ixDie]);
                }
            }
            // The banner and tumbling dice are drawn after the resting dice, so they appear on
            // top.
            if (rolling)
            {
                Canvas2.drawSprite(g, rollBanner, bannerX, bannerY, 0);
                for (int ixDie = 0; ixDie < 5; ixDie++)
                {
                    if (diceAnimOn[ixDie])
                    {
                        Canvas2.drawSprite(g, rollDieSprites[ixDie], diceAnimPos[ixDie][0], diceAnimPos[ixDie][1], diceAnimFrame[ixDie]);
                    }
                }
            }

            tile = Canvas2.getRect((short) 23);
            g.setColor(0x710000);
            g.fillRect(tile[0], tile[1], tile[2], tile[3]);
            for (int ixDie = 0; ixDie < 5; ixDie++)
            {
                if (dieRevealed[ixDie])
                {
                    if (choosingDie && selectedDie == ixDie)
                    {
                        // The die under the cursor shows the hold cursor. Every other revealed die
                        // shows the hold marker frame given by dieKeep.
                        Canvas2.drawSprite(g, holdCursor, Canvas2.getPoint(HOLD_POINTS[ixDie])[0] - 6, Canvas2.getPoint((short) 17)[1] + 1, 0);
                    } else
                    {
                        Canvas2.drawFrame(g, holdMarkers, HOLD_POINTS[ixDie], dieKeep[ixDie]);
                    }
                    Canvas2.drawText(g, Yahtzee2.highlightFont, String.valueOf(ixDie + 1),
                            Canvas2.getPoint(HOLD_POINTS[ixDie])[0] + 5, Canvas2.getPoint(HOLD_POINTS[ixDie])[1], Graphics.TOP | Graphics.LEFT);
                }
            }

            // categories
            for (int ixBlock = 0; ixBlock < CATEGORY_ROWS.length; ixBlock++)
            {
                for (int ixCat = 0; ixCat < CATEGORY_ROWS[ixBlock].length; ixCat++)
                {
                    if (rowState[CATEGORY_ROWS[ixBlock][ixCat]] != -1)
                    {
                        if (ixBlock == 0)
                        {
                            // Upper category k is drawn as a die icon showing k + 1 pips, with its
                            // frame taken from rowState.
                            drawDie(g, 0, ixCat, ixCat, 0, UPPER_CELL_POINTS[ixCat]);
                        } else if (ixBlock == 1)
                        {
                            // The frame is the row mark: 0 open, 1 scored, 2 highlighted.
                            Canvas2.drawFrame(g, categoryFrames, (short) (37 + ixCat), rowState[CATEGORY_ROWS[ixBlock][ixCat]]);
                            Canvas2.drawSprite(g, lowerIcons, Canvas2.getPoint((short) (48 + ixCat))[0],
                                    Canvas2.getPoint((short) (48 + ixCat))[1], ixCat);
                        } else if (ixBlock == 2)
                        {
                            // Rows 12 to 15 are drawn only with gameType 2.
                            if (game.gameType == 2 && ixCat < 4)
                            {
                                Canvas2.drawFrame(g, categoryFrames, (short) (43 + ixCat), rowState[CATEGORY_ROWS[ixBlock][ixCat]]);
                                Canvas2.drawSprite(g, cellSpritesC, Canvas2.getPoint((short) (54 + ixCat))[0],
                                        Canvas2.getPoint((short) (54 + ixCat))[1], ixCat);
                            }
                            // Only the last slot of group 2 draws the category 17 frame at point
                            // 47. Slot 4, which is also row 16, draws nothing.
                            if (ixCat == CATEGORY_ROWS[ixBlock].length - 1)
                            {
                                Canvas2.drawFrame(g, fiveKindFrames, (short) 47,
                                        rowState[CATEGORY_ROWS[ixBlock][ixCat]]);
                            }
                        }
                    }
                }
            }

            if (categoryFocus)
            {
                // An open row shows what it would score now: the die value plus "+100" in bonus
                // mode, or the die value alone in joker mode.
                if (game.getScoreSheet().categoryScore(selectedRow + 1) == -1)
                {
                    String valueText = String.valueOf(getScore(selectedRow + 1));
                    if (bonusMode)
                    {
                        valueText = String.valueOf(game.getJokerScore(selectedRow + 1)) + "+100";
                    } else if (jokerMode)
                    {
                        valueText = String.valueOf(game.getJokerScore(selectedRow + 1));
                    }
                    Canvas2.drawText(g, Yahtzee2.textFont, categoryNames[selectedRow] + ": " + valueText,
                            120, statusY, Graphics.HCENTER);
                } else
                {
                    // A scored row shows its recorded score instead of a preview.
                    Canvas2.drawText(g, Yahtzee2.textFont, categoryNames[selectedRow] + ": " + game.getCurrentPlayer().getScoreSheet().categoryScore(selectedRow + 1), 120,
                            statusY, Graphics.HCENTER);
                }
                // The selection arrow is placed from the row's point 31 + selectedRow, moved 14
                // right and 4 up.
                Canvas2.drawSprite(g, arrowSprite, Canvas2.getPoint((short) (31 + selectedRow))[0] + 14,
                        Canvas2.getPoint((short) (31 + selectedRow))[1] - 4, 0);
            } else if (!game.isComputerTurn() && !rolling)
            {
                // When only one row may be scored and it is already filled, jokerText replaces the
                // blinking hint.
                if (jokerMode && game.getScoreSheet().categoryScore(game.getFiveOfAKindFace()) != -1)
                {
                    Canvas2.drawText(g, Yahtzee2.textFont, jokerText, 120, statusY, Graphics.HCENTER);
                } else
                {
                    Canvas2.drawText(g, Yahtzee2.textFont, hintTexts[hintIndex], 120,
                            statusY, Graphics.HCENTER);
                }
            }
        } else if (state == 5)
        {
            Canvas2.drawSprite(g, Yahtzee2.bannerSprite,
                    Yahtzee2.bannerPosition[0], Yahtzee2.bannerPosition[1], 0);
            Canvas2.drawLines(g, (Vector) pageData.elementAt(paintPage), msgRect, Graphics.TOP | Graphics.HCENTER, Yahtzee2.textFont);
        } else if (state == 6)
        {
            // score sheet
            tile = Canvas2.getRect((short) 83);
            g.setColor(0x710000);
            g.fillRect(tile[0], tile[1], tile[2], tile[3]);
            Canvas2.drawSprite(g, Yahtzee2.bannerSprite, 0, 0, 0);
            // Fills the three column backgrounds, each shifted by point 82, in the dark red set
            // above.
            for (int ixZone = 0; ixZone < 3; ixZone++)
            {
                tile = Canvas2.getRect((short) (84 + ixZone));
                g.fillRect(tile[0] + Canvas2.getPoint((short) 82)[0],
                        tile[1] + Canvas2.getPoint((short) 82)[1],
                        tile[2], tile[3]);
            }
            Canvas2.drawLayout(g, sheetLayout);
            // statusMsg is right-aligned 3 pixels from the right edge of the screen.
            Canvas2.drawText(g, Yahtzee2.textFont, statusMsg, 240 - Canvas2.textWidth(Yahtzee2.textFont, statusMsg) - 3,
                    Canvas2.getPoint((short) 80)[1], Graphics.LEFT);
            Object font[] = Yahtzee2.textFont;
            if (game.playerCount > 1)
            {
                if (playerFocus)
                {
                    font = Yahtzee2.highlightFont;
                    g.setColor(0xFFCC00);
                    g.fillRect(boxRect[0], boxRect[1], boxRect[2], boxRect[3]);
                }
                Canvas2.drawSprite(g, Yahtzee2.selectionSprite, Yahtzee2.arrowPositions[0][0], Yahtzee2.arrowPositions[0][1], 1);
                Canvas2.drawSprite(g, Yahtzee2.leftArrow, Yahtzee2.arrowPositions[0][0] + Yahtzee2.selectionArrowSize[0] - Yahtzee2.arrowSizes[0][0] - 5, Yahtzee2.arrowPositions[0][1] + 1, Yahtzee2.arrowFrames[0]);
                Canvas2.drawSprite(g, Yahtzee2.selectionSprite, Yahtzee2.arrowPositions[1][0], Yahtzee2.arrowPositions[1][1], 1);
                Canvas2.drawSprite(g, Yahtzee2.rightArrow, Yahtzee2.arrowPositions[1][0] + 5, Yahtzee2.arrowPositions[1][1] + 1, Yahtzee2.arrowFrames[1]);
            }
            // The player label is drawn in the highlight font while the box has focus.
            Canvas2.drawText(g, font, playerText + " " + (shownPlayer + 1),
                    120, boxRect[1], Graphics.HCENTER);
            int rowCount = 0;
            Object cellImage[] = cellSpritesA;
            for (int ixZone = 0; ixZone < 3; ixZone++)
            {
                // Rows drawn per column: 6, 7 (ending with row 16), and 4 only when gameType is 2.
                if (ixZone == 0)
                {
                    rowCount = 6;
                } else if (ixZone == 1)
                {
                    rowCount = 7;
                } else if (ixZone == 2)
                {
                    if (game.gameType != 2)
                    {
                        break;
                    }
                    rowCount = 4;
                }
                for (int ixRow = 0; ixRow < rowCount; ixRow++)
                {
                    font = Yahtzee2.textFont;
                    if (ixZone == 0)
                    {
                        cellImage = cellSpritesA;
                    } else if (ixZone == 1)
                    {
                        cellImage = cellSpritesB;
                    } else if (ixZone == 2)
                    {
                        cellImage = cellSpritesC;
                    }
                    String txt;
                    // In results mode each cell shows the recorded score. For the current player,
                    // an open cell shows potentialScore and a scored one its score in scoreFont.
                    // For other players, an open cell shows "-".
                    if (resultsShown)
                    {
                        txt = String.valueOf(game.getPlayerSheet(shownPlayer).categoryScore(CAT_GRID[ixZone][ixRow] + 1));
                    } else if (shownPlayer == game.getCurrentPlayer().index())
                    {
                        txt = String.valueOf(potentialScore(CAT_GRID[ixZone][ixRow] + 1));
                        if (rowState[CAT_GRID[ixZone][ixRow]] == 1)
                        {
                            txt = String.valueOf(game.getCurrentPlayer().getScoreSheet().categoryScore(CAT_GRID[ixZone][ixRow] + 1));
                            font = scoreFont;
                            if (ixZone == 0)
                            {
                                cellImage = filledA;
                            } else if (ixZone == 1)
                            {
                                cellImage = filledB;
                            } else if (ixZone == 2)
                            {
                                cellImage = filledC;
                            }
                        }
                    } else
                    {
                        int score = game.getPlayerSheet(shownPlayer).categoryScore(CAT_GRID[ixZone][ixRow] + 1);
                        if (score == -1)
                        {
                            txt = "-";
                        } else
                        {
                            txt = String.valueOf(score);
                            font = scoreFont;
                            if (ixZone == 0)
                            {
                                cellImage = filledA;
                            } else if (ixZone == 1)
                            {
                                cellImage = filledB;
                            } else if (ixZone == 2)
                            {
                                cellImage = filledC;
                            }
                        }
                    }
                    // The sprite frame is the row number, so each cell shows its own category
                    // icon.
                    Canvas2.drawSprite(g, cellImage, columnOrigin[ixZone][0] + iconX[ixZone], columnOrigin[ixZone][1] + ixRow * rowHeight + 1, ixRow);
                    Canvas2.drawText(g, font, txt, columnOrigin[ixZone][0] + valueX[ixZone], columnOrigin[ixZone][1] + ixRow * rowHeight, Graphics.RIGHT);
                    // Hinted rows get a box only on the current player's sheet with hints on. The
                    // 500 ms blink in update makes it flash.
                    if (rowState[CAT_GRID[ixZone][ixRow]] == 2 && showHints && shownPlayer == game.getCurrentPlayer().index())
                    {
                        g.setColor(0xFFCC00);
                        g.drawRect(columnOrigin[ixZone][0] + iconX[ixZone] - 3, columnOrigin[ixZone][1] + ixRow * rowHeight, highlightSize[0] - 1, highlightSize[1] - 1);
                    }
                }
                if (ixZone == 0)
                {
                    // upper section bonus
                    Object headFont[] = resultsShown ? Yahtzee2.textFont : scoreFont;
                    Canvas2.drawText(g, headFont, bonusText, columnOrigin[0][0] + bonusLabelX, columnOrigin[0][1] + 6 * rowHeight, Graphics.LEFT);
                    Canvas2.drawText(g, headFont, String.valueOf(game.getPlayerSheet(shownPlayer).upperBonus()), columnOrigin[0][0] + valueX[ixZone], columnOrigin[0][1] + 6 * rowHeight, Graphics.RIGHT);
                }
            }
            // The cell cursor arrow is vertically centered on its row.
            if (cellFocus)
            {
                Canvas2.drawSprite(g, arrowSprite, columnOrigin[sheetColumn][0] + valueX[sheetColumn],
                        columnOrigin[sheetColumn][1] + sheetRow * rowHeight + rowHeight / 2, 0);
            }
            // The grand total of the player shown is centered at x 120 on point 87's row.
            Canvas2.drawText(g, labelFont, sheetTexts[2] + " : " + String.valueOf(game.getPlayerSheet(shownPlayer).totalScore()), 120, Canvas2.getPoint((short) 87)[1], Graphics.HCENTER);
            return;
        }
    }

    // draws a die or category icon with its pips
    public void drawDie(Graphics g, int look, int row, int index, int kind, short pointId)
    {
        // kind 0 draws a category icon (point base 24, frame from rowState). kind 1 draws a die
        // (point base 10, frame from dieKeep). With gameType 2, looks 0 to 2 pick their own frame
        // and pip sets; any other look keeps the category sets.
        Object diceFrame[] = categoryFrames;
        Object pip[] = iconPips;
        int pointBase = 0;
        int frameIndex = 0;
        if (kind == 0)
        {
            pointBase = 24;
            frameIndex = rowState[index];
        } else if (kind == 1)
        {
            pointBase = 10;
            frameIndex = dieKeep[index];
            if (game.gameType == 2)
            {
                if (look == 0)
                {
                    diceFrame = diceFramesA;
                    pip = dicePipsA;
                } else if (look == 1)
                {
                    diceFrame = diceFramesB;
                    pip = dicePipsB;
                } else if (look == 2)
                {
                    diceFrame = diceFramesC;
                    pip = dicePipsC;
                }
            } else
            {
                diceFrame = diceFramesA;
                pip = dicePipsA;
            }
        }
        // The frame is drawn at pointId. Each pip is then placed at pointId's position plus the
        // offset point pointBase + slot. For example, upper icon 2 uses slots 2, 4 and 3, so
        // points 26, 28 and 27 are added to point 33.
        Canvas2.drawFrame(g, diceFrame, pointId, frameIndex);
        for (int ixPip = 0; ixPip < PIP_ORDER[row].length; ixPip++)
        {
            Canvas2.drawSprite(g, pip, Canvas2.getPoint(pointId)[0] + Canvas2.getPoint((short) (pointBase + PIP_ORDER[row][ixPip]))[0],
                    Canvas2.getPoint(pointId)[1] + Canvas2.getPoint((short) (pointBase + PIP_ORDER[row][ixPip]))[1],
                    PIP_ROWS[PIP_ORDER[row][ixPip]]);
        }
    }

    /**
     * Turns highlighted rows back to open. Scored (1) and disabled (-1) rows are left alone.
     */
    public void clearHighlights()
    {
        for (int ixCat = 0; ixCat < 17; ixCat++)
        {
            if (rowState[ixCat] == 2)
            {
                rowState[ixCat] = 0;
            }
        }
    }

    // marks the open categories with the best score
    public void computeHints()
    {
        // When only the row matching getFiveOfAKindFace may be scored, only that row is hinted, and
        // only if it is still open.
        if (!navEnabled && jokerMode)
        {
            // The forced row is marked 2, locked, and given the cursor, and flipRows draws it lit
            // at once. If that row is already scored, nothing changes.
            int rollCount = game.getFiveOfAKindFace();
            if (game.getScoreSheet().categoryScore(rollCount) == -1)
            {
                clearHints();
                pendingScore = true;
                flipFlag = true;
                focusRow = rollCount;
                pendingRow = rollCount;
                rowLocked[focusRow - 1] = 1;
                rowState[focusRow - 1] = 2;
                selectedRow = focusRow - 1;
                flipRows();
            }
            return;
        }
        // Each enabled category is rated with potentialScore. Scored rows become 1, open rows with
        // a positive value become 2, and the rest become 0.
        pendingRow = 0;
        bestValue = 0;
        for (int ixCat = 1; ixCat <= 17; ixCat++)
        {
            if (rowState[ixCat - 1] == -1)
            {
                continue;
            }
            int value = potentialScore(ixCat);
            focusRow = ixCat;
            if (game.getScoreSheet().isScored(ixCat))
            {
                rowState[ixCat - 1] = 1;
            } else if (value > 0)
            {
                rowState[ixCat - 1] = 2;
            } else
            {
                rowState[ixCat - 1] = 0;
            }

            // Only open rows with a positive value compete. A higher value clears earlier locks,
            // and an equal one adds a lock. For example, values 8 at category 3, then 12 at 9 and
            // 12 at 10, leave rows 8 and 9 locked and pendingRow 10.
            if (value > 0 && game.getScoreSheet().categoryScore(ixCat) == -1)
            {
                pendingScore = true;
                if (value == bestValue)
                {
                    pendingRow = focusRow;
                    rowLocked[focusRow - 1] = 1;
                }
                if (value > bestValue)
                {
                    bestValue = value;
                    clearHints();
                    pendingRow = focusRow;
                    rowLocked[focusRow - 1] = 1;
                }
            }
        }
        // flipFlag true makes the next flipRows light the locked rows, which the 500 ms timers
        // then blink.
        flipFlag = true;
        focusRow = pendingRow;
        selectedRow = (focusRow > 0) ? (focusRow - 1) : focusRow;
        flipRows();
    }

    // toggles the highlight of the hinted rows
    public void flipRows()
    {
        // Every row not at -1 in rowLocked is written 2 or 0, and flipFlag is then inverted.
        if (!showHints)
        {
            return;
        }
        for (int ixCat = 0; ixCat < 17; ixCat++)
        {
            if (rowLocked[ixCat] == -1)
            {
                continue;
            }
            rowState[ixCat] = flipFlag ? 2 : 0;
        }
        flipFlag = !flipFlag;
    }

    /**
     * The bonus value adds 100 to jokerScore; joker mode scores the die value itself.
     */
    public int potentialScore(int categoryIndex)
    {
        if (bonusMode)
        {
            return game.getDice().jokerScore(categoryIndex) + 100;
        } else if (jokerMode)
        {
            return game.getJokerScore(categoryIndex);
        } else
        {
            return getScore(categoryIndex);
        }
    }

    /**
     * Recomputes the dice scores for all categories, then returns the one for category i, using
     * 1-based numbering.
     */
    public int getScore(int i)
    {
        game.computeScores();
        return game.getDice().getScore(i);
    }

    public void clearHints()
    {
        for (int ixCat = 0; ixCat < 17; ixCat++)
        {
            rowLocked[ixCat] = -1;
        }
    }

    /**
     * Resets the modes, then sets them again when the dice score in category 17. A positive 17
     * already on the sheet turns on bonus and joker mode; a 0 there turns on joker mode only.
     * While the row matching getFiveOfAKindFace is open, navigation is limited to that row.
     */
    public void refreshRows()
    {
        game.computeScores();
        int bonusScore = getScore(17);
        // The row that the five-of-a-kind face points to. In joker mode it is the only row left
        // open to navigation while unscored.
        int currRow = game.getFiveOfAKindFace();


        bonusMode = false;
        jokerMode = false;
        navEnabled = true;
        if (bonusScore > 0)
        {
            if (game.getScoreSheet().categoryScore(17) > 0)
            {
                bonusMode = true;
                jokerMode = true;
                if (!game.getScoreSheet().isScored(currRow))
                {
                    navEnabled = false;
                }
            } else if (game.getScoreSheet().categoryScore(17) == 0)
            {
                jokerMode = true;
                if (game.getScoreSheet().categoryScore(currRow) == -1)
                {
                    navEnabled = false;
                }
            }
        }
        // After the third roll in joker mode, focus is forced onto the open row that matches
        // getFiveOfAKindFace.
        if (jokerMode && game.getRollNumber() == 3 && game.getScoreSheet().categoryScore(currRow) == -1)
        {
            choosingDie = false;
            focusRow = currRow;
        }
        // Without hints, nothing else moves the cursor to the forced row, so it is placed there
        // directly.
        if (!showHints && !navEnabled && jokerMode)
        {
            focusRow = game.getFiveOfAKindFace();
            if (game.getScoreSheet().categoryScore(focusRow) == -1)
            {
                selectedRow = (focusRow > 0) ? (focusRow - 1) : focusRow;
                setCursor(selectedRow);
            }
        }
    }

    public void commitRow()
    {
        // A human cannot score a row already marked scored. A computer turn goes on regardless.
        if (rowState[selectedRow] == 1 && !game.isComputerTurn())
        {
            return;
        }
        dieKeep[0] = 0;
        dieKeep[1] = 0;
        dieKeep[2] = 0;
        dieKeep[3] = 0;
        dieKeep[4] = 0;
        // The row is marked scored and the holds are cleared before scoring. With hints on, the
        // hint locks and highlights are also removed.
        rowState[selectedRow] = 1;
        if (showHints && pendingScore)
        {
            pendingScore = false;
            clearHints();
            clearHighlights();
        }
        // potentialScore reads bonusMode and jokerMode, so the score has to be taken here, before
        // the three resets below clear them.
        game.scoreCategory(selectedRow + 1, potentialScore(selectedRow + 1));
        // The modes are reset and the cursor is returned to row 0 for the next player.
        navEnabled = true;
        bonusMode = false;
        jokerMode = false;
        selectedRow = 0;
    }

    // builds the final result text and the ranking
    public String buildResultText()
    {
        // Sized for the human seats only (playerCount - computerCount), which are the results
        // passed to the menu.
        sortedIndex = new int[game.playerCount - game.computerCount];
        sortedScores = new int[game.playerCount - game.computerCount];
        String text;
        // A single player gets the total and a rating message from the bands below, and is
        // recorded in rank 1.
        if (game.playerCount == 1)
        {
            int total = game.getPlayerSheet(0).totalScore();
            sortedIndex[0] = 1;
            sortedScores[0] = total;
            text = yourScoreText + total + " " + pointsText + "\n" + "\n";
            if (game.gameType == 2)
            {
                // Strictly greater thresholds: 360, 330, 290 and 240 with gameType 2, otherwise
                // 310, 280, 240 and 190. For example, a total of 300 gives message 1 in the basic
                // set and message 2 with gameType 2.
                if (total > 360)
                {
                    return text + resultMsg[0];
                }
                if (total > 330)
                {
                    return text + resultMsg[1];
                }
                if (total > 290)
                {
                    return text + resultMsg[2];
                }
                if (total > 240)
                {
                    return text + resultMsg[3];
                }
                return text + resultMsg[4];
            }
            if (total > 310)
            {
                return text + resultMsg[0];
            }
            if (total > 280)
            {
                return text + resultMsg[1];
            }
            if (total > 240)
            {
                return text + resultMsg[2];
            }
            if (total > 190)
            {
                return text + resultMsg[3];
            }
            return text + resultMsg[4];
        }

        // Selection ranking: each pass takes the highest remaining total and then zeroes it. The
        // strict > keeps the lower index first among equals. For example, totals 150, 200 and 200
        // rank players 1, 2, 0, with tieCount 2.
        int topIndex = 0;
        int scoreMax = 0;
        int playerScores[] = new int[4];
        int topPlayers[] = new int[4];
        int tieCount = 0;
        for (int ixPlayer = 0; ixPlayer < game.playerCount; ixPlayer++)
        {
            playerScores[ixPlayer] = game.getPlayerSheet(ixPlayer).totalScore();
        }
        for (int top = 0; top < game.playerCount; top++)
        {
            for (int ixPlayer = 0; ixPlayer < game.playerCount; ixPlayer++)
            {
                if (playerScores[ixPlayer] > scoreMax)
                {
                    scoreMax = playerScores[ixPlayer];
                    topIndex = ixPlayer;
                }
            }

            topPlayers[top] = topIndex;
            if (top == 0)
            {
                for (int ixPlayer = 0; ixPlayer < game.playerCount; ixPlayer++)
                {
                    if (playerScores[topPlayers[0]] == playerScores[ixPlayer])
                    {
                        tieCount++;
                    }
                }
            }
            playerScores[topIndex] = 0;
            topIndex = 0;
            scoreMax = 0;
        }

        // A shared top total gives the tie heading instead of naming a winner.
        if (tieCount >= 2)
        {
            text = tieText + "\n" + "\n" + scoreLabel + " :" + "\n";
        } else
        {
            text = resultPlayerText + " " + (topPlayers[0] + 1) + " " + winsText + "!" + "\n" + "\n" + scoreLabel + " :" + "\n";
        }
        for (int ixRank = 0; ixRank < game.playerCount; ixRank++)
        {
            text = text + resultPlayerText + " " + (topPlayers[ixRank] + 1) + " : " + game.getPlayerSheet(topPlayers[ixRank]).totalScore() + "\n";
        }

        // Only human seats, with index below playerCount - computerCount, are copied into the
        // ranking, stored 1-based.
        int ixPlayer = 0;
        for (int ixRank = 0; ixRank < game.playerCount; ixRank++)
        {
            if (topPlayers[ixRank] < game.playerCount - game.computerCount)
            {
                sortedIndex[ixPlayer] = topPlayers[ixRank] + 1;
                sortedScores[ixPlayer] = game.getPlayerSheet(topPlayers[ixRank]).totalScore();
                ixPlayer++;
            }
        }
        return text;
    }

    // moves both cursors to the given category
    public void setCursor(int i)
    {
        // Maps a rowState index to the play cursor (groupIndex, subIndex) and the sheet cursor
        // (sheetColumn, sheetRow). Row 16 maps to group 2 slot 4 and to sheet column 1 row 6. Any
        // other value leaves all four unchanged.
        if (i == 0)
        {
            groupIndex = 0;
            sheetColumn = 0;
            subIndex = 0;
            sheetRow = 0;
        } else if (i == 1)
        {
            groupIndex = 0;
            sheetColumn = 0;
            subIndex = 1;
            sheetRow = 1;
        } else if (i == 2)
        {
            groupIndex = 0;
            sheetColumn = 0;
            subIndex = 2;
            sheetRow = 2;
        } else if (i == 3)
        {
            groupIndex = 0;
            sheetColumn = 0;
            subIndex = 3;
            sheetRow = 3;
        } else if (i == 4)
        {
            groupIndex = 0;
            sheetColumn = 0;
            subIndex = 4;
            sheetRow = 4;

        } else if (i == 5)
        {
            groupIndex = 0;
            sheetColumn = 0;
            subIndex = 5;
            sheetRow = 5;
        } else if (i == 6)
        {
            groupIndex = 1;
            sheetColumn = 1;
            subIndex = 0;
            sheetRow = 0;
        } else if (i == 7)
        {
            groupIndex = 1;
            sheetColumn = 1;
            subIndex = 1;
            sheetRow = 1;
        } else if (i == 8)
        {
            groupIndex = 1;
            sheetColumn = 1;
            subIndex = 2;
            sheetRow = 2;
        } else if (i == 9)
        {
            groupIndex = 1;
            sheetColumn = 1;
            subIndex = 3;
            sheetRow = 3;
        } else if (i == 10)
        {
            groupIndex = 1;
            sheetColumn = 1;
            subIndex = 4;
            sheetRow = 4;

        } else if (i == 11)
        {
            groupIndex = 1;
            sheetColumn = 1;
            subIndex = 5;
            sheetRow = 5;
        } else if (i == 16)
        {
            sheetColumn = 1;
            sheetRow = 6;
            subIndex = 4;
            groupIndex = 2;
        } else if (i == 12)
        {
            groupIndex = 2;
            sheetColumn = 2;
            subIndex = 0;
            sheetRow = 0;
        } else if (i == 13)
        {
            groupIndex = 2;
            sheetColumn = 2;
            subIndex = 1;
            sheetRow = 1;
        } else if (i == 14)
        {
            groupIndex = 2;
            sheetColumn = 2;
            subIndex = 2;
            sheetRow = 2;
        } else if (i == 15)
        {
            groupIndex = 2;
            sheetColumn = 2;
            subIndex = 3;
            sheetRow = 3;
        }
    }

    public void handleStateChange(int command)
    {
        // Command 2 saves the game. Command 3 leaves for the results menu if the screen is
        // view-only, and otherwise for the game menu.
        if (command == 2)
        {
            saveGame();
        } else if (command == 3)
        {
            GameMidlet.setScreenReady(false);
            if (viewOnly)
            {
                ((Yahtzee2) Canvas2.midlet).setBoard(new GameMenuScreen(game.gameType, sortedIndex, sortedScores));
            } else
            {
                ((Yahtzee2) Canvas2.midlet).setBoard(new GameMenuScreen(game));
            }
        }
    }

    public void setGameSaved(boolean saved)
    {
        // Store id 100 sets the quick-game flag and 101 the custom-game flag. Options are saved on
        // every call, and game settings only for 101.
        if (game.storeId == 100)
        {
            Yahtzee2.quickGameSaved = saved;
        } else if (game.storeId == 101)
        {
            Yahtzee2.customGameSaved = saved;
        }
        Yahtzee2.saveOptions();
        if (game.storeId == 101)
        {
            Yahtzee2.saveGameSettings();
        }
    }

    public void saveGame()
    {
        // The flag is cleared before the record is written and set after it. If accessRecord
        // throws, the flag stays false. The record is written under the store id as a string, with
        // type byte 0.
        ByteArrayOutputStream stateBytes = game.saveState();
        setGameSaved(false);
        GameMidlet.accessRecord((byte) 0, Integer.toString(game.storeId), stateBytes.toByteArray());
        setGameSaved(true);
    }
}
