/**
 * Int reader over the definition numbers, and tables DefinitionArchive fills.
 */
final class wa {
	static int[] itemMembers;
	static int[] Rb;

	/**
	 * Reads the big-endian int at ObjectDefinition.integerPosition in SeedSourceBase.integerData
	 * and moves the position past it.
	 */
	static final int readInt(int check) {
		// The high half comes first: 0x0001 then 0x0002 gives 0x00010002. A high half of 0x8000 or
		// more gives a negative int.
		return (i.readUnsignedShort(true) << 16) + i.readUnsignedShort(true);
	}
}
