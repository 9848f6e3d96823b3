import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Plays the game as its user does: the GameMIDlet starts it, keys go to its GameScreen and each
 * frame is drawn on an off-screen Image as the frame loop draws it.
 */
final class Play {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -6, SOFT_LEFT = -7;

	final GameMIDlet midlet;
	final GameScreen screen;
	final Image image;
	final Graphics g;

	Play() throws InterruptedException {
		midlet = Midp.startGame();
		screen = midlet.screen;
		image = Image.createImage(GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
		g = image.getGraphics();
	}

	/** The colour that the last frame shows at a point of the screen. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static byte state() {
		return GameScreen.currentState;
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			screen.paint(g);
			GameMIDlet.frameCounter++;
		}
	}

	/** Presses and releases a key, then draws a frame. */
	Play press(int key) {
		screen.keyPressed(key);
		screen.keyReleased(key);
		frames(1);
		return this;
	}

	/** Holds a key down for some frames. */
	void hold(int key, int count) {
		screen.keyPressed(key);
		frames(count);
		screen.keyReleased(key);
	}

	/** Answers the sound prompt with no music, lets the splash run out and opens the mode menu. */
	Play toModeMenu() {
		press(SOFT_LEFT);
		frames(21);
		return press('1');
	}

	/** Starts the loading screen of a round as Continue does and plays it to the round's start. */
	Play load(int stage, int round) {
		GameScreen.stage = stage;
		GameScreen.round = round;
		GameScreen.setState(GameScreen.STATE_LOADING);
		frames(21 + 12);
		return this;
	}

	/** Loads a round and reads its story dialog through. */
	Play enterRound(int stage, int round) {
		load(stage, round);
		while (state() == GameScreen.STATE_DIALOG) {
			press(FIRE);
		}
		return this;
	}

	/** Draws one frame and returns the texts that it queued. */
	Vector texts() {
		clearEntries();
		frames(1);
		Vector found = new Vector();
		for (int i = 0; i < SpriteRenderer.MAX_ENTRIES; i++) {
			if (SpriteRenderer.kinds[i] == SpriteRenderer.KIND_TEXT) {
				found.addElement(SpriteRenderer.texts[i]);
			}
		}
		return found;
	}

	/** Draws one frame and tells whether it queued the image. */
	boolean draws(int imageId) {
		clearEntries();
		frames(1);
		for (int i = 0; i < SpriteRenderer.MAX_ENTRIES; i++) {
			if (SpriteRenderer.kinds[i] == SpriteRenderer.KIND_IMAGE && SpriteRenderer.ids[i] == imageId) {
				return true;
			}
		}
		return false;
	}

	/** Draws one frame and returns the width of its first entry of that kind and colour, or -1. */
	int width(int kind, int colour) {
		clearEntries();
		frames(1);
		for (int i = 0; i < SpriteRenderer.MAX_ENTRIES; i++) {
			if (SpriteRenderer.kinds[i] == kind && SpriteRenderer.colors[i] == colour) {
				return SpriteRenderer.widths[i];
			}
		}
		return -1;
	}

	private static void clearEntries() {
		for (int i = 0; i < SpriteRenderer.MAX_ENTRIES; i++) {
			SpriteRenderer.kinds[i] = -1;
		}
	}

	static void deleteSave() {
		try {
			RecordStore.deleteRecordStore("TS");
		} catch (Exception e) {
			// no save yet
		}
	}

	static byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("TS", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/** Uses up the world round's respawns and kills its enemies, so that its exit opens. */
	static void clearRound() {
		GameScreen2.spawnCount = GameScreen2.spawnLimits[GameScreen2.stage][GameScreen2.round];
		for (int i = 1; i < GameScreen2.sprites.length; i++) {
			GameScreen2.sprites[i].life = 0;
		}
	}

	static Fighter hero() {
		return GameScreen2.sprites[0];
	}

	static Fighter2 player() {
		return BattleScreen.fighters[0];
	}

	static Fighter2 opponent() {
		return BattleScreen.fighters[1];
	}
}
