/**
 * Shared byte buffers: one 520-byte sector for DataCache, and the pool of 5000-byte buffers that
 * ResourceUtil.allocateBuffer hands out.
 */
final class ByteBuffer {
	/**
	 * Every caller shares this one sector buffer, so its contents last only until the next use.
	 */
	static byte[] sharedBuffer = new byte[520];
	static byte[][] largeBuffers = new byte[250][];

	/**
	 * Reads the big-endian unsigned short at offset: bytes 01 02 give 258.
	 */
	static final int readUnsignedShort(byte[] data, int offset, boolean flag) {
		// The flag is ignored. There is no bounds check, so offset + 1 must be inside data.
		return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
	}
}
