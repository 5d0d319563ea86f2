import javax.microedition.lcdui.Canvas;

/**
 * The clock, the screen size and the keys of the game's canvas.
 */
public final class KeyMapper {

	public static long currentTime;
	public static int screenWidth, screenHeight;
	public static int repaintWidth, repaintHeight;
	public static Canvas canvas;

	public static void refresh() {
		// Only the area from the origin, repaintWidth by repaintHeight, is repainted.
		canvas.repaint(0, 0, repaintWidth, repaintHeight);
	}

	public static int getGameAction(int keyCode) {
		return canvas.getGameAction(keyCode);
	}
}
