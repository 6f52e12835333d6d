/**
 * Number parser for definition text, and tables DefinitionArchive fills.
 */
final class l {
	static int[] lb;
	static int[] q;
	static String[] pb;

	/**
	 * Turns a number written as decimal text into an int.
	 */
	static final int parseInt(int check, String text) {
		// A leading minus sign is accepted, as the -7 in the tests shows; other text throws
		// NumberFormatException.
		return Integer.parseInt(text);
	}
}
