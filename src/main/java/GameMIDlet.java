import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game on the sound prompt, runs one frame of the GameScreen every frameDelay ms on
 * its own thread, and ends the game.
 */
public class GameMIDlet extends MIDlet implements Runnable {

	/** Frames drawn so far; blinking and flicker follow it. */
	static int frameCounter;
	/** Milliseconds between frames: a KO slows the game to 200, its end sets 100 again. */
	static int frameDelay = 100;
	static GameMIDlet instance;

	GameScreen screen;
	Thread loop;
	volatile boolean running;

	protected void startApp() {
		if (screen == null) {
			instance = this;
			new SoundPlayer();
			screen = new GameScreen();
			GameScreen.setState(GameScreen.STATE_SOUND_PROMPT);
			running = true;
			loop = new Thread(this);
			loop.start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	/** A paused MIDlet's screen is hidden: the game waits behind "press any key to continue". */
	protected void pauseApp() {
		screen.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		SoundPlayer.closeAll();
	}

	public void run() {
		while (running) {
			screen.repaint();
			screen.serviceRepaints();
			frameCounter++;
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static void quitGame() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
