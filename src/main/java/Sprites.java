import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Images built at level start: the board's panel and the start label. */
public final class Sprites {
	public static Image panelImage;
	public static Graphics panelGraphics;
	public static Image labelImage;

	/** The board's background, 10 pixels a column and as high as the board. */
	public static void createPanel(int columns) {
		panelImage = Image.createImage(columns * 10, Level.ROWS * 10);
		panelGraphics = panelImage.getGraphics();
	}
}
