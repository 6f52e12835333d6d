/**
 * Base node for doubly linked lists through prev and next, with shared helpers: bitMasks[n] has
 * the low n bits set (bitMasks[3] is 7, bitMasks[32] is -1), and sleepMillis sleeps through
 * SocketPump.
 */
class SeedSourceBase {
	SeedSourceBase prev;
	static int[] bitMasks = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023,
			2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143, 524287,
			1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863,
			134217727, 268435455, 536870911, 1073741823, 2147483647, -1 };
	static int callCount;
	static byte[] integerData;
	static int amountCount;
	SeedSourceBase next;
	static String[] cache = new String[100];
	static String[] prompts = { "Please enter the number of items to withdraw",
			"and press enter" };

	final void unlink(byte b) {
		try {
			callCount++;
			// A node with no prev is left alone. Otherwise its neighbours are spliced together,
			// and the node's own links are cleared only when b is -9 or less.
			if (prev == null)
				return;
			prev.next = next;
			next.prev = prev;
			if (b > -9)
				return;
			next = null;
			prev = null;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					new StringBuffer("ta.V(").append(b).append(')').toString());
		}
	}

	static final void sleepMillis(long millis, int check) {
		try {
			if (check != 1)
				prompts = null;
			amountCount++;
			if (millis <= 0L)
				return;
			// Zero or negative returns at once; a multiple of 10 is slept in two calls, for
			// example 20 as 19 then 1.
			if (millis % 10L != 0L) {
				SocketPump.sleep(true, millis);
				return;
			}
			SocketPump.sleep(true, millis - 1L);
			SocketPump.sleep(true, 1L);
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(
					runtimeexception,
					new StringBuffer("ta.W(").append(millis).append(',').append(check)
							.append(')').toString());
		}
	}

	public SeedSourceBase() {
	}
}
