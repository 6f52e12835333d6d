/**
 * Maps a byte to its lower-case byte: A to Z become a to z, and CP-1252 capitals 192 to 222 (but
 * 215) their small letters. Every other byte maps to itself.
 */
final class ByteTables {
	static byte[] translationTable = new byte[256];

	static {
		for (int i = 0; i < 256; i++) {
			int lower = i;
			if ((i >= 'A' && i <= 'Z') || (i >= 192 && i <= 222 && i != 215))
				lower = i + 32;
			translationTable[i] = (byte) lower;
		}
	}
}
