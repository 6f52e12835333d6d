/**
 * Maps a byte to its lower-case byte: A to Z become a to z, and CP-1252 capitals 192 to 222 (but
 * 215) and 0x8a, 0x8c, 0x8e and 0x9f their small letters. Every other byte maps to itself.
 */
final class ByteTables {
	static byte[] translationTable = new byte[256];

	static {
		for (int i = 0; i < 256; i++) {
			int lower = i;
			// 215 is the multiplication sign, which has no small letter.
			if ((i >= 'A' && i <= 'Z') || (i >= 192 && i <= 222 && i != 215))
				lower = i + 32;
			else if (i == 0x8a || i == 0x8c || i == 0x8e)
				lower = i + 16;
			else if (i == 0x9f)
				lower = 0xff;
			translationTable[i] = (byte) lower;
		}
	}
}
