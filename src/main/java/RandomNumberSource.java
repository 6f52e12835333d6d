/**
 * Produces a stream of pseudo-random ints from an int seed, and separately decodes byte ranges
 * into strings. The constructor copies the seed into results, then shuffle mixes it into the
 * 256-word memory and calls generate to fill results with the first batch. next hands out results
 * from index 255 down to 0 and calls generate for a fresh batch when they run out. generate
 * updates memory, mixState, lastResult and pass in place, and no locking guards this shared state.
 * decodeBytes is static and uses no instance state.
 */
final class RandomNumberSource {

	/**
	 * Count of unread entries in results. next decrements it and then reads at the new value, so
	 * 256 means the whole batch is unread.
	 */
	private int	resultIndex;
	private int	pass;
	private int	mixState;
	private int	lastResult;
	private int	results[];
	private int	memory[];

	static int dcount;
	static int lcount;
	static int tcount;
	static int rcount;
	static String prompts[] = {"Enter number of items to remove and press enter"};
	static int randomSeed[];

	// Produces the next batch of 256 results
	private final void generate(int flag) {
		// Does nothing but count the call unless flag is 1. Otherwise it steps pass and adds it to
		// lastResult. For each of the 256 slots it then stirs mixState with a shift chosen by i
		// mod 4, writes a new memory word and writes a new result.
		try {
			lcount++;
			if (flag != 1)
				return;
			lastResult += ++pass;
			for (int i = 0; i < 256; i++) {
				int memoryData = memory[i];
				switch (3 & i) {
				case 0:
					mixState ^= mixState << 13;
					break;
				case 1:
					mixState ^= mixState >>> 6;
					break;
				case 2:
					mixState ^= mixState << 2;
					break;
				case 3:
					mixState ^= mixState >>> 16;
					break;
				}
				// + binds tighter than &, so the index is (128 + i) & 0xff. For i = 200 that is
				// 328 & 255 = 72, the word half the table away.
				mixState += memory[128 + i & 0xff];
				// Java uses only the low five bits of a shift count, so >> 299709090 shifts by 2.
				// Subtracting -lastResult adds it.
				memory[i] = mixState + memory[Bits.and(memoryData, 1020) >> 299709090] - -lastResult;
				// By the same rule these shifts are by 8 and by 2. Each result also becomes
				// lastResult for the next slot.
				results[i] = lastResult = memoryData + memory[Bits.and(memory[i] >> 2016037704, 1020) >> 1625865826];
			}
		} catch (RuntimeException e) {
			// Passes any runtime failure, with a text naming the call and its argument, to
			// FileBuffer.wrapException and throws what it returns.
			throw FileBuffer.wrapException(e, new StringBuffer("v.B(").append(flag).append(')').toString());
		}
	}

	private final void shuffle(byte byte0) {
		try {
			// Only 36 runs the seeding; any other value returns without touching state.
			if (byte0 != 36)
				return;
			rcount++;
			// All eight working words start from the same constant. The four rounds below spread
			// it before any seed is added.
			int i = -1640531527;
			int j = -1640531527;
			int k = -1640531527;
			int l = -1640531527;
			int i1 = -1640531527;
			int j1 = -1640531527;
			int k1 = -1640531527;
			int l1 = -1640531527;
			// scramble the initial state
			for (int i2 = 0; i2 < 4; i2++) {
				i ^= j << 11;
				l += i;
				j += k;
				j ^= k >>> 2;
				i1 += j;
				k += l;
				k ^= l << 8;
				j1 += k;
				l += i1;
				l ^= i1 >>> 16;
				k1 += l;
				i1 += j1;
				i1 ^= j1 << 10;
				l1 += i1;
				j1 += k1;
				j1 ^= k1 >>> 4;
				i += j1;
				k1 += l1;
				k1 ^= l1 << 8;
				j += k1;
				l1 += i;
				l1 ^= i >>> 9;
				k += l1;
				i += j;
			}

			// fold the seed into memory
			for (int j2 = 0; j2 < 256; j2 += 8) {
				// Adds eight seed words per step into the running words, mixes them and stores
				// them into the same eight memory slots.
				i += results[j2];
				j += results[j2 + 1];
				k += results[j2 + 2];
				l += results[j2 + 3];
				i1 += results[j2 + 4];
				j1 += results[j2 + 5];
				k1 += results[j2 + 6];
				l1 += results[j2 + 7];
				i ^= j << 11;
				l += i;
				j += k;
				j ^= k >>> 2;
				i1 += j;
				k += l;
				k ^= l << 8;
				j1 += k;
				l += i1;
				l ^= i1 >>> 16;
				k1 += l;
				i1 += j1;
				i1 ^= j1 << 10;
				l1 += i1;
				j1 += k1;
				j1 ^= k1 >>> 4;
				i += j1;
				k1 += l1;
				k1 ^= l1 << 8;
				j += k1;
				l1 += i;
				l1 ^= i >>> 9;
				k += l1;
				i += j;
				memory[j2] = i;
				memory[j2 + 1] = j;
				memory[j2 + 2] = k;
				memory[j2 + 3] = l;
				memory[j2 + 4] = i1;
				memory[j2 + 5] = j1;
				memory[j2 + 6] = k1;
				memory[j2 + 7] = l1;
			}

			// second pass over memory
			for (int k2 = 0; k2 < 256; k2 += 8) {
				// Repeats the mixing with memory itself as input, so every memory word depends on
				// the whole seed.
				i += memory[k2];
				j += memory[k2 + 1];
				k += memory[k2 + 2];
				l += memory[k2 + 3];
				i1 += memory[k2 + 4];
				j1 += memory[k2 + 5];
				k1 += memory[k2 + 6];
				l1 += memory[k2 + 7];
				i ^= j << 11;
				l += i;
				j += k;
				j ^= k >>> 2;
				i1 += j;
				k += l;
				k ^= l << 8;
				j1 += k;
				l += i1;
				l ^= i1 >>> 16;
				k1 += l;
				i1 += j1;
				i1 ^= j1 << 10;
				l1 += i1;
				j1 += k1;
				j1 ^= k1 >>> 4;
				i += j1;
				k1 += l1;
				k1 ^= l1 << 8;
				j += k1;
				l1 += i;
				l1 ^= i >>> 9;
				k += l1;
				i += j;
				memory[k2] = i;
				memory[k2 + 1] = j;
				memory[k2 + 2] = k;
				memory[k2 + 3] = l;
				memory[k2 + 4] = i1;
				memory[k2 + 5] = j1;
				memory[k2 + 6] = k1;
				memory[k2 + 7] = l1;
			}

			// 36 - 35 = 1, the only flag value that makes generate run.
			generate(byte0 - 35);
			// Marks all 256 fresh results unread, so next starts at index 255.
			resultIndex = 256;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e, new StringBuffer("v.C(").append(byte0).append(')').toString());
		}
	}

	final int next(boolean dummy) {
		try {
			tcount++;
			// generate(0) only counts a call and changes no generator state.
			if (!dummy)
				generate(0);
			// After seeding, 256 becomes 255 and results[255] is returned, and 1 returns
			// results[0]. At 0 the check passes, a new batch is made and results[255] is returned.
			if (resultIndex-- == 0) {
				generate(1);
				resultIndex = 255;
			}
			return results[resultIndex];
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e, new StringBuffer("v.D(").append(dummy).append(')').toString());
		}
	}

	static final String decodeBytes(boolean isPrintable, int length, byte bytes[], int off) {
		try {
			dcount++;
			char chars[] = new char[length];
			int index = 0;
			// Zero bytes are skipped, so the string can be shorter than length. off + length past
			// the array end throws.
			for (int i = 0; i < length; i++) {
				int ch = bytes[off + i] & 0xff;
				if (ch != 0) {
					// bytes 128..159 are mapped through a lookup table
					if (ch >= 128 && ch < 160) {
						// A zero table entry becomes '?'. Bytes outside 128..159 keep their value
						// as the char code.
						char mapped = CharTable.highChars[ch - 128];
						if (mapped == 0)
							mapped = '?';
						ch = mapped;
					}
					chars[index++] = (char) ch;
				}
			}

			// With isPrintable false the bytes are still walked, and then null is returned.
			if (!isPrintable)
				return null;
			else
				return new String(chars, 0, index);
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					new StringBuffer("v.A(").append(isPrintable).append(',').append(length).append(',')
					.append(bytes != null ? "{...}" : "null").append(',').append(off).append(')').toString());
		}
	}

	RandomNumberSource(int seed[]) {
		try {
			// Both tables hold 256 words. A seed longer than 256 throws and a null seed throws,
			// both wrapped below. A shorter seed leaves the rest zero.
			results = new int[256];
			memory = new int[256];
			for (int i = 0; i < seed.length; i++)
				results[i] = seed[i];

			shuffle((byte) 36);
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e, new StringBuffer("v.<init>(").append(seed != null ? "{...}" : "null").append(')').toString());
		}
	}

}
