/**
 * Where the next glyph's pixels go in HuffmanCodec.scratchBuffer while a font is built.
 */
final class Util {
	/**
	 * Static, so only one font can be built at a time.
	 */
	static int glyphDataSize;
}
