/**
 * Definition tables that DefinitionArchive fills.
 */
final class hb {
	/**
	 * Null until assigned, like any static array field that is never initialised.
	 */
	static String[] c;
	static int[] d;
}
