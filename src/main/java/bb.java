/**
 * Definition tables that DefinitionArchive fills.
 */
final class bb {
	static int[] a;
	static String[] g;
}
