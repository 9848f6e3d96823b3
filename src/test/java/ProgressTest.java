/*
 * Checks the single save record and the move between stages after the battle that closes a stage's
 * third round.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Saved progress and the way rounds and stages follow each other. */
@RunWith(MidletRunner.class)
public class ProgressTest {

	@Test
	public void savingAgainReplacesTheOneRecordThatLoadingReads() throws Exception {
		Play play = new Play();
		GameScreen.stage = 1;
		GameScreen.round = 2;
		GameScreen.savedCharacter = 1;
		// Saving twice leaves exactly one record, and the fields are reset before loading so that
		// only the record can restore them.
		play.screen.saveProgress();
		play.screen.saveProgress();
		GameScreen.stage = 0;
		GameScreen.round = 0;
		GameScreen.savedCharacter = 0;
		assertTrue(play.screen.loadProgress());
		assertEquals(1, GameScreen.stage);
		assertEquals(2, GameScreen.round);
		assertEquals(1, GameScreen.savedCharacter);
		// The record holds stage, round and character as three bytes, e.g. {1, 2, 1}.
		assertArrayEquals(new byte[] {1, 2, 1}, Play.savedRecord());
	}

	@Test
	public void aWonBattleLeadsToTheNextStageAndALostOneToTheTitle() throws Exception {
		Play play = new Play();
		// Deleting any earlier save means the record checked below was written by this test.
		Play.deleteSave();
		GameScreen.savedCharacter = 0;
		play.enterRound(0, 2);
		GameScreen.setState(GameScreen.STATE_STAGE_UPDATE);
		play.frames(12);
		assertEquals(GameScreen.STATE_LOADING, Play.state());
		assertEquals(1, GameScreen.stage);
		assertEquals(0, GameScreen.round);
		assertArrayEquals(new byte[] {1, 0, 0}, Play.savedRecord());

		play.enterRound(1, 2);
		// With the player's energy at zero the battle counts as lost, so play returns to the title
		// and the earlier save stays {1, 0, 0}.
		Play.player().energy = 0;
		GameScreen.setState(GameScreen.STATE_STAGE_UPDATE);
		play.frames(12);
		assertEquals(GameScreen.STATE_TITLE, Play.state());
		assertArrayEquals(new byte[] {1, 0, 0}, Play.savedRecord());
	}
}
