/*
 * Checks the texture span fillers, the colour-table run fillers and blend, array helpers and CRC
 * against hand-computed pixels; destinations are padded with -7 so that writes outside a span
 * show.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class SpanRasterTest {
	/** Four 128 by 128 texture blocks; texel i holds i + 1, except the zeros of block 0's row 5. */
	private static int[] texels() {
		// As each texel is its own index plus one, a written pixel names the texel it came from.
		int[] texels = new int[65536];
		for (int index = 0; index < texels.length; index++)
			texels[index] = index + 1;
		for (int column = 0; column < 128; column += 2)
			texels[5 * 128 + column] = 0;
		return texels;
	}

	// A span along row `row`, one texel a pixel: u numerator step 16 * depth each 16 pixels.
	private static int[] span(boolean scanline, int row, int uNum, int shade, int length) {
		// Pixels start at index 2; with depth 4, a v numerator of row * 4 samples that row.
		int[] dest = new int[length + 4];
		Arrays.fill(dest, -7);
		int depth = 4;
		if (scanline)
			SoftwareRenderer.drawTexturedScanline(0, 0, 2, uNum, dest, shade, 64, depth, 0, texels(), (byte) -89,
					length, 0, 0, row * depth);
		else
			TextureUtil.drawTexturedSpan(length, 64, shade, uNum, dest, 0, 0, 0, row * depth, 0, depth, texels(), true,
					0, 0, 2);
		return dest;
	}

	@Test
	void texturedSpansWriteTheirTexels() {
		for (boolean scanline : new boolean[] { true, false }) {
			// 37 is not a multiple of 16, so a partial tail is drawn too.
			int[] dest = span(scanline, 3, 0, 0, 37);
			assertEquals(-7, dest[1]);
			for (int pixel = 0; pixel < 37; pixel++)
				assertEquals(3 * 128 + pixel + 1, dest[2 + pixel]);
			assertEquals(-7, dest[39]);
			// shade >> 23 shifts each texel, shade bits 21-22 pick the texture block
			dest = span(scanline, 3, 0, 1 << 23 | 0x400000, 20);
			for (int pixel = 0; pixel < 20; pixel++)
				assertEquals(32768 + 3 * 128 + pixel + 1 >>> 1, dest[2 + pixel]);
			// u below 0 is clamped to column 0
			dest = span(scanline, 3, -100 * 4, 0, 8);
			for (int pixel = 0; pixel < 8; pixel++)
				assertEquals(3 * 128 + 1, dest[2 + pixel]);
			assertEquals(-7, span(scanline, 3, 0, 0, 0)[2]);
		}
		// the span skips zero texels, the scanline writes them
		int[] span = span(false, 5, 0, 0, 6);
		int[] scanline = span(true, 5, 0, 0, 6);
		assertArrayEquals(new int[] { -7, 5 * 128 + 2, -7, 5 * 128 + 4, -7, 5 * 128 + 6 }, Arrays.copyOfRange(span, 2, 8));
		assertArrayEquals(new int[] { 0, 5 * 128 + 2, 0, 5 * 128 + 4, 0, 5 * 128 + 6 }, Arrays.copyOfRange(scanline, 2, 8));
	}

	@Test
	void colourRunsAndBlendsStepThroughTheirTable() {
		int[] table = new int[256];
		for (int index = 0; index < 256; index++)
			table[index] = index * 0x010101;
		// each colour covers four pixels: 16-pixel blocks, then the rest
		int[] target = new int[24];
		// The count is passed negated, -21 for 21 pixels from index 1; a step of 64 moves one
		// entry every 4 pixels, 64 * 4 = 256.
		GameFrame.drawScanline(table, -21, 0, 64, target, 357543080, 0, 1);
		for (int pixel = 0; pixel < 21; pixel++)
			assertEquals(table[pixel / 4], target[1 + pixel]);
		assertEquals(0, target[22]);
		// each sample written twice
		int[] output = new int[22];
		// Step 128 moves one entry every 2 pixels, 128 * 2 = 256, across 19 outputs.
		MenuModel.expandSamples(1, table, 0, output, -19, 0, (byte) 100, 128);
		for (int index = 0; index < 19; index++)
			assertEquals(table[index / 2], output[1 + index]);
		assertEquals(0, output[20]);
		// half of the element after each one, plus the colour
		int[] dst = new int[22];
		for (int index = 0; index < dst.length; index++)
			dst[index] = 0x20406080 + index * 0x030303;
		int[] before = dst.clone();
		// Each pixel's next neighbour still has its old value when read; the 0x7f7f7f mask stops a
		// halved channel taking a bit from the channel above.
		BlockMixer.mixBlock(-20, 64, table, 1, true, 0, 0, dst);
		for (int index = 1; index <= 20; index++)
			assertEquals(table[(index - 1) / 4] + (before[index + 1] >> 1 & 0x7f7f7f), dst[index]);
		assertEquals(before[0], dst[0]);
		assertEquals(before[21], dst[21]);
	}

	@Test
	void arrayHelpersAndCrc() {
		int[] ints = new int[30];
		Arrays.fill(ints, 9);
		// Zeros 20 ints from index 3, leaving the 9s around them.
		ArrayUtil.clearInts(ints, 3, 20);
		for (int index = 0; index < 30; index++)
			assertEquals(index >= 3 && index < 23 ? 0 : 9, ints[index]);

		byte[] bytes = new byte[40];
		for (int index = 0; index < 40; index++)
			bytes[index] = (byte) index;
		byte[] expected = bytes.clone();
		// System.arraycopy copies overlaps as if through a temporary array; copyBytes must match
		// it moving up, 2 to 7, and down, 9 to 4.
		System.arraycopy(expected, 2, expected, 7, 19);
		ArrayUtil.copyBytes(bytes, 2, bytes, 7, 19);
		assertArrayEquals(expected, bytes);
		System.arraycopy(expected, 9, expected, 4, 21);
		ArrayUtil.copyBytes(bytes, 9, bytes, 4, 21);
		assertArrayEquals(expected, bytes);
		byte[] other = new byte[12];
		ArrayUtil.copyBytes(bytes, 0, other, 1, 10);
		assertArrayEquals(Arrays.copyOfRange(bytes, 0, 10), Arrays.copyOfRange(other, 1, 11));

		byte[] data = new byte[1000];
		new Random(5).nextBytes(data);
		CRC32 crc = new CRC32();
		crc.update(data, 100, 800);
		// Bytes 100 to 899 match CRC32 over those 800; an end equal to the start gives the CRC of
		// nothing, 0.
		assertEquals((int) crc.getValue(), TextureUtil.computeCrc(data, 900, 255, 100));
		assertEquals(0, TextureUtil.computeCrc(data, 100, 255, 100));
	}
}
