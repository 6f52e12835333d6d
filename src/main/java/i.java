/**
 * Unsigned short reader over the definition numbers, and a table DefinitionArchive fills.
 */
final class i {
	static int[] t;

	/**
	 * Reads the big-endian unsigned short at ObjectDefinition.counter in SeedSourceBase.scratch and
	 * moves the counter past it.
	 */
	static final int readUnsignedShort(boolean flag) {
		int value = ByteBuffer.readUnsignedShort(SeedSourceBase.scratch, ObjectDefinition.counter, flag);
		ObjectDefinition.counter += 2;
		return value;
	}
}
