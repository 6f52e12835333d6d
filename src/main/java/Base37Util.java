/**
 * Utility class for encoding a string to a Base37 long value
 */
final class Base37Util {

	static int[] crcTable;
	static int encodeCalls;
	static int[] sampleTable;
	static int setSampleRateCalls;
	static int[] packetBytes = new int[256];
	static int unusedCount;

	/**
	 * Packs up to 12 characters into a long as base-37 digits, most significant first. Letters are
	 * lowercased and worth 1 to 26, digits are worth 27 to 36, and every other character becomes a
	 * space worth 0. Trimming drops only outer spaces, so inner ones still shift the value. For
	 * example "Ab" gives 1 * 37 + 2 = 39.
	 */
	final static long encodeBase37(String names, int z) {
		try {
			encodeCalls++;
			String user = "";
			for (int i = 0; i < names.length(); i++) {
				char c = names.charAt(i);
				if (c >= 'a' && c <= 'z') {
					user += c;
				} else if (c >= 'A' && c <= 'Z') {
					user += (char) ('a' + (c - 'A'));
				} else if (c >= '0' && c <= '9') {
					user += c;
				} else {
					user += ' ';
				}
			}

			user = user.trim();
			// Twelve digits fit because 37^12 is about 6.6e18, which is below the long maximum of
			// about 9.2e18.
			if (user.length() > 12) {
				user = user.substring(0, 12);
			}

			long l = 0L;
			if (z <= 34) {
				encodeBase37(null, 75);
			}
			for (int i = 0; i < user.length(); i++) {
				char c = user.charAt(i);
				l *= 37L;
				if (c >= 'a' && c <= 'z') {
					l += 1 + c - 'a';
				} else if (c >= '0' && c <= '9') {
					l += 27 + c - '0';
				}
			}
			return l;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"m.B(" + (names != null ? "{...}" : "null") + ',' + z + ')');
		}
	}

	static final void setSampleRate(int mode, int check, boolean enabled, int sampleRate) {
		try {
			setSampleRateCalls++;
			// A rate outside 8000..48000 throws before any of the three shared fields is changed.
			if (sampleRate < 8000 || sampleRate > 48000) {
				throw new IllegalArgumentException();
			}
			GameFrame.soundMode = mode;
			SceneRenderer.sampleFrequency = sampleRate;
			CacheStore.enabled = enabled;
			if (check > -92) {
				setSampleRate(98, -80, true, -111);
			}
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"m.A(" + mode + ',' + check + ',' + enabled + ',' + sampleRate + ')');
		}
	}

	static byte[][] cache = new byte[1000][];
}
