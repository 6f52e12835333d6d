/**
 * Unsigned byte reader over the definition numbers, and tables DefinitionArchive fills.
 */
final class db {
	static String[] E;
	static int[] R;
	static int ic;

	/**
	 * Reads the byte at ObjectDefinition.counter in SeedSourceBase.scratch as 0 to 255 and moves the
	 * counter past it.
	 */
	static final int readUnsignedByte(int check) {
		return SeedSourceBase.scratch[ObjectDefinition.counter++] & 0xff;
	}
}
