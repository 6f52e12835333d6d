/**
 * Definition tables that DefinitionArchive fills: the counted section's names and its count.
 */
final class ba {
	static String[] T;
	static int R;
}
