/*
 * Runs the game as a GameMidlet and keeps its shared resources and settings in static fields that
 * screens read directly. loadStage fills those statics in numbered groups: text section ids and
 * language, soft key sprites and fonts, arrow and banner sizes, sounds, then option flags from the
 * "OS" record. onStateChange handles lifecycle codes. Code 0 prepares the busy image and resumes
 * the clock, 1 shows the splash screen, 2 pauses the clock and stops sound, 3 resumes the clock,
 * and 4 drops the statics. The sound and vibration helpers check optionFlags first, and the last
 * game setup is kept in the "R" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Yahtzee2 extends GameMidlet {
    /**
     * Set only by setBoard and cleared by onStateChange(4). drawSoftKeys and saveGameSettings use
     * it without a null check.
     */
    private static Canvas2 board;
    public static int TEXT_MENUS;
    public static int TEXT_ABOUT;
    public static int TEXT_RULES;
    public static int TEXT_GAME;
    public static int TEXT_HELP_TOPICS;
    public static int TEXT_HELP_1;
    public static int TEXT_HELP_2;
    public static int TEXT_HELP_3;
    public static int TEXT_HELP_4;
    public static int TEXT_HELP_5;
    public static int TEXT_HELP_6;
    public static int TEXT_HELP_7;
    public static int TEXT_HELP_8;
    public static int TEXT_HELP_9;
    public static int[] arrowFrames;
    public static Object[] leftKeySprite;
    public static Object[] rightKeySprite;
    public static Object[] leftArrow;
    public static Object[] rightArrow;
    public static int[][] arrowSizes;
    public static int[][] arrowPositions;
    public static Object[] textFont;
    public static Object[] highlightFont;
    /**
     * Stays -1 until loadStage(1) measures textFont; highlightLineHeight follows the same rule for
     * highlightFont.
     */
    public static int lineHeight;
    public static int highlightLineHeight;
    public static boolean autoRoll;
    /**
     * Stored as the first byte of each GameState save, so GameState.loadState overwrites it from
     * the record.
     */
    public static boolean saveEnabled;
    /**
     * customGameSaved and quickGameSaved sit after the option flags in the "OS" record, so a
     * change persists only once saveOptions runs.
     */
    public static boolean customGameSaved;
    public static boolean quickGameSaved;
    /**
     * Six flags, null before loadStage(4) and after onStateChange(4). Index 0 gates music and the
     * vibrate pause, 1 gates effects, and 3 gates vibrate when it is asked to check the option.
     */
    public static boolean[] optionFlags;
    public static int[] selectionArrowSize;
    public static Object[] backgroundLayout;
    public static int[] bannerPosition;
    public static Object[] selectionSprite;
    public static Object[] bannerSprite;
    public static int[] bannerSize;
    public static Object[] upArrow;
    public static Object[] downArrow;
    public static short[] languageSections;
    /**
     * Both arrays are indexed by the TEXT_ constants. textSections gets fixed ids in stage 0,
     * while languageSections gets the ids chosen by setLanguage.
     */
    public static short[] textSections;
    public static Image busyImage;
    public static int[] busyPosition;
    /**
     * loading and busyShown start false and are cleared again by every constructor.
     */
    public static boolean loading;
    public static boolean busyShown;
    public static int menuMusic;
    public static int scoreSound;
    public static int backSound;
    public static int selectSound;
    public static int resultsMusic;
    public static int rollSound;
    public static int highScoreMusic;
    /**
     * drawSoftKeys uses entries 0 and 1 as the draw position and half of entries 2 and 3 as the
     * label offset; rightBounds is used the same way for the right key.
     */
    public static int[] leftBounds;
    public static int[] rightBounds;
    /**
     * Two parallel rows matched by index, codes in row 0 and display names in row 1. Every code
     * listed here has its own branch in setLanguage.
     */
    private static final String[][] allowedLanguages;

    static {
        // Text section slots run consecutively from 0 (MENUS) to 13 (HELP_9) and index the
        // 14-entry languageSections and textSections arrays. Adding a slot shifts every later id
        // and requires growing both arrays.
        Yahtzee2.TEXT_MENUS = 0;
        Yahtzee2.TEXT_ABOUT = Yahtzee2.TEXT_MENUS + 1;
        Yahtzee2.TEXT_RULES = Yahtzee2.TEXT_ABOUT + 1;
        Yahtzee2.TEXT_GAME = Yahtzee2.TEXT_RULES + 1;
        Yahtzee2.TEXT_HELP_TOPICS = Yahtzee2.TEXT_GAME + 1;
        Yahtzee2.TEXT_HELP_1 = Yahtzee2.TEXT_HELP_TOPICS + 1;
        Yahtzee2.TEXT_HELP_2 = Yahtzee2.TEXT_HELP_1 + 1;
        Yahtzee2.TEXT_HELP_3 = Yahtzee2.TEXT_HELP_2 + 1;
        Yahtzee2.TEXT_HELP_4 = Yahtzee2.TEXT_HELP_3 + 1;
        Yahtzee2.TEXT_HELP_5 = Yahtzee2.TEXT_HELP_4 + 1;
        Yahtzee2.TEXT_HELP_6 = Yahtzee2.TEXT_HELP_5 + 1;
        Yahtzee2.TEXT_HELP_7 = Yahtzee2.TEXT_HELP_6 + 1;
        Yahtzee2.TEXT_HELP_8 = Yahtzee2.TEXT_HELP_7 + 1;
        Yahtzee2.TEXT_HELP_9 = Yahtzee2.TEXT_HELP_8 + 1;
        Yahtzee2.rightKeySprite = null;
        Yahtzee2.arrowSizes = null;
        Yahtzee2.arrowPositions = null;
        Yahtzee2.textFont = null;
        Yahtzee2.highlightFont = null;
        Yahtzee2.autoRoll = false;
        Yahtzee2.saveEnabled = false;
        Yahtzee2.quickGameSaved = false;
        Yahtzee2.customGameSaved = false;
        Yahtzee2.selectionArrowSize = null;
        Yahtzee2.backgroundLayout = null;
        Yahtzee2.lineHeight = -1;
        Yahtzee2.highlightLineHeight = -1;
        Yahtzee2.bannerPosition = null;
        Yahtzee2.selectionSprite = null;
        Yahtzee2.bannerSprite = null;
        Yahtzee2.upArrow = null;
        Yahtzee2.downArrow = null;
        Yahtzee2.languageSections = null;
        Yahtzee2.textSections = null;
        Yahtzee2.busyPosition = null;
        Yahtzee2.loading = false;
        Yahtzee2.busyShown = false;
        allowedLanguages = new String[2][];
        Yahtzee2.allowedLanguages[0] = new String[] { "en", "fr", "es", "it", "de" };
        Yahtzee2.allowedLanguages[1] = new String[] { "English", "French", "Spanish", "Italian", "German" };
    }

    /**
     * Hands the allowed languages to languageOptions, sets status 0 and a white background
     * (0xFFFFFF), and clears both busy flags so each new instance starts with them off.
     */
    public Yahtzee2() {
        Yahtzee2.languageOptions = Yahtzee2.allowedLanguages;
        this.status = 0;
        this.backColor = 0xFFFFFF;
        Yahtzee2.loading = false;
        Yahtzee2.busyShown = false;
    }
    
    /**
     * Writes into languageSections, so it must run after loadStage(0) has allocated that array, or
     * it throws NullPointerException. A code other than the five listed still updates language but
     * leaves the previous sprite ids in place, which are all zero right after allocation. A null
     * lang throws at equals.
     */
    public static void setLanguage(final String lang) {
        Yahtzee2.language = lang;
        // Each of the five branches writes all 14 slots, so switching between listed codes leaves
        // no id from the previous language.
        if (lang.equals("en")) {
            Yahtzee2.languageSections[Yahtzee2.TEXT_MENUS] = 32;
            Yahtzee2.languageSections[Yahtzee2.TEXT_ABOUT] = 36;
            Yahtzee2.languageSections[Yahtzee2.TEXT_RULES] = 80;
            Yahtzee2.languageSections[Yahtzee2.TEXT_GAME] = 84;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_TOPICS] = 40;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_1] = 44;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_2] = 48;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_3] = 52;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_4] = 56;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_5] = 60;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_6] = 64;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_7] = 68;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_8] = 72;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_9] = 76;
        }
        else if (lang.equals("fr")) {
            Yahtzee2.languageSections[Yahtzee2.TEXT_MENUS] = 34;
            Yahtzee2.languageSections[Yahtzee2.TEXT_ABOUT] = 38;
            Yahtzee2.languageSections[Yahtzee2.TEXT_RULES] = 82;
            Yahtzee2.languageSections[Yahtzee2.TEXT_GAME] = 86;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_TOPICS] = 42;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_1] = 46;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_2] = 50;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_3] = 54;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_4] = 58;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_5] = 62;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_6] = 66;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_7] = 70;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_8] = 74;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_9] = 78;
        }
        else if (lang.equals("es")) {
            Yahtzee2.languageSections[Yahtzee2.TEXT_MENUS] = 33;
            Yahtzee2.languageSections[Yahtzee2.TEXT_ABOUT] = 37;
            Yahtzee2.languageSections[Yahtzee2.TEXT_RULES] = 81;
            Yahtzee2.languageSections[Yahtzee2.TEXT_GAME] = 85;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_TOPICS] = 41;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_1] = 45;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_2] = 49;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_3] = 53;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_4] = 57;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_5] = 61;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_6] = 65;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_7] = 69;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_8] = 73;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_9] = 77;
        }
        else if (lang.equals("it")) {
            Yahtzee2.languageSections[Yahtzee2.TEXT_MENUS] = 35;
            Yahtzee2.languageSections[Yahtzee2.TEXT_ABOUT] = 39;
            Yahtzee2.languageSections[Yahtzee2.TEXT_RULES] = 83;
            Yahtzee2.languageSections[Yahtzee2.TEXT_GAME] = 87;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_TOPICS] = 43;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_1] = 47;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_2] = 51;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_3] = 55;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_4] = 59;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_5] = 63;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_6] = 67;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_7] = 71;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_8] = 75;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_9] = 79;
        }
        else if (lang.equals("de")) {
            Yahtzee2.languageSections[Yahtzee2.TEXT_MENUS] = 3;
            Yahtzee2.languageSections[Yahtzee2.TEXT_ABOUT] = 5;
            Yahtzee2.languageSections[Yahtzee2.TEXT_RULES] = 27;
            Yahtzee2.languageSections[Yahtzee2.TEXT_GAME] = 29;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_TOPICS] = 7;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_1] = 9;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_2] = 10;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_3] = 11;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_4] = 12;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_5] = 13;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_6] = 14;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_7] = 15;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_8] = 16;
            Yahtzee2.languageSections[Yahtzee2.TEXT_HELP_9] = 17;
        }
    }
    
    /**
     * id must be a TEXT_ constant from 0 to 13.
     */
    public static void releaseTexts(final int id) {
        // Frees the text section before the language section, the reverse of the order loadTexts
        // uses.
        Canvas2.freeResource(Yahtzee2.textSections[id]);
        Canvas2.freeResource(Yahtzee2.languageSections[id]);
    }
    
    /**
     * The id must be a TEXT_ constant from 0 to 13, and loadStage(0) must have filled both arrays,
     * or the lookups throw.
     */
    public static void loadTexts(final int id) {
        final short[] fallbacks = new short[1];
        fallbacks[0] = Yahtzee2.languageSections[id];
        // The language section loads first, and the text section load below receives its id in the
        // one-element array.
        Canvas2.loadResource(Yahtzee2.languageSections[id], null);
        Canvas2.loadResource(Yahtzee2.textSections[id], fallbacks);
    }
    
    /**
     * Besides scheduling the screen, this stores it in the static board that drawSoftKeys and
     * saveGameSettings read.
     */
    public void setBoard(final Canvas2 newBoard) {
        this.setNextScreen(newBoard);
        Yahtzee2.board = newBoard;
    }
    
    /**
     * Stages 0 to 4 each fill one group of statics, and any other value does nothing. Stage 0 must
     * precede setLanguage, and stage 1 provides leftBounds, rightBounds and the sprites used by
     * drawSoftKeys and onStateChange(2).
     */
    public static void loadStage(final int stage) {
        switch (stage) {
            case 0: {
                // 14 entries, one per TEXT_ constant from MENUS to HELP_9.
                Yahtzee2.languageSections = new short[14];
                Yahtzee2.textSections = new short[14];
                // setLanguage runs as soon as both arrays exist and writes only languageSections,
                // so the textSections ids below are the same for every language.
                setLanguage(Yahtzee2.language);
                Yahtzee2.textSections[Yahtzee2.TEXT_MENUS] = 4;
                Yahtzee2.textSections[Yahtzee2.TEXT_ABOUT] = 6;
                Yahtzee2.textSections[Yahtzee2.TEXT_RULES] = 28;
                Yahtzee2.textSections[Yahtzee2.TEXT_GAME] = 31;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_TOPICS] = 8;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_1] = 18;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_2] = 19;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_3] = 20;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_4] = 21;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_5] = 22;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_6] = 23;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_7] = 24;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_8] = 25;
                Yahtzee2.textSections[Yahtzee2.TEXT_HELP_9] = 26;
                break;
            }
            case 1: {
                // Loads and selects pack 0 before any lookup in this stage; onStateChange(4) frees
                // resource 0 again.
                Canvas2.loadResource((short)0, null);
                Canvas2.selectPack((short)0);
                Yahtzee2.leftBounds = Canvas2.getRect((short)24);
                Yahtzee2.rightBounds = Canvas2.getRect((short)26);
                Yahtzee2.leftKeySprite = Canvas2.getObjects((short)23);
                Yahtzee2.rightKeySprite = Canvas2.getObjects((short)25);
                Yahtzee2.textFont = Canvas2.getFont((short)11);
                Yahtzee2.highlightFont = Canvas2.getFont((short)12);
                // The heights are measured from the fonts fetched just above, so these lines must
                // stay after them.
                Yahtzee2.lineHeight = Canvas2.getFontHeight(Yahtzee2.textFont);
                Yahtzee2.highlightLineHeight = Canvas2.getFontHeight(Yahtzee2.highlightFont);
                break;
            }
            case 2: {
                Yahtzee2.arrowFrames = new int[4];
                Yahtzee2.arrowFrames[0] = 2;
                Yahtzee2.arrowFrames[1] = 2;
                Yahtzee2.arrowFrames[2] = 2;
                Yahtzee2.arrowFrames[3] = 2;
                // The second entry of each size is divided by 2 for ids 1 and 2 and by 3 for ids 3
                // and 4, with integer truncation, so 31 becomes 15 or 10. The division is applied
                // to whatever array getSize returned.
                Yahtzee2.arrowSizes = new int[4][2];
                Yahtzee2.arrowSizes[0] = Canvas2.getSize((short)1);
                Yahtzee2.arrowSizes[0][1] /= 2;
                Yahtzee2.arrowSizes[1] = Canvas2.getSize((short)2);
                Yahtzee2.arrowSizes[1][1] /= 2;
                Yahtzee2.arrowSizes[2] = Canvas2.getSize((short)3);
                Yahtzee2.arrowSizes[2][1] /= 3;
                Yahtzee2.arrowSizes[3] = Canvas2.getSize((short)4);
                Yahtzee2.arrowSizes[3][1] /= 3;
                // Four zeroed pairs; this stage sets no positions.
                Yahtzee2.arrowPositions = new int[4][2];
                Yahtzee2.selectionSprite = Canvas2.getObjects((short)20);
                Yahtzee2.bannerPosition = new int[2];
                Yahtzee2.bannerPosition[0] = 0;
                Yahtzee2.bannerPosition[1] = 0;
                Yahtzee2.selectionArrowSize = Canvas2.getSize((short)5);
                Yahtzee2.bannerSprite = Canvas2.getObjects((short)19);
                // bannerSize gets the same truncating halving of its second entry.
                Yahtzee2.bannerSize = Canvas2.getSize((short)0);
                Yahtzee2.bannerSize[1] /= 2;
                break;
            }
            case 3: {
                // Each resource's data and format go to addSound, and the id it returns is kept in
                // a static. onStateChange(4) clears the sound manager but leaves these ids set.
                final Object[] menuTrack = Canvas2.getSoundResource((short)30);
                Yahtzee2.menuMusic = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(menuTrack), Canvas2.getResourceFormat(menuTrack));
                final Object[] scoreEffect = Canvas2.getSoundResource((short)31);
                Yahtzee2.scoreSound = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(scoreEffect), Canvas2.getResourceFormat(scoreEffect));
                final Object[] backEffect = Canvas2.getSoundResource((short)32);
                Yahtzee2.backSound = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(backEffect), Canvas2.getResourceFormat(backEffect));
                final Object[] selectEffect = Canvas2.getSoundResource((short)29);
                Yahtzee2.selectSound = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(selectEffect), Canvas2.getResourceFormat(selectEffect));
                final Object[] resultsTrack = Canvas2.getSoundResource((short)28);
                Yahtzee2.resultsMusic = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(resultsTrack), Canvas2.getResourceFormat(resultsTrack));
                final Object[] rollEffect = Canvas2.getSoundResource((short)33);
                Yahtzee2.rollSound = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(rollEffect), Canvas2.getResourceFormat(rollEffect));
                final Object[] highScoreTrack = Canvas2.getSoundResource((short)27);
                Yahtzee2.highScoreMusic = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(highScoreTrack), Canvas2.getResourceFormat(highScoreTrack));
                break;
            }
            case 4: {
                // Set before the record read below, so it holds even when that read throws.
                Yahtzee2.backgroundLayout = Canvas2.getLayout((short)21, (short)22);
                // These defaults hold whenever the record is missing or unreadable: all six flags
                // true, both saved-game flags off, sound manager channels 0 and 1 enabled. A
                // missing record is created from them through saveOptions. A short record throws
                // partway through, and the catch leaves the flags read so far mixed with the
                // defaults.
                Yahtzee2.customGameSaved = false;
                Yahtzee2.quickGameSaved = false;
                Yahtzee2.optionFlags = new boolean[6];
                Yahtzee2.optionFlags[2] = true;
                Yahtzee2.optionFlags[4] = true;
                Yahtzee2.optionFlags[5] = true;
                Yahtzee2.optionFlags[0] = true;
                Yahtzee2.optionFlags[1] = true;
                GameMidlet.getSoundManager().setOption(0, true);
                Yahtzee2.optionFlags[3] = true;
                GameMidlet.getSoundManager().setOption(1, true);
                try {
                    ByteArrayInputStream bis = null;
                    DataInputStream dis = null;
                    // The "OS" record holds the six optionFlags flags followed by customGameSaved
                    // and quickGameSaved, one byte each, eight bytes in all. This must stay in step
                    // with saveOptions. Changing optionFlags.length changes the layout, so records
                    // written earlier no longer line up.
                    final byte[] settings = GameMidlet.accessRecord((byte)1, "OS", null);
                    if (settings != null) {
                        bis = new ByteArrayInputStream(settings);
                        dis = new DataInputStream(bis);
                        for (int i = 0; i < Yahtzee2.optionFlags.length; ++i) {
                            Yahtzee2.optionFlags[i] = dis.readBoolean();
                        }
                        Yahtzee2.customGameSaved = dis.readBoolean();
                        Yahtzee2.quickGameSaved = dis.readBoolean();
                        bis.close();
                        dis.close();
                    }
                    else {
                        saveOptions();
                    }
                }
                catch (Exception ex) {}
                break;
            }
        }
    }
    
    /**
     * Codes other than 0 to 4 do nothing. Codes 2 and 3 reach the current screen only when it is a
     * GameScreen, after this method's own clock and sound work.
     */
    public void onStateChange(final int state) {
        switch (state) {
            case 0: {
                // Reuses the busy image Canvas2 already holds, placed at fixed coordinates.
                Yahtzee2.busyImage = Canvas2.busyImage;
                Yahtzee2.busyPosition = new int[2];
                Yahtzee2.busyPosition[0] = 108;
                Yahtzee2.busyPosition[1] = 148;
                this.resumeClock();
                break;
            }
            case 1: {
                // Goes through setBoard, so the static board points at the splash screen too.
                this.setBoard(new SplashScreen());
                break;
            }
            case 2: {
                this.pauseClock();
                final Canvas2 scr = this.getCurrentScreen();
                // A soft key whose style has both bit 0x1 and bit 0x2 is relabelled with its
                // current text, its bounds and 5. Style 0x3 or 0x7 qualifies, while 0x1 alone does
                // not.
                if (scr != null && (scr.softKeyStyles[0] & 0x1) == 0x1 && (scr.softKeyStyles[0] & 0x2) == 0x2) {
                    scr.setLabel(0, scr.softKeyLabels[0], Yahtzee2.leftBounds, 5);
                }
                if (scr != null && (scr.softKeyStyles[1] & 0x1) == 0x1 && (scr.softKeyStyles[1] & 0x2) == 0x2) {
                    scr.setLabel(1, scr.softKeyLabels[1], Yahtzee2.rightBounds, 5);
                }
                // All sound stops before the GameScreen is told of the change.
                GameMidlet.getSoundManager().stopAll();
                if (scr != null && scr instanceof GameScreen) {
                    ((GameScreen)scr).handleStateChange(2);
                    break;
                }
                break;
            }
            case 3: {
                // Resumes the clock and forwards the change. No sound is restarted here.
                this.resumeClock();
                final Canvas2 scr = this.getCurrentScreen();
                if (scr != null && scr instanceof GameScreen) {
                    ((GameScreen)scr).handleStateChange(3);
                    break;
                }
                break;
            }
            case 4: {
                // Sounds are stopped before the sound list is cleared, then the statics built by
                // loadStage and state 0 are dropped. After this, calls that read optionFlags,
                // board, the sprites or languageSections throw NullPointerException until the
                // stages run again.
                GameMidlet.getSoundManager().stopAll();
                GameMidlet.getSoundManager().clearSounds();
                Yahtzee2.board = null;
                Yahtzee2.languageSections = null;
                Yahtzee2.textSections = null;
                Yahtzee2.leftBounds = null;
                Yahtzee2.rightBounds = null;
                Yahtzee2.leftKeySprite = null;
                Yahtzee2.rightKeySprite = null;
                Yahtzee2.textFont = null;
                Yahtzee2.highlightFont = null;
                Yahtzee2.optionFlags = null;
                Yahtzee2.busyImage = null;
                Yahtzee2.arrowPositions = null;
                Yahtzee2.arrowFrames = null;
                Yahtzee2.arrowSizes = null;
                Yahtzee2.busyPosition = null;
                Yahtzee2.selectionSprite = null;
                Yahtzee2.bannerPosition = null;
                Yahtzee2.selectionArrowSize = null;
                Yahtzee2.bannerSprite = null;
                Yahtzee2.bannerSize = null;
                Yahtzee2.backgroundLayout = null;
                // Frees resource 0 loaded in stage 1, then releaseAll.
                Canvas2.freeResource((short)0);
                Canvas2.releaseAll();
                break;
            }
        }
    }
    
    /**
     * Draws each soft key whose style has bit 0x1, using the left sprite and bounds for key 0 and
     * the right ones for key 1. Frame 0 wins when bit 0x4 is set, else frame 1 for bit 0x2, else
     * frame 2, so 0x7 draws frame 0, 0x3 frame 1 and 0x1 frame 2. Needs board set and loadStage(1)
     * done.
     */
    public static void drawSoftKeys(final Graphics g) {
        if (Yahtzee2.board.softKeyStyles[0] == 0 && Yahtzee2.board.softKeyStyles[1] == 0) {
            return;
        }
        Object[] sprite = null;
        int[] bounds = null;
        int frame = -1;
        // sprite, bounds and frame carry over between iterations but are reassigned before every
        // use.
        for (int i = 0; i < 2; ++i) {
            if ((Yahtzee2.board.softKeyStyles[i] & 0x1) == 0x1) {
                if (i == 0) {
                    sprite = Yahtzee2.leftKeySprite;
                    bounds = Yahtzee2.leftBounds;
                }
                else if (i == 1) {
                    sprite = Yahtzee2.rightKeySprite;
                    bounds = Yahtzee2.rightBounds;
                }
                if ((Yahtzee2.board.softKeyStyles[i] & 0x4) == 0x4) {
                    frame = 0;
                }
                else if ((Yahtzee2.board.softKeyStyles[i] & 0x2) == 0x2) {
                    frame = 1;
                }
                else {
                    frame = 2;
                }
                Canvas2.drawSprite(g, sprite, bounds[0], bounds[1], frame);
                // The label is centred horizontally on the bounds, with its point 2 pixels above
                // the vertical middle, e.g. bounds 0, 300, 60, 20 put it at 30, 308.
                Canvas2.drawText(g, Yahtzee2.textFont, Yahtzee2.board.softKeyLabels[i], bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] / 2 - 2, Graphics.HCENTER);
            }
        }
    }
    
    /**
     * With checkOption false the effect always plays; with checkOption true it plays only when
     * optionFlags[3] is set. The 750 ms sleep blocks the calling thread and applies only with
     * withPause and optionFlags[0] on. An interrupt just ends the wait early.
     */
    public void vibrate(final boolean checkOption, final boolean withPause) {
        if (!checkOption || Yahtzee2.optionFlags[3]) {
            GameMidlet.getSoundManager().stopAll();
            GameMidlet.getSoundManager().vibrate(100, 500, this);
            if (withPause && Yahtzee2.optionFlags[0]) {
                try {
                    Thread.sleep(750L);
                }
                catch (InterruptedException ex) {}
            }
        }
    }
    
    /**
     * Plays only while optionFlags[1] is set, passing 2 as the last argument.
     */
    public static void playEffect(final int soundId, final int loopCount) {
        if (Yahtzee2.optionFlags[1]) {
            GameMidlet.getSoundManager().playSound(soundId, loopCount, 2);
        }
    }
    
    /**
     * Plays only while optionFlags[0] is set, passing 1 as the last argument.
     */
    public static void playMusic(final int soundId, final int loopCount) {
        if (Yahtzee2.optionFlags[0]) {
            GameMidlet.getSoundManager().playSound(soundId, loopCount, 1);
        }
    }
    
    /**
     * Writes the eight-byte layout read by loadStage(4). If optionFlags is null, before stage 4
     * or after teardown, the exception is swallowed and the old record stays.
     */
    public static void saveOptions() {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < Yahtzee2.optionFlags.length; ++i) {
                dos.writeBoolean(Yahtzee2.optionFlags[i]);
            }
            dos.writeBoolean(Yahtzee2.customGameSaved);
            dos.writeBoolean(Yahtzee2.quickGameSaved);
            dos.close();
            bos.close();
            // Mode 0 with data here pairs with the mode 1 read of the same "OS" name in
            // loadStage(4).
            GameMidlet.accessRecord((byte)0, "OS", bos.toByteArray());
        }
        catch (Exception ex) {}
    }
    
    /**
     * Copies the four bytes of the "R" record into the screen's saved fields, in the order
     * saveGameSettings writes them. A missing record leaves the screen untouched, and a short one
     * keeps the bytes read so far. readByte sign-extends, so a stored 200 arrives as -56.
     */
    public static void loadGameSettings(final GameMenuScreen scr) {
        try {
            ByteArrayInputStream bis = null;
            DataInputStream dis = null;
            final byte[] settings = GameMidlet.accessRecord((byte)1, "R", null);
            if (settings != null) {
                bis = new ByteArrayInputStream(settings);
                dis = new DataInputStream(bis);
                scr.savedPlayerCount = dis.readByte();
                scr.savedComputerCount = dis.readByte();
                scr.savedDifficulty = dis.readByte();
                scr.savedGameType = dis.readByte();
                bis.close();
                dis.close();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The board must be a GameScreen here, otherwise the cast throws and the exception is
     * swallowed, so nothing is saved. writeByte keeps only the low 8 bits, so a game type of 300 is
     * stored as 44.
     */
    public static void saveGameSettings() {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            // The write order here must match the reads in loadGameSettings.
            dos.writeByte(((GameScreen)Yahtzee2.board).game.playerCount);
            dos.writeByte(((GameScreen)Yahtzee2.board).game.computerCount);
            dos.writeByte(((GameScreen)Yahtzee2.board).game.difficulty);
            dos.writeByte(((GameScreen)Yahtzee2.board).game.gameType);
            dos.close();
            bos.close();
            GameMidlet.accessRecord((byte)0, "R", bos.toByteArray());
        }
        catch (Exception ex) {}
    }
}
