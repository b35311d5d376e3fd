/*
 * Plays stages on one shared boot. Each test loads a level with Phone.playLevel, sets Level's
 * static fields such as the board, the counters and the score on the game thread, and calls
 * launch, drop or finish directly. It then checks the score, how the level ends on the results
 * screen, and the records kept in the save data and read back from the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
		Phone.waitForMenu(4);
	}

	private static int get(String name) throws Exception {
		return Phone.getInt("Level", name);
	}

	/** Empties the board and puts the given columns of block types (bottom first) on it. */
	private static void board(byte[]... columns) throws Exception {
		// Runs on the game thread so that no frame sees a half-cleared board. Every column is
		// zeroed first, and only the given ones are refilled from row 0.
		Phone.onGame(() -> {
			byte[][] board = (byte[][]) Phone.get("Level", "activeBoard");
			for (int c = 0; c < board.length; c++) {
				java.util.Arrays.fill(board[c], (byte) 0);
				if (c < columns.length) {
					System.arraycopy(columns[c], 0, board[c], 0, columns[c].length);
				}
			}
			return null;
		});
	}

	private static byte[] column(int c) throws Exception {
		return ((byte[][]) Phone.get("Level", "activeBoard"))[c];
	}

	private static void waitForEnd() throws Exception {
		Phone.waitFor("the results", () -> get("playState") == 16 && Phone.getInt("Hud", "currentMenu") == 20);
	}

	@Test
	public void aWonStageIsSavedUnlocksTheNextAndItsRecordShowsOnTheNextTry() throws Exception {
		Phone.playLevel(0, 0, 0);
		// One swap at the cursor (column 0, rows 0 and 1) makes a row of three and reaches the goal.
		Phone.set("Level", "launched", get("goal") - 3);
		Phone.set("Level", "cursorColumn", 0);
		// Swapping rows 0 and 1 of column 0 brings its 2 down beside the 2s of columns 1 and 2,
		// which makes the row of three.
		board(new byte[] { 1, 2 }, new byte[] { 2 }, new byte[] { 2 });
		// The total before the win, so the check can show the score was added to it exactly once.
		int total = get("savedTotal");
		Phone.press(53);
		waitForEnd();
		assertTrue((Boolean) Phone.get("Level", "won"));
		int score = get("score");
		assertTrue(score > 0);
		assertEquals(1, get("clearedStages"));
		// What was saved comes back from the record store.
		Phone.onGame(() -> {
			// Clearing the count before the read shows that it came back from the store.
			Phone.set("Level", "clearedStages", 0);
			return Phone.call("GameCanvas", "readWriteRecord", false);
		});
		assertEquals(1, get("clearedStages"));
		assertEquals(score, (int) (Integer) Phone.call("Level", "readSaveValue", get("recordOffset"), 4));
		assertEquals(total + score, get("savedTotal"));
		// Select on the results screen goes on to stage 1.
		Phone.press(53);
		Phone.waitFor("the next stage", () -> get("lastStage") == 1 && Phone.getInt("GameCanvas", "gameState") == 2);
		Phone.playLevel(0, 0, 1);
		// Replaying stage 0 shows the saved score as its record.
		assertEquals(score, Phone.getInt("GameCanvas", "recordValue"));
	}

	@Test
	public void aTimedStageIsLostWhenTheTimeRunsOutAndKeepsABetterRecord() throws Exception {
		Phone.playLevel(1, 0, 1);
		assertEquals(3, get("levelType"));
		int offset = get("recordOffset");
		Phone.onGame(() -> {
			// A record of 500 is written at the stage's offset and the score is set to 40, below
			// it. The clock is set to the time limit in milliseconds, so the time is up.
			Phone.call("GameCanvas", "writeLong", Phone.get("Level", "saveData"), offset, 500L, 4);
			Phone.set("Level", "score", 40);
			Phone.set("Level", "counters", new int[] { get("timeLimit") * 1000, 0, 0, 0 });
			return null;
		});
		waitForEnd();
		assertFalse((Boolean) Phone.get("Level", "won"));
		// The lower score leaves the stored 500 in place.
		assertEquals(500, (int) (Integer) Phone.call("Level", "readSaveValue", offset, 4));
		// A retry plays at once, without the start label.
		Phone.press(53);
		Phone.waitFor("the retry", () -> Phone.getInt("GameCanvas", "gameState") == 2 && get("playState") == 4);
		assertEquals(1, Phone.getInt("GameCanvas", "menuState"));
	}

	@Test
	public void anOverflowSpendsALifeThenLoses() throws Exception {
		Phone.playLevel(2, 0, 1);
		assertEquals(1, get("levelType"));
		// The board's columns fill the panel built for it.
		int width = ((javax.microedition.lcdui.Image) Phone.get("Sprites", "panelImage")).getWidth();
		assertEquals(width, 10 * ((byte[][]) Phone.get("Level", "activeBoard")).length);
		// Eleven blocks alternating 1 and 2 fill the column without three alike, so a drop on
		// column 0 can only overflow.
		byte[] full = { 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1 };
		board(full);
		Phone.onGame(() -> Phone.call("Level", "drop", 0));
		// The first overflow leaves counters[3] at 2 and empties the column. After counters[3] is
		// set to 1, a second overflow loses the stage.
		assertEquals(2, ((int[]) Phone.get("Level", "counters"))[3]);
		assertArrayEquals(new byte[11], column(0));
		Phone.onGame(() -> {
			((int[]) Phone.get("Level", "counters"))[3] = 1;
			return null;
		});
		board(full);
		Phone.onGame(() -> Phone.call("Level", "drop", 0));
		waitForEnd();
		assertFalse((Boolean) Phone.get("Level", "won"));
	}

	@Test
	public void linesOfThreeAlikeLaunchInARowAndInAColumn() throws Exception {
		Phone.playLevel(0, 0, 1);
		// Each launched block scores the planet's value, so a row of three adds 3 * value.
		int value = ((short[]) Phone.get("Level", "planetValues"))[get("planetIndex")];
		// A row of three under a block that then falls; two alike beside them stay.
		board(new byte[] { 1 }, new byte[] { 1, 3 }, new byte[] { 1 }, new byte[] { 2 }, new byte[] { 2 });
		Phone.onGame(() -> Phone.call("Level", "launch"));
		assertEquals(3 * value, get("score"));
		assertArrayEquals(new byte[] { 0, 3, 0, 2, 2 }, new byte[] { column(0)[0], column(1)[0], column(2)[0], column(3)[0], column(4)[0] });
		// Three 2s stacked in column 0 launch, and the 1 above them drops to the bottom. The score
		// reaches 6 * value, and the progress shows 6 launched blocks.
		board(new byte[] { 2, 2, 2, 1 });
		Phone.onGame(() -> Phone.call("Level", "launch"));
		assertEquals(6 * value, get("score"));
		assertEquals(1, column(0)[0]);
		assertEquals(6, Phone.getInt("GameCanvas", "progressShown"));
		// A block entering beside two alike is drawn again rather than launching them.
		board(new byte[] { 1 }, new byte[] { 1 });
		Phone.onGame(() -> Phone.call("Level", "drop", 2));
		assertEquals(6 * value, get("score"));
		// The score is unchanged, and the new block in column 2 is neither empty nor a 1, so no
		// row of three forms.
		assertTrue(column(2)[0] != 0 && column(2)[0] != 1);
	}

	@Test
	public void typeTwoCountsTheGoalDown() throws Exception {
		Phone.playLevel(3, 0, 1);
		assertEquals(2, get("levelType"));
		int goal = get("goal");
		// In type 2 the progress starts at the goal, and a row of three takes 3 off it.
		assertEquals(goal, Phone.getInt("GameCanvas", "progressShown"));
		board(new byte[] { 1 }, new byte[] { 1 }, new byte[] { 1 });
		Phone.onGame(() -> Phone.call("Level", "launch"));
		assertEquals(goal - 3, Phone.getInt("GameCanvas", "progressShown"));
	}

	/** On the pause menu the clock stands still; the key goes back to play and the clock runs. */
	private static void pausedUntil(int key) throws Exception {
		Phone.waitForMenu(14);
		assertTrue((Boolean) Phone.get("Level", "paused"));
		int time = ((int[]) Phone.get("Level", "counters"))[0];
		// An unchanged clock after a 300 ms sleep shows that the paused frames do not advance it.
		Thread.sleep(300);
		assertEquals(time, ((int[]) Phone.get("Level", "counters"))[0]);
		Phone.press(key);
		assertFalse((Boolean) Phone.get("Level", "paused"));
		assertEquals(4, get("playState"));
		Phone.waitFor("the clock", () -> ((int[]) Phone.get("Level", "counters"))[0] > time);
	}

	@Test
	public void hidingOrThePauseKeyPausesAndResumeOrBackGoesOn() throws Exception {
		// The emulator prints what a frame throws: the pause menu's frames throw nothing.
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
		java.io.PrintStream stderr = System.err;
		System.setErr(new java.io.PrintStream(err, true));
		try {
			Phone.playLevel(0, 0, 1);
			// The play state is read in the same game-thread call as hideNotify, so it already
			// shows 20 before any frame runs.
			assertEquals(20, Phone.onGame(() -> {
				Phone.call(null, "hideNotify");
				return get("playState");
			}));
			Phone.onGame(() -> Phone.call(null, "showNotify"));
			// Select resumes play. The -7 key then pauses again, and the same key on the pause
			// menu goes back to play.
			pausedUntil(53);
			Phone.press(-7);
			pausedUntil(-7);
		} finally {
			System.setErr(stderr);
		}
		// No stack frame from Hud may appear in what the emulator printed.
		assertFalse(err.toString(), err.toString().contains("at Hud."));
	}

	@Test
	public void aBonusLevelCountsItsTimeUpAndKeepsTheBestTime() throws Exception {
		Phone.playLevel(0, 2, 0);
		assertEquals(2, (int) (Integer) Phone.call("Level", "getGameMode"));
		assertEquals(19, Phone.getInt("GameCanvas", "hudFlags"));
		// The bonus clock counts up, so passing 200 shows that it runs.
		Phone.waitFor("the clock", () -> ((int[]) Phone.get("Level", "counters"))[0] > 200);
		Phone.onGame(() -> {
			Phone.set("Level", "counters", new int[] { 7500, 0, 0, 0 });
			return Phone.call("Level", "finish", true);
		});
		// Finishing at 7500 ms stores the best time as 7 whole seconds. A later 9000 ms, which is
		// 9, is longer and leaves the 7 in place.
		assertEquals(7, (int) (Integer) Phone.call("Level", "readSaveValue", get("recordOffset"), 4));
		Phone.onGame(() -> {
			Phone.set("Level", "counters", new int[] { 9000, 0, 0, 0 });
			return Phone.call("Level", "finish", true);
		});
		assertEquals(7, (int) (Integer) Phone.call("Level", "readSaveValue", get("recordOffset"), 4));
	}
}
