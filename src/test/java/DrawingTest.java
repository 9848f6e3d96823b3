/*
 * Checks the draw queue's ordering and camera, the bottom-edge box math and the map by painting
 * frames through Play and reading pixels. The first test queues entries by hand and expects the
 * higher depth key, or the later entry at equal depth, on top. The map tests enter stage 0, round
 * 0 and compare walkability and painted tiles with mapData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The draw queue's depth order and camera, the bottom-anchored boxes and the map's tile cache. */
@RunWith(MidletRunner.class)
public class DrawingTest {

	/**
	 * The colours that tile 0 and every other tile paint in this map.
	 */
	static final int FLOOR = 0x5a5a5a, WALL = 0x2a2a2a;

	Play play;

	@Before
	public void start() throws Exception {
		play = new Play();
	}

	@Test
	public void deeperAndLaterEntriesPaintOnTopUnderTheCamera() {
		GameScreen.currentState = GameScreen.STATE_RESERVED_3;
		GameScreen.originX = 100;
		GameScreen.originY = 50;
		// A black full-screen rectangle at depth -1 lies under every other entry.
		SpriteRenderer.drawRect((byte) 1, 100, 50, 240, 320, true, 20, 0, -1);
		SpriteRenderer.drawRect((byte) 1, 100, 50, 40, 40, true, 20, 0xFF0000, 1);
		SpriteRenderer.drawRect((byte) 1, 200, 250, 10, 10, true, 20, 0xFFFFFF, 5);
		// Blue shares red's depth 1 but is queued later, so it wins at screen (25, 25); green at
		// depth 0 shows only where neither covers, as at (45, 15).
		SpriteRenderer.drawRect((byte) 1, 120, 70, 40, 40, true, 20, 0x0000FF, 1);
		SpriteRenderer.drawRect((byte) 1, 110, 60, 40, 40, true, 20, 0x00FF00, 0);
		SpriteRenderer.drawImage(113, 110, 146, 20, 0, 0);
		// A region of width 0 draws nothing.
		SpriteRenderer.drawRegion(32, 100, 50, 0, 0, 0, 4, 20, 0, 9);
		play.frames(1);
		// Painting a frame empties the queue.
		assertEquals(0, SpriteRenderer.queuedCount);
		assertEquals(0xFF0000, play.pixel(5, 5));
		assertEquals(0xFF0000, play.pixel(15, 15));
		assertEquals(0x0000FF, play.pixel(25, 25));
		assertEquals(0x00FF00, play.pixel(45, 15));
		assertEquals(0xFFFFFF, play.pixel(105, 205));
		assertEquals(0xFF0000, play.pixel(10, 99));
		assertEquals(0xFF0000, play.pixel(66, 96));
		assertEquals(0, play.pixel(10, 100));
		assertEquals(0, play.pixel(67, 98));
	}

	@Test
	public void boxesSpanUpFromTheirBottomEdge() {
		assertTrue(SpriteRenderer.intersects(0, 100, 10, 10, 5, 95, 10, 10));
		assertFalse(SpriteRenderer.intersects(0, 100, 10, 10, 0, 90, 10, 10));
		assertFalse(SpriteRenderer.overlaps(0, 100, 10, 10, 10, 100, 10, 10));
		assertTrue(SpriteRenderer.pointInside(0, 90, 0, 100, 10, 10));
		assertFalse(SpriteRenderer.pointInside(0, 100, 0, 100, 10, 10));
		assertFalse(SpriteRenderer.pointInside(10, 95, 0, 100, 10, 10));
		GameScreen.originX = 300;
		GameScreen.originY = 0;
		assertTrue(SpriteRenderer.isOnScreen(290, 50, 20, 8, 36));
		assertFalse(SpriteRenderer.isOnScreen(270, 50, 20, 8, 36));
		assertFalse(SpriteRenderer.isOnScreen(400, 330, 20, 8, 36));
		assertTrue(SpriteRenderer.isOnScreen(400, 325, 20, 8, 36));
	}

	@Test
	public void floorIsWalkableAndWallsObstaclesAndTheOutsideAreNot() {
		play.enterRound(0, 0);
		TileMap map = GameScreen2.canvas;
		assertTrue(map.isWalkable(100, 100));
		assertFalse(map.isWalkable(100, 20));
		assertFalse(map.isWalkable(5, 100));
		assertFalse(map.isWalkable(-1, 100));
		assertFalse(map.isWalkable(100, 215));
		assertTrue(map.isWalkable(400, 470));
		assertFalse(map.isWalkable(200, 470));
	}

	@Test
	public void tileCacheShowsTheMapUnderEveryViewWhileScrolling() {
		play.enterRound(0, 0);
		TileMap map = GameScreen2.canvas;
		int[][] views = {{0, 0}, {37, 16}, {100, 77}, {236, 160}, {400, 150}, {390, 3}, {120, 90}, {5, 160}};
		for (int v = 0; v < views.length; v++) {
			// The views do not fall on 16-pixel tile edges, so partly shown tiles are tested while
			// scrolling both ways.
			TileMap.setOffset(views[v][0], views[v][1]);
			map.paint(play.g);
			for (int x = 0; x < 240; x += 7) {
				for (int y = 0; y < 320; y += 9) {
					// Tiles are 16 pixels, and mapData is stored column by column with mapCells[1]
					// rows per column.
					int col = (views[v][0] + x) / 16;
					int row = (views[v][1] + y) / 16;
					int tile = map.mapData[col * map.mapCells[1] + row];
					assertEquals("view " + v + " at " + x + "," + y, tile == 0 ? FLOOR : WALL, play.pixel(x, y));
				}
			}
		}
	}
}
