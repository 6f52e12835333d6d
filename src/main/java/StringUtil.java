/**
 * Text helpers: replacing substrings, and reading chat text coded with the codec in
 * Globals.chatCodec.
 */
final class StringUtil {
	/** Returns text with every find replaced by with. */
	static final String replace(String text, byte check, String with, String find) {
		// Replaces literal text, not a regular expression.
		return text.replace(find, with);
	}

	/**
	 * Reads a smart length, then decodes that many symbols, at most max, with the codec in
	 * Globals.chatCodec, and returns them as CP-1252 text.
	 */
	static final String readString(Buffer buffer, int max, int check) {
		int length = buffer.readSmart(-32768);
		// The clamp keeps a large length from reading past max symbols.
		if (length > max)
			length = max;
		byte[] text = new byte[length];
		// pos moves on by the returned count.
		buffer.pos += Globals.chatCodec.decodeHuffman(text, buffer.pos, 0, (byte) 7, buffer.buffer, length);
		return RandomNumberSource.decodeBytes(true, length, text, 0);
	}
}
