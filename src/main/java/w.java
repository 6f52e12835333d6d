/**
 * Definition tables that DefinitionArchive fills, and their count.
 */
final class w {
	static int e;
	static String[] d;
	static int[] g;
}
