/**
 * Definition tables that DefinitionArchive fills, and their count.
 */
final class w {
	/**
	 * Zero until assigned, like any static int field that is never initialised.
	 */
	static int npcCount;
	static String[] d;
	static int[] g;
}
