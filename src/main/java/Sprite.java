import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's sprites (0 is the cursor; attached is drawn on it) and short effects: animations of
 * Renderer frames that each hold a slot of a GameCanvas pool while they play.
 */
public final class Sprite {
	private static final int SLOTS = 8;
	public static int count;
	public static Sprite instances[];
	public static boolean visible[];
	public static Sprite attached;
	public static int animMode;
	public static int animFrame;
	/** Four animations: their lengths, 8 Renderer frames each, and game frames a step. */
	public static byte animLengths[];
	public static short animFrames[];
	public static byte animSpeeds[];
	static int pool;
	private static int effRenderer[] = new int[SLOTS];
	private static int effAnim[] = new int[SLOTS];
	private static int effX[] = new int[SLOTS];
	private static int effY[] = new int[SLOTS];
	private static int effClip[] = new int[SLOTS * 4];
	private static int effSpeed[] = new int[SLOTS];
	private static int effLoops[] = new int[SLOTS];
	private static int effStep[] = new int[SLOTS];
	private static int effTick[] = new int[SLOTS];

	public boolean active;
	public Image image;
	private int x;
	private int y;

	public static void init() {
		pool = GameCanvas.createPool(SLOTS);
		instances = new Sprite[] { new Sprite() };
		visible = new boolean[1];
		count = 1;
		attached = new Sprite();
	}

	public static void release() {
		instances = null;
		visible = null;
		attached = null;
		count = 0;
	}

	/** Plays animation anim of Renderer renderer at x, y, a step every frames frames, loops times. */
	public static void addEffect(int renderer, int anim, int x, int y, int frames, int loops) {
		start(renderer, anim, x, y, frames, loops, 0, 0, 128, 127);
	}

	/** Like addEffect, at the animation's own speed and drawn only inside the clip. */
	public static void addClippedEffect(int renderer, int anim, int x, int y, int clipX, int clipY, int clipW, int clipH, int loops) {
		start(renderer, anim, x, y, animSpeeds[anim], loops, clipX, clipY, clipW, clipH);
	}

	private static void start(int renderer, int anim, int x, int y, int speed, int loops, int clipX, int clipY, int clipW, int clipH) {
		int id = GameCanvas.takePoolEntry(pool);
		effRenderer[id] = renderer;
		effAnim[id] = anim;
		effX[id] = x;
		effY[id] = y;
		effSpeed[id] = speed;
		effLoops[id] = loops;
		effStep[id] = 0;
		effTick[id] = 0;
		effClip[id * 4] = clipX;
		effClip[id * 4 + 1] = clipY;
		effClip[id * 4 + 2] = clipW;
		effClip[id * 4 + 3] = clipH;
	}

	/** Draws every running effect and moves it on; one that has played all its loops gives its slot back. */
	public static void updateEffects() {
		for (int id = GameCanvas.firstPoolEntry(pool); id != -1; id = GameCanvas.nextPoolEntry(pool)) {
			int anim = effAnim[id];
			Renderer.setClip(effClip[id * 4], effClip[id * 4 + 1], effClip[id * 4 + 2], effClip[id * 4 + 3]);
			Renderer.instances[effRenderer[id]].drawFrame(animFrames[anim * 8 + effStep[id]], effX[id], effY[id]);
			if (++effTick[id] >= effSpeed[id]) {
				effTick[id] = 0;
				if (++effStep[id] >= animLengths[anim]) {
					effStep[id] = 0;
					if (--effLoops[id] <= 0) {
						GameCanvas.releasePoolEntry(pool, id);
					}
				}
			}
		}
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void draw() {
		if (image != null) {
			GameCanvas.graphics.setClip(0, 0, 128, 127);
			GameCanvas.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
