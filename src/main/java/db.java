/**
 * Unsigned byte reader over the definition numbers, and tables DefinitionArchive fills.
 */
final class db {
	static String[] E;
	static int[] R;
	static int ic;

	/**
	 * Reads the byte at ObjectDefinition.integerPosition in SeedSourceBase.integerData as 0 to 255
	 * and moves the position past it.
	 */
	static final int readUnsignedByte(int check) {
		// The mask turns a signed byte such as -1 into 255, and the post-increment moves past
		// exactly one byte.
		return SeedSourceBase.integerData[ObjectDefinition.integerPosition++] & 0xff;
	}
}
