/**
 * Runs one stage as a timed state machine. update() stores the timestamp ts and advances the
 * current phase's sprite timing, and processTimers() reads that ts, so update() should run first
 * each frame. Every SPEEDS[stage] ms a round picks a random lane and shows a sprite graded by
 * rate(). When the keypad walker enters that sprite's hit box, the round switches to a turn and
 * the walker's mode charges penalties against timeout. Once timeout reaches zero, the result
 * sprite shows for two seconds and nextLevel() moves the canvas on.
 */
public class GameRound {
    public static final byte STATE_NONE   = -1;
    public static final byte STATE_START  = 0;
    public static final byte STATE_WAIT   = 1;
    public static final byte STATE_CHECK  = 2;
    public static final byte STATE_TURN   = 3;
    public static final byte STATE_RESULT = 4;
    public static final byte STATE_DONE   = 5;
    /**
     * Current phase; update() dispatches on it, and STATE_DONE stops all further updates.
     */
    byte state;

    public static final byte DIR_LEFT  = 0;
    public static final byte DIR_RIGHT = 1;
    /**
     * Direction of the current round, or -1 when pickDirection chose neither; it decides whether a
     * star or zero hit counts as correct.
     */
    byte lastDirection;

    /**
     * Starting budget per stage, indexed by GameCanvas.stage; hits subtract penalties from it, and
     * the stage ends when it reaches zero.
     */
    public static final int[] TIMEOUTS = new int[] {
            1000, 1100, 1200,
            1300, 1400, 1500,
            1600, 1700, 1800,
    };

    public static final int[] SPEEDS = new int[] {
            3000, 2500, 2000,
            1800, 1600, 1500,
            1400, 1300, 1200,
    };
    public static final int[] PAUSES = new int[] {
            1800, 1700, 1600,
            1500, 1400, 1300,
            1200, 1100, 1000,
    };

    public static final int[] PENALTIES = new int[] {
        10, 15, 20,
    };

    /**
     * Bound passed to GameCanvas.randomInt in pickDirection, where a roll of 0 picks a direction.
     */
    public static final byte[] DIRECTION_ODDS = new byte[] {
        10, 9, 8,
        7,  6, 5,
        4,  3, 2,
    };

    GameCanvas engine;
    byte stage;
    int timeout;
    int result;
    int resultCount;
    byte target;
    int selected;
    long lastAction;
    int spriteId;
    /**
     * Walker position captured on a hit; KeypadController pins its offsetY to pending.y during the
     * turn.
     */
    Point pending;
    int turnSprite;
    long turnDuration;
    /**
     * Lane of the current round, or -1 when idle; findTarget compares it with the keypad's item.
     */
    int targetLane;
    long lastRoundStart;
    boolean correct;

    long ts;  //current timestamp
    long elapsed;
    long phaseStart;
    long showDuration;
    long roundInterval;
    boolean waiting;
    byte action;

    public GameRound(GameCanvas engine) {
        this.engine = engine;
        init();
    }

    void init() {
        lastDirection = -1;
        timeout = TIMEOUTS[GameCanvas.stage];
        engine.lives = GameCanvas.INITIAL_LIVES;
        reset();
    }

    void update() {
        ts = System.currentTimeMillis();
        if (state == GameRound.STATE_DONE) { //stage cleared
            return;
        }
        switch (state) {
        case GameRound.STATE_START:
            noop();
            break;
        case GameRound.STATE_CHECK:
            updateCheck();
            break;
        case GameRound.STATE_TURN:
            updateTurn();
            break;
        case GameRound.STATE_RESULT:
            updateResult();
            break;
        }
    }

    void processTimers() {
        // After the budget runs out, no new rounds start and hits are ignored until nextLevel
        // runs.
        if (state == GameRound.STATE_RESULT || state == GameRound.STATE_DONE) {
            return;
        }
        roundInterval = SPEEDS[GameCanvas.stage];
        // At stage 0 the interval is 3000 ms, so a round starts once more than 3 s have passed;
        // this also replaces a round still in its check or turn phase.
        if (ts - lastRoundStart > roundInterval) {
            lastRoundStart = ts;
            targetLane = GameCanvas.randomInt(0, 8);
            startRound();
        }
        if (engine.keypad != null) {
            if (engine.keypad.walking) {
                // Only a walking keypad can hit; findTarget returns the keypad mode on a hit, or
                // -1.
                target = findTarget();
            } else {
                target = -1;
            }
            if (target != -1) {
                // startTurn already adds 10 points and a life before the checks below adjust score
                // and budget.
                startTurn();
                int lifePenalty = 0;
                boolean correct = false;
                switch (engine.keypad.mode) {
                // Star on a left round is correct and nets 10 - 20 = -10 score with no budget
                // cost; on any other direction it costs 20 of the budget.
                case KeypadController.MODE_STAR:
                    if (lastDirection == GameRound.DIR_LEFT) {
                        correct = true;
                        target  = -1;
                        lifePenalty = 0;
                        GameCanvas.score -= 20;
                    } else {
                        lifePenalty = 20;
                    }
                    break;
                case KeypadController.MODE_ZERO:
                    if (lastDirection == GameRound.DIR_RIGHT) {
                        correct = true;
                        target  = -1;
                        lifePenalty = 0;
                        GameCanvas.score -= 30;
                    } else {
                        lifePenalty = 30;
                    }
                    break;
                // Hash always costs 40 of the budget, plus 10 score on a left round; at stage 0
                // (budget 1000), 25 hash hits end the stage.
                case KeypadController.MODE_HASH:
                    if (lastDirection == GameRound.DIR_LEFT) {
                        GameCanvas.score -= 10;
                    }
                    lifePenalty = 40;
                    break;
                }
                setAction(engine.keypad.mode, correct);
                timeout -= lifePenalty;
                if (timeout <= 0) {
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Sprite and direction stay fixed for the whole round; phaseStart is the base for
     * updateCheck's timing.
     */
    void startRound() {
        state = GameRound.STATE_CHECK;
        waiting = true;
        selected = rate();
        lastDirection = pickDirection();
        showDuration = PAUSES[GameCanvas.stage];
        phaseStart = System.currentTimeMillis();
    }

    void updateCheck() {
        elapsed = ts - phaseStart;
        // Timeline from phaseStart: 100 ms of sprite 8, then the graded sprite for showDuration,
        // then another 100 ms of sprite 8, then reset. At stage 0 (1800 ms) the reset comes at
        // 2000 ms.
        if (elapsed < 100) {
            spriteId = 8;
        } else if (elapsed < 100 + showDuration){
            spriteId = selected;
        } else {
            if(elapsed >= 100 + showDuration + 100){
                reset();
                return;
            } else {
                spriteId = 8;
            }
        }
    }

    void setAction(byte op, boolean correct) {
        this.action = op;
        this.correct = correct;
        lastAction = System.currentTimeMillis();
    }

    /**
     * Reads target, which must still hold the hit mode, so processTimers calls this before
     * clearing target on a correct hit.
     */
    void startTurn() {
        state = GameRound.STATE_TURN;
        turnSprite = pickTurnSprite(target);
        turnDuration = 1000;
        engine.gainLife();
        GameCanvas.score += 10;
        phaseStart = System.currentTimeMillis();
    }

    /**
     * Turn timeline: turnSprite for turnDuration (1000 ms), selected for 100 ms, sprite 8 for 100
     * ms, then reset at 1200 ms.
     */
    void updateTurn() {
        elapsed = ts - phaseStart;
        if (elapsed < turnDuration) {
            spriteId = turnSprite;
        } else if (elapsed < 100 + turnDuration){
            spriteId = selected;
        } else {
            if(elapsed >= 100 + turnDuration + 100){
                reset();
                return;
            } else {
                spriteId = 8;
            }
        }
    }

    void finish() {
        state = GameRound.STATE_RESULT;
        waiting = true;
        phaseStart = System.currentTimeMillis();
    }

    void updateResult() {
        if (ts - phaseStart < 2000) {
            spriteId = 7;
            return;
        }
        nextLevel();
    }

    /**
     * Idle: with no lane and waiting false, draw() and findTarget() do nothing until the next
     * round.
     */
    void reset() {
        state = GameRound.STATE_START;
        waiting = false;
        spriteId = 8;
        targetLane = -1;
    }

    void noop() {
    }

    /**
     * The stage index is raised before the score is stored, so the score lands under the stage
     * just entered; after stage 8 the canvas goes to options instead.
     */
    void nextLevel() {
        state = GameRound.STATE_DONE;
        if (GameCanvas.stage < 8) {
            GameCanvas.state = GameCanvas.SLIDE_STATE;
            GameCanvas.stage++;
            GameCanvas.stageScores[GameCanvas.stage] = GameCanvas.score;
            engine.slideY = 29;
        } else {
            GameCanvas.state = GameCanvas.OPTIONS_STATE;
        }
    }

    void draw() {
        if (!waiting || state == GameRound.STATE_DONE || state == GameRound.STATE_START) {
            return;
        }

        engine.drawTile(spriteId, targetLane, lastDirection);
    }

    // sprite chosen by how much of the stage's timeout is left
    int rate() {
        if (timeout <= 0) {
            return 7;
        }
        // At stage 0 (1000), a budget of 250 is under 300 but not under 100, giving sprite 3.
        if (timeout < TIMEOUTS[GameCanvas.stage] * 10 / 100) {
            return 4;
        }
        if (timeout < TIMEOUTS[GameCanvas.stage] * 30 / 100) {
            return 3;
        }
        if (timeout < TIMEOUTS[GameCanvas.stage] * 50 / 100) {
            return 2;
        }
        if (timeout < TIMEOUTS[GameCanvas.stage] * 70 / 100) {
            return 1;
        }
        return 0;
    }

    /**
     * Correct star or zero hits show the graded sprite, wrong ones show 5 or 6, hash shows 7, and
     * any other mode gives -1.
     */
    int pickTurnSprite(byte op) {
        switch (op) {
        case KeypadController.MODE_STAR:
            return lastDirection == DIR_LEFT ? rate() : 5;
        case KeypadController.MODE_ZERO:
            return lastDirection == DIR_RIGHT ? rate() : 6;
        case KeypadController.MODE_HASH:
            return 7;
        default:
            return -1;
        }
    }

    byte pickDirection() {
        // A first roll of 0 gives left, otherwise a second roll of 0 gives right, otherwise -1.
        return GameCanvas.randomInt(0, DIRECTION_ODDS[GameCanvas.stage]) == 0 ? DIR_LEFT :
            GameCanvas.randomInt(0, DIRECTION_ODDS[GameCanvas.stage]) == 0 ? DIR_RIGHT : -1;
    }

    byte findTarget() {
        if (state == GameRound.STATE_TURN) {
            return -1;
        }
        if (!waiting || targetLane == -1) {
            return -1;
        }
        if (targetLane != engine.keypad.item) {
            return -1;
        }
        // hit box of the shown sprite, horizontally centred on the position
        int targetX = GameCanvas.lanePositions[targetLane].x - (GameCanvas.spriteRects[spriteId][2] >> 1);
        // The box bottom sits 12 px below the lane point, and its top is one sprite height above
        // that.
        int targetY = GameCanvas.lanePositions[targetLane].y - GameCanvas.spriteRects[spriteId][3] + 12;
        if (inBounds(GameCanvas.lanePositions[engine.keypad.item].x, engine.keypad.offsetY,
                targetX, targetY, GameCanvas.spriteRects[spriteId][2], GameCanvas.spriteRects[spriteId][3])) {
            // Zeroing step restarts the walker's acceleration for its next move.
            engine.keypad.step = 0;
            pending = new Point(GameCanvas.lanePositions[engine.keypad.item].x, engine.keypad.offsetY);
            return engine.keypad.mode;
        } else {
            return -1;
        }
    }

    public static boolean inBounds(int px, int py, int x, int y, int w, int h) {
        // The comparisons are strict, so a point on the box edge is no hit.
        if (px > x && px < x + w && py > y && py < y + h) {
            return true;
        }
        return false;
    }
}
