import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash sequence of GameCanvas state 0, one frame per draw call: the two company logos,
 * the sound prompt (held until the caller clears waiting), then the title picture.
 */
public final class Backdrop {

    /** Frames of the company logos, 0..20; it stays at 20 from the sound prompt on. */
    public static int loadStep = 0;
    /** Set when the sound prompt appears; the caller clears it once the player has answered. */
    public static boolean waiting = false;
    /** Frames of the title picture shown after the prompt. */
    public static int frameCount = 0;

    /**
     * Draws the current frame on a w x h screen. Any image may be null.
     *
     * @param soundPrompt /Mobile/soundY.png, the "sound on?" prompt
     * @param logo2 /Mobile/logo2.png, drawn under the title
     * @param logoMenu /Mobile/logoMenu.png, drawn at the bottom of the title picture
     * @param bg /Mobile/bg.png, the title background
     * @param logo0 /Mobile/logo0.png, the title, sliding down from the top
     * @param logo1 /Mobile/logo1.png, the subtitle, sliding up from the bottom
     * @param logo51 /Mobile/logo51.png, second frame of the title glow
     * @param logo52 /Mobile/logo52.png, third frame of the title glow
     * @param logo50 /Mobile/logo50.png, first frame of the title glow
     * @param splogo /Mobile/splogo.png, the second company logo
     * @param cplogo /Mobile/cplogo.png, the first company logo
     */
    public static void draw(Graphics g, Image soundPrompt, Image logo2, Image logoMenu, Image bg, Image logo0, Image logo1, Image logo51, Image logo52, Image logo50, Image splogo, Image cplogo, int w, int h) {
        g.setClip(0, 0, w, h);
        if (loadStep < 20) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            drawCentred(g, loadStep < 10 ? cplogo : splogo, w / 2, h / 2);
            loadStep++;
            if (loadStep == 20) {
                waiting = true;
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (waiting) {
            drawCentred(g, soundPrompt, w / 2, h / 2);
            return;
        }
        drawCentred(g, bg, w / 2, h / 2);
        // The title slides 4 px per frame from above to a third of the screen, the subtitle from below.
        int slide = Math.min(frameCount * 4, h / 3);
        drawCentred(g, logo0, w / 2, slide);
        drawCentred(g, logo1, w / 2, h - slide);
        Image[] glow = {logo50, logo51, logo52};
        drawCentred(g, glow[frameCount / 4 % 3], w / 2, h / 3);
        drawCentred(g, logo2, w / 2, h / 2);
        if (logoMenu != null) {
            g.drawImage(logoMenu, w / 2, h, Graphics.BOTTOM | Graphics.HCENTER);
        }
        frameCount++;
    }

    private static void drawCentred(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
