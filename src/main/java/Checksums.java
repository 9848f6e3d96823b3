/** The integrity table under the names that Fighter2 and GameScreen read. */
public final class Checksums {

	static final int[] values = IntegrityTable.keys;
	static final int[] checksums = IntegrityTable.keys;
}
