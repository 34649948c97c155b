/*
 * Runs the menu canvas as a state machine over numbered screens. enterState builds each screen
 * from scratch: it fills its labels, layout bounds, paged text or value pickers, and an actions
 * table that the key handlers read to pick the next state. setActive must run first with
 * firstTime, because it builds the column and row tables, loads the three five-entry score tables
 * from record "H" and chooses the opening state. update completes the two-pass loading states
 * after drawScreen has painted the busy mark, and drawScreen paints according to menuMode. The
 * working settings and their saved copies are shared by the editor, the summary and the hand-over
 * to a new GameScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Pantalla de menú
public class GameMenuScreen extends Canvas2 {
    /**
     * A non-null game state sets fromGame. storeId 101 sets customGame and saves the player
     * state first. A null state leaves fromGame clear and sets menuMusicPending, so the first visit
     * to state 1 calls playMusic once.
     */
    public GameMenuScreen(GameState gameState) {
        // Of the GameState, only storeId is read here; whether the player state is saved depends
        // on that one value.
        if (gameState != null) {
            this.fromGame = true;
            // Any storeId other than 101 leaves customGame false, so a later state 18 starts with
            // default settings unless the editor sets customGame again.
            this.customGame = (gameState.storeId == 101);
            if (this.customGame) {
                Yahtzee2.saveGameSettings();
            }
        } else {
            this.fromGame = false;
            this.customGame = false;
            this.menuMusicPending = true;
        }
        // gameType starts at table 0; setActive copies it into savedGameType before the first
        // state is built.
        this.gameType = 0;
    }

    /**
     * Used after a game with scores to check against table gameType. playerNumbers holds the
     * 1-based numbers of the players whose scores are in newScores, in the same order. setActive
     * indexes newScores by the positions of playerNumbers, so newScores must be at least as long
     * as playerNumbers. insertSlot stays -1 until setActive finds a place.
     */
    public GameMenuScreen(int gameType, int[] playerNumbers, int[] newScores) {
        this.fromGame = true;
        this.playerNumbers = playerNumbers;
        this.newScores = newScores;
        // insertIndex starts at the first player. setActive moves it on to the first player whose
        // score finds a place in the table.
        this.insertIndex = 0;
        this.insertSlot = -1;
        // gameType picks which of the three score tables the new scores are checked against and
        // inserted into, because findInsertSlot and the insert loop in onKeyReleased both index
        // scoreValues by it.
        this.gameType = gameType;
    }

    /**
     * Switches to newState and rebuilds its screen from scratch. States 6, 18 and 19 take two
     * passes. On the first pass the state is recorded, loading is raised, only the busy mark's area
     * repaints and the method returns. drawScreen then paints the busy mark and sets busyShown,
     * and update calls this method again with the same state. That second pass clears loading
     * and goes on to the real build. prevState is not touched on the second pass, so it still
     * holds the state shown before the busy mark.
     */
    private void enterState(int newState) {
        // A first call arrives with loading clear and records the state. The held-back second call
        // arrives with loading still set and skips this block.
        if (!Yahtzee2.loading) {
            this.prevState = this.state;
            this.state = newState;
            // Only states 6, 18 and 19 set loading here. For every other state this is false, and
            // the build continues in this same call.
            Yahtzee2.loading = opensWithLoading(newState);
            if (Yahtzee2.loading) {
                GameMidlet.setScreenReady(false);
                // setScreenReady(false) pairs with the setScreenReady(true) that the second pass
                // reaches after its build.
                Canvas2.repaintArea(Yahtzee2.busyPosition[0], Yahtzee2.busyPosition[1], 24, 24);
                return;
            }
        } else if (Yahtzee2.busyShown) {
            Yahtzee2.loading = false;
            Yahtzee2.busyShown = false;
        }
        
        // resetState(false) drops everything the previous state built but keeps the score tables,
        // layout tables and settings. Each case therefore starts from null arrays and a rowCount
        // of -1.
        resetState(false);
        // States that set no label leave these empty, and the setLabel calls after the switch then
        // draw that key in its empty style.
        String leftLabel = "";
        String rightLabel = "";
        // Every build that reaches this point opens with the cursor on row 0 and the list
        // unscrolled.
        this.selectedRow = 0;
        this.scrollOffset = 0;
        
        switch (newState) {
            case 1:
                // menuMusicPending is set by the null-state constructor and after a name is
                // confirmed in state 9. Music therefore starts only on those visits to state 1,
                // not on every return to it.
                if (this.menuMusicPending) {
                    this.menuMusicPending = false;
                    Yahtzee2.playMusic(Yahtzee2.menuMusic, 1);
                }
                
                // 7 is the number of labels filled below.
                this.rowCount = 7;
                
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                this.titleText = Canvas2.getText((short)0);
                this.rowLabels = new String[this.rowCount];
                
                int i = 0;
                this.rowLabels[i++] = Canvas2.getText((short)60);
                this.rowLabels[i++] = Canvas2.getText((short)1);
                this.rowLabels[i++] = Canvas2.getText((short)2);
                this.rowLabels[i++] = Canvas2.getText((short)3);
                this.rowLabels[i++] = Canvas2.getText((short)4);
                this.rowLabels[i++] = Canvas2.getText((short)5);
                this.rowLabels[i++] = Canvas2.getText((short)6);
                
                leftLabel = Canvas2.getText((short)47);
                rightLabel = Canvas2.getText((short)45);
                
                // Centres the widest label, the 3-pixel gap and the selection arrow on the
                // 240-pixel screen. Example: a widest label of 100 and an arrow 16 wide give (240
                // - 100 - 3 - 16) / 2 = 60, and the column is then 180 wide. This overwrites the
                // MAIN_ROW column that setActive set, and states 1 and 2 recompute it on each
                // visit.
                this.columnPos[MAIN_ROW][POS] = (240 - measureMaxWidth(this.rowLabels, 
                    Yahtzee2.textFont) - 3 - Yahtzee2.selectionArrowSize[0]) / 2;
                this.columnPos[MAIN_ROW][SIZE] = 240 - this.columnPos[MAIN_ROW][POS];
                
                // layoutRows compares rowCount with the rows that fit, so rowCount must be set
                // before this call. With 7 rows it decides whether a scroll bar is reserved.
                layoutRows(MAIN_ROW, MAIN_ROW);
                this.drawTitleBand = true;
                this.drawRowBands = true;
                this.customGame = false;
                this.menuMode = 0;
                
                // Slots 0 and 1 hold the soft-key targets, and slots from 2 hold one target per
                // row, so n rows need n + 2 entries. Slot 0 is -2 because in menuMode 0 soft key 0
                // dispatches through actions[2 + selectedRow]; -2 only passes the != -1 test.
                this.actions = new int[this.rowCount + 2];
                this.actions[1] = 20;
                this.actions[0] = -2;
                
                int idx = 2;
                // The first row's target depends on quickGameSaved and optionFlags[5]: 11, 8 or 18.
                if (Yahtzee2.quickGameSaved) {
                    this.customGame = false;
                    this.actions[idx++] = 11;
                } else {
                    if (Yahtzee2.optionFlags[5]) {
                        this.actions[idx++] = 8;
                    } else {
                        this.actions[idx++] = 18;
                    }
                }
                
                // With customGameSaved the row opens the summary of the stored settings (10);
                // otherwise it opens the editor (4).
                this.actions[idx++] = Yahtzee2.customGameSaved ? 10 : 4;
                // The remaining rows open, in order, the score tables, options, help, about and
                // the quit prompt.
                this.actions[idx++] = 7;
                this.actions[idx++] = 3;
                this.actions[idx++] = 6;
                this.actions[idx++] = 5;
                this.actions[idx++] = 20;
                break;
                
            case 2:
                // Stored custom settings are loaded only when customGameSaved is set. Otherwise
                // the saved values left by setActive or an earlier state are kept.
                if (Yahtzee2.customGameSaved) {
                    Yahtzee2.loadGameSettings(this);
                }
                
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                this.titleText = Canvas2.getText((short)7);
                this.rowCount = 6;
                this.rowLabels = new String[this.rowCount];
                this.rowLabels[0] = Canvas2.getText((short)8);
                this.rowLabels[1] = Canvas2.getText((short)9);
                this.rowLabels[2] = Canvas2.getText((short)10);
                this.rowLabels[3] = Canvas2.getText((short)11);
                this.rowLabels[4] = Canvas2.getText((short)12);
                this.rowLabels[5] = Canvas2.getText((short)13);
                
                leftLabel = Canvas2.getText((short)47);
                rightLabel = Canvas2.getText((short)48);
                
                this.columnPos[MAIN_ROW][POS] = (240 - measureMaxWidth(this.rowLabels, 
                    Yahtzee2.textFont) - 3 - Yahtzee2.selectionArrowSize[0]) / 2;
                this.columnPos[MAIN_ROW][SIZE] = 240 - this.columnPos[MAIN_ROW][POS];
                
                layoutRows(MAIN_ROW, MAIN_ROW);
                this.drawTitleBand = true;
                this.drawRowBands = true;
                this.menuMode = 0;
                
                // Soft key 1 and the first row both start a game with the saved values (19). The
                // other rows open help, options and the prompts of states 16 and 17, and the last
                // row opens the quit prompt.
                this.actions = new int[this.rowCount + 2];
                this.actions[1] = 19;
                this.actions[0] = -2;
                
                this.actions[2] = 19;
                this.actions[3] = 6;
                this.actions[4] = 3;
                this.actions[5] = 16;
                this.actions[6] = 17;
                
                this.actions[7] = 20;
                break;
                
            case 3: // Opciones activables
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                
                // Etiquetas de activado/desactivado comunes a todas las opciones
                this.checkLabels = new String[2];
                this.checkLabels[0] = Canvas2.getText((short)38);
                this.checkLabels[1] = Canvas2.getText((short)39);
                
                this.titleText = Canvas2.getText((short)14);
                this.rowCount = 6;
                this.rowLabels = new String[this.rowCount];
                this.rowLabels[0] = Canvas2.getText((short)61);
                this.rowLabels[1] = Canvas2.getText((short)62);
                this.rowLabels[2] = Canvas2.getText((short)15);
                this.rowLabels[3] = Canvas2.getText((short)63);
                this.rowLabels[4] = Canvas2.getText((short)16);
                this.rowLabels[5] = Canvas2.getText((short)17);
                
                leftLabel = Canvas2.getText((short)49);
                rightLabel = Canvas2.getText((short)50);
                
                // Uses the SUB_ROW column and band. layoutRows may narrow bounds for a scroll bar,
                // and the arrow positions below are taken from the narrowed bounds.
                layoutRows(SUB_ROW, SUB_ROW);
                this.drawTitleBand = true;
                this.drawRowBands = true;
                this.menuMode = 1;
                
                Canvas2.selectPack((short)0);
                Yahtzee2.leftArrow = Canvas2.getObjects((short)15);
                Yahtzee2.rightArrow = Canvas2.getObjects((short)16);
                // The right arrow sits at the right end of bounds. The left arrow's x is
                // recomputed per row in drawScreen from valueWidths, so only its y is set here.
                // Both y values centre the arrow in the first row, and later rows add rowHeight
                // times their window position.
                Yahtzee2.arrowPositions[1][0] = bounds[0] + bounds[2] - Yahtzee2.selectionArrowSize[0];
                Yahtzee2.arrowPositions[1][1] = bounds[1] + (rowHeight - Yahtzee2.selectionArrowSize[1]) / 2;
                Yahtzee2.arrowPositions[0][1] = bounds[1] + (rowHeight - Yahtzee2.selectionArrowSize[1]) / 2;
                
                // checkStates is a working copy. optionFlags changes only when soft key 0 confirms
                // in onKeyReleased, so leaving with soft key 1 keeps the stored flags, although
                // sounds started or stopped while toggling stay as they are.
                this.checkStates = new boolean[Yahtzee2.optionFlags.length];
                this.checkStates[0] = Yahtzee2.optionFlags[0];
                this.checkStates[1] = Yahtzee2.optionFlags[1];
                this.checkStates[2] = Yahtzee2.optionFlags[2];
                this.checkStates[3] = Yahtzee2.optionFlags[3];
                this.checkStates[4] = Yahtzee2.optionFlags[4];
                this.checkStates[5] = Yahtzee2.optionFlags[5];
                
                // A row shows the first check label when its state is on and the second when it is
                // off.
                this.valueLabels = new String[Yahtzee2.optionFlags.length];
                this.valueLabels[0] = this.checkStates[0] ? checkLabels[0] : checkLabels[1];
                this.valueLabels[1] = this.checkStates[1] ? checkLabels[0] : checkLabels[1];
                this.valueLabels[2] = this.checkStates[2] ? checkLabels[0] : checkLabels[1];
                this.valueLabels[3] = this.checkStates[3] ? checkLabels[0] : checkLabels[1];
                this.valueLabels[4] = this.checkStates[4] ? checkLabels[0] : checkLabels[1];
                this.valueLabels[5] = this.checkStates[5] ? checkLabels[0] : checkLabels[1];
                
                this.valueWidths = new int[Yahtzee2.optionFlags.length];
                // Every row shares one width, the wider of the two check labels plus 12 pixels,
                // because any row can show either label.
                this.valueWidths[0] = 12 + measureMaxWidth(checkLabels, Yahtzee2.textFont);
                for (int row = 1; row < Yahtzee2.optionFlags.length; row++) {
                    this.valueWidths[row] = this.valueWidths[0];
                }
                
                this.actions = new int[2];
                // Both soft keys return to the menu that opened this screen: 2 when it came from
                // state 2, and 1 otherwise. Soft key 0 also commits the options before it leaves.
                if (this.prevState != 2) {
                    this.actions[1] = 1;
                    this.actions[0] = 1;
                } else {
                    this.actions[1] = 2;
                    this.actions[0] = 2;
                }
                break;
                
            case 4: // Ajustes de la partida
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                
                // Both name arrays are indexed by values in 0..2, which matches the ranges
                // cycleIndex keeps gameType and difficulty in.
                this.gameTypeNames = new String[3];
                this.gameTypeNames[0] = Canvas2.getText((short)40);
                this.gameTypeNames[1] = Canvas2.getText((short)41);
                this.gameTypeNames[2] = Canvas2.getText((short)59);
                
                this.difficultyNames = new String[3];
                this.difficultyNames[0] = Canvas2.getText((short)42);
                this.difficultyNames[1] = Canvas2.getText((short)43);
                this.difficultyNames[2] = Canvas2.getText((short)44);
                
                this.titleText = Canvas2.getText((short)18);
                this.rowCount = 4;
                this.rowLabels = new String[this.rowCount];
                this.rowLabels[0] = Canvas2.getText((short)19);
                this.rowLabels[1] = Canvas2.getText((short)20);
                this.rowLabels[2] = Canvas2.getText((short)21);
                this.rowLabels[3] = Canvas2.getText((short)22);
                
                leftLabel = Canvas2.getText((short)52);
                rightLabel = Canvas2.getText((short)51);
                
                layoutRows(SUB_ROW, SUB_ROW);
                this.drawTitleBand = true;
                this.drawRowBands = true;
                // Only the first two rows show at first with the defaults set below. onKeyReleased
                // recomputes rowCount and windowRows from the chosen values.
                this.windowRows = 2;
                this.menuMode = 1;
                // The editor opens with the defaults each time: one player, no computer players,
                // table 0 and difficulty 0. Values from an earlier visit are not kept.
                this.playerCount = 1;
                this.computerCount = 0;
                this.gameType = 0;
                this.difficulty = 0;
                // customGame set here makes state 18 keep the values chosen in this editor instead
                // of resetting them.
                this.customGame = true;
                
                Canvas2.selectPack((short)0);
                Yahtzee2.leftArrow = Canvas2.getObjects((short)15);
                Yahtzee2.rightArrow = Canvas2.getObjects((short)16);
                Yahtzee2.arrowPositions[1][0] = bounds[0] + bounds[2] - Yahtzee2.selectionArrowSize[0];
                Yahtzee2.arrowPositions[1][1] = bounds[1] + (rowHeight - Yahtzee2.selectionArrowSize[1]) / 2;
                Yahtzee2.arrowPositions[0][1] = bounds[1] + (rowHeight - Yahtzee2.selectionArrowSize[1]) / 2;
                
                // onKeyReleased updates valueLabels in step with the four settings after each
                // change, so drawScreen never formats the values itself.
                this.valueLabels = new String[4];
                this.valueLabels[0] = this.gameTypeNames[this.gameType];
                this.valueLabels[1] = "" + this.playerCount;
                this.valueLabels[2] = "" + this.computerCount;
                this.valueLabels[3] = this.difficultyNames[this.difficulty];
                
                this.valueWidths = new int[4];
                // Widths cover the largest value each row can show: "4" for playerCount and "3" for
                // computerCount, since computerCount is at most playerCount-1.
                this.valueWidths[0] = 8 + measureMaxWidth(this.gameTypeNames, Yahtzee2.textFont);
                this.valueWidths[1] = 12 + Canvas2.textWidth(Yahtzee2.textFont, "4");
                this.valueWidths[2] = 12 + Canvas2.textWidth(Yahtzee2.textFont, "3");
                this.valueWidths[3] = 6 + measureMaxWidth(this.difficultyNames, Yahtzee2.textFont);
                
                // Soft key 0 goes to the rules (8) when optionFlags[5] is set, and straight to a
                // new game (18) otherwise. Soft key 1 returns to the main menu.
                this.actions = new int[2];
                this.actions[1] = 1;
                if (Yahtzee2.optionFlags[5]) {
                    this.actions[0] = 8;
                } else {
                    this.actions[0] = 18;
                }
                break;
                
            case 5:
                // The text uses the THIRD_ROW column, a 13-pixel margin on each side, over the
                // SUB_ROW band.
                this.layoutRows(THIRD_ROW, SUB_ROW);
                this.drawTitleBand = true;
                this.drawRowBands = false;
                
                // The about pack is held only while the text is built. It is released once the
                // wrapped copy is in itemLists.
                Yahtzee2.loadTexts(Yahtzee2.TEXT_ABOUT);
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_ABOUT]);
                
                String aboutText = Canvas2.getText((short)1);
                // The app version is placed between the two text pieces.
                aboutText = aboutText + Canvas2.midlet.getAppVersion();
                aboutText += Canvas2.getText((short)2);
                this.titleText = Canvas2.getText((short)0);
                
                this.itemLists = new Vector[1];
                // drawScreen casts each element of the returned Vector to a Vector of lines and
                // draws one element per page. itemLists[i].size() is therefore a page count, and
                // the scroll bar shows only above one page.
                this.itemLists[0] = Canvas2.wrapText(aboutText, this.bounds, Yahtzee2.textFont, true);
                
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                rightLabel = Canvas2.getText((short)46);
                this.menuMode = 2;
                this.itemIndex = 0;
                this.pageIndex = 0;
                this.centerItems = false;
                this.textAnchor = Graphics.LEFT;
                // Soft key 0 is disabled with -1, and its label is empty as well. Soft key 1
                // returns to the main menu.
                this.actions = new int[2];
                this.actions[1] = 1;
                this.actions[0] = -1;
                
                Yahtzee2.releaseTexts(Yahtzee2.TEXT_ABOUT);
                break;
                
            case 6:
                this.layoutRows(THIRD_ROW, THIRD_ROW);
                this.drawTitleBand = true;
                this.drawRowBands = false;
                
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                rightLabel = Canvas2.getText((short)46);
                
                // The topic pack is held only while the nine titles are copied. It is released
                // before loadHelpPages loads each page pack in turn.
                Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_TOPICS);
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_TOPICS]);
                
                // Nine pages, one per entry of messageLabels. loadHelpPages fills itemLists in the
                // same order.
                this.itemLists = new Vector[9];
                this.messageLabels = new String[9];
                this.titleText = Canvas2.getText((short)0);
                this.messageLabels[0] = Canvas2.getText((short)1);
                this.messageLabels[1] = Canvas2.getText((short)2);
                this.messageLabels[2] = Canvas2.getText((short)3);
                this.messageLabels[3] = Canvas2.getText((short)4);
                this.messageLabels[4] = Canvas2.getText((short)5);
                this.messageLabels[5] = Canvas2.getText((short)6);
                this.messageLabels[6] = Canvas2.getText((short)7);
                this.messageLabels[7] = Canvas2.getText((short)8);
                this.messageLabels[8] = Canvas2.getText((short)9);
                
                Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_TOPICS);
                
                // layoutMessage sizes the title box from messageLabels, so the titles must be
                // filled first. It also fetches the arrow objects that LEFT and RIGHT highlight.
                this.layoutMessage(MAIN_ROW);
                this.menuMode = 2;
                this.itemIndex = 0;
                this.pageIndex = 0;
                this.centerItems = false;
                this.textAnchor = Graphics.LEFT;
                this.actions = new int[2];
                this.actions[0] = -1;
                // Soft key 1 returns to whichever menu opened help.
                if (this.prevState != 2) {
                    this.actions[1] = 1;
                } else {
                    this.actions[1] = 2;
                }
                // loadHelpPages runs last because it wraps text into bounds and repaints using
                // rowPos, both of which must be set by then.
                this.loadHelpPages();
                break;
                
            case 7: // Tabla de puntuaciones
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                this.drawTitleBand = true;
                this.drawRowBands = true;
                
                // The three table titles reuse the game type names, so itemIndex picks both the
                // title and the table shown.
                this.messageLabels = new String[3];
                this.messageLabels[0] = Canvas2.getText((short)40); 
                this.messageLabels[1] = Canvas2.getText((short)41); 
                this.messageLabels[2] = Canvas2.getText((short)59); 
                
                this.titleText = Canvas2.getText((short)23);
                rightLabel = Canvas2.getText((short)54);
                leftLabel = Canvas2.getText((short)53);
                
                // Names and scores share these bounds. drawScreen draws the names left-aligned and
                // the scores right-aligned, so line k of both lists lines up on screen.
                this.layoutRows(THIRD_ROW, FOURTH_ROW);
                this.itemLists = new Vector[3];
                
                String[] nameLabels = new String[3];
                String[] scoreLabels = new String[3];
                this.scoreLists = new Vector[3];
                
                // i is the variable declared in case 1, which shares the switch block's scope.
                // Each table becomes two strings of five newline-ended lines, names in one and
                // scores in the other, in rank order.
                for (i = 0; i < 3; i++) {
                    if (this.scoreValues.length > 0) {
                        nameLabels[i] = "";
                        scoreLabels[i] = "";
                        for (int j = 0; j < 5; j++) {
                            nameLabels[i] = nameLabels[i] + this.scoreNames[i][j] + "\n";
                            scoreLabels[i] = scoreLabels[i] + this.scoreValues[i][j] + "\n";
                        }
                    }
                }
                
                this.itemLists[0] = Canvas2.wrapText(nameLabels[0], this.bounds, Yahtzee2.textFont, true);
                this.scoreLists[0] = Canvas2.wrapText(scoreLabels[0], this.bounds, Yahtzee2.textFont, true);
                this.itemLists[1] = Canvas2.wrapText(nameLabels[1], this.bounds, Yahtzee2.textFont, true);
                this.scoreLists[1] = Canvas2.wrapText(scoreLabels[1], this.bounds, Yahtzee2.textFont, true);
                this.itemLists[2] = Canvas2.wrapText(nameLabels[2], this.bounds, Yahtzee2.textFont, true);
                this.scoreLists[2] = Canvas2.wrapText(scoreLabels[2], this.bounds, Yahtzee2.textFont, true);
                
                // FIFTH_ROW (y 68) places the title box above the table lines, which start at
                // FOURTH_ROW (y 120).
                this.layoutMessage(FIFTH_ROW);
                this.menuMode = 2;
                this.itemIndex = 0;
                this.pageIndex = 0;
                this.centerItems = false;
                this.textAnchor = Graphics.LEFT;
                // Soft key 0 asks whether to reset the tables (15), and soft key 1 returns to the
                // main menu.
                this.actions = new int[2];
                this.actions[1] = 1;
                this.actions[0] = 15;
                break;
                
            case 8:
                this.layoutRows(THIRD_ROW, THIRD_ROW);
                this.drawTitleBand = true;
                this.drawRowBands = false;
                
                Yahtzee2.loadTexts(Yahtzee2.TEXT_RULES);
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_RULES]);
                
                // Two page sets: set 0 holds the text for the selected table, and set 1 a text
                // that is the same for every table. LEFT and RIGHT switch between them, and each
                // has its own title.
                this.messageLabels = new String[2];
                this.messageLabels[0] = Canvas2.getText((short)2);
                this.messageLabels[1] = Canvas2.getText((short)1);
                this.titleText = Canvas2.getText((short)0);
                
                this.itemLists = new Vector[2];
                
                // After soft key 0 confirmed state 10 or 11, the text follows the stored table
                // (savedGameType); otherwise it follows the table chosen in the editor (gameType).
                if (!this.resumeChosen && this.gameType == 0 ||
                    this.resumeChosen && this.savedGameType == 0) {
                    this.itemLists[0] = Canvas2.wrapText(Canvas2.getText((short)4), 
                         this.bounds, Yahtzee2.textFont, true);
                } else if (!this.resumeChosen && this.gameType == 1 ||
                           this.resumeChosen && this.savedGameType == 1) {
                    this.itemLists[0] = Canvas2.wrapText(Canvas2.getText((short)5), 
                         this.bounds, Yahtzee2.textFont, true);
                } else if (!this.resumeChosen && this.gameType == 2 ||
                           this.resumeChosen && this.savedGameType == 2) {
                    this.itemLists[0] = Canvas2.wrapText(Canvas2.getText((short)6), 
                         this.bounds, Yahtzee2.textFont, true);
                }
                
                this.itemLists[1] = Canvas2.wrapText(Canvas2.getText((short)3), 
                     this.bounds, Yahtzee2.textFont, true);
                
                Yahtzee2.releaseTexts(Yahtzee2.TEXT_RULES);
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                
                leftLabel = Canvas2.getText((short)52);
                rightLabel = Canvas2.getText((short)46);
                
                this.layoutMessage(MAIN_ROW);
                this.menuMode = 2;
                this.itemIndex = 0;
                this.pageIndex = 0;
                this.centerItems = false;
                this.textAnchor = Graphics.LEFT;
                // Soft key 0 starts the game, with the saved values (19) after state 10 or 11 was
                // confirmed and as a new game (18) otherwise. Soft key 1 returns to the main menu.
                this.actions = new int[2];
                this.actions[1] = 1;
                if (this.resumeChosen) {
                    this.actions[0] = 19;
                } else {
                    this.actions[0] = 18;
                }
                break;
                
            case 9: // Entrada del nombre para la tabla de puntuaciones
                Yahtzee2.playMusic(Yahtzee2.highScoreMusic, 1);
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                this.titleText = Canvas2.getText((short)24);
                this.layoutRows(SUB_ROW, SUB_ROW);
                this.drawTitleBand = true;
                this.drawRowBands = false;
                
                // While dialogs is set, update, onKeyReleased and drawScreen all serve
                // dialogs[dialogIndex]. onKeyReleased clears it once no further score earns a
                // place.
                this.dialogs = new TextInput[1];
                this.dialogs[0] = new TextInput(8, "", true, -9997,
                    Yahtzee2.textFont, 120, 
                    this.bounds[1], this.bounds[3] - Yahtzee2.lineHeight);
                this.dialogs[0].caretVisible = true;
                
                this.menuMode = 2;
                this.itemIndex = 0;
                this.pageIndex = 0;
                this.centerItems = false;
                this.textAnchor = Graphics.HCENTER;
                this.dialogIndex = 0;
                
                this.itemLists = new Vector[1];
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                
                String prompt = Canvas2.getText((short)25);
                // The prompt names the player whose score is at insertIndex.
                prompt = prompt + " " + this.playerNumbers[this.insertIndex] + "\n";
                prompt = prompt + Canvas2.getText((short)26) + "\n";
                
                this.itemLists[0] = Canvas2.wrapText(prompt, this.bounds, Yahtzee2.textFont, true);
                
                // Soft key 1 is disabled. actions[0] stays 0 until a name is confirmed;
                // onKeyReleased fills it before its soft-key dispatch reads it.
                this.actions = new int[2];
                this.actions[1] = -1;
                break;
                
            case 10: // Resumen de los ajustes de la partida
                if (Yahtzee2.customGameSaved) {
                    Yahtzee2.loadGameSettings(this);
                }
                
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                this.gameTypeNames = new String[3];
                this.gameTypeNames[0] = Canvas2.getText((short)40);
                this.gameTypeNames[1] = Canvas2.getText((short)41);
                this.gameTypeNames[2] = Canvas2.getText((short)59);
                
                this.difficultyNames = new String[3];
                this.difficultyNames[0] = Canvas2.getText((short)42);
                this.difficultyNames[1] = Canvas2.getText((short)43);
                this.difficultyNames[2] = Canvas2.getText((short)44);
                
                leftLabel = Canvas2.getText((short)56);
                rightLabel = Canvas2.getText((short)55);
                
                // The summary opens with a heading line. gameTypeNames and difficultyNames are
                // indexed by the saved values, so those must lie in 0..2 here.
                String summary = Canvas2.getText((short)27);
                summary = summary + "\n";
                // The computer-player and difficulty lines appear only when savedComputerCount is
                // above 0.
                summary += Canvas2.getText((short)28) + " : " + this.gameTypeNames[this.savedGameType] + "\n";
                summary += Canvas2.getText((short)29) + " : " + this.savedPlayerCount + "\n";
                if (this.savedComputerCount > 0) {
                    summary += Canvas2.getText((short)30) + " : " + this.savedComputerCount + "\n";
                    summary += Canvas2.getText((short)31) + " : " + this.difficultyNames[this.savedDifficulty];
                }
                
                // The name arrays are needed only to build the summary and are dropped at once.
                this.gameTypeNames = null;
                this.difficultyNames = null;
                
                this.layoutRows(SUB_ROW, THIRD_ROW);
                this.drawTitleBand = true;
                this.drawRowBands = true;
                
                this.itemLists = new Vector[1];
                this.itemLists[0] = Canvas2.wrapText(summary, this.bounds, Yahtzee2.textFont, true);
                
                this.menuMode = 2;
                this.itemIndex = 0;
                this.pageIndex = 0;
                this.centerItems = false;
                this.textAnchor = Graphics.HCENTER;
                // customGame makes state 19 pass customGameSaved as its last argument, and makes
                // state 18 keep the current values instead of the defaults.
                this.customGame = true;
                // Soft key 1 goes back to the editor (4). Soft key 0 shows the rules first when
                // optionFlags[5] is set and otherwise starts the saved game. Confirming here sets
                // resumeChosen, so the rules follow savedGameType.
                this.actions = new int[2];
                this.actions[1] = 4;
                if (Yahtzee2.optionFlags[5]) {
                    this.actions[0] = 8;
                } else {
                    this.actions[0] = 19;
                }
                break;
                
            case 11:
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                leftLabel = Canvas2.getText((short)56);
                rightLabel = Canvas2.getText((short)55);
                showMessage(Canvas2.getText((short)32), Graphics.HCENTER, true);
                
                // Both the working and the saved settings go back to the defaults, so state 19
                // starts a one-player game on table 0 and passes quickGameSaved as its last
                // argument.
                this.customGame = false;
                this.playerCount = 1;
                this.computerCount = 0;
                this.difficulty = 0;
                this.gameType = 0;
                this.savedPlayerCount = this.playerCount;
                this.savedComputerCount = this.computerCount;
                this.savedGameType = this.gameType;
                this.savedDifficulty = this.difficulty;
                this.actions = new int[2];
                
                // With optionFlags[5], both keys show the rules first. Otherwise soft key 0
                // resumes with the saved values (19), and soft key 1 starts a new game (18), whose
                // last GameState argument is false.
                if (Yahtzee2.optionFlags[5]) {
                    this.actions[0] = 8;
                    this.actions[1] = 8;
                } else {
                    this.actions[0] = 19;
                    this.actions[1] = 18;
                }
                break;
                
            case 15: // Confirmación de borrado de puntuaciones
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                leftLabel = Canvas2.getText((short)58);
                rightLabel = Canvas2.getText((short)50);
                showMessage(Canvas2.getText((short)33), Graphics.HCENTER, true);
                
                // Both keys return to the score tables; soft key 0 also restores and saves the
                // defaults in onKeyReleased.
                this.actions = new int[2];
                this.actions[0] = 7;
                this.actions[1] = 7;
                break;
                
            case 16:
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                leftLabel = Canvas2.getText((short)56);
                rightLabel = Canvas2.getText((short)55);
                showMessage(Canvas2.getText((short)34), Graphics.HCENTER, true);
                
                // Soft key 0 opens the editor (4), and soft key 1 returns to menu 2.
                this.actions = new int[2];
                this.actions[0] = 4;
                this.actions[1] = 2;
                break;
                
            case 17:
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                leftLabel = Canvas2.getText((short)56);
                rightLabel = Canvas2.getText((short)55);
                
                String menuPrompt = Canvas2.getText((short)35);
                menuPrompt = menuPrompt + "\n" + Canvas2.getText((short)37);
                showMessage(menuPrompt, Graphics.HCENTER, true);
                
                this.actions = new int[2];
                // Soft key 0 goes to the main menu, and soft key 1 back to menu 2.
                this.actions[0] = 1;
                this.actions[1] = 2;
                break;
                
            case 18: // Empezar una partida nueva
                // Values chosen in the editor survive only when customGame is set; otherwise the
                // defaults are used.
                if (!this.customGame) {
                    this.playerCount = 1;
                    this.computerCount = 0;
                    this.difficulty = 0;
                    this.gameType = 0;
                }
                // This setScreenReady(true) pairs with the false from the first loading pass. The
                // case returns, so the label setup after the switch is skipped.
                GameMidlet.setScreenReady(true);
                // In state 0, drawScreen paints nothing but the busy mark, and that only while
                // loading is set. This pass has already cleared loading.
                this.state = 0;
                ((Yahtzee2)Canvas2.midlet).setBoard(new GameScreen(
                    new GameState(this.customGame, this.playerCount, this.computerCount,
                    this.difficulty, this.gameType, false)));
                return;
                
            case 19: // Empezar una partida con los ajustes guardados
                GameMidlet.setScreenReady(true);
                // Passes the saved values rather than the working ones. The last argument is
                // customGameSaved for a custom game and quickGameSaved otherwise.
                this.state = 0;
                ((Yahtzee2)Canvas2.midlet).setBoard(new GameScreen(
                    new GameState(this.customGame, this.savedPlayerCount, this.savedComputerCount,
                    this.savedDifficulty, this.savedGameType, 
                    this.customGame ? Yahtzee2.customGameSaved : Yahtzee2.quickGameSaved)));
                return;
                
            case 20: // Confirmación de salida
                Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                leftLabel = Canvas2.getText((short)56);
                rightLabel = Canvas2.getText((short)55);
                
                String quitPrompt = Canvas2.getText((short)36);
                // When the prompt is opened from menu 2, a second line is appended to it.
                if (this.prevState == 2) {
                    quitPrompt = quitPrompt + "\n" + Canvas2.getText((short)37);
                }
                showMessage(quitPrompt, Graphics.HCENTER, true);
                
                this.actions = new int[2];
                // Soft key 0 exits through state 21. Soft key 1 returns to prevState, the screen
                // that opened the prompt, as recorded on entry.
                this.actions[0] = 21;
                this.actions[1] = this.prevState;
                break;
                
            case 21: // Salir
                // Returns at once, so no labels or arrow frames are set for this state.
                Canvas2.midlet.shutdown();
                return;
        }
        
        // Each arrow frame is reset to 0 when its object was loaded for this state and to 2 when
        // it was not. This clears any highlight left from the previous screen.
        Yahtzee2.arrowFrames[0] = Yahtzee2.leftArrow != null ? 0 : 2;
        Yahtzee2.arrowFrames[1] = Yahtzee2.rightArrow != null ? 0 : 2;
        Yahtzee2.arrowFrames[2] = Yahtzee2.upArrow != null ? 0 : 2;
        Yahtzee2.arrowFrames[3] = Yahtzee2.downArrow != null ? 0 : 2;
        
        // An empty label draws the key in style 1. onKeyReleased ignores that key's code, since it
        // checks the label length.
        setLabel(0, leftLabel, Yahtzee2.leftBounds, 
          leftLabel.length() != 0 ? 5 : 1);
        setLabel(1, rightLabel, Yahtzee2.rightBounds, 
          rightLabel.length() != 0 ? 5 : 1);
        
        // The screen is marked ready and a full redraw is requested only after the whole state is
        // built.
        GameMidlet.setScreenReady(true);
        Canvas2.refresh();
    }

    /**
     * Clears what one state builds. fullReset also drops the score and layout tables and pack 1.
     * After that, enterState cannot lay out rows until setActive runs with firstTime.
     */
    private void resetState(boolean fullReset) {
        // Cleared labels use style 0, which differs from the style 1 that enterState gives empty
        // labels at the end of a build.
        setLabel(0, "", Yahtzee2.leftBounds, 0);
        setLabel(1, "", Yahtzee2.rightBounds, 0);
        // The key queue is cleared on every state change, before the new state's actions are
        // filled.
        Canvas2.midlet.clearKeyQueue();
        
        this.gameTypeNames = null;
        this.difficultyNames = null;
        this.valueWidths = null;
        this.checkLabels = null;
        this.checkStates = null;
        this.valueLabels = null;
        this.thumbPos = null;
        this.scrollBarRect = null;
        this.thumbSprite = null;
        this.thumbSize = null;
        this.rowLabels = null;
        this.bounds = null;
        this.titleText = "";
        this.actions = null;
        this.rowCount = -1;
        this.selectedRow = 0;
        this.drawTitleBand = false;
        this.drawRowBands = false;
        this.centerItems = false;
        this.textAnchor = Graphics.LEFT;
        this.messageRect = null;
        this.messageLabels = null;
        this.itemIndex = -1;
        this.pageIndex = -1;
        this.itemLists = null;
        this.scoreLists = null;
        // fromGame is cleared on every reset. setActive reads it before the first enterState, so
        // only the opening choice of state sees it.
        this.fromGame = false;
        
        // Each state fetches the arrow objects it needs again. A null arrow turns off its
        // highlight handling in both key handlers.
        Yahtzee2.leftArrow = null;
        Yahtzee2.rightArrow = null;
        Yahtzee2.upArrow = null;
        Yahtzee2.downArrow = null;
        
        Yahtzee2.bannerPosition[0] = 0;
        Yahtzee2.bannerPosition[1] = 0;
        // Clearing loading here also ends a loading pass whose busy mark was never painted, since
        // enterState carries on into the build in that case.
        Yahtzee2.loading = false;
        this.keySequence = "";
        
        if (fullReset) {
            this.scoreValues = null;
            this.scoreNames = null;
            this.insertIndex = -1;
            this.playerNumbers = null;
            this.newScores = null;
            this.lastKeyTime = 0L;
            this.columnPos = null;
            this.rowPos = null;
            
            // Pack 1 and the menu texts that setActive(true) loaded are released only by the full
            // reset.
            Canvas2.freeResource((short)1);
            Yahtzee2.releaseTexts(Yahtzee2.TEXT_MENUS);
        }
    }

    /**
     * Steps current by one within min..max and wraps at either end. Example: with min 1 and max 4,
     * up from 4 gives 1 and down from 1 gives 4. When min equals max, as for computerCount with
     * one player (0..0), the value stays put.
     */
    private int cycleIndex(int current, int min, int max, boolean up) {
        int next = current;
        if (up) {
            if (next < max) {
                next++;
            } else {
                next = min;
            }
        } else {
            if (next > min) {
                next--;
            } else {
                next = max;
            }
        }
        return next;
    }

    /**
     * Builds the nine help page sets in the order of the topic titles. For each, it loads a text
     * pack, wraps its first text into bounds and releases the pack before the next one is loaded.
     */
    private void loadHelpPages() {
        // Clearing the entries first drops the references to any earlier pages before new ones are
        // built.
        for (int i = 0; i < this.itemLists.length; i++) {
            this.itemLists[i] = null;
        }
        
        Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_1);
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_1]);
        this.itemLists[0] = Canvas2.wrapText(Canvas2.getText((short)0), 
            this.bounds, Yahtzee2.textFont, true);
        Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_1);
        
        Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_2);
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_2]);
        this.itemLists[1] = Canvas2.wrapText(Canvas2.getText((short)0), 
            this.bounds, Yahtzee2.textFont, true);
        Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_2);
        
        Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_3);
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_3]);
        this.itemLists[2] = Canvas2.wrapText(Canvas2.getText((short)0), 
            this.bounds, Yahtzee2.textFont, true);
        Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_3);
        
        Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_4);
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_4]);
        this.itemLists[3] = Canvas2.wrapText(Canvas2.getText((short)0), 
            this.bounds, Yahtzee2.textFont, true);
        Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_4);
        
        Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_5);
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_5]);
        this.itemLists[4] = Canvas2.wrapText(Canvas2.getText((short)0), 
            this.bounds, Yahtzee2.textFont, true);
        Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_5);
        
        Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_6);
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_6]);
        this.itemLists[5] = Canvas2.wrapText(Canvas2.getText((short)0), 
            this.bounds, Yahtzee2.textFont, true);
        Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_6);
        
        Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_7);
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_7]);
        this.itemLists[6] = Canvas2.wrapText(Canvas2.getText((short)0), 
            this.bounds, Yahtzee2.textFont, true);
        Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_7);
        
        Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_8);
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_8]);
        this.itemLists[7] = Canvas2.wrapText(Canvas2.getText((short)0), 
            this.bounds, Yahtzee2.textFont, true);
        Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_8);
        
        Yahtzee2.loadTexts(Yahtzee2.TEXT_HELP_9);
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_HELP_9]);
        this.itemLists[8] = Canvas2.wrapText(Canvas2.getText((short)0), 
            this.bounds, Yahtzee2.textFont, true);
        Yahtzee2.releaseTexts(Yahtzee2.TEXT_HELP_9);
        
        // If a paint during the loads set busyShown, loading is cleared and the body
        // repainted here. Otherwise the next update would enter the state again.
        if (Yahtzee2.busyShown) {
            Yahtzee2.loading = false;
            Yahtzee2.busyShown = false;
            Canvas2.repaintArea(0, this.rowPos[MAIN_ROW][POS], 240, this.rowPos[MAIN_ROW][SIZE]);
        }
        
        // This marks the screen ready even while loading is still set, and enterState calls
        // setScreenReady(true) again after its switch.
        GameMidlet.setScreenReady(true);
    }

    /**
     * Fills the default five entries of each of the three tables in descending score order. That
     * keeps the tables sorted, which the strict comparison in findInsertSlot depends on.
     */
    private void initScores() {
        // Tabla 0
        this.scoreValues[0][0] = 270;
        this.scoreValues[0][1] = 240;
        this.scoreValues[0][2] = 200;
        this.scoreValues[0][3] = 170;
        this.scoreValues[0][4] = 150;
        
        this.scoreNames[0][0] = "ALDO";
        this.scoreNames[0][1] = "BREE";
        this.scoreNames[0][2] = "CYRUS";
        this.scoreNames[0][3] = "DORA";
        this.scoreNames[0][4] = "EMIL";
        
        // Tabla 1
        this.scoreValues[1][0] = 270;
        this.scoreValues[1][1] = 240;
        this.scoreValues[1][2] = 200;
        this.scoreValues[1][3] = 170;
        this.scoreValues[1][4] = 150;
        
        this.scoreNames[1][0] = "FINN";
        this.scoreNames[1][1] = "GWEN";
        this.scoreNames[1][2] = "HUGO";
        this.scoreNames[1][3] = "IRIS";
        this.scoreNames[1][4] = "JUDE";
        
        // Tabla 2
        this.scoreValues[2][0] = 330;
        this.scoreValues[2][1] = 300;
        this.scoreValues[2][2] = 270;
        this.scoreValues[2][3] = 240;
        this.scoreValues[2][4] = 230;
        
        this.scoreNames[2][0] = "KAI";
        this.scoreNames[2][1] = "FINN";
        this.scoreNames[2][2] = "LENA";
        this.scoreNames[2][3] = "MILO";
        this.scoreNames[2][4] = "NORA";
    }

    /**
     * Record "H" holds the three tables in order, each with five entries written as a short score
     * followed by a UTF name. setActive reads back exactly this order. Scores must fit in a signed
     * 16-bit value to read back unchanged. Any exception, including a null name, drops the save
     * silently.
     */
    private void saveScores() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            for (int i = 0; i < this.scoreValues.length; i++) {
                for (int j = 0; j < this.scoreValues[i].length; j++) {
                    dos.writeShort(this.scoreValues[i][j]);
                    dos.writeUTF(this.scoreNames[i][j]);
                }
            }
            dos.close();
            baos.close();
            
            // Mode 0 with the byte array stores the tables under "H". setActive reads them back
            // with mode 1 and a null array.
            GameMidlet.accessRecord((byte)0, "H", baos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first slot in table gameType whose score is strictly lower, so a tie goes
     * below the existing entry. Example: 240 against 270,240,200,170,150 gives slot 2, and 150
     * gives -1.
     */
    private int findInsertSlot(int scoreIndex) {
        for (int slot = 0; slot < 5; slot++) {
            // scoreIndex indexes newScores, and gameType picks the table.
            if (this.newScores[scoreIndex] > this.scoreValues[this.gameType][slot]) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Lays out the title box above paged text, wide enough for the longest of messageLabels plus
     * 12 pixels and an arrow on each side, and places the two arrows inside its corners. Example:
     * text 100 wide with a 16-pixel arrow gives x (240 - 112) / 2 - 16 = 48 and width 176 - 48 +
     * 16 = 144, so the box spans 48 to 192, centred.
     */
    private void layoutMessage(int row) {
        // Pack 0 must be selected for the two getObjects calls below.
        Canvas2.selectPack((short)0);
        int textWidth = measureMaxWidth(this.messageLabels, Yahtzee2.textFont);
        
        this.messageRect = new int[4];
        this.messageRect[0] = (240 - textWidth - 12) / 2 - Yahtzee2.selectionArrowSize[0];
        this.messageRect[1] = this.rowPos[row][POS];
        this.messageRect[2] = (240 + textWidth + 12) / 2 - this.messageRect[0] + Yahtzee2.selectionArrowSize[0];
        this.messageRect[3] = this.rowHeight;
        
        Yahtzee2.leftArrow = Canvas2.getObjects((short)15);
        Yahtzee2.rightArrow = Canvas2.getObjects((short)16);
        
        Yahtzee2.arrowPositions[0][0] = this.messageRect[0] + 1;
        Yahtzee2.arrowPositions[0][1] = this.messageRect[1] + 1;
        // The right arrow sits one pixel in from the box's right edge, mirroring the left arrow's
        // one-pixel inset.
        Yahtzee2.arrowPositions[1][0] = (this.messageRect[0] + this.messageRect[2] - 
            Yahtzee2.selectionArrowSize[0]) - 1;
        Yahtzee2.arrowPositions[1][1] = this.messageRect[1] + 1;
    }

    /**
     * Centres the frame drawn at bannerPosition horizontally on the 240-pixel screen.
     */
    private void showMessage(String text, int anchor, boolean center) {
        Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
        // The text uses the SUB_ROW column over the MAIN_ROW band. When center is true, drawScreen
        // replaces the top edge to centre the current page vertically.
        this.layoutRows(SUB_ROW, MAIN_ROW);
        
        Yahtzee2.bannerPosition[0] = (240 - Yahtzee2.bannerSize[0]) / 2;
        Yahtzee2.bannerPosition[1] = 0;
        
        // A single page set with no messageLabels, so LEFT and RIGHT do nothing here and only UP
        // and DOWN can turn pages.
        this.itemLists = new Vector[1];
        this.itemLists[0] = Canvas2.wrapText(text, this.bounds, Yahtzee2.textFont, true);
        
        this.menuMode = 2;
        this.itemIndex = 0;
        this.pageIndex = 0;
        this.centerItems = center;
        this.textAnchor = anchor;
        // Message screens draw no title band or row bands.
        this.drawTitleBand = false;
        this.drawRowBands = false;
    }

    /**
     * Sets bounds from columnPos[column] and rowPos[row], then counts the full rows that fit.
     * Example: a height of 200 with rowHeight 24 gives 8 visible rows.
     */
    private void layoutRows(int column, int row) {
        this.bounds = new int[4];
        this.bounds[0] = this.columnPos[column][POS];
        this.bounds[1] = this.rowPos[row][POS];
        this.bounds[2] = this.columnPos[column][SIZE];
        this.bounds[3] = this.rowPos[row][SIZE];
        
        this.visibleRows = this.bounds[3] / this.rowHeight;
        
        // Si no caben todas las filas se reserva sitio para la barra de desplazamiento
        if (this.rowCount > this.visibleRows || this.rowCount == -1) {
            // Text screens never set rowCount, so it stays -1 from resetState and they always
            // reserve the bar. drawScreen shows the bar only when the current page set has more
            // than one page.
            this.windowRows = this.visibleRows;
            
            // The scroll arrows come from pack 0, and the thumb sprite and its size from pack 1,
            // which setActive(true) loaded.
            Canvas2.selectPack((short)0);
            Yahtzee2.upArrow = Canvas2.getObjects((short)17);
            Yahtzee2.downArrow = Canvas2.getObjects((short)18);
            
            Canvas2.selectPack((short)1);
            this.thumbSprite = Canvas2.getObjects((short)1);
            this.thumbSize = Canvas2.getInts((short)0);
            
            // The text area loses the bar width plus a 5-pixel gap and moves left by that amount
            // divided by 240 / column x. Example: a 10-pixel thumb and column x 60 move bounds[0]
            // left by 15 / 4 = 3.
            this.bounds[2] -= 5 + this.thumbSize[0];
            this.bounds[0] -= (5 + this.thumbSize[0]) / (240 / this.columnPos[column][POS]);
            
            // The bar sits flush with the right screen edge and spans the full height of bounds.
            this.scrollBarRect = new int[4];
            this.scrollBarRect[0] = 240 - this.thumbSize[0];
            this.scrollBarRect[1] = this.bounds[1];
            this.scrollBarRect[2] = this.thumbSize[0];
            this.scrollBarRect[3] = this.bounds[3];
            
            // The down arrow is drawn over the bottom of the bar, one pixel lower, and the up
            // arrow starts one pixel above its top.
            Yahtzee2.arrowPositions[3][0] = this.scrollBarRect[0];
            Yahtzee2.arrowPositions[3][1] = (this.scrollBarRect[1] + this.scrollBarRect[3] -
                Yahtzee2.arrowSizes[3][1]) + 1;
            
            Yahtzee2.arrowPositions[2][0] = this.scrollBarRect[0];
            Yahtzee2.arrowPositions[2][1] = this.scrollBarRect[1] - 1;
            
            // The thumb starts just below the up arrow, which is the position the key handlers
            // compute for row 0 or page 0.
            this.thumbPos = new int[2];
            this.thumbPos[0] = this.scrollBarRect[0];
            this.thumbPos[1] = Yahtzee2.arrowPositions[2][1] + Yahtzee2.arrowSizes[2][1];
        } else {
            // Without a scroll bar, the window shows every row.
            this.windowRows = this.rowCount;
        }
    }

    /**
     * Returns the widest label in pixels for the given font, or -1 when the array is empty.
     */
    private int measureMaxWidth(String[] labels, Object[] fonts) {
        int max = -1;
        for (int i = 0; i < labels.length; i++) {
            int width = Canvas2.textWidth(fonts, labels[i]);
            if (width > max) {
                max = width;
            }
        }
        return max;
    }

    /**
     * True for states 6, 18 and 19, the states enterState opens with a loading pass.
     */
    private boolean opensWithLoading(int newState) {
        boolean result = false;
        if (newState != 18 && newState != 19) {
            if (newState == 6) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * With firstTime, this builds the layout tables, loads the scores and picks the first state.
     * It opens name entry (9) if a new score earns a place and the main menu (1) otherwise.
     * Without scores it opens 2 when fromGame is set and 1 when not. Without firstTime it
     * does a full reset.
     */
    public void setActive(boolean firstTime) {
        if (firstTime) {
            // The settings start at their defaults and the saved copies match them, with gameType
            // kept as the constructor set it.
            this.playerCount = 1;
            this.computerCount = 0;
            this.difficulty = 0;
            this.savedPlayerCount = this.playerCount;
            this.savedComputerCount = this.computerCount;
            this.savedGameType = this.gameType;
            this.savedDifficulty = this.difficulty;
            
            Canvas2.selectPack((short)0);
            this.columnPos = new int[3][2];
            this.rowPos = new int[5][2];
            
            // columnPos holds x and width for three columns, and rowPos holds y and height for
            // five bands. Both are indexed by the constants at the end of the class.
            this.columnPos[MAIN_ROW][POS] = 60;
            this.columnPos[MAIN_ROW][SIZE] = 240 - this.columnPos[MAIN_ROW][POS];
            this.columnPos[SUB_ROW][POS] = 3;
            // SUB_ROW and THIRD_ROW keep equal margins on both sides: 3 pixels gives a width of
            // 234, and 13 gives 214.
            this.columnPos[SUB_ROW][SIZE] = 240 - this.columnPos[SUB_ROW][POS] * 2;
            this.columnPos[THIRD_ROW][POS] = 13;
            this.columnPos[THIRD_ROW][SIZE] = 240 - this.columnPos[THIRD_ROW][POS] * 2;
            
            // Each band runs from its top down to 20 pixels plus one and a half soft-key heights
            // above the bottom of the 320-pixel screen. Example: top 40 and soft-key height 20
            // give 320 - 40 - 30 - 20 = 230.
            this.rowPos[MAIN_ROW][POS] = (Integer)Canvas2.getValue((short)6);
            this.rowPos[MAIN_ROW][SIZE] = (320 - this.rowPos[MAIN_ROW][POS]) - 
                (Yahtzee2.leftBounds[3] + (Yahtzee2.leftBounds[3] / 2)) - 20;
            
            this.rowPos[SUB_ROW][POS] = (Integer)Canvas2.getValue((short)7);
            this.rowPos[SUB_ROW][SIZE] = (320 - this.rowPos[SUB_ROW][POS]) - 
                (Yahtzee2.leftBounds[3] + (Yahtzee2.leftBounds[3] / 2)) - 20;
            
            this.rowPos[THIRD_ROW][POS] = (Integer)Canvas2.getValue((short)8);
            this.rowPos[THIRD_ROW][SIZE] = (320 - this.rowPos[THIRD_ROW][POS]) - 
                (Yahtzee2.leftBounds[3] + (Yahtzee2.leftBounds[3] / 2)) - 20;
            
            this.rowPos[FOURTH_ROW][POS] = 120;
            this.rowPos[FOURTH_ROW][SIZE] = (320 - this.rowPos[FOURTH_ROW][POS]) - 
                (Yahtzee2.leftBounds[3] + (Yahtzee2.leftBounds[3] / 2)) - 20;
            
            this.rowPos[FIFTH_ROW][POS] = 68;
            this.rowPos[FIFTH_ROW][SIZE] = (320 - this.rowPos[FIFTH_ROW][POS]) - 
                (Yahtzee2.leftBounds[3] + (Yahtzee2.leftBounds[3] / 2)) - 20;
            
            // Title and row heights come from values 9 and 10 of pack 0, which is selected above.
            this.titleHeight = (Integer)Canvas2.getValue((short)9);
            this.rowHeight = (Integer)Canvas2.getValue((short)10);
            
            this.scoreValues = new int[3][5];
            this.scoreNames = new String[3][5];
            
            // The defaults are filled before the read, so any entries a failed or short read does
            // not reach keep their default values.
            initScores();
            
            try {
                byte[] data = GameMidlet.accessRecord((byte)1, "H", null);
                if (data != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    
                    for (int i = 0; i < this.scoreValues.length; i++) {
                        for (int j = 0; j < this.scoreValues[i].length; j++) {
                            this.scoreValues[i][j] = dis.readShort();
                            this.scoreNames[i][j] = dis.readUTF();
                        }
                    }
                    bais.close();
                    dis.close();
                } else {
                    // With no stored record, the defaults are written as the first record.
                    saveScores();
                }
            } catch (Exception e) {
            }
            
            // Pack 1 must be loaded before any state is entered, because layoutRows fetches the
            // thumb from it.
            Canvas2.loadResource((short)1, null);
            Canvas2.selectPack((short)1);
            
            Yahtzee2.loadTexts(Yahtzee2.TEXT_MENUS);
            
            if (this.fromGame && this.playerNumbers != null) {
                int slot = -1;
                // The search stops at the first player whose score earns a place. insertIndex is
                // left on that player, or on the last player when none earns one.
                for (int idx = 0; idx < this.playerNumbers.length && slot == -1; idx++) {
                    slot = findInsertSlot(idx);
                    this.insertIndex = idx;
                }
                
                if (slot != -1) {
                    this.insertSlot = slot;
                    // Later players are checked one at a time in onKeyReleased, after each name is
                    // saved, against the table as changed by the earlier inserts.
                    this.enterState(9);
                } else {
                    // With no place earned, the settings go back to their defaults before the main
                    // menu opens.
                    this.gameType = 0;
                    this.computerCount = 0;
                    this.playerCount = 1;
                    this.difficulty = 0;
                    this.enterState(1);
                }
            } else {
                if (this.fromGame) {
                    this.enterState(2);
                } else {
                    this.enterState(1);
                }
            }
        } else {
            resetState(true);
        }
    }

    /**
     * Runs once per tick. It ends the key sequence after a pause, finishes a held loading pass and
     * ticks the name dialog.
     */
    public void update(long ms) {
        if (this.state == 1 || this.state == 2) {
            // A sequence ends when no key has been released for at least 1000 ms. Only then is the
            // collected text compared with the fixed string.
            if (Canvas2.midlet.getElapsedTime() - this.lastKeyTime >= 1000L &&
                this.collectingSequence) {
                this.collectingSequence = false;
                if (this.keySequence.equals("*0**00***000")) {
                    // A match toggles autoRoll and sets saveEnabled, and a sound confirms it. Any
                    // other sequence is dropped without effect.
                    Yahtzee2.autoRoll = !Yahtzee2.autoRoll;
                    Yahtzee2.saveEnabled = true;
                    
                    Yahtzee2.playEffect(Yahtzee2.scoreSound, 1);
                }
            }
        }
        
        // This is the second pass of the loading started in enterState.
        if (Yahtzee2.busyShown) {
            enterState(this.state);
        }
        
        if (this.dialogs != null) {
            this.dialogs[this.dialogIndex].update(ms);
        }
    }

    public void onKeyPressed(int keyCode) {
        // Durante una secuencia de teclas se ignoran las teclas de función
        if (this.collectingSequence || this.skipKey) {
            // A soft key pressed during a sequence, or while an earlier one is being skipped, only
            // sets skipKey. Its release is then ignored as well.
            if (keyCode == -9996 || keyCode == -9997) {
                this.skipKey = true;
                return;
            }
        }
        
        // No key is handled while a loading pass is pending.
        if (Yahtzee2.loading) {
            return;
        }
        
        // DOWN moves down and UP moves up, without wrapping. The old row repaints before the move
        // and the new row after it.
        if ((keyCode == DOWN || keyCode == UP) &&
            (this.menuMode == 0 || this.menuMode == 1)) {
            
            Canvas2.repaintArea(0, this.bounds[1] + 
                (this.selectedRow - this.scrollOffset) * this.rowHeight, 
                240, this.rowHeight);
            
            if (keyCode == DOWN) {
                // When the next row would leave the window, the list scrolls with the cursor
                // unless the cursor is already on the last row. Example: with windowRows 5 and
                // scrollOffset 0, DOWN on row 4 moves to row 5 with scrollOffset 1.
                if (this.selectedRow + 1 - this.scrollOffset >= this.windowRows) {
                    if (this.selectedRow + 1 < this.rowCount) {
                        this.selectedRow++;
                        this.scrollOffset++;
                    }
                } else {
                    this.selectedRow++;
                }
            } else if (keyCode == UP) {
                // At the top of the window, the cursor moves up only while the list is scrolled.
                // With scrollOffset 0 on row 0, nothing changes.
                if (this.selectedRow - this.scrollOffset == 0) {
                    if (this.selectedRow > 0 && this.scrollOffset > 0) {
                        this.selectedRow--;
                        this.scrollOffset--;
                    }
                } else {
                    this.selectedRow--;
                }
            }
            
            Canvas2.repaintArea(0, this.bounds[1] + 
                (this.selectedRow - this.scrollOffset) * this.rowHeight, 
                240, this.rowHeight);
        }
        
        // For row lists with a bar, the thumb moves on every key press in proportion to
        // selectedRow over rowCount - 1. Example: a track of 100 and 7 rows put row 3 at 3 * 100 /
        // 6 = 50 pixels below the up arrow.
        if (this.scrollBarRect != null && this.menuMode != 2) {
            Canvas2.repaintArea(this.scrollBarRect[0], this.scrollBarRect[1],
                this.scrollBarRect[2], this.scrollBarRect[3]);
            
            int scrollStart = Yahtzee2.arrowPositions[2][1] + Yahtzee2.arrowSizes[2][1];
            int trackLength = (this.scrollBarRect[3] - Yahtzee2.arrowSizes[2][1] * 2) -
                this.thumbSize[1] + 2;
            this.thumbPos[1] = scrollStart +
                this.selectedRow * trackLength / (this.rowCount - 1);
        }
        
        // Highlight repaints run only when both side arrows were loaded for this state. In
        // menuMode 1, the left arrow's x is taken from the right end of bounds, two arrow widths
        // and a value width.
        if (Yahtzee2.rightArrow != null && Yahtzee2.leftArrow != null && 
            (keyCode == LEFT || keyCode == RIGHT)) {
            
            if (this.menuMode == 1) {
                Canvas2.repaintArea((this.bounds[2] - 
                    Yahtzee2.selectionArrowSize[0] * 2) - 
                    this.valueWidths[this.selectedRow - this.scrollOffset], 
                    Yahtzee2.arrowPositions[0][1] + 
                    this.rowHeight * (this.selectedRow - this.scrollOffset), 
                    Yahtzee2.selectionArrowSize[0], Yahtzee2.selectionArrowSize[1]);
            } else {
                Canvas2.repaintArea(Yahtzee2.arrowPositions[0][0], 
                    Yahtzee2.arrowPositions[0][1] + 
                    this.rowHeight * (this.selectedRow - this.scrollOffset), 
                    Yahtzee2.selectionArrowSize[0], Yahtzee2.selectionArrowSize[1]);
            }
            
            Canvas2.repaintArea(Yahtzee2.arrowPositions[1][0], 
                Yahtzee2.arrowPositions[1][1] + 
                this.rowHeight * (this.selectedRow - this.scrollOffset), 
                Yahtzee2.selectionArrowSize[0], Yahtzee2.selectionArrowSize[1]);
            
            // LEFT highlights the left arrow and RIGHT the right one with frame 1; onKeyReleased
            // puts frame 0 back.
            Yahtzee2.arrowFrames[keyCode == LEFT ? 0 : 1] = 1;
        } else if (Yahtzee2.downArrow != null && Yahtzee2.upArrow != null && 
                   (keyCode == UP || keyCode == DOWN) &&
                   ((this.scrollBarRect != null && this.itemLists == null) ||
                    (this.scrollBarRect != null && this.itemLists != null &&
                     this.itemLists[this.itemIndex].size() > 1))) {
            
            Canvas2.repaintArea(Yahtzee2.arrowPositions[2][0], Yahtzee2.arrowPositions[2][1], 
                Yahtzee2.arrowSizes[2][0], Yahtzee2.arrowSizes[2][1]);
            Canvas2.repaintArea(Yahtzee2.arrowPositions[3][0], Yahtzee2.arrowPositions[3][1], 
                Yahtzee2.arrowSizes[3][0], Yahtzee2.arrowSizes[3][1]);
            
            // UP highlights the top scrollbar arrow and DOWN the bottom one.
            Yahtzee2.arrowFrames[keyCode == UP ? 2 : 3] = 1;
        }
        
        // A pressed soft key is drawn in style 3 and blocks the queue; onKeyReleased redraws it in
        // style 5.
        if (this.softKeyLabels[0].length() != 0 && keyCode == -9996) {
            setLabel(0, this.softKeyLabels[0], Yahtzee2.leftBounds, 3);
            GameMidlet.queueBlocked = true;
        } else if (this.softKeyLabels[1].length() != 0 && keyCode == -9997) {
            setLabel(1, this.softKeyLabels[1], Yahtzee2.rightBounds, 3);
            GameMidlet.queueBlocked = true;
        }
    }

    /**
     * Checks run in a fixed order. Loading and a swallowed key come first. Then comes the secret
     * sequence, then highlight and soft-key redraws, then number shortcuts and per-mode handling.
     * Soft-key dispatch is last, so the handlers can set actions[0] before it is read.
     */
    public void onKeyReleased(int keyCode) {
        if (Yahtzee2.loading) {
            return;
        }
        
        if (this.skipKey) {
            this.skipKey = false;
            return;
        }
        
        if (this.state == 1 || this.state == 2) {
            // Secuencia secreta: '#' la inicia y luego se recogen '0' y '*'
            if (keyCode == KEY_POUND && !this.collectingSequence) {
                this.collectingSequence = true;
                this.keySequence = "";
                this.lastKeyTime = Canvas2.midlet.getElapsedTime();
                return;
            }
            
            if (this.collectingSequence) {
                if (keyCode == KEY_NUM0) {
                    this.keySequence += "0";
                } else if (keyCode == KEY_STAR) {
                    this.keySequence += "*";
                }
                this.lastKeyTime = Canvas2.midlet.getElapsedTime();
                return;
            }
        }
        
        // Quitar el resaltado de las flechas
        if (Yahtzee2.rightArrow != null && Yahtzee2.leftArrow != null && 
            (keyCode == LEFT || keyCode == RIGHT)) {
            
            if (this.menuMode == 1) {
                // En modo 1, calcular la posición de la flecha izquierda según el ancho del texto del valor
                Canvas2.repaintArea((this.bounds[2] - Yahtzee2.selectionArrowSize[0] * 2) - 
                    this.valueWidths[this.selectedRow - this.scrollOffset], 
                    Yahtzee2.arrowPositions[0][1] + this.rowHeight * (this.selectedRow - this.scrollOffset), 
                    Yahtzee2.selectionArrowSize[0], Yahtzee2.selectionArrowSize[1]);
            } else {
                Canvas2.repaintArea(Yahtzee2.arrowPositions[0][0], 
                    Yahtzee2.arrowPositions[0][1] + 
                    this.rowHeight * (this.selectedRow - this.scrollOffset), 
                    Yahtzee2.selectionArrowSize[0], Yahtzee2.selectionArrowSize[1]);
            }
            
            Canvas2.repaintArea(Yahtzee2.arrowPositions[1][0], 
                Yahtzee2.arrowPositions[1][1] + 
                this.rowHeight * (this.selectedRow - this.scrollOffset), 
                Yahtzee2.selectionArrowSize[0], Yahtzee2.selectionArrowSize[1]);
            
            Yahtzee2.arrowFrames[keyCode == LEFT ? 0 : 1] = 0;
        } else if (Yahtzee2.downArrow != null && Yahtzee2.upArrow != null && 
                   (keyCode == UP || keyCode == DOWN) &&
                   ((this.scrollBarRect != null && this.itemLists == null) ||
                    (this.scrollBarRect != null && this.itemLists != null &&
                     this.itemLists[this.itemIndex].size() > 1))) {
            
            Canvas2.repaintArea(Yahtzee2.arrowPositions[2][0], Yahtzee2.arrowPositions[2][1], 
                Yahtzee2.arrowSizes[2][0], Yahtzee2.arrowSizes[2][1]);
            Canvas2.repaintArea(Yahtzee2.arrowPositions[3][0], Yahtzee2.arrowPositions[3][1], 
                Yahtzee2.arrowSizes[3][0], Yahtzee2.arrowSizes[3][1]);
            
            Yahtzee2.arrowFrames[keyCode == UP ? 2 : 3] = 0;
        }
        
        // Restores the normal style of a released soft key that onKeyPressed drew in its pressed
        // style.
        if (this.softKeyLabels[0].length() != 0 && keyCode == -9996) {
            setLabel(0, this.softKeyLabels[0], Yahtzee2.leftBounds, 5);
        } else if (this.softKeyLabels[1].length() != 0 && keyCode == -9997) {
            setLabel(1, this.softKeyLabels[1], Yahtzee2.rightBounds, 5);
        }
        
        // Number keys pick rows directly, '1' being row 0. In menuMode 0 the row's target opens at
        // once, and in menuMode 1 only the cursor moves, and only to rows inside the window.
        // Example: '3' in the main menu opens actions[4]. On text screens rowCount is -1, so no
        // key passes this test.
        if (keyCode >= '1' && keyCode < '1' + this.rowCount) {
            if (this.menuMode == 0) {
                Yahtzee2.playEffect(Yahtzee2.selectSound, 1);
                this.enterState(this.actions[2 + keyCode - '1']);
            } else if (this.menuMode == 1 && (keyCode - '1' < this.windowRows)) {
                Yahtzee2.playEffect(Yahtzee2.selectSound, 1);
                Canvas2.repaintArea(0, this.bounds[1] + this.selectedRow * this.rowHeight, 
                    240, this.rowHeight);
                this.selectedRow = keyCode - '1';
                Canvas2.repaintArea(0, this.bounds[1] + this.selectedRow * this.rowHeight, 
                    240, this.rowHeight);
            }
            return;
        }
        
        // menuMode 1 value lists are handled per state: 4 is the settings editor and 3 the option
        // toggles.
        if (this.menuMode == 1) {
            if (this.state == 4) {
                if (keyCode == LEFT || keyCode == RIGHT) {
                    if (this.selectedRow == 0) {
                        // gameType cycles through 0..2, so RIGHT from table 2 returns to table 0.
                        this.gameType = cycleIndex(
                            this.gameType, 0, 2, keyCode == RIGHT);
                        this.valueLabels[this.selectedRow] = 
                            this.gameTypeNames[this.gameType];
                    } else if (this.selectedRow == 1) {
                        // playerCount runs 1..4, or 2..4 on table 1. Values outside the range wrap:
                        // going down from the minimum gives 4.
                        this.playerCount = cycleIndex(
                            this.playerCount, 
                            this.gameType == 1 ? 2 : 1, 
                            4, keyCode == RIGHT);
                        this.valueLabels[this.selectedRow] = "" + this.playerCount;
                    } else if (this.selectedRow == 2) {
                        // The range is 0..playerCount-1, so with playerCount 1 the only value is 0.
                        this.computerCount = cycleIndex(
                            this.computerCount, 0, this.playerCount - 1, keyCode == RIGHT);
                        this.valueLabels[this.selectedRow] = "" + this.computerCount;
                    } else if (this.selectedRow == 3) {
                        this.difficulty = cycleIndex(
                            this.difficulty, 0, 2, keyCode == RIGHT);
                        this.valueLabels[this.selectedRow] = 
                            this.difficultyNames[this.difficulty];
                    }
                    
                    // Changing one value can invalidate the others, so the rules are applied after
                    // every change. Table 1 needs at least 2 players. There must be fewer computer
                    // players than players. With no computer players, difficulty goes back to 0.
                    if (this.gameType == 1 && this.playerCount == 1) {
                        this.playerCount = 2;
                        this.valueLabels[1] = "2";
                    }
                    
                    if (this.computerCount >= this.playerCount) {
                        this.computerCount = this.playerCount - 1;
                        this.valueLabels[2] = "" + this.computerCount;
                    }
                    
                    if (this.computerCount == 0) {
                        this.difficulty = 0;
                        this.valueLabels[3] = this.difficultyNames[this.difficulty];
                    }
                }
                
                // Shows only the rows that matter: 2 by default, 3 when the table is 1 or there is
                // more than one player, and 4 once there is a computer player. Example: table 0, 3
                // players and 1 computer player give 4 rows.
                this.rowCount = 2;
                if (this.gameType == 1 || this.playerCount > 1) {
                    this.rowCount = 3;
                }
                
                if (this.computerCount > 0) {
                    this.rowCount = 4;
                }
                
                // When the list shrinks while scrolled, the window is pulled back one row so that
                // it does not run past the last row.
                if (this.scrollOffset + this.windowRows > this.rowCount && 
                    this.scrollOffset > 0) {
                    this.scrollOffset--;
                }
                
                // This runs on every key release in state 4, not only LEFT and RIGHT. windowRows
                // is capped by visibleRows, the number of rows that fit in bounds.
                this.windowRows = this.rowCount < this.visibleRows ? 
                    this.rowCount : this.visibleRows;
                
                // Rows can appear or vanish, so the whole band is repainted instead of single
                // rows.
                Canvas2.repaintArea(0, this.rowPos[MAIN_ROW][POS], 240, this.rowPos[MAIN_ROW][SIZE]);
                
            } else if (this.state == 3) {
                if (keyCode == LEFT || keyCode == RIGHT) {
                    // LEFT and RIGHT both toggle, and the change takes effect at once. Turning row
                    // 0 or row 1 on plays a sound and turning row 3 on vibrates. Turning row 0 off
                    // stops three music tracks, row 1 off stops four effects, and row 3 off stops
                    // all sounds.
                    this.checkStates[this.selectedRow] = !this.checkStates[this.selectedRow];
                    this.valueLabels[this.selectedRow] = 
                        this.checkStates[this.selectedRow] ? 
                        this.checkLabels[0] : this.checkLabels[1];
                    
                    if (this.checkStates[this.selectedRow]) {
                        if (this.selectedRow == 0) {
                            GameMidlet.getSoundManager().playSound(
                                Yahtzee2.resultsMusic, 1, 1);
                        } else if (this.selectedRow == 1) {
                            GameMidlet.getSoundManager().playSound(
                                Yahtzee2.scoreSound, 1, 2);
                        } else if (this.selectedRow == 3) {
                            ((Yahtzee2)Canvas2.midlet).vibrate(false, false);
                        }
                    } else {
                        if (this.selectedRow == 0) {
                            GameMidlet.getSoundManager().stopSound(Yahtzee2.resultsMusic);
                            GameMidlet.getSoundManager().stopSound(Yahtzee2.highScoreMusic);
                            GameMidlet.getSoundManager().stopSound(Yahtzee2.menuMusic);
                        } else if (this.selectedRow == 1) {
                            GameMidlet.getSoundManager().stopSound(Yahtzee2.scoreSound);
                            GameMidlet.getSoundManager().stopSound(Yahtzee2.rollSound);
                            GameMidlet.getSoundManager().stopSound(Yahtzee2.backSound);
                            GameMidlet.getSoundManager().stopSound(Yahtzee2.selectSound);
                        } else if (this.selectedRow == 3) {
                            GameMidlet.getSoundManager().stopAll();
                        }
                    }
                } else if (this.softKeyLabels[0].length() != 0 && keyCode == -9996) {
                    // Soft key 0 copies the six working states into optionFlags and saves them,
                    // before the common dispatch below leaves the screen.
                    if (this.actions[0] != -1) {
                        Yahtzee2.optionFlags[0] = this.checkStates[0];
                        Yahtzee2.optionFlags[1] = this.checkStates[1];
                        Yahtzee2.optionFlags[2] = this.checkStates[2];
                        Yahtzee2.optionFlags[3] = this.checkStates[3];
                        Yahtzee2.optionFlags[4] = this.checkStates[4];
                        Yahtzee2.optionFlags[5] = this.checkStates[5];
                        Yahtzee2.saveOptions();
                    }
                }
            }
        } else if (this.menuMode == 2) {
            // menuMode 2 covers paged text, messages and the name dialog.
            boolean needsUpdate = false;
            
            // LEFT and RIGHT switch between labelled page sets, starting each at its first page
            // with the thumb at the top.
            if (this.messageLabels != null && (keyCode == LEFT || keyCode == RIGHT)) {
                needsUpdate = true;
                this.itemIndex = cycleIndex(
                    this.itemIndex, 0, this.messageLabels.length - 1, 
                    keyCode == RIGHT);
                this.pageIndex = 0;
                
                // The thumb is reset only when the new set has several pages, since single-page
                // sets show no scroll bar.
                if (this.itemLists[this.itemIndex].size() > 1) {
                    this.thumbPos[1] =
                        Yahtzee2.arrowPositions[2][1] + Yahtzee2.arrowSizes[2][1];
                }
            }
            
            // UP and DOWN turn pages without wrapping. Example: with 3 pages and a track of 60,
            // page 1 puts the thumb 30 pixels down.
            if (this.itemLists[this.itemIndex].size() > 1) {
                // needsUpdate is set for any key while the set has several pages, so every release
                // repaints the text band.
                needsUpdate = true;
                int prevPage = this.pageIndex;
                
                if (keyCode == UP && this.pageIndex > 0) {
                    this.pageIndex--;
                } else if (keyCode == DOWN &&
                    this.pageIndex < this.itemLists[this.itemIndex].size() - 1) {
                    this.pageIndex++;
                }
                
                if (prevPage != this.pageIndex) {
                    int scrollStart = 
                        Yahtzee2.arrowPositions[2][1] + Yahtzee2.arrowSizes[2][1];
                    int trackLength = (this.scrollBarRect[3] -
                        Yahtzee2.arrowSizes[2][1] * 2) - this.thumbSize[1];
                    this.thumbPos[1] = scrollStart +
                        this.pageIndex * trackLength / (this.itemLists[this.itemIndex].size() - 1);
                }
            }
            
            if (needsUpdate) {
                Canvas2.repaintArea(0, this.rowPos[MAIN_ROW][POS], 240, this.rowPos[MAIN_ROW][SIZE]);
            }
            
            // Every released key goes to the dialog first. Both soft keys then show labels while
            // the dialog holds text and go blank in style 1 while it is empty, so the dispatch at
            // the end cannot confirm an empty name.
            if (this.dialogs != null) {
                this.dialogs[this.dialogIndex].handleKey(keyCode);
                
                if (!this.dialogs[this.dialogIndex].isEmpty()) {
                    Canvas2.selectPack(Yahtzee2.textSections[Yahtzee2.TEXT_MENUS]);
                    setLabel(0, Canvas2.getText((short)49), Yahtzee2.leftBounds, 5);
                    setLabel(1, Canvas2.getText((short)57), Yahtzee2.rightBounds, 5);
                } else {
                    setLabel(0, "", Yahtzee2.leftBounds, 1);
                    setLabel(1, "", Yahtzee2.rightBounds, 1);
                }
                
                // Confirming inserts the name at insertSlot in table gameType, with the score at
                // insertIndex.
                if (this.state == 9 && keyCode == -9996 && 
                    !this.dialogs[this.dialogIndex].isEmpty() && 
                    this.insertSlot != -1) {
                    
                    int prevScore = this.newScores[this.insertIndex];
                    String prevName = this.dialogs[this.dialogIndex].getText();
                    
                    // Insertar la nueva entrada desplazando hacia abajo las siguientes
                    for (int slot = this.insertSlot; slot < 5; slot++) {
                        // Each slot takes the entry carried down from the slot above and passes
                        // its own on, and the old fifth entry is dropped. Example: an insert at
                        // slot 2 moves the entries at 2 and 3 down to 3 and 4.
                        int tempScore = this.scoreValues[this.gameType][slot];
                        String tempName = this.scoreNames[this.gameType][slot];
                        
                        this.scoreValues[this.gameType][slot] = prevScore;
                        this.scoreNames[this.gameType][slot] = prevName;
                        
                        prevScore = tempScore;
                        prevName = tempName;
                    }
                    
                    saveScores();
                    // The next player's score is checked against the updated table. actions[0]
                    // becomes 9 to ask for another name or 1 to return to the main menu, and the
                    // dispatch at the end of this method reads it.
                    this.insertIndex++;
                    this.insertSlot = this.insertIndex < this.newScores.length ? 
                        findInsertSlot(this.insertIndex) : -1;
                    this.actions[0] = this.insertSlot != -1 ? 9 : 1;
                    
                    if (this.actions[0] == 1) {
                        this.gameType = 0;
                        this.computerCount = 0;
                        this.playerCount = 1;
                        this.difficulty = 0;
                        // Leaving for state 1 resets the settings and drops the dialog.
                        this.dialogIndex = -1;
                        this.dialogs = null;
                    }
                }
            }
            
            // Restores and saves the default tables. The dispatch below then returns to the score
            // tables.
            if (this.state == 15 && this.softKeyLabels[0].length() != 0 && keyCode == -9996) {
                if (this.actions[0] != -1) {
                    initScores();
                    saveScores();
                }
            }
            
            // resumeChosen records whether this release confirmed state 10 or 11. Any other
            // release in menuMode 2 clears it, and state 8 reads it when it is built.
            if (this.softKeyLabels[0].length() != 0 && keyCode == -9996 && 
                this.actions[0] != -1 && 
                (this.state == 11 || this.state == 10)) {
                this.resumeChosen = true;
            } else {
                this.resumeChosen = false;
            }
        }
        
        // After a name is confirmed, the next visit to state 1 calls playMusic once.
        if (this.softKeyLabels[0].length() != 0 && keyCode == -9996) {
            if (this.state == 9) {
                this.menuMusicPending = true;
            }
        }
        
        // The common soft-key dispatch. Soft key 0 opens the selected row's target in menuMode 0
        // and actions[0] otherwise, and soft key 1 opens actions[1]. A target of -1 disables a
        // key, and so does a blank label, because the label length is checked first.
        if (this.softKeyLabels[0].length() != 0 && keyCode == -9996) {
            if (this.actions[0] != -1) {
                Yahtzee2.playEffect(Yahtzee2.selectSound, 1);
                
                if (this.menuMode == 0) {
                    this.enterState(this.actions[2 + this.selectedRow]);
                } else {
                    this.enterState(this.actions[0]);
                }
            }
        } else if (this.softKeyLabels[1].length() != 0 && keyCode == -9997) {
            if (this.actions[1] != -1) {
                Yahtzee2.playEffect(Yahtzee2.backSound, 1);
                this.enterState(this.actions[1]);
            }
        }
    }

    public void paintSoftKeys(Graphics g) {
        Yahtzee2.drawSoftKeys(g);
    }

    /**
     * Paints in layers: background, title band and title, banner frame, row bands, then either the
     * row list or the paged text, and last the dialog and scroll bar so that they sit on top.
     */
    public void drawScreen(Graphics g) {
        // The busy mark is drawn centred on the screen. Setting busyShown lets the next update
        // finish the pass that enterState held back.
        if (this.state == 0 || Yahtzee2.loading) {
            if (Yahtzee2.loading) {
                g.drawImage(Yahtzee2.busyImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                Yahtzee2.busyShown = true;
            }
        } else {
            Canvas2.drawLayout(g, Yahtzee2.backgroundLayout);
            
            if (this.drawTitleBand) {
                g.setColor(0x710000);
                g.fillRect(0, 0, 240, titleHeight);
            }
            
            // The title is right-aligned with a 4-pixel margin, so a title 100 pixels wide starts
            // at x 136.
            if (this.titleText.length() != 0) {
                Canvas2.drawText(g, Yahtzee2.textFont, this.titleText, 
                    236 - Canvas2.textWidth(Yahtzee2.textFont, this.titleText), 0,
                    Graphics.TOP | Graphics.LEFT);
            }
            
            Canvas2.drawSprite(g, Yahtzee2.bannerSprite, 
                Yahtzee2.bannerPosition[0], Yahtzee2.bannerPosition[1], 0);
            
            // Bands fill every other line starting with the first, covering half of visibleRows
            // rounded up. Example: 7 visible rows give 4 bands, at rows 0, 2, 4 and 6. In menuMode
            // 2, band height and step use lineHeight instead of rowHeight.
            if (this.drawRowBands) {
                int y = this.bounds[1];
                int count = this.visibleRows / 2;
                if (this.visibleRows % 2 != 0) {
                    count++;
                }
                for (int i = 0; i < count; i++) {
                    g.setColor(0x710000);
                    g.fillRect(0, y, 240, 
                        this.menuMode != 2 ? this.rowHeight : Yahtzee2.lineHeight);
                    y += (this.menuMode != 2 ? this.rowHeight : Yahtzee2.lineHeight) * 2;
                }
            }
            
            // menuMode 0 lists rows that each open a state, menuMode 1 lists values changed with
            // LEFT and RIGHT, and menuMode 2 shows paged text.
            if (this.menuMode == 0 || this.menuMode == 1) {
                int xNum = this.bounds[0] + Yahtzee2.selectionArrowSize[0] / 2 - 3;
                // Only rows scrollOffset through scrollOffset + windowRows - 1 are drawn, each
                // rowHeight below the one before. The number drawn is row + 1, the same number key
                // that onKeyReleased maps to that row.
                int y = this.bounds[1];
                
                for (int row = this.scrollOffset; 
                     row < this.scrollOffset + this.windowRows; row++) {
                    
                    if (this.menuMode == 1) {
                        // In menuMode 1, the left arrow's x is recomputed for each row from that
                        // row's value width, so a narrow value moves the arrow to the right.
                        Yahtzee2.arrowPositions[0][0] = 
                            (this.bounds[2] - 
                            Yahtzee2.selectionArrowSize[0] * 2) - this.valueWidths[row];
                    }
                    
                    Object[] rowFont =
                        (row == this.selectedRow) ? 
                        Yahtzee2.highlightFont : Yahtzee2.textFont;
                    
                    // The selected row gets a highlight bar and a selection frame at its label,
                    // and in menuMode 1 also frames behind both arrows.
                    if (row == this.selectedRow) {
                        g.setColor(0xFFCC00);
                        g.fillRect(0, y, 240, this.rowHeight);
                        
                        Canvas2.drawSprite(g, Yahtzee2.selectionSprite, 
                            this.bounds[0], y + 1, 1);
                        
                        if (this.menuMode == 1) {
                            Canvas2.drawSprite(g, Yahtzee2.selectionSprite, 
                                Yahtzee2.arrowPositions[0][0], y + 1, 1);
                            Canvas2.drawSprite(g, Yahtzee2.selectionSprite, 
                                Yahtzee2.arrowPositions[1][0], y + 1, 1);
                        }
                    }
                    
                    Canvas2.drawText(g, Yahtzee2.textFont, "" + (row + 1), 
                        xNum, y, Graphics.TOP | Graphics.LEFT);
                    
                    Canvas2.drawText(g, rowFont, this.rowLabels[row],
                        this.bounds[0] + Yahtzee2.selectionArrowSize[0] + 3, y,
                        Graphics.TOP | Graphics.LEFT);
                    
                    if (this.menuMode == 1) {
                        // Flecha izquierda (siempre visible, pero resaltada solo si es fila seleccionada)
                        Canvas2.drawSprite(g, Yahtzee2.leftArrow, 
                            (Yahtzee2.arrowPositions[0][0] + 
                            Yahtzee2.selectionArrowSize[0]) - 
                            Yahtzee2.arrowSizes[0][0] - 5, 
                            y + 2, 
                            row == this.selectedRow ? Yahtzee2.arrowFrames[0] : 0);
                        
                        // The value is centred in the span from the left arrow's x to the right
                        // edge of the right arrow's frame.
                        Canvas2.drawText(g, rowFont, this.valueLabels[row],
                            Yahtzee2.arrowPositions[0][0] + 
                            (Yahtzee2.arrowPositions[1][0] - 
                            Yahtzee2.arrowPositions[0][0] + 
                            Yahtzee2.selectionArrowSize[0]) / 2, 
                            y, Graphics.HCENTER);
                        
                        // Flecha derecha (siempre visible, pero resaltada solo si es fila seleccionada)
                        Canvas2.drawSprite(g, Yahtzee2.rightArrow, 
                            Yahtzee2.arrowPositions[1][0] + 5, 
                            y + 2, 
                            row == this.selectedRow ? Yahtzee2.arrowFrames[1] : 0);
                    }
                    
                    y += this.rowHeight;
                }
            } else if (this.menuMode == 2) {
                // With messageLabels, the current set's title is drawn in the box from
                // layoutMessage, between the arrows that LEFT and RIGHT highlight.
                if (this.messageLabels != null) {
                    if (this.messageRect != null) {
                        g.setColor(0xFFCC00);
                        g.fillRect(this.messageRect[0], this.messageRect[1], 
                            this.messageRect[2], this.messageRect[3]);
                        
                        Canvas2.drawSprite(g, Yahtzee2.selectionSprite, 
                            Yahtzee2.arrowPositions[0][0], Yahtzee2.arrowPositions[0][1], 1);
                        Canvas2.drawSprite(g, Yahtzee2.leftArrow, 
                            (Yahtzee2.arrowPositions[0][0] + 
                            Yahtzee2.selectionArrowSize[0]) - 
                            Yahtzee2.arrowSizes[0][0] - 5, 
                            Yahtzee2.arrowPositions[0][1] + 1, Yahtzee2.arrowFrames[0]);
                        
                        Canvas2.drawSprite(g, Yahtzee2.selectionSprite, 
                            Yahtzee2.arrowPositions[1][0], Yahtzee2.arrowPositions[1][1], 1);
                        Canvas2.drawSprite(g, Yahtzee2.rightArrow, 
                            Yahtzee2.arrowPositions[1][0] + 5, 
                            Yahtzee2.arrowPositions[1][1] + 1, Yahtzee2.arrowFrames[1]);
                    }
                    
                    Canvas2.drawText(g, Yahtzee2.highlightFont, this.messageLabels[this.itemIndex], 
                        this.messageRect[0] + this.messageRect[2] / 2, 
                        this.messageRect[1], Graphics.HCENTER);
                }
                
                int[] itemBounds = Canvas2.copyRect(this.bounds);
                // centerItems centres the current page vertically on the 320-pixel screen.
                // Example: a page of 4 lines at lineHeight 20 starts at (320 - 80) / 2 = 120.
                if (this.centerItems) {
                    itemBounds[1] = (320 - 
                        (Yahtzee2.lineHeight * ((Vector) this.itemLists[this.itemIndex].elementAt(this.pageIndex)).size())) / 2;
                }
                
                // A single-page set shows no scroll bar, so the text moves right by half the width
                // reserved for the bar.
                if (this.itemLists[this.itemIndex].size() == 1) {
                    itemBounds[0] += (5 + this.thumbSize[0]) / 2;
                }
                
                // Name entry gets bands behind three prompt lines and behind the dialog box.
                if (this.state == 9) {
                    g.setColor(0x710000);
                    g.fillRect(0, itemBounds[1], 240, Yahtzee2.lineHeight * 3);
                    g.fillRect(0, this.dialogs[this.dialogIndex].bounds[1], 240, 
                        this.dialogs[this.dialogIndex].bounds[3]);
                }
                
                Canvas2.drawLines(g, (Vector) this.itemLists[this.itemIndex].elementAt(
                    this.pageIndex), itemBounds, this.textAnchor, Yahtzee2.textFont);
                
                // The score tables draw the score column from scoreLists over the same page of the
                // same bounds.
                if (this.state == 7) {
                    Canvas2.drawLines(g, (Vector) this.scoreLists[this.itemIndex].elementAt(
                        this.pageIndex), itemBounds, Graphics.RIGHT, Yahtzee2.textFont);
                }
            }
            
            if (this.dialogs != null) {
                this.dialogs[this.dialogIndex].paint(g); 
            }
            
            // This is the same test the key handlers use for the scroll arrows: row lists that
            // reserved a bar, and page sets with more than one page.
            if ((this.scrollBarRect != null && this.itemLists == null) ||
                (this.scrollBarRect != null && this.itemLists != null &&
                this.itemLists[this.itemIndex].size() > 1)) {
                
                g.setColor(0);
                g.fillRect(this.scrollBarRect[0], this.scrollBarRect[1],
                    this.scrollBarRect[2], this.scrollBarRect[3]);
                
                Canvas2.drawSprite(g, this.thumbSprite, this.thumbPos[0], this.thumbPos[1], 0);
                Canvas2.drawSprite(g, Yahtzee2.upArrow, Yahtzee2.arrowPositions[2][0], 
                    Yahtzee2.arrowPositions[2][1], Yahtzee2.arrowFrames[2]);
                Canvas2.drawSprite(g, Yahtzee2.downArrow, Yahtzee2.arrowPositions[3][0], 
                    Yahtzee2.arrowPositions[3][1], Yahtzee2.arrowFrames[3]);
            }
        }
    }

    // Índices de las tablas de posiciones
    private static final int POS = 0;
    private static final int SIZE = 1;
    /**
     * MAIN_ROW to FIFTH_ROW index the five bands of rowPos. Only the first three also index
     * columnPos, which has three entries.
     */
    private static final int MAIN_ROW = 0;
    private static final int SUB_ROW = 1;
    private static final int THIRD_ROW = 2;
    private static final int FOURTH_ROW = 3;
    private static final int FIFTH_ROW = 4;

    /**
     * Elapsed time of the last key released during the sequence. update measures the 1000 ms pause
     * from it.
     */
    private long lastKeyTime;
    private String keySequence = "";        
    private boolean collectingSequence = false;
    /**
     * Makes onKeyReleased ignore the release of a soft key that onKeyPressed swallowed.
     */
    private boolean skipKey = false;

    // Estados de la pantalla de menú
    private int prevState = -1;
    /**
     * 0 marks the hand-over to a game screen, and -1 means no state has been entered yet.
     */
    private int state = -1;

    // Modo de interacción del menú
    private int menuMode = -1;

    // Navegación en lista
    private int selectedRow = 0;
    /**
     * rowCount is -1 on text screens. windowRows is the number of rows drawn, at most visibleRows,
     * and scrollOffset is the first row drawn.
     */
    private int rowCount = -1;
    private int visibleRows = -1;
    private int windowRows = -1;
    private int scrollOffset = 0;

    private String titleText = "";
    private String[] rowLabels;
    /**
     * x, y, width and height of the text area, as set by layoutRows and possibly narrowed for a
     * scroll bar.
     */
    private int[] bounds;
    /**
     * Both heights are read from pack 0 in setActive.
     */
    private int titleHeight;
    private int rowHeight;
    private boolean drawTitleBand;
    private boolean drawRowBands;

    // Posiciones base de columnas y filas
    private int[][] columnPos;
    private int[][] rowPos;
    /**
     * Soft-key targets sit at 0 and 1 and row targets from 2 in menuMode 0. A -1 disables a key.
     */
    private int[] actions;

    // Controles de casillas
    private String[] checkLabels;
    /**
     * Working copies of optionFlags, written back only when soft key 0 confirms state 3.
     */
    private boolean[] checkStates;

    // Datos de configuración local
    private String[] gameTypeNames;
    private String[] difficultyNames;
    /**
     * -1 until setActive or a state gives them values. The editor and state 18 read them.
     */
    private int playerCount = -1;
    private int computerCount = -1;
    private int gameType = -1;
    private int difficulty = -1;

    // Temporales de salida
    public int savedPlayerCount = -1;
    /**
     * The saved copies feed states 8, 10 and 19, so they must hold values in range before those
     * states are built.
     */
    public int savedComputerCount = -1;
    public int savedGameType = -1;
    public int savedDifficulty = -1;

    // Etiquetas de valores y medidas
    private String[] valueLabels;
    /**
     * Width reserved for each row's value in menuMode 1, used to place the left arrow.
     */
    private int[] valueWidths;

    // Mensajes
    private String[] messageLabels;
    /**
     * Each element is a Vector of pages, and each page a Vector of lines. itemIndex picks the set
     * and pageIndex the page.
     */
    private Vector[] itemLists;
    private int itemIndex = -1;
    private int pageIndex = -1;
    /**
     * When set, drawScreen centres the current page vertically instead of starting at the top of
     * bounds.
     */
    private boolean centerItems;
    private int textAnchor;

    // Barra de desplazamiento
    private int[] thumbPos;
    /**
     * Set only when layoutRows reserves a scroll bar. Several paint and key paths test it for null
     * first.
     */
    private int[] scrollBarRect;
    private Object[] thumbSprite;
    private int[] thumbSize;
    /**
     * The title box for page sets, set by layoutMessage.
     */
    private int[] messageRect;

    // Tablas de puntuaciones (valores y nombres)
    private int[][] scoreValues;
    private String[][] scoreNames;
    /**
     * Used only in state 7, parallel to itemLists, holding the score column of each table.
     */
    private Vector[] scoreLists;
    /**
     * 1-based player numbers, in the same order as newScores.
     */
    private int[] playerNumbers;
    private int[] newScores;
    /**
     * insertIndex is the score being named; insertSlot is its place in table gameType, or -1
     * when there is none.
     */
    private int insertIndex = -1;
    private int insertSlot = -1;

    // Estados de ventana/confirmación
    private boolean customGame;
    /**
     * Makes state 8 follow savedGameType and send soft key 0 to state 19.
     */
    private boolean resumeChosen;
    /**
     * Read by setActive to choose between states 2 and 1, or to look for a score place.
     */
    private boolean fromGame;

    // Entrada de texto
    private TextInput[] dialogs;
    /**
     * Set to -1 when dialogs is dropped.
     */
    private int dialogIndex = 0;

    /**
     * When set, the next build of state 1 starts the menu music and clears the flag.
     */
    private boolean menuMusicPending = false;
}
