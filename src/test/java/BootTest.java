import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootReachesTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitForMenu(4);
		assertEquals(1, Phone.getInt("GameCanvas", "gameState"));
	}
}
