import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/** The game started once in MicroEmulator, in this JVM, and worked like a user: keys and waits. */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static synchronized void start() {
        if (GameApp.getInstance() == null) {
            System.setProperty("sms.outbox", "target/sms-outbox.txt");
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                        "game.jad", "--impl", "SmsCenter", "GameApp"});
                }
            }).start();
            waitFor(8);
        }
    }

    /** Each key is pressed and released; once the loop has taken it, it gets frames to act. */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            AppEngine.canvas.keyPressed(keys[i]);
            AppEngine.canvas.keyReleased(keys[i]);
            while (!AppEngine.input.isEmpty()) {
                sleep(5);
            }
            sleep(80);
        }
    }

    /** Moves down to the n-th selectable item from the first and chooses it. */
    static void choose(int n) {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitFor(int screen) {
        for (int t = 0; t < 200 && AppEngine.current != screen; t++) {
            sleep(50);
        }
        assertEquals(screen, AppEngine.current);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
