import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A playing field laid out around its background's frame. The game session (FixedMath) runs it:
 * it advances tick, calls update, paints render and then the bursts, and takes the notify calls.
 */
public abstract class BaseScene {

    // How long a hit burst shows, in ms.
    public static final int BURST_TIME = 300;
    // One burst per target is enough, as a level has at most six.
    private static final int BURSTS = 6;
    private static final Random random = new Random();

    public Sprite background;
    public Sprite[] sprites;
    public int width;
    public int height;
    public int originX;
    public int originY;
    public int level;
    public int tick;
    // Screen point and remaining time of each burst; a burst is shown while its time is above 0.
    public int[] burstX = new int[BURSTS];
    public int[] burstY = new int[BURSTS];
    public int[] burstTime = new int[BURSTS];
    // The session that notify reports to; set by the session when it builds the scene.
    public FixedMath game;

    public final void layout(int x, int y) {
        this.originX = x;
        this.originY = y;
        int[] frames = this.background.getFrameData();
        this.width = frames[this.background.frameOffset + 2];
        this.height = frames[this.background.frameOffset + 3];
    }

    public final int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    public final void burst(int x, int y) {
        // Takes a free slot, or else the burst closest to its end.
        int slot = 0;
        for (int i = 1; i < BURSTS; i++) {
            if (this.burstTime[i] < this.burstTime[slot]) {
                slot = i;
            }
        }
        this.burstX[slot] = x;
        this.burstY[slot] = y;
        this.burstTime[slot] = BURST_TIME;
    }

    public final void notify(int key, int type) {
        this.game.handleKey(key, type);
    }

    public final int getMusicId() {
        return 65551;
    }

    public abstract void update(int dt);

    public abstract void render(Graphics graphics);

    public abstract void reset();

    public abstract int handleInput(int key);

    public abstract boolean isActive(int mode);
}
