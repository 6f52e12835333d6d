/**
 * Zeroes and copies array ranges with loops unrolled to eight elements per pass, then finishes the
 * remainder in a tail loop.
 */
final class ArrayUtil {
	static final void clearInts(int[] array, int i, int count) {
		// count becomes the end index minus 7, so the unrolled body runs only while at least eight
		// elements remain; for i=0 and count=10 the limit is 3, so one pass clears 0..7 and the
		// tail loop clears 8 and 9.
		for (count += i - 7; i < count;) {
			array[i++] = 0;
			array[i++] = 0;
			array[i++] = 0;
			array[i++] = 0;
			array[i++] = 0;
			array[i++] = 0;
			array[i++] = 0;
			array[i++] = 0;
		}
		for (count += 7; i < count; i++)
			array[i] = 0;
	}

	static final void copyBytes(byte[] src, int srcOffset, byte[] dest, int destOffset,
			int length) {
		if (src == dest) {
			if (srcOffset == destOffset)
				return;
			// overlapping ranges with the destination ahead: copy backwards
			if (destOffset > srcOffset && destOffset < srcOffset + length) {
				length--;
				int srcPos = srcOffset + length;
				int destPos = destOffset + length;
				int end = srcPos - length;
				end += 7;
				while (srcPos >= end) {
					dest[destPos--] = src[srcPos--];
					dest[destPos--] = src[srcPos--];
					dest[destPos--] = src[srcPos--];
					dest[destPos--] = src[srcPos--];
					dest[destPos--] = src[srcPos--];
					dest[destPos--] = src[srcPos--];
					dest[destPos--] = src[srcPos--];
					dest[destPos--] = src[srcPos--];
				}
				end -= 7;
				while (srcPos >= end)
					dest[destPos--] = src[srcPos--];
				return;
			}
		}
		// A forward copy serves distinct arrays, disjoint ranges and overlaps where dest starts
		// before src, because in each of these every byte is read before anything overwrites it.
		int end = length + srcOffset;
		end -= 7;
		while (srcOffset < end) {
			dest[destOffset++] = src[srcOffset++];
			dest[destOffset++] = src[srcOffset++];
			dest[destOffset++] = src[srcOffset++];
			dest[destOffset++] = src[srcOffset++];
			dest[destOffset++] = src[srcOffset++];
			dest[destOffset++] = src[srcOffset++];
			dest[destOffset++] = src[srcOffset++];
			dest[destOffset++] = src[srcOffset++];
		}
		end += 7;
		while (srcOffset < end)
			dest[destOffset++] = src[srcOffset++];
	}
}
