import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by every screen: random numbers, line wrapping, the .say text files,
 * image loading, and the small drawing helpers (clip reset, two-colour text, mirrored images,
 * image regions, digit-strip numbers, panels and buttons). The screen is a fixed 240x320.
 *
 * .say files (/say/<n>.say, /say/story<n>.say): UTF-8 text, one entry per line, entry 0 on the
 * first line. A line ends at "\n" ("\r\n" also works). Inside an entry the two characters '\'
 * 'n' stand for a line break, which wrapText then honours. A missing file or entry reads as "".
 *
 * Digit strips (the images given to drawNumber): one row of 13 cells of equal width holding the
 * glyphs "0123456789+-/" in that order, so a cell is image width / 13 wide and as high as the
 * image. Characters without a glyph are skipped.
 *
 * Colours are 0xRRGGBB; -1 means the layer is not drawn. Anchors are Graphics anchors, 0 being
 * TOP|LEFT.
 */
public final class RandomUtil
{
	private static final Random random = new Random();
	
	private static final String DIGITS = "0123456789+-/";
	
	private RandomUtil() {
	}
	
	/**
	 * A uniform random integer from lo to hi, both included. hi not above lo gives lo.
	 */
	public static int between(final int lo, final int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + random.nextInt(hi - lo + 1);
	}
	
	/**
	 * True with probability p out of n; for example chance(50, 100) is a coin toss.
	 */
	public static boolean chance(final int p, final int n) {
		return random.nextInt(n) < p;
	}
	
	/**
	 * Splits text into lines no wider than width pixels in GameCanvas.font. A '\n' always ends
	 * a line. The result has at least one line.
	 */
	public static String[] wrapText(final String text, final int width) {
		Font font = GameCanvas.font;
		if (font == null) {
			font = Font.getDefaultFont();
		}
		final Vector lines = new Vector();
		final StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				continue;
			}
			final int w = font.charWidth(c);
			// A character that does not fit starts the next line; a line holds at least one
			// character even when that one is wider than width.
			if (lineWidth + w > width && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += w;
		}
		lines.addElement(line.toString());
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	/**
	 * Entry index of a .say file (format at the top of this class).
	 */
	public static String readText(final String path, final int index) {
		final InputStream in = RandomUtil.class.getResourceAsStream(path);
		if (in == null) {
			return "";
		}
		String all;
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[512];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			all = new String(bytes.toByteArray(), "UTF-8");
		}
		catch (IOException e) {
			return "";
		}
		finally {
			try {
				in.close();
			}
			catch (IOException e) {
			}
		}
		int start = 0;
		if (all.length() > 0 && all.charAt(0) == '\uFEFF') {
			start = 1;
		}
		for (int entry = 0; start <= all.length(); ++entry) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			if (entry == index) {
				String s = all.substring(start, end);
				if (s.endsWith("\r")) {
					s = s.substring(0, s.length() - 1);
				}
				final StringBuffer text = new StringBuffer();
				for (int i = 0; i < s.length(); ++i) {
					if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
						text.append('\n');
						++i;
					}
					else {
						text.append(s.charAt(i));
					}
				}
				return text.toString();
			}
			start = end + 1;
		}
		return "";
	}
	
	/**
	 * The image at path, or null when it cannot be read.
	 */
	public static Image loadImage(final String path) {
		try {
			return Image.createImage(path);
		}
		catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Restores the full-screen clip after clipped drawing.
	 */
	public static void resetClip(final Graphics g) {
		g.setClip(0, 0, 240, 320);
	}
	
	/**
	 * Text with a shadow: the edge colour one pixel down and right, then the fill on top.
	 */
	public static void drawText(final Graphics g, final String s, final int x, final int y, final int fill, final int edge, final int anchor) {
		final int color = g.getColor();
		g.setFont(GameCanvas.font);
		if (edge != -1) {
			g.setColor(edge);
			g.drawString(s, x + 1, y + 1, anchor);
		}
		if (fill != -1) {
			g.setColor(fill);
			g.drawString(s, x, y, anchor);
		}
		g.setColor(color);
	}
	
	/**
	 * Outlined text: the edge colour at the four neighbouring pixels, then the fill on top.
	 */
	public static void drawOutlinedText(final Graphics g, final String s, final int x, final int y, final int fill, final int edge, final int anchor) {
		final int color = g.getColor();
		g.setFont(GameCanvas.font);
		if (edge != -1) {
			g.setColor(edge);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		if (fill != -1) {
			g.setColor(fill);
			g.drawString(s, x, y, anchor);
		}
		g.setColor(color);
	}
	
	/**
	 * Draws the whole image with its top-left corner at (x, y): mode 1 mirrors it vertically,
	 * 2 horizontally and 3 both ways; any other mode draws it as it is.
	 */
	public static void drawFlipped(final Graphics g, final Image img, final byte mode, final int x, final int y) {
		// Modes 1, 2 and 3 are the values of Sprite.TRANS_MIRROR_ROT180, TRANS_MIRROR and
		// TRANS_ROT180 in javax.microedition.lcdui.game, the transforms that mirror y, x and both.
		int transform = 0;
		if (mode >= 1 && mode <= 3) {
			transform = mode;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws the w x h region of img whose top-left is (sx, sy) at (x, y) by anchor. An empty
	 * region (w or h not above 0) draws nothing.
	 */
	public static void drawRegion(final Graphics g, final Image img, final int x, final int y, final int sx, final int sy, final int w, final int h, int anchor) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
	}
	
	/**
	 * Draws s with the glyphs of a digit strip (layout at the top of this class), placed by
	 * anchor as a whole.
	 */
	public static void drawNumber(final Graphics g, final String s, final Image digits, int x, int y, final int anchor) {
		final int cellW = digits.getWidth() / DIGITS.length();
		final int cellH = digits.getHeight();
		int width = 0;
		for (int i = 0; i < s.length(); ++i) {
			if (DIGITS.indexOf(s.charAt(i)) >= 0) {
				width += cellW;
			}
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		else if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= cellH;
		}
		else if ((anchor & Graphics.VCENTER) != 0) {
			y -= cellH / 2;
		}
		for (int i = 0; i < s.length(); ++i) {
			final int k = DIGITS.indexOf(s.charAt(i));
			if (k >= 0) {
				g.drawRegion(digits, k * cellW, 0, cellW, cellH, 0, x, y, Graphics.TOP | Graphics.LEFT);
				x += cellW;
			}
		}
	}
	
	/**
	 * A panel: the rectangle filled with color inside a one-pixel black frame.
	 */
	public static void fillPanel(final Graphics g, final int color, final int x, final int y, final int w, final int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
	}
	
	/**
	 * A one-pixel black frame around a panel drawn before.
	 */
	public static void drawPanelBorder(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
	}
	
	/**
	 * A raised button: filled with fill, its top and left edges in topLeft, its bottom and
	 * right edges in bottomRight, and a highlight line one pixel inside in inner.
	 */
	public static void drawButton(final Graphics g, final int x, final int y, final int w, final int h, final int fill, final int topLeft, final int inner, final int bottomRight) {
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(inner);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(topLeft);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(bottomRight);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}
}
