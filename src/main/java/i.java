/**
 * Unsigned short reader over the definition numbers, and a table DefinitionArchive fills.
 */
final class i {
	static int[] t;

	/**
	 * Reads the big-endian unsigned short at ObjectDefinition.integerPosition in
	 * SeedSourceBase.integerData and moves the position past it.
	 */
	static final int readUnsignedShort(boolean flag) {
		int value = ByteBuffer.readUnsignedShort(SeedSourceBase.integerData, ObjectDefinition.integerPosition, flag);
		// The position moves by the two bytes just read, so the next read starts after them.
		ObjectDefinition.integerPosition += 2;
		return value;
	}
}
