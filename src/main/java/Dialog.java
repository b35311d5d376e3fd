import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Swaps the canvas's soft-key commands off the frame loop: the loop stops while it runs and goes
 * on when it is done. Label A becomes an OK command (soft key -6 in the game), label B a SCREEN
 * command (soft key -7).
 */
public final class Dialog extends Thread {
	private final GloftMTOS midlet;
	private final Command oldA;
	private final Command oldB;
	private final String labelA;
	private final String labelB;

	public Dialog(GloftMTOS midlet, Command oldA, Command oldB, String labelA, String labelB) {
		this.midlet = midlet;
		this.oldA = oldA;
		this.oldB = oldB;
		this.labelA = labelA;
		this.labelB = labelB;
	}

	public void run() {
		Display display = Display.getDisplay(midlet);
		GameCanvas canvas = (GameCanvas) display.getCurrent();
		if (oldA != null) {
			canvas.removeCommand(oldA);
		}
		if (oldB != null) {
			canvas.removeCommand(oldB);
		}
		GameCanvas.okCommand = new Command(labelA, Command.OK, 1);
		GameCanvas.screenCommand = new Command(labelB, Command.SCREEN, 1);
		canvas.addCommand(GameCanvas.okCommand);
		canvas.addCommand(GameCanvas.screenCommand);
		canvas.setCommandListener(canvas);
		GameCanvas.worker = null;
		display.callSerially(canvas);
	}
}
