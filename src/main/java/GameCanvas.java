/*
 * Runs the game's whole screen flow on one fixed 176x208 canvas. The constructor starts a thread
 * whose run method shows the splash, loads the saved score table, then loops about every 80 ms,
 * updating the round while in play and forcing a synchronous repaint. paint switches on the static
 * state field to draw the splash, title animation, intro cutscene, menus, stage intro, play field
 * or score table, and several of its branches also change state once their timer runs out.
 * keyPressed switches on the same field to move menu cursors, start, pause or resume play, or open
 * the name form. Images are loaded on first paint of a state and dropped again when play starts,
 * while a five-entry score table is kept in static arrays and a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs its own game loop as the Runnable for the thread started in the constructor, and stores
 * itself in instance.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public static final Font defaultFont = Font.getDefaultFont(); //System font
    /**
     * State codes held in the static state field and tested by both paint and keyPressed. Codes 3
     * to 5 have no case in either switch, so while state holds one of them nothing is drawn and
     * every key is ignored. Flow seen here: splash to title to intro to menu; menu or game over to
     * play; slide to stage intro to play; play to pause or game over.
     */
    public static final byte SPLASH_STATE = -2;
    public static final byte NONE_STATE = -1;
    public static final byte INTRO_STATE = 0;
    public static final byte MENU_STATE = 1;
    public static final byte TITLE_STATE = 2;
    public static final byte RESERVED_STATE_3 = 3;
    public static final byte RESERVED_STATE_4 = 4;
    public static final byte RESERVED_STATE_5 = 5;
    public static final byte PLAY_STATE = 6;
    public static final byte PAUSE_STATE = 7;
    public static final byte OPTIONS_STATE = 8;
    public static final byte GAME_OVER_STATE = 9;
    public static final byte STAGE_INTRO_STATE = 10;
    public static final byte SLIDE_STATE = 11;
    public static final byte SCORES_STATE = 12;
    /**
     * The most recently constructed canvas, set first thing in the constructor.
     */
    public static GameCanvas instance;
    public static Display display;
    /**
     * Graphics of the paint call in progress. Helpers that take no Graphics argument draw through
     * it, so they are only valid while paint is running.
     */
    public static Graphics graphics;
    /**
     * Loop flag for run: nonzero keeps the frame loop going, and the menu's quit item sets it to
     * 0, after which run destroys the MIDlet.
     */
    private byte running;
    public static int state;
    /**
     * Fixed by the constructor to 176x208 instead of being read from the canvas, so every layout
     * number below assumes that size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Image fields start null and are filled lazily by loadImage, which yields null for a missing
     * resource; drawSprite skips null images, so a missing picture just leaves its area blank.
     */
    private Image titleImage; //title
    private Image titleCgImage; //title cg
    private Image backgroundImage;
    private Image stageImage;
    private Image menuBgImage; //menu bg
    private Image menuImage; //menu
    private Image introImage;
    private Image introImage2;
    private Image gameBarImage;
    /**
     * Shared sprite sheet, loaded by the play branch of paint or by the first drawSpriteIndex
     * call, and left alone by freeImages.
     */
    private static Image spriteSheet;
    private Image splashImage;
    /**
     * Set by startIntro, blinked under every intro frame, and cleared by endIntro.
     */
    private String message;
    GameRound game;
    KeypadController keypad;
    /**
     * Timestamp taken at the start of each paint. Every animation timer is measured against it,
     * and key handlers stamp lastKeyTime with it, so a key time is really the time of the last
     * paint.
     */
    long now;
    /**
     * Start of the current drawGameBar cycle; drawGameBar resets it every 1400 ms.
     */
    private long lastBlinkTime;
    /**
     * Current stage index. It selects the stageScores entry, the TIMEOUTS entry in drawEnergyBar
     * and the stage digit cell, and the HUD shows it as stage + 1.
     */
    public static int stage;
    public static int score;
    /**
     * One score per stage index. Game over restarts the current stage from the entry at
     * stage.
     */
    public static int[] stageScores = new int[9];
    public static final int MAX_ENTRIES = 8;
    /**
     * Set when the slide finishes; the stage intro's 2 s and 3 s marks are measured from it.
     */
    long stageStartTime;
    /**
     * Each further life icon goes 18 px to the right, so five lives fill x 77, 95, 113, 131 and
     * 149.
     */
    public static final Point livesPos = new Point(77, 9); //remains of lives
    public static final byte BONUS_STEP = 18;
    /**
     * Reset to INITIAL_LIVES by startLevel and changed by loseLife and gainLife; drawHud switches
     * to game over once it is zero or less.
     */
    public byte lives;
    public static final byte INITIAL_LIVES = 5; //initial lives
    /**
     * Height of the orange fill during the slide, grown by 32 px per frame and clamped at
     * screenHeight - 32.
     */
    public int slideY;
    /**
     * Start of the 8 s title loop. While it is still 0 on the first title frame the elapsed time
     * is huge, so the last branch runs and restarts the loop at that frame.
     */
    private long titleStartTime;
    /**
     * Shared by the main menu and the pause menu. Both handlers reset it to 0 after any key other
     * than up or down.
     */
    private int menuCursor;
    /**
     * Wrap size for cursor moves, rewritten by paint on every menu frame as 6 for the main menu
     * and 2 for the pause menu.
     */
    private int menuItemCount;
    /**
     * Time of the last cursor move; the corner sprite animates for one second after it.
     */
    private long lastKeyTime;
    private long introStartTime;
    /**
     * Left edge of the 122 px game bar, centred: (176 - 122) >> 1 = 27.
     */
    private int barX;
    private ScoreNameForm highScoreScreen;
    private static final short UNUSED_HEIGHT = 166;
    /**
     * Five-entry high score table kept in descending order by sortScores; slot 4, the lowest, is
     * where recordScore puts a new entry before ranking it.
     */
    private static String[] names = new String[5];
    private static int[] scores = new int[5];
    private long startTime;
    public static Random random = new Random();
    long frameStart;
    /**
     * Nine anchor points of a 3x3 grid, columns at x 46, 89 and 132 and rows at y 71, 112 and 153,
     * listed row by row so index 4 is the centre. drawTile, drawStackedTile and the hit effect
     * place sprites relative to them.
     */
    public static final Point[] lanePositions = {new Point(46, 71), new Point(89, 71), new Point(132, 71), new Point(46, 112),
        new Point(89, 112), new Point(132, 112), new Point(46, 153), new Point(89, 153), new Point(132, 153)};
    /**
     * Each entry is {source x, source y, width, height} on the sprite sheet, and its index is the
     * sprite number used by drawSpriteIndex. For example, entry 24 is the 126x8 strip blinked on
     * the title, and entry 15 is the 17x9 segment stacked into columns.
     */
    public static final short[][] spriteRects = {{0, 0, 42, 49}, {42, 0, 41, 49}, {83, 0, 43, 46}, {0, 97, 42, 50},
        {0, 49, 43, 48}, {44, 50, 41, 47}, {85, 50, 40, 44}, {42, 97, 42, 40}, {84, 98, 36, 23}, {84, 121, 38, 20},
        {55, 193, 42, 27}, {126, 88, 6, 102}, {29, 191, 25, 29}, {0, 191, 29, 29}, {97, 191, 37, 31},
        {84, 250, 17, 9}, {0, 148, 50, 42}, {50, 148, 62, 43}, {42, 221, 27, 29}, {101, 250, 7, 7},
        {109, 250, 11, 9}, {69, 223, 62, 26}, {71, 250, 13, 12}, {26, 220, 16, 16}, {0, 262, 126, 8}};
    /**
     * Each entry is {source x, width, left offset} of a 66 px tall frame in the title picture;
     * drawTitleAnimation places it at screen centre minus the offset. Entry 2 is cut from x 82, is
     * 44 px wide and lands at x 88 - 27 = 61.
     */
    public static final short[][] titleRects = {{0, 41, 20}, {41, 41, 20}, {82, 44, 27}, {126, 45, 27}, {171, 44, 16},
        {215, 45, 17}, {260, 41, 20}, {301, 41, 20}};

    /**
     * Publishes the static fields and makes the canvas current before starting the loop thread, so
     * run sees them already set.
     */
    public GameCanvas(GameMIDlet midlet) {
        GameCanvas.instance = this;
        GameCanvas.state = NONE_STATE;
        GameCanvas.screenWidth = 176;
        GameCanvas.screenHeight = 208;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        this.running = 1;
        // The bar position depends on screenWidth, so it must follow the assignment above it.
        this.barX = (GameCanvas.screenWidth - 122) >> 1;
        new Thread(this).start();
    }

    /**
     * Records the Graphics and the time, then draws the current state. Splash, intro, slide, stage
     * intro and play (through drawHud) also switch state here when a timer or check fires, so
     * these transitions only happen while repaints keep coming; run provides one per frame.
     */
    protected void paint(Graphics g) {
        GameCanvas.graphics = g;
        this.now = System.currentTimeMillis();
        // NONE_STATE has no case, so nothing is drawn before run sets the splash state.
        switch (GameCanvas.state) {
            case SPLASH_STATE:
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(this.splashImage, (GameCanvas.screenWidth - this.splashImage.getWidth()) >> 1,
                        (GameCanvas.screenHeight - this.splashImage.getHeight()) >> 1,
                        Graphics.TOP | Graphics.LEFT);
                // After 3 s the state switches to title for the next frame, and the splash picture
                // is dropped because it is never shown again.
                if (this.now - this.startTime >= 3000) {
                    GameCanvas.state = GameCanvas.TITLE_STATE;
                    this.splashImage = null;
                    System.gc();
                }
                break;
            case INTRO_STATE:
                drawIntro();
                break;
            case MENU_STATE:
            case PAUSE_STATE:
                // Retried on every frame while the picture is still null, so a missing resource
                // costs a load attempt per frame and leaves that layer blank.
                if (this.menuBgImage == null) {
                    this.menuBgImage = loadImage("/menubg.png");
                }
                if (this.menuBgImage != null) {
                    g.drawImage(this.menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (this.menuImage == null) {
                    this.menuImage = loadImage("/menu.png");
                }
                if (this.menuImage != null) {
                    // The main menu is two 42 px image blocks holding six 14 px rows. The arrow
                    // sits 20 px left of the list at y - 2 + cursor * 14, so with y = (208 - 84)
                    // >> 1 = 62 and cursor 3 it is drawn at y 102.
                    if (GameCanvas.state == MENU_STATE) {
                        this.menuItemCount = 6;
                        int x = (GameCanvas.screenWidth - 38) >> 1;
                        int y = (GameCanvas.screenHeight - 84) >> 1;
                        drawSprite(g, this.menuImage, x, y, 38, 42, 8, 82);
                        drawSprite(g, this.menuImage, x, y + 42, 38, 42, 46, 82);
                        drawSprite(g, this.menuImage, x - 20, (y - 2) + (this.menuCursor * 14), 19, 18, 0, 64);
                    }
                    // The pause menu has two 14 px rows centred at y (208 - 28) >> 1 = 90, with
                    // the arrow placed the same way as in the main menu.
                    if (GameCanvas.state == PAUSE_STATE) {
                        this.menuItemCount = 2;
                        int x = (GameCanvas.screenWidth - 26) >> 1;
                        int y = (GameCanvas.screenHeight - 28) >> 1;
                        drawSprite(g, this.menuImage, x, y, 26, 14, 44, 64);
                        drawSprite(g, this.menuImage, x, y + 14, 25, 14, 19, 64);
                        drawSprite(g, this.menuImage, x - 20, (y - 2) + (this.menuCursor * 14), 19, 18, 0, 64);
                    }
                    // For one second after a cursor move, the corner sprite swaps between its two
                    // 42x64 frames every 100 ms (now % 200 below 100 picks the first); otherwise
                    // the first frame stays.
                    if (this.now - this.lastKeyTime < 1000) {
                        if (this.now % 200 < 100) {
                            drawSprite(g, this.menuImage, GameCanvas.screenWidth - 60, GameCanvas.screenHeight - 72, 42, 64, 0, 0);
                        } else {
                            drawSprite(g, this.menuImage, GameCanvas.screenWidth - 60, GameCanvas.screenHeight - 72, 42, 64, 42, 0);
                        }
                    } else {
                        drawSprite(g, this.menuImage, GameCanvas.screenWidth - 60, GameCanvas.screenHeight - 72, 42, 64, 0, 0);
                    }
                }
                break;
            case TITLE_STATE:
                if (this.titleImage == null) {
                    this.titleImage = loadImage("/title.png");
                }
                if (this.titleCgImage == null) {
                    this.titleCgImage = loadImage("/titlecg.png");
                }
                if (this.titleImage != null) {
                    g.drawImage(this.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The strip is visible for 400 ms out of every 800 and centred at x (176 - 126) >>
                // 1 = 25.
                if (this.now % 800 < 400) {
                    drawSpriteIndex(24, (GameCanvas.screenWidth - GameCanvas.spriteRects[24][2]) >> 1, 85);
                }
                drawTitleAnimation();
                break;
            case PLAY_STATE:
                if (this.backgroundImage == null) {
                    this.backgroundImage = loadImage("/bg.png");
                }
                if (GameCanvas.spriteSheet == null) {
                    GameCanvas.spriteSheet = loadImage("/all.png");
                }
                if (this.backgroundImage != null) {
                    // Only the middle band from y 29 to 176 comes from the background here;
                    // drawHud draws the top and bottom bands last, so they cover anything the
                    // round or keypad drew past them.
                    drawSprite(g, this.backgroundImage, 0, 29, 176, 147, 0, 29);
                }
                // Drawing order sets layering: bar, round, keypad, hit effect, energy bar, then
                // the HUD on top.
                drawGameBar(39);
                if (this.game != null) {
                    game.draw();
                }
                if (this.keypad != null) {
                    this.keypad.draw();
                }
                if (this.game != null) {
                    drawHitEffect();
                }
                drawEnergyBar();
                drawHud();
                // This runs on every play frame, so System.gc is also called once per frame while
                // playing.
                freeImages(); //release the title and menu pictures while playing
                break;
            case OPTIONS_STATE:
            case GAME_OVER_STATE:
                if (this.menuBgImage == null) {
                    this.menuBgImage = loadImage("/menubg.png");
                }
                if (this.menuBgImage != null) {
                    g.drawImage(this.menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (this.menuImage == null) {
                    this.menuImage = loadImage("/menu.png");
                }
                if (this.menuImage != null) {
                    // The 82 px frame box is centred at (47, 63), and each state's picture is
                    // drawn inset from its corner.
                    int frameBoxSize = 82;
                    int frameBoxX = (GameCanvas.screenWidth - frameBoxSize) >> 1;
                    int frameBoxY = (GameCanvas.screenHeight - frameBoxSize) >> 1;
                    drawSprite(g, this.menuImage, frameBoxX, frameBoxY, 82, 82, 95, 0);
                    int selectBtnX;
                    switch (GameCanvas.state) {
                        case OPTIONS_STATE:
                            drawSprite(g, this.menuImage, frameBoxX + 21, frameBoxY + 21, 51, 45, 126, 86);
                            selectBtnX = 12;
                            drawSprite(g, this.menuImage, selectBtnX, GameCanvas.screenHeight - 24, 25, 14, 70, 64);
                            break;
                        case GAME_OVER_STATE:
                            drawSprite(g, this.menuImage, frameBoxX + 21, frameBoxY + 18, 42, 49, 84, 82);
                            selectBtnX = 12;
                            drawSprite(g, this.menuImage, selectBtnX, GameCanvas.screenHeight - 24, 26, 14, 44, 64);
                            break;
                    }
                    // Label drawn in the bottom right corner at x 139 for both states, matching
                    // the -7 key that returns to the menu from either one.
                    drawSprite(g, this.menuImage, GameCanvas.screenWidth - 37, GameCanvas.screenHeight - 24, 25, 14, 19, 64);
                }
                break;
            case STAGE_INTRO_STATE:
                long stageIntroDuration = this.now - this.stageStartTime;
                // The first 2 s show the stage label. The next second shows three 17 px cells, the
                // middle one cut at 74 + stage * 17, so stage index 8 reads source x 210.
                if (stageIntroDuration < 2000) {
                    drawSprite(g, this.stageImage, (GameCanvas.screenWidth - 34) >> 1,
                            (GameCanvas.screenHeight - 17) >> 1, 34, 17, 0, 0);
                } else if (stageIntroDuration < 3000) {
                    // Orange fills the 34x17 label box at (71, 95). The three 17 px cells start at
                    // x (176 - 51) >> 1 = 62, so the outer cells stick out 9 px past each side of
                    // the box. Each drawSprite call resets the clip to the full screen, so the
                    // clip set here only bounds the fill.
                    g.setColor(0xF09800);
                    g.setClip((GameCanvas.screenWidth - 34) >> 1,
                            (GameCanvas.screenHeight - 17) >> 1, 34, 17);
                    g.fillRect((GameCanvas.screenWidth - 34) >> 1,
                            (GameCanvas.screenHeight - 17) >> 1, 34, 17);
                    drawSprite(g, this.stageImage, (GameCanvas.screenWidth - 51) >> 1,
                            (GameCanvas.screenHeight - 17) >> 1, 17, 17, 40, 0);
                    drawSprite(g, this.stageImage, ((GameCanvas.screenWidth - 51) >> 1) + 17,
                            (GameCanvas.screenHeight - 17) >> 1, 17, 17, 74 + (GameCanvas.stage * 17), 0);
                    drawSprite(g, this.stageImage, ((GameCanvas.screenWidth - 51) >> 1) + 34,
                            (GameCanvas.screenHeight - 17) >> 1, 17, 17, 57, 0);
                } else {
                    // After 3 s the round is created if needed and initialised, and play starts on
                    // the next frame.
                    if (this.game == null) {
                        this.game = new GameRound(this);
                    }
                    this.game.init();
                    GameCanvas.state = PLAY_STATE;
                }
                break;
            case SLIDE_STATE:
                // Each frame fills from y 29 with the height slideY had before the step, then
                // grows it by 32 up to 176. From 0 the fills are 0, 32, 64, 96, 128 and 160 px;
                // the seventh frame sees 176 and moves on to the stage intro.
                if (this.slideY < (GameCanvas.screenHeight - 32)) {
                    g.setColor(0xF09800);
                    g.fillRect(0, 29, GameCanvas.screenWidth, this.slideY);
                    this.slideY += 32;
                    if (this.slideY >= (GameCanvas.screenHeight - 32)) {
                        this.slideY = GameCanvas.screenHeight - 32;
                    }
                    // The HUD is redrawn over the fill, so its bands and counters stay visible
                    // while the slide runs.
                    drawHud();
                } else {
                    // The stage picture is loaded at the switch so it is ready on the stage
                    // intro's first frame, and the intro timer starts at this frame's time.
                    if (this.stageImage == null) {
                        this.stageImage = loadImage("/stage.png");
                    }
                    GameCanvas.state = GameCanvas.STAGE_INTRO_STATE;
                    this.stageStartTime = this.now;
                }
                break;
            case SCORES_STATE:
                if (this.menuBgImage == null) {
                    this.menuBgImage = loadImage("/menubg.png");
                }
                if (this.menuBgImage != null) {
                    g.drawImage(this.menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (this.menuImage == null) {
                    this.menuImage = loadImage("/menu.png");
                }
                g.setColor(0xffffff);
                g.setFont(defaultFont);
                // Rows are one font height apart from y 40. The 6 px tall digits are centred in
                // each row by (row - 6) >> 1 and drawn at x 108, while names start at x 20.
                int row = defaultFont.getHeight();
                for (int j = 0; j < 5; j++) {
                    if (names[j] != null) {
                        g.drawString(names[j], 20, 40 + (j * row), Graphics.TOP | Graphics.LEFT);
                    }
                    drawNumber(scores[j], ((GameCanvas.screenWidth >> 1) + 20), 40 + (((row - 6) >> 1) + (j * row)), 0);
                }
                drawSprite(g, this.menuImage, GameCanvas.screenWidth - 37, GameCanvas.screenHeight - 24, 25, 14, 19, 64);
                break;
        }
    }

    /**
     * Draws the 122x7 bar frame, then runs a 1.4 s cycle on top of it: nothing for 1000 ms, then
     * four 100 ms steps showing 5 px strips cut from source rows 12, 17, 22 and 27. At 1250 ms
     * into the cycle the step is 2, so the strip comes from row 22. The frame that sees 1400 ms or
     * more draws no strip and restarts the cycle.
     */
    private void drawGameBar(int y) {
        long gameBarBlinkTime = this.now - this.lastBlinkTime;
        drawSprite(graphics, gameBarImage, this.barX, y, 122, 7, 0, 5);
        int gameBarDrawY;
        if (gameBarBlinkTime < 1000) {
            gameBarDrawY = -1;
        } else if (gameBarBlinkTime < 1100) {
            gameBarDrawY = 0;
        } else if (gameBarBlinkTime < 1200) {
            gameBarDrawY = 1;
        } else if (gameBarBlinkTime < 1300) {
            gameBarDrawY = 2;
        } else if (gameBarBlinkTime < 1400) {
            gameBarDrawY = 3;
        } else {
            gameBarDrawY = -1;
            this.lastBlinkTime = this.now;
        }
        if (gameBarDrawY != -1) {
            drawSprite(graphics, gameBarImage, this.barX, y + 1, 122, 5, 0, 12 + (gameBarDrawY * 5));
        }
    }

    /**
     * Draws the top band (y 0 to 29) and bottom band (y 176 to 208) from the background, the mode
     * marker, the score, the stage number and one icon per life. It also switches to game over
     * when no lives remain, so that check runs as part of drawing in both play and slide.
     */
    private void drawHud() {
        if (this.backgroundImage != null) {
            drawSprite(graphics, this.backgroundImage, 0, 0, 176, 29, 0, 0);
            drawSprite(graphics, this.backgroundImage, 0, 176, 176, 32, 0, 176);
        }
        // Sprite 23 moves 17 px right per keypad.mode value.
        drawSpriteIndex(23, 9 + (17 * keypad.mode), 184);
        // Score uses digit row 1 and the stage number uses row 0; the stage is shown counted from
        // 1.
        drawNumber(score, 121, 189, 1);
        drawNumber(stage + 1, 53, 13, 0);
        for (int j = 0; j < this.lives; j++) {
            drawSpriteIndex(22, this.livesPos.x + (18 * j), this.livesPos.y);
        }
        // Less than or equal, so a count that has gone below zero also ends the game.
        if (this.lives <= 0) {
            GameCanvas.state = GAME_OVER_STATE;
        }
    }

    /**
     * Drops references to the title and menu pictures so they can be collected; the lazy loads in
     * paint bring them back when those states are drawn again. The background, sprite sheet, bar
     * and stage pictures are kept.
     */
    private void freeImages() {
        if (titleImage != null) {
            titleImage = null;
        }
        if (titleCgImage != null) {
            titleCgImage = null;
        }
        if (menuBgImage != null) {
            menuBgImage = null;
        }
        if (menuImage != null) {
            menuImage = null;
        }
        System.gc();
    }

    /**
     * Plays an 8 s loop keyed on the time since titleStartTime, and only when the title picture
     * loaded. The first two seconds move sprite 12 and its segment column down and back up over
     * frame 0. After that, frame pairs 2/3, 4/5 and 6/7 alternate every 100 ms in one second
     * bursts, separated by seconds of frame 0.
     */
    private void drawTitleAnimation() {
        if (this.titleCgImage != null) {
            int txiIndex = 0;
            int baseY = 100;
            long deltaTime = this.now - this.titleStartTime;
            if (deltaTime < 1000) {
                txiIndex = 0;
                drawSprite(graphics, this.titleCgImage, (GameCanvas.screenWidth >> 1) - GameCanvas.titleRects[txiIndex][2], baseY,
                        GameCanvas.titleRects[txiIndex][1], 66, GameCanvas.titleRects[txiIndex][0], 0);
                int stringY;
                // The strip's bottom edge is at 0 until 600 ms, at 100 >> 2 = 25 until 800 ms, and
                // then at 104, where sprite 18 is also centred.
                if (deltaTime < 600) {
                    stringY = 0;
                } else if (deltaTime < 800) {
                    stringY = baseY >> 2;
                } else {
                    stringY = baseY + 4;
                    drawSpriteIndex(18, (GameCanvas.screenWidth - GameCanvas.spriteRects[18][2]) >> 1, stringY - (GameCanvas.spriteRects[18][3] >> 1));
                }
                drawSpriteIndex(12, (GameCanvas.screenWidth - GameCanvas.spriteRects[12][2]) >> 1,
                        stringY - GameCanvas.spriteRects[12][3]);
                // Segment count is (stringY - 29) / 9 with truncation toward zero. At 104 that
                // gives 75 / 9 = 8 segments at y 9 to 72; at 25 it gives -4 / 9 = 0, and at 0 it
                // is negative, so the loop draws nothing.
                int row = (stringY - GameCanvas.spriteRects[12][3]) / GameCanvas.spriteRects[15][3];
                for (int j = 0; j < row; j++) {
                    drawSpriteIndex(15, (GameCanvas.screenWidth - GameCanvas.spriteRects[15][2]) >> 1, (j + 1) * GameCanvas.spriteRects[15][3]);
                }
            } else if (deltaTime < 2000) {
                txiIndex = 1;
                drawSprite(graphics, this.titleCgImage, (GameCanvas.screenWidth >> 1) - GameCanvas.titleRects[txiIndex][2], baseY,
                        GameCanvas.titleRects[txiIndex][1], 66, GameCanvas.titleRects[txiIndex][0], 0);
                int stringY;
                // Same positions as the first second in reverse: 104 until 1200 ms, 25 until 1400
                // ms, then 0.
                if (deltaTime < 1200) {
                    stringY = baseY + 4;
                } else if (deltaTime < 1400) {
                    stringY = baseY >> 2;
                } else {
                    stringY = 0;
                }
                drawSpriteIndex(12, (GameCanvas.screenWidth - GameCanvas.spriteRects[12][2]) >> 1,
                        stringY - GameCanvas.spriteRects[12][3]);
                int row = (stringY - GameCanvas.spriteRects[12][3]) / GameCanvas.spriteRects[15][3];
                for (int j = 0; j < row; j++) {
                    drawSpriteIndex(15, (GameCanvas.screenWidth - GameCanvas.spriteRects[15][2]) >> 1, (j + 1) * GameCanvas.spriteRects[15][3]);
                }
            } else if (deltaTime < 3000) {
                // The 100 ms steps alternate frames 2 and 3, starting with 2, so 2250 ms shows
                // frame 2 and 2350 ms shows frame 3.
                if (deltaTime < 2100) {
                    txiIndex = 2;
                } else if (deltaTime < 2200) {
                    txiIndex = 3;
                } else if (deltaTime < 2300) {
                    txiIndex = 2;
                } else if (deltaTime < 2400) {
                    txiIndex = 3;
                } else if (deltaTime < 2500) {
                    txiIndex = 2;
                } else if (deltaTime < 2600) {
                    txiIndex = 3;
                } else if (deltaTime < 2700) {
                    txiIndex = 2;
                } else if (deltaTime < 2800) {
                    txiIndex = 3;
                } else if (deltaTime < 2900) {
                    txiIndex = 2;
                } else {
                    txiIndex = 3;
                }
                drawSprite(graphics, this.titleCgImage, (GameCanvas.screenWidth >> 1) - GameCanvas.titleRects[txiIndex][2], baseY,
                        GameCanvas.titleRects[txiIndex][1], 66, GameCanvas.titleRects[txiIndex][0], 0);
            } else if (deltaTime < 4000) {
                if (deltaTime < 3100) {
                    txiIndex = 4;
                } else if (deltaTime < 3200) {
                    txiIndex = 5;
                } else if (deltaTime < 3300) {
                    txiIndex = 4;
                } else if (deltaTime < 3400) {
                    txiIndex = 5;
                } else if (deltaTime < 3500) {
                    txiIndex = 4;
                } else if (deltaTime < 3600) {
                    txiIndex = 5;
                } else if (deltaTime < 3700) {
                    txiIndex = 4;
                } else if (deltaTime < 3800) {
                    txiIndex = 5;
                } else if (deltaTime < 3900) {
                    txiIndex = 4;
                } else {
                    txiIndex = 5;
                }
                drawSprite(graphics, this.titleCgImage, (GameCanvas.screenWidth >> 1) - GameCanvas.titleRects[txiIndex][2], baseY,
                        GameCanvas.titleRects[txiIndex][1], 66, GameCanvas.titleRects[txiIndex][0], 0);
            } else if (deltaTime < 5000) {
                txiIndex = 0;
                drawSprite(graphics, this.titleCgImage, (GameCanvas.screenWidth >> 1) - GameCanvas.titleRects[txiIndex][2], baseY,
                        GameCanvas.titleRects[txiIndex][1], 66, GameCanvas.titleRects[txiIndex][0], 0);
            } else if (deltaTime < 6000) {
                if (deltaTime < 5100) {
                    txiIndex = 6;
                } else if (deltaTime < 5200) {
                    txiIndex = 7;
                } else if (deltaTime < 5300) {
                    txiIndex = 6;
                } else if (deltaTime < 5400) {
                    txiIndex = 7;
                } else if (deltaTime < 5500) {
                    txiIndex = 6;
                } else if (deltaTime < 5600) {
                    txiIndex = 7;
                } else if (deltaTime < 5700) {
                    txiIndex = 6;
                } else if (deltaTime < 5800) {
                    txiIndex = 7;
                } else if (deltaTime < 5900) {
                    txiIndex = 6;
                } else {
                    txiIndex = 7;
                }
                drawSprite(graphics, this.titleCgImage, (GameCanvas.screenWidth >> 1) - GameCanvas.titleRects[txiIndex][2], baseY,
                        GameCanvas.titleRects[txiIndex][1], 66, GameCanvas.titleRects[txiIndex][0], 0);
            } else if (deltaTime < 7000) {
                txiIndex = 0;
                drawSprite(graphics, this.titleCgImage, (GameCanvas.screenWidth >> 1) - GameCanvas.titleRects[txiIndex][2], baseY,
                        GameCanvas.titleRects[txiIndex][1], 66, GameCanvas.titleRects[txiIndex][0], 0);
            } else if (deltaTime < 8000) {
                if (deltaTime < 7100) {
                    txiIndex = 6;
                } else if (deltaTime < 7200) {
                    txiIndex = 7;
                } else if (deltaTime < 7300) {
                    txiIndex = 6;
                } else if (deltaTime < 7400) {
                    txiIndex = 7;
                } else if (deltaTime < 7500) {
                    txiIndex = 6;
                } else if (deltaTime < 7600) {
                    txiIndex = 7;
                } else if (deltaTime < 7700) {
                    txiIndex = 6;
                } else if (deltaTime < 7800) {
                    txiIndex = 7;
                } else if (deltaTime < 7900) {
                    txiIndex = 6;
                } else {
                    txiIndex = 7;
                }
                drawSprite(graphics, this.titleCgImage, (GameCanvas.screenWidth >> 1) - GameCanvas.titleRects[txiIndex][2], baseY,
                        GameCanvas.titleRects[txiIndex][1], 66, GameCanvas.titleRects[txiIndex][0], 0);
            } else {
                txiIndex = 0;
                drawSprite(graphics, this.titleCgImage, (GameCanvas.screenWidth >> 1) - GameCanvas.titleRects[txiIndex][2], baseY,
                        GameCanvas.titleRects[txiIndex][1], 66, GameCanvas.titleRects[txiIndex][0], 0);
                this.titleStartTime = this.now;
            }
        }
    }

    /**
     * Loads the two cutscene pictures and the bar picture that drawIntro and later drawGameBar
     * use, then starts the intro timeline at the time of the last paint.
     */
    private void startIntro() {
        if (this.introImage == null) {
            this.introImage = loadImage("/cg.png");
        }
        if (this.introImage2 == null) {
            this.introImage2 = loadImage("/cg2.png");
        }
        if (this.gameBarImage == null) {
            this.gameBarImage = loadImage("/fundogame.png");
        }
        this.message = "\u6309\u2018*\u2019\u952e\u8df3\u8fc7";
        GameCanvas.state = INTRO_STATE;
        this.introStartTime = this.now;
    }

    /**
     * Plays a fixed 23.4 s timeline on a purple fill. Each scene draws a 176x60 backdrop at y 18
     * cut from one of four cells of the cutscene picture, at (0, 60), (176, 60), (0, 0) or (176,
     * 0), and puts sprites over it at set times. After the scenes the bar and the blinking hint
     * are drawn at the bottom, and at the end of the timeline endIntro moves to the menu.
     */
    private void drawIntro() {
        long deltaTime = this.now - this.introStartTime;
        graphics.setColor(0xB090F8);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (deltaTime < 5000) {
            drawSprite(graphics, this.introImage, 0, 18, GameCanvas.screenWidth, 60, 0, 60);
            // The sprite moves left 4 px per 100 ms, starting from x 179 at 100 ms. It reaches the
            // floor of 69 at 2850 ms (176 - 4 * 2750 / 100 + 3 = 69); before 100 ms it is past x
            // 176, so drawSprite skips it.
            int runnerX = (int) (GameCanvas.screenWidth - 4 * (deltaTime - 100) / 100 + 3);
            runnerX = Math.max(69, runnerX);
            drawSprite(graphics, this.introImage, runnerX, 21, 38, 26, 247, 120);
            // After 4 s, two 12x12 cells alternate every 100 ms for 400 ms. Then a 10x32 sprite
            // appears, blanked from 4500 to 4600 ms and from 4700 to 4800 ms, so it flickers
            // before staying on.
            if (deltaTime > 4000) {
                if (deltaTime < 4100) {
                    drawSprite(graphics, this.introImage, runnerX + 13, 39, 12, 12, 157, 166);
                } else if (deltaTime < 4200) {
                    drawSprite(graphics, this.introImage, runnerX + 13, 39, 12, 12, 145, 166);
                } else if (deltaTime < 4300) {
                    drawSprite(graphics, this.introImage, runnerX + 13, 39, 12, 12, 157, 166);
                } else if (deltaTime < 4400) {
                    drawSprite(graphics, this.introImage, runnerX + 13, 39, 12, 12, 145, 166);
                } else if (deltaTime < 4500) {
                    drawSprite(graphics, this.introImage, runnerX + 14, 45, 10, 32, 202, 148);
                } else if (deltaTime < 4600) {
                } else if (deltaTime < 4700) {
                    drawSprite(graphics, this.introImage, runnerX + 14, 45, 10, 32, 202, 148);
                } else if (deltaTime < 4800) {
                } else {
                    drawSprite(graphics, this.introImage, runnerX + 14, 45, 10, 32, 202, 148);
                }
            }
        } else if (deltaTime < 9000) {
            drawSprite(graphics, this.introImage, 0, 18, GameCanvas.screenWidth, 60, 176, 60);
            int runnerX = (GameCanvas.screenWidth - 40) >> 1;
            // The second scene holds its first pose until 5600 ms, then changes pose in 400 ms
            // steps; a 9x12 overlay appears from 7200 to 7600 ms and from 8000 to 8400 ms.
            if (deltaTime <= 5600) {
                drawSprite(graphics, this.introImage, runnerX, 19, 41, 58, 0, 120);
            }
            if (deltaTime > 5600) {
                if (deltaTime < 6000) {
                    drawSprite(graphics, this.introImage, runnerX - 5, 19, 52, 58, 41, 120);
                } else if (deltaTime < 6400) {
                    drawSprite(graphics, this.introImage, runnerX, 19, 41, 58, 0, 120);
                } else if (deltaTime < 6800) {
                    drawSprite(graphics, this.introImage, runnerX - 5, 19, 52, 58, 41, 120);
                } else if (deltaTime < 7200) {
                    drawSprite(graphics, this.introImage, runnerX - 5, 19, 52, 58, 93, 120);
                } else if (deltaTime < 7600) {
                    drawSprite(graphics, this.introImage, runnerX - 5, 19, 52, 58, 93, 120);
                    drawSprite(graphics, this.introImage, runnerX + 35, 23, 9, 12, 146, 150);
                } else if (deltaTime < 8000) {
                    drawSprite(graphics, this.introImage, runnerX - 5, 19, 52, 58, 93, 120);
                } else if (deltaTime < 8400) {
                    drawSprite(graphics, this.introImage, runnerX - 5, 19, 52, 58, 93, 120);
                    drawSprite(graphics, this.introImage, runnerX + 35, 23, 9, 12, 146, 150);
                } else {
                    drawSprite(graphics, this.introImage, runnerX - 5, 19, 52, 58, 93, 120);
                }
            }
        } else if (deltaTime < 13000) {
            drawSprite(graphics, this.introImage, 0, 18, GameCanvas.screenWidth, 60, 0, 0);
            final int runnerX = (GameCanvas.screenWidth - 34) >> 1;
            drawSprite(graphics, this.introImage, runnerX, 18, 34, 60, 213, 120);
            if (deltaTime > 10000) {
                drawSprite(graphics, this.introImage, runnerX - 68, 40, 65, 28, 145, 120);
                // The 16x21 sprite rises 4 px per 100 ms from y 78 at 10500 ms and stops at -8 at
                // 12650 ms. Between 10000 and 10500 ms it sits below 78, for example at y 98 at
                // 10000 ms.
                int runnerY = (int) (78 - 4 * (deltaTime - 10500) / 100);
                runnerY = Math.max(-8, runnerY);
                drawSprite(graphics, this.introImage, runnerX + 9, runnerY, 16, 21, 186, 159);
                // Refilling above y 18 and below y 78 clips the rising sprite to the backdrop
                // strip, and also hides it while it is still below the strip.
                graphics.setColor(0xB090F8);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, 18);
                graphics.fillRect(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight - 78);
            }
        } else if (deltaTime < 17000) {
            drawSprite(graphics, this.introImage, 0, 18, GameCanvas.screenWidth, 60, 0, 60);
            drawSprite(graphics, this.introImage, 69, 21, 38, 26, 247, 120);
            // The 4x6 sprite rises from y 78 at 13500 ms to the floor of 40 at 14450 ms and is
            // drawn only while above that floor. Before 13500 ms it sits lower, for example at 98
            // at 13000 ms, and the fill below y 78 covers it.
            int runnerY = (int) (78 - 4 * (deltaTime - 13500) / 100);
            runnerY = Math.max(40, runnerY);
            if (deltaTime < 16000) {
                drawSprite(graphics, this.introImage, 83, 45, 10, 32, 202, 148);
            }
            if (runnerY > 40) {
                drawSprite(graphics, this.introImage, 86, runnerY, 4, 6, 197, 151);
            }
            graphics.setColor(0xB090F8);
            graphics.fillRect(0, 78, GameCanvas.screenWidth, GameCanvas.screenHeight - 78);
        } else if (deltaTime < 21000) {
            drawSprite(graphics, this.introImage, 0, 18, GameCanvas.screenWidth, 60, 176, 0);
            // From 18 s a 41x48 cel from the second picture shows, and from 19 s a 43x48 one, each
            // centred.
            if (deltaTime > 18000) {
                if (deltaTime < 19000) {
                    int runnerX = (GameCanvas.screenWidth - 41) >> 1;
                    drawSprite(graphics, this.introImage2, runnerX, 27, 41, 48, 0, 0);
                } else {
                    int runnerX = (GameCanvas.screenWidth - 43) >> 1;
                    drawSprite(graphics, this.introImage2, runnerX, 27, 43, 48, 41, 0);
                }
            }
        } else if (deltaTime < 23400) {
            graphics.setColor(0);
            graphics.fillRect(0, 18, GameCanvas.screenWidth, 60);
            int runnerX;
            // After 21.2 s, 200 ms steps show two 11x11 cells, a blank step, then five sprites
            // that grow from 15x14 to 35x34, each re-centred, with an overlay from 22.8 s. From 23
            // s until 23.4 s the whole screen is filled yellow, and only the bar and hint are
            // drawn over it.
            if (deltaTime > 21200) {
                runnerX = (GameCanvas.screenWidth - 11) >> 1;
                if (deltaTime < 21400) {
                    drawSprite(graphics, this.introImage, runnerX, 43, 11, 11, 155, 151);
                } else if (deltaTime < 21600) {
                    drawSprite(graphics, this.introImage, runnerX, 43, 11, 11, 166, 151);
                } else if (deltaTime < 21800) {
                } else if (deltaTime < 22000) {
                    drawSprite(graphics, this.introImage, (GameCanvas.screenWidth - 15) >> 1, 41, 15, 14, 330, 120);
                } else if (deltaTime < 22200) {
                    drawSprite(graphics, this.introImage, (GameCanvas.screenWidth - 20) >> 1, 39, 20, 18, 310, 120);
                } else if (deltaTime < 22400) {
                    drawSprite(graphics, this.introImage, (GameCanvas.screenWidth - 25) >> 1, 36, 25, 24, 285, 120);
                } else if (deltaTime < 22600) {
                    drawSprite(graphics, this.introImage, (GameCanvas.screenWidth - 30) >> 1, 34, 30, 28, 282, 146);
                } else if (deltaTime < 22800) {
                    drawSprite(graphics, this.introImage, (GameCanvas.screenWidth - 35) >> 1, 31, 35, 34, 247, 146);
                } else if (deltaTime < 23000) {
                    drawSprite(graphics, this.introImage, (GameCanvas.screenWidth - 35) >> 1, 31, 35, 34, 247, 146);
                    drawSprite(graphics, this.introImage, (GameCanvas.screenWidth - 28) >> 1, 33, 28, 29, 312, 138);
                } else {
                    graphics.setColor(0xF1F157);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
        } else {
            // Past the timeline the yellow fill is drawn, endIntro switches to the menu, and the
            // early return skips the bar and hint for this last frame.
            graphics.setColor(0xF1F157);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            endIntro();
            return;
        }
        // The bar strip is cut from source row 0 and centred at y 199. The hint blinks for 500 ms
        // of each second, centred on a baseline at y 193.
        drawSprite(graphics, this.gameBarImage, (GameCanvas.screenWidth - 122) >> 1,
                GameCanvas.screenHeight - 9, 122, 5, 0, 0);
        if (this.now % 1000 < 500) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(this.message, GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight - 15, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Shared exit for the end of the timeline and the star key: switches to the menu and drops the
     * intro pictures and hint so they can be collected. The bar picture is kept for play.
     */
    private void endIntro() {
        GameCanvas.state = GameCanvas.MENU_STATE;
        if (introImage != null) {
            introImage = null;
        }
        if (introImage2 != null) {
            introImage2 = null;
        }
        if (message != null) {
            message = null;
        }
        System.gc();
    }

    /**
     * Sets the splash state and its start time first, then makes sure the round and keypad exist
     * and loads the score table before the loop. Every frame while the canvas is shown, play state
     * gets updateGame and every state gets a synchronous repaint. Timers are wall-clock, so time
     * spent hidden still counts: an intro hidden for 10 s resumes 10 s further on.
     */
    public void run() {
        if (this.splashImage == null) {
            this.splashImage = loadImage("/radium.png");
        }
        GameCanvas.state = SPLASH_STATE;
        this.startTime = System.currentTimeMillis();
        if (this.game == null) {
            this.game = new GameRound(this);
        }
        if (this.keypad == null) {
            this.keypad = new KeypadController(this);
        }
        loadScores();
        while (this.running != 0) {
            long now = System.currentTimeMillis();
            if (isShown()) {
                if (GameCanvas.state == PLAY_STATE) {
                    updateGame();
                }
                repaintNow();
            }
            // keep a frame period of about 80 ms, sleeping at least 10 ms
            long elapsed = 80 - (System.currentTimeMillis() - now);
            elapsed = (elapsed < 10) ? 10 : elapsed;
            if (elapsed > 0) {
                sleepFor((int) elapsed);
            }
        }
        // Reached only after running is set to 0 by the menu's quit item.
        if (GameMIDlet.instance != null) {
            GameMIDlet.instance.notifyDestroyed();
            GameMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * serviceRepaints blocks until the requested paint has finished, so a frame's update and paint
     * never overlap inside the loop.
     */
    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    public void sleepFor(final int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Called when the canvas stops being shown, for example when the name form is made current.
     * Only play is switched to pause; every other state is left as it is.
     */
    public void hideNotify() {
        if (GameCanvas.state == PLAY_STATE) {
            GameCanvas.state = PAUSE_STATE;
        }
    }

    /**
     * Key handling depends on the state. In splash, slide and stage intro every key is ignored.
     */
    public void keyPressed(final int keyCode) {
        switch (GameCanvas.state) {
            case INTRO_STATE:
                if (keyCode == KEY_STAR) {
                    endIntro();
                }
                break;
            case MENU_STATE:
                handleMenuKey(keyCode, getGameAction(keyCode));
                break;
            case TITLE_STATE:
                // Any key code other than -11 starts the intro.
                if (keyCode != -11) {
                    startIntro();
                }
                break;
            case PLAY_STATE:
                // -6 and -7 are the two FullCanvas soft keys. Either one pauses, and all other
                // keys go to keypad.onKey.
                if (keyCode != -7 && keyCode != -6) {
                    if (this.keypad != null) {
                        keypad.onKey(keyCode);
                    }
                } else {
                    GameCanvas.state = PAUSE_STATE;
                }
                break;
            case PAUSE_STATE:
                // The pause menu passes both the raw code and its game action, so both arrow
                // navigation and the soft keys work.
                handleOptionKey(keyCode, getGameAction(keyCode));
                break;
            case OPTIONS_STATE:
                if (keyCode == -7) {
                    GameCanvas.state = MENU_STATE;
                }
                if (keyCode == -6) {
                    // A new form is built on every press. Making it current hides this canvas, and
                    // since the state is not play, hideNotify leaves it unchanged.
                    this.highScoreScreen = new ScoreNameForm();
                    display.setCurrent(this.highScoreScreen);
                }
                break;
            case GAME_OVER_STATE:
                if (keyCode == -6) {
                    // Restarts the current stage with the score saved in stageScores for that
                    // stage, with full lives.
                    startLevel(stage, GameCanvas.stageScores[stage]);
                }
                if (keyCode == -7) {
                    GameCanvas.state = MENU_STATE;
                }
                break;
            case SCORES_STATE:
                if (keyCode == -7) {
                    GameCanvas.state = MENU_STATE;
                }
                break;
        }
    }

    /**
     * Releases are ignored; all input is handled on press.
     */
    public void keyReleased(final int keyCode) {
    }

    /**
     * Sets the stage, score and full lives, makes sure a round and keypad exist, and jumps
     * straight to play without the slide or stage intro. The menu pictures are released at once
     * because play does not use them.
     */
    private void startLevel(final int idx, final int scr) {
        GameCanvas.stage = idx;
        GameCanvas.score = scr;
        this.lives = INITIAL_LIVES;
        if (this.game != null) {
            this.game.init();
        } else {
            this.game = new GameRound(this);
        }
        if (this.keypad == null) {
            this.keypad = new KeypadController(this);
        }
        GameCanvas.state = PLAY_STATE;
        freeImages();
    }

    /**
     * Goes back to play without touching stage, score, lives or the round.
     */
    private void resumeGame() {
        GameCanvas.state = PLAY_STATE;
        freeImages();
    }

    /**
     * Up and down wrap around the menuItemCount rows: with 6 rows, up from 0 gives (-1 + 6) % 6 =
     * 5 and down from 5 gives 6 % 6 = 0. Fire acts on row 0 (new game at stage 0 with score 0),
     * row 1 (score table) or row 5 (quit); rows 2 to 4 do nothing. Any other key acts only if it
     * is -6, which behaves like fire, and every non-arrow key resets the cursor to 0.
     */
    private void handleMenuKey(final int keyCode, final int action) {
        switch (action) {
            case UP:
                this.menuCursor = (--this.menuCursor + this.menuItemCount) % this.menuItemCount;
                this.lastKeyTime = this.now;
                break;
            case DOWN:
                this.menuCursor = ++this.menuCursor % this.menuItemCount;
                this.lastKeyTime = this.now;
                break;
            case FIRE:
                switch (this.menuCursor) {
                    case 0:
                        startLevel(0, 0);
                        break;
                    case 1:
                        showScores();
                        break;
                    case 5:
                        this.running = 0;
                        break;
                }
                this.menuCursor = 0;
                break;
            default:
                switch (keyCode) {
                    case -6:
                        switch (this.menuCursor) {
                            case 0:
                                startLevel(0, 0);
                                break;
                            case 1:
                                showScores();
                                break;
                            case 5:
                                this.running = 0;
                                break;
                        }
                }
                this.menuCursor = 0;
                break;
        }
    }

    /**
     * Same wrap over the pause menu's two rows. Fire resumes on row 0 and returns to the main menu
     * on row 1. Key -7 always resumes, -6 acts on the cursor row like fire, and every non-arrow
     * key resets the cursor.
     */
    private void handleOptionKey(final int keyCode, final int action) {
        switch (action) {
            case UP:
                this.menuCursor = (--this.menuCursor + this.menuItemCount) % this.menuItemCount;
                this.lastKeyTime = this.now;
                break;
            case DOWN:
                this.menuCursor = ++this.menuCursor % this.menuItemCount;
                this.lastKeyTime = this.now;
                break;
            case FIRE:
                switch (this.menuCursor) {
                    case 0:
                        resumeGame();
                        break;
                    case 1:
                        GameCanvas.state = MENU_STATE;
                        break;
                }
                this.menuCursor = 0;
                break;
            default:
                switch (keyCode) {
                    case -7:
                        resumeGame();
                        break;
                    case -6:
                        switch (this.menuCursor) {
                            case 0:
                                resumeGame();
                                break;
                            case 1:
                                GameCanvas.state = MENU_STATE;
                                break;
                        }
                }
                this.menuCursor = 0;
                break;
        }
    }

    /**
     * Serialises the five entries as name (writeUTF) and score (writeInt) pairs into one byte
     * array and keeps it as record 1. The record is replaced if the store already has records and
     * added otherwise; a new store gives its first record ID 1. Returns true on success and false
     * after printing any exception.
     */
    private boolean saveScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("beatdoghigh", true);
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bstream);
            for (int i = 0; i < 5; i++) {
                ds.writeUTF(names[i]);
                ds.writeInt(scores[i]);
            }
            ds.flush();
            byte[] data = bstream.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            ds.close();
            ds = null;
            store.closeRecordStore();
            store = null;
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("rms error");
        }
        return false;
    }

    /**
     * Reads record 1 back as five name/score pairs in the order saveScores writes them. An empty
     * store gets five default entries with score 0, held only in memory until the next save.
     * Returns false if anything throws.
     */
    private boolean loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("beatdoghigh", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream ds = new DataInputStream(in);
                for (int i = 0; i < 5; i++) {
                    names[i] = ds.readUTF();
                    scores[i] = ds.readInt();
                    System.out.println(String.valueOf(names[i]) + scores[i]);
                }
                ds.close();
                in.close();
            } else {
                for (int i = 0; i < 5; i++) {
                    names[i] = "\u6253\u72ac\u82f1\u96c4";
                    scores[i] = 0;
                }
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overwrites the lowest slot with the given name and the current score, moves it up to its
     * rank and saves. The old fifth entry is always dropped, even when the new score is lower:
     * with 50, 40, 30, 20, 10 and a new 5, slot 4 becomes 5.
     */
    public void recordScore(final String nm) {
        names[4] = nm;
        scores[4] = GameCanvas.score;
        sortScores();
        saveScores();
    }

    /**
     * Reloads from the store so the table reflects what is saved, not what is in memory.
     */
    public void showScores() {
        loadScores();
        GameCanvas.state = SCORES_STATE;
    }

    /**
     * Moves the new entry in slot 4 up past every lower score, one slot at a time, so it reaches
     * its rank and the others keep their order. With 50, 40, 30, 20 in slots 0-3 and a new 60 in
     * slot 4, the table becomes 60, 50, 40, 30, 20.
     */
    private void sortScores() {
        // Walking from slot 3 up to 0 lets one pass carry the new entry through several slots. The
        // strict > keeps a tie below the existing entry: 50, 40, 30, 20 with a new 40 gives 50,
        // 40, 40 (new), 30, 20.
        for (int i = 3; i >= 0; --i) {
            System.out.println("---------" + i + "--------" + names[i] + scores[i]);
            if (scores[i + 1] > scores[i]) {
                int tmpscore = scores[i];
                String tmpname = names[i];
                scores[i] = scores[i + 1];
                names[i] = names[i + 1];
                scores[i + 1] = tmpscore;
                names[i + 1] = tmpname;
            }
        }
    }

    /**
     * Called by run only in play, before that frame's paint: the round updates, then its timers
     * run, then the keypad advances.
     */
    void updateGame() {
        if (this.game != null) {
            game.update();
            game.processTimers();
        }
        if (this.keypad != null) {
            this.keypad.advanceIfActive();
        }
    }

    /**
     * Any failure from createImage, such as a missing or undecodable resource, gives null; callers
     * treat null as not loaded and either retry on a later frame or skip drawing.
     */
    public static Image loadImage(final String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Draws the clipW x clipH cell whose top-left in the source image is (toffX, toffY) at screen
     * (x, y). It clips to the target rectangle and draws the whole image shifted by the cell
     * offset: for sprite 2 {83, 0, 43, 46} at (10, 10), the image goes to (-73, 10) under the clip
     * (10, 10, 43, 46). The clip is then reset to the full screen, which also replaces any clip
     * the caller had set.
     */
    public static void drawSprite(final Graphics g, final Image image, final int x, final int y, final int clipW, final int clipH, final int toffX, final int toffY) {
        if (image == null || g == null) {
            return;
        }
        // Only targets starting past the right or bottom edge are skipped; negative positions are
        // still drawn, and the clip shows whatever part falls on screen.
        if (x >= GameCanvas.screenWidth || y >= GameCanvas.screenHeight) {
            return;
        }
        g.setClip(x, y, clipW, clipH);
        g.drawImage(image, x - toffX, y - toffY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Maps each code and its negative to one value: 1 to -1, 2 to -3, 5 to -4, 6 to -2, 20 to -5,
     * 21 to -6 and 22 to -7. So both 22 and -22 give -7, and any other code is returned unchanged.
     */
    public int mapKeyCode(final int keyCode) {
        switch (keyCode) {
            case -1:
            case 1:
                return -1;
            case -2:
            case 2:
                return -3;
            case -5:
            case 5:
                return -4;
            case -6:
            case 6:
                return -2;
            case -22:
            case 22:
                return -7;
            case -21:
            case 21:
                return -6;
            case -20:
            case 20:
                return -5;
            default:
                return keyCode;
        }
    }

    /**
     * Draws sprite `tile` centred on lane `pos`, with its bottom 12 px below the lane point; a
     * negative tile or pos draws nothing. Left adds sprite 9 with its top 2 px above the tile's
     * top, and right adds sprite 10 on the same baseline. For tile 0 (42x49) in lane 0 the
     * sprite lands at (25, 34).
     */
    public void drawTile(final int tile, final int pos, final int direction) {
        if (tile < 0 || pos < 0) {
            return;
        }
        int tx = GameCanvas.lanePositions[pos].x - (GameCanvas.spriteRects[tile][2] >> 1);
        int ty = GameCanvas.lanePositions[pos].y - GameCanvas.spriteRects[tile][3] + 12;
        drawSprite(GameCanvas.graphics, GameCanvas.spriteSheet, tx, ty, GameCanvas.spriteRects[tile][2],
                GameCanvas.spriteRects[tile][3], GameCanvas.spriteRects[tile][0], GameCanvas.spriteRects[tile][1]);
        switch (direction) {
            case GameRound.DIR_LEFT:
                drawSpriteIndex(9, GameCanvas.lanePositions[pos].x - (GameCanvas.spriteRects[9][2] >> 1), ty - 2);
                break;
            case GameRound.DIR_RIGHT:
                // Sprite 10 is 42x27, so in lane 0 it is drawn at x 46 - 21 = 25 and y 71 + 12 -
                // 27 = 56, with its bottom on the same line as the tile's.
                drawSpriteIndex(10, GameCanvas.lanePositions[pos].x - (GameCanvas.spriteRects[10][2] >> 1),
                        (GameCanvas.lanePositions[pos].y + 12) - GameCanvas.spriteRects[10][3]);
                break;
        }
    }

    /**
     * Zero mode treats depth as the sprite's top edge, and the others as its bottom edge. For
     * star and hash, a column of 9 px segments (sprite 15) fills the space above the sprite up to
     * about y 0. Tile 12 with depth 104 gets (104 - 29) / 9 = 8 segments.
     */
    public void drawStackedTile(byte mode, final int tile, final int idx, int depth) {
        if (tile < 0 || idx < 0) {
            return;
        }
        final int tx = GameCanvas.lanePositions[idx].x - (GameCanvas.spriteRects[tile][2] >> 1);
        // In zero mode depth 50 puts the top at y 50; in other modes tile 12 (29 px tall) with
        // depth 104 puts the top at y 75.
        final int ty = (mode == KeypadController.MODE_ZERO) ? depth : (depth - GameCanvas.spriteRects[tile][3]);
        drawSprite(GameCanvas.graphics, GameCanvas.spriteSheet, tx, ty, GameCanvas.spriteRects[tile][2],
                GameCanvas.spriteRects[tile][3], GameCanvas.spriteRects[tile][0], GameCanvas.spriteRects[tile][1]);
        switch (mode) {
            case KeypadController.MODE_STAR:
            case KeypadController.MODE_HASH:
                // When depth is less than the tile height the count is zero or negative, and no
                // segments are drawn.
                final int count = (depth - GameCanvas.spriteRects[tile][3]) / GameCanvas.spriteRects[15][3];
                final int tileX = GameCanvas.lanePositions[idx].x - (GameCanvas.spriteRects[15][2] >> 1);
                for (int j = 0; j < count; ++j) {
                    // Segments stack upward from the tile's top, 9 px each: with the top at 75 the
                    // first is at 66 and the eighth at 3.
                    drawSpriteIndex(15, tileX, ty - (j + 1) * GameCanvas.spriteRects[15][3]);
                }
                break;
        }
    }

    /**
     * For game.action 0 or 2, plays a 300 ms effect at game.pending in two 150 ms steps, with the
     * small sprites spreading further out in the second step. It then sets action to -1 and clears
     * keypad.walking. Action 1 clears keypad.walking on every frame and swaps sprite 16 for 17 after 150
     * ms.
     */
    public void drawHitEffect() {
        if (game == null || this.game.pending == null) {
            return;
        }
        if (game.action == -1) {
            return;
        }
        // All effect timing is measured from game.lastAction against this paint's time.
        long effectTime = this.now - this.game.lastAction;
        int runnerY = game.pending.y;
        switch (game.action) {
            case 0:
            case 2:
                if (effectTime < 150) {
                    if (game.action == 0) {
                        drawSpriteIndex(18, game.pending.x - (GameCanvas.spriteRects[18][2] >> 1), runnerY - (GameCanvas.spriteRects[18][3] >> 1));
                        // The spark sprites of action 0 appear only when game.correct is set;
                        // action 2 always draws them.
                        if (game.correct) {
                            drawSpriteIndex(19, game.pending.x - 10, runnerY - 5);
                            drawSpriteIndex(19, game.pending.x - 7, runnerY + 6);
                            drawSpriteIndex(20, game.pending.x + 14, runnerY + 3);
                        }
                    } else {
                        drawSpriteIndex(21, game.pending.x - (GameCanvas.spriteRects[21][2] >> 1), game.pending.y - 13);
                        drawSpriteIndex(19, game.pending.x - 14, runnerY - 8);
                        drawSpriteIndex(19, game.pending.x - 10, runnerY + 10);
                        drawSpriteIndex(20, game.pending.x + 18, runnerY + 5);
                    }
                } else if (effectTime < 300) {
                    if (game.action == 0) {
                        // The main sprite of action 0 disappears at 250 ms, 50 ms before the
                        // sparks end.
                        if (effectTime < 250) {
                            drawSpriteIndex(18, game.pending.x - (GameCanvas.spriteRects[18][2] >> 1), runnerY - (GameCanvas.spriteRects[18][3] >> 1));
                        }
                        if (game.correct) {
                            drawSpriteIndex(19, game.pending.x - 16, runnerY - 10);
                            drawSpriteIndex(19, game.pending.x - 12, runnerY + 12);
                            drawSpriteIndex(20, game.pending.x + 18, runnerY + 8);
                        }
                    } else {
                        drawSpriteIndex(21, game.pending.x - (GameCanvas.spriteRects[21][2] >> 1), game.pending.y - 13);
                        drawSpriteIndex(19, game.pending.x - 18, runnerY - 12);
                        drawSpriteIndex(19, game.pending.x - 14, runnerY + 14);
                        drawSpriteIndex(20, game.pending.x + 22, runnerY + 10);
                    }
                } else {
                    // The effect ends inside paint, which frees the keypad and marks the round as
                    // having no action.
                    keypad.walking = false;
                    game.action = -1;
                }
                break;
            case 1:
                keypad.walking = false;
                if (effectTime < 150) {
                    drawSpriteIndex(16, game.pending.x - (GameCanvas.spriteRects[16][2] >> 1), game.pending.y - (GameCanvas.spriteRects[16][3] >> 1));
                } else if (effectTime < 300) {
                    drawSpriteIndex(17, game.pending.x - (GameCanvas.spriteRects[17][2] >> 1), game.pending.y - (GameCanvas.spriteRects[17][3] >> 1));
                } else {
                    game.action = -1;
                }
                break;
        }
    }

    /**
     * Loads the sheet on demand, which lets the title screen draw sheet sprites before play has
     * ever loaded it. Numbers past the last entry draw nothing.
     */
    public void drawSpriteIndex(final int spriteNum, final int x, final int y) {
        if (spriteNum > GameCanvas.spriteRects.length - 1) {
            return;
        }
        if (GameCanvas.spriteSheet == null) {
            GameCanvas.spriteSheet = loadImage("/all.png");
        }
        drawSprite(GameCanvas.graphics, GameCanvas.spriteSheet, x, y, GameCanvas.spriteRects[spriteNum][2],
                GameCanvas.spriteRects[spriteNum][3], GameCanvas.spriteRects[spriteNum][0], GameCanvas.spriteRects[spriteNum][1]);
    }

    /**
     * Bar height is 102 px scaled by game.timeout over the stage's full timeout, rounded down. It is
     * anchored at y 161 and grows upward, so half the timeout left gives 51 px starting at y 110.
     */
    public void drawEnergyBar() {
        if (game != null) {
            int energyBarY = (game.timeout * 102) / GameRound.TIMEOUTS[GameCanvas.stage];
            // Shows the top energyBarY rows of sprite 11's cell at x 163, with the top edge pushed
            // down by the missing height, so the bar always ends at y 161.
            drawSprite(graphics, spriteSheet, 163, 59 + (102 - energyBarY), GameCanvas.spriteRects[11][2], energyBarY, GameCanvas.spriteRects[11][0], GameCanvas.spriteRects[11][1]);
        }
    }

    /**
     * Draws num left to right with one 7 px cell per character from x. The cell is cut at source x
     * 7 * digit in colour row 250 + row * 6, so 305 in row 1 at x 121 uses cells at source x 21, 0
     * and 35 drawn at x 121, 128 and 135. When the sheet is not loaded yet it writes plain text
     * instead, yellow for row 1 and white otherwise.
     */
    public void drawNumber(final int num, final int x, final int y, final int row) {
        int dir = 0;
        String numStr = String.valueOf(num);
        if (GameCanvas.spriteSheet != null) {
            boolean isNegative = false;
            int strLen = numStr.length();
            // For a negative number the loop starts at index 1, so the '-' is never used as a
            // digit index; the digits then start at x + 7 and the minus cell at (0, 244) goes at
            // x.
            if (numStr.startsWith("-")) {
                isNegative = true;
                dir = 1;
            }
            // digits are 7x6 cells on the sprite sheet, one row per colour
            for (int j = dir; j < strLen; ++j) {
                // dir is reused here as the screen x of the current digit.
                dir = x + j * 7;
                int sprite = 7 * (numStr.charAt(j) - '0');
                drawSprite(GameCanvas.graphics, GameCanvas.spriteSheet, dir, y, 7, 6, sprite, 250 + row * 6);
                if (isNegative) {// minus sign
                    drawSprite(GameCanvas.graphics, GameCanvas.spriteSheet, x, y, 7, 6, 0, 244);
                }
            }
        } else {
            graphics.setColor((row == 1) ? 0xFFFF00 : 0xFFFFFF);
            // Arguments 0, 0, 8 are the MIDP system face, plain style and small size.
            graphics.setFont(Font.getFont(0, 0, 8));
            graphics.drawString(numStr, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns a value from min to max inclusive, and needs max >= min. The remainder of
     * abs(nextInt()) by the range size is added to min. Math.abs of Integer.MIN_VALUE stays
     * negative: randomInt(0, 8) would then give -2147483648 % 9 = -2, which the lower clamp raises
     * to 0.
     */
    public static int randomInt(final int min, final int max) {
        int ranNum = Math.abs(GameCanvas.random.nextInt()) % (max - min + 1) + min;
        if (ranNum > max) {
            ranNum = max;
        }
        if (ranNum < min) {
            ranNum = min;
        }
        return ranNum;
    }

    /**
     * Loses a life.
     */
    public void loseLife() {
        // No lower bound here; drawHud turns zero or fewer lives into game over on the next HUD
        // draw.
        --this.lives;
    }

    /**
     * Gains a life, capped at INITIAL_LIVES.
     */
    public void gainLife() {
        ++this.lives;
        // At the cap, a gain goes from 5 to 6 and is put straight back to 5.
        if (this.lives > INITIAL_LIVES) {
            this.lives = INITIAL_LIVES;
        }
    }
}
