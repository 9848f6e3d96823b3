/**
 * The table that the guarded methods check their class's keys against. Entries 0..7 belong to
 * Fighter2, 8..13 to Fighter, 14..17 to BattleScreen and 18, 19 to GameScreen; each holds the
 * value of its reader's key.
 */
public final class IntegrityTable {

	static final int[] keys = {
		54103, 49248, 49360, 12479, 605, 27543, 605, 24102,
		10929, 60429, 11803, 26505, 45651, 18615,
		10929, 45010, 20006, 47330,
		35404, 41503
	};
}
