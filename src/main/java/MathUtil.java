/**
 * Fixed-point trigonometry. Angles are in 256ths of a turn and results carry 12 fraction bits, so
 * 4096 is 1. Screen y grows downwards, so angle 192 points up the screen.
 */
public final class MathUtil {

    public static int sin(int a) {
        return (int) Math.floor(Math.sin((a & 255) * Math.PI / 128) * 4096 + 0.5);
    }

    public static int cos(int a) {
        return sin(a + 64);
    }

    /**
     * CLDC 1.1 has no Math.atan, so this picks the angle whose direction lies closest to (x, y):
     * the one with the largest dot product.
     */
    public static int atan2(int y, int x) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long dot = (long) x * cos(a) + (long) y * sin(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }
}
