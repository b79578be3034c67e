import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless mode, once per test JVM, and presses its
 * keys with the codes MicroEmulator delivers to GameCanvas.keyPressed.
 */
final class Phone {
    static final int SELECT = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35, ZERO = 48, ONE = 49;
    static final String STORE = "beatdoghigh";

    private Phone() {
    }

    static GameCanvas start() {
        if (GameCanvas.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        }
        await("the canvas", () -> GameCanvas.instance != null, 5000);
        return GameCanvas.instance;
    }

    /** From the title: a key starts the intro and '*' skips it to the main menu. */
    static GameCanvas toMenu() {
        GameCanvas canvas = start();
        awaitState(GameCanvas.TITLE_STATE, 6000);
        key('5');
        assertEquals(GameCanvas.INTRO_STATE, GameCanvas.state);
        key(STAR);
        assertEquals(GameCanvas.MENU_STATE, GameCanvas.state);
        return canvas;
    }

    /** Presses a key, then lets two frames (80 ms each) run. */
    static void key(int code) {
        GameCanvas.instance.keyPressed(code);
        sleep(200);
    }

    static void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited " + millis + " ms for " + what + "; state is " + GameCanvas.state);
            }
            sleep(10);
        }
    }

    static void awaitState(int state, long millis) {
        await("state " + state, () -> GameCanvas.state == state, millis);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field that the game keeps to itself. */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The table the canvas holds, as "name score" entries, best first. */
    static String shownTable() {
        return table((String[]) field(GameCanvas.class, "names"), (int[]) field(GameCanvas.class, "scores"));
    }

    /** The table in the record store, in the same form. */
    static String storedTable() throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        String[] names = new String[5];
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
        }
        return table(names, scores);
    }

    private static String table(String[] names, int[] scores) {
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            table.append(i == 0 ? "" : ", ").append(names[i]).append(' ').append(scores[i]);
        }
        return table.toString();
    }

    /** Writes a table as an earlier run would have saved it: name, score, five times. */
    static void storeTable(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            out.writeUTF((String) entries[i]);
            out.writeInt((Integer) entries[i + 1]);
        }
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }
}
