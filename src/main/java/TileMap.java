import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {//map loading and rendering
	static int screenWidth;
	static int screenHeight;
	static byte tileWidth = 16, tileHeight = 16;
	int[] mapCells = new int[2];
	short[] tileAttributes;
	String[] mapTags;
	static int xOffset;
	static int yOffset;
	short resolvedY;
	short resolvedX;
	byte tileLayer;
	byte[] mapData;
	String mapName;
	public static GameScreen2 world;
	
	static int flashTimer = 0;
	static int redFlashTimer = 0;
	static int whiteFlashTimer = 0;
	
	
	public void unloadTiles() {
		mapData = null;
		System.gc();
	}

	
	public TileMap(int screenWidth, int screenHeight, GameScreen2 gameScreen) {
		// These fields are static, so the last TileMap built sets the size for all.
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		setOffset(0, 0);
		createCacheImage();
		
		world = gameScreen;
	}
	
	public static void setOffset(int x, int y) {
		xOffset = x;
		yOffset = y;
	}

	public void loadMap(int id1,int id2) {
		// The cache still holds the previous map, so it must be fully redrawn.
		this.cacheNeedRender=true;
		
		this.unloadTiles();
		// The ids are joined with no separator: 1 and 0 give /dat/map10.dat.
		readMapFile("/dat/map"+id1+""+id2+".dat");
		
		SpriteRenderer.loadTileImages(this.mapTags);
	}
	
	

	
	private void drawRedPulse() {
		  int color;
		 if( GameMIDlet.frameCounter % 2== 0)
		  color = 0x00ff0000;
		  else
		  color = 0x00ffffff;
		 SpriteRenderer.drawScreenFlash((byte)1, xOffset, yOffset,this.screenWidth, this.screenHeight, true, 20, color, 10);
		  
		 }

	private void drawWhitePulse() {
		  int color;
		  if( GameMIDlet.frameCounter % 2== 0)
		  color = 0x00000000;
		  else
		  color = 0x00ffffff;

	SpriteRenderer.drawScreenFlash((byte)1, xOffset, yOffset,this.screenWidth, this.screenHeight, true, 20, color, 10);
	}

	public void paint(Graphics g) {
		// Only one effect runs per frame, red first; the map is not drawn while any flash timer is
		// above zero.
		if(redFlashTimer>0)
		{
			
			redFlashTimer--;
			drawRedPulse();
			// The red flash ending sets the frame delay back to 100 ms.
			if (redFlashTimer == 0) GameMIDlet.frameDelay = 100;
		}else if(whiteFlashTimer>0)
		{
			whiteFlashTimer--;
			
			drawWhitePulse();
		}
		else if(flashTimer>0)
		{
			flashTimer--;
			SpriteRenderer.drawScreenFlash((byte)1, xOffset, yOffset,this.screenWidth, this.screenHeight, true, 20, 0, 0);
			
		}else
		{
			this.drawMap(g, xOffset, yOffset);
		}
		
	}
	

	public void updateOffset(int x, int y) {
		int viewMarginX = 82;
		int viewMarginY = 128;

		xOffset = (short) (x - viewMarginX);
		xOffset = (short) Math.max(xOffset, 0);
		// min runs after max, so a map narrower than the screen gives a negative offset. A
		// 20-tile, 16 px map on a 240 px screen keeps x in 0..80.
		xOffset = (short) Math.min(xOffset, mapCells[0] * tileWidth - screenWidth);
		yOffset = (short) (y - viewMarginY);
		yOffset = (short) Math.max(yOffset, 0);
		yOffset = (short) Math.min(yOffset, mapCells[1] * tileHeight - screenHeight);
		
		GameScreen.originX = xOffset;
		GameScreen.originY = yOffset;
	}

	/**
	 * resolvedX and resolvedY receive the position, moved clear of the rect it overlaps. Only the
	 * first overlapping rect counts, and dirX wins over dirY.
	 */
	public boolean checkSpriteCollision(int x1, int y1, int w1, int h1,short[][] rects, int otherWidth, int otherHeight, int dirX, int dirY) {
		this.resolvedX = (short) x1;
		this.resolvedY = (short) y1;
		if (rects != null) {
			for (int i = 0; i < rects.length; ++i) {
				if (SpriteRenderer.intersects(x1, y1, w1, h1, rects[i][0],rects[i][1], otherWidth, otherHeight)) {						
					if (dirX != 0) {
						if (dirX > 0) {
							// Leaves a one-pixel gap: rect x 100 and w1 16 give 83.
							this.resolvedX = (short) (rects[i][0] - w1 - 1);
						} else {
							this.resolvedX = (short) (rects[i][0] + otherWidth + 1);
						}
					} else if (dirY > 0) {
						this.resolvedY = (short) (rects[i][1] - otherHeight - 1);
					} else if (dirY < 0) {
						this.resolvedY = (short) (rects[i][1] + h1 + 1);
					}
					return true;
				}
			}
			return false;
		}
		return false;
	}
	

	public boolean isWalkable(int x, int y) {
		// Checked before the map, so it also blocks when no map is loaded.
		if (world.containsPoint(x, y)) {
			return false;
		}
		if (mapData == null) {
				return true;
			}
		
		this.tileValue = tileAt(x, y);
		if (this.tileValue == -1) {
			return false;
		}
		if (SpriteRenderer.hasFlag(this.tileAttributes[this.getTileIndex(this.tileValue)], (byte) 15)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 outside the map; a stored -1 byte reads the same way.
	 */
	private byte tileAt(int x, int y) {
		int tx = x / tileWidth;
		int ty = y / tileHeight;

		if (tx >= 0 && tx < mapCells[0] && ty >= 0 && ty < mapCells[1]) {
		// The map is stored column by column: with mapCells = {20, 15}, the point (40, 35) is tile
		// (2, 2) at index 2 * 15 + 2 = 32.
		return mapData[((x / tileWidth)) * mapCells[1] + y / tileHeight];
		}
		return -1;
	}

	/**
	 * Top two bits; & 3 strips the sign extension of a negative byte, so (byte) 0x85 gives 2.
	 */
	public static int getTileType(int n) {
		return n >> 6 & 3;
	}

	/**
	 * Bit 6: shifting left 1 and right 7 brings it to bit 0, so 0x45 gives 1.
	 */
	public static int getTileFlag(int n) {
		return n << 1 >> 7 & 1;
	}

	/**
	 * Low six bits, 0 to 63; it indexes tileAttributes, so it must stay below the tag count.
	 */
	public static int getTileIndex(int n) {
		return n & 63;
	}

	public void drawSprites(int compare, short[][] spriteRecords, int depthOffset) {
		for (int i = 0; i < spriteRecords.length; ++i) {
			SpriteRenderer.queueSprite(compare, 
					spriteRecords[i][0], spriteRecords[i][1], 
					36,
							spriteRecords[i][2] == 0 ? (byte) 0 : (byte) 1,spriteRecords[i][1] + depthOffset);
		}
	}

	public void drawLayer(int compare, short[] arrayOfChar, short[][] mapObjects, int depthOffset) {
		for (int i = 0; i < mapObjects.length; ++i) {
			SpriteRenderer.queueSpriteFrames(compare, 
					mapObjects[i][0], mapObjects[i][1], arrayOfChar,
							36,
							(byte) 0, mapObjects[i][1] + depthOffset);
		}
	}

	public void readMapFile(String fileName) {
		this.mapData = null;
		this.tileAttributes = null;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fileName));
		try {
			// Layout: width and height in tiles as unsigned bytes, tile size as two signed bytes,
			// the tile bytes column by column, a short tag count, then per tag a length byte, its
			// bytes and a two-byte attribute word.
			this.mapCells[0] = SpriteRenderer.toUnsigned(dis.readByte());
			this.mapCells[1] = SpriteRenderer.toUnsigned(dis.readByte());
			// The cache was sized for 16 px tiles in createCacheImage and is not rebuilt here.
			this.tileWidth = dis.readByte();
			this.tileHeight = dis.readByte();
			this.mapData = new byte[this.mapCells[0] * this.mapCells[1]];
			dis.readFully(this.mapData);
			short tagCount = dis.readShort();
		
			this.mapTags = new String[tagCount];
			this.tileAttributes = new short[this.mapTags.length];
			for (int i = 0; i < this.mapTags.length; ++i) {
				byte[] tagBytes = new byte[dis.readByte()];
				dis.readFully(tagBytes);
				this.mapTags[i] = new String(tagBytes);
				this.tileAttributes[i] = dis.readShort();//2 byte
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	int cacheWidth;
	int cacheHeight;
	boolean cacheNeedRender;
	int cachedStartX;
	int cachedStartY;
	int cachedEndX;
	int cachedEndY;
	
	void createCacheImage() {
		if (cacheImage == null) {
			cacheNeedRender = true;
			tileWidth = 16;
			tileHeight = 16;
			// The screen is rounded down to whole tiles, plus two spare tiles: 240 x 320 gives a
			// 272 x 352 cache.
			cacheWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
			cacheHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
			cacheImage = Image.createImage(cacheWidth, cacheHeight);
		}
	}

	/**
	 * Draw the given region from the cacheImage on the graphics object, given
	 * the screen coordinates of where this region should be drawn to.
	 * 
	 * @param graphics
	 *            Graphics context to draw to.
	 * @param r_x
	 *            X coordinate of where to get the image to draw, relative to
	 *            cached image coordinates.
	 * @param r_y
	 *            Y coordinate of where to get the image to draw, relative to
	 *            cached image coordinates.
	 * @param r_width
	 *            Width of the region to draw.
	 * @param r_height
	 *            Height of the region to draw.
	 * @param x
	 *            X coordinate on-screen of where to draw the image.
	 * @param y
	 *            Y coordinate on-screen of where to draw the image.
	 */
	void drawCachedRegion(Graphics g, int r_x, int r_y, int r_width, int r_height, int x, int y) {
		g.setClip(x, y, r_width, r_height);
		// Shifts the whole cache so the wanted region lands at (x, y); 20 is TOP | LEFT.
		g.drawImage(cacheImage, -r_x + x, -r_y + y, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draw the map.
	 * 
	 * @param graphics
	 *            Graphics context to draw map with.
	 * @param offsetX
	 *            X position to view the map at.
	 * @param offsetY
	 *            Y position to view the map at.
	 */
	void drawMap(Graphics graphics, int offsetX, int offsetY) {
		// cacheImage is a ring buffer: tile (col, row) lives at (col * tileWidth % cacheWidth, row
		// * tileHeight % cacheHeight), so scrolling only redraws the newly exposed strip.
		Graphics cache_g = cacheImage.getGraphics();

		// Calculate first tiles in the cache
		int x_cols_start = offsetX / tileWidth;
		// Inclusive range: a 240 px screen spans start to start + 16, which is 17 columns, as many
		// as the cache holds.
		int x_cols_end = x_cols_start + screenWidth / tileWidth + 1;
		int y_rows_start = offsetY / tileHeight;
		int y_rows_end = y_rows_start + screenHeight / tileHeight + 1;

		if (cacheNeedRender) {
			cacheNeedRender = false;
			drawTiles(cache_g, x_cols_start, y_rows_start, x_cols_end, y_rows_end);
			cachedStartX = x_cols_start;
			cachedStartY = y_rows_start;
			cachedEndX = x_cols_end;
			cachedEndY = y_rows_end;
		}

		// If the horizontal cached tiles have changed
		if (cachedStartX != x_cols_start) {
			int new_x_start, new_x_end;
			// Scrolling right draws the columns past the old end; scrolling left draws those
			// before the old start.
			if (cachedStartX < x_cols_start) {
				new_x_start = cachedEndX + 1;
				new_x_end = x_cols_end;
			} else {
				new_x_start = x_cols_start;
				new_x_end = cachedStartX - 1;
			}

			drawTiles(cache_g, new_x_start, y_rows_start, new_x_end, y_rows_end);

			cachedStartX = x_cols_start;
			cachedEndX = x_cols_end;
		}

		// If the vertical cached tiles have changed
		if (cachedStartY != y_rows_start) {
			int new_y_start, new_y_end;
			if (cachedStartY < y_rows_start) {
				new_y_start = cachedEndY + 1;
				new_y_end = y_rows_end;
			} else {
				new_y_start = y_rows_start;
				new_y_end = cachedStartY - 1;
			}

			// Runs after the horizontal pass and uses the new column range, so a diagonal scroll
			// fills the corner.
			drawTiles(cache_g, x_cols_start, new_y_start, x_cols_end, new_y_end);

			cachedStartY = y_rows_start;
			cachedEndY = y_rows_end;
		}

		// When an end position wraps below its start, the view straddles the cache edge and is
		// drawn in two or four pieces.
		int screenOffX = offsetX % cacheWidth;
		int screenOffY = offsetY % cacheHeight;
		int new_x_end = (offsetX + screenWidth) % cacheWidth;
		int new_y_end = (offsetY + screenHeight) % cacheHeight;

		if (new_x_end > screenOffX) {
			if (new_y_end > screenOffY) { // Case #1: screenOffX - new_x_end , screenOffY - new_y_end
				drawCachedRegion(graphics, screenOffX, screenOffY, screenWidth, screenHeight, 0, 0);
			} else { // Case #2: screenOffX - new_x_end , new_y_end - screenOffY
				drawCachedRegion(graphics, screenOffX, screenOffY, screenWidth, screenHeight - new_y_end, 0, 0);
				drawCachedRegion(graphics, screenOffX, 0, screenWidth, new_y_end, 0, screenHeight - new_y_end);
			}
		} else {
			if (new_y_end > screenOffY) { // Case #3: new_x_end - screenOffX , screenOffY - new_y_end
				// With offsetX 100, cache 272 and screen 240, the end is 340 % 272 = 68, so 172 px
				// come from cache x 100 and 68 px from cache x 0, placed at screen x 172.
				drawCachedRegion(graphics, screenOffX, screenOffY, screenWidth - new_x_end, screenHeight, 0, 0);
				drawCachedRegion(graphics, 0, screenOffY, new_x_end, screenHeight, screenWidth - new_x_end, 0);
			} else {
				// Case #4: new_x_end - screenOffX , new_y_end - screenOffY
				drawCachedRegion(graphics, screenOffX, screenOffY, screenWidth - new_x_end, screenHeight - new_y_end,0, 0);
				drawCachedRegion(graphics, screenOffX, 0, screenWidth - new_x_end, new_y_end, 0, screenHeight - new_y_end);
				drawCachedRegion(graphics, 0, screenOffY, new_x_end, screenHeight - new_y_end, screenWidth - new_x_end, 0);
				drawCachedRegion(graphics, 0, 0, new_x_end, new_y_end, screenWidth - new_x_end, screenHeight - new_y_end);
			}
		}

	}

	/**
	 * Draw tiles from (x_start, y_start) to (x_end, y_end) inclusively.
	 * 
	 * @param graphics
	 *            Graphics context to draw tiles with.
	 * @param x_start
	 *            Starting column to draw.
	 * @param y_start
	 *            Starting row to draw.
	 * @param x_end
	 *            Ending column to draw.
	 * @param y_end
	 *            Ending row to draw.
	 */
	void drawTiles(Graphics graphics, int x_start, int y_start, int x_end, int y_end) {
		// Draw tiles
		int y = y_start * tileHeight % cacheHeight;
		for (int i = y_start; i <= y_end; i++) {

			int x = x_start * tileWidth % cacheWidth;

			for (int j = x_start; j <= x_end; j++) {
				byte id = tileAt(j * tileWidth, i * tileHeight);

				int index = getTileIndex(id);
				int type = getTileType(id);
				if (id != -1) {
					graphics.setClip(x, y, tileWidth, tileHeight);
					SpriteRenderer.drawImageRegion(graphics, 200 + index, x, y, 0, 0, tileWidth, tileHeight, 20, type);
					graphics.setClip(xOffset, yOffset, 240, 320);
				} else {
					// Cells outside the map are filled black rather than keeping stale tiles.
					graphics.setClip(x, y, tileWidth, tileHeight);
					graphics.setColor(0);
					graphics.fillRect(x, y, tileWidth, tileHeight);
					graphics.setClip(xOffset, yOffset, 240, 320);
				}
				x += tileWidth;

				if (x >= cacheWidth) {
					x -= cacheWidth;
				}
			}

			y += tileHeight;

			if (y >= cacheHeight) {
				y -= cacheHeight;
			}
		}
	}

	Image cacheImage;
	byte tileValue;

	public void fillBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(xOffset, yOffset, screenWidth, screenHeight);
	}

}
