/*
 * Checks text drawing and the effect pool on one shared boot. Text is drawn offscreen, and its lit
 * pixels are compared with the measured width and with the style's anchor. One effect is then
 * stepped until its pool slot comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RendererTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
		Phone.waitForMenu(4);
	}

	/** Draws string 10 at x 64 in the given style on a black image; returns {width, left, right} of what was drawn. */
	private static int[] draw(int style) throws Exception {
		// Renderer draws through its static graphics field, so the field is pointed at a black 128
		// by 20 image and restored afterwards, all on the game thread.
		return (int[]) Phone.onGame(() -> {
			Image image = Image.createImage(128, 20);
			Graphics g = image.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 128, 20);
			Object screen = Phone.get("Renderer", "graphics");
			Phone.set("Renderer", "graphics", g);
			Phone.call("Renderer", "setStyle", style);
			byte[] strings = (byte[]) Phone.get("GameCanvas", "stringData");
			// The low 16 bits of drawText's result hold the width, which must equal textWidth over
			// string 10's bytes, from offsets[10] to offsets[11].
			int width = (Integer) Phone.call("Renderer", "drawText", strings, 10, 64, 2) & 0xffff;
			short[] offsets = (short[]) Phone.get("GameCanvas", "stringOffsets");
			assertEquals(width, Phone.call("Renderer", "textWidth", strings, (int) offsets[10], (int) offsets[11]));
			Phone.set("Renderer", "graphics", screen);
			int[] rgb = new int[128 * 20];
			image.getRGB(rgb, 0, 128, 0, 0, 128, 20);
			int left = 128, right = -1;
			for (int i = 0; i < rgb.length; i++) {
				if ((rgb[i] & 0xffffff) != 0) {
					left = Math.min(left, i % 128);
					right = Math.max(right, i % 128);
				}
			}
			return new int[] { width, left, right };
		});
	}

	@Test
	public void textIsMeasuredAsDrawnAndPlacedByItsStyle() throws Exception {
		// Style 0x100 starts the text at 64, 0x200 centres it there and 0x304 ends it there, each
		// to within a pixel or two.
		int[] left = draw(0x100);
		assertTrue(left[0] > 10);
		assertTrue(Math.abs(left[1] - 64) <= 1);
		assertTrue(Math.abs(left[2] - (64 + left[0])) <= 2);
		int[] centred = draw(0x200);
		assertTrue(Math.abs((centred[1] + centred[2]) / 2 - 64) <= 2);
		int[] ending = draw(0x304);
		assertTrue(Math.abs(ending[2] - 64) <= 2);
	}

	@Test
	public void anEffectTakesAPoolSlotAndGivesItBackWhenItEnds() throws Exception {
		int pool = Phone.getInt("Sprite", "pool");
		Phone.onGame(() -> Phone.call("Sprite", "addEffect", 5, 3, 10, 10, 1, 1));
		assertEquals(1, Phone.call("GameCanvas", "getPoolSize", pool));
		byte[] lengths = (byte[]) Phone.get("Sprite", "animLengths");
		// The effect keeps its slot for lengths[3] - 1 updates and frees it on the next one. With
		// a length of 4, three updates keep the slot and the fourth empties the pool.
		for (int step = 1; step < lengths[3]; step++) {
			Phone.onGame(() -> Phone.call("Sprite", "updateEffects"));
			assertEquals(1, Phone.call("GameCanvas", "getPoolSize", pool));
		}
		Phone.onGame(() -> Phone.call("Sprite", "updateEffects"));
		assertEquals(0, Phone.call("GameCanvas", "getPoolSize", pool));
	}
}
