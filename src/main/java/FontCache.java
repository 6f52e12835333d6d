/**
 * Built fonts by index: 95 nine-byte glyph heads, then the glyph pixels.
 */
final class FontCache {
	/**
	 * Fifty slots, so font indexes run from 0 to 49. The client builds 0 to 7.
	 */
	static byte[][] fontData = new byte[50][];
}
