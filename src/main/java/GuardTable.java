/** The integrity table under the name that BattleScreen reads. */
public final class GuardTable {

	static final int[] values = IntegrityTable.keys;
}
