/*
 * Runs every screen apart from the board, one frame at a time. openMenu fills menus from the
 * menuOffsets, menuSizes and menuLayout tables. setScreen makes a menu current and fills
 * itemValues. update clears the screen, then either takes a loading step, times the splash, or
 * reads keys and draws. select and back move between screens or call setLoadState, which sets
 * GameCanvas.gameState to 3 so that later frames go through load. State is shared through statics
 * of GameCanvas and Level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens that are not the board: splash, loading bar, menus, about. Each instance is a menu
 * item. Menus: 0 splash, 3 options, 4 main, 5 stages, 6 about, 7 bonus levels, 14 pause,
 * 15 options in a level, 20 results.
 */
public final class Hud {
	/** The /22 menu (menuOffsets, menuSizes, menuLayout) each menu slot shows; -1 none. */
	private static final byte KINDS[] = {
		-1, -1, -1, 1, 0, 4, -1, 5, -1, -1, -1, -1, -1, -1, 2, 1, -1, -1, -1, -1, 3
	};
	public static int language;
	public static int inputMode;
	/**
	 * Item 1 of the main menu can be chosen and is drawn only while this is 1.
	 */
	public static int bonusState;
	public static boolean extraUnlocked;
	/**
	 * Indexed by menu number; menus of kind -1 get an empty array from openMenu.
	 */
	public static Hud menus[][] = new Hud[21][];
	public static int currentMenu = -1;
	public static int selectedIndex;
	/** Low, high and stored value of each item of the current menu. */
	public static int itemValues[];
	public static short menuOffsets[];
	public static short menuSizes[];
	public static short menuLayout[];
	public static boolean needsReload;
	public static int pauseFrame;
	/**
	 * Only mode 2 draws the progress bar in load.
	 */
	private static int loadingMode;
	/**
	 * Frames since the last setScreen; the splash counts them.
	 */
	private static int screenFrames;

	/**
	 * Index into the string table read by GameCanvas.getString.
	 */
	private final int label;
	private int value;

	private Hud(int label, int value) {
		this.label = label;
		this.value = value;
	}

	public void setValue(int v) {
		value = v;
	}

	/**
	 * Builds menus from to to-1. A kind-0 menu of 3 items gets labels menuOffsets[0], +1, +2, each
	 * with value 0; a list kind gets the same label 3 times with values 0, 1, 2.
	 */
	public static void openMenu(int from, int to) {
		for (int i = from; i < to; i++) {
			int k = KINDS[i];
			int n = k < 0 ? 0 : menuSizes[k];
			menus[i] = new Hud[n];
			for (int j = 0; j < n; j++) {
				// Lists (kinds 4 and 5) repeat one label with the item's number.
				menus[i][j] = k >= 4 ? new Hud(menuOffsets[k], j) : new Hud(menuOffsets[k] + j, 0);
			}
		}
	}

	public static void releaseMenus(int from, int to) {
		for (int i = from; i < to; i++) {
			menus[i] = null;
		}
	}

	/** The stage list: every cleared stage and the next one. */
	public static void buildMenu() {
		// Example: with 5 cleared stages there are 6 entries, stages 0 to 5; the cap of 23 gives
		// at most 24, the stage count used by hasNext.
		Hud list[] = new Hud[Math.min(Level.clearedStages, 23) + 1];
		for (int j = 0; j < list.length; j++) {
			list[j] = new Hud(menuOffsets[4], j);
		}
		menus[5] = list;
	}

	public static void setScreen(int n) {
		currentMenu = n;
		screenFrames = 0;
		Hud items[] = menus[n];
		selectedIndex = 0;
		// Coming back to the list of the mode just played puts the cursor on the last stage,
		// clamped to the list's length.
		if (n == 5 && Level.lastMode == 0 || n == 7 && Level.lastMode == 2) {
			selectedIndex = Math.min(Level.lastStage, items.length - 1);
		}
		if (KINDS[n] == 1) {
			items[0].value = GameCanvas.soundEnabled;
		}
		// Results rows: stage, won, blocks launched, seconds played, stored record, saved total,
		// and the score, which update counts up from 0.
		if (n == 20) {
			items[0].value = Level.lastStage;
			items[1].value = Level.won ? 1 : 0;
			items[2].value = Level.launched;
			items[3].value = Level.counters[0] / 1000;
			items[4].value = Level.readSaveValue(Level.recordOffset, 4);
			items[5].value = Level.savedTotal;
			items[6].value = 0;
		}
		itemValues = new int[3 * items.length];
		for (int i = 0; i < items.length; i++) {
			// Only the sound item of an options menu gets a high above its low, so it is the only
			// item keys can cycle.
			itemValues[3 * i + 1] = KINDS[n] == 1 && i == 0 ? 1 : 0;
			itemValues[3 * i + 2] = items[i].value;
		}
		// Splash and about hide the left label and splash and main hide the right; results offer
		// 66 when a next stage exists, else 67.
		GameCanvas.setLabels(n == 0 || n == 6 ? -1 : n == 20 ? (hasNext() ? 66 : 67) : 60,
				n == 0 || n == 4 ? -1 : n == 20 ? 68 : 61);
		if (n >= 3 && n < 14) {
			GameCanvas.playSound(5);
		}
	}

	public static Hud getSelectedItem() {
		return menus[currentMenu][selectedIndex];
	}

	public static void redrawAll() {
		needsReload = true;
	}

	public static void reset() {
		currentMenu = -1;
		selectedIndex = 0;
	}

	public static void setLoadingMode(int m) {
		loadingMode = m;
	}

	public static void update() {
		Graphics g = GameCanvas.graphics;
		// The screen area used throughout is 128 by 127.
		g.setClip(0, 0, 128, 127);
		g.setColor(0);
		g.fillRect(0, 0, 128, 127);
		Image back = GameCanvas.images[0] != null ? GameCanvas.images[0] : GameCanvas.images[1];
		if (back != null) {
			g.drawImage(back, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		needsReload = false;
		if (GameCanvas.gameState == 3) {
			load(g);
		} else if (currentMenu == 0) {
			// The splash stays a second, then the boot loads stages 2, 4 and 8.
			if (++screenFrames > 18) {
				GameCanvas.setLoadState(2, 0, 4);
			}
		} else {
			keys();
			// The shown score climbs by score/30 a frame, at least 1, capped at the score: a score
			// of 300 rises 10 a frame and is reached in 30 frames.
			if (currentMenu == 20 && menus[20][6].value < Level.score) {
				menus[20][6].value = Math.min(Level.score, menus[20][6].value + Math.max(1, Level.score / 30));
			}
			// Resume closes the menu (-1): that frame draws none.
			if (GameCanvas.gameState != 3 && currentMenu >= 0) {
				draw(g);
			}
		}
	}

	/** One loading step a frame behind a bar; then the next boot stage or the screen loadDone. */
	private static void load(Graphics g) {
		// loadProgress returns the step it finished; the next frame asks for the one after.
		GameCanvas.loadIndex = GameCanvas.loadProgress(GameCanvas.loadTotal, GameCanvas.loadIndex) + 1;
		if (loadingMode == 2) {
			g.setColor(0xffffff);
			g.drawRect(14, 112, 99, 6);
			// Clamped to 1 so nothing divides by zero; 3 of 6 loaded fills 96*3/6 = 48 pixels.
			int missing = Math.max(1, GameCanvas.missingCount);
			g.fillRect(16, 114, 96 * Math.min(GameCanvas.loadedCount, missing) / missing, 3);
		}
		// Past step 64 the stage doubles, 2, 4, then 8; after stage 8 play state 1 begins and the
		// screen saved as loadDone opens.
		if (GameCanvas.loadIndex > 64 && GameCanvas.gameState == 3) {
			if (GameCanvas.loadTotal < 8) {
				GameCanvas.setLoadState(GameCanvas.loadTotal << 1, 0, GameCanvas.loadDone);
			} else {
				GameCanvas.setState(1);
				setScreen(GameCanvas.loadDone);
			}
		}
	}

	private static boolean isHidden(int i) {
		return currentMenu == 4 && i == 1 && bonusState != 1;
	}

	private static void keys() {
		Hud items[] = menus[currentMenu];
		int n = items.length;
		if (n > 0 && KINDS[currentMenu] != 3) {
			// Up steps n-1, which modulo n is one back: with 5 items, 0 goes to 4.
			int step = GameCanvas.isActionTriggered(0x82) ? n - 1 : GameCanvas.isActionTriggered(0x2008) ? 1 : 0;
			if (step != 0) {
				do {
					selectedIndex = (selectedIndex + step) % n;
				} while (isHidden(selectedIndex));
			}
			int low = itemValues[3 * selectedIndex];
			int high = itemValues[3 * selectedIndex + 1];
			// Left or right cycles the value from low to high and wraps, so the sound item goes 0,
			// 1, 0.
			if (high > low && (GameCanvas.isActionTriggered(0x801) || GameCanvas.isActionTriggered(0x204))) {
				Hud item = items[selectedIndex];
				item.value = item.value >= high ? low : item.value + 1;
			}
		}
		if (GameCanvas.isActionTriggered(0x40410)) {
			select();
		} else if (GameCanvas.isActionTriggered(0x20000)) {
			back();
		}
	}

	private static void select() {
		switch (currentMenu) {
		case 4:
			if (selectedIndex == 0) {
				buildMenu();
				setScreen(5);
			} else if (selectedIndex == 4) {
				GameCanvas.running = false;
			} else {
				// Item 1 opens the bonus levels, 2 options and 3 about.
				setScreen(selectedIndex == 1 ? 7 : selectedIndex == 2 ? 3 : 6);
			}
			break;
		case 3:
		case 15:
			if (selectedIndex == 0) {
				// The shown value becomes the stored one and is saved.
				Hud sound = menus[currentMenu][0];
				// Confirming copies the shown sound value into the stored slot, which back
				// restores from.
				itemValues[2] = sound.value;
				GameCanvas.soundEnabled = sound.value;
				if (sound.value == 0) {
					GameCanvas.stopAllSounds();
				} else if (currentMenu == 3) {
					GameCanvas.playSound(5);
				}
				GameCanvas.readWriteRecord(true);
			} else {
				// Any other options item resets the record store; setScreen then reloads the shown
				// values.
				GameCanvas.resetRecordStore();
				if (GameCanvas.soundEnabled == 0) {
					GameCanvas.stopAllSounds();
				}
				setScreen(currentMenu);
			}
			break;
		case 5:
			play(getSelectedItem().value, 0, 0);
			break;
		case 7:
			play(getSelectedItem().value, 2, 0);
			break;
		case 14:
			if (selectedIndex == 0) {
				resume();
			} else if (selectedIndex == 1) {
				setScreen(15);
			} else {
				// Leaving from the pause menu reloads from stage 8 and lands on the main menu (4).
				GameCanvas.setLoadState(8, 0, 4);
			}
			break;
		case 20:
			if (hasNext()) {
				play(Level.lastStage + 1, Level.lastMode, 0);
			} else {
				// With no next stage the same stage is replayed with scene 1, a retry.
				play(Level.lastStage, Level.lastMode, 1);
			}
			break;
		default:
			break;
		}
	}

	private static void back() {
		switch (currentMenu) {
		case 3:
		case 15:
			// Leaving without confirming drops an unsaved sound change.
			menus[currentMenu][0].value = itemValues[2];
			setScreen(currentMenu == 3 ? 4 : 14);
			break;
		case 5:
		case 6:
		case 7:
			setScreen(4);
			break;
		case 14:
			resume();
			break;
		case 20:
			GameCanvas.setLoadState(8, 0, 4);
			break;
		default:
			break;
		}
	}

	private static boolean hasNext() {
		return Level.won && Level.lastStage + 1 < (Level.lastMode == 2 ? Level.bonusTable.length : 24);
	}

	/** Loads the level of a stage (mode 0) or bonus level (mode 2); scene 1 is a retry. */
	private static void play(int stage, int mode, int scene) {
		Level.lastStage = stage;
		Level.lastMode = mode;
		GameCanvas.sceneIndex = scene;
		// Loading starts at 256 shifted left by byte 0, the planet, of the level's record.
		GameCanvas.setLoadState(256 << Level.levelTable[Level.levelIndex() * Level.RECORD_SIZE], 0, 0);
	}

	private static void resume() {
		Level.paused = false;
		// With no menu current, update stops drawing the pause menu.
		currentMenu = -1;
		GameCanvas.setLabels(-1, 62);
	}

	private static String stageName(int stage) {
		if (Level.lastMode == 2 && currentMenu == 20) {
			return String.valueOf(stage + 1);
		}
		// Stages go three to a world: stage 7 reads 3-2.
		return new StringBuffer().append(stage / 3 + 1).append('-').append(stage % 3 + 1).toString();
	}

	private static void draw(Graphics g) {
		int k = KINDS[currentMenu];
		if (k < 0) {
			Renderer.setStyle(0x200);
			Renderer.lineSpacing = 12;
			// Kind -1 screens (splash, about) show wrapped string 36 centred at 64, 20.
			Renderer.drawWrappedText(GameCanvas.stringData, 36, 64, 20);
			return;
		}
		Hud items[] = menus[currentMenu];
		// Four shorts per kind: x, top, width and line height.
		int x = menuLayout[4 * k];
		int y = menuLayout[4 * k + 1];
		int w = menuLayout[4 * k + 2];
		int lh = menuLayout[4 * k + 3];
		int rows = (127 - y) / lh;
		int row = 0;
		// The window scrolls so the selected item is the last row: with 5 rows and item 7
		// selected, drawing starts at item 3.
		for (int i = Math.max(0, selectedIndex - rows + 1); i < items.length && row < rows; i++) {
			if (isHidden(i)) {
				continue;
			}
			Hud item = items[i];
			int ty = y + lh * row++;
			String text = GameCanvas.getString(item.label);
			if (k == 3) {
				// Results: the label on the left, the value on the right.
				String v = i == 0 ? stageName(item.value) : i == 1 ? GameCanvas.getString(item.value == 1 ? 64 : 65)
						: i == 3 || i == 4 && Level.lastMode == 2 ? new StringBuffer().append(item.value).append(GameCanvas.getString(161)).toString()
						: String.valueOf(item.value);
				byte data[] = GameCanvas.toByteArray(v);
				Renderer.setStyle(0x2000);
				Renderer.drawText(GameCanvas.toByteArray(text), -1, x, ty);
				Renderer.drawText(data, -1, x + w - Renderer.textWidth(data, 0, data.length), ty);
				continue;
			}
			if (k == 1 && i == 0) {
				text = new StringBuffer(text).append(": ").append(GameCanvas.getString(58 + item.value)).toString();
			} else if (k == 4) {
				text = new StringBuffer(text).append(' ').append(stageName(item.value)).toString();
			} else if (k == 5) {
				text = new StringBuffer(text).append(' ').append(item.value + 1).toString();
			}
			if (i == selectedIndex) {
				g.setColor(0x3050c0);
				g.setClip(0, 0, 128, 127);
				// Items are drawn centred on x, so the highlight is centred there too.
				g.fillRect(x - w / 2, ty - 4, w, lh - 1);
			}
			Renderer.setStyle(0x2200);
			Renderer.drawText(GameCanvas.toByteArray(text), -1, x, ty);
		}
	}
}
