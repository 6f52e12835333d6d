/**
 * Definition tables that DefinitionArchive fills, and their count.
 */
final class j {
	/**
	 * Zero until assigned, like any static int field that is never initialised.
	 */
	static int k;
	static int[] c;
	static int[] h;
}
