import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Yahtzee2 extends GameMidlet {
    private static Canvas2 board;
    public static int CAT_ONES;
    public static int CAT_TWOS;
    public static int CAT_THREES;
    public static int CAT_FOURS;
    public static int CAT_FIVES;
    public static int CAT_SIXES;
    public static int CAT_THREE_KIND;
    public static int CAT_FOUR_KIND;
    public static int CAT_FULL_HOUSE;
    public static int CAT_SMALL_STRAIGHT;
    public static int CAT_LARGE_STRAIGHT;
    public static int CAT_YAHTZEE;
    public static int CAT_CHANCE;
    public static int CAT_BONUS;
    public static int[] rerollLimits;
    public static Object[] dieBackgrounds;
    public static Object[] dieSprites;
    public static Object[] cachedObjects;
    public static Object[] reserveObjects;
    public static int[][] dieSlots;
    public static int[][] dieSlotCache;
    public static Object[] digitSprites;
    public static Object[] digitImages;
    public static int lineHeight;
    public static int playerManSpr;
    public static boolean autoRoll;
    public static boolean saveEnabled;
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean[] optionFlags;
    public static int[] scrollRange;
    public static Object[] helpTexts;
    public static int[] playerPoints;
    public static Object[] bannerSprites;
    public static Object[] menuLabels;
    public static int[] ratingValues;
    public static Object[] buttonLabels;
    public static Object[] menuItems;
    public static short[] catSprites;
    public static short[] valueOffsets;
    public static Image background;
    public static int[] logoPosition;
    public static boolean paused;
    public static boolean exitRequested2;
    public static int footerX;
    public static int footerY;
    public static int headerX;
    public static int headerY;
    public static int hintX;
    public static int hintY;
    public static int bannerX;
    public static int[] leftBounds;
    public static int[] rightBounds;
    private static final String[][] allowedLanguages;

    static {
        // Category ids run consecutively from 0 (ONES) to 13 (BONUS) and index the 14-entry
        // catSprites and valueOffsets arrays. Adding a category shifts every later id and
        // requires growing both arrays.
        Yahtzee2.CAT_ONES = 0;
        Yahtzee2.CAT_TWOS = Yahtzee2.CAT_ONES + 1;
        Yahtzee2.CAT_THREES = Yahtzee2.CAT_TWOS + 1;
        Yahtzee2.CAT_FOURS = Yahtzee2.CAT_THREES + 1;
        Yahtzee2.CAT_FIVES = Yahtzee2.CAT_FOURS + 1;
        Yahtzee2.CAT_SIXES = Yahtzee2.CAT_FIVES + 1;
        Yahtzee2.CAT_THREE_KIND = Yahtzee2.CAT_SIXES + 1;
        Yahtzee2.CAT_FOUR_KIND = Yahtzee2.CAT_THREE_KIND + 1;
        Yahtzee2.CAT_FULL_HOUSE = Yahtzee2.CAT_FOUR_KIND + 1;
        Yahtzee2.CAT_SMALL_STRAIGHT = Yahtzee2.CAT_FULL_HOUSE + 1;
        Yahtzee2.CAT_LARGE_STRAIGHT = Yahtzee2.CAT_SMALL_STRAIGHT + 1;
        Yahtzee2.CAT_YAHTZEE = Yahtzee2.CAT_LARGE_STRAIGHT + 1;
        Yahtzee2.CAT_CHANCE = Yahtzee2.CAT_YAHTZEE + 1;
        Yahtzee2.CAT_BONUS = Yahtzee2.CAT_CHANCE + 1;
        Yahtzee2.dieSprites = null;
        Yahtzee2.dieSlots = (int[][])null;
        Yahtzee2.dieSlotCache = (int[][])null;
        Yahtzee2.digitSprites = null;
        Yahtzee2.digitImages = null;
        Yahtzee2.autoRoll = false;
        Yahtzee2.saveEnabled = false;
        Yahtzee2.soundOn = false;
        Yahtzee2.musicOn = false;
        Yahtzee2.scrollRange = null;
        Yahtzee2.helpTexts = null;
        Yahtzee2.lineHeight = -1;
        Yahtzee2.playerManSpr = -1;
        Yahtzee2.playerPoints = null;
        Yahtzee2.bannerSprites = null;
        Yahtzee2.menuLabels = null;
        Yahtzee2.buttonLabels = null;
        Yahtzee2.menuItems = null;
        Yahtzee2.catSprites = null;
        Yahtzee2.valueOffsets = null;
        Yahtzee2.logoPosition = null;
        Yahtzee2.paused = false;
        Yahtzee2.exitRequested2 = false;
        (allowedLanguages = new String[2][])[0] = new String[] { "en", "fr", "es", "it", "de" };
        Yahtzee2.allowedLanguages[1] = new String[] { "English", "French", "Spanish", "Italian", "German" };
    }

    public Yahtzee2() {
        Yahtzee2.languageOptions = Yahtzee2.allowedLanguages;
        this.status = 0;
        this.backColor = 16777215;
        Yahtzee2.paused = false;
        Yahtzee2.exitRequested2 = false;
    }
    
    /**
     * Writes into catSprites, so it must run after loadStage(0) has allocated that array, or it
     * throws NullPointerException. A code other than the five listed still updates language but
     * leaves the previous sprite ids in place, which are all zero right after allocation. A null
     * lang throws at equals.
     */
    public static void setLanguage(final String lang) {
        Yahtzee2.language = lang;
        if (lang.equals("en")) {
            Yahtzee2.catSprites[Yahtzee2.CAT_ONES] = 32;
            Yahtzee2.catSprites[Yahtzee2.CAT_TWOS] = 36;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREES] = 80;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOURS] = 84;
            Yahtzee2.catSprites[Yahtzee2.CAT_FIVES] = 40;
            Yahtzee2.catSprites[Yahtzee2.CAT_SIXES] = 44;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREE_KIND] = 48;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOUR_KIND] = 52;
            Yahtzee2.catSprites[Yahtzee2.CAT_FULL_HOUSE] = 56;
            Yahtzee2.catSprites[Yahtzee2.CAT_SMALL_STRAIGHT] = 60;
            Yahtzee2.catSprites[Yahtzee2.CAT_LARGE_STRAIGHT] = 64;
            Yahtzee2.catSprites[Yahtzee2.CAT_YAHTZEE] = 68;
            Yahtzee2.catSprites[Yahtzee2.CAT_CHANCE] = 72;
            Yahtzee2.catSprites[Yahtzee2.CAT_BONUS] = 76;
        }
        else if (lang.equals("fr")) {
            Yahtzee2.catSprites[Yahtzee2.CAT_ONES] = 34;
            Yahtzee2.catSprites[Yahtzee2.CAT_TWOS] = 38;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREES] = 82;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOURS] = 86;
            Yahtzee2.catSprites[Yahtzee2.CAT_FIVES] = 42;
            Yahtzee2.catSprites[Yahtzee2.CAT_SIXES] = 46;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREE_KIND] = 50;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOUR_KIND] = 54;
            Yahtzee2.catSprites[Yahtzee2.CAT_FULL_HOUSE] = 58;
            Yahtzee2.catSprites[Yahtzee2.CAT_SMALL_STRAIGHT] = 62;
            Yahtzee2.catSprites[Yahtzee2.CAT_LARGE_STRAIGHT] = 66;
            Yahtzee2.catSprites[Yahtzee2.CAT_YAHTZEE] = 70;
            Yahtzee2.catSprites[Yahtzee2.CAT_CHANCE] = 74;
            Yahtzee2.catSprites[Yahtzee2.CAT_BONUS] = 78;
        }
        else if (lang.equals("es")) {
            Yahtzee2.catSprites[Yahtzee2.CAT_ONES] = 33;
            Yahtzee2.catSprites[Yahtzee2.CAT_TWOS] = 37;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREES] = 81;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOURS] = 85;
            Yahtzee2.catSprites[Yahtzee2.CAT_FIVES] = 41;
            Yahtzee2.catSprites[Yahtzee2.CAT_SIXES] = 45;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREE_KIND] = 49;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOUR_KIND] = 53;
            Yahtzee2.catSprites[Yahtzee2.CAT_FULL_HOUSE] = 57;
            Yahtzee2.catSprites[Yahtzee2.CAT_SMALL_STRAIGHT] = 61;
            Yahtzee2.catSprites[Yahtzee2.CAT_LARGE_STRAIGHT] = 65;
            Yahtzee2.catSprites[Yahtzee2.CAT_YAHTZEE] = 69;
            Yahtzee2.catSprites[Yahtzee2.CAT_CHANCE] = 73;
            Yahtzee2.catSprites[Yahtzee2.CAT_BONUS] = 77;
        }
        else if (lang.equals("it")) {
            Yahtzee2.catSprites[Yahtzee2.CAT_ONES] = 35;
            Yahtzee2.catSprites[Yahtzee2.CAT_TWOS] = 39;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREES] = 83;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOURS] = 87;
            Yahtzee2.catSprites[Yahtzee2.CAT_FIVES] = 43;
            Yahtzee2.catSprites[Yahtzee2.CAT_SIXES] = 47;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREE_KIND] = 51;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOUR_KIND] = 55;
            Yahtzee2.catSprites[Yahtzee2.CAT_FULL_HOUSE] = 59;
            Yahtzee2.catSprites[Yahtzee2.CAT_SMALL_STRAIGHT] = 63;
            Yahtzee2.catSprites[Yahtzee2.CAT_LARGE_STRAIGHT] = 67;
            Yahtzee2.catSprites[Yahtzee2.CAT_YAHTZEE] = 71;
            Yahtzee2.catSprites[Yahtzee2.CAT_CHANCE] = 75;
            Yahtzee2.catSprites[Yahtzee2.CAT_BONUS] = 79;
        }
        else if (lang.equals("de")) {
            Yahtzee2.catSprites[Yahtzee2.CAT_ONES] = 3;
            Yahtzee2.catSprites[Yahtzee2.CAT_TWOS] = 5;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREES] = 27;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOURS] = 29;
            Yahtzee2.catSprites[Yahtzee2.CAT_FIVES] = 7;
            Yahtzee2.catSprites[Yahtzee2.CAT_SIXES] = 9;
            Yahtzee2.catSprites[Yahtzee2.CAT_THREE_KIND] = 10;
            Yahtzee2.catSprites[Yahtzee2.CAT_FOUR_KIND] = 11;
            Yahtzee2.catSprites[Yahtzee2.CAT_FULL_HOUSE] = 12;
            Yahtzee2.catSprites[Yahtzee2.CAT_SMALL_STRAIGHT] = 13;
            Yahtzee2.catSprites[Yahtzee2.CAT_LARGE_STRAIGHT] = 14;
            Yahtzee2.catSprites[Yahtzee2.CAT_YAHTZEE] = 15;
            Yahtzee2.catSprites[Yahtzee2.CAT_CHANCE] = 16;
            Yahtzee2.catSprites[Yahtzee2.CAT_BONUS] = 17;
        }
    }
    
    /**
     * id must be a CAT_ constant from 0 to 13.
     */
    public static void releaseCategory(final int id) {
        Canvas2.freeResource(Yahtzee2.valueOffsets[id]);
        Canvas2.freeResource(Yahtzee2.catSprites[id]);
    }
    
    /**
     * The label is loaded first, then the value resource receives the label's sprite id as its
     * single data element.
     */
    public static void showCategory(final int id) {
        final short[] catData = new short[1];
        catData[0] = Yahtzee2.catSprites[id];
        Canvas2.loadResource(Yahtzee2.catSprites[id], null);
        Canvas2.loadResource(Yahtzee2.valueOffsets[id], catData);
    }
    
    /**
     * Besides scheduling the screen, this stores it in the static board that paintDice and
     * savePlayerState read.
     */
    public void setBoard(final Canvas2 newBoard) {
        this.setNextScreen(newBoard);
        Yahtzee2.board = newBoard;
    }
    
    /**
     * Stages 0 to 4 each fill one group of statics, and any other value does nothing. Stage 0 must
     * precede setLanguage, and stage 1 provides leftBounds, rightBounds and the sprites used by paintDice and
     * onStateChange(2).
     */
    public static void loadStage(final int stage) {
        switch (stage) {
            case 0: {
                // 14 entries, one per CAT_ constant from ONES to BONUS.
                Yahtzee2.catSprites = new short[14];
                Yahtzee2.valueOffsets = new short[14];
                // Runs after the allocation above and relies on language already holding a code.
                setLanguage(Yahtzee2.language);
                Yahtzee2.valueOffsets[Yahtzee2.CAT_ONES] = 4;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_TWOS] = 6;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_THREES] = 28;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_FOURS] = 31;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_FIVES] = 8;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_SIXES] = 18;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_THREE_KIND] = 19;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_FOUR_KIND] = 20;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_FULL_HOUSE] = 21;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_SMALL_STRAIGHT] = 22;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_LARGE_STRAIGHT] = 23;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_YAHTZEE] = 24;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_CHANCE] = 25;
                Yahtzee2.valueOffsets[Yahtzee2.CAT_BONUS] = 26;
                break;
            }
            case 1: {
                // Resource 0 is loaded and prepared before the rect and sprite lookups below; it
                // is freed again in state 4.
                Canvas2.loadResource((short)0, null);
                Canvas2.loadPack((short)0);
                Yahtzee2.leftBounds = Canvas2.getRect((short)24);
                Yahtzee2.rightBounds = Canvas2.getRect((short)26);
                Yahtzee2.dieBackgrounds = Canvas2.getObjects((short)23);
                Yahtzee2.dieSprites = Canvas2.getObjects((short)25);
                Yahtzee2.digitSprites = Canvas2.getSpriteSheet((short)11);
                Yahtzee2.digitImages = Canvas2.getSpriteSheet((short)12);
                Yahtzee2.lineHeight = Canvas2.getFrameWidth(Yahtzee2.digitSprites);
                Yahtzee2.playerManSpr = Canvas2.getFrameWidth(Yahtzee2.digitImages);
                break;
            }
            case 2: {
                // All four reroll limits are 2.
                Yahtzee2.rerollLimits = new int[4];
                Yahtzee2.rerollLimits[0] = 2;
                Yahtzee2.rerollLimits[1] = 2;
                Yahtzee2.rerollLimits[2] = 2;
                Yahtzee2.rerollLimits[3] = 2;
                Yahtzee2.dieSlots = new int[4][2];
                // Only the second coordinate is scaled: slots 0 and 1 are halved and slots 2 and 3
                // are divided by three, so 120 becomes 60 and 40. The division is integer, so 125
                // / 3 gives 41.
                Yahtzee2.dieSlots[0] = Canvas2.getPosition((short)1);
                final int[] array = Yahtzee2.dieSlots[0];
                final int n = 1;
                array[n] /= 2;
                Yahtzee2.dieSlots[1] = Canvas2.getPosition((short)2);
                final int[] array2 = Yahtzee2.dieSlots[1];
                final int n2 = 1;
                array2[n2] /= 2;
                Yahtzee2.dieSlots[2] = Canvas2.getPosition((short)3);
                final int[] array3 = Yahtzee2.dieSlots[2];
                final int n3 = 1;
                array3[n3] /= 3;
                Yahtzee2.dieSlots[3] = Canvas2.getPosition((short)4);
                final int[] array4 = Yahtzee2.dieSlots[3];
                final int n4 = 1;
                array4[n4] /= 3;
                Yahtzee2.dieSlotCache = new int[4][2];
                Yahtzee2.bannerSprites = Canvas2.getObjects((short)20);
                Yahtzee2.playerPoints = new int[2];
                Yahtzee2.playerPoints[0] = 0;
                Yahtzee2.playerPoints[1] = 0;
                Yahtzee2.scrollRange = Canvas2.getPosition((short)5);
                Yahtzee2.menuLabels = Canvas2.getObjects((short)19);
                // The banner's second coordinate is halved like the die slots.
                Yahtzee2.ratingValues = Canvas2.getPosition((short)0);
                final int[] ratingValues = Yahtzee2.ratingValues;
                final int n5 = 1;
                ratingValues[n5] /= 2;
                break;
            }
            case 3: {
                // The resource ids are not in field order (30, 31, 32, 29, 28, 33, 27), so each
                // resource id and its target field must be moved together when editing.
                final Object[] img = Canvas2.getSoundResource((short)30);
                Yahtzee2.footerX = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(img), Canvas2.getResourceFormat(img));
                final Object[] img2 = Canvas2.getSoundResource((short)31);
                Yahtzee2.footerY = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(img2), Canvas2.getResourceFormat(img2));
                final Object[] img3 = Canvas2.getSoundResource((short)32);
                Yahtzee2.headerX = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(img3), Canvas2.getResourceFormat(img3));
                final Object[] img4 = Canvas2.getSoundResource((short)29);
                Yahtzee2.headerY = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(img4), Canvas2.getResourceFormat(img4));
                final Object[] img5 = Canvas2.getSoundResource((short)28);
                Yahtzee2.hintX = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(img5), Canvas2.getResourceFormat(img5));
                final Object[] img6 = Canvas2.getSoundResource((short)33);
                Yahtzee2.hintY = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(img6), Canvas2.getResourceFormat(img6));
                final Object[] img7 = Canvas2.getSoundResource((short)27);
                Yahtzee2.bannerX = GameMidlet.getSoundManager().addSound(Canvas2.getResourceData(img7), Canvas2.getResourceFormat(img7));
                break;
            }
            case 4: {
                Yahtzee2.helpTexts = Canvas2.getSpriteRange((short)21, (short)22);
                // These defaults hold whenever the record is missing or unreadable: all six flags
                // true, music and sound off, sound manager channels 0 and 1 enabled. A missing
                // record is created from them through saveOptions. A short record throws partway
                // through, and the catch leaves the flags read so far mixed with the defaults.
                Yahtzee2.musicOn = false;
                Yahtzee2.soundOn = false;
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
                    // The "OS" record holds the six optionFlags flags followed by musicOn and
                    // soundOn, one byte each, eight bytes in all. This must stay in step with
                    // saveOptions. Changing optionFlags.length changes the layout, so records
                    // written earlier no longer line up.
                    final byte[] settings = GameMidlet.accessRecord((byte)1, "OS", null);
                    if (settings != null) {
                        bis = new ByteArrayInputStream(settings);
                        dis = new DataInputStream(bis);
                        for (int i = 0; i < Yahtzee2.optionFlags.length; ++i) {
                            Yahtzee2.optionFlags[i] = dis.readBoolean();
                        }
                        Yahtzee2.musicOn = dis.readBoolean();
                        Yahtzee2.soundOn = dis.readBoolean();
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
    
    public void onStateChange(final int state) {
        switch (state) {
            case 0: {
                Yahtzee2.background = Canvas2.backgroundImage;
                (Yahtzee2.logoPosition = new int[2])[0] = 108;
                Yahtzee2.logoPosition[1] = 148;
                this.resumeClock();
                break;
            }
            case 1: {
                this.setBoard(new SplashScreen());
                break;
            }
            case 2: {
                this.pauseClock();
                final Canvas2 scr = this.getCurrentScreen();
                // A button with both bit 0x1 and bit 0x2 set is released with its current value
                // before the screen is told about the pause.
                if (scr != null && (scr.buttonFlags[0] & 0x1) == 0x1 && (scr.buttonFlags[0] & 0x2) == 0x2) {
                    scr.setLabel(0, scr.softKeyLabels[0], Yahtzee2.leftBounds, 5);
                }
                if (scr != null && (scr.buttonFlags[1] & 0x1) == 0x1 && (scr.buttonFlags[1] & 0x2) == 0x2) {
                    scr.setLabel(1, scr.softKeyLabels[1], Yahtzee2.rightBounds, 5);
                }
                GameMidlet.getSoundManager().stopAll();
                if (scr != null && scr instanceof GameScreen) {
                    ((GameScreen)scr).handleStateChange(2);
                    break;
                }
                break;
            }
            case 3: {
                this.resumeClock();
                final Canvas2 scr = this.getCurrentScreen();
                if (scr != null && scr instanceof GameScreen) {
                    ((GameScreen)scr).handleStateChange(3);
                    break;
                }
                break;
            }
            case 4: {
                // Sounds are stopped before they are cleared. Every static is nulled, so loadStage
                // has to run again before reuse. Freeing resource 0 balances its load in stage 1.
                GameMidlet.getSoundManager().stopAll();
                GameMidlet.getSoundManager().clearSounds();
                Yahtzee2.board = null;
                Yahtzee2.catSprites = null;
                Yahtzee2.valueOffsets = null;
                Yahtzee2.leftBounds = null;
                Yahtzee2.rightBounds = null;
                Yahtzee2.dieBackgrounds = null;
                Yahtzee2.dieSprites = null;
                Yahtzee2.digitSprites = null;
                Yahtzee2.digitImages = null;
                Yahtzee2.optionFlags = null;
                Yahtzee2.background = null;
                Yahtzee2.dieSlotCache = (int[][])null;
                Yahtzee2.rerollLimits = null;
                Yahtzee2.dieSlots = (int[][])null;
                Yahtzee2.logoPosition = null;
                Yahtzee2.bannerSprites = null;
                Yahtzee2.playerPoints = null;
                Yahtzee2.scrollRange = null;
                Yahtzee2.menuLabels = null;
                Yahtzee2.ratingValues = null;
                Yahtzee2.helpTexts = null;
                Canvas2.freeResource((short)0);
                Canvas2.releaseAll();
                break;
            }
        }
    }
    
    /**
     * Skips all work when neither button has any flag set. Frame choice gives bit 0x4 priority
     * over 0x2: 0x4 selects frame 0, 0x2 frame 1, neither frame 2. The number is drawn at the
     * rectangle centre raised 2 pixels, so the rect {10, 20, 40, 30} gives (30, 33). This needs
     * board set and stage 1 loaded.
     */
    public static void paintDice(final Graphics g) {
        if (Yahtzee2.board.buttonFlags[0] == 0 && Yahtzee2.board.buttonFlags[1] == 0) {
            return;
        }
        Object[] diceImg = null;
        int[] diceCoord = null;
        int bkg = -1;
        for (int i = 0; i < 2; ++i) {
            if ((Yahtzee2.board.buttonFlags[i] & 0x1) == 0x1) {
                if (i == 0) {
                    diceImg = Yahtzee2.dieBackgrounds;
                    diceCoord = Yahtzee2.leftBounds;
                }
                else if (i == 1) {
                    diceImg = Yahtzee2.dieSprites;
                    diceCoord = Yahtzee2.rightBounds;
                }
                if ((Yahtzee2.board.buttonFlags[i] & 0x4) == 0x4) {
                    bkg = 0;
                }
                else if ((Yahtzee2.board.buttonFlags[i] & 0x2) == 0x2) {
                    bkg = 1;
                }
                else {
                    bkg = 2;
                }
                Canvas2.drawSprite(g, diceImg, diceCoord[0], diceCoord[1], bkg);
                Canvas2.drawText(g, Yahtzee2.digitSprites, Yahtzee2.board.softKeyLabels[i], diceCoord[0] + diceCoord[2] / 2, diceCoord[1] + diceCoord[3] / 2 - 2, 1);
            }
        }
    }
    
    /**
     * With rand false the effect always plays; with rand true it plays only when optionFlags[3]
     * is set. The 750 ms sleep blocks the calling thread and applies only to rolls with
     * optionFlags[0] on. An interrupt just ends the wait early.
     */
    public void animateRoll(final boolean rand, final boolean isRoll) {
        if (!rand || Yahtzee2.optionFlags[3]) {
            GameMidlet.getSoundManager().stopAll();
            GameMidlet.getSoundManager().vibrate2(100, 500, this);
            if (isRoll && Yahtzee2.optionFlags[0]) {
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
    public static void pressAt(final int keyCode, final int gameAction) {
        if (Yahtzee2.optionFlags[1]) {
            GameMidlet.getSoundManager().playSound(keyCode, gameAction, 2);
        }
    }
    
    /**
     * Plays only while optionFlags[0] is set, passing 1 as the last argument.
     */
    public static void releaseAt(final int keyCode, final int gameAction) {
        if (Yahtzee2.optionFlags[0]) {
            GameMidlet.getSoundManager().playSound(keyCode, gameAction, 1);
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
            dos.writeBoolean(Yahtzee2.musicOn);
            dos.writeBoolean(Yahtzee2.soundOn);
            dos.close();
            bos.close();
            // Writes use mode 0 with the bytes to store; reads elsewhere pass mode 1 and null.
            GameMidlet.accessRecord((byte)0, "OS", bos.toByteArray());
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads four signed bytes from record "R" in the order shown, so the order must match whatever
     * wrote the record. A stored 200 comes back as -56. When there is no record, the fields of scr
     * are left untouched.
     */
    public static void loadSettings(final GameMenuScreen scr) {
        try {
            ByteArrayInputStream bis = null;
            DataInputStream dis = null;
            final byte[] settings = GameMidlet.accessRecord((byte)1, "R", null);
            if (settings != null) {
                bis = new ByteArrayInputStream(settings);
                dis = new DataInputStream(bis);
                scr.outA = dis.readByte();
                scr.outB = dis.readByte();
                scr.outD = dis.readByte();
                scr.outC = dis.readByte();
                bis.close();
                dis.close();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The board must be a GameScreen here, otherwise the cast throws and the exception is
     * swallowed, so nothing is saved. writeByte keeps only the low 8 bits, so a seed of 300 is
     * stored as 44.
     */
    public static void savePlayerState() {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(((GameScreen)Yahtzee2.board).game.playerCount);
            dos.writeByte(((GameScreen)Yahtzee2.board).game.roundCount);
            dos.writeByte(((GameScreen)Yahtzee2.board).game.variant);
            dos.writeByte(((GameScreen)Yahtzee2.board).game.seed);
            dos.close();
            bos.close();
            GameMidlet.accessRecord((byte)0, "R", bos.toByteArray());
        }
        catch (Exception ex) {}
    }
}
