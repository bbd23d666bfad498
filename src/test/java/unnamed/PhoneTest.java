package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.tt.j2me.main.TTAppMIDlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless phone (RMS in memory) and drives its canvas
 * through the phone's own event queue. Surefire gives each test class a fresh JVM, so a fresh phone.
 */
public abstract class PhoneTest {
    static final int FIVE = Canvas.KEY_NUM5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static TTAppMIDlet midlet;
    static MainMenuCanvas canvas;
    static int up, down, left, right;
    /** The screen that the canvas showed when the MIDlet first became current. */
    static int firstState;

    @BeforeClass
    public static void startPhone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "com.tt.j2me.main.TTAppMIDlet"});
        attach(null);
        firstState = state();
        until("loading", () -> state() == 1);
        until("main menu", () -> state() == 2);
    }

    /** Starts the MIDlet again in the same phone, as a player does after leaving it. */
    static void restart() throws Exception {
        MIDlet old = midlet;
        ((Common) field(Common.class, "instance").get(null)).initMIDlet(true);
        attach(old);
    }

    private static void attach(MIDlet old) {
        until("the MIDlet's canvas", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m instanceof TTAppMIDlet && m != old && Display.getDisplay(m).getCurrent() != null;
        });
        midlet = (TTAppMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (MainMenuCanvas) Display.getDisplay(midlet).getCurrent();
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
    }

    static DisplayAccess phone() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the phone's event queue has handled all that was sent before. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event queue stuck");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void key(int... codes) {
        for (int code : codes) {
            phone().keyPressed(code);
            sync();
        }
    }

    static void release(int code) {
        phone().keyReleased(code);
        sync();
    }

    static void tap(int x, int y) {
        phone().pointerPressed(x, y);
        phone().pointerReleased(x, y);
        sync();
    }

    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.yield();
        }
    }

    static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, int value) {
        try {
            field(o.getClass(), name).setInt(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return ((Byte) get(canvas, "state")).intValue();
    }

    static RaceScreen race() {
        return (RaceScreen) get(canvas, "raceScreen");
    }

    static String record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new String(rs.getRecord(1));
        } finally {
            rs.closeRecordStore();
        }
    }

    /** From the main menu: start, single player, the given race type, then loading to the class screen. */
    static void toClassScreen(int raceType) {
        key(FIVE, FIVE);
        for (int i = 0; i < raceType; i++) key(down);
        key(FIVE);
        until("class screen", () -> race().screenState == 2);
    }

    /** From the main menu to the pre-race screen, with class, car and colour 0. */
    static void toPreRace(int raceType) {
        toClassScreen(raceType);
        key(FIVE, FIVE, FIVE);
    }

    /** Pauses the race, and lets a pass of the game loop that is under way end. */
    static void pause() throws InterruptedException {
        tap(10, 310); // the left soft key's corner
        assertEquals("pause menu", 9, state());
        Thread.sleep(50);
    }

    /** From the pre-race screen: a tap, the countdown, then 5 held until the result. */
    static void raceWithFiveHeld() {
        tap(120, 160);
        RaceScreen race = race();
        until("countdown's end", () -> !race.countdownActive);
        key(FIVE);
        until("result screen", () -> race.screenState == 8);
        release(FIVE);
    }
}
