/**
 * Definition tables that DefinitionArchive fills.
 */
final class da {
	/**
	 * Null until assigned, like any static array field that is never initialised.
	 */
	static int[] a;
	static int[] f;
	static int[] b;
	static int[] c;
}
