/*
 * Runs the whole game as one full-screen MIDP canvas driven by a state machine. currentState
 * decides what paint draws and how keyPressed reacts, and setState switches states while zeroing
 * menuIndex, which each state reuses as its cursor or frame counter. Splash frames lead to a
 * press-any-key screen, the mode menu and character select. A loading screen then drives either
 * the battle screen or the world screen through numbered set-up frames, followed by a round intro,
 * play, and updateStage, which picks the next round, the next stage, the ending or a retry title.
 * Every draw is queued through SpriteRenderer and flushed in depth order at the end of paint, held
 * keys live in a bitmask, and progress is saved as three bytes in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas {

    /**
     * The logical screen size that every layout offset in this class is computed from, for example
     * SCREEN_WIDTH / 2 = 120 as the horizontal centre.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    protected static final Font smallFont = Font.getFont(0, 0, 8);
    protected static final Font mediumFont = Font.getFont(0, 0, 0);
    protected static final Font largeFont = Font.getFont(0, 0, 16);

    /**
     * Negative platform key codes for the direction, soft and fire keys. KEY_RIGHT_ALIAS has the
     * same value as KEY_RIGHT, so both map to the same bit in keyToMask.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_RIGHT = -6;
    public static final int KEY_SOFT_LEFT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_RIGHT_ALIAS = -4;

    /**
     * Number keys use their character codes, '0' = 48 through '9' = 57, with '*' = 42 and '#' =
     * 35.
     */
    public static final byte KEY_NUM0 = 48;
    public static final byte KEY_NUM1 = 49;
    public static final byte KEY_NUM2 = 50;
    public static final byte KEY_NUM3 = 51;
    public static final byte KEY_NUM4 = 52;
    public static final byte KEY_NUM5 = 53;
    public static final byte KEY_NUM6 = 54;
    public static final byte KEY_NUM7 = 55;
    public static final byte KEY_NUM8 = 56;
    public static final byte KEY_NUM9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;

    /**
     * State codes held in currentState. The negative values are the splash frames and 0 is
     * press-any-key. STATE_PAUSED_HIDDEN further down uses 50 so it cannot collide with any of
     * these.
     */
    protected static final byte STATE_ANIM_3 = -3;
    protected static final byte STATE_ANIM_2 = -2;
    protected static final byte STATE_ANIM_1 = -1;
    protected static final byte STATE_PRESS_ANY_KEY = 0;
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_MODE_MENU = 2;
    protected static final byte STATE_RESERVED_3 = 3;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_BATTLE = 7;
    protected static final byte STATE_WORLD = 8;
    protected static final byte STATE_PAUSE = 9;
    protected static final byte STATE_CHARACTER_SELECT = 12;
    protected static final byte STATE_DIALOG = 14;
    protected static final byte STATE_CREDITS = 15;
    protected static final byte STATE_STAGE_MENU = 16;
    protected static final byte STATE_RESERVED_19 = 19;
    protected static final byte STATE_ROUND_INTRO = 20;
    protected static final byte STATE_STAGE_UPDATE = 21;
    protected static final byte STATE_SOUND_PROMPT = 24;
    protected static final byte STATE_ENDING = 27;
    protected static final byte STATE_TITLE = 28;

    /**
     * The game starts on the first splash frame. previousState is what setState overwrites, and
     * STATE_HELP returns to it.
     */
    static byte currentState = STATE_ANIM_3;
    static byte previousState = STATE_ANIM_3;
    /**
     * Shared per-state counter. Menus use it as the selected row, and animated states use it as a
     * frame count. setState resets it to 0, so each new state starts at its first row or frame.
     */
    static int menuIndex = 0;
    static byte tempState;
    /**
     * Set to the stage number when a battle loads.
     */
    static int level = 1;
    BattleScreen battleScreen;
    GameScreen2 worldScreen;
    /**
     * True while the round being loaded is the battle round (round == 2).
     */
    static boolean isBattleMode;
    /**
     * Top-left of the drawn screen, passed to most draw helpers. updateStage resets both to 0 when
     * a stage transition begins.
     */
    static int originX;
    static int originY;
    /**
     * Number of rounds per stage, indexed by stage. With 3, rounds run 0, 1, 2, and round 2 is
     * always the battle round.
     */
    static byte[] roundLimits = {3, 3, 3};
    /**
     * Current stage, 0 to 2, and round within it. These two values choose between the battle and
     * world screens and are the first two bytes saved.
     */
    static int stage;
    static int round;
    /**
     * The last constructed GameScreen, set in the constructor.
     */
    static GameScreen instance;
    static int tickCounter;
    static int spareCounter;
    static int spareValue;

    /**
     * Each row holds four values that drawSpriteFrame reads for sprite 104. Rows 0 and 1 are the
     * 37 by 13 character name plates, and rows 2 to 4 are the 25 by 13 stat icons.
     */
    short[][] ICON_FRAMES = {
        {0, 0, 37, 13},
        {37, 0, 37, 13},
        {0, 13, 25, 13},
        {25, 13, 25, 13},
        {50, 13, 25, 13}
    };

    /**
     * One row per selectable character, three stat percentages per row, drawn as bars in
     * drawCharacterSelect.
     */
    byte[][] statPercents = {
        {90, 100, 90},
        {90, 90, 100}
    };

    /**
     * Help text shown eight lines per page by drawHelpPage. The empty entry keeps a blank line in
     * the page layout.
     */
    static final String[] HELP_LINES = {
        "M\u00f4 t\u1ea3: Ha\u0300nh \u0111\u00f4\u0323ng and \u0110\u00f4\u0301i kha\u0301ng",
        "T\u00ean game : Du\u0303ng sy\u0303 Tam Qu\u00f4\u0301c",
        "Vi\u00ea\u0323t ho\u0301a : QX7.",
        "Wapsite: games.example",
        "Ba\u0323n co\u0301 th\u00ea\u0309 cho\u0323n l\u01b0\u0323a 2 nh\u00e2n v\u00e2\u0323t",
        "1 : Word Trend (T\u01b0 Ma\u0303 Y\u0301 Mou)",
        "2 : 36 Prices Road (\u0110\u00f4\u0309ng Tra\u0301c)",
        "Theo t\u01a1\u0301 thi\u0300 con c\u00e2\u0300m \u0111ao vip h\u01a1n",
        "Th\u00e1ch th\u1ee9c chi\u1ebfn \u0111\u1ea5u BOSS, c\u0169ng",
        "N\u00ean ch\u00fa \u00fd \u0111\u1ebfn m\u1ed9t lo\u1ea1t c\u00e1c ni\u00ea\u0301t ba\u0300n",
        "K\u1ebft h\u1ee3p s\u1eed d\u1ee5ng t\u1ea5t c\u1ea3 ky\u0303 n\u0103ng",
        "Va\u0300 .... Win th\u00f4i hehe",
        "", "H\u01b0\u1edbng d\u1eabn", "Phi\u0301m s\u00f4\u0301 4 :", "Chuy\u1ec3n sang b\u00ean tra\u0301i",
        "Phi\u0301m s\u1ed1 6:", "Chuy\u1ec3n sang b\u00ean ph\u1ea3i",
        "Nh\u1ea5p \u0111\u00fap v\u00e0o \u0111\u1ec3 nhanh ch\u00f3ng di chuy\u1ec3n",
        "Ph\u00edm s\u1ed1 5: T\u00e2\u0301n c\u00f4ng", "Ph\u00edm s\u1ed1 7: K\u1ef9 N\u0103ng 1",
        "Ph\u00edm s\u1ed1 0: K\u1ef9 N\u0103ng 2",
        "Ph\u00edm s\u1ed1 9: K\u1ef9 N\u0103ng 3", "Ch\u1ebf \u0111\u1ed9 chi\u1ebfn \u0111\u1ea5u:",
        "Phi\u0301m s\u00f4\u0301 2 :", "Nha\u0309y",
        "Ph\u00edm s\u1ed1 1 / ph\u00edm s\u1ed1 3:", "C\u00f2n l\u1ea1i B\u01b0\u1edbc / Quy\u1ec1n B\u01b0\u1edbc",
        "H\u00ecnh th\u1ee9c b\u00ecnh th\u01b0\u1eddng:", "Phi\u0301m s\u00f4\u0301 2 :", "Up", "Ph\u00edm s\u1ed1 8:", "Down",
        "Ch\u01a1i xong b\u00e2\u0301m va\u0300o nu\u0301t thank nhe\u0301",
        "Chu\u0301c ca\u0301c ba\u0323n ch\u01a1i vui"
    };
    /**
     * Lines per help page.
     */
    final int maxItems = 8;
    /**
     * Set by drawHelpPage on each paint and read by keyPressed to clamp paging. It stays 0 until
     * the help page has been drawn once.
     */
    private int pageCount;
    /**
     * Lines of the credits screen, drawn 30 px apart under a heading.
     */
    private static final String[] CREDIT_LINES = {
        "games.example",
        "D\u1ecbch v\u1ee5 kh\u00e1ch h\u00e0ng \u0110i\u1ec7n tho\u1ea1i:",
        "000\uff0d00000000",
        "Email:",
        "support@mail.example"
    };
    static byte renderPhase;
    /**
     * Selected character, 0 or 1 on the select screen. It is stored in the save record and picks
     * the first byte of pendingSelection before a battle.
     */
    static int savedCharacter;
    /**
     * Two bytes built on loading frame 1 of a battle, just before battleScreen.onCommand(0).
     */
    byte[] pendingSelection;
    byte heroSpriteMode = 0;
    /**
     * Text of the current dialog. visibleStart and visibleEnd bound the slice of it that is drawn,
     * and the window never spans more than 16 characters.
     */
    static String dialogText;
    static int visibleStart;
    static int visibleEnd;
    static int textSpeed;
    /**
     * Indexed by stage (0 to 2) to give the second byte of pendingSelection.
     */
    byte[] characterIds = {1, 0, 4};
    /**
     * Entered when the canvas is hidden. Any key returns to stateBeforeHide.
     */
    protected static final byte STATE_PAUSED_HIDDEN = 50;
    /**
     * True from hideNotify until a key press resumes play. It stops a second hide from overwriting
     * stateBeforeHide with STATE_PAUSED_HIDDEN.
     */
    boolean wasHidden;
    byte stateBeforeHide;
    /**
     * Bitmask of held keys, one bit per key from keyToMask, set by pressKey, cleared by releaseKey
     * and zeroed when visibility changes.
     */
    static int keyFlags;
    /**
     * The "TS" record store. It is opened and closed around each save or load rather than kept
     * open.
     */
    RecordStore recordStore;
    // Every method returns early unless these match the checksum table.
    public static int integrityKeyA = 35404;
    public static int integrityKeyB = 41503;

    /**
     * Switches to full-screen mode so the 240 by 320 layout is not covered, and creates both play
     * screens up front so paint and the key handlers can use them in any state.
     */
    public GameScreen() {
        setFullScreenMode(true);
        instance = this;
        battleScreen = new BattleScreen();
        worldScreen = new GameScreen2();
    }

    /**
     * menuIndex is zeroed on every change, so callers that want a different start value must set
     * it after this call. drawIntroSequence depends on that.
     */
    public static void setState(byte state) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        menuIndex = 0;
        previousState = currentState;
        currentState = state;
        renderPhase = 0;
    }

    /**
     * Draws the five-entry mode menu over background sprite 82. Rows are 30 px apart, starting 15
     * px below the top (320 / 21 = 15 in integer division).
     */
    private void drawSelectionMenu(int x, int y, int phase) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        SpriteRenderer.drawSprite(82, x, y, 20, (byte) 0, phase);
        // Each entry is the row in sprite 35 whose 15 px label strip is cut out, for example entry
        // 3 selects source y = 4 * 15 = 60.
        byte[] offsets = {0, 1, 3, 4, 6};
        int centerX = x + SCREEN_WIDTH / 2;
        int centerY = y + SCREEN_HEIGHT / 21;
        for (int i = 0; i < offsets.length; i++) {
            // The selected row is nudged 10 px left, and that is the only highlight.
            int shiftX = (i == menuIndex) ? -10 : 0;
            SpriteRenderer.drawSprite(36, centerX - 60 + shiftX, centerY + i * 30, 20, (byte) 0, phase);
            SpriteRenderer.drawSpriteRegion(35, centerX - 41 + shiftX, centerY + i * 30 + 6, 0, offsets[i] * 15, 82, 15, 20, (byte) 0, phase);
        }
    }

    /**
     * Draws the three-entry in-game menu (resume, help, back to the mode menu) inside the black
     * framed panel, using the same row layout as drawSelectionMenu but starting 30 px down.
     */
    private void drawStageMenu(int x, int y, int phase) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        drawFrame(x, y, 3000);
        byte[] offsets = {1, 3, 5};
        int centerX = x + SCREEN_WIDTH / 2;
        int centerY = y + 30;
        for (int i = 0; i < offsets.length; i++) {
            int shiftX = (i == menuIndex) ? -10 : 0;
            SpriteRenderer.drawSprite(36, centerX - 60 + shiftX, centerY + i * 30, 20, (byte) 0, phase);
            SpriteRenderer.drawSpriteRegion(35, centerX - 41 + shiftX, centerY + i * 30 + 6, 0, offsets[i] * 15, 82, 15, 20, (byte) 0, phase);
        }
    }

    /**
     * Fills the whole screen at the current origin with the given colour through the draw queue.
     */
    public void drawFill(int color) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        SpriteRenderer.drawRect((byte) 1, originX, originY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, color, 0);
    }

    /**
     * Plays one splash state. Each paint advances menuIndex, and once the frame limit is reached
     * it fakes a key press so that keyPressed performs the transition.
     */
    private void drawIntroAnimation(Graphics g, int state) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        switch (state) {
            case STATE_ANIM_3:
                // The first splash lasts 19 drawn frames, because the pre-increment reaches 20 on
                // the 20th call and falls through to the key press.
                if (++menuIndex < 20) {
                    drawFill(0xFFFFFF);
                    SpriteRenderer.drawSprite(37, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 20);
                    break;
                }
                // From STATE_ANIM_3, keyPressed goes straight to STATE_PRESS_ANY_KEY. STATE_ANIM_2
                // and STATE_ANIM_1 chain through keyPressed only when one of them is current.
                keyPressed(KEY_NUM0);
                break;
            case STATE_ANIM_2:
                if (++menuIndex < 12) {
                    drawFill(0xFFFFFF);
                    SpriteRenderer.drawSprite(99, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 20);
                    break;
                }
                keyPressed(KEY_NUM0);
                break;
            case STATE_ANIM_1:
                if (++menuIndex < 12) {
                    drawFill(0xFFFFFF);
                    SpriteRenderer.drawSprite(15, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 20);
                    break;
                }
                keyPressed(KEY_NUM0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the two-character picker: portrait, name plate, a wrapped description and three stat
     * bars. menuIndex 0 or 1 chooses every one of these.
     */
    private void drawCharacterSelect(int x, int y) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        SpriteRenderer.drawSprite(82, x, y, 20, (byte) 0, 0);
        int baseX = x + 50;
        int baseY = y + SCREEN_HEIGHT - 135;
        // Frame 63 is the portrait for character 0 and 62 for character 1. The name plate below
        // uses the opposite ICON_FRAMES row order, 1 for character 0 and 0 for character 1.
        int worldFrame = (menuIndex == 0) ? 63 : 62;
        SpriteRenderer.drawSprite(worldFrame, baseX, baseY, 33, (byte) 0, 0);
        SpriteRenderer.drawSprite(39, baseX, baseY - SCREEN_HEIGHT * 15 / 40, 33, (byte) 0, 0);
        SpriteRenderer.drawSpriteFrame(104, baseX, baseY - SCREEN_HEIGHT * 15 / 40 - 4, ICON_FRAMES[(menuIndex == 0) ? 1 : 0], 33, (byte) 0, 0);
        SpriteRenderer.drawSprite(102, x + SCREEN_WIDTH, baseY, 40, (byte) 0, 0);
        String description = (menuIndex == 0)
            ? "Word Trend, \u0111\u01b0\u1ee3c g\u1ecdi l\u00e0 ma T\u01b0 M\u00e3 \u00dd Mou"
            : "K\u00fd t\u1ef1 \u0111\u1ebfn, l\u00e0 Wei nhi\u1ec7t th\u00e0nh \u0111\u1ed1i th\u1ee7.";
        // The description is cut into 4-character lines stacked 18 px apart, starting 75 px above
        // the portrait baseline.
        drawWrappedText(description, x + SCREEN_WIDTH - 77, baseY - 75, 0xFFFFFF, 0, 4);
        // Three stat rows 22 px apart, each an icon from ICON_FRAMES rows 2 to 4, then a 35 by 5
        // bar background, then the filled part drawn 1 px higher.
        for (int i = 0; i < 3; i++) {
            SpriteRenderer.drawSpriteFrame(104, x + 10, y + SCREEN_HEIGHT - 90 + i * 22, ICON_FRAMES[2 + i], 36, (byte) 0, 0);
            SpriteRenderer.drawSpriteRegion(103, x + 40, y + SCREEN_HEIGHT - 90 + i * 22, 0, 0, 35, 5, 36, (byte) 0, 0);
            // statPercents holds percentages of a 33 px bar, for example 90 gives 29 px and 100
            // gives 33 px. The row comes from menuIndex, which only holds 0 or 1 on this screen.
            SpriteRenderer.drawSpriteRegion(103, x + 41, y + SCREEN_HEIGHT - 90 - 1 + i * 22, 0, 5,
                    33 * statPercents[menuIndex][i] / 100, 3, 36, (byte) 0, 0);
        }
    }

    /**
     * Splits text into fixed chunks of maxChars characters with no word breaking and draws them 18
     * px apart. For example, a 10-character text with maxChars 4 gives [0,4), [4,8) and [8,10) at
     * y, y+18 and y+36.
     */
    public static void drawWrappedText(String text, int x, int y, int color, int font, int maxChars) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        int lineIndex = 0;
        int start = 0;
        int len = text.length();
        // The do-while draws one empty line for empty text. maxChars must be positive: with 0 and
        // non-empty text, end never advances and the loop never ends.
        do {
            int end = Math.min(start + maxChars, len);
            SpriteRenderer.drawText((byte) 4, text.substring(start, end), x, y + lineIndex * 18, 20, color, font);
            start = end;
            lineIndex++;
        } while (start < len);
    }

    /**
     * Draws the press-any-key backdrop. menuIndex counts frames here and stops at 20, so it cannot
     * grow without limit while the screen waits.
     */
    public void drawPressAnyKey(int x, int y, int phase) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        SpriteRenderer.drawSprite(41, x, y, 20, (byte) 0, phase);
        // The prompt stays hidden for the first four frames.
        if (menuIndex > 3) {
            // Blinks on a four-frame cycle: shown when frameCounter % 4 is 0 or 1, hidden when it
            // is 2 or 3.
            if ((GameMIDlet.frameCounter % 4) / 2 == 0) {
                SpriteRenderer.drawText((byte) 4, "B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3", x + SCREEN_WIDTH / 2,
                        y + SCREEN_HEIGHT - SCREEN_HEIGHT / 8, 17, 0xFFFFFF, phase);
            }
        }
        if (menuIndex < 20) {
            menuIndex++;
        }
    }

    /**
     * Retry screen reached after the player dies. Option 0 reloads the same stage and round, and
     * option 1 returns to the mode menu.
     */
    public void drawTitleScreen(int x, int y) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        SpriteRenderer.drawSprite(82, x, y, 20, (byte) 0, 111);
        SpriteRenderer.drawSprite(105, x + SCREEN_WIDTH / 2 - 75, y + 15, 20, (byte) 0, 111);
        SpriteRenderer.drawSprite(106, x + SCREEN_WIDTH / 2 - 70, y + SCREEN_HEIGHT, 36, (byte) 0, 111);
        SpriteRenderer.drawSprite(107, x + SCREEN_WIDTH / 2 - 67, y + SCREEN_HEIGHT / 2 - 20, 20, (byte) 0, 111);
        // Sprite 108 holds two 20 by 18 cursors side by side. The left one is placed at +31 for
        // option 0, and the right one (source x 20) at +83 for option 1.
        if (menuIndex == 0) {
            SpriteRenderer.drawSpriteRegion(108, x + SCREEN_WIDTH / 2 - 67 + 31, y + SCREEN_HEIGHT / 2 - 20 + 49,
                    0, 0, 20, 18, 20, (byte) 0, 111);
        } else {
            SpriteRenderer.drawSpriteRegion(108, x + SCREEN_WIDTH / 2 - 67 + 83, y + SCREEN_HEIGHT / 2 - 20 + 49,
                    20, 0, 20, 18, 20, (byte) 0, 111);
        }
    }

    /**
     * Draws the two soft-key labels along the bottom edge, the first in the left corner and the
     * second in the right corner.
     */
    public void drawYesNoPrompt(int x, int y, int phase) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        SpriteRenderer.drawText((byte) 4, "Co\u0301", x + 1, y + SCREEN_HEIGHT, 36, 0xFFFFFF, phase);
        SpriteRenderer.drawText((byte) 4, "Kh\u00f4ng", x + SCREEN_WIDTH - 1, y + SCREEN_HEIGHT, 40, 0xFFFFFF, phase);
    }

    /**
     * Draws one frame for currentState. Helpers only queue their draws, so nothing reaches g until
     * flushDrawQueue sorts and paints the queue at the end.
     */
    protected void paint(Graphics g) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        g.setFont(smallFont);
        switch (currentState) {
            case STATE_ANIM_3:
                drawIntroAnimation(g, STATE_ANIM_3);
                break;
            case STATE_ANIM_2:
                drawIntroAnimation(g, STATE_ANIM_2);
                break;
            case STATE_ANIM_1:
                drawIntroAnimation(g, STATE_ANIM_1);
                break;
            case STATE_PRESS_ANY_KEY:
                drawPressAnyKey(originX, originY, 10);
                break;
            case STATE_LOADING:
                drawLoadingScreen(g);
                break;
            case STATE_MODE_MENU:
                drawSelectionMenu(originX, originY, 0);
                break;
            case STATE_HELP:
                drawHelpPage(g, originX, originY);
                break;
            // Battle and world states advance their own logic inside paint, so game speed follows
            // the repaint rate.
            case STATE_BATTLE:
                battleScreen.update();
                battleScreen.paint(g);
                break;
            case STATE_WORLD:
                worldScreen.update();
                worldScreen.render(g);
                break;
            // Pause only shows text here. Soft-left in keyPressed resumes the battle or world
            // screen, chosen by round.
            case STATE_PAUSE:
                drawFill(0);
                SpriteRenderer.drawText((byte) 4, "Pause",
                        originX + SCREEN_WIDTH / 2, originY + SCREEN_HEIGHT / 2,
                        17, 0xFFFFFF, 100);
                break;
            case STATE_CHARACTER_SELECT:
                drawCharacterSelect(originX, originY);
                break;
            case STATE_DIALOG:
                drawDialogText(originX, originY + SCREEN_HEIGHT);
                break;
            case STATE_CREDITS:
                drawCreditsScreen(g, originX, originY);
                break;
            case STATE_STAGE_MENU:
                drawStageMenu(originX, originY, 3000);
                break;
            case STATE_ROUND_INTRO:
                // The underlying screen is updated only on the first intro frame. After that
                // it is repainted frozen beneath the shrinking disc.
                if (menuIndex == 0) {
                    if (round == 2) {
                        battleScreen.update();
                    } else {
                        worldScreen.update();
                    }
                }
                if (round == 2) {
                    battleScreen.paint(g);
                } else {
                    worldScreen.render(g);
                }
                drawIntroSequence(originX, originY);
                break;
            case STATE_STAGE_UPDATE:
                updateStage(originX, originY);
                break;
            case STATE_SOUND_PROMPT:
                drawSoundPrompt();
                break;
            case STATE_ENDING:
                drawEndingScreen(originX, originY);
                break;
            case STATE_TITLE:
                drawTitleScreen(originX, originY);
                break;
            // Shown after hideNotify. Any key resumes the saved state, as handled in keyPressed.
            case STATE_PAUSED_HIDDEN:
                drawFill(0);
                SpriteRenderer.drawText((byte) 4, "XYZ",
                        originX + SCREEN_WIDTH / 2, originY + SCREEN_HEIGHT / 2 - 10,
                        Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
                SpriteRenderer.drawText((byte) 4, "B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c",
                        originX + SCREEN_WIDTH / 2, originY + SCREEN_HEIGHT / 2 + 20,
                        Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
                break;
            default:
                break;
        }
        // Runs once per paint whatever the state, so every queued draw is painted in the same
        // frame and the queue is emptied.
        flushDrawQueue(g);
    }

    private void drawHelpPage(Graphics g, int x, int y) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        drawFrame(x, y, 3000);
        pageCount = (HELP_LINES.length - 1) / maxItems + 1;
        // Wraps an out-of-range page into range, for example -1 becomes (-1 + 5) % 5 = 4. The key
        // handler clamps rather than wraps, so this only matters if menuIndex was set elsewhere.
        if (menuIndex >= pageCount || menuIndex < 0) {
            menuIndex = (menuIndex + pageCount) % pageCount;
        }
        int start = menuIndex * maxItems;
        SpriteRenderer.drawText((byte) 4, "Game Help", x + SCREEN_WIDTH / 2 + 1, y + 10, 17, 0xFFFFFF, 3000);
        // The bound on start + i stops the short last page from reading past the array.
        for (int i = 0; i < maxItems && start + i < HELP_LINES.length; i++) {
            SpriteRenderer.drawText((byte) 4, HELP_LINES[start + i],
                    x + SCREEN_WIDTH / 2, y + 40 + i * 30, 17, 0xFFFFFF, 3000);
        }
        // The arrows show only when a previous or next page exists. Both sit at y + 280, anchored
        // on either side of the centre.
        if (menuIndex != 0) {
            SpriteRenderer.drawText((byte) 4, "<<", x + SCREEN_WIDTH / 2 - 1, y + 280, 24, 0xFFFFFF, 3000);
        }
        if (menuIndex != pageCount - 1) {
            SpriteRenderer.drawText((byte) 4, ">>", x + SCREEN_WIDTH / 2 + 1, y + 280, 20, 0xFFFFFF, 3000);
        }
    }

    /**
     * Draws the shared black panel: a full-screen fill plus sprite 43 in each of the four corners.
     * Each corner has its own anchor and a byte argument from 0 to 3.
     */
    public void drawFrame(int x, int y, int phase) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        SpriteRenderer.drawRect((byte) 1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, phase);
        SpriteRenderer.drawSprite(43, x, y, 20, (byte) 0, phase);
        SpriteRenderer.drawSprite(43, x + SCREEN_WIDTH, y, 24, (byte) 1, phase);
        SpriteRenderer.drawSprite(43, x, y + SCREEN_HEIGHT, 36, (byte) 2, phase);
        SpriteRenderer.drawSprite(43, x + SCREEN_WIDTH, y + SCREEN_HEIGHT, 40, (byte) 3, phase);
    }

    /**
     * Plays the ending for 25 frames, with "The End" sliding down 5 px per frame, then returns to
     * the mode menu. The last drawn frame puts the text at y + 125, so the 160 cap in the min is
     * not reached.
     */
    private void drawEndingScreen(int x, int y) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        if (++menuIndex > 25) {
            setState(STATE_MODE_MENU);
        } else {
            SpriteRenderer.drawRect((byte) 1, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, 0, 0);
            SpriteRenderer.drawText((byte) 4, "The End",
                    x + SCREEN_WIDTH / 2,
                    y + Math.min(menuIndex * 5, SCREEN_HEIGHT / 2),
                    17, 0xFFFFFF, 0);
        }
    }

    /**
     * Draws the credits panel with a heading and CREDIT_LINES 30 px apart. Only soft-left leaves
     * the screen, as handled in keyPressed.
     */
    private void drawCreditsScreen(Graphics g, int x, int y) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        drawFrame(x, y, 0);
        SpriteRenderer.drawText((byte) 4, "Vi\u00ea\u0323t ho\u0301a by QX7",
                x + SCREEN_WIDTH / 2, y + 50, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        for (int i = 0; i < CREDIT_LINES.length; i++) {
            SpriteRenderer.drawText((byte) 4, CREDIT_LINES[i],
                    x + SCREEN_WIDTH / 2, y + 80 + i * 30,
                    Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        }
    }

    /**
     * Returns true when phase matches the index: phase 1 for index 1, and phase 0 for any other
     * index.
     */
    public boolean checkToggle(int index, int phase) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return false;
        }
        if (index == 1) {
            return phase == 1;
        }
        return phase == 0;
    }

    /**
     * Clears the key's held bit first, then passes the release only to the battle or world screen,
     * whichever is current.
     */
    public void keyReleased(int keyCode) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        releaseKey(keyCode);
        switch (currentState) {
            case STATE_BATTLE:
                battleScreen.onAction(keyCode);
                break;
            case STATE_WORLD:
                worldScreen.handlePress(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key press by state. Most menu cases treat soft-right, fire and 5 as confirm, and
     * direction keys together with 2, 4, 6 and 8 as movement.
     */
    public void keyPressed(int keyCode) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        // The held bit is set before dispatch so that handlers in the battle and world screens see
        // the key as held.
        pressKey(keyCode);
        switch (currentState) {
            // Each splash plays a tone numbered like its sprite before moving on. Both
            // STATE_ANIM_3 and STATE_ANIM_1 end at press-any-key.
            case STATE_ANIM_3:
                SpriteRenderer.playTone(37);
                setState(STATE_PRESS_ANY_KEY);
                break;
            case STATE_ANIM_2:
                SpriteRenderer.playTone(99);
                setState(STATE_ANIM_1);
                break;
            case STATE_ANIM_1:
                SpriteRenderer.playTone(15);
                setState(STATE_PRESS_ANY_KEY);
                break;
            case STATE_PRESS_ANY_KEY:
                setState(STATE_MODE_MENU);
                break;
            // Five entries, 0 to 4, wrapping at both ends: new game, continue, help, credits and
            // quit.
            case STATE_MODE_MENU:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        switch (menuIndex) {
                            case 0:
                                stage = 0;
                                round = 0;
                                setState(STATE_CHARACTER_SELECT);
                                break;
                            case 1:
                                // The boolean result is not checked. If loading fails, the loading
                                // screen uses whatever stage, round and savedCharacter already
                                // hold.
                                loadProgress();
                                setState(STATE_LOADING);
                                break;
                            case 2:
                                setState(STATE_HELP);
                                break;
                            case 3:
                                setState(STATE_CREDITS);
                                break;
                            case 4:
                                GameMIDlet.quitGame();
                                break;
                        }
                        break;
                    case KEY_RIGHT:
                    case KEY_DOWN:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        // Wraps 4 to 0, and the mirrored branch below wraps 0 to 4.
                        menuIndex = (menuIndex + 1 > 4) ? 0 : menuIndex + 1;
                        break;
                    case KEY_LEFT:
                    case KEY_UP:
                    case KEY_NUM2:
                    case KEY_NUM4:
                        menuIndex = (menuIndex - 1 < 0) ? 4 : menuIndex - 1;
                        break;
                }
                break;
            // setState recorded the menu that opened help in previousState, so confirm or
            // soft-left goes back there. Left and right page between 0 and pageCount - 1 without
            // wrapping.
            case STATE_HELP:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                    case KEY_SOFT_LEFT:
                        setState(previousState);
                        break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        if (menuIndex > 0) menuIndex--;
                        break;
                    case KEY_RIGHT:
                    case KEY_NUM6:
                        if (menuIndex < pageCount - 1) menuIndex++;
                        break;
                }
                break;
            case STATE_BATTLE:
                battleScreen.onKey(keyCode);
                break;
            case STATE_WORLD:
                worldScreen.handleKey(keyCode);
                break;
            // Only soft-left resumes. round 2 is the battle round, and any other round resumes the
            // world screen.
            case STATE_PAUSE:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                        if (round == 2) {
                            setState(STATE_BATTLE);
                        } else {
                            setState(STATE_WORLD);
                        }
                        break;
                }
                break;
            // Soft-left backs out to the mode menu. Confirm stores the choice in savedCharacter
            // and starts loading stage 0, round 0, which the new-game entry already set.
            case STATE_CHARACTER_SELECT:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                        SpriteRenderer.stopTone();
                        setState(STATE_MODE_MENU);
                        break;
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        savedCharacter = menuIndex;
                        SpriteRenderer.stopTone();
                        setState(STATE_LOADING);
                        break;
                    case KEY_RIGHT:
                    case KEY_NUM6:
                        // There are only two characters, so either direction just toggles between
                        // 0 and 1.
                        menuIndex = (menuIndex + 1) % 2;
                        break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        menuIndex = (menuIndex + 1) % 2;
                        break;
                }
                break;
            // Fire or 5 steps the dialog. A partly revealed window is completed at once, a full
            // window moves on to the next 16 characters, and once the text is fully shown the next
            // press enters the world.
            case STATE_DIALOG:
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_NUM5:
                        int len = dialogText.length();
                        // For example, with a 20-character text: the first press at visibleEnd 5
                        // jumps to 16, the next sets visibleStart to 16, paint then reveals up to
                        // 20, and a press at 20 leaves the dialog.
                        if (visibleEnd >= len) {
                            setState(STATE_WORLD);
                        } else if (visibleEnd < visibleStart + 16) {
                            visibleEnd = Math.min(visibleStart + 16, len);
                        } else {
                            visibleStart = visibleEnd;
                        }
                        break;
                }
                break;
            case STATE_CREDITS:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                        setState(STATE_MODE_MENU);
                        break;
                }
                break;
            // In-game menu with rows 0 to 2 that wrap. Soft-left or row 0 resumes the battle or
            // world screen according to round, row 1 opens help, and row 2 stops the tone and
            // returns to the mode menu.
            case STATE_STAGE_MENU:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                        if (round == 2) {
                            setState(STATE_BATTLE);
                        } else {
                            setState(STATE_WORLD);
                        }
                        break;
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        switch (menuIndex) {
                            case 0:
                                if (round == 2) {
                                    setState(STATE_BATTLE);
                                } else {
                                    setState(STATE_WORLD);
                                }
                                break;
                            case 1:
                                setState(STATE_HELP);
                                break;
                            case 2:
                                SpriteRenderer.stopTone();
                                setState(STATE_MODE_MENU);
                                break;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_NUM8:
                        menuIndex = (menuIndex + 1 > 2) ? 0 : menuIndex + 1;
                        break;
                    case KEY_UP:
                    case KEY_NUM2:
                        menuIndex = (menuIndex - 1 < 0) ? 2 : menuIndex - 1;
                        break;
                }
                break;
            // Confirm turns music on and starts track 0, soft-left turns it off, and both go on to
            // the first splash.
            case STATE_SOUND_PROMPT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        SoundPlayer.musicOn = true;
                        SoundPlayer.playTrack(0);
                        setState(STATE_ANIM_3);
                        break;
                    case KEY_SOFT_LEFT:
                        SoundPlayer.musicOn = false;
                        setState(STATE_ANIM_3);
                        break;
                }
                break;
            // Left and right set the cursor directly rather than toggling. Confirm on 0 reloads
            // the current stage and round, whose values updateStage left unchanged on death.
            case STATE_TITLE:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        switch (menuIndex) {
                            case 0:
                                setState(STATE_LOADING);
                                break;
                            case 1:
                                SpriteRenderer.stopTone();
                                setState(STATE_MODE_MENU);
                                break;
                        }
                        break;
                    case KEY_RIGHT:
                    case KEY_NUM6:
                        menuIndex = 1;
                        break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        menuIndex = 0;
                        break;
                }
                break;
            // Sets currentState directly instead of calling setState, so menuIndex and
            // previousState keep their values and the interrupted screen continues where it
            // stopped. This branch does not look at which key was pressed.
            case STATE_PAUSED_HIDDEN:
                currentState = stateBeforeHide;
                wasHidden = false;
                break;
            default:
                break;
        }
    }

    /**
     * Sorts the queue by depth, draws the entries in that order, then resets queuedCount so the
     * next frame starts with an empty queue.
     */
    private void flushDrawQueue(Graphics g) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        sortDrawQueue();
        for (int i = 0; i < SpriteRenderer.queuedCount; i++) {
            SpriteRenderer.drawQueued(g, SpriteRenderer.drawQueue[i]);
        }
        SpriteRenderer.queuedCount = 0;
    }

    // Insertion sort of the queued draw entries by depth key.
    private void sortDrawQueue() {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        for (int i = 1; i < SpriteRenderer.queuedCount; i++) {
            int index = i - 1;
            // Moves an entry only when its key is strictly smaller than its left neighbour's.
            // Together with the >= stop test below, this keeps equal-depth entries in the order
            // they were queued.
            if (SpriteRenderer.depthKeys[SpriteRenderer.drawQueue[i]] < SpriteRenderer.depthKeys[SpriteRenderer.drawQueue[index]]) {
                int current = SpriteRenderer.drawQueue[i];
                while (true) {
                    SpriteRenderer.drawQueue[index + 1] = SpriteRenderer.drawQueue[index];
                    index--;
                    // Shifts larger entries one slot right until the start of the queue or a key
                    // no larger than the current one. For keys 3, 1, 2, the second pass moves 1 to
                    // the front and the third places 2 after it, giving 1, 2, 3.
                    if (index < 0 || SpriteRenderer.depthKeys[current] >= SpriteRenderer.depthKeys[SpriteRenderer.drawQueue[index]]) {
                        break;
                    }
                }
                SpriteRenderer.drawQueue[index + 1] = current;
            }
        }
    }

    /**
     * Starts a dialog with nothing revealed yet and switches to STATE_DIALOG, where paint reveals
     * the text and keyPressed steps through it.
     */
    static void startDialog(String text, int speed) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        dialogText = text;
        visibleEnd = 0;
        visibleStart = 0;
        textSpeed = speed;
        setState(STATE_DIALOG);
    }

    public void drawDialogText(int x, int y) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        drawDialogBox(x, y - 1, textSpeed);
        int lineIndex = 0;
        int start = visibleStart;
        do {
            // A 16-character window therefore fills two lines. The do-while still draws one empty
            // line when start equals visibleEnd.
            int end = Math.min(start + 8, visibleEnd);
            SpriteRenderer.drawText((byte) 4, dialogText.substring(start, end), x + 40, y - 18 + lineIndex * 18 - 1, 36, 0xFFFFFF, 100);
            start = end;
            lineIndex++;
        } while (start < visibleEnd);
        // Reveals one character per paint until the window holds 16 characters or the text ends.
        // keyPressed then decides whether to finish, advance or close.
        if (visibleEnd < Math.min(visibleStart + 16, dialogText.length())) {
            visibleEnd++;
        }
    }

    /**
     * A 240 by 37 filled box with a 1 px outline, both anchored at their bottom-left so the box
     * sits on the y passed in, which paint sets to the bottom of the screen.
     */
    public void drawDialogBox(int x, int y, int phase) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        SpriteRenderer.drawRect((byte) 1, x, y, SCREEN_WIDTH, 37, true, 36, 11626764, 100);
        SpriteRenderer.drawRect((byte) 1, x, y, SCREEN_WIDTH - 1, 36, false, 36, 16773995, 100);
    }

    /**
     * Round intro: a disc centred at (120, 160) shrinks 30 px in diameter per frame, from 300 at
     * menuIndex 0 to 0 at 10. Frame 11 starts music track 1 and opens the round.
     */
    private void drawIntroSequence(int x, int y) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        if (menuIndex < 11) {
            SpriteRenderer.drawArc((byte) 2,
                    x + SCREEN_WIDTH / 2 - 15 * (10 - menuIndex),
                    y + 160 - 15 * (10 - menuIndex),
                    30 * (10 - menuIndex), 30 * (10 - menuIndex),
                    0, 360, true, 20, 0, 30001);
        } else {
            // The first world round of stage 0 opens with the story dialog before play. Every
            // other round goes straight to its screen.
            SoundPlayer.playTrack(1);
            if (round == 2) {
                setState(STATE_BATTLE);
            } else if (stage == 0 && round == 0) {
                startDialog("36 Princes Road, t\u01b0\u01a1ng t\u1ef1 nh\u01b0, n\u00e2ng cao m\u1ed9t t\u1ea5n c\u00f4ng c\u1ee7a qu\u00e2n \u0110\u1ed5ng Tr\u00e1c k\u1ebb tr\u1ed9m tu\u1ed5i, th\u1eddi gian n\u00e0y anh h\u00f9ng x\u00e2m l\u1ea5n Hulao Pass tr\u01b0\u1edbc.", 0);
            } else {
                setState(STATE_WORLD);
            }
            // setState and startDialog have just zeroed menuIndex. Setting -1 here means the
            // increment below leaves 0, so the new state starts on its first frame rather than its
            // second.
            menuIndex = -1;
        }
        menuIndex++;
    }

    /**
     * Round outro: frames 0 to 10 grow a disc from 0 to 300 px across, the reverse of
     * drawIntroSequence. Frame 11 chooses what follows from the player's health and the round
     * counters.
     */
    private void updateStage(int x, int y) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        // Only on the first frame: stops the tone and resets the origin so the disc and the later
        // screens are laid out from (0, 0).
        if (menuIndex == 0) {
            SpriteRenderer.stopTone();
            originY = 0;
            originX = 0;
        }
        if (menuIndex < 11) {
            SpriteRenderer.drawArc((byte) 2,
                    x + SCREEN_WIDTH / 2 - 15 * menuIndex,
                    y + 160 - 15 * menuIndex,
                    30 * menuIndex, 30 * menuIndex,
                    0, 360, true, 20, 0, 30001);
            menuIndex++;
            return;
        }
        // The player is fighter 0 in battle rounds and sprite 0 in world rounds. Zero or less
        // counts as dead.
        boolean isDead = false;
        if (round == 2) {
            isDead = battleScreen.fighters[0].energy <= 0;
        } else {
            isDead = worldScreen.sprites[0].life <= 0;
        }
        // Death goes to the retry title without saving or changing stage and round.
        if (isDead) {
            setState(STATE_TITLE);
        } else if (round + 1 >= roundLimits[stage]) {
            if (stage >= 2) {
                round = 0;
                setState(STATE_ENDING);
                return;
            }
            stage++;
            round = 0;
            // Progress is saved after stage and round have been advanced, so continue resumes at
            // the round about to load, not at the one just won.
            saveProgress();
            setState(STATE_LOADING);
        } else {
            round++;
            saveProgress();
            setState(STATE_LOADING);
        }
    }

    /**
     * Asks whether to turn sound on, with yes and no as soft-key labels. keyPressed handles the
     * answer.
     */
    private void drawSoundPrompt() {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        drawFill(0);
        SpriteRenderer.drawSprite(77, SCREEN_WIDTH / 2 - 13, SCREEN_HEIGHT / 2 - 5, 36, (byte) 0, 10);
        int centerX = SCREEN_WIDTH / 2;
        int centerY = SCREEN_HEIGHT / 2 + 10;
        SpriteRenderer.drawText((byte) 4, "V\u1ec1 \u00e2m thanh ?", centerX, centerY - 5, 17, 0xFFFFFF, 10);
        SpriteRenderer.drawText((byte) 4, "Co\u0301", 10, SCREEN_HEIGHT - 6, 36, 0xFFFFFF, 10);
        SpriteRenderer.drawText((byte) 4, "Kh\u00f4ng", SCREEN_WIDTH - 10, SCREEN_HEIGHT - 6, 40, 0xFFFFFF, 10);
    }

    /**
     * Loading screen: menuIndex counts frames, and set-up steps run on fixed frames while a
     * progress bar grows 4 px per frame.
     */
    private void drawLoadingScreen(Graphics g) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        // Set on every loading frame from round, which the following rounds and screens read.
        isBattleMode = (round == 2);
        if (round == 2) {
            // menuIndex counts loading frames. setState zeroes it, so frame 0 only draws the bar.
            // Set-up commands go out on frames 1, 10 and 15, and frame 20 switches to the
            // round intro.
            switch (menuIndex) {
                case 1:
                    // The first byte is 3 for character 0 and 2 otherwise. The second byte is
                    // looked up in characterIds by stage, 0..2.
                    pendingSelection = new byte[]{(byte) ((savedCharacter == 0) ? 3 : 2), characterIds[stage]};
                    level = stage;
                    battleScreen.onCommand(0);
                    break;
                case 10:
                    battleScreen.onCommand(1);
                    break;
                case 15:
                    battleScreen.onCommand(2);
                    break;
                case 20:
                    setState(STATE_ROUND_INTRO);
                    return;
            }
        }
        else {
            // World rounds step worldScreen through its clear, map-load and actor-load states on
            // frames 1, 10 and 15, and frame 20 starts the round intro.
            switch (menuIndex) {
                case 1:
                    worldScreen.setState(GameScreen2.STATE_CLEAR);
                    break;
                case 10:
                    worldScreen.setState(GameScreen2.STATE_LOAD_MAP);
                    break;
                case 15:
                    worldScreen.setState(GameScreen2.STATE_LOAD_ACTORS);
                    break;
                case 20:
                    setState(STATE_ROUND_INTRO);
                    return;
            }
        }
        // On frame 19, the last one drawn, the bar is 76 px wide inside a 79 px outline drawn at
        // the same spot.
        drawFill(0);
        SpriteRenderer.drawRect((byte) 1,
                originX + SCREEN_WIDTH / 2 - 40, originY + SCREEN_HEIGHT - 25,
                menuIndex * 4, 3, true, 20, 15466535, 0);
        SpriteRenderer.drawRect((byte) 1,
                originX + SCREEN_WIDTH / 2 - 40, originY + SCREEN_HEIGHT - 25,
                79, 2, false, 20, 7671070, 0);
        // Counts frames. setState in the frame-20 branch returns early so this increment cannot
        // undo its reset.
        menuIndex++;
    }

    /**
     * Clears held keys when the canvas is shown again, because releases that happened while it was
     * hidden may never have been delivered.
     */
    public void showNotify() {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        keyFlags = 0;
    }

    /**
     * Clears held keys and parks the game in STATE_PAUSED_HIDDEN. The state is written directly so
     * menuIndex survives for when play resumes.
     */
    public void hideNotify() {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        keyFlags = 0;
        // Only the first hide records the state to return to. A repeated hide would otherwise
        // store STATE_PAUSED_HIDDEN itself.
        if (!wasHidden) {
            stateBeforeHide = currentState;
        }
        wasHidden = true;
        currentState = STATE_PAUSED_HIDDEN;
    }

    /**
     * Gives each supported key its own bit, from 1 << 0 for up through 1 << 16 for 9. Any other
     * code maps to 0, so pressing or releasing it leaves keyFlags unchanged.
     */
    public static int keyToMask(int keyCode) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return 0;
        }
        switch (keyCode) {
            case KEY_UP:
                return 1;
            case KEY_DOWN:
                return 2;
            case KEY_LEFT:
                return 4;
            case KEY_RIGHT:
                return 8;
            case KEY_SOFT_RIGHT:
                return 16;
            case KEY_SOFT_LEFT:
                return 32;
            case KEY_FIRE:
                return 64;
            case KEY_NUM0:
                return 128;
            case KEY_NUM1:
                return 256;
            case KEY_NUM2:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 4096;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM8:
                return 32768;
            case KEY_NUM9:
                return 65536;
            default:
                return 0;
        }
    }

    /**
     * True while the key's bit is set. Keys with no bit always report false.
     */
    public static boolean isKeyHeld(int keycode) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return false;
        }
        return (keyFlags & keyToMask(keycode)) != 0;
    }

    public static void pressKey(int keycode) {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        keyFlags |= keyToMask(keycode);
    }

    public static void releaseKey(int keycode) {
        if (integrityKeyA != Checksums.checksums[18]) {
            return;
        }
        keyFlags &= ~keyToMask(keycode);
    }

    /**
     * Closes and deletes the "TS" store. Each step catches its own exception, so a store that was
     * never opened or is already closed does not stop the delete.
     */
    private void deleteSaveStore() {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("TS");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the "TS" store, creating it if needed. On failure recordStore keeps its previous
     * value.
     */
    private void openSaveStore() {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        try {
            recordStore = RecordStore.openRecordStore("TS", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the save from scratch: stage, round and savedCharacter as one 3-byte record. The
     * order must match loadProgress.
     */
    public void saveProgress() {
        if (integrityKeyB != Checksums.checksums[19]) {
            return;
        }
        // Deleting and recreating the store leaves exactly one record, which gets record ID 1 as
        // the first record of a new store. loadProgress reads that ID.
        deleteSaveStore();
        openSaveStore();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(stage);
            dos.writeByte(round);
            dos.writeByte(savedCharacter);
            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 back into stage, round and savedCharacter in the order written. It returns
     * false and closes the store when the store or record is missing or unreadable.
     */
    public boolean loadProgress() {
        if (integrityKeyB != Checksums.checksums[19]) {
            return false;
        }
        openSaveStore();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            stage = dis.readByte();
            round = dis.readByte();
            savedCharacter = dis.readByte();
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            e.printStackTrace();
            return false;
        }
    }
}
