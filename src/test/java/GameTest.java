/*
 * Drives one running game through JUnit. bootToMenu brings a shared canvas to the main menu once
 * for the class, and backToMenu restores only the current screen and the state before each test.
 * Tests press keys through Phone or call the canvas and round directly, then assert on the static
 * state, stage and score and on the canvas's lives. Score, stage and stageScores carry over from
 * one test to the next unless a test sets them itself. The fire helpers pause play so the game
 * loop holds the round still, set it up, resume and shoot, then poll until the hit or miss shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 to 9 of shared/jobs.md, and the rules they rest on, on one running MIDlet. */
public class GameTest {
    /**
     * Set once in bootToMenu, because Phone.start launches the MIDlet only while no canvas
     * instance exists.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void bootToMenu() {
        canvas = Phone.toMenu();
    }

    /** Each test begins on the main menu, with the canvas on the screen. */
    @Before
    public void backToMenu() {
        // Making the canvas current again undoes a test that left a Form on the screen. The 200 ms
        // sleep lets frames run before the next key is pressed.
        GameCanvas.display.setCurrent(canvas);
        GameCanvas.state = GameCanvas.MENU_STATE;
        Phone.sleep(200);
    }

    /** Menu item 0: play begins on stage 1 (index 0) with score 0 and 5 lives; '*' picks star mode. */
    static GameRound newGame() {
        Phone.key(Phone.SELECT);
        assertEquals(GameCanvas.PLAY_STATE, GameCanvas.state);
        assertEquals(0, GameCanvas.stage);
        assertEquals(0, GameCanvas.score);
        assertEquals(5, canvas.lives);
        // Star mode is the one whose miss costs 10 points, as aMissCostsALifeAndTheModesPoints
        // shows.
        Phone.key(Phone.STAR);
        return canvas.game;
    }

    /** Pauses play so the loop holds the round still, sets it up, resumes and fires into a lane. */
    static void fireWithRoundHeld(int lane, Runnable setUp) {
        // These keyPressed calls skip Phone.key's 200 ms sleep. Only the 100 ms wait separates the
        // pause from setUp, and the resume and the shot are sent back to back.
        canvas.keyPressed(Phone.LEFT_SOFT);
        Phone.sleep(100);
        setUp.run();
        canvas.keyPressed(Phone.RIGHT_SOFT);
        // The lane is an offset from the code of '1': lane 4 gives 49 + 4 = 53, the code of '5',
        // and lane 8 gives '9'.
        canvas.keyPressed(Phone.ONE + lane);
    }

    /** Raises a target in the lane through the round's own startRound, fires into it and waits for the hit. */
    static void hitInLane(int lane) {
        GameRound round = canvas.game;
        fireWithRoundHeld(lane, () -> {
            // Both timers are set to now before startRound runs. The lane and direction are
            // written after it, so they replace whatever startRound chose.
            round.ts = System.currentTimeMillis();
            round.lastRoundStart = round.ts;
            round.startRound();
            round.targetLane = lane;
            round.lastDirection = -1;
        });
        // When the stage budget is spent, the hit moves the round to STATE_RESULT instead of
        // STATE_TURN. Either one counts.
        Phone.await("a hit", () -> round.state == GameRound.STATE_TURN || round.state == GameRound.STATE_RESULT, 1000);
    }

    /** Clears the lanes, fires into an empty one and waits for the miss. */
    static void missInLane(int lane) {
        // A miss is seen as lives dropping below this count. The reset inside the setup leaves the
        // target lane empty.
        int lives = canvas.lives;
        fireWithRoundHeld(lane, () -> {
            canvas.game.reset();
            canvas.game.lastRoundStart = System.currentTimeMillis();
        });
        Phone.await("a miss", () -> canvas.lives < lives, 1000);
    }

    @Test
    public void mainMenuMovesWrapsAndActs() {
        // UP from item 0 wraps to 5, the last item, and the DOWN that follows wraps back to 0.
        Phone.key(Phone.UP);
        assertEquals(5, Phone.field(canvas, "menuCursor"));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.field(canvas, "menuCursor"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(GameCanvas.SCORES_STATE, GameCanvas.state);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT_SOFT); // item 2 only resets the cursor
        assertEquals(GameCanvas.MENU_STATE, GameCanvas.state);
        assertEquals(0, Phone.field(canvas, "menuCursor"));
        // The score is set to 99 first, so the zero asserted afterwards proves that item 0 started
        // a fresh game.
        GameCanvas.score = 99;
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(GameCanvas.PLAY_STATE, GameCanvas.state);
        assertEquals(0, GameCanvas.score);
    }

    @Test
    public void playScoresAHitAndChargesAMiss() {
        GameRound round = newGame();
        hitInLane(4);
        assertEquals(10, GameCanvas.score);
        // The cap holds lives at 5, so the hit leaves them unchanged.
        assertEquals(5, canvas.lives); // a hit gains a life, capped at 5
        assertEquals(980, round.timeout);
        // The walk ends when the hit effect finishes, so the next shot starts fresh.
        Phone.await("the hit effect to end the shot", () -> !canvas.keypad.walking, 1000);
        Phone.sleep(1300); // the turn ends without the spent shot costing a life
        assertEquals(5, canvas.lives);
        // The miss in star mode costs one life (5 to 4) and 10 points (10 to 0).
        missInLane(0);
        assertEquals(4, canvas.lives);
        assertEquals(0, GameCanvas.score);
    }

    @Test
    public void spentBudgetAdvancesTheStageAndTheNinthClearsTheGame() {
        GameRound round = newGame();
        // A budget of 20 is spent by one hit, so the round goes to STATE_RESULT.
        round.timeout = 20;
        hitInLane(2);
        assertEquals(GameRound.STATE_RESULT, round.state);
        Phone.awaitState(GameCanvas.SLIDE_STATE, 3000);
        assertEquals(1, GameCanvas.stage);
        assertEquals(GameCanvas.score, GameCanvas.stageScores[1]); // kept for a retry
        Phone.awaitState(GameCanvas.STAGE_INTRO_STATE, 2000);
        Phone.awaitState(GameCanvas.PLAY_STATE, 4000);
        // Entering stage index 1 sets the budget to 1100 and refills lives to 5.
        assertEquals(1100, round.timeout);
        assertEquals(5, canvas.lives);
        // Index 8 is the ninth stage, so spending its budget leads to OPTIONS_STATE, the clear
        // screen.
        GameCanvas.stage = 8;
        round.timeout = 20;
        hitInLane(6);
        Phone.awaitState(GameCanvas.OPTIONS_STATE, 3000);
    }

    @Test
    public void softKeysPauseAndResume() {
        newGame();
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(GameCanvas.PAUSE_STATE, GameCanvas.state);
        Phone.key(Phone.SELECT); // item 0 resumes
        assertEquals(GameCanvas.PLAY_STATE, GameCanvas.state);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(GameCanvas.PAUSE_STATE, GameCanvas.state);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(GameCanvas.PLAY_STATE, GameCanvas.state);
        // Showing another Displayable takes the canvas off the screen, and play pauses within 1000
        // ms, as for a call.
        GameCanvas.display.setCurrent(new Form("call"));
        Phone.awaitState(GameCanvas.PAUSE_STATE, 1000);
        GameCanvas.display.setCurrent(canvas);
        Phone.sleep(200);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT); // item 1 opens the main menu
        assertEquals(GameCanvas.MENU_STATE, GameCanvas.state);
    }

    @Test
    public void gameOverRetriesFromTheStageEntryScore() {
        newGame();
        // Stage index 1 has an entry score of 50 and only one life left, so a single miss ends the
        // game.
        GameCanvas.stage = 1;
        GameCanvas.stageScores[1] = 50;
        canvas.lives = 1;
        missInLane(8);
        Phone.awaitState(GameCanvas.GAME_OVER_STATE, 500);
        // A retry keeps the stage, restores the entry score of 50 and refills lives to 5.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(GameCanvas.PLAY_STATE, GameCanvas.state);
        assertEquals(1, GameCanvas.stage);
        assertEquals(50, GameCanvas.score);
        assertEquals(5, canvas.lives);
        canvas.lives = 1;
        missInLane(8);
        Phone.awaitState(GameCanvas.GAME_OVER_STATE, 500);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(GameCanvas.MENU_STATE, GameCanvas.state);
    }

    @Test
    public void clearScreenRecordsANamedScore() throws Exception {
        // The empty store gives the default table. Its first name is read through reflection, so
        // the test never spells it out.
        RecordStore.deleteRecordStore(Phone.STORE);
        canvas.showScores(); // the empty store gives the default table
        String name = ((String[]) Phone.field(GameCanvas.class, "names"))[0];
        GameCanvas.state = GameCanvas.OPTIONS_STATE; // as when the ninth stage is cleared
        GameCanvas.score = 70;
        ScoreNameForm form = openNameForm();
        // Back returns to the canvas, still in OPTIONS_STATE, without recording anything.
        form.commandAction((Command) Phone.field(form, "backCommand"), form);
        awaitCanvasShown();
        assertEquals(GameCanvas.OPTIONS_STATE, GameCanvas.state);
        form = openNameForm();
        ((TextField) form.get(0)).setString("Ann");
        // OK records Ann's 70 at rank 1 and switches to SCORES_STATE before the canvas is shown
        // again.
        form.commandAction((Command) Phone.field(form, "okCommand"), form);
        assertEquals(GameCanvas.SCORES_STATE, GameCanvas.state);
        awaitCanvasShown();
        assertEquals("Ann 70, " + name + " 0, " + name + " 0, " + name + " 0, " + name + " 0", Phone.storedTable());
        GameCanvas.state = GameCanvas.OPTIONS_STATE;
        GameCanvas.score = 80;
        form = openNameForm(); // an empty name records the form's default name
        form.commandAction((Command) Phone.field(form, "okCommand"), form);
        assertEquals("打狗英雄 80, Ann 70, " + name + " 0, " + name + " 0, " + name + " 0", Phone.storedTable());
        GameCanvas.state = GameCanvas.OPTIONS_STATE;
        // The right soft key on the clear screen goes to the menu without recording a score.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(GameCanvas.MENU_STATE, GameCanvas.state);
    }

    private static void awaitCanvasShown() {
        Phone.await("the canvas back on the screen", () -> GameCanvas.display.getCurrent() == canvas, 1000);
    }

    private static ScoreNameForm openNameForm() {
        // The left soft key on the clear screen opens the name form. It appears on the display
        // later, so the helper polls for it.
        Phone.key(Phone.LEFT_SOFT);
        Phone.await("the name form", () -> GameCanvas.display.getCurrent() instanceof ScoreNameForm, 1000);
        return (ScoreNameForm) GameCanvas.display.getCurrent();
    }

    @Test
    public void highScoresAreReadFromTheRecordStore() throws Exception {
        // Five entries are written in the stored layout, and DOWN then SELECT opens item 1, which
        // shows them.
        Phone.storeTable("Ann", 90, "Bob", 70, "Cy", 50, "Di", 30, "Ed", 10);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(GameCanvas.SCORES_STATE, GameCanvas.state);
        assertEquals("Ann 90, Bob 70, Cy 50, Di 30, Ed 10", Phone.shownTable());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(GameCanvas.MENU_STATE, GameCanvas.state);
    }

    @Test
    public void newScoresTakeTheirRankAndTheTableRoundTrips() throws Exception {
        // 60 beats the top score and takes rank 1, pushing "E 0" off the five-row table.
        Phone.storeTable("A", 50, "B", 40, "C", 30, "D", 20, "E", 0);
        canvas.showScores();
        GameCanvas.score = 60;
        canvas.recordScore("New");
        assertEquals("New 60, A 50, B 40, C 30, D 20", Phone.shownTable());
        GameCanvas.score = 40;
        // Tie goes after B's 40 and pushes D's 20 off the table.
        canvas.recordScore("Tie"); // an equal score ranks below the older one
        assertEquals("New 60, A 50, B 40, Tie 40, C 30", Phone.storedTable());
        // Reloading from the store gives the same table back, so the written form round-trips.
        canvas.showScores();
        assertEquals("New 60, A 50, B 40, Tie 40, C 30", Phone.shownTable());
    }

    @Test
    public void hitBoxEdgesAreOutside() {
        // Points on either edge, at 0 or at 10, count as outside on both axes. Only points
        // strictly between them are inside.
        assertTrue(GameRound.inBounds(5, 5, 0, 0, 10, 10));
        assertFalse(GameRound.inBounds(0, 5, 0, 0, 10, 10));
        assertFalse(GameRound.inBounds(10, 5, 0, 0, 10, 10));
        assertFalse(GameRound.inBounds(5, 0, 0, 0, 10, 10));
        assertFalse(GameRound.inBounds(5, 10, 0, 0, 10, 10));
    }

    @Test
    public void aMissCostsALifeAndTheModesPoints() {
        // reset empties the lanes, so every shot into lane 4 misses.
        canvas.game.reset();
        int[][] modes = {{Phone.STAR, 10}, {Phone.ZERO, 15}, {Phone.POUND, 20}};
        for (int[] mode : modes) {
            // A fresh controller for each mode takes the mode key, then the lane key, and is
            // advanced by hand for up to 50 frames. The three modes cost 10, 15 and 20 points.
            KeypadController shot = new KeypadController(canvas);
            shot.onKey(mode[0]);
            shot.onKey(Phone.ONE + 4);
            int lives = canvas.lives;
            int score = GameCanvas.score;
            for (int frame = 0; frame < 50 && shot.walking; frame++) {
                shot.advance();
            }
            assertFalse(shot.walking);
            assertEquals(lives - 1, canvas.lives);
            assertEquals(score - mode[1], GameCanvas.score);
        }
    }
}
