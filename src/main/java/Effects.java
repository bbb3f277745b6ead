import javax.microedition.lcdui.Graphics;

/**
 * Screen transitions drawn over the scene, one frame per call.
 */
public final class Effects {

    /** Calls made in the running transition. */
    private static int tick = 0;

    /**
     * Draws one frame of a blinds transition over x, y, w, h: the area is cut into bands strips
     * (rows when vertical, columns otherwise) and in each strip a bar of color grows from its
     * start (closing) or shrinks back (!closing). Each step lasts delay calls, and the bars are
     * full after steps steps.
     *
     * @return true while the transition runs; false on the call after the last step, which also
     *         resets it for the next use.
     */
    public static boolean drawTransition(Graphics g, boolean closing, boolean vertical, int bands, int x, int y, int w, int h, int color, int delay, int steps) {
        if (bands <= 0 || delay <= 0 || steps <= 0 || tick >= delay * steps) {
            tick = 0;
            return false;
        }
        int step = tick / delay + 1;
        tick++;
        g.setColor(color);
        int strip = (vertical ? h : w) / bands;
        int bar = strip * step / steps;
        if (!closing) {
            bar = strip - bar;
        }
        for (int i = 0; i < bands; i++) {
            if (vertical) {
                g.fillRect(x, y + i * strip, w, bar);
            } else {
                g.fillRect(x + i * strip, y, bar, h);
            }
        }
        return true;
    }
}
