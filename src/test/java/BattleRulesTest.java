/*
 * Checks the battle rules by calling BattleScreen and Fighter2 directly on a battle entered
 * through Play. Each test starts from the same seeded fight, with the opponent's AI held still, so
 * only the test moves it. The helpers place both fighters at known spots, states and animation
 * steps before a rule is applied, and each assertion reads back state numbers, energy, charges and
 * timers. BattleScreen.difficulty is static and outlives a test, so tests that change it set it
 * back to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The battle's rules: hits, blocking and grabs, charges, the throw struggle and the AI. */
@RunWith(MidletRunner.class)
public class BattleRulesTest {

	Play play;
	BattleScreen battle;
	Fighter2 player;
	Fighter2 opponent;

	@Before
	public void enterFight() throws Exception {
		// A fixed seed makes every random choice of the battle repeat from run to run.
		BattleScreen.random.setSeed(3);
		GameScreen.savedCharacter = 0;
		// Stage 0, round 2 is a battle round; 36 frames carry it past the intro, which reaches
		// READY by frame 15, into the fight.
		play = new Play().enterRound(0, 2);
		play.frames(36);
		battle = play.screen.battleScreen;
		player = Play.player();
		opponent = Play.opponent();
		// A long think delay keeps the AI from acting during the test's frames.
		opponent.thinkDelay = 10000;
	}

	/** Puts the two fighters side by side, the player on the left, both standing. */
	void faceOff(int gap) {
		stand(player);
		stand(opponent);
		player.x = 100;
		// gap is the space between the player's right edge and the opponent's x; gap 4 with width
		// 30 puts the opponent at 134.
		opponent.x = 100 + player.width + gap;
		player.facingLeft = false;
		opponent.facingLeft = true;
		player.opponentOnRight = true;
		opponent.opponentOnRight = false;
		// Refreshing the frame makes the boxes match the new positions.
		player.refreshFrame();
		opponent.refreshFrame();
	}

	static void stand(Fighter2 f) {
		f.state = 0;
		f.nextState = 0;
		f.velocityX = 0;
		f.velocityY = 0;
		// Both fighters stand at y 320 - 45 = 275.
		f.y = 320 - 45;
	}

	/** Sets a state and plays its animation for some steps, so its boxes are those of that step. */
	static void animate(Fighter2 f, int state, int steps) {
		f.setState((byte) state);
		for (int i = 0; i < steps; i++) {
			f.refreshFrame();
		}
	}


	@Test
	public void aHitCostsTheDefenderEnergyAndFillsBothCharges() {
		faceOff(4);
		animate(player, 7, 2);
		// resolveHit takes the one being hit first and the attacker second; the opponent is not
		// attacking here, so the player loses nothing.
		battle.resolveHit(player, opponent);
		assertEquals(200, player.energy);
		battle.resolveHit(opponent, player);
		assertEquals(200 - player.power, opponent.energy);
		// A hit fills the defender's charge by 7 and the attacker's by 5.
		assertEquals(7, opponent.chargeTime);
		assertEquals(5, player.chargeTime);
		assertEquals(Fighter2.STATE_HURT, opponent.state);
		assertEquals(1, opponent.hitStreak);
	}

	@Test
	public void walkingAwayBlocksUntilTheGuardBreaksIntoDizziness() {
		faceOff(4);
		opponent.setState((byte) 1);
		opponent.refreshFrame();
		// Moving right while the player stands on the left is walking away, which counts as
		// guarding.
		opponent.velocityX = opponent.speed;
		assertTrue(opponent.isGuarding());
		opponent.guardsLeft = 1;
		// With one guard left the hit is blocked at no cost and uses it up; the next hit finds
		// none, costs its full 10, dizzies and refills the guard to 10.
		opponent.takeDamage(10, 0);
		assertEquals(200, opponent.energy);
		assertEquals(11, opponent.state);
		assertEquals(0, opponent.guardsLeft);
		opponent.takeDamage(10, 0);
		assertEquals(190, opponent.energy);
		assertEquals(Fighter2.STATE_DIZZY, opponent.state);
		assertEquals(10, opponent.guardsLeft);
		assertEquals(2, BattleScreen.stage.whiteFlashTimer);
	}

	@Test
	public void aGrabSpecialBouncesOffABlockAndOtherwiseGrabs() {
		GameScreen.stage = 1;
		GameScreen.savedCharacter = 1;
		// Stage 1 with character 1 gives an opponent whose state 9 is a grab.
		play.enterRound(1, 2).frames(36);
		Fighter2 grabber = Play.opponent();
		Fighter2 defender = Play.player();
		grabber.thinkDelay = 10000;
		defender.x = 100;
		grabber.x = 100 + defender.width;
		grabber.facingLeft = true;
		animate(grabber, 9, 4);
		animate(defender, 11, 1);
		// A blocking defender (state 11) bounces the grab into a backstep; a standing one is
		// grabbed and frozen 30 frames.
		play.screen.battleScreen.resolveHit(defender, grabber);
		assertEquals(Fighter2.STATE_BACKSTEP, grabber.nextState);

		defender.x = 100;
		grabber.x = 100 + defender.width;
		animate(grabber, 9, 4);
		animate(defender, 0, 1);
		play.screen.battleScreen.resolveHit(defender, grabber);
		assertTrue(grabber.rawNoCollide);
		assertEquals(Fighter2.STATE_ROLL, grabber.nextState);
		assertEquals(30, defender.freezeTimer);
	}

	@Test
	public void chargesCarryOverUpToThreeAndSpecialsSpendThem() {
		player.specialCharges = 1;
		player.chargeTime = 90;
		// 90 + 25 = 115 passes the bar, giving a second charge and leaving 15; at three charges
		// the time stops at maxCharge - 1.
		player.chargeUp(25);
		assertEquals(2, player.specialCharges);
		assertEquals(15, player.chargeTime);
		player.specialCharges = 3;
		player.chargeUp(100);
		assertEquals(3, player.specialCharges);
		assertEquals(player.maxCharge - 1, player.chargeTime);
		player.specialCharges = 0;
		player.chargeDown();
		assertEquals(0, player.chargeTime);

		player.specialCharges = 1;
		play.press('7');
		play.frames(1);
		assertEquals(Fighter2.STATE_SPECIAL1, player.state);
		assertEquals(0, player.specialCharges);
		play.frames(30);
		play.press('9');
		play.frames(1);
		// With no charges left '9' cannot start the third special; the 30 frames let the first
		// special finish.
		assertFalse(player.state == Fighter2.STATE_SPECIAL3);
	}

	@Test
	public void throwStruggleGoesToTheOneWhoMashesFive() {
		faceOff(10);
		player.state = 7;
		opponent.state = 7;
		// Two fighters both in state 7 at gap 10 start a throw struggle.
		assertTrue(battle.checkThrow());
		assertEquals(Fighter2.STATE_STRUGGLE, player.nextState);
		// Pressing '5' 31 times wins it; in the second part no key is pressed and the player
		// loses, dizzy with 2 charges.
		for (int i = 0; i < 31; i++) {
			play.press('5');
		}
		assertEquals(Fighter2.STATE_IDLE, player.state);
		assertEquals(Fighter2.STATE_DIZZY, opponent.state);
		assertEquals(2, opponent.specialCharges);

		faceOff(10);
		player.state = 7;
		opponent.state = 7;
		assertTrue(battle.checkThrow());
		play.frames(31);
		assertEquals(Fighter2.STATE_DIZZY, player.state);
		assertEquals(2, player.specialCharges);
	}

	@Test
	public void aiGuardsByItsDifficultyButNotWhenBehindLate() {
		faceOff(4);
		// A box 10 to the left of the opponent threatens it, so a guard (next state 11) is a
		// possible answer; 200 tries per difficulty must guard more often as difficulty rises.
		player.attackBox = new short[] {(short) (opponent.x - 10), (short) opponent.y, 30, 20};
		int[] guards = new int[3];
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			BattleScreen.difficulty = difficulty;
			for (int i = 0; i < 200; i++) {
				opponent.state = 0;
				opponent.nextState = 0;
				opponent.thinkDelay = 0;
				opponent.think(player);
				if (opponent.nextState == 11) {
					guards[difficulty]++;
				}
			}
		}
		assertTrue(guards[0] < guards[1] && guards[1] < guards[2]);

		// With 30 left on the clock, none of 100 tries guards.
		BattleScreen.roundClock = 30;
		for (int i = 0; i < 100; i++) {
			opponent.state = 0;
			opponent.nextState = 0;
			opponent.thinkDelay = 0;
			opponent.think(player);
			assertFalse(opponent.nextState == 11);
		}
		BattleScreen.difficulty = 1;
	}

	@Test
	public void aiAttacksInReachByItsDifficultyAndOtherwiseMovesMostlyForward() {
		faceOff(4);
		player.attackBox = new short[] {0, 0, 0, 0};
		int[] attacks = new int[3];
		// Steps of 2 compare only difficulties 0 and 2; comboStep is cleared so each try starts a
		// new combo.
		for (int difficulty = 0; difficulty < 3; difficulty += 2) {
			BattleScreen.difficulty = difficulty;
			for (int i = 0; i < 200; i++) {
				opponent.state = 0;
				opponent.nextState = 0;
				opponent.thinkDelay = 0;
				opponent.comboStep = 0;
				opponent.think(player);
				if (opponent.nextState == Fighter2.STATE_PUNCH) {
					attacks[difficulty]++;
				}
			}
		}
		assertTrue(attacks[0] < attacks[2]);
		BattleScreen.difficulty = 1;

		// At x 260 the opponent is out of reach and the player is on its left, so a negative
		// velocity moves toward it; some steps must still go away.
		opponent.x = 260;
		int toward = 0;
		int away = 0;
		for (int i = 0; i < 200; i++) {
			opponent.state = 0;
			opponent.thinkDelay = 0;
			opponent.think(player);
			if (opponent.velocityX < 0) {
				toward++;
			} else if (opponent.velocityX > 0) {
				away++;
			}
		}
		assertTrue(toward > away && away > 0);

		stand(opponent);
		opponent.specialCharges = 1;
		// One charge lets attack 2 become the second special.
		opponent.performAttack(2);
		assertEquals(Fighter2.STATE_SPECIAL2, opponent.nextState);
	}

	@Test
	public void aKoFlashesSlowsTheGameAndTheSecondRoundWinEndsTheBattle() {
		opponent.energy = 1;
		faceOff(4);
		animate(player, 7, 2);
		battle.resolveHit(opponent, player);
		// An opponent with energy 1 is knocked out; two frames later the result shows and the game
		// slows.
		play.frames(2);
		assertEquals(BattleScreen.STATE_RESULT, BattleScreen.state);
		assertEquals(200, GameMIDlet.frameDelay);
		assertEquals(1, player.roundWins);
		assertTrue(BattleScreen.stage.redFlashTimer > 0);
		play.frames(10);
		assertEquals(100, GameMIDlet.frameDelay);
		// Each wait is capped at 80 frames, so a stuck state fails the assertion instead of
		// hanging.
		for (int i = 0; i < 80 && BattleScreen.roundsPlayed == 0; i++) {
			play.frames(1);
		}
		assertEquals(1, BattleScreen.roundsPlayed);
		assertEquals(GameScreen.STATE_BATTLE, Play.state());
		assertEquals(200, opponent.energy);

		play.frames(40);
		// On a time-out the player leads 150 to 100 and takes the second win, which ends the
		// battle.
		BattleScreen.roundClock = 1;
		player.energy = 150;
		opponent.energy = 100;
		for (int i = 0; i < 80 && Play.state() == GameScreen.STATE_BATTLE; i++) {
			play.frames(1);
		}
		assertEquals(2, player.roundWins);
		assertEquals(GameScreen.STATE_STAGE_UPDATE, Play.state());
	}
}
