/*
 * Collects each frame's drawing as entries in parallel arrays and paints them later. Every queue
 * call goes through queue(), which appends at queuedCount, fills the shared fields, records the
 * index in drawQueue and returns it so the caller can add kind-specific fields. drawQueued reads
 * one entry back, subtracts the camera origin and dispatches on its kind, turning the Graphics
 * anchor into a top-left corner for rectangles and arcs. Images load from resources on first use
 * by id, and tile images are stored from TILE_BASE on. Most public draw methods are aliases that
 * end in drawRegion or drawRect.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

/**
 * The draw queue, the image store, box geometry and tones. Every draw call records an entry in
 * world coordinates; GameScreen.paint sorts the queue by depth key and draws each entry through
 * drawQueued under the camera (GameScreen.originX, originY).
 */
public final class SpriteRenderer {

	/**
	 * drawQueued switches on these values and sends any kind other than RECT, ARC and TEXT to the
	 * image branch, so the kind byte a caller passes decides how an entry is drawn.
	 */
	static final byte KIND_IMAGE = 0;
	static final byte KIND_RECT = 1;
	static final byte KIND_ARC = 2;
	static final byte KIND_TEXT = 4;

	/**
	 * Sizes drawQueue, depthKeys and every per-entry array; queue() does no bounds check, so a
	 * 1025th entry before the count is reset throws ArrayIndexOutOfBoundsException.
	 */
	static final int MAX_ENTRIES = 1024;
	/**
	 * Tile ids start here, above the named ids 0..113, so getImage never tries to load a tile by
	 * name.
	 */
	static final int TILE_BASE = 200;

	/** The game's transform byte (bit 0 mirrors left-right, bit 1 top-bottom) as Sprite's. */
	static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

	/** Image id n is the resource /images/<imageNames[n]>.png. */
	static String[] imageNames = {
		null, "far0", "far1", "far2", null, null, null, "hit_spark", "special_fx", "slash",
		"aura", "dash_fx", "strike_fx", "flame_fx", null, "splash3", "dizzy", "dust", "round_result", null,
		"hit_flash", "hits_label", null, null, null, null, null, null, null, null,
		null, "names", "battle_hud", null, "swirl", "menu_labels", "menu_button", "splash1", null, "select_frame",
		"combo_digits", "title", null, "frame_corner", null, "fighter0", "fighter1", "fighter2", "fighter3", "fighter4",
		"fighter5", "track0", "track1", "track2", null, null, null, "orb", "round_banner", "round_digits",
		null, null, "select_hero1", "select_hero0", null, null, null, null, "shot", "shot_chain",
		"shot_wave", "shockwave", "pillar", "shot_ball", "shot_beam", null, "fireball", "sound_icon", "dash_dust", "fight_banner",
		"throw_timer", "clock_digits", "menu_back", null, "ground_fx", null, null, null, null, null,
		null, "enemy6", "enemy7", "enemy8", "exit_arrow", "obstacle0", "obstacle1", "obstacle2", "obstacle3", "splash2",
		null, "world_hud", "select_art", "stat_bars", "select_icons", "title_logo", "title_art", "title_box", "title_choice", "portraits",
		"obstacle7", "obstacle8", "enemy_hud", "enemy_life"
	};

	/**
	 * Named ids plus 64 tile slots (200..263); any id outside 0..263 throws on access.
	 */
	static Image[] images = new Image[TILE_BASE + 64];

	/**
	 * Both the number of queued entries and the index the next one gets, since entries are
	 * appended in order.
	 */
	static int queuedCount;
	/**
	 * queue() stores each entry's own index here, so the order starts as queue order; reordering
	 * this array changes paint order without moving any per-entry field.
	 */
	static int[] drawQueue = new int[MAX_ENTRIES];
	static int[] depthKeys = new int[MAX_ENTRIES];

	// One entry per index: an image (or a region of it), a rectangle, an arc or a text. For an
	// arc, srcX and srcY hold the start and arc angles; a whole image has width -1.
	static byte[] kinds = new byte[MAX_ENTRIES];
	static int[] ids = new int[MAX_ENTRIES];
	/**
	 * World coordinates; the camera is subtracted only when the entry is painted.
	 */
	static int[] xs = new int[MAX_ENTRIES];
	static int[] ys = new int[MAX_ENTRIES];
	static int[] srcX = new int[MAX_ENTRIES];
	static int[] srcY = new int[MAX_ENTRIES];
	/**
	 * Width -1 (with height -1) marks a whole image, replaced by its real size when painted.
	 */
	static int[] widths = new int[MAX_ENTRIES];
	static int[] heights = new int[MAX_ENTRIES];
	/**
	 * drawQueued resolves these anchor bits itself for rectangles and arcs and passes them on for
	 * images and text.
	 */
	static int[] anchors = new int[MAX_ENTRIES];
	static int[] transforms = new int[MAX_ENTRIES];
	static int[] colors = new int[MAX_ENTRIES];
	static boolean[] filled = new boolean[MAX_ENTRIES];
	static String[] texts = new String[MAX_ENTRIES];

	private SpriteRenderer() {
	}

	// --- images ---

	public static Image getImage(int id) {
		// A null slot with a name is filled from /images/<name>.png, so the first getImage(1)
		// loads far0.png and later calls return the cached Image; a failed load leaves the slot
		// null and is retried on each call.
		if (images[id] == null && id < imageNames.length && imageNames[id] != null) {
			images[id] = loadImage(imageNames[id]);
		}
		return images[id];
	}

	/**
	 * getImage never reloads a non-null slot, so an image set here stays until releaseImages.
	 */
	public static void setImage(Image image, int id) {
		images[id] = image;
	}

	/**
	 * Clears named and tile slots alike; named images come back on their next getImage, tile slots
	 * stay null until loadTileImages runs again.
	 */
	public static void releaseImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	public static void clearSprites() {
		releaseImages();
	}

	/**
	 * Tag i is loaded at once into id TILE_BASE + i; more than 64 tags run past the array and
	 * throw.
	 */
	public static void loadTileImages(String[] tags) {
		for (int i = 0; i < tags.length; i++) {
			images[TILE_BASE + i] = loadImage(tags[i]);
		}
	}

	/**
	 * An IOException becomes a printed trace and a null result, which callers treat as nothing to
	 * draw.
	 */
	private static Image loadImage(String name) {
		try {
			return Image.createImage("/images/" + name + ".png");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Draws at once on g, not through the queue. */
	public static void drawImageRegion(Graphics g, int id, int x, int y, int srcX, int srcY,
			int w, int h, int anchor, int transform) {
		Image image = getImage(id);
		// A missing image or a zero or negative size draws nothing, so a region of width 0 is a
		// no-op.
		if (image != null && w > 0 && h > 0) {
			// The mask keeps the index in 0..3: 1 mirrors left-right, 2 gives TRANS_MIRROR_ROT180
			// (a top-bottom flip) and 3 gives TRANS_ROT180, both mirrors at once.
			g.drawRegion(image, srcX, srcY, w, h, TRANSFORMS[transform & 3], x, y, anchor);
		}
	}

	// --- the draw queue ---

	private static int queue(int kind, int x, int y, int w, int h, int anchor, int color, int depth) {
		// The entry's index is queuedCount itself; ids, srcX, srcY, transforms, filled and texts
		// are left for the caller.
		int entry = queuedCount;
		kinds[entry] = (byte) kind;
		xs[entry] = x;
		ys[entry] = y;
		widths[entry] = w;
		heights[entry] = h;
		anchors[entry] = anchor;
		colors[entry] = color;
		depthKeys[entry] = depth;
		drawQueue[queuedCount++] = entry;
		return entry;
	}

	public static void drawImage(int id, int x, int y, int anchor, int transform, int depth) {
		drawRegion(id, x, y, 0, 0, -1, -1, anchor, transform, depth);
	}

	/**
	 * drawSprite, drawIcon and queueSprite queue a whole image exactly as drawImage does.
	 */
	public static void drawSprite(int id, int x, int y, int anchor, int transform, int depth) {
		drawImage(id, x, y, anchor, transform, depth);
	}

	public static void drawIcon(int id, int x, int y, int anchor, int transform, int depth) {
		drawImage(id, x, y, anchor, transform, depth);
	}

	public static void queueSprite(int id, int x, int y, int anchor, int transform, int depth) {
		drawImage(id, x, y, anchor, transform, depth);
	}

	public static void drawRegion(int id, int x, int y, int sx, int sy, int w, int h, int anchor,
			int transform, int depth) {
		int entry = queue(KIND_IMAGE, x, y, w, h, anchor, 0, depth);
		ids[entry] = id;
		srcX[entry] = sx;
		srcY[entry] = sy;
		transforms[entry] = transform;
	}

	public static void drawSprite(int id, int x, int y, int sx, int sy, int w, int h, int anchor,
			int transform, int depth) {
		drawRegion(id, x, y, sx, sy, w, h, anchor, transform, depth);
	}

	public static void drawSpriteRegion(int id, int x, int y, int sx, int sy, int w, int h,
			int anchor, int transform, int depth) {
		drawRegion(id, x, y, sx, sy, w, h, anchor, transform, depth);
	}

	/**
	 * r holds {srcX, srcY, w, h} as signed bytes, so each value reads as -128..127.
	 */
	public static void drawRegion(int id, int x, int y, byte[] r, int anchor, int transform, int depth) {
		drawRegion(id, x, y, r[0], r[1], r[2], r[3], anchor, transform, depth);
	}

	public static void drawFrame(int id, int x, int y, byte[] r, int anchor, int transform, int depth) {
		drawRegion(id, x, y, r, anchor, transform, depth);
	}

	/**
	 * Same {srcX, srcY, w, h} layout with short range; drawFrameShort, drawSpriteFrame,
	 * drawRegionRect and queueSpriteFrames all come here.
	 */
	public static void drawFrame(int id, int x, int y, short[] r, int anchor, int transform, int depth) {
		drawRegion(id, x, y, r[0], r[1], r[2], r[3], anchor, transform, depth);
	}

	public static void drawFrameShort(int id, int x, int y, short[] r, int anchor, int transform, int depth) {
		drawFrame(id, x, y, r, anchor, transform, depth);
	}

	public static void drawSpriteFrame(int id, int x, int y, short[] r, int anchor, int transform, int depth) {
		drawFrame(id, x, y, r, anchor, transform, depth);
	}

	public static void drawRegionRect(int id, int x, int y, short[] r, int anchor, int transform, int depth) {
		drawFrame(id, x, y, r, anchor, transform, depth);
	}

	public static void queueSpriteFrames(int id, int x, int y, short[] r, int anchor, int transform, int depth) {
		drawFrame(id, x, y, r, anchor, transform, depth);
	}

	/**
	 * The kind is stored as given and is what drawQueued dispatches on; drawBox, fillBox and
	 * drawScreenFlash all call this.
	 */
	public static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor,
			int color, int depth) {
		filled[queue(kind, x, y, w, h, anchor, color, depth)] = fill;
	}

	public static void drawBox(byte kind, int x, int y, int w, int h, boolean fill, int anchor,
			int color, int depth) {
		drawRect(kind, x, y, w, h, fill, anchor, color, depth);
	}

	public static void fillBox(byte kind, int x, int y, int w, int h, boolean fill, int anchor,
			int color, int depth) {
		drawRect(kind, x, y, w, h, fill, anchor, color, depth);
	}

	public static void drawScreenFlash(byte kind, int x, int y, int w, int h, boolean fill,
			int anchor, int color, int depth) {
		drawRect(kind, x, y, w, h, fill, anchor, color, depth);
	}

	/**
	 * Angles are in degrees as Graphics.drawArc takes them, kept in srcX and srcY since an arc has
	 * no source region.
	 */
	public static void drawArc(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle,
			boolean fill, int anchor, int color, int depth) {
		int entry = queue(kind, x, y, w, h, anchor, color, depth);
		srcX[entry] = startAngle;
		srcY[entry] = arcAngle;
		filled[entry] = fill;
	}

	public static void drawText(byte kind, String text, int x, int y, int anchor, int color, int depth) {
		// Text gets size 0 and is never measured; drawString applies the anchor itself.
		texts[queue(kind, x, y, 0, 0, anchor, color, depth)] = text;
	}

	/** Draws one queued entry on g, shifted by the camera. */
	public static void drawQueued(Graphics g, int entry) {
		// With GameScreen.originX 100, an entry queued at x 150 is drawn at x 50.
		int x = xs[entry] - GameScreen.originX;
		int y = ys[entry] - GameScreen.originY;
		int w = widths[entry];
		int h = heights[entry];
		int anchor = anchors[entry];
		g.setColor(colors[entry]);
		switch (kinds[entry]) {
		case KIND_RECT:
			if (filled[entry]) {
				// fillRect takes a top-left corner: HCENTER|BOTTOM at (50, 100) with w 20, h 10
				// gives (40, 90).
				g.fillRect(left(x, w, anchor), top(y, h, anchor), w, h);
			} else {
				g.drawRect(left(x, w, anchor), top(y, h, anchor), w, h);
			}
			break;
		case KIND_ARC:
			if (filled[entry]) {
				g.fillArc(left(x, w, anchor), top(y, h, anchor), w, h, srcX[entry], srcY[entry]);
			} else {
				g.drawArc(left(x, w, anchor), top(y, h, anchor), w, h, srcX[entry], srcY[entry]);
			}
			break;
		case KIND_TEXT:
			g.drawString(texts[entry], x, y, anchor);
			break;
		default:
			Image image = getImage(ids[entry]);
			// If the image is missing w stays -1 and drawImageRegion draws nothing.
			if (image != null && w < 0) {
				w = image.getWidth();
				h = image.getHeight();
			}
			drawImageRegion(g, ids[entry], x, y, srcX[entry], srcY[entry], w, h, anchor, transforms[entry]);
			break;
		}
	}

	/** The left edge of a box of width w placed at x with a Graphics anchor. */
	static int left(int x, int w, int anchor) {
		// HCENTER wins over RIGHT, and the halving rounds toward zero: x 100, w 41 gives 80; LEFT
		// or no horizontal bit keeps x.
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - w / 2;
		}
		return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	/** The top edge of a box of height h placed at y with a Graphics anchor. */
	static int top(int y, int h, int anchor) {
		// VCENTER wins over BOTTOM; TOP, BASELINE or no vertical bit keeps y as the top edge.
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - h / 2;
		}
		return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
	}

	// --- geometry: boxes are {x, y, w, h} with y the bottom edge ---

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Spans x..x+w and y-h..y are half-open, so boxes sharing only an edge do not meet:
		// (0,100,10,10) and (10,100,10,10) fail on 10 < 10.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 - h1 < y2 && y2 - h2 < y1;
	}

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return intersects(x1, y1, w1, h1, x2, y2, w2, h2);
	}

	public static boolean pointInside(int px, int py, int x, int y, int w, int h) {
		// For the box (0,100,10,10) the point (0,90) is in, while (0,100) and (10,95) are out.
		return px >= x && px < x + w && py >= y - h && py < y;
	}

	/** Does the box, placed with a Graphics anchor, touch the current 240 x 320 view? */
	public static boolean isOnScreen(int x, int y, int w, int h, int anchor) {
		// top + h turns the anchored box into bottom-edge form. With originX 300 and anchor
		// BOTTOM|LEFT (36), a 20-wide box at x 290 spans 290..310 and shows; at x 270 it ends at
		// 290 and does not.
		return intersects(left(x, w, anchor), top(y, h, anchor) + h, w, h, GameScreen.originX,
				GameScreen.originY + GameScreen.SCREEN_HEIGHT, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
	}

	/** Does a living fighter of the world round stand (by its foot box) in the box? */
	public static boolean isOccupied(int x, int y, int w, int h, int anchor) {
		int boxX = left(x, w, anchor);
		int boxY = top(y, h, anchor) + h;
		// Fighters with life 0 or less are skipped; the rest are tested by a box with bottom posY
		// and height collisionH.
		for (int i = 0; i < GameScreen2.sprites.length; i++) {
			Fighter f = GameScreen2.sprites[i];
			if (f.life > 0 && intersects(boxX, boxY, w, h, f.posX, f.posY, f.width, f.collisionH)) {
				return true;
			}
		}
		return false;
	}

	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	public static int byteToInt(byte b) {
		return toUnsigned(b);
	}

	public static boolean hasFlag(int value, int bit) {
		// Shift binds before &, so bits count from 0: hasFlag(5, 2) is (5 >> 2) & 1 = 1, true.
		return (value >> bit & 1) != 0;
	}

	// --- sound ---

	public static void playTone(int note) {
		// Silent unless soundOn; plays a 100 ms tone at volume 100 and swallows the exception for
		// a note outside 0..127 or a device without tones.
		if (SoundPlayer.soundOn) {
			try {
				Manager.playTone(note, 100, 100);
			} catch (Exception e) {
				// A device that cannot play tones stays silent.
			}
		}
	}

	public static void stopTone() {
		SoundPlayer.stopAll();
	}
}
