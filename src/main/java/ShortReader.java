final class ShortReader {
	/**
	 * Reads the big-endian signed short at offset: bytes FF FE give -2.
	 */
	static final int getSignedShort(byte[] data, int check, int offset) {
		int value = ByteBuffer.readUnsignedShort(data, offset, true);
		// Values above 32767 wrap: 65535 becomes -1.
		if (value > 32767)
			value -= 65536;
		return value;
	}
}
