/*
 * Models one fighter in a one-on-one fight: position, velocity, a numeric state machine, per-type
 * animation and the hitboxes each move spawns. Tables for each fighter type are loaded from data
 * files the first time a fighter of that type is built, and are then shared by later fighters of
 * that type. Each tick() counts down timers, commits the state queued by setState(), applies
 * gravity, lets animateTypeN choose frameId and fire hitboxes, then move() resolves the ground,
 * body overlap and screen bounds and rebuilds the attack and body boxes. Players drive it through
 * keyPressed() and checkSpecialInput(); the AI in think() goes through the same keyPressed()
 * paths. Every method first compares a verifyKey field with the matching Checksums.values entry
 * and, on a mismatch, returns without effect or with a default.
 */
import java.util.Vector;

public class Fighter2 {

	/**
	 * State codes kept in state and nextState. The animateTypeN, move, onLand and keyPressed
	 * switches use the raw numbers rather than these names, so renumbering a state means changing
	 * every one of those switches.
	 */
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_WALK = 1;
	public static final byte STATE_JUMP = 2;
	public static final byte STATE_HURT = 4;
	public static final byte STATE_KNOCKED = 5;
	public static final byte STATE_DOWN = 6;
	public static final byte STATE_PUNCH = 7;
	public static final byte STATE_SPECIAL1 = 8;
	public static final byte STATE_SPECIAL2 = 9;
	public static final byte STATE_SPECIAL3 = 10;
	public static final byte STATE_GUARD = 11;
	public static final byte STATE_AIR_ATTACK = 12;
	public static final byte STATE_DASH = 13;
	public static final byte STATE_BACKSTEP = 14;
	public static final byte STATE_LAUNCH = 15;
	public static final byte STATE_PUNCH2 = 16;
	public static final byte STATE_PUNCH3 = 17;
	public static final byte STATE_WIN = 18;
	public static final byte STATE_WIN_POSE = 19;
	public static final byte STATE_LOSE = 20;
	public static final byte STATE_LOSE_POSE = 21;
	public static final byte STATE_ROLL = 22;
	public static final byte STATE_STRUGGLE = 23;
	public static final byte STATE_DIZZY = 24;
	public static final byte DIR_LEFT = 0;
	public static final byte DIR_RIGHT = 1;
	/**
	 * hitType values read by takeDamage. 0 hurts in place on the ground or relaunches an airborne
	 * target, 1 launches, 2 and 3 pop the target upward by 16 or 5, and 4 keeps it in place.
	 */
	public static final byte HIT_HURT = 0;
	public static final byte HIT_LAUNCH = 1;
	public static final byte HIT_HIGH_POP = 2;
	public static final byte HIT_LOW_POP = 3;
	public static final byte HIT_IN_PLACE = 4;

	/**
	 * Used only to load the per-type "sh" table in the constructor.
	 */
	BattleScreen game;

	/**
	 * Image handle passed to SpriteRenderer.drawRegion for every body part in drawFrameParts.
	 */
	byte imageId;

	byte spriteSet;

	/**
	 * Index 0 to 5 into every per-type static table; it also selects which animateTypeN runs and
	 * which effects draw() adds.
	 */
	int type;

	/**
	 * 0 or 1. Selects which BattleScreen hitbox list this fighter's attacks go into, and the
	 * opponent as BattleScreen.fighters[side == 0 ? 1 : 0].
	 */
	int side;

	/**
	 * World x of the body box's left edge; getAttackBox and getBodyBox mirror their offsets around
	 * x..x+width.
	 */
	int x;

	/**
	 * World y, growing downward; move() clamps it to the ground line Scroller.height - 45.
	 */
	int y;

	/**
	 * Top-left of the sprite, rebuilt in tick and refreshFrame as x minus rightOffset when facing
	 * left, otherwise minus leftOffset, so the art stays aligned with the body box when it is
	 * flipped.
	 */
	int screenX;

	int screenY;

	int prevScreenX;

	int prevScreenY;

	/**
	 * leftOffset, rightOffset, hitWidth and hitYOffset are the four bytes loadPartOffsets reads
	 * from partOffsets for the current frame.
	 */
	public int leftOffset;

	public int rightOffset;

	public int hitWidth;

	public int hitYOffset;

	/**
	 * Sequence of the current animation, rebuilt on every animateTypeN call; frameIndex indexes
	 * it.
	 */
	public byte[] frames;

	/**
	 * Committed state. setState writes only nextState, and tick or refreshFrame copies it here and
	 * resets frameIndex, so a state change shows on the following update.
	 */
	public byte state;

	public byte nextState;

	/**
	 * Either the position in frames or, for single-frame states, a tick counter compared with a
	 * fixed limit.
	 */
	public int frameIndex;

	public int frameId;

	public String name;

	public boolean facingLeft;

	int width;

	int height;

	int prevX;

	int prevY;

	int spawnX;

	int spawnY;

	/**
	 * Base damage for specials; each move scales it, for example power * 5 gives 25 for a power-5
	 * fighter.
	 */
	int power;

	int comboCount;

	/**
	 * Walk speed in pixels per tick. Dashes, backsteps and special rushes use twice this value.
	 */
	int speed;

	int energy;

	/**
	 * Meter filled by chargeUp; each time it reaches maxCharge it turns into one of
	 * specialCharges.
	 */
	int chargeTime;

	int maxEnergy;

	int maxCharge;

	int cooldownLeft;

	int velocityX;

	int velocityY;

	int jumpPower;

	int jumpTimer;

	/**
	 * accelX and gravity are added to the velocities by applyGravity each tick. The type 0 roll
	 * sets gravity to 0 for a straight rise and later restores it to 6.
	 */
	int accelX = 0;

	int gravity = 6;

	/**
	 * Displacement for this tick, computed by computeMove and passed to move().
	 */
	int moveX;

	int moveY;

	/**
	 * Cleared by every setState call.
	 */
	boolean hitDisabled;

	/**
	 * World-space boxes {x, y, w, h} rebuilt by move and refreshFrame. An attackBox with width 0
	 * means the frame has no active attack, which think() tests.
	 */
	short[] attackBox;

	short[] hitBox;

	/**
	 * Counts unguarded hits in a row. takeDamage sets hitStreakTimer to 20, and tick clears the
	 * streak when that timer runs out; landing in state 5 also clears it.
	 */
	int hitStreak;

	int hitStreakTimer;

	/**
	 * Charges from 0 to 3; specials cost one each and chargeUp adds them back.
	 */
	int specialCharges;

	/**
	 * Set to 5 when a special starts and counted down in tick.
	 */
	int specialCooldown;

	int roundWins;

	/**
	 * Guarded hits still allowed before a guard break; placeAtStart and a guard break reset it to
	 * 10.
	 */
	int guardsLeft;

	/**
	 * While positive, tick only counts it down, freezing animation and movement.
	 */
	int freezeTimer;

	/**
	 * When true, move() skips both the body push-apart and the clamp to the visible window; the
	 * type 0 roll clears it when it ends.
	 */
	boolean rawNoCollide;

	/**
	 * Counts fire presses made while in the struggle state 23.
	 */
	int mashCount = 0;

	public static final byte MAX_STEPS = 6;

	/**
	 * Per-type tables indexed [type][frame], with one slot for each of the six types; a slot stays
	 * null until the constructor loads it.
	 */
	static byte[][][] frameBoxes;

	static byte[][][] partOffsets;

	static byte[][][] imageSets;

	static byte[][][] hitBoxSets;

	static byte[][][] spriteSheets;

	static final byte POSE_STAND = 0;

	static final byte POSE_CROUCH = 1;

	static final byte POSE_JUMP = 2;

	static final byte POSE_HIT = 3;

	/**
	 * Four reach boxes per type, each {forward x offset, y offset, w, h}. findAttacks tests them,
	 * and index i matches the attack number that performAttack runs.
	 */
	static short[][][] hitBoxes;

	/**
	 * Four ghost entries of {screenX, screenY, frameId, facing flag with 0 meaning left}. Entry 0
	 * is the newest and each later entry is one tick older.
	 */
	short[][] trail = new short[4][4];

	boolean trailActive;

	boolean trailReset;

	/**
	 * Makes the landing dust and the knockdown check in state 5 run once per bounce; it is reset
	 * to false when a launch turns into a bounce.
	 */
	boolean landed;

	/**
	 * Progress of the type 5 shockwave. State 10 sets it to 0, drawShockwave advances it and sets
	 * it to -1 when done, and -1 switches off both the drawing and the frame 34 attack box.
	 */
	public int effectIndex;

	/**
	 * guardOffsets and effectSizes each hold one row per drawSwirl frame, four in all.
	 */
	static byte[][] guardOffsets;

	static short[][] effectSizes;

	int effectFrame;

	int orbFrame;

	/**
	 * Allows one air attack per jump; every jump start clears it.
	 */
	boolean airAttackUsed;

	/**
	 * tapTimer is the double-tap window in ticks, and leftTapCount and rightTapCount count taps
	 * inside it, up to 2.
	 */
	byte tapTimer;

	byte leftTapCount;

	byte rightTapCount;

	/**
	 * Position in the three-punch chain; tick resets it to 0 when poseTimer runs out after a
	 * punch.
	 */
	byte comboStep;

	byte poseTimer;

	/**
	 * Source rectangles {x, y, w, h} for the projectile image, selected by the first value of each
	 * part in drawProjectile.
	 */
	static short[][] projectileBoxes;

	static byte[][] fireballOffsets;

	/**
	 * Step of the fireball animation from 0 to 5. Steps 0 to 4 draw a projectile and step 5 draws
	 * nothing.
	 */
	int fireIndex;

	// true when the opponent stands to the right, so hits push this fighter left
	boolean opponentOnRight;

	static final byte TACTIC_ATTACK = 0;

	static final byte TACTIC_DEFEND = 1;

	static final byte TACTIC_RETREAT = 2;

	static final byte TACTIC_IDLE = 3;

	/**
	 * One row per BattleScreen.difficulty, holding percent chances for think(): [0] air attack,
	 * [1] move instead of attacking, [2] use a special, [3] block.
	 */
	static byte[][] aiWeights;

	/**
	 * Ticks for think() to skip; chooseMove sets it to 5 after each movement decision.
	 */
	public int thinkDelay = 0;

	/**
	 * Each method compares one of these with Checksums.values at the same index before doing
	 * anything.
	 */
	public static int verifyKey0 = 54103;
	public static int verifyKey1 = 49248;
	public static int verifyKey2 = 49360;
	public static int verifyKey3 = 12479;
	public static int verifyKey4 = 605;
	public static int verifyKey5 = 27543;
	public static int verifyKey6 = 605;
	public static int verifyKey7 = 24102;

	static {
		// Allocates six empty slots per table. The constructor fills a slot on first use, so
		// fighters of the same type share one loaded copy.
		frameBoxes = new byte[6][][];
		partOffsets = new byte[6][][];
		imageSets = new byte[6][][];
		hitBoxSets = new byte[6][][];
		spriteSheets = new byte[6][][];
		// Reach boxes per type. Row 0 equals the punch box getAttackBox returns for a punch frame,
		// for example {28, -3, 51, 24} for type 0 frame 23, so findAttacks predicts the punch with
		// the same geometry used when it lands.
		hitBoxes = new short[][][]{{{28, -3, 51, 24}, {0, 0, 200, 50}, {0, 0, 100, 50}, {-36, 0, 100, 200}}, {{26, -13, 28, 24}, {-13, 0, 150, 50}, {-13, 0, 200, 50}, {-25, 0, 76, 76}}, {{28, -12, 32, 41}, {0, 0, 200, 50}, {0, 0, 150, 50}, {0, 0, 100, 60}}, {{24, -10, 31, 40}, {0, 0, 200, 50}, {0, 0, 150, 50}, {-88, 0, 200, 100}}, {{24, -18, 50, 9}, {0, 0, 200, 50}, {0, 0, 150, 50}, {0, 0, 100, 100}}, {{24, -13, 50, 11}, {0, 0, 200, 50}, {0, 0, 150, 50}, {-88, 0, 200, 100}}};
		guardOffsets = new byte[][]{{-24, 69, 10, -15}, {-16, 76, 4, 9}, {-20, 72, -21, 9}, {-29, 82, 12, 3}};
		effectSizes = new short[][]{{0, 0, 83, 43}, {0, 43, 98, 61}, {0, 104, 90, 36}, {0, 140, 91, 63}};
		projectileBoxes = new short[][]{{0, 0, 76, 50}, {76, 0, 60, 41}, {0, 50, 64, 67}, {65, 51, 43, 49}, {110, 50, 41, 3}, {116, 55, 18, 3}, {115, 60, 3, 12}, {121, 61, 3, 10}, {136, 55, 2, 29}, {142, 55, 2, 30}};
		fireballOffsets = new byte[][]{{76, 76, 25, 25}, {59, 61, 20, 21}, {63, 65, 30, 37}, {95, 96, 69, 73}, {95, 97, 80, 86}};
		// Rows are difficulties. For example row 0 blocks 30% of the time and rolls an 80% chance
		// to move instead of attacking, while row 2 blocks 80% of the time and moves instead only
		// 20% of the time.
		aiWeights = new byte[][]{{20, 80, 20, 30}, {50, 50, 50, 50}, {80, 20, 80, 80}};
	}

	/**
	 * Loads the five tables for this type when absent, building each file name from a prefix and
	 * the type; type 2, for example, reads r2.dat, f2.dat, s2.dat, h2.dat and sh2.dat. A type
	 * outside 0 to 5 throws an ArrayIndexOutOfBoundsException on the first table lookup, since
	 * each table has six slots. Position, energy and guards are set later by placeAtStart.
	 */
	public Fighter2(BattleScreen game, int type, int side) {
		this.game = game;
		this.type = type;
		this.side = side;
		if(imageSets[type] == null) {
			imageSets[type] = BattleScreen.loadQuadTable(new StringBuffer().append("r").append(type).append(".dat").toString());
		}

		if(frameBoxes[type] == null) {
			frameBoxes[type] = BattleScreen.loadByteTable(new StringBuffer().append("f").append(type).append(".dat").toString());
		}

		if(partOffsets[type] == null) {
			partOffsets[type] = BattleScreen.loadQuadTable(new StringBuffer().append("s").append(type).append(".dat").toString());
		}

		if(hitBoxSets[type] == null) {
			hitBoxSets[type] = BattleScreen.loadQuadTable(new StringBuffer().append("h").append(type).append(".dat").toString());
		}

		if(spriteSheets[type] == null) {
			spriteSheets[type] = this.game.loadPairTable(new StringBuffer().append("sh").append(type).append(".dat").toString());
		}

		// Body box size and damage base per type; types 4 and 5 get power 7 and 10, so their
		// specials hit harder.
		switch(type) {
		case 0:
			this.width = 28;
			this.height = 47;
			this.power = 5;
			break;
		case 1:
			this.width = 26;
			this.height = 48;
			this.power = 5;
			break;
		case 2:
			this.width = 28;
			this.height = 55;
			this.power = 5;
			break;
		case 3:
			this.width = 24;
			this.height = 53;
			this.power = 5;
			break;
		case 4:
			this.width = 24;
			this.height = 53;
			this.power = 7;
			break;
		case 5:
			this.width = 24;
			this.height = 53;
			this.power = 10;
		}

		this.speed = 8;
		this.comboCount = 0;
		this.specialCharges = 3;

		this.maxEnergy = 200;

		this.maxCharge = 100;

		this.specialCooldown = 0;

		this.roundWins = 0;

	}

	/**
	 * Sets up a round: side 0 starts on the left facing right, side 1 on the right facing left,
	 * both on the ground with full energy and 10 guards. It writes state and nextState directly,
	 * so no state change is pending afterwards.
	 */
	public void placeAtStart() {
		if(verifyKey3 != Checksums.values[3]) return;
		switch(this.side) {
		case 0:
			// Fighters start 120 px either side of the arena centre. Example: arenaWidth 480 and
			// width 28 put side 0 at x=92.
			this.x = Scroller.arenaWidth / 2 - 120 - this.width;
			this.facingLeft = false;
			break;
		case 1:
			this.x = Scroller.arenaWidth / 2 + 120;

			this.facingLeft = true;
		}

		// The same ground line that move() clamps to, so the fighter starts standing rather than
		// falling.
		this.y = (short)(Scroller.height - 45);
		this.state = 0;
		this.nextState = this.state;

		this.energy = this.maxEnergy;

		this.guardsLeft = 10;

	}

	/**
	 * Runs in tick before computeMove, so moveX and moveY are based on the velocity after this
	 * step.
	 */
	public void applyGravity() {
		if(verifyKey2 != Checksums.values[2]) return;
		this.velocityX += this.accelX;
		this.velocityY += this.gravity;
	}

	public void computeMove() {
		if(verifyKey6 != Checksums.values[6]) return;
		// Displacement for the tick is the new velocity minus half the step just added, which is
		// the average velocity across the tick. Example: velocityY -30 becomes -24 after gravity
		// 6, so moveY is -27.
		this.moveX = this.velocityX - this.accelX / 2;
		this.moveY = this.velocityY - this.gravity / 2;
	}

	/**
	 * Starts the ghost trail and gives every entry the frame id trailY. trailReset makes the next
	 * shiftTrail fill all four positions with the current screen position, so the ghosts do not
	 * appear at old coordinates.
	 */
	public void setTrailY(int trailY) {
		if(verifyKey6 != Checksums.values[6]) return;
		this.trailActive = true;
		this.trailReset = true;

		for(int i = 0; i < this.trail.length; ++i) {
			this.trail[i][2] = (short)trailY;
		}

	}

	/**
	 * Changes only the newest ghost's frame; later shiftTrail calls pass the new frame down to
	 * older entries one tick at a time.
	 */
	public void setTrailHeadY(int trailY) {
		if(verifyKey1 != Checksums.values[1]) return;
		this.trail[0][2] = (short)trailY;
	}

	/**
	 * Hides the trail; the stored entries stay until the next setTrailY.
	 */
	public void stopTrail() {
		if(verifyKey1 != Checksums.values[1]) return;
		this.trailActive = false;
	}

	/**
	 * Called once per tick after screenX and screenY are updated. Going from the oldest entry to
	 * the newest copies each entry from the newer one, then writes the current position into entry
	 * 0, so entry 3 shows where the fighter was three ticks ago.
	 */
	public void shiftTrail() {
		if(verifyKey4 != Checksums.values[4]) return;
		if(this.trailActive) {
			if(this.trailReset) {
				for(int i = 0; i < this.trail.length; ++i) {
					this.trail[i][0] = (short)this.screenX;
					this.trail[i][1] = (short)this.screenY;
					this.trail[i][3] = (short)(this.facingLeft ? 0 : 1);
				}

				this.trailReset = false;
			}

			for(int i = this.trail.length - 1; i >= 0; --i) {
				if(i == 0) {
					this.trail[i][0] = (short)this.screenX;
					this.trail[i][1] = (short)this.screenY;
					this.trail[i][3] = (short)(this.facingLeft ? 0 : 1);
				} else {
					this.trail[i][0] = this.trail[i - 1][0];
					this.trail[i][1] = this.trail[i - 1][1];
					this.trail[i][2] = this.trail[i - 1][2];
					this.trail[i][3] = this.trail[i - 1][3];
				}
			}

		}
	}

	/**
	 * Draws the oldest ghost first so newer ones overlap it; draw() calls this before the body so
	 * the fighter stays on top.
	 */
	public void drawTrail() {
		if(verifyKey5 != Checksums.values[5]) return;
		if(this.trailActive) {
			for(int i = this.trail.length - 1; i >= 0; --i) {
				this.drawFrameParts(this.trail[i][0], this.trail[i][1], this.trail[i][2], this.trail[i][3] == 0);
			}

		}
	}

	/**
	 * Animation and move logic for type 0, run once per tick. Looping states wrap frameIndex to 0,
	 * and finite states call setState when frameIndex reaches the end. The out-of-range index is
	 * not read again, because the next commit resets frameIndex to 0. Hitboxes, velocity changes
	 * and trail calls are tied to fixed frameIndex values, so editing a sequence moves the timing
	 * of those effects too.
	 */
	public void animateType0() {
		if(verifyKey6 != Checksums.values[6]) return;
		switch(this.state) {
		case 0:
			// Idle: two frames, each held for two ticks.
			this.frames = new byte[]{0, 0, 1, 1};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 1:
			this.frames = new byte[]{2, 3, 4, 42};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 2:
			// Jump holds one frame; landing in onLand ends it.
			this.frameId = 13;
			break;
		// Hurt lasts 5 ticks and knockdown lasts 10, counted with frameIndex, then the fighter
		// stands.
		case 4:
			this.frameId = 5;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				this.setState((byte)0);
			}
			break;
		case 5:
			this.frameId = 7;
			++this.frameIndex;
			if(this.frameIndex >= 10) {
				this.setState((byte)0);
			}
			break;
		case 6:
			this.frameId = 7;
			break;
		// The punch ends with poseTimer set to 4. A new attack() within those 4 ticks finds
		// comboStep still 1 and chains into state 16; after that tick() resets comboStep to 0.
		case 7:
			this.frames = new byte[]{22, 23, 24, 25};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 8:
			this.frames = new byte[]{8, 9, 10, 31, 34, 33, 32, 32, 32, 32};
			this.frameId = this.frames[this.frameIndex];
			// The hitbox is added once, on frameIndex 4, into the list chosen by side. It sits 40
			// px ahead of the body centre, or 92 px the other way when facing left. Damage is
			// power * 5, for example 25 for type 0.
			if(this.frameIndex == 4) {
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -92 : 40), this.y + 12, this.facingLeft ? 0 : 1, 20, 52, 92, this.power * 5, 0, targets);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
			break;
		case 9:
			this.frames = new byte[]{8, 9, 10, 19, 19, 19, 19, 19, 19};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 2) {
				// The rush starts on frameIndex 2 at twice the walk speed, with vertical speed
				// cleared; it stops when the sequence ends.
				this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
				this.velocityY = 0;
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.velocityX = 0;
				this.setState((byte)0);
			}
			break;
		case 10:
			this.frames = new byte[]{8, 9, 10, 36, 37, 37, 37, 37, 37};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 4) {
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				// Two boxes placed 5 px either side of the body centre, one facing each way, plus
				// a 4-tick screen shake: a ground quake that hits on both sides.
				BattleScreen.addHitbox(this.x + this.width / 2 - 5 - 44, this.y + 2, 0, 0, 44, 20, this.power * 5, 1, targets);
				targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				BattleScreen.addHitbox(this.x + this.width / 2 + 5, this.y + 2, 1, 0, 44, 20, this.power * 5, 1, targets);
				Scroller.shakeTimer = 4;
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
			break;
		case 11:
			this.frameId = 35;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				// After 5 ticks of guard, a held 4/left resumes walking left, 6/right walks right,
				// otherwise the fighter stands.
				if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
					if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM6) && !GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
						this.setState((byte)0);
					} else {
						this.setState((byte)1);
						this.velocityX = this.speed;
					}
				} else {
					this.setState((byte)1);
					this.velocityX = -this.speed;
				}
			}
			break;
		// After the air attack the fighter goes back to jump state 2 rather than idle, so the
		// landing still goes through onLand.
		case 12:
			this.frames = new byte[]{14, 15, 17, 18};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)2);
			}
			break;
		// Dash and backstep last 3 ticks. They clear both tap counts, so the next dash needs a new
		// double tap.
		case 13:
			this.frameId = 19;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 14:
			this.frameId = 21;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		// Launched has no end of its own: the sprite shows rising or falling from the sign of
		// velocityY, and onLand turns ground contact into the bounce state 5.
		case 15:
			this.frameId = this.velocityY >= 0 ? 6 : 5;
			++this.frameIndex;
			break;
		case 16:
			this.frames = new byte[]{26, 27, 29, 30};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 17:
			this.frames = new byte[]{31, 34, 33, 32};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		// Win plays three frames, then stays in state 19 holding the last frame.
		case 18:
			this.frames = new byte[]{8, 9, 10};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)19);
			}
			break;
		case 19:
			this.frameId = 10;
			break;
		case 20:
			this.frameId = 11;
			++this.frameIndex;
			if(this.frameIndex >= 2) {
				this.setState((byte)21);
			}
			break;
		case 21:
			this.frameId = 11;
			break;
		// A 34-tick roll. It rushes forward at double speed, reverses at ticks 3, 9 and 15, hops
		// at 21 with gravity 0 so it rises a steady 18 px per tick, hangs still at 24, then slams
		// down at 27 with velocityY 200. move() clamps that drop to the ground, gravity goes back
		// to 6, and tick 28 hits along the ground line.
		case 22:
			this.frames = new byte[]{19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 38, 38, 38, 38, 38, 38, 25, 25, 25, 25, 25, 25};
			this.frameId = this.frames[this.frameIndex];
			switch(this.frameIndex) {
			case 0:
				this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
				this.setTrailY(20);
				break;
			case 3:
			case 9:
			case 15:
				this.facingLeft = !this.facingLeft;
				this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
				break;
			case 21:
				this.facingLeft = !this.facingLeft;
				this.velocityX = this.facingLeft ? -this.speed : this.speed;
				this.velocityY = -18;
				this.gravity = 0;
				break;
			case 22:
				this.setTrailHeadY(39);
				break;
			case 24:
				this.velocityX = 0;
				this.velocityY = 0;
				break;
			case 27:
				this.velocityY = 200;
				this.stopTrail();
				this.gravity = 6;
				break;
			case 28:
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -54 : 10), Scroller.height - 45 + 2, this.facingLeft ? 0 : 1, 0, 44, 20, this.power * 2, 1, targets);
				Scroller.shakeTimer = 4;
				break;
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.rawNoCollide = false;
			}
			break;
		case 23:
			this.frames = new byte[]{40, 41};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 24:
			// Dizzy alternates two frames every two ticks for 24 ticks, then stands; draw() adds
			// the dizzy stars on these frames.
			this.frames = new byte[]{11, 11, 12, 12, 11, 11, 12, 12, 11, 11, 12, 12, 11, 11, 12, 12, 11, 11, 12, 12, 11, 11, 12, 12};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
		}

	}

	/**
	 * Same state layout as animateType0 with type 1 frame numbers. Its specials differ: state 8
	 * hits on frameIndex 6, state 9 is a rush with a trail and a particle each tick, and state 10
	 * adds no hitbox here; getAttackBox gives frame 39 an orb box while in state 10.
	 */
	public void animateType1() {
		if(verifyKey1 != Checksums.values[1]) return;
		switch(this.state) {
		case 0:
			this.frames = new byte[]{0, 0, 1, 1};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 1:
			this.frames = new byte[]{2, 3, 4, 5};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 2:
			this.frameId = 16;
			break;
		case 4:
			this.frameId = 6;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				this.setState((byte)0);
			}
			break;
		case 5:
			this.frameId = 8;
			++this.frameIndex;
			if(this.frameIndex >= 10) {
				this.setState((byte)0);
			}
			break;
		case 6:
			this.frameId = 8;
			break;
		case 7:
			this.frames = new byte[]{22, 25, 26, 24};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 8:
			this.frames = new byte[]{9, 10, 11, 12, 39, 39, 40, 40, 40, 40, 40, 40, 40, 40};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 6) {
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				// Damage power * 4, the only type 1 special that adds a hitbox.
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -59 : 25), this.y, this.facingLeft ? 0 : 1, 0, 34, 16, this.power * 4, 2, targets);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.velocityX = 0;
				this.setState((byte)0);
			}
			break;
		case 9:
			this.frames = new byte[]{9, 10, 11, 12, 37, 37, 37, 37, 37, 37, 37, 37, 37};
			this.frameId = this.frames[this.frameIndex];
			switch(this.frameIndex) {
			case 3:
				this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
				break;
			case 4:
				this.setTrailY(38);
				break;
			case 10:
				this.velocityX = 0;
				break;
			}

			// Once the rush is under way, each tick adds an effect at head height above the body
			// centre.
			if(this.frameIndex > 3) {
				BattleScreen.addEffect(this.x + this.width / 2, this.y - 20, 4, 0);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.stopTrail();
				this.setState((byte)0);
			}
			break;
		case 10:
			this.frames = new byte[]{9, 10, 11, 12, 39, 39, 39, 39, 39, 39, 39, 39, 39};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
			break;
		case 11:
			this.frameId = 35;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
					if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM6) && !GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
						this.setState((byte)0);
					} else {
						this.setState((byte)1);
						this.velocityX = this.speed;
					}
				} else {
					this.setState((byte)1);
					this.velocityX = -this.speed;
				}
			}
			break;
		case 12:
			this.frames = new byte[]{15, 18, 19, 17};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)2);
			}
			break;
		case 13:
			this.frameId = 20;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 14:
			this.frameId = 21;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 15:
			this.frameId = this.velocityY >= 0 ? 7 : 6;
			++this.frameIndex;
			break;
		case 16:
			this.frames = new byte[]{28, 29, 27};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 17:
			this.frames = new byte[]{30, 32, 33, 34, 31};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 18:
			this.frames = new byte[]{9, 10, 11};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)19);
			}
			break;
		case 19:
			this.frameId = 12;
			break;
		case 20:
			this.frameId = 13;
			++this.frameIndex;
			if(this.frameIndex >= 2) {
				this.setState((byte)21);
			}
			break;
		case 21:
			this.frameId = 13;
			break;
		case 23:
			this.frames = new byte[]{35, 36};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 24:
			this.frames = new byte[]{13, 13, 14, 14, 13, 13, 14, 14, 13, 13, 14, 14, 13, 13, 14, 14, 13, 13, 14, 14, 13, 13, 14, 14};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
		}

	}

	/**
	 * Type 2 animations; state 8 hits on frameIndex 2, earlier than the other types, and its state
	 * 18 win pose holds frame 33 for 2 ticks before state 19.
	 */
	public void animateType2() {
		if(verifyKey5 != Checksums.values[5]) return;
		switch(this.state) {
		case 0:
			this.frames = new byte[]{0, 0, 1, 1};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 1:
			this.frames = new byte[]{2, 3, 4, 5};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 2:
			this.frameId = 9;
			break;
		case 4:
			this.frameId = 6;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				this.setState((byte)0);
			}
			break;
		case 5:
			this.frameId = 8;
			++this.frameIndex;
			if(this.frameIndex >= 10) {
				this.setState((byte)0);
			}
			break;
		case 6:
			this.frameId = 8;
			break;
		case 7:
			this.frames = new byte[]{17, 18, 19, 20};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 8:
			this.frames = new byte[]{33, 24, 25, 26, 27, 27, 27, 27, 27, 27, 27};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 2) {
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -71 : 14), this.y, this.facingLeft ? 0 : 1, 20, 57, 40, this.power * 5, 3, targets);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.velocityX = 0;
				this.setState((byte)0);
			}
			break;
		case 9:
			this.frames = new byte[]{33, 14, 14, 14, 14, 14, 14, 14, 14, 14};
			this.frameId = this.frames[this.frameIndex];
			// The rush starts on the first tick, the trail on the second, and the fighter stops at
			// frameIndex 7, while the sequence runs on to its tenth entry.
			switch(this.frameIndex) {
			case 0:
				this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
				break;
			case 1:
				this.setTrailY(15);
				break;
			case 7:
				this.velocityX = 0;
				break;
			}

			if(this.frameIndex > 0) {
				BattleScreen.addEffect(this.x + this.width / 2, this.y - 20, 4, 0);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.stopTrail();
				this.setState((byte)0);
			}
			break;
		case 10:
			// Type 2's state 10 adds no hitbox; getAttackBox gives frame 28 a box while in state
			// 10, and draw() adds the swirl effect.
			this.frames = new byte[]{33, 28, 28, 28, 28, 28, 28, 28, 28, 28};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
			break;
		case 11:
			this.frameId = 29;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
					if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM6) && !GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
						this.setState((byte)0);
					} else {
						this.setState((byte)1);
						this.velocityX = this.speed;
					}
				} else {
					this.setState((byte)1);
					this.velocityX = -this.speed;
				}
			}
			break;
		case 12:
			this.frames = new byte[]{10, 11, 12, 13};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)2);
			}
			break;
		case 13:
			this.frameId = 14;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 14:
			this.frameId = 16;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 15:
			this.frameId = this.velocityY >= 0 ? 7 : 6;
			++this.frameIndex;
			break;
		case 16:
			this.frames = new byte[]{21, 22, 23};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 17:
			this.frames = new byte[]{24, 25, 26, 27};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 18:
			this.frameId = 33;
			++this.frameIndex;
			if(this.frameIndex >= 2) {
				this.setState((byte)19);
			}
			break;
		case 19:
			this.frameId = 33;
			break;
		case 20:
			this.frameId = 31;
			++this.frameIndex;
			if(this.frameIndex >= 2) {
				this.setState((byte)21);
			}
			break;
		case 21:
			this.frameId = 31;
			break;
		case 23:
			this.frames = new byte[]{29, 30};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 24:
			this.frames = new byte[]{31, 31, 32, 32, 31, 31, 32, 32, 31, 31, 32, 32, 31, 31, 32, 32, 31, 31, 32, 32, 31, 31, 32, 32};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
		}

	}

	/**
	 * Type 3 animations. Its idle loops frames 0 and 32, and its specials start with the same
	 * three wind-up frames 0, 1 and 2.
	 */
	public void animateType3() {
		if(verifyKey3 != Checksums.values[3]) return;
		switch(this.state) {
		case 0:
			this.frames = new byte[]{0, 0, 32, 32};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 1:
			this.frames = new byte[]{3, 4, 5, 4};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 2:
			this.frameId = 9;
			break;
		case 4:
			this.frameId = 6;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				this.setState((byte)0);
			}
			break;
		case 5:
			this.frameId = 8;
			++this.frameIndex;
			if(this.frameIndex >= 10) {
				this.setState((byte)0);
			}
			break;
		case 6:
			this.frameId = 8;
			break;
		case 7:
			this.frames = new byte[]{16, 17, 18, 19};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 8:
			this.frames = new byte[]{0, 1, 2, 28, 29, 28, 29, 28, 29};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 3) {
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				// A long thin box, 25 px above y, with damage equal to power alone, the lowest
				// special damage of any type.
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -110 : 15), this.y - 25, this.facingLeft ? 0 : 1, 20, 95, 21, this.power, 4, targets);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.velocityX = 0;
				this.setState((byte)0);
			}
			break;
		case 9:
			this.frames = new byte[]{0, 1, 2, 30, 30, 30, 30, 30, 30, 30, 30, 30};
			this.frameId = this.frames[this.frameIndex];
			switch(this.frameIndex) {
			case 2:
				this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
				break;
			case 3:
				this.setTrailY(31);
				break;
			case 9:
				this.velocityX = 0;
				break;
			}

			if(this.frameIndex > 2) {
				BattleScreen.addEffect(this.x + this.width / 2, this.y - 20, 4, 0);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.stopTrail();
				this.setState((byte)0);
			}
			break;
		case 10:
			this.frames = new byte[]{0, 1, 2, 19, 19, 19, 19, 19, 19};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 3) {
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				// Two boxes on frameIndex 3, one on each side of the body. The second uses the
				// opposite facing so it covers the fighter's back.
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -39 : 15), this.y, this.facingLeft ? 0 : 1, 0, 24, 38, this.power * 5, 5, targets);
				targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				BattleScreen.addHitbox(this.x + this.width / 2 + (!this.facingLeft ? -39 : 15), this.y, !this.facingLeft ? 0 : 1, 0, 24, 38, this.power * 5, 5, targets);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
			break;
		case 11:
			this.frameId = 26;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
					if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM6) && !GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
						this.setState((byte)0);
					} else {
						this.setState((byte)1);
						this.velocityX = this.speed;
					}
				} else {
					this.setState((byte)1);
					this.velocityX = -this.speed;
				}
			}
			break;
		case 12:
			this.frames = new byte[]{10, 11, 12, 13};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)2);
			}
			break;
		case 13:
			this.frameId = 14;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 14:
			this.frameId = 15;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 15:
			this.frameId = this.velocityY >= 0 ? 7 : 6;
			++this.frameIndex;
			break;
		case 16:
			this.frames = new byte[]{20, 21, 22};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 17:
			this.frames = new byte[]{23, 24, 25};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 18:
			this.frames = new byte[]{0, 1, 2, 1};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)19);
			}
			break;
		case 19:
			this.frameId = 0;
			break;
		case 20:
			this.frameId = 33;
			++this.frameIndex;
			if(this.frameIndex >= 2) {
				this.setState((byte)21);
			}
			break;
		case 21:
			this.frameId = 33;
			break;
		case 23:
			this.frames = new byte[]{26, 27};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 24:
			this.frames = new byte[]{33, 33, 34, 34, 33, 33, 34, 34, 33, 33, 34, 34, 33, 33, 34, 34, 33, 33, 34, 34, 33, 33, 34, 34};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
		}

	}

	/**
	 * Type 4 animations, whose specials share the wind-up frames 26 to 29.
	 */
	public void animateType4() {
		if(verifyKey2 != Checksums.values[2]) return;
		switch(this.state) {
		case 0:
			this.frames = new byte[]{0, 0, 1, 1};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 1:
			this.frames = new byte[]{2, 4, 3, 4};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 2:
			this.frameId = 8;
			break;
		case 4:
			this.frameId = 5;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				this.setState((byte)0);
			}
			break;
		case 5:
			this.frameId = 7;
			++this.frameIndex;
			if(this.frameIndex >= 10) {
				this.setState((byte)0);
			}
			break;
		case 6:
			this.frameId = 7;
			break;
		case 7:
			this.frames = new byte[]{15, 16, 17};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 8:
			this.frames = new byte[]{26, 27, 28, 29, 18, 19, 20, 21, 21, 21, 21, 21};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 7) {
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				// Three boxes added together on frameIndex 7: one in front at body height, one 40
				// px higher, and one 32 px further forward halfway between them, each dealing
				// power * 3.
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -69 : 22), this.y, this.facingLeft ? 0 : 1, 20, 47, 27, this.power * 3, 7, targets);
				targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -69 : 22), this.y - 40, this.facingLeft ? 0 : 1, 20, 47, 27, this.power * 3, 7, targets);
				targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -101 : 54), this.y - 20, this.facingLeft ? 0 : 1, 20, 47, 27, this.power * 3, 7, targets);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.velocityX = 0;
				this.setState((byte)0);
			}
			break;
		case 9:
			this.frames = new byte[]{26, 27, 28, 29, 34, 34, 34, 34, 34, 34, 34, 34, 34};
			this.frameId = this.frames[this.frameIndex];
			switch(this.frameIndex) {
			case 3:
				this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
				break;
			case 4:
				this.setTrailY(35);
				break;
			case 10:
				this.velocityX = 0;
				break;
			}

			if(this.frameIndex > 3) {
				BattleScreen.addEffect(this.x + this.width / 2, this.y - 20, 4, 0);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.stopTrail();
				this.setState((byte)0);
			}
			break;
		case 10:
			this.frames = new byte[]{26, 27, 28, 29, 18, 21, 21, 21, 21, 21, 21};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 5) {
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				// A single short-range box on frameIndex 5 dealing power * 2.
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -55 : 20), this.y, this.facingLeft ? 0 : 1, 0, 35, 31, this.power * 2, 6, targets);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
			break;
		case 11:
			this.frameId = 30;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
					if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM6) && !GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
						this.setState((byte)0);
					} else {
						this.setState((byte)1);
						this.velocityX = this.speed;
					}
				} else {
					this.setState((byte)1);
					this.velocityX = -this.speed;
				}
			}
			break;
		case 12:
			this.frames = new byte[]{9, 10, 11, 12};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)2);
			}
			break;
		case 13:
			this.frameId = 13;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 14:
			this.frameId = 14;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 15:
			this.frameId = this.velocityY >= 0 ? 6 : 5;
			++this.frameIndex;
			break;
		case 16:
			this.frames = new byte[]{18, 19, 20, 21};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 17:
			this.frames = new byte[]{22, 23, 24, 25};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 18:
			this.frames = new byte[]{26, 27, 28, 29};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)19);
			}
			break;
		case 19:
			this.frameId = 29;
			break;
		case 20:
			this.frameId = 32;
			++this.frameIndex;
			if(this.frameIndex >= 2) {
				this.setState((byte)21);
			}
			break;
		case 21:
			this.frameId = 33;
			break;
		case 23:
			this.frames = new byte[]{30, 31};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 24:
			this.frames = new byte[]{32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33, 32, 32, 33, 33};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
		}

	}

	/**
	 * Type 5 animations. Its state 10 spawns nothing directly and instead starts the shockwave,
	 * which draw() advances.
	 */
	public void animateType5() {
		if(verifyKey7 != Checksums.values[7]) return;
		switch(this.state) {
		case 0:
			this.frames = new byte[]{0, 0, 1, 1};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 1:
			this.frames = new byte[]{7, 9, 8, 9};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 2:
			this.frameId = 2;
			break;
		case 4:
			this.frameId = 10;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				this.setState((byte)0);
			}
			break;
		case 5:
			this.frameId = 12;
			++this.frameIndex;
			if(this.frameIndex >= 10) {
				this.setState((byte)0);
			}
			break;
		case 6:
			this.frameId = 12;
			break;
		case 7:
			this.frames = new byte[]{15, 16, 17, 18};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 8:
			this.frames = new byte[]{30, 31, 19, 20, 21, 22, 22, 22, 22, 22};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 3) {
				Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
				// The largest special box, 20 px below y; damage power * 5 is 50 with type 5's
				// power of 10.
				BattleScreen.addHitbox(this.x + this.width / 2 + (this.facingLeft ? -108 : 12), this.y + 20, this.facingLeft ? 0 : 1, 20, 96, 134, this.power * 5, 8, targets);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.velocityX = 0;
				this.setState((byte)0);
			}
			break;
		case 9:
			this.frames = new byte[]{30, 31, 32, 32, 32, 32, 32, 32, 32, 32, 32};
			this.frameId = this.frames[this.frameIndex];
			switch(this.frameIndex) {
			case 1:
				this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
				break;
			case 2:
				this.setTrailY(33);
				break;
			case 8:
				this.velocityX = 0;
				break;
			}

			if(this.frameIndex > 3) {
				BattleScreen.addEffect(this.x + this.width / 2, this.y - 20, 4, 0);
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.stopTrail();
				this.setState((byte)0);
			}
			break;
		case 10:
			this.frames = new byte[]{30, 31, 34, 34, 34, 34, 34, 34, 34};
			this.frameId = this.frames[this.frameIndex];
			if(this.frameIndex == 2) {
				// Restarting effectIndex at 0 starts drawShockwave. Its hitboxes are spawned from
				// the drawing code, so the shockwave only hits if draw() runs while frame 34 is
				// shown.
				this.effectIndex = 0;
			}

			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
			break;
		case 11:
			this.frameId = 26;
			++this.frameIndex;
			if(this.frameIndex >= 5) {
				if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
					if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM6) && !GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
						this.setState((byte)0);
					} else {
						this.setState((byte)1);
						this.velocityX = this.speed;
					}
				} else {
					this.setState((byte)1);
					this.velocityX = -this.speed;
				}
			}
			break;
		case 12:
			this.frames = new byte[]{3, 4, 5, 6};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)2);
			}
			break;
		case 13:
			this.frameId = 13;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 14:
			this.frameId = 14;
			++this.frameIndex;
			if(this.frameIndex >= 3) {
				this.setState((byte)0);
				this.velocityX = 0;
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
			break;
		case 15:
			this.frameId = this.velocityY >= 0 ? 11 : 10;
			++this.frameIndex;
			break;
		case 16:
			this.frames = new byte[]{19, 20, 21, 22};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 17:
			this.frames = new byte[]{23, 24, 25};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
				this.poseTimer = 4;
			}
			break;
		case 18:
			this.frames = new byte[]{30, 31};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)19);
			}
			break;
		case 19:
			this.frameId = 31;
			break;
		case 20:
			this.frameId = 28;
			++this.frameIndex;
			if(this.frameIndex >= 2) {
				this.setState((byte)21);
			}
			break;
		case 21:
			this.frameId = 29;
			break;
		case 23:
			this.frames = new byte[]{26, 27};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.frameIndex = 0;
			}
			break;
		case 24:
			this.frames = new byte[]{28, 28, 29, 29, 28, 28, 29, 29, 28, 28, 29, 29, 28, 28, 29, 29, 28, 28, 29, 29, 28, 28, 29, 29};
			this.frameId = this.frames[this.frameIndex];
			++this.frameIndex;
			if(this.frameIndex >= this.frames.length) {
				this.setState((byte)0);
			}
		}

	}

	/**
	 * Applies one tick of displacement: offsets for the current frame first, then vertical motion
	 * and landing, then horizontal motion, the body push-apart and the clamp to the visible
	 * window, and finally fresh attack and body boxes for the new position. A hurt fighter found
	 * above the ground is switched to the launched state 15, which is how the pop-up hit types 2
	 * and 3 turn into a launch.
	 */
	public void move(int dx, int dy) {
		if(verifyKey5 != Checksums.values[5]) return;
		Fighter2 opponent = BattleScreen.fighters[this.side == 0 ? 1 : 0];
		this.loadPartOffsets(this.frameId);
		this.y += dy;
		if(this.y >= Scroller.height - 45) {
			this.y = Scroller.height - 45;
			this.onLand();
		} else if(this.state == 4) {
			this.setState((byte)15);
		}

		this.x += dx;
		if(!this.rawNoCollide) {
			if(SpriteRenderer.intersects(this.x, this.y, this.width, this.height, opponent.x, opponent.y, opponent.width, opponent.height)) {
				// push both fighters apart so the bodies no longer overlap
				boolean onLeft = this.x + this.width / 2 < opponent.x + opponent.width / 2;
				// Example: this at x=100 and the opponent at x=120, both 28 wide, overlap by 8 px.
				// The opponent moves (56 - 48) / 2 = 4 px right, and this fighter is placed flush
				// to its left at x=96, so each gives up 4 px.
				opponent.shiftX((onLeft ? 1 : -1) * (opponent.width + this.width - (onLeft ? opponent.x + opponent.width - this.x : this.x + this.width - opponent.x)) / 2);
				this.x = onLeft ? opponent.x - this.width : opponent.x + opponent.width;
			}

			// The casts to short keep x within the short range that the box arrays use.
			this.x = (short)Math.max(Scroller.viewX, this.x);
			this.x = (short)Math.min(this.x, Scroller.viewX + Scroller.width - this.width);
		}

		this.attackBox = this.getAttackBox(this.type, this.frameId);
		this.hitBox = this.getBodyBox(this.type, this.frameId);
	}

	/**
	 * Moves sideways and clamps to the visible window [viewX, viewX + Scroller.width - width], so
	 * a fighter pushed at the screen edge does not move past it.
	 */
	public void shiftX(int dx) {
		if(verifyKey5 != Checksums.values[5]) return;
		this.x += dx;
		this.x = (short)Math.max(Scroller.viewX, this.x);
		this.x = (short)Math.min(this.x, Scroller.viewX + Scroller.width - this.width);
	}

	/**
	 * Runs on every tick that ends on the ground. A jump or air attack lands into idle with a dust
	 * effect. A launch bounces once: state 5, half the horizontal speed and a 10 px hop. The next
	 * contact in state 5 stops the fighter and, if energy is gone, leaves it down in state 6.
	 */
	private void onLand() {
		if(verifyKey5 != Checksums.values[5]) return;
		if(this.state != 2 && this.state != 12) {
			if(this.state == 15) {
				this.setState((byte)5);
				this.velocityX /= 2;
				this.velocityY = -10;
				BattleScreen.addEffect(this.x + this.width / 2 - 22, this.y, 1, 0);
				this.landed = false;
			} else if(this.state == 5) {
				this.velocityX = 0;
				this.velocityY = 0;
				this.hitStreak = 0;
				if(!this.landed) {
					this.landed = true;
					BattleScreen.addEffect(this.x + this.width / 2 - 22, this.y, 1, 0);
					if(this.energy <= 0) {
						this.setState((byte)6);
					}
				}
			}
		} else {
			this.setState((byte)0);
			this.velocityX = 0;
			this.velocityY = 0;
			BattleScreen.addEffect(this.x + this.width / 2 - 22, this.y, 1, 0);
		}
	}

	/**
	 * Polls held keys while both the committed and the queued state are idle or walk. Fire wins
	 * over left, and left over right. A direction is ignored while its tap count is 2, so it does
	 * not override the dash keyPressed just started.
	 */
	public void checkSpecialInput() {
		if(verifyKey4 != Checksums.values[4]) return;
		if((this.state == 0 || this.state == 1) && (this.nextState == 0 || this.nextState == 1)) {
			if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM5) && !GameScreen.isKeyHeld(GameScreen.KEY_FIRE)) {
				if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
					if((GameScreen.isKeyHeld(GameScreen.KEY_NUM6) || GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) && this.rightTapCount != 2) {
						this.setState((byte)1);
						this.velocityX = this.speed;
					}
				} else if(this.leftTapCount != 2) {
					this.setState((byte)1);
					this.velocityX = -this.speed;
				}
			} else {
				this.attack();
			}
		}
	}

	/**
	 * One game tick; the order is required. Timers count down first; then the queued state is
	 * committed; then velocity is integrated and moveX and moveY are computed before animation.
	 * Velocity that an animation sets therefore takes effect on the next tick's move. After that,
	 * move() runs, the screen position and the trail follow, and finally the special flash is
	 * triggered.
	 */
	public void tick() {
		if(verifyKey3 != Checksums.values[3]) return;
		if(this.freezeTimer > 0) {
			--this.freezeTimer;
			return;
		}

		if(this.specialCooldown > 0) {
			--this.specialCooldown;
		}

		if(this.hitStreakTimer > 0) {
			--this.hitStreakTimer;
			if(this.hitStreakTimer == 0) {
				this.hitStreak = 0;
			}
		}

		if(this.poseTimer > 0) {
			--this.poseTimer;
			if(this.poseTimer == 0) {
				this.comboStep = 0;
			}
		}

		if(this.tapTimer > 0) {
			--this.tapTimer;
			if(this.tapTimer == 0) {
				this.leftTapCount = 0;
				this.rightTapCount = 0;
			}
		}

		if(this.state != this.nextState) {
			this.state = this.nextState;
			this.frameIndex = 0;
			// Every entry into the launched state gets an upward speed of 16 and half the walk
			// speed away from the opponent; with speed 8 and the opponent on the right, velocityX
			// becomes -4.
			if(this.state == 15) {
				this.velocityY = -16;
				this.velocityX = (this.opponentOnRight ? -this.speed : this.speed) / 2;
			}
		}

		this.applyGravity();
		this.computeMove();
		switch(this.type) {
		case 0:
			this.animateType0();
			break;
		case 1:
			this.animateType1();
			break;
		case 2:
			this.animateType2();
			break;
		case 3:
			this.animateType3();
			break;
		case 4:
			this.animateType4();
			break;
		case 5:
			this.animateType5();
		}

		this.move(this.moveX, this.moveY);
		this.screenX = this.x - (this.facingLeft ? this.rightOffset : this.leftOffset);
		this.screenY = this.y + this.hitYOffset;
		this.shiftTrail();
		if(this.state == 8 || this.state == 9 || this.state == 10) {
			// frameIndex has already been advanced, so it equals one past the frame just shown.
			// For type 0 the value 3 means frames[2], frame 10, which is the frame where draw()
			// draws the fireball, so startFlash restarts the fireball at fireIndex 0 on that
			// frame. The same holds for each of the six types.
			byte[] flashFrames = {3, 4, 1, 3, 4, 2};
			if(this.frameIndex == flashFrames[this.type]) {
				this.startFlash();
			}
		}
	}

	/**
	 * Cycles three 19-px-tall rows of the star image with the global frame counter and draws them
	 * one body height above drawY.
	 */
	private void drawDizzy(int drawX, int drawY, int layer) {
		if(verifyKey5 != Checksums.values[5]) return;
		SpriteRenderer.drawRegion(16, drawX, drawY - this.height, 0, 19 * (GameMIDlet.frameCounter % 3), 35, 19, 36, (byte)0, layer);
	}

	/**
	 * Draws the ground shadow, then the trail, then the body at layer 200, then effects for this
	 * type and frame at layer 201 so they appear over the body. Shadow width and offset come from
	 * the per-type sheet table and are mirrored when facing left. The shadow stays on the ground
	 * line even while the fighter is in the air.
	 */
	public void draw() {
		if(verifyKey0 != Checksums.values[0]) return;
		byte shadowWidth = spriteSheets[this.type][this.frameId][1];
		int shadowX = (this.facingLeft ? this.x + this.width + spriteSheets[this.type][this.frameId][0] - shadowWidth : this.x - spriteSheets[this.type][this.frameId][0]) + shadowWidth / 2;
		drawShadow(shadowX, Scroller.viewY + Scroller.height - 45 - 2, shadowWidth, 10, 200);
		this.drawTrail();
		this.drawFrameParts(this.screenX, this.screenY, this.frameId, this.facingLeft);
		switch(this.type) {
		case 0:
			switch(this.frameId) {
			case 10:
				if(this.state == 8 || this.state == 9 || this.state == 10) {
					this.drawFireball(this.screenX + (this.facingLeft ? 28 : 19), this.screenY - 46, 201);
				}
				break;
			case 11:
			case 12:
				if(this.state == 24) {
					this.drawDizzy(this.x + this.width / 2 - 18, this.y, 201);
				}
			}
			break;
		case 1:
			switch(this.frameId) {
			case 12:
				if(this.state == 8 || this.state == 9 || this.state == 10) {
					this.drawFireball(this.screenX + (this.facingLeft ? 30 : 22), this.screenY - 40, 201);
				}
				break;
			case 13:
			case 14:
				if(this.state == 24) {
					this.drawDizzy(this.x + this.width / 2 - 18, this.y, 201);
				}
				break;
			case 37:
				SpriteRenderer.drawImage(9, this.screenX + (this.facingLeft ? -44 : 28), this.screenY + 11, 36, this.facingLeft ? (byte)1 : (byte)0, 201);
				break;
			case 39:
				if(this.state == 10) {
					this.drawOrb(this.x + this.width / 2, this.y - 38, 201);
				}
			}
			break;
		case 2:
			switch(this.frameId) {
			case 14:
				if(this.state == 9) {
					this.drawAura(this.screenX + (this.facingLeft ? -51 : 34), this.screenY + 21, 201, this.facingLeft);
				}
				break;
			case 28:
				if(this.state == 10) {
					this.drawSwirl(this.screenX, this.screenY, 201);
				}
				break;
			case 31:
			case 32:
				if(this.state == 24) {
					this.drawDizzy(this.x + this.width / 2 - 18, this.y, 201);
				}
				break;
			case 33:
				if(this.state == 8 || this.state == 9 || this.state == 10) {
					this.drawFireball(this.screenX + (this.facingLeft ? 25 : 44), this.screenY - 40, 201);
				}
			}
			break;
		case 3:
			switch(this.frameId) {
			case 2:
				if(this.state == 8 || this.state == 9 || this.state == 10) {
					this.drawFireball(this.screenX + (this.facingLeft ? 16 : 17), this.screenY - 40, 201);
				}
				break;
			case 30:
				if(this.state == 9) {
					SpriteRenderer.drawImage(11, this.screenX + (this.facingLeft ? -6 : -41), this.screenY, 36, this.facingLeft ? (byte)1 : (byte)0, 201);
				}
				break;
			case 33:
			case 34:
				if(this.state == 24) {
					this.drawDizzy(this.x + this.width / 2 - 18, this.y, 201);
				}
			}
			break;
		case 4:
			switch(this.frameId) {
			case 29:
				if(this.state == 8 || this.state == 9 || this.state == 10) {
					this.drawFireball(this.screenX + (this.facingLeft ? 26 : 51), this.screenY - 40, 201);
				}
				break;
			case 32:
			case 33:
				if(this.state == 24) {
					this.drawDizzy(this.x + this.width / 2 - 18, this.y, 201);
				}
				break;
			case 34:
				if(this.state == 9) {
					SpriteRenderer.drawImage(12, this.screenX + (this.facingLeft ? -25 : 0), this.screenY - 9, 36, this.facingLeft ? (byte)1 : (byte)0, 201);
				}
			}
			break;
		case 5:
			switch(this.frameId) {
			case 28:
			case 29:
				if(this.state == 24) {
					this.drawDizzy(this.x + this.width / 2 - 18, this.y, 201);
				}
				break;
			case 31:
				if(this.state == 8 || this.state == 9 || this.state == 10) {
					this.drawFireball(this.screenX + (this.facingLeft ? 35 : 31), this.screenY - 40, 201);
				}
				break;
			case 32:
				if(this.state == 9) {
					SpriteRenderer.drawRegion(13, this.screenX + (this.facingLeft ? -19 : 40), this.screenY - 13, 46 * (GameMIDlet.frameCounter % 2), 0, 46, 47, 36, this.facingLeft ? (byte)1 : (byte)0, 201);
				}
				break;
			case 34:
				if(this.effectIndex >= 0) {
					this.drawShockwave(this.x + this.width / 2, this.y, 201);
				}
			}
		}
	}

	/**
	 * Draws one 95×21 slice of the shockwave, dropping 9 px per call. On the sixth call it adds
	 * two ground hitboxes 40 px either side of the body centre at power * 3 each, shakes the
	 * screen, and sets effectIndex to -1 so nothing more is drawn or hit.
	 */
	public void drawShockwave(int drawX, int drawY, int layer) {
		if(verifyKey4 != Checksums.values[4]) return;
		SpriteRenderer.drawRegion(71, drawX - 48, drawY - 54 + this.effectIndex * 9, 0, 21 * (this.effectIndex % 3), 95, 21, 36, (byte)0, layer);
		++this.effectIndex;
		if(this.effectIndex == 6) {
			Vector targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
			BattleScreen.addHitbox(this.x + this.width / 2 - 40 - 44, this.y + 2, 0, 0, 44, 20, this.power * 3, 1, targets);
			targets = this.side == 0 ? BattleScreen.firstHitboxes : BattleScreen.secondHitboxes;
			BattleScreen.addHitbox(this.x + this.width / 2 + 40, this.y + 2, 1, 0, 44, 20, this.power * 3, 1, targets);
			Scroller.shakeTimer = 4;
			this.effectIndex = -1;
		}
	}

	/**
	 * Advances through the four swirl frames, taking the horizontal offset from the column that
	 * matches the facing and the vertical offset from column 3.
	 */
	public void drawSwirl(int drawX, int drawY, int layer) {
		if(verifyKey5 != Checksums.values[5]) return;
		SpriteRenderer.drawRegionRect(34, drawX - guardOffsets[this.effectFrame][this.facingLeft ? 1 : 0], drawY + guardOffsets[this.effectFrame][3], effectSizes[this.effectFrame], 36, this.facingLeft ? (byte)1 : (byte)0, layer);
		++this.effectFrame;
		if(this.effectFrame >= 4) {
			this.effectFrame = 0;
		}
	}

	/**
	 * Draws image 10 twice, once 51 px higher and once at drawY, with a different transform for
	 * each copy, so one image forms both halves of the aura.
	 */
	public void drawAura(int drawX, int drawY, int layer, boolean flip) {
		if(verifyKey5 != Checksums.values[5]) return;
		SpriteRenderer.drawImage(10, drawX, drawY - 51, 36, flip ? (byte)1 : (byte)0, layer);
		SpriteRenderer.drawImage(10, drawX, drawY, 36, flip ? (byte)3 : (byte)2, layer);
	}

	/**
	 * Cycles three 76-px frames of the orb strip, centred on drawX.
	 */
	public void drawOrb(int drawX, int drawY, int layer) {
		if(verifyKey7 != Checksums.values[7]) return;
		SpriteRenderer.drawRegion(57, drawX - 38, drawY + 38, 76 * this.orbFrame, 0, 76, 76, 36, (byte)0, layer);
		++this.orbFrame;
		if(this.orbFrame >= 3) {
			this.orbFrame = 0;
		}
	}

	/**
	 * Turns one key press into queued moves. From idle or walk: double taps dash or backstep, 2, 1
	 * and 3 jump up, left or right, and 0, 7 and 9 start specials, but specials only when the
	 * committed state is idle, so a walking fighter cannot start one. In the air, fire starts one
	 * air attack. While struggling, fire presses are counted. Other states ignore keys.
	 */
	public void keyPressed(int key) {
		if(verifyKey4 != Checksums.values[4]) return;
		switch(this.state) {
		case 0:
		case 1:
			switch(key) {
			case GameScreen.KEY_RIGHT:
			case GameScreen.KEY_NUM6:
				++this.rightTapCount;
				if(this.rightTapCount == 1) {
					this.tapTimer = 5;
				}

				// The count stops at 2. The first tap opens a 5-tick window through tapTimer,
				// and a second tap inside it dashes. Facing the tapped way gives state 13;
				// otherwise state 14 with a -12 hop.
				this.rightTapCount = (byte)Math.min(this.rightTapCount, 2);
				if(this.rightTapCount == 2) {
					// A double tap toward the facing direction dashes (13); a double tap away from
					// it backsteps (14) with a 12 px hop.
					this.setState(!this.facingLeft ? (byte)13 : (byte)14);
					this.velocityX = this.speed * 2;
					if(this.facingLeft) {
						this.velocityY = -12;
					}
				}
				break;
			case GameScreen.KEY_LEFT:
			case GameScreen.KEY_NUM4:
				++this.leftTapCount;
				if(this.leftTapCount == 1) {
					this.tapTimer = 5;
				}

				this.leftTapCount = (byte)Math.min(this.leftTapCount, 2);
				if(this.leftTapCount == 2) {
					this.setState(this.facingLeft ? (byte)13 : (byte)14);
					this.velocityX = -this.speed * 2;
					if(!this.facingLeft) {
						this.velocityY = -12;
					}
				}
				break;
			case GameScreen.KEY_UP:
			case GameScreen.KEY_NUM2:
				this.airAttackUsed = false;
				this.setState((byte)2);
				if(!GameScreen.isKeyHeld(GameScreen.KEY_NUM4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
					if(GameScreen.isKeyHeld(GameScreen.KEY_NUM6) || GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
						this.velocityX = this.speed;
					}
				} else {
					this.velocityX = -this.speed;
				}

				// With gravity 6 the jump's moves are -27, -21, -15, -9, -3 and then the same
				// amounts downward: 75 px up and back down in 10 ticks.
				this.velocityY = -30;
				break;
			case GameScreen.KEY_NUM1:
				this.airAttackUsed = false;
				this.setState((byte)2);
				this.velocityX = -this.speed;
				this.velocityY = -30;
				break;
			case GameScreen.KEY_NUM3:
				this.airAttackUsed = false;
				this.setState((byte)2);
				this.velocityX = this.speed;
				this.velocityY = -30;
			}

			if(this.state == 0) {
				switch(key) {
				case GameScreen.KEY_NUM0:
					// Each special costs one charge; with no charges the key does nothing.
					if(this.specialCharges > 0) {
						--this.specialCharges;
						this.setState((byte)9);
						this.specialCooldown = 5;
					}
					break;
				case GameScreen.KEY_NUM7:
					if(this.specialCharges > 0) {
						--this.specialCharges;
						this.setState((byte)8);
						this.specialCooldown = 5;
					}
					break;
				case GameScreen.KEY_NUM9:
					if(this.specialCharges > 0) {
						--this.specialCharges;
						this.setState((byte)10);
						this.specialCooldown = 5;
					}
				}
			}
			break;
		case 2:
			switch(key) {
			case GameScreen.KEY_FIRE:
			case GameScreen.KEY_NUM5:
				// Returning right away keeps a jumping fighter from reaching any other key
				// handling.
				if(!this.airAttackUsed) {
					this.setState((byte)12);
					this.airAttackUsed = true;
				}
				return;
			default:
				return;
			}
		case 23:
			switch(key) {
			case GameScreen.KEY_FIRE:
			case GameScreen.KEY_NUM5:
				++this.mashCount;
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Steps the punch chain from punch (7) to second punch (16) to third punch (17) and back to
	 * the start. poseTimer is cleared here so tick cannot reset comboStep while a punch plays; the
	 * punch animation sets it to 4 when it ends.
	 */
	public void attack() {
		if(verifyKey5 != Checksums.values[5]) return;
		this.velocityX = 0;
		this.poseTimer = 0;
		switch(this.comboStep) {
		case 0:
			this.comboStep = 1;
			this.setState((byte)7);
			break;
		case 1:
			this.comboStep = 2;
			this.setState((byte)16);
			break;
		case 2:
			this.comboStep = 0;
			this.setState((byte)17);
		}
	}

	public boolean isGuarding() {
		if(verifyKey1 != Checksums.values[1]) return false;
		// Guarding means state 11, or walking away from the opponent, and only while guardsLeft
		// remains.
		return (this.state == 11 || this.state == 1 && (this.opponentOnRight && this.velocityX < 0 || !this.opponentOnRight && this.velocityX > 0)) && this.guardsLeft > 0;
	}

	/**
	 * Applies one hit. An unguarded hit costs energy and picks a reaction from hitType; a guarded
	 * hit uses up a guard or breaks the guard into dizzy state 24. At 0 energy either path
	 * launches the fighter. Both paths push the two fighters apart and add a spark. refreshFrame
	 * then commits the new state at once, so the reaction and the boxes change in the same frame
	 * as the hit.
	 */
	public void takeDamage(int damage, int hitType) {
		if(verifyKey2 != Checksums.values[2]) return;
		this.stopTrail();
		this.comboStep = 0;
		int startX = this.x;
		// walking away from the attacker counts as guarding
		if(this.state != 11 && (this.state != 1 || (!this.opponentOnRight || this.velocityX >= 0) && (this.opponentOnRight || this.velocityX <= 0))) {
			this.energy -= damage;
			if(this.energy <= 0) {
				this.energy = 0;
				this.setState((byte)15);
			} else {
				switch(hitType) {
				case 0:
					if(this.state != 5 && this.state != 15) {
						this.velocityX = 0;
						this.velocityY = 0;
						this.setState((byte)4);
						// frameIndex is reset here because setState alone leaves it unchanged when
						// the fighter is already in state 4, so a second hit restarts the 5-tick
						// hurt count.
						this.frameIndex = 0;
					} else {
						this.setState((byte)15);
					}

					this.pushApart(startX);
					break;
				case 1:
					this.setState((byte)15);
					this.pushApart(startX);
					break;
				case 2:
					this.velocityX = 0;
					this.velocityY = -16;
					this.setState((byte)4);
					this.frameIndex = 0;
					break;
				case 3:
					this.velocityX = 0;
					this.velocityY = -5;
					this.setState((byte)4);
					this.frameIndex = 0;
					break;
				case 4:
					this.velocityX = 0;
					this.velocityY = 0;
					this.setState((byte)4);
					this.frameIndex = 0;
					break;
				case 5:
					this.velocityX = 0;
					this.velocityY = 0;
					this.setState((byte)4);
					this.frameIndex = 0;
					break;
				case 6:
					this.setState((byte)15);
				}
			}

			// The hit spark lands at a random point in the middle half of the body and is mirrored
			// by which side the opponent is on.
			BattleScreen.addEffect(this.x + this.width / 4 + random(this.width / 2) - 12, this.y - random(this.height / 2) - this.height / 4, 2, this.opponentOnRight ? 1 : 0);
			this.hitStreakTimer = 20;
			++this.hitStreak;
		} else {
			// Each guarded hit spends one of guardsLeft. When none are left, the hit breaks the guard
			// into the dizzy state 24 and refills the budget to 10.
			if(this.guardsLeft > 0) {
				--this.guardsLeft;
				this.setState((byte)11);
				this.frameIndex = 0;
				this.velocityX = 0;
			} else {
				this.energy -= damage;
				if(this.energy <= 0) {
					this.energy = 0;
					this.setState((byte)15);
				} else {
					BattleScreen.stage.whiteFlashTimer = 2;
					this.guardsLeft = 10;
					this.velocityX = 0;
					this.velocityY = 0;
					this.setState((byte)24);
					this.frameIndex = 0;
				}
			}

			this.pushApart(startX);
		}

		this.refreshFrame();
		BattleScreen.addEffect(this.x + this.width / 4 + random(this.width / 2) - 12, this.y - random(this.height / 2) - this.height / 4, 0, 0);
	}

	/**
	 * Moves this fighter 2 * speed away from the opponent, 16 px at speed 8, and moves the
	 * opponent by whatever part of that the screen edge blocked. Example: pinned at the edge with
	 * the opponent on the right, push is -16 and x does not change, so the opponent moves +16
	 * instead; with nothing blocked the opponent moves 0.
	 */
	public void pushApart(int startX) {
		if(verifyKey3 != Checksums.values[3]) return;
		int push = this.opponentOnRight ? -this.speed * 2 : this.speed * 2;
		this.shiftX(push);
		BattleScreen.fighters[this.side == 0 ? 1 : 0].shiftX(this.x - startX - push);
	}

	/**
	 * Adds to the meter and turns each full meter into a charge, keeping the remainder. Example:
	 * 90 + 25 = 115 with maxCharge 100 gives one charge and leaves 15. At 3 charges the meter
	 * stops at maxCharge - 1.
	 */
	public void chargeUp(int amount) {
		if(verifyKey1 != Checksums.values[1]) return;
		this.chargeTime += amount;
		if(this.chargeTime >= this.maxCharge) {
			if(this.specialCharges < 3) {
				++this.specialCharges;
				this.chargeTime -= this.maxCharge;
			} else {
				this.chargeTime = this.maxCharge - 1;
			}
		}
	}

	/**
	 * Removes a charge if there is one, otherwise empties the meter.
	 */
	public void chargeDown() {
		if(verifyKey4 != Checksums.values[4]) return;
		if(this.specialCharges > 0) {
			--this.specialCharges;
		} else {
			this.chargeTime = 0;
		}
	}

	/**
	 * Commits the queued state and runs one animation step and the box and screen refresh right
	 * away, without gravity, movement or trail. Each call also advances frameIndex, so calling it
	 * within a tick adds one more animation step to that tick.
	 */
	public void refreshFrame() {
		if(verifyKey4 != Checksums.values[4]) return;
		if(this.state != this.nextState) {
			this.state = this.nextState;
			this.frameIndex = 0;
			if(this.state == 15) {
				this.velocityY = -16;
				this.velocityX = (this.opponentOnRight ? -this.speed : this.speed) / 2;
			}
		}

		switch(this.type) {
		case 0:
			this.animateType0();
			break;
		case 1:
			this.animateType1();
			break;
		case 2:
			this.animateType2();
			break;
		case 3:
			this.animateType3();
			break;
		case 4:
			this.animateType4();
			break;
		case 5:
			this.animateType5();
		}

		this.loadPartOffsets(this.frameId);
		this.attackBox = this.getAttackBox(this.type, this.frameId);
		this.hitBox = this.getBodyBox(this.type, this.frameId);
		this.screenX = this.x - (this.facingLeft ? this.rightOffset : this.leftOffset);
		this.screenY = this.y + this.hitYOffset;
	}

	/**
	 * Stops walking, but only from idle or walk, so releasing a key cannot cancel an attack, jump
	 * or hit reaction.
	 */
	public void stopMoving() {
		if(verifyKey3 != Checksums.values[3]) return;
		if((this.state == 0 || this.state == 1) && (this.nextState == 0 || this.nextState == 1)) {
			this.setState((byte)0);
			this.velocityX = 0;
		}
	}

	/**
	 * Reads the four offset bytes for frame from this type's table; move() calls it before the
	 * boxes are rebuilt.
	 */
	public void loadPartOffsets(int frame) {
		if(verifyKey7 != Checksums.values[7]) return;
		this.leftOffset = partOffsets[this.type][frame][0];
		this.rightOffset = partOffsets[this.type][frame][1];
		this.hitWidth = partOffsets[this.type][frame][2];
		this.hitYOffset = partOffsets[this.type][frame][3];
	}

	/**
	 * Draws a frame from its parts. A negative frame draws nothing. When flipped, each part uses
	 * the mirrored x column and its transform with the lowest bit toggled, and the source
	 * rectangle comes from imageSets through the part's piece index.
	 */
	public void drawFrameParts(int drawX, int drawY, int frame, boolean flip) {
		if(verifyKey6 != Checksums.values[6]) return;
		if(frame < 0) {
			return;
		}

		// each part takes five bytes: image piece, x, y, mirrored x, transform
		for(int i = 0; i < frameBoxes[this.type][frame].length; i += 5) {
			byte flipped = (byte)(frameBoxes[this.type][frame][i + 4] ^ 1);
			int piece = SpriteRenderer.byteToInt(frameBoxes[this.type][frame][i]);
			SpriteRenderer.drawRegion(this.imageId, drawX + frameBoxes[this.type][frame][i + (flip ? 3 : 1)], drawY + frameBoxes[this.type][frame][i + 2], SpriteRenderer.byteToInt(imageSets[this.type][piece][0]), SpriteRenderer.byteToInt(imageSets[this.type][piece][1]), SpriteRenderer.byteToInt(imageSets[this.type][piece][2]), SpriteRenderer.byteToInt(imageSets[this.type][piece][3]), 36, flip ? flipped : frameBoxes[this.type][frame][i + 4], 200);
		}
	}

	/**
	 * On odd frame counts the shadow is 2 px narrower and 1 px shorter, which gives a slight
	 * flicker; the ellipse is centred on centerX.
	 */
	public static void drawShadow(int centerX, int groundY, int shadowWidth, int shadowHeight, int layer) {
		if(verifyKey0 != Checksums.values[0]) return;
		int w = shadowWidth + (GameMIDlet.frameCounter % 2 == 0 ? 0 : -2);
		int h = shadowHeight + (GameMIDlet.frameCounter % 2 == 0 ? 0 : -1);
		SpriteRenderer.drawArc((byte)2, centerX - w / 2, groundY + h / 2, w, h, 0, 360, true, 36, 3881787, layer);
	}

	/**
	 * Queues a state without touching state or frameIndex; tick or refreshFrame commits it.
	 * Calling it twice before a commit keeps only the last state.
	 */
	public void setState(byte state) {
		if(verifyKey1 != Checksums.values[1]) return;
		this.nextState = state;
		this.hitDisabled = false;
	}

	/**
	 * Restarts the fireball at step 0 and starts the stage flash for 6 ticks.
	 */
	public void startFlash() {
		if(verifyKey6 != Checksums.values[6]) return;
		this.fireIndex = 0;
		BattleScreen.stage.flashTimer = 6;
	}

	/**
	 * Moves through six steps: steps 0 to 4 draw the matching projectile offset by the
	 * fireballOffsets row, and step 5 draws nothing before wrapping to 0.
	 */
	public void drawFireball(int drawX, int drawY, int layer) {
		if(verifyKey3 != Checksums.values[3]) return;
		if(this.fireIndex < 5) {
			this.drawProjectile(drawX - fireballOffsets[this.fireIndex][0], drawY + fireballOffsets[this.fireIndex][3], this.fireIndex, layer);
		}

		++this.fireIndex;
		if(this.fireIndex >= 6) {
			this.fireIndex = 0;
		}
	}

	/**
	 * Builds the part list for one projectile step: steps 0 to 2 draw a box and its mirror side by
	 * side, and steps 3 and 4 arrange several boxes into a larger burst. drawFireball only passes
	 * 0 to 4; any other index leaves parts null.
	 */
	public void drawProjectile(int drawX, int drawY, int index, int layer) {
		if(verifyKey6 != Checksums.values[6]) return;
		short[] parts = null;
		switch(index) {
		case 0:
			parts = new short[]{0, 0, 0, 76, 0, 0, 76, 0, 0, 1};
			break;
		case 1:
			parts = new short[]{1, 0, 0, 60, 0, 1, 60, 0, 0, 1};
			break;
		case 2:
			parts = new short[]{2, 0, 0, 64, 0, 2, 64, 0, 0, 1};
			break;
		case 3:
			parts = new short[]{3, 52, -48, 96, 0, 8, 93, -113, 96, 0, 8, 93, 0, 96, 0, 4, 0, -71, 150, 0, 3, 95, -48, 53, 1, 8, 95, -113, 94, 1, 8, 95, 0, 94, 1, 4, 150, -73, 0, 1};
			break;
		case 4:
			parts = new short[]{6, 94, -154, 95, 0, 6, 94, 0, 95, 0, 5, 0, -83, 174, 0, 5, 174, -85, 0, 0};
		}

		// each part takes five values: box index, x, y, unused, mirrored flag
		for(int i = 0; i < parts.length; i += 5) {
			SpriteRenderer.drawRegionRect(76, drawX + parts[i + 1], drawY + parts[i + 2], projectileBoxes[parts[i]], 36, parts[i + 4] == 0 ? (byte)0 : (byte)1, layer);
		}
	}

	/**
	 * AI for one tick, skipped while thinkDelay counts down. On the ground it may block an
	 * incoming attack, then picks an attack in reach or a movement. In the air it presses fire if
	 * this type's air attack frame would reach the opponent. Every action goes through the same
	 * methods that player input uses.
	 */
	public void think(Fighter2 opponent) {
		if(verifyKey0 != Checksums.values[0]) return;
		if(this.thinkDelay > 0) {
			--this.thinkDelay;
			return;
		}

		switch(this.state) {
		case 0:
		case 1: {
			int roll = random(100);
			// Blocks only when the dice pass, the opponent's current frame has an attack box, and
			// that box overlaps this body widened by 5 px on each side.
			if(roll < aiWeights[BattleScreen.difficulty][3] && opponent.attackBox[2] != 0 && SpriteRenderer.intersects(this.hitBox[0] - 5, this.hitBox[1], this.hitBox[2] + 10, this.hitBox[3], opponent.attackBox[0], opponent.attackBox[1], opponent.attackBox[2], opponent.attackBox[3])) {
				// Near the end of a round, when not ahead on energy, it takes the hit rather than
				// block.
				if(this.energy <= opponent.energy && BattleScreen.roundClock <= 30) {
					return;
				}

				this.block();
				return;
			}

			byte[] attacks = this.findAttacks(opponent);
			if(attacks == null) {
				this.chooseMove(opponent);
				break;
			}

			// Even with attacks in reach, the difficulty's chance sends it to chooseMove instead.
			if(random(100) < aiWeights[BattleScreen.difficulty][1]) {
				this.chooseMove(opponent);
				break;
			}

			byte chosen = attacks[random(attacks.length)];
			// The punch (index 0) is thrown whenever picked; a special is used only with the
			// difficulty's special chance, otherwise it moves.
			if(chosen != 0) {
				if(random(100) < aiWeights[BattleScreen.difficulty][2]) {
					this.performAttack(chosen);
					break;
				}

				this.chooseMove(opponent);
				break;
			}

			this.performAttack(chosen);
			break;
		}
		case 2: {
			// One air attack frame per type, chosen so its box is not tied to a state in
			// getAttackBox.
			byte[] jumpFrames = {17, 18, 11, 11, 10, 4};
			short[] box = this.getAttackBox(this.type, jumpFrames[this.type]);
			if(SpriteRenderer.intersects(box[0], box[1], box[2], box[3], opponent.hitBox[0], opponent.hitBox[1], opponent.hitBox[2], opponent.hitBox[3])) {
				if(random(100) < aiWeights[BattleScreen.difficulty][0]) {
					this.keyPressed(GameScreen.KEY_NUM5);
				}
			}
			break;
		}
		}
	}

	/**
	 * Tests each reach box in hitBoxes, mirrored by facing, against the opponent's body. The punch
	 * at index 0 is always allowed and specials only with a charge. It returns the matching
	 * indices packed into a new array, or null when none match. Example: only the punch and index
	 * 2 in reach with one charge gives {0, 2}.
	 */
	public byte[] findAttacks(Fighter2 opponent) {
		if(verifyKey3 != Checksums.values[3]) return null;
		byte[] found = new byte[4];
		int count = 0;
		for(int i = 0; i < hitBoxes[this.type].length; ++i) {
			if(SpriteRenderer.intersects(this.facingLeft ? this.x + this.width - hitBoxes[this.type][i][0] - hitBoxes[this.type][i][2] : this.x + hitBoxes[this.type][i][0], this.y + hitBoxes[this.type][i][1], hitBoxes[this.type][i][2], hitBoxes[this.type][i][3], opponent.hitBox[0], opponent.hitBox[1], opponent.hitBox[2], opponent.hitBox[3]) && (i == 0 || this.specialCharges > 0)) {
				found[count] = (byte)i;
				++count;
			}
		}

		if(count > 0) {
			byte[] result = new byte[count];
			for(int i = 0; i < count; ++i) {
				result[i] = found[i];
			}
			return result;
		}

		return null;
	}

	public void idle() {
		if(verifyKey3 != Checksums.values[3]) return;
		this.setState((byte)0);
		this.velocityX = 0;
	}

	/**
	 * Index 0 punches; 1, 2 and 3 press keys 7, 0 and 9, starting states 8, 9 and 10. Through
	 * keyPressed these only work when the committed state is idle and a charge is left.
	 */
	public void performAttack(int attackIndex) {
		if(verifyKey3 != Checksums.values[3]) return;
		switch(attackIndex) {
		case 0:
			this.attack();
			break;
		case 1:
			this.keyPressed(GameScreen.KEY_NUM7);
			break;
		case 2:
			this.keyPressed(GameScreen.KEY_NUM0);
			break;
		case 3:
			this.keyPressed(GameScreen.KEY_NUM9);
		}
	}

	/**
	 * Queues guard state 11 and stops in place; takeDamage treats state 11 as guarding.
	 */
	public void block() {
		if(verifyKey7 != Checksums.values[7]) return;
		this.setState((byte)11);
		this.velocityX = 0;
		this.velocityY = 0;
	}

	/**
	 * From idle or walk: 10% stop, 30% retreat, 60% approach, then skip thinking for 5 ticks so
	 * the movement lasts.
	 */
	public void chooseMove(Fighter2 opponent) {
		if(verifyKey7 != Checksums.values[7]) return;
		switch(this.state) {
		case 0:
		case 1: {
			this.velocityX = 0;
			this.velocityY = 0;
			int roll = random(100);
			if(roll < 10) {
				this.idle();
			} else if(roll < 40) {
				this.retreat(opponent);
			} else {
				this.approach(opponent);
			}

			this.thinkDelay = 5;
			break;
		}
		}
	}

	public void approach(Fighter2 opponent) {
		if(verifyKey3 != Checksums.values[3]) return;
		int roll = random(100);
		// 60% walk toward, 20% dash toward, 20% jump toward. Key 1 jumps left and 3 jumps right.
		if(roll < 60) {
			this.setState((byte)1);
			this.velocityX = this.opponentOnRight ? this.speed : -this.speed;
		} else if(roll < 80) {
			this.setState((byte)13);
			this.velocityX = 2 * (this.opponentOnRight ? this.speed : -this.speed);
		} else {
			this.keyPressed(!this.opponentOnRight ? GameScreen.KEY_NUM1 : GameScreen.KEY_NUM3);
		}
	}

	/**
	 * 60% walk away, 20% backstep with a 12 px hop, 20% jump away; key 1 jumps left and key 3
	 * jumps right.
	 */
	public void retreat(Fighter2 opponent) {
		if(verifyKey5 != Checksums.values[5]) return;
		int roll = random(100);
		if(roll < 60) {
			this.setState((byte)1);
			this.velocityX = this.opponentOnRight ? -this.speed : this.speed;
		} else if(roll < 80) {
			this.setState((byte)14);
			this.velocityX = 2 * (this.opponentOnRight ? -this.speed : this.speed);
			this.velocityY = -12;
		} else {
			this.keyPressed(this.opponentOnRight ? GameScreen.KEY_NUM1 : GameScreen.KEY_NUM3);
		}
	}

	/**
	 * The unsigned shift makes the value non-negative before the modulo, so the result lies in
	 * 0..range-1; for example nextInt() of -1 gives 2147483647 % 100 = 47. A range of 0 throws an
	 * ArithmeticException.
	 */
	public static int random(int range) {
		if(verifyKey1 != Checksums.values[1]) return 0;
		return (BattleScreen.random.nextInt() >>> 1) % range;
	}

	/**
	 * Looks up this frame's attack box relative to the body, or {0, 0, 0, 0} when the frame does
	 * not attack, and places it in world space. Facing left mirrors it as x + width - dx - w.
	 * Example: type 0 frame 23 at x=100, width 28, gives x 128 facing right and 100 + 28 - 28 - 51
	 * = 49 facing left. Some frames count as attacks only in a given state or while effectIndex is
	 * not negative.
	 */
	public short[] getAttackBox(int fighterType, int frame) {
		if(verifyKey7 != Checksums.values[7]) return null;
		short[] box = {0, 0, 0, 0};
		switch(fighterType) {
		case 0:
			switch(frame) {
			case 17:
				box = new short[]{37, 5, 40, 22};
				break;
			case 19:
				// Frame 19 is shared by the dash, the rush and the roll; it hurts in every state
				// except the dash.
				if(this.state != 13) {
					box = new short[]{8, 0, 30, 42};
				}
				break;
			case 23:
				box = new short[]{28, -3, 51, 24};
				break;
			case 29:
				box = new short[]{28, -11, 63, 15};
				break;
			case 34:
				box = new short[]{28, -13, 63, 17};
			}
			break;
		case 1:
			switch(frame) {
			case 18:
				box = new short[]{26, -7, 26, 24};
				break;
			case 25:
				box = new short[]{26, -13, 28, 24};
				break;
			case 28:
				box = new short[]{-19, -17, 62, 31};
				break;
			case 32:
				box = new short[]{26, 0, 52, 52};
				break;
			case 37:
				if(this.state == 9) {
					box = new short[]{26, 0, 54, 40};
				}
				break;
			case 39:
				if(this.state == 10) {
					box = new short[]{-25, 0, 76, 76};
				}
			}
			break;
		case 2:
			switch(frame) {
			case 11:
				box = new short[]{28, -4, 33, 51};
				break;
			case 14:
				if(this.state == 9) {
					box = new short[]{28, 10, 50, 40};
				}
				break;
			case 18:
				box = new short[]{28, -12, 32, 41};
				break;
			case 21:
				box = new short[]{28, -15, 42, 13};
				break;
			case 25:
				box = new short[]{28, 0, 40, 55};
				break;
			case 28:
				if(this.state == 10) {
					box = new short[]{28, 10, 80, 30};
				}
			}
			break;
		case 3:
			switch(frame) {
			case 11:
				box = new short[]{24, -16, 30, 42};
				break;
			case 17:
				box = new short[]{24, -10, 31, 40};
				break;
			case 20:
				box = new short[]{24, -10, 47, 9};
				break;
			case 23:
				box = new short[]{24, -17, 45, 46};
				break;
			case 30:
				if(this.state == 9) {
					box = new short[]{0, 0, 55, 25};
				}
			}
			break;
		case 4:
			switch(frame) {
			case 10:
				box = new short[]{24, -7, 24, 46};
				break;
			case 15:
				box = new short[]{24, -18, 50, 9};
				break;
			case 19:
				box = new short[]{24, -16, 46, 19};
				break;
			case 23:
				box = new short[]{24, -21, 44, 20};
				break;
			case 34:
				if(this.state == 9) {
					box = new short[]{24, -13, 42, 33};
				}
			}
			break;
		case 5:
			switch(frame) {
			case 4:
				box = new short[]{0, -9, 53, 38};
				break;
			case 16:
				box = new short[]{24, -13, 50, 11};
				break;
			case 20:
				box = new short[]{24, -17, 41, 27};
				break;
			case 23:
				box = new short[]{24, -23, 40, 52};
				break;
			case 32:
				if(this.state == 9) {
					box = new short[]{24, -13, 49, 48};
				}
				break;
			case 34:
				if(this.effectIndex >= 0) {
					box = new short[]{-48, 0, 96, 54};
				}
			}
		}

		return new short[]{(short)(this.facingLeft ? this.x + this.width - box[0] - box[2] : this.x + box[0]), (short)(this.y + box[1]), box[2], box[3]};
	}

	/**
	 * Same mirroring as getAttackBox, but the relative body box comes from the loaded per-type
	 * table instead of fixed cases.
	 */
	public short[] getBodyBox(int fighterType, int frame) {
		if(verifyKey5 != Checksums.values[5]) return null;
		byte[] box = hitBoxSets[fighterType][frame];
		return new short[]{(short)(this.facingLeft ? this.x + this.width - box[0] - box[2] : this.x + box[0]), (short)(this.y + box[1]), (short)box[2], (short)box[3]};
	}

}
