/*
 * Drives round 0 of stage 1 frame by frame and checks the fighters' fields after each step. Both
 * random generators get a fixed seed before every test, so the enemies' choices repeat from run to
 * run. Each test starts with the first enemy 30 pixels right of the hero on the same line, so a
 * punch reaches it at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The world round's rules: hits, rage and specials, the combo, the enemies' AI and respawns. */
@RunWith(MidletRunner.class)
public class WorldRulesTest {

	Play play;
	Fighter hero;
	Fighter enemy;

	@Before
	public void enterStage() throws Exception {
		BattleScreen.random.setSeed(7);
		GameScreen2.random.setSeed(7);
		play = new Play().enterRound(1, 0);
		hero = Play.hero();
		enemy = GameScreen2.sprites[1];
		enemy.posX = hero.posX + 30;
		enemy.posY = hero.posY;
	}

	@Test
	public void heroHitsCostLifeFillRageAndCountTheCombo() {
		// Two frames of '5' land one hit: the enemy loses the hero's power in life, the hero gains
		// 5 rage and the enemy 7.
		play.hold('5', 2);
		assertEquals(enemy.maxLife - hero.power, enemy.life);
		assertEquals(5, hero.rage);
		assertEquals(7, enemy.rage);
		assertEquals(Fighter.STATE_HURT, enemy.state);
		assertTrue(play.draws(113));
		assertEquals(1, play.screen.worldScreen.combo);
		assertFalse(play.draws(40));
		play.hold('5', 12);
		// Twelve more frames of punching either raise the combo or end it with the enemy launched.
		assertTrue(play.screen.worldScreen.combo > 1 || enemy.state == Fighter.STATE_LAUNCH);
	}

	@Test
	public void thirdAttackLaunchesAndADeadEnemyFallsAndBlinksOut() {
		// With 5 life left one hit kills, so the enemy is launched; 40 frames later it lies down
		// with its blink timer past 10.
		enemy.life = 5;
		play.hold('5', 2);
		assertEquals(0, enemy.life);
		assertEquals(Fighter.STATE_LAUNCH, enemy.state);
		play.frames(40);
		assertEquals(Fighter.STATE_DOWN, enemy.state);
		assertTrue(enemy.downTimer > 10);
	}

	@Test
	public void rageOverItsMaximumStoresOneChargeThatASpecialSpends() {
		// 96 + 5 rage caps at maxRage and stores one charge; a further 50 stores no second one.
		hero.addRage(96);
		hero.addRage(5);
		assertEquals(hero.maxRage, hero.rage);
		assertEquals(1, hero.specialCharges);
		hero.addRage(50);
		assertEquals(1, hero.specialCharges);
		play.press('7');
		assertEquals(Fighter.STATE_SPECIAL1, hero.state);
		assertEquals(0, hero.specialCharges);
		assertEquals(0, hero.rage);
		play.frames(25);
		// With no charge left, '9' starts nothing and the hero stays standing.
		play.press('9');
		assertEquals(Fighter.STATE_STAND, hero.state);
	}

	@Test
	public void aProjectileHitsOnlyOnceWhileItOverlapsAnEnemy() {
		// An effect placed 20 pixels left of the enemy overlaps it for several of the four frames,
		// yet it takes off 3 life only once and counts one combo hit.
		GameScreen2.addEffect(enemy.posX - 20, enemy.posY, 1, 20, 57, 40, 3, 3, GameScreen2.effects);
		play.frames(4);
		assertEquals(enemy.maxLife - 3, enemy.life);
		assertEquals(1, play.screen.worldScreen.combo);
	}

	@Test
	public void doubleTapDashesAndWallsAndObstaclesBlock() {
		// The enemy is moved far away so that it cannot interrupt the dash.
		enemy.posX = 500;
		play.press('6').press('6');
		assertEquals(Fighter.STATE_DASH, hero.state);
		assertEquals(2 * hero.walkSpeed, hero.velX);

		play.frames(5);
		hero.posX = 20;
		play.hold('4', 3);
		// Walking left from x 20 stops at the left wall, x 16.
		assertEquals(16, hero.posX);
		hero.posX = 60;
		hero.posY = 216;
		play.hold('6', 10);
		// At y 216 the hero walking right stops against an obstacle whose left edge is at x 96.
		assertEquals(96 - hero.width, hero.posX);
	}

	@Test
	public void enemiesChaseAndAttackOnlyOnScreen() {
		// The enemy starts 150 pixels away, and sprite 3 at x 560 must stay still because it is
		// off screen.
		enemy.posX = hero.posX + 150;
		GameScreen2.sprites[3].posX = 560;
		int far = GameScreen2.sprites[3].posX;
		enemy.aiPhase = 2;
		enemy.aiTimer = 100;
		play.frames(40);
		assertTrue(Math.abs(enemy.posX - hero.posX) <= 60);
		assertEquals(far, GameScreen2.sprites[3].posX);
		// Waits at most 60 frames for the first enemy attack to cost the hero life.
		for (int i = 0; i < 60 && hero.life == hero.maxLife; i++) {
			play.frames(1);
		}
		assertTrue(hero.life < hero.maxLife);
	}

	@Test
	public void deadEnemiesRespawnWhenTheirSpotIsFreeUpToTheLimit() {
		enemy.life = 0;
		enemy.posX = 300;
		enemy.downTimer = 301;
		hero.posX = enemy.startX;
		hero.posY = enemy.startY;
		// While the hero stands on the spawn point the dead enemy does not come back; once he
		// moves away it respawns at its start with full life.
		play.frames(1);
		assertEquals(0, GameScreen2.spawnCount);
		hero.posX = 40;
		hero.posY = 168;
		play.frames(1);
		assertEquals(1, GameScreen2.spawnCount);
		assertEquals(enemy.maxLife, enemy.life);
		assertEquals(enemy.startX, enemy.posX);

		// With the count at the round's limit, a dead enemy stays dead.
		GameScreen2.spawnCount = GameScreen2.spawnLimits[1][0];
		enemy.life = 0;
		enemy.downTimer = 301;
		play.frames(1);
		assertEquals(0, enemy.life);
	}
}
