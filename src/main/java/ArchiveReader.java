import java.io.IOException;

/**
 * Archive entry reader, and a table DefinitionArchive fills with its count.
 */
final class ArchiveReader {
	static int C;
	static int[] w;

	/**
	 * Returns the bytes of the named entry of an archive: a 2-byte entry count, 10-byte entries
	 * (name hash, 3-byte unpacked size, 3-byte packed size), then the payloads in entry order. A
	 * payload whose two sizes differ is bzip2 without its head. Returns null when no entry has the
	 * name.
	 */
	static final byte[] readEntry(int unused, int check, String name, byte[] archive) {
		// An offset of 0 means no entry has the name.
		int offset = ChainedException.hashLookup(name, -36, archive);
		if (offset == 0)
			return null;
		int size = ResourceUtil.hashLookup(-46, archive, name);
		int count = ByteBuffer.readUnsignedShort(archive, 0, true);
		// Payloads start after the count and the entries: with 3 entries, at byte 32.
		int start = 2 + count * 10;
		int packed = 0;
		for (int entry = 0; entry < count && start <= offset; entry++) {
			packed = ((archive[entry * 10 + 9] & 0xff) << 16) + ((archive[entry * 10 + 10] & 0xff) << 8)
					+ (archive[entry * 10 + 11] & 0xff);
			// An empty entry starts where the next one does: the matched entry also has its size.
			int unpacked = ((archive[entry * 10 + 6] & 0xff) << 16) + ((archive[entry * 10 + 7] & 0xff) << 8)
					+ (archive[entry * 10 + 8] & 0xff);
			if (start == offset && unpacked == size)
				break;
			start += packed;
		}
		// Equal sizes mean the payload is stored as is and is copied out.
		if (packed == size) {
			byte[] data = new byte[size];
			System.arraycopy(archive, offset, data, 0, size);
			return data;
		}
		try {
			return Unpacker.decompress(archive, offset, packed, size);
		} catch (IOException e) {
			// The entry name goes into the wrapped exception's message.
			throw FileBuffer.wrapException(e, "ia.a(" + name + ')');
		}
	}
}
