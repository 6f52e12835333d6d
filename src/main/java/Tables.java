/**
 * Builds fixed lookup tables at class load. sinTable holds sine then cosine, scaled by 32768, over
 * 256 steps of one full turn, and fineSinTable does the same over 1024 steps. encodingChars and
 * reverseLookup map between 64 symbol values and byte codes.
 */
final class Tables {
	static int[] sinTable;
	private static byte[] encodingChars;
	static int[] fineSinTable;
	static int[] buffer;
	static int[] reverseLookup;
	static AppletInfo appletInfo;
	static int[] spare;
	static String[] strings;

	static {
		sinTable = new int[512];
		fineSinTable = new int[2048];
		encodingChars = new byte[64];
		reverseLookup = new int[256];
		for (int i = 0; ~i > -257; i++) {
			sinTable[i] = (int) (32768.0 * Math.sin(i * 0.02454369));
			sinTable[i + 256] = (int) (32768.0 * Math.cos(i * 0.02454369));
		}
		for (int i = 0; i < 1024; i++) {
			fineSinTable[i] = (int) (Math.sin(i * 0.00613592315) * 32768.0);
			fineSinTable[1024 + i] = (int) (Math.cos(0.00613592315 * i) * 32768.0);
		}
		// Values 0-9 are '0'-'9', 10-35 'A'-'Z', 36-61 'a'-'z', 62 byte 163 (stored as -93) and 63
		// '$'; reverseLookup inverts this, for example reverseLookup['a'] is 36.
		for (int i = 0; i < 10; i++)
			encodingChars[i] = (byte) (i + 48);
		for (int i = 0; ~i > -27; i++)
			encodingChars[10 + i] = (byte) (65 + i);
		for (int i = 0; ~i > -27; i++)
			encodingChars[i - -36] = (byte) (97 + i);
		encodingChars[63] = (byte) 36;
		encodingChars[62] = (byte) -93;
		for (int i = 0; ~i > -11; i++)
			reverseLookup[48 - -i] = i;
		for (int i = 0; ~i > -27; i++)
			reverseLookup[i + 65] = 10 + i;
		for (int i = 0; ~i > -27; i++)
			reverseLookup[97 + i] = 36 + i;
		reverseLookup[36] = 63;
		reverseLookup[163] = 62;
		strings = new String[100];
	}
}
