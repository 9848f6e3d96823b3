public class Scroller {
	
	
	
	static int width,height;
	
	public static final byte STEP=20;
	public static final byte TOP_MARGIN=45;
	static int arenaWidth;
	static int	baseY;
	int centerX;
	int dragDelta;
	static int viewX;
	static int viewY;
	BattleScreen host;
	
	
	int flashTimer;
	int redFlashTimer;
	int whiteFlashTimer;
	static byte	backdropImages[]= {1,2,3};
	static byte	floorImages[]= {51,52,53};
	

	public static final int		FLOOR_WIDTH= 400;
	public static final int		THUMB_SIZE	= 50;
	public static final int		SPEED		= 2;


	int		offsetX;
	int		offsetY;
	int		stripCount;
	int bias;
	
	public Scroller(int width, int h, BattleScreen bs) {
	  Scroller.width = width;
	  Scroller.height = h;
	  host = bs;
	  centerX = width / 2;
	  dragDelta =0;
	  arenaWidth = 300;
	  baseY = h;
	}

	public void dragTo(int worldX, int worldY) {
	    
		// err is how far the view trails the target position (worldX minus centerX).
		int		err = worldX - viewX - centerX;
	    
		// The view moves at most STEP (20) toward the target per call and snaps once within 20.
		// With centerX 120, viewX 0 and worldX 200, err is 80, so viewX becomes 20.
		if (Math.abs( err ) > STEP) {
	      
			if ((err) >= STEP) {
			  viewX += STEP;
			} else {
			  			viewX -= STEP;
			}

	    } else {
	      viewX = (short) (worldX - centerX);
	    
	    }

	    viewX = (short) Math.max( viewX, 0 );
	    // The clamp keeps the view inside the arena: 0..60 when arenaWidth is 300 and width is 240.
	    // Max is applied before min, so an arena narrower than the screen yields a negative
	    // position.
	    viewX = (short) Math.min( viewX, arenaWidth - width );
	    updateShake();
	    
	    GameScreen.originX=viewX;
	    GameScreen.originY = viewY;
	    
	}

	public void snapTo(int worldX, int worldY) {
		viewX	= (short) (worldX - centerX);
		viewX	= (short) Math.max(viewX, 0);
		viewX	= (short) Math.min(viewX, arenaWidth - width);

	    GameScreen.originX=viewX;
	    GameScreen.originY = viewY;

	}




	/**
	 * Only one overlay draws per frame, in priority order red flash, white flash, flash, then the
	 * normal backdrop.
	 */
	public void update() {
		if (redFlashTimer > 0) {
			--redFlashTimer;
	      
			drawAlert();
			
			if (redFlashTimer == 0) {
				GameMIDlet.frameDelay = 100;
		}
		} else if (whiteFlashTimer > 0) {
			--whiteFlashTimer;
			drawInverted();

	    } else if (flashTimer > 0) {
	      --flashTimer;
	      drawPlain();
	    } else {
	      drawBackdrop();
		}
	}

	private void drawBackdrop() {
		SpriteRenderer.drawBox((byte) 1, 
				viewX, 
				viewY, 
				width, 
				height, 
				true, 
				20,
				0,0 );
		
		drawFloor(-50,height-35,0,floorImages[GameScreen.level]);
		
		SpriteRenderer.drawIcon(backdropImages[GameScreen.level],
				viewX - ((viewX*(293-width))/(arenaWidth-width)),				
				height - 35 - offsetY,
				36,
				(byte) 0, 0);
		
	}
	
	public void drawFloor(int x,int y,int zOrder, int id) {
		
		stripCount	= 25;
		offsetX		= ((((viewX-(width / 2)))*(FLOOR_WIDTH -width))/width);
		offsetY		= ((stripCount*2)-(((height -TOP_MARGIN)-bias) / 4));
		
		// The 25 two-pixel strips are each shifted by i/25 of the full offset; strip i reads
		// source row (24 - i) * 2.
		for (int i = 0; i < stripCount; i++) {

			SpriteRenderer.drawSprite(id,
							x+(offsetX*i/stripCount),
							y-(offsetY*i/stripCount),
							0,(stripCount-1-i)*2,						
							FLOOR_WIDTH,2,
							36,
							(byte) 0, zOrder);
			
		}
		
	}

	private void drawPlain() {

		SpriteRenderer.drawBox((byte) 1, 
				viewX, 
				viewY, 
				width, 
				height, 
				true, 
				20,
				0,
				0xA );
}

	private void drawAlert() {
		int color = GameMIDlet.frameCounter%2 == 0 ? 0xFF0000:0xFFFFFF;
		SpriteRenderer.drawBox((byte) 1, 
				viewX, 
				viewY, 
				width, 
				height, 
				true, 
				20,
				color,
				0xA );
	}

	private void drawInverted() {
		int color = GameMIDlet.frameCounter%2 == 0 ? 0:0xFFFFFF;
		SpriteRenderer.drawBox((byte) 1, 
				viewX, 
				viewY, 
				width, 
				height, 
				true, 
				20,
				color,
				0xA );
	}

	public void updateShake() {
		if (shakeTimer> 0) {
			--shakeTimer;

	      // The position moves ±5 on alternate calls until the timer runs out, then viewY returns
	      // to 0.
	      viewY = (shakeTimer % 2 == 0) ? (short) (viewY + 5 )
	          : (short) (viewY - 5);
	    } else {
	      viewY = 0;
		}
	}

	static byte shakeTimer= (byte) 0;

}
