import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. The phone creates it and calls startApp, which makes the one
 * GameCanvas; the canvas runs the game from there.
 */
public final class GloftMTOS extends MIDlet {
	public static GloftMTOS instance;

	protected void startApp() {
		// startApp runs again after a pause; only the first call makes the canvas.
		if (instance == null) {
			instance = this;
			new GameCanvas(this);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
