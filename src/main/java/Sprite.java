import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one horizontal image strip. The frame data is the resource id followed by one
 * record {x, y, w, h} per frame; frameOffset points at the current frame's record.
 */
public final class Sprite {

    // Each frame shows this long before update moves on.
    private static final int FRAME_TIME = 100;
    // Frame counts from pack.txt, by resource id; read on first use.
    private static Hashtable frameCounts;

    public int frameOffset = 1;
    private int[] frames;
    private Image image;
    private boolean loop;
    private int frame;
    private int elapsed;

    public Sprite(int[] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
        this.image = AppEngine.getImage(frames[0]);
    }

    public static int[] load(int id) {
        Image strip = AppEngine.getImage(id);
        int count = getCount(id);
        int width = strip.getWidth() / count;
        int[] data = new int[1 + 4 * count];
        data[0] = id;
        for (int i = 0; i < count; i++) {
            data[1 + 4 * i] = i * width;
            data[3 + 4 * i] = width;
            data[4 + 4 * i] = strip.getHeight();
        }
        return data;
    }

    /** The given frame of resource id as an image of its own, each pixel scale times as large. */
    public static Image loadImage(int id, int frame, int scale) {
        int[] data = load(id);
        int at = 1 + 4 * frame;
        int w = data[at + 2];
        int h = data[at + 3];
        int[] src = new int[w * h];
        AppEngine.getImage(id).getRGB(src, 0, w, data[at], data[at + 1], w, h);
        int[] dst = new int[w * h * scale * scale];
        for (int i = 0; i < dst.length; i++) {
            dst[i] = src[i / (w * scale) / scale * w + i % (w * scale) / scale];
        }
        return Image.createRGBImage(dst, w * scale, h * scale, true);
    }

    private static int getCount(int id) {
        if (frameCounts == null) {
            frameCounts = new Hashtable();
            String[] lines = DCPack.readLines("/res/pack.txt");
            for (int i = 0; i < lines.length; i++) {
                int space = lines[i].indexOf(' ');
                if (space > 0) {
                    frameCounts.put(lines[i].substring(0, space),
                            Integer.valueOf(lines[i].substring(space + 1).trim()));
                }
            }
        }
        Integer count = (Integer) frameCounts.get("" + id);
        return count == null ? 1 : count.intValue();
    }

    public final void setFrame(int frame) {
        this.frame = Math.max(0, Math.min(frame, getFrameCount() - 1));
        this.frameOffset = 1 + 4 * this.frame;
        this.elapsed = 0;
    }

    public final int getFrameCount() {
        return (this.frames.length - 1) / 4;
    }

    public final int[] getFrameData() {
        return this.frames;
    }

    /** The current frame's height. */
    public final int getOffset() {
        return this.frames[this.frameOffset + 3];
    }

    public final void update(int dt) {
        this.elapsed += dt;
        while (this.elapsed >= FRAME_TIME) {
            this.elapsed -= FRAME_TIME;
            if (this.frame + 1 < getFrameCount()) {
                this.frame++;
            } else if (this.loop) {
                this.frame = 0;
            }
        }
        this.frameOffset = 1 + 4 * this.frame;
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.image != null) {
            int at = this.frameOffset;
            g.drawRegion(this.image, this.frames[at], this.frames[at + 1], this.frames[at + 2],
                    this.frames[at + 3], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void release() {
        this.image = null;
    }
}
