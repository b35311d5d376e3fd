import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The board and the rules of play, and the player's saved progress. Blocks enter the columns from
 * the top; the player swaps the block under the cursor with the one above it, and three or more
 * alike in a row or a column launch.
 */
public final class Level {
	static final int ROWS = 11;
	/** Bytes of one level's record in levelTable. */
	static final int RECORD_SIZE = 28;

	public static int clearedStages;
	public static int lastStage;
	public static int unlockedStages;
	public static int unlockedItems;
	public static int unlockFlags;
	public static int lastMode;
	public static int hintFlags;
	public static int optionMode;
	public static boolean bonusMode;
	public static boolean introPending;
	public static boolean hintDone;
	/** Record 2 of the store: the total score at 44, then each level's record, 4 bytes from 48. */
	public static byte saveData[];
	public static int savedTotal;
	public static int recordOffset;

	public static byte levelTable[];
	public static short bonusTable[];
	public static short patternTable[];
	public static short planetParams[][];
	public static byte planetInfo[][];
	public static short planetValues[];
	public static byte blockTypes[][];
	public static short blockWeights[][];

	public static int levelType;
	public static int columns;
	public static int boardX;
	public static int boardWidth;
	public static int planetIndex;
	public static Image planetImage;
	public static int worldIndex;
	public static int stageIndex;
	public static int goal;
	public static int timeLimit;
	public static int score;
	/** [0] play time in ms, [3] lives left in type 1. */
	public static int counters[] = new int[4];
	public static int cursorColumn;
	public static int targetColumn;
	public static int actionCount;
	public static int hudMode;
	public static int barStart;
	public static boolean showMessages;
	public static boolean needsRedraw;
	public static boolean paused;
	/** 0 intro, 2 start label, 4 play, 16 finished, 20 paused by the phone. */
	public static int playState;
	public static boolean won;
	/** Block type + 1 by column and row from the bottom; 0 is empty. */
	public static byte activeBoard[][];
	static int cursorRow;
	static int launched;
	private static int entryTime;
	private static int swapFrames;
	private static int base;
	private static boolean marks[][];

	public static void initSaveData() {
		saveData = new byte[48 + 4 * 33];
	}

	public static int readSaveValue(int offset, int length) {
		return (int) GameCanvas.readUnsigned(saveData, offset, length, true);
	}

	/** 0 for the stages, 2 for the bonus levels. */
	public static int getGameMode() {
		return lastMode;
	}

	/** The levelTable record of the chosen stage or bonus level. */
	static int levelIndex() {
		return lastMode == 2 ? bonusTable[lastStage] : lastStage;
	}

	/** Byte i of the level's record: 0 planet, 1 type, 2-3 goal, 4 time limit, 5 lives, 6 rows at start, 0x11 default record. */
	public static int getLevelParam(int i) {
		return levelTable[base + i] & 0xff;
	}

	public static void setPlayState(int state) {
		playState = state;
	}

	public static void loadLevel() {
		int index = levelIndex();
		base = index * RECORD_SIZE;
		recordOffset = 48 + 4 * index;
		planetIndex = getLevelParam(0);
		levelType = getLevelParam(1);
		goal = (int) GameCanvas.readUnsigned(levelTable, base + 2, 2, true);
		timeLimit = getLevelParam(4);
		worldIndex = lastStage / 3;
		stageIndex = lastStage % 3;
		// Type 1 has the 11 columns that its panel is made for.
		columns = levelType == 1 ? 11 : planetParams[planetIndex][0];
		boardWidth = columns * 10;
		boardX = (128 - boardWidth) >> 1;
		clearBoard();
		counters[3] = getLevelParam(5);
		cursorColumn = columns >> 1;
		targetColumn = cursorColumn;
		short weights[] = blockWeights[planetIndex];
		int sum = 0;
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i];
			GameCanvas.weights[i] = (short) sum;
		}
		activeBoard = new byte[columns][ROWS];
		marks = new boolean[columns][ROWS];
		for (int r = 0; r < getLevelParam(6); r++) {
			for (int c = 0; c < columns; c++) {
				activeBoard[c][r] = newBlock();
			}
		}
		// The board starts with no line already made.
		while (scan(false) > 0) {
			for (int c = 0; c < columns; c++) {
				for (int r = 0; r < ROWS; r++) {
					if (marks[c][r]) {
						activeBoard[c][r] = newBlock();
					}
				}
			}
		}
		GameCanvas.setEffect(0);
		GameCanvas.setMessage(-1, 0);
		GameCanvas.initLevel();
	}

	public static void releaseBoard() {
		activeBoard = null;
		marks = null;
	}

	public static void clearBoard() {
		score = 0;
		launched = 0;
		actionCount = 0;
		entryTime = 0;
		swapFrames = 0;
		cursorRow = 0;
		counters = new int[4];
		playState = 0;
		paused = false;
		won = false;
		showMessages = false;
	}

	public static void update() {
		if (playState == 20) {
			playState = 4;
			paused = true;
			Hud.setScreen(14);
		}
		if (paused || playState == 16) {
			Hud.update();
			return;
		}
		if (GameCanvas.isActionTriggered(0x20000)) {
			paused = true;
			Hud.setScreen(14);
			return;
		}
		if (playState == 0) {
			start();
		} else if (playState == 2 && GameCanvas.effectCode == 0) {
			begin();
		} else if (playState == 4) {
			play();
		}
		// Effects other than the hint last effectDuration ms.
		int hi = GameCanvas.effectCode & 0xff000000;
		if (hi != 0 && hi != 0x60000000 && hi != 0x70000000) {
			GameCanvas.effectDuration -= GameCanvas.frameDelta;
			if (GameCanvas.effectDuration <= 0) {
				GameCanvas.setEffect(0);
			}
		}
		draw();
	}

	/** The intro message on the first play, then the start label on a first try. */
	private static void start() {
		if (introPending) {
			if (GameCanvas.messageMode == 0) {
				GameCanvas.setMessage(106, 1);
				showMessages = true;
				GameCanvas.setLabels(60, 62);
			} else if (GameCanvas.isActionTriggered(0x40410)) {
				GameCanvas.setMessage(-1, 0);
				showMessages = false;
				introPending = false;
				hintFlags |= 1;
				GameCanvas.readWriteRecord(true);
			}
			return;
		}
		GameCanvas.setLabels(-1, 62);
		if (GameCanvas.menuState == 0x20000) {
			GameCanvas.setEffect(0x55000054);
			playState = 2;
		} else {
			begin();
		}
	}

	private static void begin() {
		playState = 4;
		GameCanvas.playSound(0);
	}

	private static void play() {
		counters[0] += GameCanvas.frameDelta;
		if (GameCanvas.isActionTriggered(0x801) && cursorColumn < columns - 1) {
			cursorColumn++;
		}
		if (GameCanvas.isActionTriggered(0x204) && cursorColumn > 0) {
			cursorColumn--;
		}
		if (GameCanvas.isActionTriggered(0x82) && cursorRow < ROWS - 2) {
			cursorRow++;
		}
		if (GameCanvas.isActionTriggered(0x2008) && cursorRow > 0) {
			cursorRow--;
		}
		if (GameCanvas.isActionTriggered(0x410)) {
			swap(cursorColumn, cursorRow);
			settle(cursorColumn);
			actionCount++;
			swapFrames = 4;
			launch();
		}
		entryTime += GameCanvas.frameDelta;
		if (entryTime >= planetParams[planetIndex][1]) {
			entryTime = 0;
			drop(GameCanvas.randomInt(0, columns - 1));
		}
		if (!hintDone && getGameMode() == 0) {
			int c = findSwap();
			if (c >= 0) {
				targetColumn = c;
				GameCanvas.setEffect(0x60000075);
			}
		}
		// The level music comes back once a short sound is over.
		int s = GameCanvas.soundPlaying;
		if (s < 0 || GameCanvas.players[s] != null && GameCanvas.players[s].getState() != Player.STARTED) {
			GameCanvas.playSound(0);
		}
		if (playState == 4) {
			if (launched >= goal) {
				finish(true);
			} else if ((levelType == 3 || levelType == 4) && counters[0] >= timeLimit * 1000) {
				finish(false);
			}
		}
	}

	private static byte newBlock() {
		return (byte) (blockTypes[planetIndex][GameCanvas.pickWeighted(GameCanvas.weights, blockTypes[planetIndex].length)] + 1);
	}

	/** A new block enters column c; a full column overflows. */
	static void drop(int c) {
		int h = 0;
		while (h < ROWS && activeBoard[c][h] != 0) {
			h++;
		}
		if (h < ROWS) {
			// Only the player's swaps launch: an entering block is drawn again while it makes a line.
			activeBoard[c][h] = newBlock();
			for (int tries = 0; tries < 8 && scan(false) > 0; tries++) {
				activeBoard[c][h] = newBlock();
			}
			launch();
		} else if (levelType == 1 && --counters[3] > 0) {
			// A life is spent and the column is emptied.
			for (int r = 0; r < ROWS; r++) {
				activeBoard[c][r] = 0;
			}
		} else {
			finish(false);
		}
	}

	private static void swap(int c, int r) {
		byte t = activeBoard[c][r];
		activeBoard[c][r] = activeBoard[c][r + 1];
		activeBoard[c][r + 1] = t;
	}

	/** Blocks fall down to fill the gaps of column c. */
	private static void settle(int c) {
		int w = 0;
		for (int r = 0; r < ROWS; r++) {
			if (activeBoard[c][r] != 0) {
				activeBoard[c][w++] = activeBoard[c][r];
			}
		}
		while (w < ROWS) {
			activeBoard[c][w++] = 0;
		}
	}

	/** Launches every line of three or more alike, again while the falling blocks make new ones. */
	static void launch() {
		int n;
		while ((n = scan(true)) > 0) {
			score += n * planetValues[planetIndex];
			launched += n;
			GameCanvas.progressShown = levelType == 2 ? Math.max(0, goal - launched) : launched;
			GameCanvas.playSound(1);
		}
	}

	/** Marks the blocks of every line of three or more alike; returns how many, removing them if asked. */
	private static int scan(boolean remove) {
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < ROWS; r++) {
				marks[c][r] = false;
			}
		}
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < ROWS; r++) {
				byte t = activeBoard[c][r];
				if (t == 0) {
					continue;
				}
				int e = c;
				while (e < columns && activeBoard[e][r] == t) {
					e++;
				}
				for (int k = c; e - c >= 3 && k < e; k++) {
					marks[k][r] = true;
				}
				e = r;
				while (e < ROWS && activeBoard[c][e] == t) {
					e++;
				}
				for (int k = r; e - r >= 3 && k < e; k++) {
					marks[c][k] = true;
				}
			}
		}
		int n = 0;
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < ROWS; r++) {
				if (marks[c][r]) {
					n++;
					if (remove) {
						activeBoard[c][r] = 0;
					}
				}
			}
			if (remove) {
				settle(c);
			}
		}
		return n;
	}

	/** A column where one swap would launch, or -1. */
	private static int findSwap() {
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < ROWS - 1; r++) {
				if (activeBoard[c][r + 1] != 0 && activeBoard[c][r + 1] != activeBoard[c][r]) {
					swap(c, r);
					int n = scan(false);
					swap(c, r);
					if (n > 0) {
						return c;
					}
				}
			}
		}
		return -1;
	}

	/** Ends the level: keeps a beaten record, saves and shows the results. */
	static void finish(boolean win) {
		won = win;
		playState = 16;
		int old = readSaveValue(recordOffset, 4);
		if (getGameMode() == 2) {
			// The bonus record is the best time in seconds.
			int seconds = Math.max(1, counters[0] / 1000);
			if (win && (old == 0 || seconds < old)) {
				GameCanvas.writeLong(saveData, recordOffset, seconds, 4);
			}
		} else if (score > old) {
			GameCanvas.writeLong(saveData, recordOffset, score, 4);
		}
		savedTotal += score;
		GameCanvas.writeLong(saveData, 44, savedTotal, 4);
		if (win && getGameMode() == 0 && lastStage == clearedStages) {
			clearedStages++;
		}
		GameCanvas.readWriteRecord(true);
		GameCanvas.playSound(win ? 2 : 3);
		Hud.setScreen(20);
	}

	private static void draw() {
		Graphics g = GameCanvas.graphics;
		// The whole HUD is drawn each frame: effects and the life flash play over it.
		GameCanvas.dirtyFlags = -1;
		g.setClip(0, 16, 128, 111);
		g.setColor(0);
		g.fillRect(0, 16, 128, 111);
		if (Sprites.panelImage != null) {
			g.drawImage(Sprites.panelImage, 64, 17, Graphics.TOP | Graphics.HCENTER);
		}
		Renderer.setClip(boardX, 17, boardWidth, ROWS * 10);
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < ROWS; r++) {
				if (activeBoard[c][r] != 0) {
					Renderer.instances[0].drawModule(activeBoard[c][r] - 1, boardX + c * 10, 17 + (ROWS - 1 - r) * 10);
				}
			}
		}
		// The cursor frames the block under it and the one above.
		Sprite.instances[0].image = GameCanvas.armImages[swapFrames > 0 ? 1 : 0];
		Sprite.instances[0].setPosition(boardX + cursorColumn * 10 - 1, 17 + (ROWS - 2 - cursorRow) * 10 - 1);
		Sprite.visible[0] = playState == 4;
		Sprite.attached.image = GameCanvas.armOverlays[swapFrames & 1];
		Sprite.attached.active = swapFrames > 0;
		if (swapFrames > 0) {
			swapFrames--;
		}
		GameCanvas.drawHud();
		GameCanvas.updateSprites();
		Sprite.updateEffects();
		g.setClip(0, 0, 128, 127);
		GameCanvas.drawTimedEffect();
		GameCanvas.drawMessage();
	}
}
