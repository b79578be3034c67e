/*
 * Turns keypad input into a walker that moves toward the point of a lane chosen by keys 1 to 9.
 * Star, zero and hash set the mode and stop any walk; a digit starts a walk only when none is
 * running. Each advance() moves offsetY toward lanePositions[item].y: down from the top for star
 * and hash, and up from below the screen for zero. Arriving there without a hit costs a life and
 * score. GameRound reads item, offsetY, mode and walking to detect hits, and during its turn phase
 * the walker is held at pending.y.
 */
import javax.microedition.lcdui.Canvas;

public class KeypadController {
    GameCanvas engine;

    int frame;
    /**
     * Lane index from the digit key, or -1 for none.
     */
    int item;
    int step;
    boolean walking;
    int offsetY;    //from top

    public static final byte MODE_NONE  = -1;
    public static final byte MODE_STAR  = 0;
    public static final byte MODE_ZERO  = 1;
    public static final byte MODE_HASH  = 2;
    byte mode;

    public KeypadController(GameCanvas engine) {
        this.engine = engine;
        walking = false;
    }

    /**
     * Item -1 leaves the controller idle. Any other item must index lanePositions, because advance
     * reads lanePositions[item].
     */
    void begin(int itemId) {
        this.item = itemId;
        if (this.item == -1) {
            return;
        }
        switch (mode) {
        case MODE_NONE:
            break;
        case MODE_STAR:
            offsetY = 0;
            step = STEPS[GameCanvas.stage];
            walking = true;
            break;
        case MODE_ZERO:
            // Zero walkers start 29 px below the screen bottom and climb.
            offsetY = GameCanvas.screenHeight + 29;
            step = STEPS[GameCanvas.stage];
            walking = true;
            break;
        case MODE_HASH:
            offsetY = 0;
            step = STEPS[GameCanvas.stage];
            walking = true;
            break;
        }
    }

    /**
     * Starting step per stage; advance adds 4 before each move, so at stage 0 a star walker goes
     * 0, 10, 24, 42.
     */
    public final static byte[] STEPS = new byte[] { 6, 6, 6, 8, 8, 8, 10, 10, 10 };
    void advance() {
        if (!walking) {
            return;
        }
        int targetY =  GameCanvas.lanePositions[item].y;
        switch (mode) {
        case MODE_NONE:
            walking = false;
            break;
        case MODE_STAR:
            frame = 12;
            // During a turn the walker holds at the hit position GameRound stored.
            if (engine.game.state == GameRound.STATE_TURN) {
                offsetY = engine.game.pending.y ;
            } else {
                // Reached the lane point without a hit: stop, lose a life and 10 points (zero
                // costs 15, hash 20).
                if (offsetY >= targetY) {
                    walking = false;
                    engine.loseLife();
                    GameCanvas.score -= 10;
                    return;
                } else {
                    offsetY = Math.min(targetY, offsetY + (step += 4));
                }
            }
            break;
        case MODE_ZERO:
            if (engine.game.state == GameRound.STATE_TURN) {
                offsetY = engine.game.pending.y ;
            } else {
                frame = 13;
                if (offsetY <= targetY) {
                    walking = false;
                    engine.loseLife();
                    GameCanvas.score -= 15;
                    return;
                } else {
                    offsetY = Math.max(targetY, offsetY - (step += 4));
                }
            }
            break;
        case MODE_HASH:
            frame = 14;
            if (engine.game.state == GameRound.STATE_TURN) {
                offsetY = engine.game.pending.y ;
            } else {
                if (offsetY >= targetY) {
                    walking = false;
                    engine.loseLife();
                    GameCanvas.score -= 20;
                    return;
                } else {
                    offsetY = Math.min(targetY, offsetY + (step += 4));
                }
            }
            break;
        }
    }

    void advanceIfActive() {
        if (mode == MODE_NONE) {
            return;
        }
        advance();
    }

    void draw() {
        if (!walking || item == -1) {
            return;
        }

        if (engine != null) {
            engine.drawStackedTile(mode, frame, item, offsetY);
        }
    }

    void onKey(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_STAR:
            mode = MODE_STAR;
            walking = false;
            break;
        case Canvas.KEY_NUM0:
            mode = MODE_ZERO;
            walking = false;
            break;
        case Canvas.KEY_POUND:
            mode = MODE_HASH;
            walking = false;
            break;
        default:
            // MIDP key codes for 1 to 9 are consecutive, so this yields lane 0 to 8.
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                if (!walking) {
                    begin(keyCode - Canvas.KEY_NUM1);
                }
            }
            break;
        }
    }
}
