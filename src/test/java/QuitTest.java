import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10 of shared/jobs.md: it ends the MIDlet, so it runs in a JVM of its own. */
public class QuitTest {

    @Test
    public void quitFromTheLastMenuItemDestroysTheMIDlet() {
        GameCanvas canvas = Phone.toMenu();
        Phone.key(Phone.UP); // from the first item the cursor wraps to the last, quit
        assertEquals(5, Phone.field(canvas, "menuCursor"));
        Phone.key(Phone.SELECT);
        Phone.await("the MIDlet to be destroyed", () -> GameMIDlet.instance == null, 3000);
    }
}
