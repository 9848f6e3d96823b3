/*
 * Simulates and draws one fighter on a tile map, driven either by keys or by a simple chase AI.
 * Each game update calls update(), which ticks its timers, commits the state and facing queued by
 * setState and setFacing, adds gravity, runs the animation for the type (types 6–8 run
 * updateAgainst first), moves with tile collision, and records the screen position and trail. Keys
 * reach it through onKeyPressed, onKeyReleased and handleKeyInput, and hits through takeDamage,
 * which calls refreshFrame so the new state shows at once. drawEffects draws from frame, screenX
 * and screenY, and the static per-type tables that the constructor loads once per type. Each
 * method after the constructor first compares its static guardKey with IntegrityTable.keys and
 * does nothing, or returns 0 or null, when they differ.
 */
import javax.microedition.lcdui.Canvas;

/**
 * One combatant, either player-driven or AI-driven. Types 2 and 3 take key input, and types 6, 7
 * and 8 run the AI in updateAgainst. Type must be below TYPE_LIMIT because it indexes the static
 * per-type tables.
 */
public class Fighter {

	/**
	 * Owning screen; supplies the tile map (canvas), the sprite list whose entry 0 the AI targets,
	 * the effect and particle sinks, and a random source.
	 */
	GameScreen2 game;
	/**
	 * spriteId is the image passed to SpriteRenderer for every body piece in drawFrame; it is
	 * fixed per type in the constructor.
	 */
	byte spriteId, facing;
	/**
	 * posX is the left edge of the body in world units; screenX and screenY are the draw origin
	 * computed after each move.
	 */
	int type, index, posX, jumpOffset, screenX, screenY;
	int spareA, spareB;
	/**
	 * Loaded per frame by loadFrameBox; leftOffset or rightOffset is subtracted from posX for
	 * screenX depending on mirroring, and hitY is added to screenY.
	 */
	public int leftOffset, rightOffset, hitX, hitY;
	public byte[] frameSequence;
	/**
	 * setState writes only nextState; update and refreshFrame copy it into state and reset
	 * frameIndex, so a change takes effect at the next commit.
	 */
	public byte state, nextState;
	/**
	 * frameIndex counts steps in the current state and indexes frameSequence; frame is the frame
	 * number drawn and used for boxes.
	 */
	public int frameIndex, frame;
	public String label;
	/**
	 * Facing works the same deferred way; on commit DIR_LEFT sets flipped true and DIR_RIGHT
	 * false, while up and down leave flipped as it was.
	 */
	public byte currentFacing, nextFacing;
	public boolean flipped;
	int width, height;
	int spareC, spareD, spareE, spareF;
	/**
	 * Base value passed to addEffect by the specials, scaled by 5 for most of them.
	 */
	int power;
	int hitCount;
	int walkSpeed;
	/**
	 * rage is filled by addRage; going past maxRage grants a special charge.
	 */
	int life, rage, maxLife, maxRage;
	int spareG, velX, velY, spareH, spareI;
	/**
	 * Added to the velocities every update by applyGravity; with accelX 0 only velY changes, by 6
	 * per update.
	 */
	int accelX = 0, accelY = 6;
	/**
	 * moveX and moveY are this update's displacement from computeMove; lastDir is the direction of
	 * the last hit and sets the sign of launch and recoil.
	 */
	int moveX, moveY, lastDir;
	/**
	 * Rebuilt after each move and each refreshFrame: hitbox is the attack reach, bounds the body
	 * footprint.
	 */
	short[] hitbox, bounds;

	int hitStreak;
	int hitStreakTimer;
	/**
	 * Set to 1 by addRage when rage overflows and spent by the 7, 0 and 9 keys; 0 means no special
	 * is available.
	 */
	int specialCharges;

	/**
	 * Counts down once per update; each special sets it to 5.
	 */
	int actionCooldown;

	/**
	 * posY is the ground position on the depth axis; velDepth and moveDepth are the depth speed
	 * and displacement.
	 */
	int posY, spareJ, velDepth, moveDepth;
	int downTimer;

	/**
	 * Spawn position restored by reset.
	 */
	int startX, startY;
	public static final byte STATE_STAND = 0;
	public static final byte STATE_WALK = 1;
	public static final byte STATE_HURT = 4;
	public static final byte STATE_KNOCKED = 5;
	public static final byte STATE_DOWN = 6;
	public static final byte STATE_ATTACK1 = 7;
	public static final byte STATE_SPECIAL1 = 8;
	public static final byte STATE_SPECIAL2 = 9;
	public static final byte STATE_SPECIAL3 = 10;
	public static final byte STATE_DASH = 13;
	public static final byte STATE_LAUNCH = 15;
	public static final byte STATE_ATTACK2 = 16;
	public static final byte STATE_ATTACK3 = 17;

	public static final byte DIR_LEFT = 0;
	public static final byte DIR_RIGHT = 1;
	public static final byte DIR_UP = 2;
	public static final byte DIR_DOWN = 3;

	public static final byte MODE_IDLE = 0;
	public static final byte MODE_WALK_A = 1;
	public static final byte MODE_WALK_B = 2;
	public static final byte MODE_WALK_C = 3;
	public static final byte MODE_WALK_D = 4;
	public static final byte TYPE_LIMIT = 9;

	/**
	 * Shared by all fighters of a type and loaded lazily by the first constructor of that type.
	 * spriteTables holds 5-byte piece records per frame, imageTables a 4-value source rectangle
	 * per piece, and frameTables the 4 box values per frame read by loadFrameBox.
	 */
	static byte[][][] spriteTables = new byte[TYPE_LIMIT][][],
			frameTables = new byte[TYPE_LIMIT][][],
			imageTables = new byte[TYPE_LIMIT][][];

	/**
	 * Afterimage ring of 4 slots, each {screenX, screenY, frame, facing flag}, with slot 0 newest;
	 * the flag is 0 when flipped.
	 */
	short[][] trail = new short[4][4];
	boolean trailActive, trailFresh;

	/**
	 * Depth thickness of the footprint used for collision, bounds and the height of the hitbox.
	 */
	int collisionH = 8;
	/**
	 * Makes the final landing of a fall add its dust and check life only once; handleLanding
	 * clears it on the bounce.
	 */
	boolean landed;

	/**
	 * Number of draws that still show the AI life bar; drawEffects counts it down, so it lasts for
	 * draws, not updates.
	 */
	int lifeBarTimer;

	static byte[][] flashOffsets;
	static short[][] flashWidths;
	int flashIndex;
	/**
	 * Window, in updates, within which a second tap on the same direction counts as a double tap.
	 */
	byte tapTimer;

	byte leftTapCount;
	byte rightTapCount;
	/**
	 * attackStep picks the next combo attack; attackTimer is set to 4 when an attack ends, and
	 * update clears attackStep when it runs out, so fire must come within 4 updates to continue
	 * the chain.
	 */
	byte attackStep;
	byte attackTimer;

	static short[][] frameRects;
	static byte[][] spawnOffsets;

	/**
	 * Step of the spawn effect, 0 to 5, advanced once per drawSpawnEffect call and reset by
	 * startSpecialSequence.
	 */
	int effectIndex;

	static {
		// flashOffsets rows are indexed by flashIndex 0–3 in drawFlash, which takes column 0 or 1
		// as the x shift by facing and column 3 as the y shift; the flashWidths row of the same
		// index is passed whole as the source rectangle.
		flashOffsets = new byte[][] { { -24, 69, 10, -15 },
				{ -16, 76, 4, 9 }, { -20, 72, -21, 9 }, { -29, 82, 12, 3 } };
		flashWidths = new short[][] { { 0, 0, 83, 43 }, { 0, 43, 98, 61 },
				{ 0, 104, 90, 36 }, { 0, 140, 91, 63 } };
		// frameRects rows are source rectangles picked by column 0 of drawPart's records;
		// spawnOffsets rows are indexed by effectIndex 0–4, with column 0 subtracted from x and
		// column 3 added to y.
		frameRects = new short[][] { { 0, 0, 76, 50 }, { 76, 0, 60, 41 },
				{ 0, 50, 64, 67 }, { 65, 51, 43, 49 }, { 110, 50, 41, 3 },
				{ 116, 55, 18, 3 }, { 115, 60, 3, 12 }, { 121, 61, 3, 10 },
				{ 136, 55, 2, 29 }, { 142, 55, 2, 30 } };
		spawnOffsets = new byte[][] { { 76, 76, 25, 25 }, { 59, 61, 20, 21 },
				{ 63, 65, 30, 37 }, { 95, 96, 69, 73 }, { 95, 97, 80, 86 } };

	}

	/**
	 * type must be below TYPE_LIMIT or the table lookups throw. Types other than 2, 3, 6, 7 and 8
	 * keep zero width, height and life. maxLife must be set before reset() runs, because reset
	 * copies it into life.
	 */
	public Fighter(GameScreen2 game, int type, int startX, int startY,
			int index) {
		this.game = game;
		this.type = type;
		this.startX = startX;
		this.startY = startY;
		this.index = index;

		if (imageTables[type] == null)
			imageTables[type] = BattleScreen.loadQuadTable("r" + type + ".dat");

		if (spriteTables[type] == null)
			spriteTables[type] = BattleScreen.loadByteTable("f" + type
					+ ".dat");

		if (frameTables[type] == null)
			frameTables[type] = BattleScreen.loadQuadTable("s" + type
					+ ".dat");
		switch (type) {
		case 2:
			width = 28;
			height = 55;
			power = 5;
			spriteId = 47;
			maxLife = 100;
			// The player types start facing right; the AI types keep DIR_LEFT (0) until the AI
			// picks a direction.
			currentFacing = nextFacing = 1;
			break;
		case 3:
			width = 24;
			height = 53;
			power = 5;
			spriteId = 48;
			maxLife = 100;
			currentFacing = nextFacing = 1;
			break;
		case 6:
			width = 24;
			height = 49;
			power = 5;
			spriteId = 91;
			maxLife = 30;
			break;
		case 7:
			width = 24;
			height = 51;
			power = 6;
			spriteId = 92;
			maxLife = 40;
			break;
		case 8:
			width = 28;
			height = 58;
			power = 7;
			spriteId = 93;
			maxLife = 50;
			break;
		}

		walkSpeed = 6;
		hitCount = 0;
		maxRage = 100;
		reset();
	}

	/**
	 * Puts the fighter back at its spawn, standing, at full life and with no special charge; it
	 * does not clear velocities, which only the STAND branch of setState zeroes.
	 */
	public void reset() {
		if (guardKey11 != IntegrityTable.keys[11])
			return;
		posX = startX;
		posY = startY;
		jumpOffset = 0;
		actionCooldown = 0;
		state = STATE_STAND;
		nextState = state;
		life = maxLife;
		downTimer = 0;
		specialCharges = 0;
	}

	public void applyGravity() {
		if (guardKey9 != IntegrityTable.keys[9])
			return;
		velX += accelX;
		velY += accelY;
	}

	/**
	 * Uses the average of the velocity before and after gravity: a launch velY of -16 becomes -10
	 * after applyGravity, so moveY is -10 - 3 = -13.
	 */
	public void computeMove() {
		if (guardKey10 != IntegrityTable.keys[10])
			return;
		moveX = velX - accelX / 2;
		moveY = velY - accelY / 2;
		moveDepth = velDepth;
	}

	/**
	 * All four slots get the given frame and trailFresh is set, so the next updateTrail seeds
	 * every slot at the current position instead of leaving stale ghosts.
	 */
	public void startTrail(int offset) {
		if (guardKey8 != IntegrityTable.keys[8])
			return;
		trailActive = true;
		trailFresh = true;
		for (int i = 0; i < trail.length; i++)
			trail[i][2] = (short) offset;
	}

	public void setTrailOffset(int offset) {
		if (guardKey13 != IntegrityTable.keys[13])
			return;
		trail[0][2] = (short) offset;
	}

	public void stopTrail() {
		if (guardKey13 != IntegrityTable.keys[13])
			return;
		trailActive = false;
	}

	/**
	 * Runs after the move in update. Slots shift one step older each call (3 from 2, 2 from 1, 1
	 * from 0) before slot 0 takes the current position, so the trail lags one update per slot.
	 */
	public void updateTrail() {
		if (guardKey10 != IntegrityTable.keys[10])
			return;
		if (!trailActive)
			return;

		if (trailFresh) {
			for (int i = 0; i < trail.length; i++) {
				trail[i][0] = (short) screenX;
				trail[i][1] = (short) screenY;
				trail[i][3] = (short) (flipped ? 0 : 1);
			}
			trailFresh = false;
		}

		// Slot 0 keeps the frame set by startTrail or setTrailOffset; the shift copies that frame,
		// not the body's current frame.
		for (int i = trail.length - 1; i >= 0; i--) {
			if (i == 0) {
				trail[i][0] = (short) screenX;
				trail[i][1] = (short) screenY;
				trail[i][3] = (short) (flipped ? 0 : 1);
			} else {
				trail[i][0] = trail[i - 1][0];
				trail[i][1] = trail[i - 1][1];
				trail[i][2] = trail[i - 1][2];
				trail[i][3] = trail[i - 1][3];
			}
		}
	}

	public void drawTrail() {
		if (guardKey12 != IntegrityTable.keys[12])
			return;
		if (!trailActive)
			return;
		// Oldest slot first, so newer ghosts cover older ones.
		for (int i = trail.length - 1; i >= 0; i--) {
			drawFrame(trail[i][0], trail[i][1], trail[i][2], trail[i][3] == 0);
		}
	}

	/**
	 * Pattern shared by all animate methods: looping states wrap frameIndex, one-shot states queue
	 * STAND when the sequence ends, and the queued state is committed at the next update, which
	 * resets frameIndex before the sequence is indexed again.
	 */
	public void animateTypeTwo() {
		if (guardKey8 != IntegrityTable.keys[8])
			return;
		switch (state) {
		case STATE_STAND:
			frameSequence = new byte[] { 0, 0, 1, 1 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length)
				frameIndex = 0;
			break;
		case STATE_WALK:
			frameSequence = new byte[] { 2, 3, 4, 5 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length)
				frameIndex = 0;
			break;
		case STATE_HURT:
			frame = 6;
			if (++frameIndex >= 5)
				setState(STATE_STAND);
			break;
		case STATE_KNOCKED:
			frame = 8;
			if (++frameIndex >= 10)
				setState(STATE_STAND);
			break;
		// Player defeat: after 15 updates down it changes the global screen state through
		// GameScreen.setState.
		case STATE_DOWN:
			frame = 8;
			if (++frameIndex >= 15)
				GameScreen.setState((byte) 21);
			break;
		case STATE_ATTACK1:
			frameSequence = new byte[] { 17, 18, 19, 20 };
			frame = frameSequence[frameIndex];
			// attackTimer 4 opens the window in which handleKeyInput can chain the next attack.
			if (++frameIndex >= frameSequence.length) {
				setState(STATE_STAND);
				attackTimer = 4;
			}
			break;
		case STATE_SPECIAL1:
			frameSequence = new byte[] { 33, 24, 25, 26, 27, 27, 27, 27, 27,
					27, 27 };
			frame = frameSequence[frameIndex];

			// The projectile is spawned once, at step 2, 47 + 24 units left of centre when flipped
			// or 14 units right otherwise.
			if (frameIndex == 2)
				game.addEffect(posX + width / 2
						+ (flipped ? -47 - 24 : 14), posY, flipped ? 0 : 1, 20, 57, 40,
						power * 5, 3, game.effects);

			// setState(STATE_STAND) below also zeroes velY and velDepth.
			if (++frameIndex >= frameSequence.length) {
				velX = 0;
				setState(STATE_STAND);
			}
			break;
		case STATE_SPECIAL2:
			frameSequence = new byte[] { 33, 14, 14, 14, 14, 14, 14, 14, 14, 14 };

			frame = frameSequence[frameIndex];

			// Step 0 starts the charge at twice walkSpeed (12), step 1 starts the afterimage trail
			// with frame 15, and step 7 stops the charge; the trail ends with the state.
			switch (frameIndex) {
			case 0:
				velX = flipped ? -walkSpeed * 2
						: walkSpeed * 2;
				break;

			case 1:
				startTrail(15);
				break;
			case 7:
				velX = 0;
				break;
			}

			if (frameIndex > 0)
				game.addParticle(posX + width / 2, posY
						- 20, 4, 0);

			if (++frameIndex >= frameSequence.length) {
				stopTrail();
				setState(STATE_STAND);
			}
			break;
		case STATE_SPECIAL3:
			frameSequence = new byte[] { 33, 28, 28, 28, 28, 28, 28, 28, 28, 28 };

			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length)
				setState(STATE_STAND);
			break;
		case STATE_DASH:
			frame = 14;
			if (++frameIndex >= 3) {
				setState(STATE_STAND);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			break;
		case STATE_LAUNCH:
			// LAUNCH has no end step here; it ends only when handleLanding switches to KNOCKED.
			frame = velY >= 0 ? 7 : 6;
			frameIndex++;
			break;
		case STATE_ATTACK2:
			frameSequence = new byte[] { 21, 22, 23 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length) {
				setState(STATE_STAND);
				attackTimer = 4;
			}
			break;
		case STATE_ATTACK3:
			frameSequence = new byte[] { 24, 25, 26, 27 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length) {
				setState(STATE_STAND);
				attackTimer = 4;
			}
			break;
		}
	}

	/**
	 * Same state machine as animateTypeTwo with this type's frames and effect timings.
	 */
	public void animateTypeThree() {
		if (guardKey10 != IntegrityTable.keys[10])
			return;
		switch (state) {
		case STATE_STAND:
			frameSequence = new byte[] { 0, 0, 32, 32 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length)
				frameIndex = 0;
			break;
		case STATE_WALK:
			frameSequence = new byte[] { 3, 4, 5, 4 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length)
				frameIndex = 0;
			break;
		case STATE_HURT:
			frame = 6;
			if (++frameIndex >= 5)
				setState(STATE_STAND);
			break;
		case STATE_KNOCKED:
			frame = 8;
			if (++frameIndex >= 10)
				setState(STATE_STAND);
			break;
		case STATE_DOWN:
			frame = 8;
			if (++frameIndex >= 15)
				GameScreen.setState((byte) 21);
			break;
		case STATE_ATTACK1:
			frameSequence = new byte[] { 16, 17, 18, 19 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length) {
				setState(STATE_STAND);
				attackTimer = 4;
			}
			break;
		case STATE_SPECIAL1:
			frameSequence = new byte[] { 0, 1, 2, 28, 29, 28, 29, 28, 29 };
			frame = frameSequence[frameIndex];

			// Spawned once, at step 3, after the three wind-up frames 0, 1 and 2.
			if (frameIndex == 3)
				game.addEffect(posX + width / 2
						+ (flipped ? -47 - 63 : 15), posY, flipped ? 0 : 1, 20, 95, 21,
						power, 4, game.effects);

			if (++frameIndex >= frameSequence.length) {
				velX = 0;
				setState(STATE_STAND);
			}
			break;
		case STATE_SPECIAL2:
			frameSequence = new byte[] { 0, 1, 2, 30, 30, 30, 30, 30, 30, 30,
					30, 30, };

			frame = frameSequence[frameIndex];

			// The charge starts at step 2, the trail (frame 31) at step 3, and the stop at step 9,
			// so particles follow only the moving steps after step 2.
			switch (frameIndex) {
			case 2:
				velX = flipped ? -walkSpeed * 2
						: walkSpeed * 2;
				break;
			case 3:
				startTrail(31);
				break;
			case 9:
				velX = 0;
				break;
			}

			if (frameIndex > 2)
				game.addParticle(posX + width / 2, posY
						- 20, 4, 0);

			if (++frameIndex >= frameSequence.length) {
				stopTrail();
				setState(STATE_STAND);
			}
			break;
		case STATE_SPECIAL3:
			frameSequence = new byte[] { 0, 1, 2, 19, 19, 19, 19, 19, 19 };

			frame = frameSequence[frameIndex];
			// Two mirrored effects at step 3, one on each side of the fighter.
			if (frameIndex == 3) {
				game.addEffect(posX + width / 2
						+ (flipped ? -24 - 15 : 15), posY, flipped ? 0 : 1, 0, 24,
						38, power * 5, 5, game.effects);
				game.addEffect(posX + width / 2
						+ (!flipped ? -24 - 15 : 15), posY, !flipped ? 0 : 1, 0,
						24, 38, power * 5, 5, game.effects);

			}
			if (++frameIndex >= frameSequence.length)
				setState(STATE_STAND);
			break;
		case STATE_DASH:
			frame = 14;
			if (++frameIndex >= 3) {
				setState(STATE_STAND);
				velX = 0;
				leftTapCount = 0;
				rightTapCount = 0;
			}
			break;
		case STATE_LAUNCH:
			frame = velY >= 0 ? 7 : 6;
			frameIndex++;
			break;
		case STATE_ATTACK2:
			frameSequence = new byte[] { 20, 21, 22 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length) {
				setState(STATE_STAND);
				attackTimer = 4;
			}
			break;
		case STATE_ATTACK3:
			frameSequence = new byte[] { 23, 24, 25 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length) {
				setState(STATE_STAND);
				attackTimer = 4;
			}
			break;
		}
	}

	/**
	 * Animation for the AI types 6, 7 and 8. It has no specials or dash, and the end of an attack
	 * hands control back to startAiBehavior.
	 */
	public void animateTypeSix() {
		if (guardKey10 != IntegrityTable.keys[10])
			return;
		switch (state) {
		case STATE_STAND:
			frameSequence = new byte[] { 0, 0, 1, 1 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length)
				frameIndex = 0;
			break;
		case STATE_WALK:
			frameSequence = new byte[] { 5, 7, 6, 7 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length)
				frameIndex = 0;
			break;
		case STATE_HURT:
			frame = 2;
			if (++frameIndex >= 5)
				setState(STATE_STAND);
			break;
		case STATE_KNOCKED:
			frame = 4;
			if (++frameIndex >= 10)
				setState(STATE_STAND);
			break;
		case STATE_ATTACK1:
			frameSequence = new byte[] { 8, 8, 8, 8, 9, 10, 11 };
			frame = frameSequence[frameIndex];
			if (++frameIndex >= frameSequence.length) {
				setState(STATE_STAND);
				// After an attack the AI is in phase 2, so startAiBehavior switches it to idle for
				// 15–24 updates.
				startAiBehavior();
			}
			break;
		case STATE_DOWN:
			frame = 4;
			// downTimer counts updates spent down; drawEffects uses it to blink and then hide the
			// body.
			downTimer++;
			break;
		case STATE_LAUNCH:
			frame = velY >= 0 ? 3 : 2;
			frameIndex++;
			break;
		}
	}

	/**
	 * Called as moveAndCollide(moveX, moveY, moveDepth). dx moves along the floor and ticks goes
	 * into jumpOffset, which is the height above ground: negative means airborne. dy moves in
	 * depth and changes posY.
	 */
	public void moveAndCollide(int dx, int ticks, int dy) {
		if (guardKey9 != IntegrityTable.keys[9])
			return;
		TileMap map = game.canvas;
		loadFrameBox(frame);

		// leading edge probed for collisions in each direction
		int probeX = (dx > 0 ? width - 1 : 0) + dx;
		int probeY = (dy > 0 ? 0 : -collisionH) + dy;

		// Horizontal motion needs both the front and back rows of the footprint (posY and posY -
		// collisionH) to be walkable at the probe column.
		if (map.isWalkable(posX + probeX, posY)
				&& map.isWalkable(posX + probeX, posY - collisionH))
			posX += dx;
		else if (dx < 0) {
			// Moving left into a wall: probe 94 from posX 100 and dx -6 snaps posX to 94 / 16 * 16
			// + 16 = 96, the right side of the blocked tile.
			posX = (posX + probeX) / TileMap.tileWidth * TileMap.tileWidth
					+ TileMap.tileWidth;
			// A walking AI that hits a wall rolls a new behaviour instead of pressing on.
			if (type > 5 && state == STATE_WALK)
				startAiBehavior();
		} else if (dx > 0) {
			posX = (posX + probeX) / TileMap.tileWidth * TileMap.tileWidth
					- width;
			if (type > 5 && state == STATE_WALK)
				startAiBehavior();
		}

		// Depth motion checks the left, middle and right of the body at the leading depth edge.
		if (map.isWalkable(posX, posY + probeY)
				&& map.isWalkable(posX + width / 2, posY + probeY)
				&& map.isWalkable(posX + width - 1, posY + probeY))
			posY += dy;
		else if (dy < 0) {
			posY = (posY + probeY) / TileMap.tileWidth * TileMap.tileWidth
					+ TileMap.tileWidth + collisionH;
			if (type > 5 && state == STATE_WALK)
				startAiBehavior();
		} else if (dy > 0) {
			posY = (posY + probeY) / TileMap.tileWidth * TileMap.tileWidth - 1;
			if (type > 5 && state == STATE_WALK)
				startAiBehavior();
		}

		// Keeps the body inside the map; the lower limit of 8 for posY equals collisionH, so the
		// back of the footprint never goes above row 0.
		posX = (short) Math.max(0, posX);
		posX = (short) Math.min(posX, map.mapCells[0] * 16 - width);
		posY = (short) Math.max(8, posY);
		posY = (short) Math.min(posY, map.mapCells[1] * 16 - 1);

		// Worked example after a launch (velY -16): jumpOffset goes -13, -20, -21, -16, -5, then
		// +12. At that point it resets to 0 and handleLanding runs.
		jumpOffset += ticks;
		// On the ground a positive moveY only drives jumpOffset back to 0, so handleLanding runs
		// on every grounded update, not just on touchdown.
		if (jumpOffset >= 0) {
			jumpOffset = 0;
			handleLanding();
		} else {
			// A hit that pops the fighter upward (takeDamage reactions 2 and 3) turns into a full
			// launch once it is airborne, because committing LAUNCH sets velY to -16.
			if (state == STATE_HURT)
				setState(STATE_LAUNCH);
		}

		hitbox = buildHitbox(type, frame);
		bounds = buildBounds(type, frame);
	}

	/**
	 * Goes through moveAndCollide with zero vertical ticks, so it still runs the landing logic and
	 * rebuilds both boxes.
	 */
	public void moveHorizontal(int dx) {
		if (guardKey11 != IntegrityTable.keys[11])
			return;
		moveAndCollide(dx, 0, 0);
	}

	/**
	 * The first landing from LAUNCH bounces: velY is set to -10, so the fighter is airborne again
	 * while KNOCKED. The second landing stops it. landed makes the dust particle and the life
	 * check run once per fall.
	 */
	private void handleLanding() {
		if (guardKey8 != IntegrityTable.keys[8])
			return;
		if (state == STATE_LAUNCH) {
			setState(STATE_KNOCKED);

			velX /= 2;
			velY = -10;
			velDepth = 0;
			game.addParticle(posX + width / 2 - 22, posY,
					1, 0);
			landed = false;
		} else if (state == STATE_KNOCKED) {
			velX = 0;
			velY = 0;
			velDepth = 0;
			hitStreak = 0;
			if (!landed) {
				landed = true;

				game.addParticle(posX + width / 2 - 22, posY,
						1, 0);

				if (life <= 0)
					setState(STATE_DOWN);
			}
		}
	}

	/**
	 * Polled for held keys; it acts only when standing or walking with nothing else queued. Fire
	 * takes priority, then left, right, up and down.
	 */
	public void handleKeyInput() {
		if (guardKey12 != IntegrityTable.keys[12])
			return;
		if (state != STATE_STAND && state != STATE_WALK)
			return;

		if (nextState != STATE_STAND && nextState != STATE_WALK)
			return;

		if (GameScreen.isKeyHeld(Canvas.KEY_NUM5)
				|| GameScreen.isKeyHeld(GameScreen.KEY_FIRE)) {
			advanceAttackChain();
		} else if (GameScreen.isKeyHeld(Canvas.KEY_NUM4)
				|| GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
			// While a double tap on this side is registered, holding the key does not start a
			// walk.
			if (leftTapCount == 2)
				return;

			setState(STATE_WALK);
			setFacing(DIR_LEFT);
			velX = -walkSpeed;
		} else if (GameScreen.isKeyHeld(Canvas.KEY_NUM6)
				|| GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
			if (rightTapCount == 2)
				return;

			setState(STATE_WALK);
			velX = walkSpeed;
			setFacing(DIR_RIGHT);
		} else if (GameScreen.isKeyHeld(Canvas.KEY_NUM2)
				|| GameScreen.isKeyHeld(GameScreen.KEY_UP)) {
			setState(STATE_WALK);

			velDepth = -walkSpeed;
			setFacing(DIR_UP);
		} else if (GameScreen.isKeyHeld(Canvas.KEY_NUM8)
				|| GameScreen.isKeyHeld(GameScreen.KEY_DOWN)) {
			setState(STATE_WALK);

			velDepth = walkSpeed;
			setFacing(DIR_DOWN);
		}
	}

	/**
	 * The order matters: the state commit resets frameIndex before animation indexes a sequence,
	 * gravity and computeMove run before the move, and screenX and screenY are computed after the
	 * move so the trail and drawing use the new position.
	 */
	public void update() {
		if (guardKey13 != IntegrityTable.keys[13])
			return;
		if (actionCooldown > 0)
			actionCooldown--;
		if (hitStreakTimer > 0) {
			hitStreakTimer--;
			if (hitStreakTimer == 0)
				hitStreak = 0;
		}

		if (attackTimer > 0) {
			attackTimer--;
			if (attackTimer == 0)
				attackStep = 0;
		}

		if (tapTimer > 0) {
			tapTimer--;
			if (tapTimer == 0) {
				leftTapCount = 0;
				rightTapCount = 0;
			}
		}

		if (state != nextState) {
			state = nextState;
			frameIndex = 0;

			if (state == STATE_LAUNCH) {
				// Launch velocities: velY -16 and velX of half walkSpeed (3) in the direction of
				// the last hit.
				velY = -16;
				velX = (lastDir == DIR_LEFT ? -walkSpeed : walkSpeed) / 2;
			}
		}

		if (currentFacing != nextFacing)
			currentFacing = nextFacing;

		if (currentFacing == DIR_LEFT)
			flipped = true;
		else if (currentFacing == DIR_RIGHT)
			flipped = false;

		applyGravity();
		computeMove();

		switch (type) {
		case 2:
			animateTypeTwo();
			break;
		case 3:
			animateTypeThree();
			break;
		case 6:
		case 7:
		case 8:
			// Types 6–8 always target sprite 0; the AI runs before animation so the state it
			// queues is seen one update later.
			updateAgainst(game.sprites[0]);
			animateTypeSix();
			break;
		}
		moveAndCollide(moveX, moveY, moveDepth);

		// The AI types are drawn with the flip inverted (drawEffects passes !flipped), so the
		// offsets are swapped to match.
		if (type > 5)
			screenX = posX - (!flipped ? rightOffset : leftOffset);
		else
			screenX = posX - (flipped ? rightOffset : leftOffset);
		screenY = jumpOffset + hitY + posY;

		updateTrail();

		if (state == STATE_SPECIAL1 || state == STATE_SPECIAL2
				|| state == STATE_SPECIAL3) {
			// Indexed by type: type 2 gives 1 and type 3 gives 3, the frameIndex right after the
			// step that shows the wind-up frame (33 for type 2, 2 for type 3) that drawEffects
			// pairs with the spawn effect.
			byte[] hitFrames = { 3, 4, 1, 3, 4, 2 };

			if (frameIndex == hitFrames[type])
				startSpecialSequence();
		}
	}

	/**
	 * Keeps the AI life bar visible for the next 5 draws; takeDamage calls it on every hit.
	 */
	public void showLifeBar() {
		if (guardKey13 != IntegrityTable.keys[13])
			return;
		lifeBarTimer = 5;
	}

	public void drawEffects() {
		if (guardKey9 != IntegrityTable.keys[9])
			return;
		// Once downTimer passes 10 the body is hidden; before that it is skipped on odd counts,
		// which makes it blink.
		if (downTimer > 10 || downTimer % 2 == 1)
			return;
		// The bar region is 57 * life / maxLife wide, e.g. life 15 of maxLife 30 draws 28 pixels.
		if (type > 5 && lifeBarTimer > 0) {
			lifeBarTimer--;
			SpriteRenderer.drawImage(112, game.canvas.xOffset
					+ game.canvas.screenWidth, game.canvas.yOffset,
					24, (byte) 0, 2000);
			SpriteRenderer.drawRegion(113, game.canvas.xOffset
					+ game.canvas.screenWidth - 35, game.canvas.yOffset + 4,
					0, 0, 57 * life / maxLife,
					4, 24, (byte) 0, 2000);
			SpriteRenderer.drawRegion(109, game.canvas.xOffset
					+ game.canvas.screenWidth - 3,
					game.canvas.yOffset + 3, 24 * (type - 6 + 2),
					0, 24, 22, 24, (byte) 0, 2000);
		}

		// posY + 20 is the same last argument that drawFrame passes, so the shadow, overlays and
		// body pieces all share one layer value.
		int groundY = posY + 20;

		drawShadow(posX + width / 2, posY - 2, width + 6, 10, groundY);

		drawTrail();
		drawFrame(screenX, screenY, frame, type > 5 ? !flipped : flipped);

		// Overlays drawn only while a special shows its matching frame: the type 2 marker on frame
		// 14, the flash on frame 28 and the spawn effect on frame 33, and for type 3 the spawn
		// effect on frame 2 and image 11 on frame 30.
		switch (type) {
		case 2:
			switch (frame) {
			case 14:
				if (state == STATE_SPECIAL2)
					drawMarker(screenX + (flipped ? -51 : 34),
							screenY + 21, groundY, flipped);
				break;
			case 28:
				if (state == STATE_SPECIAL3)
					drawFlash(screenX, screenY, groundY);
				break;
			case 33:
				if (state == STATE_SPECIAL1 || state == STATE_SPECIAL2
						|| state == STATE_SPECIAL3)
					drawSpawnEffect(screenX + (flipped ? 25 : 44),
							screenY - 40, groundY);
				break;
			}
			break;
		case 3:
			switch (frame) {
			case 2:
				if (state == STATE_SPECIAL1 || state == STATE_SPECIAL2
						|| state == STATE_SPECIAL3)
					drawSpawnEffect(screenX + (flipped ? 16 : 17),
							screenY - 40, groundY);
				break;
			case 30:
				if (state == STATE_SPECIAL2)
					SpriteRenderer.drawImage(11, screenX
							+ (flipped ? -6 : -41), screenY, 36, flipped ? (byte) 1 : (byte) 0,
							groundY);
				break;
			}
			break;
		}
	}

	/**
	 * Advances one of 4 flash steps per call and wraps, so the flash cycles as long as frame 28 is
	 * shown in SPECIAL3.
	 */
	public void drawFlash(int x, int y, int layer) {
		if (guardKey13 != IntegrityTable.keys[13])
			return;
		SpriteRenderer.drawRegionRect(
				34,
				x - flashOffsets[flashIndex][flipped ? 1 : 0],
				y + flashOffsets[flashIndex][3],
				flashWidths[flashIndex],
				36,
				flipped ? (byte) 1 : (byte) 0, layer);

		if (++flashIndex >= 4)
			flashIndex = 0;
	}

	/**
	 * Draws image 10 twice, once at y - 51 and once at y, the lower copy with the transform value
	 * two higher.
	 */
	public void drawMarker(int x, int y, int layer, boolean right) {
		if (guardKey12 != IntegrityTable.keys[12])
			return;
		SpriteRenderer.drawImage(10, x, y - 51, 36, right ? (byte) 1 : (byte) 0, layer);
		SpriteRenderer.drawImage(10, x, y, 36, right ? (byte) 3 : (byte) 2, layer);
	}

	/**
	 * Two presses in the same direction while tapTimer (5 updates) is still running start a
	 * DASH at twice walkSpeed. The counts are capped at 2 and cleared when the timer runs
	 * out or the dash ends.
	 */
	public void onKeyPressed(int key) {
		if (guardKey11 != IntegrityTable.keys[11])
			return;
		switch (state) {
		case STATE_STAND:
		case STATE_WALK:
			switch (key) {
			case GameScreen.KEY_RIGHT:
			case Canvas.KEY_NUM6:
				rightTapCount++;

				if (rightTapCount == 1)
					tapTimer = 5;

				// Capping at 2 keeps a third quick tap from overflowing past the dash trigger.
				// Example: right, right within 5 updates starts a dash at velX 12; if tapTimer
				// runs out between the taps, update clears the count and the second tap counts as
				// the first.
				rightTapCount = (byte) Math.min(rightTapCount, 2);
				if (rightTapCount == 2) {
					setState(STATE_DASH);
					setFacing(DIR_RIGHT);
					velX = walkSpeed * 2;
				}
				break;
			case GameScreen.KEY_LEFT:
			case Canvas.KEY_NUM4:
				leftTapCount++;

				if (leftTapCount == 1)
					tapTimer = 5;

				leftTapCount = (byte) Math.min(leftTapCount, 2);
				if (leftTapCount == 2) {
					setState(STATE_DASH);
					velX = -walkSpeed * 2;
					setFacing(DIR_LEFT);
				}
				break;
			}

			// Specials fire only from STAND, not while walking, and each one spends the single
			// charge and empties rage.
			if (state == STATE_STAND)
				switch (key) {
				case Canvas.KEY_NUM7:
					if (specialCharges > 0) {
						specialCharges--;
						rage = 0;
						setState(STATE_SPECIAL1);
						actionCooldown = 5;
					}
					break;
				case Canvas.KEY_NUM0:
					if (specialCharges > 0) {
						specialCharges--;
						rage = 0;
						setState(STATE_SPECIAL2);
						actionCooldown = 5;
					}
					break;
				case Canvas.KEY_NUM9:
					if (specialCharges > 0) {
						specialCharges--;
						rage = 0;
						setState(STATE_SPECIAL3);
						actionCooldown = 5;
					}
					break;
				}
			break;
		}
	}

	/**
	 * Zeroing attackTimer keeps update from clearing attackStep while the new attack plays. The
	 * steps go 0 to ATTACK1, 1 to ATTACK2, 2 to ATTACK3, and then back to 0.
	 */
	public void advanceAttackChain() {
		if (guardKey8 != IntegrityTable.keys[8])
			return;
		velX = 0;
		velDepth = 0;
		attackTimer = 0;
		switch (attackStep) {
		case 0:
			attackStep = 1;
			setState(STATE_ATTACK1);
			break;
		case 1:
			attackStep = 2;
			setState(STATE_ATTACK2);
			break;
		case 2:
			attackStep = 0;
			setState(STATE_ATTACK3);
			break;
		}
	}

	/**
	 * Reactions: 0 means hurt, or relaunch if already knocked or launched. 1 means launch plus
	 * push. 2 is hurt with a high pop, 3 hurt with a small pop, and 4 hurt in place. 5 is hurt but
	 * keeps its depth velocity. 6 is launch with no push. At zero life the fighter always launches,
	 * whatever the reaction.
	 */
	public void takeDamage(int damage, int reaction, int dir) {
		if (guardKey10 != IntegrityTable.keys[10])
			return;
		showLifeBar();
		stopTrail();
		attackStep = 0;

		int posX = this.posX;

		this.lastDir = dir;
		this.life -= damage;

		if (life <= 0) {
			life = 0;

			setState(STATE_LAUNCH);
		} else
			switch (reaction) {
			case 0:
				// If the state is already LAUNCH, setState(LAUNCH) leaves nextState equal to
				// state, so no commit reapplies the -16 launch velocity; only the recoil shove is
				// applied.
				if (state == STATE_KNOCKED || state == STATE_LAUNCH)
					setState(STATE_LAUNCH);
				else {
					velX = 0;
					velDepth = 0;
					velY = 0;
					setState(STATE_HURT);
					frameIndex = 0;
				}
				// The recoil goes through collision as a 12-unit move in lastDir.
				applyRecoil(posX);
				break;
			case 1:
				setState(STATE_LAUNCH);
				applyRecoil(posX);
				break;
			case 2:
				velX = 0;
				velDepth = 0;
				velY = -16;

				setState(STATE_HURT);
				frameIndex = 0;
				break;
			case 3:
				velX = 0;
				velDepth = 0;
				velY = -5;

				setState(STATE_HURT);
				frameIndex = 0;
				break;
			case 4:
				velX = 0;
				velDepth = 0;
				velY = 0;
				setState(STATE_HURT);
				frameIndex = 0;
				break;
			case 5:
				velX = 0;
				velY = 0;
				setState(STATE_HURT);
				frameIndex = 0;
				break;
			case 6:
				setState(STATE_LAUNCH);
				break;
			}

		game.addParticle(this.posX
				+ width / 4 + randomBelow(width / 2) - 12,
				posY - randomBelow(height / 2) - height / 4, 2, 0);
		// hitStreak keeps counting only while hitStreakTimer runs; update() clears it when the timer
		// reaches 0.
		hitStreakTimer = 20;
		hitStreak++;
		// Commits the queued reaction and steps the animation once now, so frame, hitbox and
		// screen position reflect the hit before the next update.
		refreshFrame();
		// The two particle bursts, kinds 2 and 0, land at random points in the middle half of the
		// body width, shifted 12 units left.
		game.addParticle(this.posX
				+ width / 4 + randomBelow(width / 2) - 12,
				posY - randomBelow(height / 2) - height / 4, 0, 0);
	}

	/**
	 * Only lastDir is read, so the shove always moves away from the side the hit came from.
	 */
	public void applyRecoil(int posX) {
		if (guardKey9 != IntegrityTable.keys[9])
			return;
		moveHorizontal(lastDir == DIR_LEFT ? -walkSpeed * 2
				: walkSpeed * 2);
	}

	/**
	 * The unsigned shift makes the value non-negative, so the result lies in [0, bound); bound
	 * must be positive, since remainder by zero throws ArithmeticException.
	 */
	public static int randomBelow(int bound) {
		if (guardKey8 != IntegrityTable.keys[8])
			return 0;
		return (BattleScreen.random.nextInt() >>> 1) % bound;
	}

	/**
	 * A charge is granted only when the total passes maxRage: 90 + 10 reaches 100 and grants
	 * nothing, while the next gain caps rage at 100 and sets the charge.
	 */
	public void addRage(int amount) {
		if (guardKey11 != IntegrityTable.keys[11])
			return;
		rage += amount;

		if (rage > maxRage) {
			rage = maxRage;
			specialCharges = 1;
		}
	}

	/**
	 * Spends a held charge if there is one, and otherwise empties rage.
	 */
	public void decayRage() {
		if (guardKey9 != IntegrityTable.keys[9])
			return;
		if (specialCharges > 0)
			specialCharges--;
		else
			rage = 0;
	}

	/**
	 * Does what update does for the state commit, animation step and screen position, but without
	 * timers, physics, AI or movement.
	 */
	public void refreshFrame() {
		if (guardKey8 != IntegrityTable.keys[8])
			return;
		if (state != nextState) {
			state = nextState;
			frameIndex = 0;

			if (state == STATE_LAUNCH) {
				velY = -16;
				velX = (lastDir == DIR_LEFT ? -walkSpeed : walkSpeed) / 2;
			}
		}

		switch (type) {
		case 2:
			animateTypeTwo();
			break;
		case 3:
			animateTypeThree();
			break;
		case 6:
		case 7:
		case 8:
			animateTypeSix();
			break;
		}

		loadFrameBox(frame);

		hitbox = buildHitbox(type, frame);
		bounds = buildBounds(type, frame);

		if (type > 5)
			screenX = posX - (!flipped ? rightOffset : leftOffset);
		else
			screenX = posX - (flipped ? rightOffset : leftOffset);
		screenY = jumpOffset + hitY + posY;
	}

	/**
	 * Any key release while standing or walking stops all motion, even if another direction is
	 * still held; handleKeyInput restarts the walk on its next poll.
	 */
	public void onKeyReleased(int key) {
		if (guardKey8 != IntegrityTable.keys[8])
			return;
		if (state != STATE_STAND && state != STATE_WALK)
			return;

		if (nextState != STATE_STAND && nextState != STATE_WALK)
			return;

		setState(STATE_STAND);
		velX = 0;
		velDepth = 0;
	}

	/**
	 * frame must be a valid row of frameTables for this type; drawFrame checks for negative
	 * frames, but this method does not.
	 */
	public void loadFrameBox(int frame) {
		if (guardKey12 != IntegrityTable.keys[12])
			return;
		leftOffset = frameTables[type][frame][0];
		rightOffset = frameTables[type][frame][1];
		hitX = frameTables[type][frame][2];
		hitY = frameTables[type][frame][3];
	}

	public void drawFrame(int x, int y, int frame, boolean right) {
		if (guardKey11 != IntegrityTable.keys[11])
			return;
		if (frame < 0)
			return;

		// Each 5-byte record is {piece, x offset unmirrored, y offset, x offset mirrored,
		// transform}. The piece indexes imageTables and is read unsigned, and when mirrored the
		// low bit of the transform is toggled.
		for (int i = 0; i < spriteTables[type][frame].length; i += 5) {
			byte mirror = (byte) (spriteTables[type][frame][i + 4] ^ 1);
			int pick = SpriteRenderer.byteToInt(spriteTables[type][frame][i]);

			SpriteRenderer
					.drawRegion(spriteId,
							x
									+ spriteTables[type][frame][i
											+ (right ? 3 : 1)],
							y + spriteTables[type][frame][i + 2],
							SpriteRenderer
									.byteToInt(imageTables[type][pick][0]),
							SpriteRenderer
									.byteToInt(imageTables[type][pick][1]),
							SpriteRenderer
									.byteToInt(imageTables[type][pick][2]),
							SpriteRenderer
									.byteToInt(imageTables[type][pick][3]),
							36,
							right ? mirror : spriteTables[type][frame][i + 4],
							posY
									+ 20);

		}
	}

	public static void drawShadow(int x, int y, int w, int h, int layer) {
		if (guardKey9 != IntegrityTable.keys[9])
			return;
		// On odd frameCounter values the ellipse shrinks by 2 by 1, which makes the shadow pulse
		// from frame to frame.
		w += (GameMIDlet.frameCounter % 2 == 0 ? 0 : -2);
		h += (GameMIDlet.frameCounter % 2 == 0 ? 0 : -1);
		SpriteRenderer.drawArc((byte) 2, x - w / 2, y + h / 2,
				w, h, 0, 360, true, 36, 3881787,
				layer);
	}

	/**
	 * Only STAND zeroes the velocities, so callers that queue another state set velocities
	 * themselves after this call.
	 */
	public void setState(byte nextState) {
		if (guardKey11 != IntegrityTable.keys[11])
			return;
		this.nextState = nextState;

		switch (nextState) {
		case STATE_STAND:
			velX = velY = velDepth = 0;
			break;
		}
	}

	public void setFacing(byte facing) {
		if (guardKey9 != IntegrityTable.keys[9])
			return;
		this.nextFacing = facing;
	}

	/**
	 * Restarts the spawn-effect steps and sets the canvas flashTimer to 6; update calls it when a
	 * special reaches its wind-up frame.
	 */
	public void startSpecialSequence() {
		if (guardKey12 != IntegrityTable.keys[12])
			return;
		effectIndex = 0;
		game.canvas.flashTimer = 6;
	}

	public void drawSpawnEffect(int x, int y, int layer) {
		if (guardKey9 != IntegrityTable.keys[9])
			return;
		// Steps 0–4 draw a part and step 5 draws nothing before wrapping to 0.
		if (effectIndex < 5)
			drawPart(x - spawnOffsets[effectIndex][0], y
					+ spawnOffsets[effectIndex][3], effectIndex, layer);

		if (++effectIndex >= 6)
			effectIndex = 0;
	}

	/**
	 * part must be 0–4, the range drawSpawnEffect passes. Each 5-short record gives a frameRects
	 * row, an x shift, a y shift, and in its last column a flag where 0 means no transform and
	 * anything else means transform 1.
	 */
	public void drawPart(int x, int y, int part, int layer) {
		if (guardKey10 != IntegrityTable.keys[10])
			return;
		short[] parts = null;
		switch (part) {
		case 0:
			parts = new short[] { 0, 0, 0, 76, 0, 0, 76, 0, 0, 1 };
			break;
		case 1:
			parts = new short[] { 1, 0, 0, 60, 0, 1, 60, 0, 0, 1 };
			break;
		case 2:
			parts = new short[] { 2, 0, 0, 64, 0, 2, 64, 0, 0, 1 };
			break;
		case 3:
			parts = new short[] { 3, 52, -48, 96, 0, 8, 93, -113, 96, 0, 8, 93,
					0, 96, 0, 4, 0, -71, 150, 0, 3, 95, -48, 53, 1, 8, 95, -113,
					94, 1, 8, 95, 0, 94, 1, 4, 150, -73, 0, 1 };
			break;
		case 4:
			parts = new short[] { 6, 94, -154, 95, 0, 6, 94, 0, 95, 0, 5, 0,
					-83, 174, 0, 5, 174, -85, 0, 0 };
			break;
		}

		for (int i = 0; i < parts.length; i += 5) {
			SpriteRenderer.drawRegionRect(76, x + parts[i + 1],
					y + parts[i + 2], frameRects[parts[i]], 36,
					parts[i + 4] == 0 ? (byte) 0 : (byte) 1, layer);
		}
	}

	public short[] buildHitbox(int type, int frame) {
		if (guardKey13 != IntegrityTable.keys[13])
			return null;
		// Frames with no attack keep the all-zero row, so the returned box has width 0.
		short[] parts = new short[] { 0, 0, 0, 0 };

		switch (type) {
		case 2:
			switch (frame) {
			case 11:
				parts = new short[] { 28, -4, 33, 51 };
				break;
			case 14:
				if (state == STATE_SPECIAL2)
					parts = new short[] { 28, 10, 50, 40 };
				break;
			case 18:
				parts = new short[] { 28, -12, 32, 41 };
				break;
			case 21:
				parts = new short[] { 28, -15, 42, 13 };
				break;
			case 25:
				parts = new short[] { 28, 0, 40, 55 };
				break;
			case 28:
				if (state == STATE_SPECIAL3)
					parts = new short[] { 28, 10, 80, 30 };
				break;
			}
			break;
		case 3:
			switch (frame) {
			case 11:
				parts = new short[] { 24, -16, 30, 42 };
				break;
			case 17:
				parts = new short[] { 24, -10, 31, 40 };
				break;
			case 20:
				parts = new short[] { 24, -10, 47, 9 };
				break;
			case 23:
				parts = new short[] { 24, -17, 45, 46 };
				break;
			case 30:
				if (state == STATE_SPECIAL2)
					parts = new short[] { 0, 0, 55, 25 };
				break;
			}
			break;
		case 6:
			switch (frame) {
			case 9:
				parts = new short[] { -46, 0, 46, 0 };
				break;
			}
			break;
		case 7:
			switch (frame) {
			case 9:
				parts = new short[] { -48, 0, 48, 0 };
				break;
			}
			break;
		case 8:
			switch (frame) {
			case 9:
				parts = new short[] { -49, 0, 49, 0 };
				break;
			}
			break;
		}

		// Only columns 0 and 2 (offset and width) are used. Example for type 2, frame 18, posX
		// 100: facing right the box starts at 128 and is 32 wide; flipped it starts at 100 + 28 -
		// 28 - 32 = 68. The AI types use the inverted flip, and their negative offsets put the box
		// just beyond the body edge.
		if (type > 5)
			return new short[] {
					(short) (!flipped ? posX + width
							- parts[0] - parts[2] : posX
							+ parts[0]), (short) posY,
					(short) parts[2], 8 };
		else
			return new short[] {
					(short) (flipped ? posX + width
							- parts[0] - parts[2] : posX
							+ parts[0]), (short) posY,
					(short) parts[2], 8 };
	}

	/**
	 * The body footprint: posX and posY with the body width and collisionH as size, the same area
	 * moveAndCollide keeps off blocked tiles.
	 */
	public short[] buildBounds(int type, int frame) {
		if (guardKey10 != IntegrityTable.keys[10])
			return null;
		return new short[] { (short) posX, (short) posY, (short) width,
				(short) collisionH };
	}

	/**
	 * aiPhase 0 is idle, 1 walks in a direction chosen once by startChase, and 2 steers toward the
	 * target every update through chaseTarget. aiTimer counts updates until the next decision.
	 */
	int aiPhase = 0;
	public int aiTimer = 10;
	static final byte STATE_NONE = 0, STATE_ALERT = 1, STATE_ATTACK = 2;

	// keys compared with IntegrityTable.keys before each method runs
	public static int guardKey8 = 10929;
	public static int guardKey9 = 60429;
	public static int guardKey10 = 11803;
	public static int guardKey11 = 26505;
	public static int guardKey12 = 45651;
	public static int guardKey13 = 18615;

	/**
	 * Alternates between idle and active phases: any active phase drops to idle for 15–24 updates.
	 * From idle there is a 40% chance of phase 1 for 15–24 updates; otherwise phase 2 pursuit runs
	 * for 50–79 updates.
	 */
	public void startAiBehavior() {
		if (guardKey11 != IntegrityTable.keys[11])
			return;
		if (aiPhase != STATE_NONE) {
			resetAi();

			aiTimer = randomRange(15, 25);
		}
		
		else 
		if (randomBelow(100) < 40) {
			startChase();
			aiTimer = randomRange(15, 25);
		} 
		else {
			aiPhase = 2;
			aiTimer = randomRange(50, 80);
		}
	}

	public void updateAgainst(Fighter target) {
		if (guardKey13 != IntegrityTable.keys[13])
			return;
		// Off-screen, dead, or busy AI fighters freeze their timer and keep whatever velocity they
		// already have.
		if (!SpriteRenderer.isOnScreen(posX,posY, width, collisionH, 36))
			return;
		
		if (life <= 0 || (state != STATE_STAND && state != STATE_WALK))
			return;

		if (aiTimer > 0) {
			aiTimer--;
			if (aiTimer == 0)
				startAiBehavior();
		}

		switch (aiPhase) {
		case 2:
			chaseTarget(target);
			break;
		}
	}

	public void resetAi() {
		if (guardKey11 != IntegrityTable.keys[11])
			return;
		setState(STATE_STAND);
		velX = velDepth = 0;
		aiPhase = 0;
	}

	public void startChase() {
		if (guardKey13 != IntegrityTable.keys[13])
			return;
		// Aims from the body centre to the centre of sprite 0, the same target update passes to
		// updateAgainst.
		int x = posX + width / 2, y = posY;

		int targetX = game.sprites[0].posX + game.sprites[0].width / 2, targetY = game.sprites[0].posY;

		chooseDirection(x, y, targetX, targetY);

		setState(STATE_WALK);
		// Reads nextFacing right after chooseDirection set it, before update commits it, so the
		// velocity matches the direction just chosen.
		setVelocityForDirection(nextFacing);

		aiPhase = 1;
	}

	public void setVelocityForDirection(int dir) {
		if (guardKey11 != IntegrityTable.keys[11])
			return;
		switch (dir) {
		case DIR_LEFT:
			velX = -walkSpeed;
			velDepth = 0;
			break;
		case DIR_RIGHT:
			velX = walkSpeed;
			velDepth = 0;
			break;
		case DIR_UP:
			velX = 0;
			velDepth = -walkSpeed;
			break;
		case DIR_DOWN:
			velX = 0;
			velDepth = walkSpeed;
			break;
		}
	}

	public void chaseTarget(Fighter target) {
		if (guardKey9 != IntegrityTable.keys[9])
			return;
		setState(STATE_WALK);

		// Compares the centres of both footprints, x at mid-width and y at mid-depth.
		int x = posX + width / 2, y = posY - collisionH / 2;

		int targetX = target.posX + target.width / 2, targetY = target.posY - target.collisionH
				/ 2;

		// Attacks when within 40 units horizontally and under 8 in depth; otherwise it lines up in
		// depth first, then closes horizontally. Example: dx 30 and dy 5 attacks, while dy 10
		// moves down or up whatever dx is.
		if (Math.abs(x - targetX) <= 40 && Math.abs(y - targetY) < 8) {
			engageTarget(target);
		} else if (Math.abs(y - targetY) >= 8) {
			if (y < targetY) {
				setFacing(DIR_DOWN);
				setVelocityForDirection(nextFacing);
			} else {
				setFacing(DIR_UP);
				setVelocityForDirection(nextFacing);
			}
		} else if (x < targetX) {
			setFacing(DIR_RIGHT);
			setVelocityForDirection(nextFacing);
		} else {
			setFacing(DIR_LEFT);
			setVelocityForDirection(nextFacing);
		}
	}

	/**
	 * Returns a value in [min, max), e.g. (15, 25) gives 15–24. If either bound is 1 or less it
	 * returns 1, and if max is not above min it returns max.
	 */
	public int randomRange(int min, int max) {
		if (guardKey13 != IntegrityTable.keys[13])
			return 0;
		if (min <= 1 || max <= 1)
			return 1;

		if (max <= min)
			return max;

		return (game.random.nextInt() >>> 1) % (max - min) + min;
	}

	public void chooseDirection(int x, int y, int targetX, int targetY) {
		if (guardKey10 != IntegrityTable.keys[10])
			return;
		// Sets flipped directly to face the target at once, then picks, with even odds, a
		// horizontal step toward it or a depth step; an equal depth counts as above and gives
		// DIR_UP.
		if (x > targetX) {
			flipped = true;
			if (y < targetY)
				if (randomBelow(100) < 50)
					setFacing(DIR_LEFT);
				else
					setFacing(DIR_DOWN);
			else if (randomBelow(100) < 50)
				setFacing(DIR_LEFT);
			else
				setFacing(DIR_UP);
		} else {
			flipped = false;

			if (y < targetY)
				if (randomBelow(100) < 50)
					setFacing(DIR_RIGHT);
				else
					setFacing(DIR_DOWN);
			else if (randomBelow(100) < 50)
				setFacing(DIR_RIGHT);
			else
				setFacing(DIR_UP);
		}
	}

	/**
	 * Stops, queues ATTACK1 facing the target, and sets aiTimer to 10. The timer does not tick
	 * during the attack, because updateAgainst returns unless the fighter is standing or walking.
	 */
	public void engageTarget(Fighter target) {// attack
		if (guardKey11 != IntegrityTable.keys[11])
			return;

		velX = 0;
		velDepth = 0;

		setState(STATE_ATTACK1);
		if (posX + width / 2 < target.posX + target.width / 2) {
			setFacing(DIR_RIGHT);
		} else {
			setFacing(DIR_LEFT);
		}
		aiTimer = 10;
	}
}
