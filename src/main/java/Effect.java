import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from a .sprite file and a .png strip.
 *
 * <p>The .png holds equal cells of frameWidth x frameHeight pixels, numbered from 0 left to right,
 * then row by row. The .sprite file is plain text (ASCII):
 *
 * <pre>
 * # a '#' starts a comment; blank lines are skipped
 * 32 48 16 24        frameWidth frameHeight anchorX anchorY
 * 0 0 1 1            action 0: the cells shown, one per update() tick
 * 2 3                action 1
 * ...                one line per action, numbered from 0
 * </pre>
 *
 * The first non-comment line gives the cell size and the anchor, the point of the cell that is
 * placed on the x, y passed to draw. Every further line is one action: the list of cell numbers
 * it shows, in order. An action loops; it counts as finished once its last cell has been shown.
 * A cell the image does not contain is skipped when drawing.
 *
 * <p>A missing or unreadable image leaves the effect invisible but still animating, and a missing
 * .sprite file gives an effect with no actions, which is finished at once.
 */
public final class Effect {

    /** Cell size in the strip. */
    int frameWidth;
    int frameHeight;
    /** Point of a cell that lands on the drawing position. */
    int anchorX;
    int anchorY;
    /** actions[a] lists the cells action a shows. */
    int[][] actions = new int[0][];
    /** The strip; null when it could not be loaded. */
    Image image;

    /** The action playing now. */
    public int action;
    /** Index into actions[action] of the cell shown now. */
    private int frame;
    /** True once the current action has shown its last cell. */
    public boolean finished;

    public Effect(String spritePath, String pngPath) {
        load(spritePath);
        try {
            image = Image.createImage(pngPath);
        } catch (Throwable e) {
            image = null;
        }
        finished = frameCount(0) == 0;
    }

    /**
     * Starts action a at its first cell. Asking again for the action that is still playing
     * changes nothing, so callers may call this on every frame.
     */
    public void setAction(int a) {
        if (a == action && !finished) {
            return;
        }
        action = a;
        frame = 0;
        finished = frameCount(a) == 0;
    }

    /** Shows cell number f of the current action's list. */
    public void setFrame(int f) {
        int n = frameCount(action);
        if (f >= 0 && f < n) {
            frame = f;
        }
    }

    /** Moves to the next cell. After the last one the action is finished and starts over. */
    public void update() {
        if (frame + 1 < frameCount(action)) {
            frame++;
        } else {
            finished = true;
            frame = 0;
        }
    }

    /** Draws the current cell with its anchor at x, y. */
    public void draw(Graphics g, int x, int y) {
        drawFrame(g, action, frame, x, y);
    }

    /** Height of the figure above its anchor. */
    public int getHeight() {
        return anchorY;
    }

    /** Number of cells action a shows; 0 for an action the file does not define. */
    int frameCount(int a) {
        if (a < 0 || a >= actions.length) {
            return 0;
        }
        return actions[a].length;
    }

    /** Draws entry f of action a's cell list with the anchor at x, y. */
    void drawFrame(Graphics g, int a, int f, int x, int y) {
        if (f < 0 || f >= frameCount(a)) {
            return;
        }
        drawCell(g, actions[a][f], x, y);
    }

    /** Draws cell number cell of the strip with the anchor at x, y. */
    void drawCell(Graphics g, int cell, int x, int y) {
        if (image == null || frameWidth <= 0 || frameHeight <= 0 || cell < 0) {
            return;
        }
        int columns = image.getWidth() / frameWidth;
        if (columns <= 0) {
            return;
        }
        int sx = cell % columns * frameWidth;
        int sy = cell / columns * frameHeight;
        if (sy + frameHeight > image.getHeight()) {
            return;
        }
        g.drawRegion(image, sx, sy, frameWidth, frameHeight, 0, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
    }

    /** Reads the .sprite file; leaves no actions if it is missing or malformed. */
    private void load(String path) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(path);
            if (in == null) {
                return;
            }
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            int[][] lines = parseLines(text.toString());
            if (lines.length == 0 || lines[0].length < 4) {
                return;
            }
            frameWidth = lines[0][0];
            frameHeight = lines[0][1];
            anchorX = lines[0][2];
            anchorY = lines[0][3];
            actions = new int[lines.length - 1][];
            for (int i = 1; i < lines.length; i++) {
                actions[i - 1] = lines[i];
            }
        } catch (Exception e) {
            actions = new int[0][];
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Splits the text into lines of integers, dropping comments and lines without numbers. */
    private static int[][] parseLines(String text) {
        Vector rows = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            int[] row = parseInts(line);
            if (row.length > 0) {
                rows.addElement(row);
            }
            start = end + 1;
        }
        int[][] result = new int[rows.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = (int[]) rows.elementAt(i);
        }
        return result;
    }

    /** The whitespace-separated integers of one line. */
    private static int[] parseInts(String line) {
        int[] values = new int[line.length()];
        int count = 0;
        int i = 0;
        while (i < line.length()) {
            char ch = line.charAt(i);
            if (ch == '-' || (ch >= '0' && ch <= '9')) {
                int j = i + 1;
                while (j < line.length() && line.charAt(j) >= '0' && line.charAt(j) <= '9') {
                    j++;
                }
                values[count++] = Integer.parseInt(line.substring(i, j));
                i = j;
            } else {
                i++;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }
}
