import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text in the phone's own font, and sprite modules and frames cut from GameCanvas.images. Each
 * instance is one sprite sheet described in GameCanvas.bigData.
 */
public final class Renderer {
	public static Graphics graphics;
	public static Renderer instances[];
	public static int lineSpacing = 11;
	public static int charSpacing;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** 0 left, 1 centred on x, 2 ending at x. */
	private static int align;
	private static int color = 0xffffff;

	private int image;
	private byte modules[];
	private byte frames[][];

	/**
	 * Reads the 24 sheets from bigData: per sheet the image index (255 none), the module count and
	 * x, y, w, h a module, then the frame count and per frame a part count and module, dx, dy a
	 * part.
	 */
	public static void loadAll() {
		byte data[] = GameCanvas.bigData;
		int pos = 0;
		for (int i = 0; i < instances.length; i++) {
			Renderer r = new Renderer();
			r.image = data[pos++] & 0xff;
			r.modules = new byte[(data[pos++] & 0xff) * 4];
			System.arraycopy(data, pos, r.modules, 0, r.modules.length);
			pos += r.modules.length;
			r.frames = new byte[data[pos++] & 0xff][];
			for (int f = 0; f < r.frames.length; f++) {
				r.frames[f] = new byte[(data[pos++] & 0xff) * 3];
				System.arraycopy(data, pos, r.frames[f], 0, r.frames[f].length);
				pos += r.frames[f].length;
			}
			instances[i] = r;
		}
	}

	/**
	 * 0x2000 large font, else small; 0x200 centred on x, with 0x4 as well ending at x, else left;
	 * 0x1 one pixel between characters. The colour goes back to white.
	 */
	public static void setStyle(int flags) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, (flags & 0x2000) != 0 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
		align = (flags & 0x200) == 0 ? 0 : (flags & 0x4) == 0 ? 1 : 2;
		charSpacing = flags & 1;
		color = 0xffffff;
	}

	public static void setColor(int rgb) {
		color = rgb;
	}

	public static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public static int textWidth(byte data[], int start, int end) {
		return width(toString(data, start, end));
	}

	private static int width(String text) {
		if (charSpacing == 0) {
			return font.stringWidth(text);
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += font.charWidth(text.charAt(i)) + charSpacing;
		}
		return width;
	}

	/** The bytes as Latin-1 characters; zero bytes are left out. */
	private static String toString(byte data[], int start, int end) {
		StringBuffer text = new StringBuffer(end - start);
		for (int i = start; i < end; i++) {
			if (data[i] != 0) {
				text.append((char) (data[i] & 0xff));
			}
		}
		return text.toString();
	}

	/**
	 * Draws string index of the string table, or all of data for index -1 (zero bytes draw
	 * nothing), with its top at y. Returns the width drawn in the low 16 bits.
	 */
	public static int drawText(byte data[], int index, int x, int y) {
		int start = 0;
		int end = data.length;
		if (index >= 0) {
			start = GameCanvas.stringOffsets[index];
			end = GameCanvas.stringOffsets[index + 1];
		}
		return drawLine(data, start, end, x, y);
	}

	/** Draws string index line by line, '^' starting a new line lineSpacing lower. */
	public static void drawWrappedText(byte data[], int index, int x, int y) {
		int start = GameCanvas.stringOffsets[index];
		int end = GameCanvas.stringOffsets[index + 1];
		for (int i = start; i <= end; i++) {
			if (i == end || data[i] == '^') {
				drawLine(data, start, i, x, y);
				start = i + 1;
				y += lineSpacing;
			}
		}
	}

	private static int drawLine(byte data[], int start, int end, int x, int y) {
		String text = toString(data, start, end);
		int width = width(text);
		x -= align == 1 ? width >> 1 : align == 2 ? width : 0;
		// Text is not cut to the clip left by the caller's fills: the title bar draws its label
		// right after clipping to its bottom bar.
		graphics.setClip(0, 0, 128, 127);
		graphics.setColor(color);
		graphics.setFont(font);
		// The boxes of the characters start a quarter of the font's height up, so capitals' tops sit at y.
		y -= font.getHeight() >> 2;
		if (charSpacing == 0) {
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int i = 0; i < text.length(); i++) {
				graphics.drawChar(text.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
				x += font.charWidth(text.charAt(i)) + charSpacing;
			}
		}
		return width & 0xffff;
	}

	/** Draws module m with its top left at x, y, within the current clip. */
	public void drawModule(int m, int x, int y) {
		Image img = GameCanvas.images[image];
		int w = modules[m * 4 + 2] & 0xff;
		int h = modules[m * 4 + 3] & 0xff;
		if (img != null && w > 0 && h > 0) {
			graphics.drawRegion(img, modules[m * 4] & 0xff, modules[m * 4 + 1] & 0xff, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawFrame(int f, int x, int y) {
		byte parts[] = frames[f];
		for (int i = 0; i < parts.length; i += 3) {
			drawModule(parts[i] & 0xff, x + parts[i + 1], y + parts[i + 2]);
		}
	}
}
