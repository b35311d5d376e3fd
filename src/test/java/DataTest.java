/*
 * Boots the game with a patched copy of one data file placed ahead of the built classes and
 * captures what the boot prints. It then checks the loaded tables against the data: the image
 * masks against the patched file, the planets and types in the level table, the bonus list and a
 * few single values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class DataTest {
	@Test
	public void theBootLoadsTheDataFilesWithoutErrors() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output is redirected before the boot so the loader's messages reach the log, and the
		// finally restores it even if the boot times out.
		System.setOut(new PrintStream(log, true));
		// The image table with the splash's stage mask given the bit 0x80 as well, in its low byte.
		Path dir = Files.createDirectories(Paths.get("target/table"));
		byte[] table = Files.readAllBytes(Paths.get("target/classes/13"));
		table[3] |= (byte) 0x80;
		Files.write(dir.resolve("13"), table);
		try {
			// The patched folder comes first, so its file is read in place of the one under
			// target/classes.
			Phone.start(dir + File.pathSeparator + "target/classes");
			Phone.waitForMenu(4);
		} finally {
			System.setOut(out);
		}
		String text = log.toString("ISO-8859-1");
		assertFalse(text, text.toLowerCase().contains("error"));
		assertTrue(text.contains("Loading image : 0"));
		assertTrue(text.contains("Loading image : 1"));
		short[] masks = (short[]) Phone.get("GameCanvas", "imageMasks");
		for (int i = 0; i < 54; i++) {
			// Each image has a five-byte record whose bytes 2 and 3 form a big-endian mask.
			// Masking with 0xffff undoes the short's sign extension, and image 0 carries the added
			// 0x80 only if the patched file was the one read.
			assertEquals("image " + i, (table[i * 5 + 2] & 255) << 8 | table[i * 5 + 3] & 255, masks[i] & 0xffff);
		}

		// 24 stages of every level type, on 8 planets, and 9 bonus levels.
		byte[] levels = (byte[]) Phone.get("Level", "levelTable");
		boolean[] types = new boolean[6];
		for (int stage = 0; stage < 24; stage++) {
			// Level records are 28 bytes, with byte 0 the planet and byte 1 the type. Stage 7, for
			// example, gives planet 7 / 3 = 2, so each planet has three stages.
			types[levels[stage * 28 + 1]] = true;
			assertEquals(stage / 3, levels[stage * 28]);
		}
		for (int type = 1; type <= 5; type++) {
			assertTrue("level type " + type, types[type]);
		}
		assertEquals(8, ((short[][]) Phone.get("Level", "planetParams")).length);
		short[] bonus = (short[]) Phone.get("Level", "bonusTable");
		assertEquals(9, bonus.length);
		for (short level : bonus) {
			assertTrue(levels[level * 28 + 1] != 0);
		}
		byte[][] blockTypes = (byte[][]) Phone.get("Level", "blockTypes");
		assertEquals(3, blockTypes[0].length);
		assertEquals(3, ((byte[][]) Phone.get("Level", "planetInfo"))[0][6]);
		assertEquals(6, ((short[][]) Phone.get("Level", "planetParams"))[0][0]);
		assertEquals(41, ((short[]) Phone.get("Hud", "menuOffsets"))[0] + 1);
		assertEquals("Stage", Phone.call("GameCanvas", "getString", 194));
		assertNotNull(((Object[]) Phone.get("Renderer", "instances"))[5]);
		for (Object player : (Object[]) Phone.get("GameCanvas", "players")) {
			assertNotNull(player);
		}
	}
}
