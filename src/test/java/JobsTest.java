/*
 * Plays the game from launch through each of its screens with the Play helper, which sends keys,
 * runs frames and reads the game state, the queued texts and drawn image ids. Most tests chain key
 * presses from the sound prompt or jump to a given stage and round, then check the state each step
 * leads to. Game state is held in statics, so tests set stage, round, character and the save
 * before they rely on them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** One test for each job of the game, played from the GameMIDlet's start. */
@RunWith(MidletRunner.class)
public class JobsTest {

	/**
	 * The loading bar's colour, used to find its rectangle among the queued entries.
	 */
	static final int BAR = 15466535;

	@Test
	public void startOpensOnTheSoundPrompt() throws Exception {
		Play play = new Play();
		assertEquals(GameScreen.STATE_SOUND_PROMPT, Play.state());
		Vector texts = play.texts();
		assertTrue(texts.contains("V\u1ec1 \u00e2m thanh ?"));
		assertTrue(texts.contains("Co\u0301"));
		assertTrue(texts.contains("Kh\u00f4ng"));
	}

	@Test
	public void soundChoiceLeadsThroughTheSplashToPressAnyKey() throws Exception {
		Play play = new Play();
		SoundPlayer.currentTrack = -1;
		// '5' answers yes: music starts on track 0 and the splash (image 37) shows.
		play.press('5');
		assertTrue(SoundPlayer.musicOn);
		assertEquals(0, SoundPlayer.currentTrack);
		assertEquals(GameScreen.STATE_ANIM_3, Play.state());
		assertTrue(play.draws(37));
		play.press(Play.FIRE);
		assertEquals(GameScreen.STATE_PRESS_ANY_KEY, Play.state());
		play.frames(4);
		boolean shown = false;
		boolean hidden = false;
		// Across four reads the prompt must be seen and missed at least once, so it blinks.
		for (int i = 0; i < 4; i++) {
			if (play.texts().contains("B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3")) {
				shown = true;
			} else {
				hidden = true;
			}
		}
		assertTrue(shown && hidden);
		assertTrue(play.draws(41));

		play = new Play();
		// SOFT_LEFT answers no; the splash then moves on by itself after 19 frames.
		play.press(Play.SOFT_LEFT);
		assertFalse(SoundPlayer.musicOn);
		play.frames(18);
		assertEquals(GameScreen.STATE_ANIM_3, Play.state());
		play.frames(1);
		assertEquals(GameScreen.STATE_PRESS_ANY_KEY, Play.state());
	}

	@Test
	public void modeMenuMovesWithWrapAroundAndChooses() throws Exception {
		Play play = new Play().toModeMenu();
		assertEquals(GameScreen.STATE_MODE_MENU, Play.state());
		assertEquals(0, GameScreen.menuIndex);
		// LEFT from entry 0 wraps to 4, so the menu has five entries; '6' and '8' step forward,
		// '2' and '4' back.
		play.press(Play.LEFT);
		assertEquals(4, GameScreen.menuIndex);
		play.press(Play.RIGHT);
		assertEquals(0, GameScreen.menuIndex);
		play.press('6').press('8');
		assertEquals(2, GameScreen.menuIndex);
		play.press('2').press('4');
		assertEquals(0, GameScreen.menuIndex);
		play.press(Play.DOWN).press(Play.UP);
		assertEquals(0, GameScreen.menuIndex);
		play.press(Play.FIRE);
		assertEquals(GameScreen.STATE_CHARACTER_SELECT, Play.state());
	}

	@Test
	public void characterSelectTogglesGoesBackAndConfirms() throws Exception {
		Play play = new Play().toModeMenu().press('5');
		assertEquals(GameScreen.STATE_CHARACTER_SELECT, Play.state());
		assertTrue(play.texts().contains("Word"));
		// RIGHT picks the second character, whose name replaces the first.
		play.press(Play.RIGHT);
		assertEquals(1, GameScreen.menuIndex);
		assertTrue(play.texts().contains("K\u00fd t"));
		play.press(Play.LEFT);
		assertEquals(0, GameScreen.menuIndex);
		play.press(Play.SOFT_LEFT);
		assertEquals(GameScreen.STATE_MODE_MENU, Play.state());
		// SOFT_RIGHT confirms character 1 and starts a new game at stage 0, round 0.
		play.press(Play.FIRE).press('6').press(Play.SOFT_RIGHT);
		assertEquals(GameScreen.STATE_LOADING, Play.state());
		assertEquals(1, GameScreen.savedCharacter);
		assertEquals(0, GameScreen.stage);
		assertEquals(0, GameScreen.round);
	}

	@Test
	public void loadingFillsTheBarSetsTheRoundUpAndShrinksTheDisc() throws Exception {
		Play play = new Play().toModeMenu().press(Play.FIRE).press(Play.FIRE);
		// Each frame widens the bar by 4.
		assertEquals(4, play.width(SpriteRenderer.KIND_RECT, BAR));
		assertEquals(8, play.width(SpriteRenderer.KIND_RECT, BAR));
		play.frames(18);
		assertEquals(GameScreen.STATE_ROUND_INTRO, Play.state());
		assertEquals(4, GameScreen2.sprites.length);
		assertEquals(3, Play.hero().type);
		assertEquals(40, GameScreen2.canvas.mapCells[0]);
		assertEquals(3, play.screen.worldScreen.cards.length);
		// The disc shrinks by 30 a frame.
		assertEquals(300, play.width(SpriteRenderer.KIND_ARC, 0));
		assertEquals(270, play.width(SpriteRenderer.KIND_ARC, 0));
		play.frames(10);
		assertEquals(GameScreen.STATE_DIALOG, Play.state());
	}

	@Test
	public void storyDialogShowsWindowsOfSixteenThenStartsTheStage() throws Exception {
		Play play = new Play().load(0, 0);
		assertEquals(GameScreen.STATE_DIALOG, Play.state());
		play.frames(5);
		// The dialog reveals one character a frame; FIRE shows the whole 16-character window at
		// once, and '5' moves on to the next window.
		assertEquals(5, GameScreen.visibleEnd);
		play.press(Play.FIRE);
		assertEquals(16, GameScreen.visibleEnd);
		assertTrue(play.texts().contains(GameScreen.dialogText.substring(8, 16)));
		play.press('5');
		assertEquals(16, GameScreen.visibleStart);
		int windows = 1;
		while (Play.state() == GameScreen.STATE_DIALOG) {
			play.press(Play.FIRE).press(Play.FIRE);
			windows++;
		}
		// The windows number ceil(length / 16): a 40-character text takes (40 + 15) / 16 = 3.
		assertEquals((GameScreen.dialogText.length() + 15) / 16, windows);
		assertEquals(GameScreen.STATE_WORLD, Play.state());
	}

	@Test
	public void worldStageWalksAttacksFollowsAndExits() throws Exception {
		Play play = new Play().enterRound(0, 0);
		Fighter hero = Play.hero();
		play.hold('6', 20);
		// The hero walks 6 pixels a frame from x 40, and the camera keeps the hero's centre 82
		// pixels from the left edge.
		assertEquals(40 + 20 * 6, hero.posX);
		assertEquals(hero.posX + hero.width / 2 - 82, GameScreen.originX);
		play.hold('2', 3);
		assertEquals(168 - 3 * 6, hero.posY);
		play.screen.keyPressed('5');
		String chain = "";
		for (int i = 0; i < 14; i++) {
			play.frames(1);
			if (chain.indexOf(" " + hero.state) < 0) {
				chain += " " + hero.state;
			}
		}
		play.screen.keyReleased('5');
		// Holding '5' runs the states 7, 0, 16, 17, each counted once in order of first
		// appearance.
		assertEquals(" 7 0 16 17", chain);
		assertTrue(play.draws(101));

		hero.posX = 400;
		hero.posY = 440;
		play.hold('8', 8);
		assertEquals(GameScreen.STATE_WORLD, Play.state());
		// The exit (image 94) stays hidden and closed while the round is not cleared; once
		// cleared, walking up into it finishes the stage.
		assertFalse(play.draws(94));
		Play.clearRound();
		assertTrue(play.draws(94));
		play.hold('8', 8);
		assertEquals(GameScreen.STATE_STAGE_UPDATE, Play.state());

		play.enterRound(0, 0);
		Play.hero().posX = 400;
		Play.hero().posY = 470;
		// From y 470 three steps up do not reach the exit.
		play.hold('8', 3);
		assertEquals(GameScreen.STATE_WORLD, Play.state());
	}

	@Test
	public void pauseShowsAndResumesInWorldAndBattle() throws Exception {
		Play play = new Play().enterRound(0, 0);
		play.press(Play.SOFT_LEFT);
		assertEquals(GameScreen.STATE_PAUSE, Play.state());
		int x = Play.hero().posX;
		// While paused a held key does not move the hero.
		play.screen.keyPressed('6');
		assertTrue(play.texts().contains("Pause"));
		play.screen.keyReleased('6');
		assertEquals(x, Play.hero().posX);
		play.press(Play.SOFT_LEFT);
		assertEquals(GameScreen.STATE_WORLD, Play.state());
		play.hold('6', 60);

		play.enterRound(0, 2).frames(40);
		assertEquals(BattleScreen.STATE_FIGHT, BattleScreen.state);
		play.press(Play.SOFT_LEFT);
		assertEquals(GameScreen.STATE_PAUSE, Play.state());
		assertTrue(play.texts().contains("Pause"));
		for (int i = 0; i < SpriteRenderer.MAX_ENTRIES; i++) {
			if ("Pause".equals(SpriteRenderer.texts[i]) && SpriteRenderer.kinds[i] == SpriteRenderer.KIND_TEXT) {
				// The battle camera can be shifted, so the pause text's x minus originX must still
				// fall inside the screen.
				int screenX = SpriteRenderer.xs[i] - GameScreen.originX;
				assertTrue(screenX > 0 && screenX < GameScreen.SCREEN_WIDTH);
			}
		}
		play.press(Play.SOFT_LEFT);
		assertEquals(GameScreen.STATE_BATTLE, Play.state());
	}

	@Test
	public void stageMenuResumesOrQuitsWithWrapAround() throws Exception {
		Play play = new Play().enterRound(0, 0);
		play.press(Play.SOFT_RIGHT);
		assertEquals(GameScreen.STATE_STAGE_MENU, Play.state());
		// UP from entry 0 wraps to 2, so the stage menu has three entries.
		play.press(Play.UP);
		assertEquals(2, GameScreen.menuIndex);
		play.press(Play.DOWN).press('8');
		assertEquals(1, GameScreen.menuIndex);
		// Entry 0 resumes and entry 2 quits to the mode menu.
		play.press('2').press(Play.FIRE);
		assertEquals(GameScreen.STATE_WORLD, Play.state());
		play.press(Play.SOFT_RIGHT).press('2').press('5');
		assertEquals(GameScreen.STATE_MODE_MENU, Play.state());
	}

	@Test
	public void helpPagesAndClosesToTheScreenThatOpenedIt() throws Exception {
		Play play = new Play().toModeMenu().press('6').press('6').press(Play.FIRE);
		assertEquals(GameScreen.STATE_HELP, Play.state());
		Vector texts = play.texts();
		assertTrue(texts.contains(GameScreen.HELP_LINES[0]));
		assertTrue(texts.contains(">>"));
		assertFalse(texts.contains("<<"));
		play.press('6');
		texts = play.texts();
		assertTrue(texts.contains(GameScreen.HELP_LINES[8]));
		assertTrue(texts.contains("<<") && texts.contains(">>"));
		for (int i = 0; i < 5; i++) {
			play.press(Play.RIGHT);
		}
		texts = play.texts();
		assertTrue(texts.contains(GameScreen.HELP_LINES[GameScreen.HELP_LINES.length - 1]));
		assertFalse(texts.contains(">>"));
		play.press(Play.LEFT);
		// The page number is kept in menuIndex: the last page is 4, one back is 3.
		assertEquals(3, GameScreen.menuIndex);
		play.press(Play.FIRE);
		assertEquals(GameScreen.STATE_MODE_MENU, Play.state());

		// Opened from the stage menu's entry 1, help closes back to that menu.
		play.enterRound(0, 0).press(Play.SOFT_RIGHT).press('8').press('5');
		assertEquals(GameScreen.STATE_HELP, Play.state());
		play.press(Play.SOFT_LEFT);
		assertEquals(GameScreen.STATE_STAGE_MENU, Play.state());
	}

	@Test
	public void creditsShowAndGoBack() throws Exception {
		Play play = new Play().toModeMenu().press('8').press('8').press('8').press('5');
		assertEquals(GameScreen.STATE_CREDITS, Play.state());
		assertTrue(play.texts().contains("support@mail.example"));
		play.press(Play.FIRE);
		// FIRE does nothing on the credits; SOFT_LEFT goes back.
		assertEquals(GameScreen.STATE_CREDITS, Play.state());
		play.press(Play.SOFT_LEFT);
		assertEquals(GameScreen.STATE_MODE_MENU, Play.state());
	}

	@Test
	public void battleIntroBannerClockAndPlayerHits() throws Exception {
		Play play = new Play();
		BattleScreen.random.setSeed(5);
		GameScreen.savedCharacter = 0;
		play.enterRound(0, 2);
		assertEquals(GameScreen.STATE_BATTLE, Play.state());
		assertEquals(3, Play.player().type);
		assertEquals(1, Play.opponent().type);
		// The player enters the battle dashing, and after 15 frames the ready banner (image 58)
		// shows.
		assertEquals(Fighter2.STATE_DASH, Play.player().state);
		Play.opponent().thinkDelay = 1000;
		play.frames(15);
		assertEquals(BattleScreen.STATE_READY, BattleScreen.state);
		assertTrue(play.draws(58));
		play.frames(20);
		assertEquals(BattleScreen.STATE_FIGHT, BattleScreen.state);
		int clock = BattleScreen.roundClock;
		play.frames(10);
		// In the fight the clock counts down one per frame.
		assertEquals(clock - 10, BattleScreen.roundClock);

		int start = Play.player().x;
		play.hold('6', 3);
		assertTrue(Play.player().x > start);
		// Walking right until within 30 pixels puts the opponent in reach of the punch.
		while (Play.opponent().x - Play.player().x > 30) {
			play.hold('6', 1);
		}
		play.hold('5', 6);
		assertTrue(Play.opponent().energy < Play.opponent().maxEnergy);
		assertTrue(Play.player().chargeTime > 0);
	}

	@Test
	public void finishedRoundSavesAndLoadsTheNextOneAndTheLastStageEnds() throws Exception {
		Play play = new Play();
		Play.deleteSave();
		GameScreen.savedCharacter = 1;
		play.enterRound(1, 1);
		Play.clearRound();
		Play.hero().posX = 590;
		Play.hero().posY = 400;
		// Walking right from (590, 400) after the round is cleared leaves through the exit.
		play.hold('6', 3);
		assertEquals(GameScreen.STATE_STAGE_UPDATE, Play.state());
		// The disc grows by 30 a frame.
		assertEquals(30, play.width(SpriteRenderer.KIND_ARC, 0));
		assertEquals(60, play.width(SpriteRenderer.KIND_ARC, 0));
		play.frames(10);
		assertEquals(GameScreen.STATE_LOADING, Play.state());
		assertEquals(2, GameScreen.round);
		// The save holds character 1, stage 1 and the next round, 2.
		assertArrayEquals(new byte[] {1, 2, 1}, Play.savedRecord());

		play.enterRound(2, 2);
		GameScreen.setState(GameScreen.STATE_STAGE_UPDATE);
		play.frames(12);
		// Finishing stage 2, round 2 ends the game, and the ending returns to the mode menu after
		// 25 frames.
		assertEquals(GameScreen.STATE_ENDING, Play.state());
		assertTrue(play.texts().contains("The End"));
		play.frames(25);
		assertEquals(GameScreen.STATE_MODE_MENU, Play.state());
	}

	@Test
	public void continueLoadsTheSavedRoundOrKeepsTheCurrentOne() throws Exception {
		Play play = new Play();
		Play.deleteSave();
		GameScreen.stage = 1;
		GameScreen.round = 1;
		// Entry 1 continues; with no save it keeps the current stage and round.
		play.toModeMenu().press(Play.RIGHT).press(Play.FIRE);
		assertEquals(GameScreen.STATE_LOADING, Play.state());
		assertEquals(1, GameScreen.stage);
		assertEquals(1, GameScreen.round);

		GameScreen.stage = 2;
		GameScreen.round = 2;
		GameScreen.savedCharacter = 1;
		play.screen.saveProgress();
		GameScreen.stage = 0;
		GameScreen.round = 0;
		GameScreen.savedCharacter = 0;
		// A fresh Play restores stage, round and character from the save.
		play = new Play().toModeMenu().press(Play.RIGHT).press(Play.FIRE);
		assertEquals(GameScreen.STATE_LOADING, Play.state());
		assertEquals(2, GameScreen.stage);
		assertEquals(2, GameScreen.round);
		assertEquals(1, GameScreen.savedCharacter);
		play.frames(20);
		assertEquals(2, Play.player().type);
		assertEquals(4, Play.opponent().type);
	}

	@Test
	public void titleAfterDeathRetriesOrReturnsToTheMenu() throws Exception {
		Play play = new Play().enterRound(0, 1);
		// 100 damage kills the hero, which leads to the title screen within 60 frames.
		Play.hero().takeDamage(100, 0, 0);
		for (int i = 0; i < 60 && Play.state() != GameScreen.STATE_TITLE; i++) {
			play.frames(1);
		}
		assertEquals(GameScreen.STATE_TITLE, Play.state());
		play.press(Play.RIGHT);
		assertEquals(1, GameScreen.menuIndex);
		// Entry 0 retries the same round.
		play.press('4').press(Play.FIRE);
		assertEquals(GameScreen.STATE_LOADING, Play.state());
		assertEquals(1, GameScreen.round);

		GameScreen.setState(GameScreen.STATE_TITLE);
		play.press('6').press(Play.SOFT_RIGHT);
		assertEquals(GameScreen.STATE_MODE_MENU, Play.state());
	}

	@Test
	public void hiddenScreenWaitsForAKeyWithHeldKeysDropped() throws Exception {
		Play play = new Play().enterRound(0, 0);
		play.screen.keyPressed('6');
		play.frames(2);
		// Hiding the screen drops the held '6'; after any key resumes, the hero stays still
		// because no key is down.
		MIDletBridge.getMIDletAccess(play.midlet).pauseApp();
		assertEquals(GameScreen.STATE_PAUSED_HIDDEN, Play.state());
		assertEquals(0, GameScreen.keyFlags);
		assertTrue(play.texts().contains("B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c"));
		play.press(Play.FIRE);
		assertEquals(GameScreen.STATE_WORLD, Play.state());
		int x = Play.hero().posX;
		play.frames(3);
		assertEquals(x, Play.hero().posX);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Play play = new Play().toModeMenu().press(Play.LEFT);
		// FIRE on entry 4 ends the game: the frame loop stops and the MIDlet is no longer current.
		play.midlet.running = true;
		play.press(Play.FIRE);
		assertFalse(play.midlet.running);
		assertNotSame(play.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
