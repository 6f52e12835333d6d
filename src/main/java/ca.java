/**
 * Definition tables that DefinitionArchive fills.
 */
final class ca {
	static int[] b;
	static String[] e;
	static String[] a;
}
