/*
 * Drives the menus on one shared boot, with the tests run in name order. Each test starts and ends
 * on menu 4, so the next one finds the main menu, and the last one exits. Settings are checked
 * both on screen and after being read back from the record store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, in the order a player meets them; the last one exits the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HudTest {
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIVE = 53, BACK = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
		Phone.waitForMenu(4);
	}

	private static int selected() throws Exception {
		return Phone.getInt("Hud", "selectedIndex");
	}

	/**
	 * From the main menu's first entry, one step down reaches Options, which opens as menu 3.
	 */
	private static void openOptions() throws Exception {
		Phone.press(DOWN);
		Phone.press(FIVE);
		Phone.waitForMenu(3);
	}

	@Test
	public void a_soundIsSavedOnSelectAndAHidePutsBackTheStoredValue() throws Exception {
		openOptions();
		assertEquals(0, Phone.getInt("GameCanvas", "soundEnabled"));
		Phone.press(RIGHT);
		// Hiding and then showing puts the item back to its stored value, which undoes the
		// unselected change.
		Phone.onGame(() -> Phone.call(null, "hideNotify"));
		Phone.onGame(() -> Phone.call(null, "showNotify"));
		assertEquals("Sound: Off", itemText());
		// Keys pressed before the first frame after a show are dropped.
		Phone.frames(2);
		Phone.press(RIGHT);
		assertEquals("Sound: On", itemText());
		Phone.press(FIVE);
		assertEquals(1, Phone.getInt("GameCanvas", "soundEnabled"));
		// A restart reads the settings back from the record store.
		Phone.onGame(() -> {
			Phone.set("GameCanvas", "soundEnabled", 0);
			return Phone.call("GameCanvas", "readWriteRecord", false);
		});
		assertEquals(1, Phone.getInt("GameCanvas", "soundEnabled"));
		// Back leaves a changed but unselected value unsaved.
		Phone.press(RIGHT);
		Phone.press(BACK);
		Phone.waitForMenu(4);
		assertEquals(1, Phone.getInt("GameCanvas", "soundEnabled"));
		openOptions();
		assertEquals("Sound: On", itemText());
	}

	private static String itemText() throws Exception {
		// The first item of menu 3 is the sound toggle. Its private value field picks string 58 or
		// 59, which the asserts read as Off and On.
		Object item = ((Object[]) ((Object[]) Phone.get("Hud", "menus"))[3])[0];
		java.lang.reflect.Field value = item.getClass().getDeclaredField("value");
		value.setAccessible(true);
		return "Sound: " + Phone.call("GameCanvas", "getString", 58 + value.getInt(item));
	}

	@Test
	public void b_resetDataBringsBackAFreshStore() throws Exception {
		// Five cleared stages are stored first, so the reset has something to undo.
		Phone.onGame(() -> {
			Phone.set("Level", "clearedStages", 5);
			return Phone.call("GameCanvas", "readWriteRecord", true);
		});
		// Test a left the cursor on the sound item, so one step down reaches the reset entry.
		Phone.press(DOWN);
		Phone.press(FIVE);
		Phone.waitFor("the reset", () -> Phone.getInt("Level", "clearedStages") == 0);
		assertEquals(0, Phone.getInt("GameCanvas", "soundEnabled"));
		assertEquals("Sound: Off", itemText());
		Phone.press(BACK);
		Phone.waitForMenu(4);
		Phone.press(FIVE);
		Phone.waitForMenu(5);
		// After the reset, the menu that Play opens lists a single entry.
		assertEquals(1, ((Object[]) ((Object[]) Phone.get("Hud", "menus"))[5]).length);
		Phone.press(BACK);
		Phone.waitForMenu(4);
	}

	@Test
	public void c_theBonusEntryShowsAfterTheUnlockCode() throws Exception {
		Phone.press(DOWN);
		assertEquals(2, selected());
		Phone.press(UP);
		// The unlock sequence is typed while the cursor is on Options, and bonusState turns 1 once
		// the sequence is complete.
		for (int key : new int[] { 35, 52, 55, 51 }) {
			Phone.press(key);
		}
		assertEquals(1, Phone.getInt("Hud", "bonusState"));
		Phone.press(DOWN);
		assertEquals(1, selected());
		Phone.press(FIVE);
		Phone.waitForMenu(7);
		assertEquals(9, ((Object[]) ((Object[]) Phone.get("Hud", "menus"))[7]).length);
		Phone.press(BACK);
		Phone.waitForMenu(4);
		Phone.press(FIVE);
		Phone.waitForMenu(5);
		// After the code, the stage menu lists all 24 stages, where it listed one after the reset.
		assertEquals(24, ((Object[]) ((Object[]) Phone.get("Hud", "menus"))[5]).length);
		Phone.press(BACK);
		Phone.waitForMenu(4);
	}

	@Test
	public void d_exitEndsTheMidlet() throws Exception {
		Phone.press(UP);
		assertEquals(4, selected());
		// The keys are sent directly because press would then wait for frames that a stopping game
		// may never draw.
		Phone.call(null, "keyPressed", FIVE);
		Phone.call(null, "keyReleased", FIVE);
		Phone.waitFor("the exit", () -> !(Boolean) Phone.get("GameCanvas", "running"));
		Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}
}
