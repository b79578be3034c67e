/*
 * MIDlet entry point holding itself and one GameCanvas in static fields; startApp creates the
 * canvas only once, so resuming after a pause reuses it.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public static GameCanvas game;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new GameCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance = null;
        game     = null;
    }
}
