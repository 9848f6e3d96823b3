public class Scroller {
	
	
	
	static int width,height;
	
	public static final byte STEP=20;
	public static final byte TOP_MARGIN=45;
	static int trackMax;
	static int	baseY;
	int centerX;
	int dragDelta;
	static int thumbPos;
	static int thumbY;
	BattleScreen host;
	
	
	int blinkTimer;
	int pulseTimer;
	int shakeTimer;
	static byte	thumbFrames[]= {1,2,3};
	static byte	trackFrames[]= {51,52,53};
	

	public static final int		TRACK_LENGTH= 400;
	public static final int		THUMB_SIZE	= 50;
	public static final int		SPEED		= 2;


	int		offsetX;
	int		offsetY;
	int		frameCount;
	int bias;
	
	public Scroller(int width, int h, BattleScreen bs) {
	  Scroller.width = width;
	  Scroller.height = h;
	  host = bs;
	  centerX = width / 2;
	  dragDelta =0;
	  trackMax = 300;
	  baseY = h;
	}

	public void dragTo(int worldX, int worldY) {
	    
		// err is how far the thumb trails the target position (worldX minus centerX).
		int		err = worldX - thumbPos - centerX;
	    
		// The thumb moves at most STEP (20) toward the target per call and snaps once within 20.
		// With centerX 120, thumbPos 0 and worldX 200, err is 80, so thumbPos becomes 20.
		if (Math.abs( err ) > STEP) {
	      
			if ((err) >= STEP) {
			  thumbPos += STEP;
			} else {
			  			thumbPos -= STEP;
			}

	    } else {
	      thumbPos = (short) (worldX - centerX);
	    
	    }

	    thumbPos = (short) Math.max( thumbPos, 0 );
	    // The clamp keeps the view inside the track: 0..60 when trackMax is 300 and width is 240.
	    // Max is applied before min, so a track narrower than the screen yields a negative
	    // position.
	    thumbPos = (short) Math.min( thumbPos, trackMax - width );
	    updateWobble();
	    
	    GameScreen.originX=thumbPos;
	    GameScreen.originY = thumbY;
	    
	}

	public void snapTo(int worldX, int worldY) {
		thumbPos	= (short) (worldX - centerX);
		thumbPos	= (short) Math.max(thumbPos, 0);
		thumbPos	= (short) Math.min(thumbPos, trackMax - width);

	    GameScreen.originX=thumbPos;
	    GameScreen.originY = thumbY;

	}




	/**
	 * Only one overlay draws per frame, in priority order pulse, shake, blink, then the normal
	 * track.
	 */
	public void update() {
		if (pulseTimer > 0) {
			--pulseTimer;
	      
			drawAlert();
			
			if (pulseTimer == 0) {
				GameMIDlet.frameDelay = 100;
		}
		} else if (shakeTimer > 0) {
			--shakeTimer;
			drawInverted();

	    } else if (blinkTimer > 0) {
	      --blinkTimer;
	      drawPlain();
	    } else {
	      drawTrack();
		}
	}

	private void drawTrack() {
		SpriteRenderer.drawBox((byte) 1, 
				thumbPos, 
				thumbY, 
				width, 
				height, 
				true, 
				20,
				0,0 );
		
		drawTrail(-50,height-35,0,trackFrames[GameScreen.level]);
		
		SpriteRenderer.drawIcon(thumbFrames[GameScreen.level],
				thumbPos - ((thumbPos*(293-width))/(trackMax-width)),				
				height - 35 - offsetY,
				36,
				(byte) 0, 0);
		
	}
	
	public void drawTrail(int x,int y,int zOrder, int id) {
		
		frameCount	= 25;
		offsetX		= ((((thumbPos-(width / 2)))*(TRACK_LENGTH -width))/width);
		offsetY		= ((frameCount*2)-(((height -TOP_MARGIN)-bias) / 4));
		
		// The 25 two-pixel strips are each shifted by i/25 of the full offset; strip i reads
		// source row (24 - i) * 2.
		for (int i = 0; i < frameCount; i++) {

			SpriteRenderer.drawSprite(id,
							x+(offsetX*i/frameCount),
							y-(offsetY*i/frameCount),
							0,(frameCount-1-i)*2,						
							TRACK_LENGTH,2,
							36,
							(byte) 0, zOrder);
			
		}
		
	}

	private void drawPlain() {

		SpriteRenderer.drawBox((byte) 1, 
				thumbPos, 
				thumbY, 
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
				thumbPos, 
				thumbY, 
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
				thumbPos, 
				thumbY, 
				width, 
				height, 
				true, 
				20,
				color,
				0xA );
	}

	public void updateWobble() {
		if (wobbleTimer> 0) {
			--wobbleTimer;

	      // The position moves ±5 on alternate calls until the timer runs out, then thumbY returns
	      // to 0.
	      thumbY = (wobbleTimer % 2 == 0) ? (short) (thumbY + 5 )
	          : (short) (thumbY - 5);
	    } else {
	      thumbY = 0;
		}
	}

	static byte wobbleTimer= (byte) 0;

}
