/*
 * Boots the game in the headless emulator and walks the main menu down to About. It checks that
 * the select command opens About and that its Back command returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class BootTest {
	/**
	 * Hands the named GameCanvas command to the canvas's commandAction, as a soft-key press would,
	 * instead of sending a key code.
	 */
	private static void softKey(String command) throws Exception {
		Command c = (Command) Phone.get("GameCanvas", command);
		Phone.call(null, "commandAction", c, (Displayable) Phone.canvas());
	}

	@Test
	public void bootReachesTheMainMenuAndTheSoftKeysAct() throws Exception {
		Phone.start();
		Phone.waitForMenu(4);
		assertEquals(1, Phone.getInt("GameCanvas", "gameState"));

		// Play, Options, About, Exit: About is two down.
		Phone.press(-2);
		Phone.press(-2);
		assertEquals("Select", ((Command) Phone.get("GameCanvas", "okCommand")).getLabel());
		softKey("okCommand");
		Phone.waitForMenu(6);
		String about = (String) Phone.call("GameCanvas", "getString", 36);
		assertTrue(about, about.contains("Version 1.0.0"));
		Command back = (Command) Phone.get("GameCanvas", "screenCommand");
		assertEquals(Command.SCREEN, back.getCommandType());
		assertEquals("Back", back.getLabel());
		softKey("screenCommand");
		Phone.waitForMenu(4);
	}
}
