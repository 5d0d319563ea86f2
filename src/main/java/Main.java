/*
 * Runs the game on a canvas from three sources: key presses and releases (kinds 4 and 5) and the
 * Start command (code 100, kind 1) go through event, a loop thread ticks every 20 ms, and paint
 * draws the actors. Each takes the MIDlet's lock, so they never interleave. The data is loaded
 * before the loop thread starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: shows the canvas, loads the data and runs the game loop. Events, updates and
 * painting take turns on this object.
 */
public class Main extends MIDlet implements CommandListener, Runnable {

	private volatile boolean running;

	private final Canvas canvas = new Canvas() {
		protected void paint(Graphics g) {
			synchronized (Main.this) {
				Game.graphics = g;
				Actor.paint();
			}
		}

		protected void keyPressed(int keyCode) {
			event(keyCode, 4);
		}

		protected void keyReleased(int keyCode) {
			event(keyCode, 5);
		}
	};

	protected void startApp() throws MIDletStateChangeException {
		// startApp can run again after a pause, and this keeps the load and a second loop thread
		// from repeating.
		if (running) {
			return;
		}
		running = true;
		KeyMapper.canvas = canvas;
		canvas.addCommand(new Command("Start", Command.SCREEN, 1));
		canvas.setCommandListener(this);
		Display.getDisplay(this).setCurrent(canvas);
		KeyMapper.screenWidth = canvas.getWidth();
		KeyMapper.screenHeight = canvas.getHeight();
		try {
			synchronized (this) {
				Game.load("/data.bin");
				Actor.handleEvent(6);
			}
		} catch (Exception e) {
			throw new MIDletStateChangeException(e.toString());
		}
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The loop sees this flag on its next pass and ends.
		running = false;
	}

	public void commandAction(Command c, Displayable d) {
		event(100, 1);
	}

	private synchronized void event(int code, int kind) {
		Game.eventCode = code;
		try {
			Actor.handleEvent(kind);
		} catch (Exception e) {
		}
	}

	public void run() {
		while (running) {
			synchronized (this) {
				KeyMapper.currentTime = System.currentTimeMillis();
				// Only state 3 advances the game, and every other state just repaints.
				if (Game.state == 3) {
					Actor.updateGame();
				} else {
					KeyMapper.refresh();
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}
}
