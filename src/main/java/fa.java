/**
 * Definition tables that DefinitionArchive fills.
 */
final class fa {
	/**
	 * Null until assigned, like any static array field that is never initialised.
	 */
	static int[] h;
}
