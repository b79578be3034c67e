import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2 of shared/jobs.md, in order: the phone starts the MIDlet, then the intro plays. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void job1StartShowsTheSplashForThreeSecondsThenTheTitle() throws Exception {
        Phone.start();
        Phone.awaitState(GameCanvas.SPLASH_STATE, 3000);
        long splash = System.currentTimeMillis();
        Phone.awaitState(GameCanvas.TITLE_STATE, 5000);
        assertTrue(System.currentTimeMillis() - splash >= 2800);
        // The table was read at start: the store exists, and the empty store gave five named zeros.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(Phone.STORE));
        String name = ((String[]) Phone.field(GameCanvas.class, "names"))[0];
        assertEquals(name + " 0, " + name + " 0, " + name + " 0, " + name + " 0, " + name + " 0",
                Phone.shownTable());
    }

    @Test
    public void job2IntroPlaysItsScenesThenOpensTheMenu() {
        Phone.awaitState(GameCanvas.TITLE_STATE, 6000);
        Phone.key(-11); // End does not start the intro
        assertEquals(GameCanvas.TITLE_STATE, GameCanvas.state);
        Phone.key('7');
        assertEquals(GameCanvas.INTRO_STATE, GameCanvas.state);
        long start = System.currentTimeMillis();
        Phone.awaitState(GameCanvas.MENU_STATE, 26000);
        assertTrue(System.currentTimeMillis() - start >= 23000);
    }
}
