/*
 * Runs the game's frame loop, loading, saving, HUD drawing, sound and input, with all state held
 * in static fields that every method reads and writes. The constructor shows the canvas and starts
 * a thread whose run() paints one frame and then waits; updateFrame queues run() again through
 * callSerially, so each frame schedules the next. Each frame is drawn into a 128x127 offscreen
 * image: the clock is advanced, key presses and releases are latched, and work is dispatched on
 * gameState to loading, menus (Hud) or play (Level). Loading is split into numbered steps in
 * loadProgress, which call handleEvent, handleScreenAction and loadImage. loadImage pulls images
 * out of packaged resources through switchPackage and a cached header. The save record, string
 * table, index pools and MIDI players are kept here too.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all methods share one set of game state whichever instance calls them;
 * the constructor stores the midlet, makes the canvas current and starts the frame thread.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Codes matched by applyKey; index j toggles bit j of cheatFlags.
	 */
	public static final int cheatCodes[] = {
		42099, 43334, 41911, 42678, 43188, 42935
	};
	/**
	 * Frames counted since lastFpsTime; updateFrame copies the count into fps once per second of
	 * game clock and restarts it.
	 */
	private static int fpsCounter;
	private static int fps;

	/**
	 * -1 marks that no one-second window has started yet; the first frame that passes the check
	 * only sets the window start.
	 */
	private static long lastFpsTime = -1L;
	public static int cheatFlags;
	/**
	 * Grows by four bits per key in applyKey, so older keys shift toward the high end until a code
	 * matches or '#' restarts it.
	 */
	public static int typedCode;
	public static GloftMTOS midlet;
	public static Graphics graphics;
	/**
	 * 0 runs the first full load, 1 and 3 hand the frame to Hud.update, 2 hands it to
	 * Level.update.
	 */
	public static int gameState;
	public static int menuState;
	public static int frameCount;
	/**
	 * Game clock in milliseconds, advanced by frameDelta each frame rather than read directly, so
	 * its steps can be clamped; key timing and the fps window compare against it.
	 */
	public static long lastTime;
	/**
	 * Byte table of all strings; string i occupies bytes stringOffsets[i] up to stringOffsets[i +
	 * 1], so the 205 offsets describe 204 strings.
	 */
	public static byte[] stringData;
	public static short stringOffsets[];
	public static int pendingIndex;
	public static boolean debugMode;
	public static boolean running = true;
	/**
	 * Once created, run() only starts this thread and returns without painting, which ends the
	 * chain of frames.
	 */
	public static Dialog worker;
	static Command blankCommand = new Command(" ", Command.SCREEN, 1);
	static Command screenCommand;
	static Command okCommand;
	public static long currentTime;
	public static long frameStart;
	/**
	 * The 18-byte settings record, stored as record 1 of the record store.
	 */
	public static byte saveBuffer[];
	/**
	 * Number of frames that still force a full HUD and board redraw after the game was paused.
	 */
	public static int pauseFrames;
	/**
	 * Set by pauseGame and cleared at the end of each frame; while set, key presses are dropped
	 * and updateGame skips its work.
	 */
	public static boolean hidden = false;
	/**
	 * All frame drawing goes into this image, and paint copies it to the screen in one call.
	 */
	static Image offscreenImage = Image.createImage(128, 127);
	static Graphics offscreenGraphics = offscreenImage.getGraphics();
	/**
	 * Position within string 36 where the version text is written, chosen by Hud.language % 6.
	 */
	static final int versionOffsets[] = {
		32, 32, 32, 33, 32, 31
	};
	/**
	 * Bit mask of the current loading stage, matched against imageMasks; -1 until the first step 0
	 * of loadProgress.
	 */
	public static int stage = -1;
	public static int missingCount;
	public static int loadedCount;
	public static int loadIndex;
	public static int loadDone;
	public static int loadTotal;
	public static final int offsetTable[] = {
		0, 1, 12, 16, 2
	};
	/**
	 * X offsets from the timer's base x of its four digits; the gap between the second and third
	 * leaves room for the colon. The wide table is used in the warning display, which draws only
	 * two characters.
	 */
	public static final byte timeOffsets[] = {
		0, 4, 10, 14
	};
	public static final byte timeOffsetsWide[] = {
		0, 8, 15, 19
	};
	/**
	 * Bits choosing which HUD parts show: 0x1 score, 0x2 record, 0x10 timer, 0x20 progress bar.
	 */
	public static int hudFlags;
	/**
	 * -1 requests a full HUD redraw; otherwise 0x1 score, 0x2 record, 0x4 bar stripes, 0x8
	 * progress bar and 0x80 timer frame, each cleared once drawn.
	 */
	public static int dirtyFlags;
	/**
	 * progressShown is the value the bar moves toward, and progressPos steps toward it two units
	 * per frame in drawHud.
	 */
	public static int progressMax;
	public static int progressShown;
	public static int progressPos;
	public static int lastTimeShown;
	/**
	 * Timer characters now on screen, compared with nextChars so that only changed digits are
	 * repainted.
	 */
	public static char shownChars[];
	public static char nextChars[];
	public static boolean warningShown;
	public static int barY;
	public static int recordValue;
	public static int barOffset;
	public static int barLeft;
	public static int barRight;
	public static int barColorA;
	public static int barColorB;
	public static boolean forceBars;
	public static int livesLabelWidth = 0;
	public static int lastCounter;
    public static int flashFrames = 0;
    public static int blinkCount = 0;
	/**
	 * The top byte selects the kind of message effect and acts as its priority in setEffect; the
	 * low 24 bits hold a string index.
	 */
	public static int effectCode;
	public static int effectDuration;
	private static int effectArg;
	public static int effectX;
	public static int effectW;
	public static Image armImages[];
	public static Image armOverlays[];
	public static int sceneIndex;
	public static long frameDelta;
	public static long lastFrameDelta;
	public static byte bigData[];
	/**
	 * Bit j in every key mask stands for the key code at index j, giving 19 usable bits; unknown
	 * codes map to no bit.
	 */
	public static int keyCodeTable[] = {
		-4, -1, -3, -2, -5, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -7, -6
	};
	public static boolean repeatArmed;
	/**
	 * Presses and releases arrive on the event thread and collect here until the frame loop merges
	 * them, so a frame sees a stable keyState.
	 */
	private static int pendingKeys;
	private static int pendingReleases;
	/**
	 * Bits of keys currently held, as seen by this frame.
	 */
	public static int keyState;
	public static long keyPressTime;
	/**
	 * keysPrev is keyState before this frame's presses are merged; keysPressed is the set held
	 * both before and after, meaning keys held rather than just pressed.
	 */
	public static int keysPrev;
	public static int keysPressed;
	public static Random random;
	public static short weights[] = new short[11];
	/**
	 * drawNumber writes digits right-aligned so that the last one lands at index 15, and leaves
	 * digitIndex on the first digit.
	 */
	public static byte digitBuf[] = new byte[16];
	public static int digitIndex;
	private static Command backCommand;
	private static Command selectCommand;
	public static boolean needsDialog;
	public static String labelA = " ";
	public static String labelB = " ";
	/**
	 * These two codes sit at indexes 17 and 18 of keyCodeTable, so commandAction's simulated
	 * presses become ordinary key bits.
	 */
	private static short softLeftKey = -7;
	private static short softRightKey = -6;
	/**
	 * Parallel tables of 55 entries: 54 described by resource /13 plus a 1x1 placeholder at index
	 * 54.
	 */
	public static Image images[];
	public static byte imageFlags[];
	public static short imageInfo[];
	public static short imageMasks[];
	private static byte rawTable[];
	/**
	 * Package and entry key (packageNo << 9 plus entry << 4) whose header and payload are now
	 * cached; -1 when nothing is cached.
	 */
	public static int loadedKey = -1;
	public static byte payloadData[];
	public static byte chunkData[];
	public static int prefixLength;
	public static int suffixLength;
	public static int stride;
	public static int headerSize;
	public static InputStream packageStream;
	public static int packageOffsets[];
	public static int packageIndex;
	public static int packageSize;
	/**
	 * 1000 means no package stream is open.
	 */
	public static int packageId = 1000;
	/**
	 * Up to ten index pools, each a permutation of small numbers with a used count, a reverse
	 * position table and an iteration cursor.
	 */
	public static byte poolSizes[];
	public static byte poolEntries[][];
	public static byte poolPositions[][];
	public static byte poolCursors[];
	private static boolean poolsReady;
	public static int nextPool;
	public static int messageId;
	public static int messageMode;
	public static int messageHeight;
	public static int messageY;
	/**
	 * Index of the player last started, or -1; soundInterrupted keeps that index across a pause
	 * until resumeSound.
	 */
	public static int soundPlaying = -1;
	public static int soundInterrupted = -1;
	public static int soundEnabled = 1;
	public static boolean soundReady = false;
	public static Player players[] = new Player[9];
	/**
	 * gameState << 16 plus Level.playState at the moment sound was interrupted, or -1; sound
	 * resumes only if the game returns to the same pair.
	 */
	public static int savedState = -1;
	public static DataInputStream dataStream;

	/**
	 * Starts the frame thread at once, so run() can be called before anything is loaded; the first
	 * frame then does the loading with gameState 0.
	 */
	public GameCanvas(GloftMTOS gloftmtos) {
        midlet = gloftmtos;
		Display.getDisplay(midlet).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * The event is stage << 16 plus the step number, as built by loadProgress; the low byte is the
	 * step and the high half the stage mask.
	 */
	private static void handleEvent(int event) {
    	int step = event & 0xff;
    	if (1 == step) {
    		if (!poolsReady)
    		{
    			initPools();
    			Sprite.init();
    		}
    		Hud.redrawAll();
    	}

    	switch (event) {
    	// Stage 1, step 1, reached from the first load that updateGame starts: opens the first
    	// menus and reads the image table that loadImage needs.
    	case (0x10001):
    		Hud.openMenu(0, 3);
    		Hud.setScreen(0);
    		collectGarbage();
    		loadImageTable();
    		break;
    	case (0x20001):
    		loadStrings();
    		break;
    	case (0x40001):
    		// The data tables are read before the save record, and the random generator is seeded
    		// from the game clock only if it does not exist yet.
    		loadData();
    		if (random == null) {
    			random = new Random(lastTime);
    		}
    		collectGarbage();
    		readWriteRecord(false);
    		// After reading the record, progress flags that should already be set are set and
    		// written back at once.
    		if (Hud.bonusState == 0 && Level.clearedStages >= 3) {
    			Hud.bonusState = 1;
    			readWriteRecord(true);
    		}
    		if ((Level.unlockFlags & 2) == 2) {
    			Hud.extraUnlocked = true;
    			readWriteRecord(true);
    		}
    		Renderer.instances = new Renderer[24];
    		Renderer.loadAll();
    		collectGarbage();
    		initPools();
    		Sprite.init();
    		collectGarbage();
    		loadAllSounds();
    		break;
    	case (0x40003):
    		loadPlanets();
    		break;
    	case (0x80003):
    	case (0x100003):
    		if (Hud.menus[5] == null) {
    			Hud.openMenu(3, 14);
    			Hud.buildMenu();
    		}
    		break;
    	default:
    		break;
    	}

    	// Stage masks from 256 to 32768 are in-level stages; every such stage runs the level steps
    	// below as well as any case above.
    	int group = (event >> 16) & 0x0000ffff;
    	if ((256 <= group) && (32768 >= group)) {
    		switch (step) {
    		case (1):
    			Level.loadLevel();
    			Hud.redrawAll();
    			break;
    		case (2):
    			break;
    		case (3):
    			if (Sprites.panelImage == null) {
    				Sprites.createPanel((Level.levelType == 1) ? 11 : Level.columns);
    				try {
    					// Builds the label image once: a filled box 13 pixels high and 5 pixels
    					// wider than string 84, with that string centred in it.
    					Renderer.setStyle(1073750528);
    					Renderer.setColor(0x00ffffff);
    					int width = 5 + Renderer.textWidth(GameCanvas.stringData, GameCanvas.stringOffsets[84], GameCanvas.stringOffsets[85]);
    					Sprites.labelImage = Image.createImage(width, 13);
    					Graphics g = Sprites.labelImage.getGraphics();
    					g.setColor(16218623);
    					g.setClip(0, 0, width, 13);
    					g.fillRect(0, 0, width, 13);
    					// drawText draws through Renderer.graphics, so it is pointed at the label
    					// image and restored to the frame graphics afterwards.
    					Renderer.graphics = g;
    					Renderer.drawText(GameCanvas.stringData, 0x54, width / 2, 2);
    					Renderer.graphics = graphics;
    				} catch (Exception exception) {
    				}
    			}
    			break;
    		default:
    			break;
    		}
    	}
    }

    /**
     * Same packing as handleEvent, but for the steps 60 to 64 that run after all images of the
     * stage are loaded.
     */
    private static void handleScreenAction(int action) {
    	int group = (action >> 16) & 0x0000ffff;
    	if (256 <= group && 32768 >= group) {
    		switch (action & 0xff) {
    		case 60:
    			Hud.openMenu(14, 21);
    			return;
    		case 62: {
    			byte type = Level.planetInfo[Level.planetIndex][1];
    			// Each planet type has two arm images in a row starting at 48; for example type 1
    			// uses images 50 and 51.
    			armImages[0] = images[48 + 2 * type];
    			armImages[1] = images[48 + 2 * type + 1];
    			armOverlays[0] = images[46];
    			armOverlays[1] = images[47];
    			Level.planetImage = images[38 + Level.planetIndex];
    			Sprites.panelGraphics.setClip(0, 0, Sprites.panelImage.getWidth(), Sprites.panelImage.getHeight());
    			Sprites.panelGraphics.drawImage(Level.planetImage, 0, 0, 0);
    			if (Level.levelType == 2) {
    				Sprites.panelGraphics.setColor(0xff0000);
    				Sprites.panelGraphics.drawLine(1, 11, Level.planetImage.getWidth() - 2, 11);
    				return;
    			}
    			break;
    		}
    		case 64:
    			// Entering play resets the clock so that the first game frame does not see the
    			// whole loading time as its delta.
    			setState(2);
    			lastTime = now();
    			if (sceneIndex == 0) {
    				menuState = 131072;
    				return;
    			}
    			menuState = 1;
    			break;
    		default:
    			break;
    		}
    	}
    }

    /**
     * Creates the commands from labelA and labelB and the dialog thread only once; run() starts
     * that thread on its next call.
     */
    private static void startDialog() {
    	if (worker == null) {
    		createCommands();
    		worker = new Dialog(GloftMTOS.instance, okCommand, screenCommand, (selectCommand == blankCommand)?"":selectCommand.getLabel(), (backCommand == blankCommand)?"":backCommand.getLabel());
    	}
    }

	/**
	 * Synchronized with keyReleased so that press and release bits are not updated at the same
	 * time.
	 */
	public final synchronized void keyPressed(int i) {
		if (!hidden)
			handleKeyDown(i);
	}

	public final synchronized void keyReleased(int i) {
		handleKeyUp(i);
	}

	/**
	 * pauseGame acts only if the canvas is not already hidden, then the clock is reset and sound
	 * restarts if the game is still in the state it was paused in.
	 */
	protected final void showNotify() {
		System.out.println((new StringBuffer()).append("Show Notify Begin : ").append(GameCanvas.frameCount).toString());
		pauseGame();
		GameCanvas.lastTime = GameCanvas.now();
		resumeSound();
		System.out.println((new StringBuffer()).append("Show Notify Begin : ").append(GameCanvas.frameCount).toString());
	}

    protected final void hideNotify() {
    	pauseGame();
    }

    /**
     * Guarded by hidden, so a hide followed by a show runs the pause work once.
     */
    private static void pauseGame() {
    	if (!hidden) {
    		System.out.println((new StringBuffer()).append("Hide Notify Begin : ").append(frameCount).toString());
    		hidden = true;
    		resetInput();
    		Hud.redrawAll();
    		// Active play is moved to play state 20 without interrupting sound; in every other
    		// situation the current sound is stopped and remembered.
    		if (gameState == 2 && Level.playState == 4 && !Level.paused) {
    			Level.setPlayState(20);
    		} else {
    			interruptSound();
    		}
    		if (gameState == 2 && Level.playState == 16 && Hud.currentMenu == 20) {
    			Hud.menus[20][6].setValue(0);
    		}
    		if (Hud.currentMenu == 3 || Hud.currentMenu == 0xf) {
    			Hud.getSelectedItem().setValue(Hud.itemValues[3 * Hud.selectedIndex + 2]);
    		}
    		// A full redraw is forced and pauseFrames keeps forcing it for the next 6 frames.
    		dirtyFlags = -1;
    		Level.needsRedraw = true;
    		lastTime = now();
    		collectGarbage();
    		Hud.pauseFrame = frameCount;
    		pauseFrames = 6;
    		System.out.println((new StringBuffer()).append("Hide Notify End : ").append(frameCount).toString());
    	}
    }

    /**
     * One call paints one frame and returns; the next call is queued by updateFrame through
     * callSerially.
     */
    public final void run() {
        if (running) {
            // While a dialog exists, run() only starts its thread and returns, and no further
            // frame is queued from here.
            if (worker != null) {
                if (!worker.isAlive()) {
                    worker.start();
                }
                return;
            }
            frameStart = System.currentTimeMillis();
            try {
                repaint();
                serviceRepaints();
            } catch (Exception exception) {
            }
            // busy-wait until the frame time has passed or the clock went backwards
            do {
                currentTime = System.currentTimeMillis();
                Thread.yield();
                // Each frame takes at least 56 ms, which caps the loop near 17.9 frames per
                // second.
                if (currentTime >= frameStart + 56L) {
                    break;
                }
            } while (currentTime >= frameStart);
        } else if (midlet != null) {
            midlet.destroyApp(true);
        }
    }

	/**
	 * Painting runs the whole game update for this frame before copying the offscreen image.
	 */
	public final void paint(Graphics g) {
    	updateFrame(offscreenGraphics);
        // graphics is the offscreen context here, so this resets its clip for the next frame,
        // while the copy to the screen uses g.
        setClipRect(0, 0, 128, 127);
        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * Deleting the store makes the following read find no records, so readWriteRecord writes fresh
	 * defaults and loads them.
	 */
	public static void resetRecordStore() {
		try {
			RecordStore.deleteRecordStore("METEOS");
			readWriteRecord(false);
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("RMS_reset error : ").append(exception.getMessage()).toString());
		}
	}

    private static void clearSaveBuffer() {
        if (saveBuffer == null) {
            saveBuffer = new byte[18];
            return;
        }
        for (int i = 0; i < 18; i++) {
            saveBuffer[i] = 0;
        }
    }

    /**
     * true writes the current settings and level save data; false reads them into Hud and Level.
     * In both cases a store with no records is first filled with defaults.
     */
    public static void readWriteRecord(boolean flag) {
        try {
            RecordStore recordStore;
            // A new store gets record 1 from defaults (language, input mode, item counts of 24)
            // and record 2 from Level.initSaveData, so setRecord and getRecord on ids 1 and 2 find
            // them.
            if ((recordStore = RecordStore.openRecordStore("METEOS", true)).getNumRecords() == 0) {
                clearSaveBuffer();
                saveBuffer[0] = (byte) Hud.language;
                saveBuffer[13] = 24;
                saveBuffer[14] = 24;
                saveBuffer[4] = 0;
                saveBuffer[8] = 1;
                saveBuffer[7] = 0;
                saveBuffer[2] = 0;
                if (Hud.inputMode == 1) {
                    saveBuffer[4] = 1;
                }
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                Level.initSaveData();
                recordStore.addRecord(Level.saveData, 0, Level.saveData.length);
                Level.savedTotal = 0;
            }
            // The write path fills saveBuffer in place, so it needs a buffer from an earlier read
            // or from the defaults above; handleEvent always reads before it writes.
            if (flag) {
                saveBuffer[0] = (byte) Hud.language;
                saveBuffer[10] = (byte) Level.clearedStages;
                saveBuffer[11] = (byte) Level.lastStage;
                saveBuffer[13] = (byte) Level.unlockedStages;
                saveBuffer[7] = (byte) Level.unlockFlags;
                saveBuffer[12] = (byte) Level.lastMode;
                saveBuffer[14] = (byte) Level.unlockedItems;
                saveBuffer[15] = (byte) (Level.hintFlags & 0xff);
                saveBuffer[16] = (byte) (Level.hintFlags >> 8);
                saveBuffer[4] = (byte) Hud.inputMode;
                saveBuffer[6] = (byte) Hud.bonusState;
                saveBuffer[5] = (byte) (Hud.extraUnlocked ? 1 : 0);
                saveBuffer[8] = (byte) Level.optionMode;
                saveBuffer[2] = (byte) soundEnabled;
                saveBuffer[9] = 0;
                saveBuffer[17] = Level.bonusMode ? (byte) 1 : (byte) 0;
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                recordStore.setRecord(2, Level.saveData, 0, Level.saveData.length);
            } else {
                saveBuffer = recordStore.getRecord(1);
                Hud.language = saveBuffer[0];
                Level.clearedStages = saveBuffer[10];
                Level.lastStage = saveBuffer[11];
                Level.unlockedStages = saveBuffer[13];
                Level.unlockedItems = saveBuffer[14];
                Level.unlockFlags = saveBuffer[7];
                Level.lastMode = saveBuffer[12];
                // hintFlags spans two bytes, low byte first: bytes 15 = 3 and 16 = 1 give 259, so
                // bit 0 is set (no intro) and bit 1 is set (hint done).
                Level.hintFlags = (saveBuffer[15] & 0xff) + (saveBuffer[16] << 8);
                Hud.bonusState = saveBuffer[6];
                Hud.extraUnlocked = saveBuffer[5] != 0;
                Level.optionMode = saveBuffer[8];
                soundEnabled = saveBuffer[2];
                Hud.inputMode = saveBuffer[4];
                Level.bonusMode = saveBuffer[17] == 1;
                Level.saveData = null;
                collectGarbage();
                Level.saveData = recordStore.getRecord(2);
                Level.introPending = (Level.hintFlags & 1) == 0;
                Level.hintDone = (Level.hintFlags & 2) == 2;
                Level.savedTotal = Level.readSaveValue(44, 4);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("RMS error : ").append(exception.getMessage()).toString());
        }
    }

	/**
	 * Each cheat bit turns on one overlay: bit 2 shows fps, bit 3 shows free and total memory, and
	 * bit 1 starts a sprite animation once in menuState 8. The colour is saved and put back.
	 */
	private static void drawDebugOverlay() {
		int color = GameCanvas.graphics.getColor();
		GameCanvas.graphics.setColor(65280);
		setClipRect(0, 0, 128, 127);
		if (isCheatSet(2)) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(0, 22, Level.boardX + 25, 16);
			GameCanvas.graphics.setColor(65280);
			GameCanvas.graphics.drawString((new StringBuffer()).append("").append(fps).toString(), 2, 22, 0);
		}
		if (isCheatSet(3)) {
			GameCanvas.graphics.drawString((new StringBuffer()).append("FM: ").append(Runtime.getRuntime().freeMemory()).toString(), 2, 27, 0);
			GameCanvas.graphics.drawString((new StringBuffer()).append("TM: ").append(Runtime.getRuntime().totalMemory()).toString(), 2, 42, 0);
		}
		// Bit 1 is cleared after use, so the animation is started once per toggle.
		if (menuState == 8 && isCheatSet(1)) {
			if (debugMode) {
				Sprite.animMode = 5;
				Sprite.animFrame = 0;
			}
			cheatFlags &= ~2;
		}
		GameCanvas.graphics.setColor(color);
	}

    public static void resetInput() {
        keyState = 0;
        pendingKeys = 0;
        keysPrev = 0;
        keysPressed = 0;
        pendingReleases = 0;
    }

    // digits and '*' build up a code in typedCode; a matching code toggles one cheatFlags bit
    private static void applyKey(int key) {
        // '#' (code 35) restarts the code with a leading value of 10; '*' adds the value 11; each
        // digit adds itself. For example '#' then '1' gives 10 * 16 + 1 = 161.
        if (key == 35) {
            typedCode = 10;
        } else if (key == 42) {
            typedCode = (typedCode << 4) + 11;
        } else if (key >= 48 && key <= 57) {
            typedCode = (typedCode << 4) + (key - 48);
        }
        // A match toggles its bit and clears typedCode, so the next code starts from scratch.
        for (int j = 0; j < 6; j++) {
            if (cheatCodes[j] == typedCode) {
                if ((cheatFlags & 1 << j) != 0) {
                    cheatFlags &= ~(1 << j);
                } else {
                    cheatFlags |= 1 << j;
                }
                typedCode = 0;
            }
        }
        // Bit 0 is acted on at once: it clears every cheat bit, sets stage progress values and
        // saves them.
        if (isCheatSet(0)) {
            cheatFlags = 0;
            Level.clearedStages = 23;
            Level.unlockedStages = 43;
            Hud.bonusState = 1;
            readWriteRecord(true);
        }
    }

    public static boolean isCheatSet(int i) {
        if ((cheatFlags & 1 << i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The labels come from setLabels; both commands are rebuilt every time a dialog is started.
     */
    private static void createCommands() {
        selectCommand = new Command(labelA, Command.OK, 1);
        backCommand = new Command(labelB, Command.BACK, 1);
    }

    /**
     * Labels are string indices, and -1 gives a single space. A change only sets needsDialog, and
     * updateFrame starts the dialog at the end of the frame.
     */
    public static void setLabels(int i, int j) {
    	String as[] = new String[] {
    			getString(i), getString(j)
    	};
    	if (!as[0].equals(labelA) || !as[1].equals(labelB)) {
    		needsDialog = true;
    		labelA = as[0];
    		labelB = as[1];
    	}
    }

    /**
     * Commands are turned into key events, so they pass through the same cheat parsing, hidden
     * check and key bits as real keys.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (worker != null || needsDialog)
            return;
        // A SCREEN or OK command becomes a full press and release of a soft key code.
        if (cmd.getCommandType() == Command.SCREEN && cmd.getLabel() != "") {
        	keyPressed(softLeftKey);
        	keyReleased(softLeftKey);
        }
        if (cmd.getCommandType() == Command.OK) {
        	keyPressed(softRightKey);
        	keyReleased(softRightKey);
        }
    }

    /**
     * Reads j bytes starting at i into an unsigned value. true reads the first byte as most
     * significant: bytes 01 02 give 258 with true and 513 with false.
     */
    public static long readUnsigned(byte data[], int i, int j, boolean flag) {
        long l = 0L;
        for (int k = 0; k < j; k++) {
            l = l << 8 | (long) data[i + (flag ? k : j - k - 1)] & 255L;
        }
        return l;
    }

    /**
     * Reads the image table from resource /13.
     * The images themselves are loaded on demand by loadImage.
     */
    private static void loadImageTable() {
        // Must run before any loadImage or initImageSet call, because both read these arrays.
        armOverlays = new Image[2];
        armImages = new Image[2];
        imageInfo = new short[55];
        imageMasks = new short[55];
        imageFlags = new byte[55];
        rawTable = new byte[270];
        images = new Image[55];
        DataInputStream inputstream = new DataInputStream("/13".getClass().getResourceAsStream("/13"));
        try {
        	// The resource holds 54 records of 5 bytes: a big-endian info word, a big-endian stage
        	// mask and a flags byte. For example, info bytes 0x12 0x34 give package 9, entry 3,
        	// slot 4.
        	inputstream.read(rawTable, 0, 270);
        	for (int i = 0; i < 54; i++) {
        		imageInfo[i] = (short) (((rawTable[i * 5] << 8) & 65280) | (rawTable[i * 5 + 1] & 255));
        		imageMasks[i] = (short) ((rawTable[i * 5 + 2] << 8) | (rawTable[i * 5 + 3] & 255));
        		imageFlags[i] = rawTable[i * 5 + 4];
        	}
        	rawTable = null;
        	// The placeholder has every mask bit set and an image already made, so stage scans
        	// never try to load it.
        	imageMasks[54] = -1;
        	images[54] = Image.createImage(1, 1);
        	imageInfo[54] = -1;
        	inputstream.close();
        } catch (Exception exception) {
        }
    }

	 /**
	 * Load the image at the specified index.
	 * Does nothing if this image is already loaded.
	 */
	private static boolean loadImage(int index) {
        // Returns false only when the image is already present; otherwise it tries to load and
        // returns true even after a failure, so callers check images[index].
        if (images[index] != null) {
            return false;
        }
		int packageNo = ((imageInfo[index] >> 9) & 127);
		int entry = ((imageInfo[index] >> 4) & 31);
		int slot = (imageInfo[index] & 15);
		if (loadedKey != ((packageNo << 9) + (entry << 4))) {
			// Each imageInfo entry packs three fields: bits 9-15 the package number, bits 4-8 the
			// entry inside it, bits 0-3 the image slot. Entry 31 means a standalone resource
			// "/packageNo", and slot 15 means the bytes already form a whole image. Moving to
			// another package entry drops the cached header, because it only fits images of that
			// entry.
			resetImageCache();
		}
		// Entry 31 reads a standalone resource; any other entry is read from the package stream
		// after switchPackage moves it to that entry.
		try {
			InputStream stream = null;
			if (entry == 31) {
				if ((slot != 15) && (payloadData == null)) {
					String s = (new StringBuffer()).append("/").append(packageNo).toString();
					stream = s.getClass().getResourceAsStream(s);
				}
			} else {
				switchPackage(packageNo, entry);
				if (slot == 15) {
					chunkData = new byte[packageSize];
					packageStream.read(chunkData);
				} else if (loadedKey != packageNo) {
					stream = packageStream;
				}
			}

			// Shared layout: a little-endian header gives prefixLength, suffixLength and stride.
			// chunkData is prefixLength prefix bytes, a stride-sized hole, then suffixLength suffix
			// bytes. payloadData holds one stride-sized payload per image. Example: prefixLength
			// 100, stride 50, suffixLength 20 gives a 170-byte chunkData, and slot 2 copies
			// payloadData[100..150) into chunkData[100..150).
			if (slot != 15) {
				if (payloadData == null ) {
					prefixLength = (short) (((stream.read() & 0xff) + ((stream.read() & 0xff) << 8)));
					suffixLength = (short) (((stream.read() & 0xff) + ((stream.read() & 0xff) << 8)));
					stride = (short) (((stream.read() & 0xff) + ((stream.read() & 0xff) << 8)));
					// The 10 extra bytes are the three 2-byte length words plus the two 2-byte
					// words skipped below, so payloadData gets what remains of the entry.
					headerSize = prefixLength + suffixLength + 2 + 8;
					chunkData = new byte[prefixLength + suffixLength + stride];
					stream.skip(2);
					stream.read(chunkData, 0, prefixLength);
					stream.read(chunkData, prefixLength + stride, suffixLength);
					payloadData = new byte[packageSize - headerSize];
					stream.skip(2);
					stream.read(payloadData);
					if (entry == 31) {
						stream.close();
					}
				}
				// Each slot's payload starts at slot * stride and fills the hole between prefix
				// and suffix, so every image of an entry shares one prefix and suffix.
				System.arraycopy(payloadData, slot * stride, chunkData, prefixLength, stride);
			}

			if ((entry == 31) && (slot == 15)) {
				images[index] = Image.createImage((new StringBuffer()).append("/").append(packageNo).toString());
			} else {
				images[index] = Image.createImage(chunkData, 0, chunkData.length);
			}
			// Recording the key after success lets the next image from the same entry reuse
			// payloadData without reading the header again.
			loadedKey = (packageNo << 9) + (entry << 4);
		} catch (Exception exception) {
			// On failure the package stream and cache are dropped, so a retry starts by reopening
			// the package.
			System.out.println((new StringBuffer()).append("load image error : ").append(index).append(" ").append(exception.getMessage()).append(" ").append(chunkData).append(" ").append(packageStream).toString());
			closeStream();
		}
		System.out.println((new StringBuffer()).append("load image: ").append(index).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());
		return true;
	}

	private static void resetImageCache()
	{
		// Dropping payloadData is what makes the next loadImage read a header again.
		loadedKey = -1;
		payloadData = null;
		chunkData = null;
		prefixLength = 0;
		suffixLength = 0;
		stride = 0;
		headerSize = 0;
	}

	/**
	 * Unload the image at the specified index.
	 */
	private static void unloadImage(int index) {
		// Dropping the reference lets the garbage collector reclaim it; the slot is then counted
		// as missing by initImageSet when its mask matches again.
		images[index] = null;
	}

	/**
	 * Positions the package stream at the given entry of package /packageNo,
	 * reopening the package when needed.
	 */
	private static void switchPackage(int packageNo, int offset) {
        // The stream only moves forward, so asking for an earlier entry or another package closes
        // it and reopens the resource.
        try {
            if (packageId == packageNo && offset == packageIndex) {
                return;
            }

            if (packageId != 1000 && (packageId != packageNo || offset < packageIndex)) {
                System.out.println((new StringBuffer()).append("Switch package: ").append(packageId).append(" --> ").append(packageNo).toString());
                closeStream();
            }
            String s = (new StringBuffer()).append("/").append(packageNo).toString();
            if (packageStream == null) {
                // A package starts with a 2-byte big-endian entry count and that many 2-byte end
                // offsets, counted from the end of that table. Count 3 with ends 10, 25, 40 gives
                // offsets 8, 18, 33, 48.
                packageStream = s.getClass().getResourceAsStream(s);
                byte buffer[] = new byte[2];
                packageStream.read(buffer);
                int count = (int) readUnsigned(buffer, 0, 2, true);
                packageOffsets = new int[count + 1];
                buffer = new byte[count << 1];
                packageStream.read(buffer);
                packageOffsets[0] = 2 + (count << 1);
                for (int j = 0; j < count; j++) {
                    packageOffsets[j + 1] = (int) readUnsigned(buffer, j << 1, 2, true) + packageOffsets[0];
                }

                packageIndex = -1;
                packageId = packageNo;
            }
            // The skip assumes the previous entry was read to its end, so the stream sits at
            // packageOffsets[packageIndex + 1]; after a fresh open packageIndex is -1 and the
            // stream sits at packageOffsets[0]. From the end of entry 0, entry 2 needs a skip of
            // 33 - 18 = 15 bytes.
            packageStream.skip(packageOffsets[offset] - packageOffsets[packageIndex + 1]);
            packageSize = packageOffsets[offset + 1] - packageOffsets[offset];

            packageIndex = offset;
        } catch (Exception exception) {
        }
    }

    /**
     * Resets the package bookkeeping to "no package open" before closing, then drops the image
     * cache because its header belongs to the closed stream.
     */
    private static void closeStream() {
        try {
            packageSize = 0;
            packageId = 1000;
            packageIndex = 0;
            packageOffsets = null;
            packageStream.close();
            packageStream = null;
            resetImageCache();
            collectGarbage();
        } catch (Exception exception) {
        }
    }

    /**
     * Writes the low j bytes of l starting at i, most significant first: 0x0102 with j = 2 gives
     * bytes 1, 2.
     */
    public static void writeLong(byte data[], int i, long l, int j) {
        for (int k = 0; k < j; k++) {
            data[i++] = (byte) ((l >> ((j - k - 1) << 3)) & 0xffL);
        }
    }

    /**
     * Draw entire screen (including HUD and overlays)
     */
    private void updateFrame(Graphics g) {
        // The static graphics are switched to the offscreen context first, because every drawing
        // helper draws through them.
        graphics = g;
        Renderer.graphics = g;
        frameCount++;
        // A zero or negative delta becomes 10 ms; while hidden and paused a delta of 100 ms or
        // more is capped at 100, so a long pause does not jump the game clock.
        frameDelta = now() - lastTime;
        if (frameDelta <= 0L) {
            frameDelta = 10L;
        } else if (hidden && Level.paused && frameDelta >= 100L) {
            frameDelta = 100L;
        }
        lastTime += frameDelta;
        lastFrameDelta = frameDelta;
        fpsCounter++;
        // fps is refreshed when the clock passes one second after the window start, and the window
        // then moves by exactly 1000 ms.
        if (lastTime > lastFpsTime + 1000L) {
            if (lastFpsTime == -1L) {
                lastFpsTime = lastTime;
            } else {
                lastFpsTime += 1000L;
            }
            fps = fpsCounter;
            fpsCounter = 0;
        }
        // Releases are applied before new presses are merged, so a key pressed and released within
        // one frame is still seen as held for that frame.
        releaseInput();
        latchInput();
        updateGame();
        // Bits 4, 17 and 18 (key codes -5, -7 and -6) are cleared after each update, so these keys
        // count for a single frame even when held.
        keyState &= ~0x60010;
        if (needsDialog) {
            startDialog();
            needsDialog = false;
        }
        // Queues run() after this paint completes, which keeps the frame loop going.
        Display.getDisplay(midlet).callSerially(this);
        hidden = false;
    }

    /**
     * Package 1, entry 0 starts with 205 big-endian offsets (410 bytes), followed by the string
     * bytes, whose length is the last offset.
     */
    private static void loadStrings() {
        stringOffsets = new short[205];
        switchPackage(1, 0);
        int i = 0;
        try {
            for (; i < 410; i += 2) {
                stringOffsets[i >> 1] = (short) (((packageStream.read() & 0xff) << 8) + (packageStream.read() & 0xff));
            }
            stringData = new byte[stringOffsets[204]];
            packageStream.read(stringData);
            closeStream();
            // patch the version number into the string table
            System.arraycopy(toByteArray(midlet.getAppProperty("MIDlet-Version")), 0, stringData, stringOffsets[36] + versionOffsets[Hud.language % 6], 5);
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("load string error !").append(exception.toString()).toString());
        }
    }

    /**
     * Each byte becomes one char of 0 to 255; -1 returns a single space instead of reading the
     * table.
     */
    public static String getString(int index) {
        String s = "";
        if (index == -1) {
            return " ";
        }
        for (int k = stringOffsets[index]; k < stringOffsets[index + 1]; k++) {
            s = (new StringBuffer()).append(s).append((char) (stringData[k] & 0xff)).toString();
        }
        return s;
    }

    /**
     * Each "%s" or "%S" consumes the next element of args in order, so args needs at least as many
     * entries as there are markers.
     */
    public static String formatString(int index, String args[]) {
        String s = "";
        int arg = 0;
        for (int k = stringOffsets[index]; k < stringOffsets[index + 1]; k++) {
            // "%s" or "%S" is replaced by the next argument
            if ((stringData[k] & 0xff) == 37 && k < stringOffsets[index + 1] - 1
                    && ((stringData[k + 1] & 0xff) == 83 || (stringData[k + 1] & 0xff) == 115)) {
                s = (new StringBuffer()).append(s).append(args[arg++]).toString();
                k++;
            } else {
                s = (new StringBuffer()).append(s).append((char) (stringData[k] & 0xff)).toString();
            }
        }
        return s;
    }

    /**
     * Images not used by stageMask are released and the needed ones not yet in memory are counted;
     * the placeholder at 54 is not touched.
     */
    private static void initImageSet(int stageMask) {
        missingCount = 0;
        for (int i = 0; i < 54; i++) {
            if ((imageMasks[i] & stageMask) == 0) {
                unloadImage(i);
            } else if (images[i] == null) {
                missingCount++;
            }
        }
        loadedCount = 0;
    }

    /**
     * stage already holds the new mask when this runs, because loadProgress assigns it before the
     * call.
     */
    private static void onStageChange() {
        if (stage == 8 || stage == 64) {
            Hud.releaseMenus(0, 1);
            loadSound(0);
            if (soundPlaying != 5) {
            	stopAllSounds();
            }
            if (stage == 8) {
                Hud.releaseMenus(15, 21);
            }
            if (Level.activeBoard != null) {
            	Level.releaseBoard();
            }
            Level.clearBoard();
        }
        // Leaving an in-level stage frees its players, panels, sprites, pools and level
        // menus.
        if (256 <= stage && 32768 >= stage) {
            if (players[0] != null) {
                try {
                    if (!Level.paused && Level.levelType != 1) {
                        stopSound(0);
                    }
                } catch (Exception exception) {
                }
                players[0].close();
            }
            players[0] = null;
            Sprites.panelGraphics = null;
            Sprites.panelImage = null;
            Sprites.labelImage = null;
            Sprite.release();
            releasePools();
            Hud.reset();
            Hud.releaseMenus(3, 14);
        }
        Hud.needsReload = true;
        initImageSet(stage);
    }

    /**
     * Runs the frame's game work; nothing happens while hidden, and each of the pauseFrames forces
     * a full redraw before the state's update.
     */
    private static void updateGame()
    {
        if (hidden) {
            return;
        }

    	if (pauseFrames > 0) {
            Hud.redrawAll();
            dirtyFlags = -1;
            Level.needsRedraw = true;
            pauseFrames--;
        }

        // The very first frame loads every step of stage 1 synchronously and then switches to the
        // menu state.
        if (gameState == 0) {
        	System.out.println((new StringBuffer()).append("total mem : ").append(Runtime.getRuntime().totalMemory()).toString());
            loadAllProgress(1);
            setState(1);
        } else if (gameState == 3) {
            Hud.update();
        } else if (gameState == 1) {
        	Hud.update();
        } else if (gameState == 2) {
        	Level.update();
        }
        drawDebugOverlay();
    }

    /**
     * Each call returns the step it finished, and the loop's increment moves to the next one.
     * Image steps resume the scan after the last image loaded, and the 59 returned when no image
     * is left makes the next step 60.
     */
    public static void loadAllProgress(int stageMask) {
        for (int step = 0; step <= 64; step++) {
            step = loadProgress(stageMask, step);
        }
    }

    /**
     * Switches to state 3 with Hud in loading mode 2, so loading can run step by step during
     * frames instead of all at once.
     */
    public static void setLoadState(int total, int index, int done) {
        loadTotal = total;
        loadIndex = index;
        loadDone = done;
        Hud.setLoadingMode(2);
        setState(3);
    }

    /**
     * Runs one loading step.
     * Steps 1-5 are events, 60-64 screen actions, the rest load the next missing image.
     *
     * @param stageMask the stage, whose images are loaded
     * @param step      current loading step
     * @return the step just done
     */
    public static int loadProgress(int stageMask, int step) {
        System.out.println((new StringBuffer()).append("Loading step : ").append(stageMask).append(" ").append(step).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());
        int result = step;
        // The first load only records the stage; later loads first release what the previous stage
        // used.
        if (0 == step) {
            if (stage != -1) {
                stage = stageMask;
                onStageChange();
            } else {
                stage = stageMask;
            }
        } else if (step <= 5 && step >= 1) {
            handleEvent((stage << 16) + step);
        } else {
        	if (step > 64 || step < 60) {
        		// Step s resumes the scan at image s - 6, so image j loaded at step j + 6 leads to
        		// a scan starting at j + 1 on the next step.
        		int j = step - 6;
        		do {
        			if ((images[j] == null) && ((imageMasks[j] & stageMask) != 0)) {
        				// Loading is retried until the image exists, with a garbage collection
        				// after each attempt.
        				while (images[j] == null) {
        					try {
        						loadImage(j);
        						collectGarbage();
        					} catch (Exception exception) {
        						collectGarbage();
        						System.out.println("Loading image error ,try again!");
        					}
        				}
        				System.out.println((new StringBuffer()).append("Loading image : ").append(j).toString());
        				result = j + 6;
        				loadedCount++;
        				collectGarbage();
        				return result;
        			}
        			j++;
        		} while (j < images.length);
        		closeStream();
        		// Closing the stream after the last image frees the package; returning 59 makes
        		// the caller's next step 60, the first screen action.
        		return 0x3b;
        	}
        	handleScreenAction((stage << 16) + step);
        }
        collectGarbage();
        return result;
    }

    /**
     * Prepares HUD state for a new level and marks every HUD part for redraw; lastTimeShown of
     * -2000 makes the timer draw on the first frame.
     */
    public static void initLevel() {
        dirtyFlags = -1;
        hudFlags = -1;
        lastTimeShown = -2000;
        shownChars = new char[4];
        nextChars = new char[4];
        forceBars = false;
        warningShown = false;
        // The stored record is used unless it is zero or less, in which case level parameter 0x11
        // is used, except in game mode 2.
        recordValue = Level.readSaveValue(Level.recordOffset, 4);
        if (recordValue <= 0 && Level.getGameMode() != 2) {
            recordValue = Level.getLevelParam(0x11);
        }
        // Only the low 16 bits of the stored record are kept.
        recordValue &= 0x0000ffff;

        barY = 0xc;
        progressMax = Level.goal;
        if (Level.levelType == 2) {
            progressShown = (progressPos = progressMax);
        } else {
            progressPos = 0;
            progressShown = 0;
        }

        if (Level.levelType == 5)
            barOffset = 0;
        else
            barOffset = 10;

        if (Level.levelType == 5 || Level.levelType == 4) {
            Sprite.addEffect(5, 2, 8, barY, 15, 3);
        }

        barColorA = Level.levelType == 2 ? 16711680 : 8126463;
        barColorB = 4435119;
        // hudFlags starts with every bit set: level types 3 and 4 keep the timer and drop bit 0x8,
        // all others drop the timer.
        if (Level.levelType != 3 && Level.levelType != 4) {
        	hudFlags &= ~0x10;
        } else {
        	hudFlags &= ~0x8;
        }

        if (Level.levelType == 1) {
            Renderer.setStyle(0x2300);
            if (Level.getLevelParam(0x5) > 1) {
                livesLabelWidth = 2+Renderer.textWidth(stringData, stringOffsets[134], stringOffsets[135]);
            } else {
                livesLabelWidth = 2+Renderer.textWidth(stringData, stringOffsets[133], stringOffsets[134]);
            }
        }

        // Game mode 2 uses exactly bits 0x1, 0x2 and 0x10: score, record and timer.
        if (Level.getGameMode() == 2) {
            hudFlags = 19;
        }
    }

    /**
     * Level type 1 uses its own title bar. Otherwise each HUD part is repainted only when its
     * dirty bit is set, and the timer and progress bar also update on their own schedule.
     */
    public static void drawHud() {
        if (Level.levelType == 1) {
            drawTitleBar();
            return;
        }

        if (dirtyFlags == -1) {
        	// fill title bar
        	graphics.setClip(0, 0, 128, 17);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 17);
        	Renderer.setStyle(772);
        	if ((hudFlags & 0x2) != 0 && (hudFlags & 0x10) == 0) {
        		Renderer.drawText(stringData, 0x45, 101, 0);
        	}
        	// draw line under title bar
        	graphics.setColor(0x00ffffff);
            graphics.setClip(0, 15, 129, 16);
            graphics.drawLine(0, 15, 129, 15);
        }

    	// draw the score
        if ((dirtyFlags & 0x1) != 0 && (hudFlags & 0x1) != 0 && !warningShown) {
        	int y;
        	if (Level.getGameMode() == 2) {
        		y = 4;
        	} else {
        		y = 0;
        	}

        	graphics.setClip(2, y, 49, 6);
        	graphics.setColor(0);
        	graphics.fillRect(2, y, 49, 6);
        	Renderer.setStyle(260);
        	// The low 16 bits of drawText's result are used as the label width, so the number is
        	// drawn one pixel after the label.
        	int width = (Renderer.drawText(stringData, 0xa, 2, y) & 0xffff) + 1;
        	drawNumber(Level.score, 6);
        	Renderer.setStyle(256);
        	Renderer.drawText(digitBuf, -1, width, y);
        	dirtyFlags &= ~0x1;
        }

        if ((dirtyFlags & 0x2) != 0 && (hudFlags & 0x2) != 0 && (hudFlags & 0x10) == 0 && Level.getGameMode() != 2) {
            graphics.setClip(101, 0, 49, 6);
            graphics.setColor(0);
            graphics.fillRect(101, 0, 49, 6);
            drawNumber(recordValue, 6);
            Renderer.setStyle(256);
            Renderer.drawText(digitBuf, -1, 101, 0);
            dirtyFlags &= ~0x2;
        }

        // draw the timer
        if ((hudFlags & 0x10) != 0) {
        	// The timer frame is redrawn when its dirty bit is set; clearing shownChars and
        	// lastTimeShown forces every digit to be drawn again below.
        	if ((dirtyFlags & 0x80) != 0) {
        		lastTimeShown = -2000;
        		int y = 0;
        		if (Level.getGameMode() == 2) {
        			y = 4;
        		}

        		if (warningShown) {
        			String time = (new StringBuffer()).append("29 ").append(getString(0xa1)).toString();
        			graphics.setColor(0);
        			graphics.setClip(0, 0, 192, 6);
        			graphics.fillRect(0, 0, 192, 6);
        			Renderer.setStyle(772);
        			Renderer.drawText(stringData, 9, 40, 0);
        			Renderer.setStyle(8448);
        			Renderer.setColor(16724364);
        			Renderer.drawText(toByteArray(time), -1, 45, -1);
        		} else {
        			graphics.setClip(103, y, 128, 6);
            		graphics.setColor(0);
            		graphics.fillRect(103, y, 128, 6);
        			Renderer.setStyle(772);
            		Renderer.drawText(stringData, 9, 105, y);
            		Renderer.setStyle(256);
        			Renderer.drawText(toByteArray(":"), -1, 115, y);
        		}
        		dirtyFlags &= ~0x80;
        		for (int i = 0; i < 4; i++) {
        			shownChars[i] = ' ';
        		}
        	}
        	// Digits are refreshed once per 1000 ms of counters[0]. The value shown is the time
        	// left, except in game mode 2, where the elapsed time is shown.
        	if (Level.counters[0] - lastTimeShown >= 1000) {
        		int remTime = Level.timeLimit * 1000 - Level.counters[0];	// time remaining
        		int startY = 0;
        		int baseX = 107;
        		if (Level.getGameMode() == 2) {
        			remTime = Level.counters[0];
        			startY = 4;
        		}

        		// At 30 s or less the display switches once to the large red two-character seconds
        		// form; the warningShown flag keeps it from being set up again.
        		if (remTime <= 30000 && Level.getGameMode() != 2 && !warningShown) {
        			warningShown = true;
        			String time = (new StringBuffer()).append("29 ").append(getString(0xa1)).toString();
        			graphics.setColor(0);
        			graphics.setClip(0, 0, 192, 6);
        			graphics.fillRect(0, 0, 192, 6);
        			Renderer.setStyle(772);
        			Renderer.drawText(stringData, 9, 40, 0);
        			Renderer.setStyle(8448);
        			Renderer.setColor(16724364);
        			Renderer.drawText(toByteArray(time), -1, 45, -1);
        		}

        		int charW = 4, charH = 6;
        		byte offsets[] = timeOffsets;
        		int count = 4;
        		if (warningShown) {
        			startY = -1;
        			baseX = 45;
        			offsets = timeOffsetsWide;
        			Renderer.setStyle(8448);
        			Renderer.setColor(16724364);
        			charW = 8;
        			charH = 8;
        			count = 2;
        		} else {
        			Renderer.setStyle(256);
        		}

    			// For example, 95000 ms left gives 95 s, 1 min 35 s, and the text "0135" drawn at
    			// x 107, 111, 117 and 121 around the colon at 115. In warning mode 7400 ms gives
    			// "07" plus the unit string, and only the first two characters are drawn.
    			int totalSeconds = remTime / 1000;
        		int minutes = totalSeconds / 60;
        		int seconds = totalSeconds - minutes * 60;
        		String time;
        		if (warningShown) {
        			time = (new StringBuffer()).append(seconds).append(" ").append(getString(0xa1)).toString();
        			if (seconds < 10) {
        				time = (new StringBuffer()).append("0").append(time).toString();
        			}
        		} else {
        			String minuteText = (new StringBuffer()).append("").append(minutes).toString();
        			// pad the minutes to 2 digits if less than 10
        			if (minutes < 10) {
        				minuteText = (new StringBuffer()).append("0").append(minuteText).toString();
        			}
        			if (seconds < 10) {
        				time = (new StringBuffer()).append(minuteText).append("0").append(seconds).toString();
        			} else {
        				time = (new StringBuffer()).append(minuteText).append(seconds).toString();
        			}
        		}
        		// redraw only the characters that changed
        		for (int i = 0; i < count; i++) {
        			nextChars[i] = time.charAt(i);
        			if (nextChars[i] != shownChars[i]) {
        				graphics.setColor(0);
        				graphics.setClip(baseX + offsets[i], startY, charW, charH);
        				graphics.fillRect(baseX + offsets[i], startY, charW, charH);
        				Renderer.drawText(toByteArray((new StringBuffer()).append("").append(nextChars[i]).toString()), -1, baseX + offsets[i], startY);
        				shownChars[i] = nextChars[i];
        			}
        		}
        		lastTimeShown = Level.counters[0];
        	}
        }

        // Repaints the two stripes of the top bar in a colour chosen by game mode and level type;
        // forceBars repaints them even when clean.
        if ((dirtyFlags & 0x4) != 0 || forceBars) {
        	if (Level.getGameMode() == 2) {
        		graphics.setColor(4900599);
        		graphics.setClip(0, 0, 128, 4);
        		graphics.fillRect(0, 0, 128, 4);
        		graphics.setClip(0, 11, 128, 4);
        		graphics.fillRect(0, 11, 128, 4);
        	} else if (Level.getGameMode() == 0 && Level.levelType == 2) {
        		graphics.setColor(21327);
        		graphics.setClip(0, 7, 128, 2);
        		graphics.fillRect(0, 7, 128, 2);
        		graphics.setClip(0, 13, 128, 2);
        		graphics.fillRect(0, 13, 128, 2);
        	}
        	else
        	{
        		graphics.setColor(8363207);
        		graphics.setClip(0, 7, 128, 2);
        		graphics.fillRect(0, 7, 128, 2);
        		graphics.setClip(0, 13, 128, 2);
        		graphics.fillRect(0, 13, 128, 2);
        	}
        	dirtyFlags &= ~0x4;
        }

        // progress bar, animated toward its target value
        if ((hudFlags & 0x20) != 0 && ((dirtyFlags & 0x8) != 0 || progressPos != progressShown)) {
            int remaining;
            // remaining is the gap between target and maximum, and never negative; a target above
            // the maximum is pulled back to it.
            if ((remaining = progressMax - progressShown) < 0) {
                remaining = 0;
                progressShown = progressMax;
            }

            int direction = 1;
            if (Level.levelType == 2) {
                direction = -1;
            }

            // progressPos moves two units per frame toward progressShown, upward normally and
            // downward for level type 2, and stops on it instead of stepping past.
            if ((progressShown - progressPos) * direction > 0) {
                progressPos += (direction << 1);
                if ((progressShown - progressPos) * direction <= 0) {
                    progressPos = progressShown;
                }
            }

            int barMin = progressPos;
            int barMax = progressShown;
            if (Level.levelType == 2) {
            	barMin = progressShown;
                barMax = progressPos;
            }

            // Values map onto 124 pixels starting at x = 2; with progressMax 50, a value of 20
            // gives 2 + 2480 / 50 = 51.
            barLeft = 2 + barMin * 124 / progressMax;
            barRight = 2 + barMax * 124 / progressMax;
            if (Level.levelType == 2) {
                // A non-zero value that rounds to the left edge is moved one pixel right, so a
                // small non-zero part stays visible.
                if (barMin > 0 && barLeft == 2) {
                    barLeft = 3;
                }
                if (barMax > 0 && barRight == 2) {
                    barRight = 3;
                }
            }
            barY = barRight + barOffset;
            if (Level.hudMode != 1) {
            	graphics.setClip(2, 9, 124, 4);
                graphics.setColor(0);
                graphics.fillRect(2, 9, 124, 4);
            }
            // The first colour fills up to barLeft, starting at Level.barStart when that is 2 or
            // more; the second colour covers barLeft to barRight, the part still animating.
            graphics.setClip(2, 10, barLeft - 2, 2);
            graphics.setColor(barColorA);
            int tail = 2;
            int fillWidth = barLeft - 2;
            if (2 <= Level.barStart) {
                tail = Level.barStart;
                fillWidth = barLeft - Level.barStart;
            }
            graphics.fillRect(tail, 10, fillWidth, 2);
            graphics.setClip(barLeft, 10, barRight - barLeft, 2);
            graphics.setColor(barColorB);
            graphics.fillRect(barLeft, 10, barRight - barLeft, 2);
            String text = (new StringBuffer()).append("").append(remaining).toString();
            Renderer.setStyle(256);
            if (Level.hudMode == 0 && !debugMode) {
                Renderer.drawText(toByteArray(text), -1, 58, 8);
            }
            dirtyFlags &= ~0x8;
        }
    }

    /**
     * Draws the label and the icon row of level type 1 and starts a flash when counters[3]
     * changes.
     */
    private static void drawTitleBar() {
    	int icons = Level.getLevelParam(0x5);
        int x;
        // The label and the icon row are centred as one block, 11 pixels per icon. Example:
        // livesLabelWidth 30 and 3 icons give a left edge of 32 for the label and 62 for the icons.
        int labelX = x = (128 - (livesLabelWidth + 0xb * icons)) >> 1;
        x += livesLabelWidth;
        int j = Level.counters[3];
        if (flashFrames > 0) {
            flashFrames--;
        }
        if (dirtyFlags == -1) {
        	graphics.setClip(0, 0, 128, 127);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 0x10);
            graphics.setColor(8105430);
            graphics.setClip(0, 0, 128, 2);
            graphics.fillRect(0, 0, 128, 2);
            graphics.setClip(0, 13, 128, 2);
            graphics.fillRect(0, 13, 128, 2);
            if (hudFlags != 0) {
                Renderer.setStyle(8448);
                String text = getString(0x85);
                if (icons > 1) {
                	text = getString(0x86);
                }
                Renderer.drawText(toByteArray(text), -1, labelX, 3);
                Renderer.setClip(x, 3, 0xb * icons, 10);
                // Module 20 is drawn across all icons, then module 19 is clipped to the first
                // icons - counters[3] icons, one more while a flash is running.
                Renderer.instances[5].drawModule(20, x, 3);
                if (flashFrames > 0)
                {
                	Renderer.setClip(x, 3, 0xb * (icons - j + 1), 10);
                }
                else
                {
                	Renderer.setClip(x, 3, 0xb * (icons - j), 10);
                }
                Renderer.instances[5].drawModule(19, x, 3);
            }
            graphics.setColor(14671839);
            graphics.setClip(0, 0xf, 128, 16);
            graphics.drawLine(0, 0xf, 128, 0xf);
            dirtyFlags = 0;
        }
        if (j != lastCounter) {
        	// The flash is placed on the icon that module 19 no longer covers: with 3 icons and
        	// lastCounter 0, a new count of 1 puts it at x + 22, the third icon.
        	Sprite.addClippedEffect(5, 3, x + 0xb * (icons - lastCounter - 1), 3, 0, 0, 128, 127, 1);
        	flashFrames = 16;
            lastCounter = j;
        }
    }

    /**
     * 0 always clears. Another value replaces the current effect only if its top byte is at least
     * as high, so an equal byte also replaces. Top byte 0x55 (the literal 1426063360) gets 1400
     * instead of 1000.
     */
    public static void setEffect(int value) {
        if (value == 0 || (effectCode & 0xff000000) <= (value & 0xff000000)) {
            effectCode = value;
            if (1426063360 == (value & 0xff000000)) {
                effectDuration = 1400;
            } else {
                effectDuration = 1000;
            }
        }
    }

    /**
     * Draws the current message effect, chosen by the top byte of effectCode; in level type 1 only
     * effects with a 0x30000000 bit set are kept.
     */
    public static void drawTimedEffect() {
        if ((effectCode & 0x30000000) == 0 && Level.levelType == 1) {
            effectCode = 0;
            return;
        }
        int hi = effectCode & 0xff000000;
        if (hi == 0) {
            return;
        }
        // The hint effect ends for good after more than 40 actions or 13 s of play; the finished
        // hint is saved in hintFlags.
        if (hi == 0x60000000 && (Level.actionCount > 40 || Level.counters[0] >= 13000)) {
            Level.hintDone = true;
            Level.hintFlags |= 2;
            readWriteRecord(true);
            setEffect(0);
            return;
        }

        // the low 24 bits hold the string index
        effectArg = effectCode & 0x00ffffff;
        Renderer.setStyle(4608);
    	// Top byte 0x55 is drawn lower on screen, at y 73; all others at y 19.
    	int y = hi == 0x55000000 ? 73 : 19;
    	if (hi == 0x45000000) {
    		// blinking red box behind the text
        	if (GameCanvas.frameCount % 4 >= 1 && effectArg != 0x54) {
        		Renderer.setStyle(512);
        		int width = 5 + Renderer.textWidth(stringData, stringOffsets[effectArg], stringOffsets[effectArg + 1]);
        		GameCanvas.graphics.setColor(0xff0000);
        		GameCanvas.graphics.setClip(0, 0, 128, 127);
        		GameCanvas.graphics.fillRoundRect((128 - width) >> 1, y, width, 11, 3, 3);
        	}
        	// Clearing effectCode here makes 0x45 a single-call effect, but the local hi keeps its
        	// value, so the text below is still drawn over the box this time.
        	effectCode = 0;
    	}
    	if (hi == 0x60000000 || hi == 0x70000000) {
    		Renderer.setStyle(512);
            // The 0x60 hint draws on every frame; 0x70 blinks, drawing on frames 3 to 7 of each 8
            // until three blinks are done.
            if (hi == 0x60000000 || (frameCount % 8 >= 3 && blinkCount < 3)) {
                Renderer.drawText(stringData, effectArg, 64, 64);
                int targetObjX = Level.targetColumn;
                if (hi == 0x60000000) {
                    // The hint's column is kept off the first and last column; with the marker at
                    // column * 10 + boardX - 5, column 3 and boardX 14 give x 39.
                    if (targetObjX == 0) {
                        targetObjX = 1;
                    }
                    if (targetObjX == Level.columns - 1) {
                        targetObjX = Level.columns - 2;
                    }
                } else {
                    targetObjX = Level.cursorColumn;
                }
                int targetXPosition = targetObjX * 10 + Level.boardX - 5;
                Renderer.instances[5].drawFrame(18, targetXPosition, 86);
                if (hi == 0x70000000 && frameCount % 8 == 7) {
                    blinkCount++;
                }
            } else if (blinkCount >= 3) {
                Level.hintDone = true;
                Level.hintFlags |= 2;
                readWriteRecord(true);
                setEffect(0);
            }
        } else if (hi != 0x15000000) {
            if (effectArg == 0x54) {
                if (Level.hudMode != 1) {
                	GameCanvas.graphics.setClip(0, 0, 128, 127);
                	GameCanvas.graphics.drawImage(Sprites.labelImage, 64, 17, Graphics.HCENTER | Graphics.TOP);
                	effectX = (128 - Sprites.labelImage.getWidth()) / 2 - 1 < Level.boardX ? (128 - Sprites.labelImage.getWidth()) / 2 - 1 : Level.boardX;
                	effectW = Sprites.labelImage.getWidth() + 2 > Level.boardWidth ? Sprites.labelImage.getWidth() + 2 : Level.boardWidth;
                }
            } else {
            	Renderer.drawText(stringData, effectArg, 64, y);
            }
        }
    }

    /**
     * Only sprite 0 is drawn in hud mode 1. A bobbing offset is added to y for drawing and then
     * taken off again, so it does not add up in the stored position.
     */
    public static void updateSprites() {
        for (int i = 0; i < Sprite.count; i++) {
            if (i > 0 && (Level.hudMode == 1)) {
                continue;
            }
            // small bobbing offset that cycles every few frames
            int offset = ((8449 >> (((frameCount / 3) % 4) << 2)) & 0xf) - 1;
            Sprite sprite = Sprite.instances[i];
            int j = sprite.getX();
            int k = sprite.getY() + offset;
            sprite.setPosition(j, k);
            if (Sprite.visible[i]) {
                sprite.draw();
				// The attached sprite is drawn at the same bobbed position as sprite 0, so both
				// move together.
				if (0 == i && Sprite.attached != null && Sprite.attached.active) {
					Sprite.attached.setPosition(j, k);
					Sprite.attached.draw();
				}
                sprite.setPosition(j, k - offset);
            }
        }
    }

    public static void setState(int state) {
        gameState = state;
    }

    /**
     * Resets the clip to the full screen first, so the fill is not cut by an earlier clip.
     */
    public static void fillRectWithColor(int x, int y, int w, int h, int color) {
        setClipRect(0, 0, 128, 127);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public static void fillClipRect(int x, int y, int w, int h, int color) {
        setClipRect(x, y, w, h);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * The four corner pixels are left out; a 10 by 10 rectangle at (0, 0) draws rows 0 and 9 from
     * x 1 to 8, and columns 0 and 9 from y 1 to 8.
     */
    public static void drawRectOutline(int x, int y, int w, int h) {
        int r = x + w - 1;
        int b = y + h - 1;
        graphics.drawLine(x + 1, y, r - 1, y);
        graphics.drawLine(x + 1, b, r - 1, b);
        graphics.drawLine(x, y + 1, x, b - 1);
        graphics.drawLine(r, y + 1, r, b - 1);
    }

    public static final void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Maps a key code to its bit from keyCodeTable: code 50 is at index 7 and gives 128; codes not
     * in the table give 0.
     */
    private static int keyToBit(int i) {
        for (int j = 0; j < 19; j++) {
            if (keyCodeTable[j] == i) {
                return 1 << j;
            }
        }
        return 0;
    }

    // true on a fresh press, then repeats after a hold delay
    public static boolean isActionTriggered(int i) {
        // A fresh press returns true and stamps keyPressTime; a held key returns false for 200 ms,
        // then false again until 450 ms, then true on every call.
        if ((keyState & i) != 0) {
            if ((keysPressed & i) != 0) {
                // Keys with bits 4 or 10 (codes -5 and 53) never repeat while held unless the mask
                // is -1.
                if (lastTime - keyPressTime < 200L || i != -1 && (i & 0x410) != 0) {
                    repeatArmed = false;
                    return false;
                }
                if (repeatArmed) {
                    return true;
                }
                if (lastTime - keyPressTime > 450L) {
                    repeatArmed = true;
                    return true;
                } else {
                    return false;
                }
            }
            repeatArmed = false;
            keyPressTime = lastTime;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Presses run through the cheat parser first. A key inside the mask group removes every key of
     * that group from keyState, so only the newest of them is held once latched.
     */
    private static void handleKeyDown(int keyCode) {
    	applyKey(keyCode);
		int i;
		if (((i = keyToBit(keyCode)) & 10895) != 0) {
            keyState &= -10896;
        }
        pendingKeys |= i;
    }

    /**
     * Merges the collected presses; keysPressed keeps only keys that were already held before this
     * merge.
     */
    private static void latchInput() {
        keyState |= pendingKeys;
        pendingKeys = 0;
        keysPressed = keysPrev & keyState;
    }

    private static void handleKeyUp(int key) {
        pendingReleases |= keyToBit(key);
    }

    /**
     * A release that arrived together with a new press of the same key is kept for the next frame,
     * so a quick tap still shows as held for one frame.
     */
    private static void releaseInput() {
    	int mask = pendingReleases & ~(pendingKeys);
        keyState &= ~mask;
        pendingReleases &= ~mask;
        keysPrev = keyState;
    }

    /**
     * Keeps only the low 8 bits of each char, matching the one-byte characters of stringData.
     */
    public static byte[] toByteArray(String s) {
        char chars[] = s.toCharArray();
        byte data[] = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            data[i] = (byte) chars[i];
        }
        return data;
    }

    /**
     * True when i lies between j and k inclusive, whichever of the two is larger.
     */
    public static boolean isBetween(int i, int j, int k) {
        if (i <= j && i >= k || i <= k && i >= j) {
            return true;
        }
        return false;
    }

    /**
     * Gives a value from i to j inclusive: randomInt(2, 5) returns 2 plus the absolute random
     * value modulo 4.
     */
    public static int randomInt(int i, int j) {
        int k;
        if ((k = random.nextInt()) < 0) {
            k = -k;
        }
        return i + k % (((j - i) + 1));
    }

    // table holds cumulative weights; the last entry is the total
    public static int pickWeighted(short table[], int i) {
        // i is the table length and table[i - 1] the total. The draw is from 1 to the total, and
        // the result is the first index whose running sum reaches it: with {3, 5, 10}, a draw of 4
        // gives index 1.
        int j = randomInt(0, table[i - 1] - 1) + 1;
        int k = 0;
        while (j > table[k++]) {
        }
        return k - 1;
    }

    /**
     * Pads with zeros to at least j digits and grows further for longer numbers: 42 with j = 6
     * fills indexes 10 to 15 with "000042" and leaves digitIndex at 10.
     */
    private static void drawNumber(int i, int j) {
        digitIndex = 15;
        for (int k = 15 - j; digitIndex > k || 0 != i; digitIndex--) {
            digitBuf[digitIndex] = (byte) (48 + i % 10);
            i /= 10;
        }
        digitIndex++;
    }

    /**
     * Skipped in gameState 0, which covers the whole first synchronous load.
     */
    public static void collectGarbage() {
        if (gameState != 0) {
            System.gc();
            Thread.yield();
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Integer square root by Newton's iteration from a table-based first guess; zero and negative
     * inputs return 0.
     */
    public static int sqrt(long l) {
        if (l <= 0L) {
            return 0;
        }
        long top = l;
        byte shift = 0;
        for (; top > 15L; shift += 4) {
            top >>= 4;
        }
        // initial guess from a packed table indexed by the highest nibble
        long guess = l >> ((byte) (shift + (4919131752702878224L >> (byte) (top * 4L) & 7L)) >> 1);
        // Each step averages guess and l / guess, and stops once two successive guesses differ by
        // at most one.
        for (;;) {
            long next = guess + l / guess >> 1;
            if (guess - next <= 1L && next - guess <= 1L) {
                return (int) next;
            }
            guess = next;
        }
    }

    /**
     * Allocates the tables once; later calls do nothing until releasePools clears poolsReady.
     */
    public static void initPools() {
        if (!poolsReady) {
            poolSizes = new byte[10];
            poolEntries = new byte[10][];
            poolPositions = new byte[10][];
            poolCursors = new byte[10];
            poolsReady = true;
        }
    }

    public static void releasePools() {
        poolSizes = null;
        poolEntries = null;
        poolPositions = null;
        poolCursors = null;
        poolsReady = false;
        nextPool = 0;
    }

    public static int createPool(int size) {
        // At most 10 pools exist until releasePools; ids are handed out in order starting at 0.
        poolEntries[nextPool] = new byte[size];
        resetPool(nextPool);
        // The returned id is the pool's index in every pool table.
        return nextPool++;
    }

    /**
     * Hands out the value at the first unused position and marks it used.
     */
    public static int takePoolEntry(int id) {
        // Each pool keeps a permutation of 0..size-1. The first poolSizes entries are in use,
        // and poolPositions maps a value back to its position. Positions are bytes, so a pool
        // holds at most 127 values.
        byte pos = poolSizes[id];
        byte entry = poolEntries[id][pos];
        poolPositions[id][entry] = pos;
        // The used count stops at length - 1, so at that point a take returns the value at that
        // position again without counting it.
        if (poolSizes[id] + 1 < poolEntries[id].length) {
            poolSizes[id]++;
        }
        return entry;
    }

    public static int getPoolSize(int id) {
        return poolSizes[id];
    }

    /**
     * Returns 0 after swapping the released value to the end of the used part, or -1 when its
     * recorded position lies beyond the used count. For example, with used values [0, 1],
     * releasing 0 leaves [1, 0] with one used.
     */
    public static int releasePoolEntry(int id, int entry) {
        byte pos;
        // Releasing the entry under the iteration cursor moves the cursor back one. The entry
        // swapped into its place is then visited by the next nextPoolEntry.
        if ((pos = poolPositions[id][entry]) == poolCursors[id]) {
            poolCursors[id]--;
        }
        byte table[] = poolEntries[id];
        if (poolSizes[id] < pos) {
            return -1;
        }
        poolSizes[id]--;
        byte last = poolSizes[id];
        // move the last used entry into the freed position
        table[pos] = table[last];
        poolPositions[id][table[pos]] = pos;
        table[last] = (byte) entry;
        return 0;
    }

    /**
     * Iteration starts on a cursor of -1 and ends with -1, which also resets the cursor, so
     * callers loop until -1.
     */
    public static int nextPoolEntry(int id) {
        if (poolCursors[id] < 0) {
            firstPoolEntry(id);
        } else {
            poolCursors[id]++;
        }
        byte pos;
        if ((pos = poolCursors[id]) < poolSizes[id] && pos >= 0) {
            return poolEntries[id][pos];
        }
        poolCursors[id] = -1;
        return poolCursors[id];
    }

    /**
     * An empty pool returns -1 and leaves the cursor at -1.
     */
    public static int firstPoolEntry(int id) {
        if (poolSizes[id] == 0) {
            poolCursors[id] = -1;
            return -1;
        }
        poolCursors[id] = 0;
        return poolEntries[id][0];
    }

    /**
     * Refills the pool with 0 to length - 1 in order and marks every value unused; the position
     * table is made new.
     */
    public static void resetPool(int id) {
        int length = poolEntries[id].length;
        for (int i = 0; i < length; i++) {
            poolEntries[id][i] = (byte) i;
        }
        poolPositions[id] = new byte[length];
        poolSizes[id] = 0;
    }

    /**
     * Reads the planet table from resource /40 into Level; a read failure leaves the tables partly
     * filled and is ignored.
     */
    private static void loadPlanets() {
        try {
            String path = "/40";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            // A count is followed by cumulative end positions, turned into per-planet sizes here;
            // the records come after them.
            int count = stream.readUnsignedShort();
            short sizes[] = new short[count];
            short total = 0;
            for (int i = 0; i < count; i++) {
                sizes[i] = (short) (stream.readUnsignedShort() - total);
                total += sizes[i];
            }
            Level.planetParams = new short[count][];
            Level.planetInfo = new byte[count][];
            Level.planetValues = new short[count];
            Level.blockTypes = new byte[count][];
            Level.blockWeights = new short[count][];
            for (int i = 0; i < count; i++) {
                short params[] = new short[20];
                byte info[] = new byte[7];
                // Each record's fields are stored in a fixed order that differs from the index
                // order of params, so reads and indexes must stay in step with the resource.
                info[2] = stream.readByte();
                info[3] = stream.readByte();
                info[4] = stream.readByte();
                info[5] = stream.readByte();
                params[1] = stream.readShort();
                params[3] = stream.readShort();
                params[4] = stream.readShort();
                params[0] = stream.readShort();
                params[2] = stream.readShort();
                params[5] = stream.readShort();
                params[6] = stream.readShort();
                params[7] = stream.readShort();
                params[8] = stream.readShort();
                params[9] = stream.readShort();
                params[10] = stream.readShort();
                params[11] = stream.readShort();
                params[18] = stream.readShort();
                params[12] = stream.readShort();
                params[15] = stream.readShort();
                params[13] = stream.readShort();
                params[14] = stream.readShort();
                params[16] = stream.readShort();
                params[17] = stream.readShort();
                params[19] = stream.readShort();
                info[0] = stream.readByte();
                Level.planetValues[i] = stream.readShort();
                info[1] = stream.readByte();
                info[6] = stream.readByte();
                // info[6] gives the number of block types, each followed by its weight byte.
                byte types[] = new byte[info[6]];
                short typeWeights[] = new short[info[6]];
                for (int j = 0; j < info[6]; j++) {
                    types[j] = stream.readByte();
                    typeWeights[j] = (short) stream.readByte();
                }
                Level.planetParams[i] = params;
                Level.planetInfo[i] = info;
                Level.blockTypes[i] = types;
                Level.blockWeights[i] = typeWeights;
            }
            stream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * -1 clears the message. Mode 0 hides it and asks the board to redraw over where it was.
     */
    public static void setMessage(int id, int mode) {
        messageId = id;
        if (id == -1) {
            messageHeight = 0;
        } else {
            short start = stringOffsets[id];
            int length = stringOffsets[id + 1] - start;
            int lines = 1;
            // '^' starts a new line
            for (int i = 0; i < length; i++) {
                if (stringData[start + i] == 94) {
                    lines++;
                }
            }
            // Each '^' starts another 10-pixel line; two lines give a height of 29 and put the
            // prompt at y 36 + 29 + 2 = 67.
            messageHeight = 6 + lines * 10 + 3;
            messageY = 36 + messageHeight + 2;
        }
        messageMode = mode;
        if (messageMode == 0) {
            Level.needsRedraw = true;
        }
    }

    /**
     * Draws a header band at y 23, the body below it at y 36, and a prompt that blinks on half the
     * frames, each of which requests a board redraw.
     */
    public static void drawMessage() {
        if (Level.showMessages && messageMode != 0) {
            fillClipRect(0, 23, 128, 13, 9033873);
            fillClipRect(0, 36, 128, messageHeight, 12252090);
            graphics.setClip(0, 0, 128, 127);
            Renderer.setStyle(512);
            Renderer.lineSpacing = 11;
            Renderer.drawText(stringData, 104, 64, 26);
            Renderer.drawWrappedText(stringData, messageId, 64, 42);
            if (frameCount % 4 < 2) {
                Renderer.drawText(stringData, 116, 64, messageY);
                Level.needsRedraw = true;
            }
            if (messageId == 106) {
                Renderer.setStyle(1073750529);
                Renderer.drawText(stringData, 105, 64, 41);
                Renderer.charSpacing = 0;
            }
        }
    }

    /**
     * Creates all nine players from package 2, entries 0 to 8, in order, so the package stream
     * only moves forward.
     */
    private static void loadAllSounds() {
        for (int i = 0; i < 9; i++) {
            loadSound(i);
        }
    }

    /**
     * Reads the whole entry into memory and makes a MIDI player from it; players already made are
     * kept, and failures leave the slot null.
     */
    private static void loadSound(int index) {
        if (players[index] == null) {
            try {
                switchPackage(2, index);
                byte data[] = new byte[packageSize];
                packageStream.read(data);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                players[index] = Manager.createPlayer(stream, "audio/midi");
                stream.close();
                System.gc();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Starting a sound first stops the one currently playing, so only one player runs at a time.
     */
    public static void playSound(int index) {
        // The same sound is not restarted while it is playing.
        if (index >= 0 && soundEnabled != 0 && (index != soundPlaying || players[index].getState() != Player.STARTED)) {
            try {
                if (players[index] == null) {
                    loadSound(index);
                }
                if (players[index] != null) {
                    stopSound(soundPlaying);
                    soundPlaying = index;
                    players[index].realize();
                    players[index].prefetch();
                    players[index].start();
                }
            } catch (Exception exception) {
            }
        }
    }

    public static void stopAllSounds() {
        for (int i = 0; i < 9; i++) {
            stopSound(i);
        }
    }

    /**
     * soundPlaying is cleared in the finally block, even when stop throws.
     */
    private static void stopSound(int index) {
        if (index >= 0 && players != null && players[index] != null) {
            try {
                players[index].stop();
                if (players[index].getState() != Player.PREFETCHED) {
                    Thread.yield();
                }
            } catch (Exception exception) {
            } finally {
                soundPlaying = -1;
            }
        }
    }

    public static void stopCurrentSound() {
        stopSound(soundPlaying);
    }

    /**
     * Only the first interruption is recorded, so a second pause does not overwrite the saved
     * sound and state.
     */
    private static void interruptSound() {
        if (soundInterrupted == -1) {
            savedState = (gameState << 16) + Level.playState;
            System.out.println((new StringBuffer()).append("s_gameStateWhenSoundInterrupted = ").append(savedState).toString());
            soundInterrupted = soundPlaying;
            stopCurrentSound();
            System.out.println((new StringBuffer()).append("s_soundInterrupted = ").append(soundInterrupted).toString());
        }
    }

    /**
     * Sound resumes only if the game returned to the state saved at interruption; otherwise the
     * saved sound stays pending.
     */
    private static void resumeSound() {
        if (soundInterrupted != -1 && savedState == (gameState << 16) + Level.playState) {
            System.out.println((new StringBuffer()).append("sound resume : ").append(soundInterrupted).toString());
            playSound(soundInterrupted);
            soundInterrupted = -1;
            savedState = -1;
        }
    }

    /**
     * true opens resource /22 for the read helpers; false closes it.
     */
    private static void openDataStream(boolean open) {
        try {
            if (open) {
                dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/22"));
                return;
            }
            dataStream.close();
            dataStream = null;
        } catch (Exception exception) {
        }
    }

    /**
     * Returns null on any read failure instead of throwing.
     */
    private static byte[] readBytes(int count) {
        try {
            byte data[] = new byte[count];
            dataStream.readFully(data);
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    public static short[] readShorts(int count) {
        try {
            short data[] = new short[count];
            for (int i = 0; i < count; i++) {
                data[i] = dataStream.readShort();
            }
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    public static int[] readInts(int count) {
        try {
            int data[] = new int[count];
            for (int i = 0; i < count; i++) {
                data[i] = dataStream.readInt();
            }
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The tables are read in a fixed sequence from one stream, so their order and sizes must match
     * the resource layout exactly.
     */
    private static void loadData() {
        openDataStream(true);
        bigData = readBytes(2796);
        Level.levelTable = readBytes(1092);
        Level.bonusTable = readShorts(9);
        Sprite.animLengths = readBytes(4);
        Sprite.animFrames = readShorts(32);
        Sprite.animSpeeds = readBytes(4);
        // These four values are read only to move past them.
        readShorts(4);
        Hud.menuOffsets = readShorts(6);
        Hud.menuSizes = readShorts(6);
        Level.patternTable = readShorts(728);
        Hud.menuLayout = readShorts(24);
        openDataStream(false);
    }
}
