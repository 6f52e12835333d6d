/*
 * Checks the client's text handling against fixed expectations. A Huffman codec built from
 * per-byte code lengths encodes chat messages that FileBuffer.readString must read back, and
 * round-trips a buffer through decodeHuffman. The CP-1252 encoders and decoders are compared with
 * the JDK's windows-1252 charset. Base-37 names, dotted addresses, a NUL-terminated string table
 * read through static cursor fields, and byte lowercasing are also checked.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

class TextCodecTest {
	private static final Charset CP1252 = Charset.forName("windows-1252");

	/** A prefix code of lengths 3 to 10: space, 'e', then the letters, then every other byte. */
	private static HuffmanCodec codec() {
		byte[] lengths = new byte[256];
		for (int symbol = 0; symbol < 256; symbol++)
			lengths[symbol] = (byte) (Character.isLetter(symbol) && symbol < 128 ? 7 : 10);
		lengths[' '] = 3;
		lengths['e'] = 4;
		// Length 0 gives byte 0 no codeword, so encoding it throws, as the round-trip test
		// expects.
		lengths[0] = 0;
		return new HuffmanCodec(lengths);
	}

	private static byte[] chat(HuffmanCodec codec, String text) {
		byte[] symbols = ErrorReporter.encodeCp1252(text, false);
		// At most 10 bits per symbol, so two bytes per symbol plus the header always fit.
		byte[] coded = new byte[symbols.length * 2 + 8];
		int pos = 0;
		// Lengths of 128 or more take two bytes with the top bit set: 240 symbols give (240 +
		// 32768) >> 8 = 0x80, then (byte) 240.
		if (symbols.length >= 128) {
			coded[pos++] = (byte) (symbols.length + 32768 >> 8);
		}
		coded[pos++] = (byte) symbols.length;
		// Returns the number of bytes written, so the message is trimmed to the header plus that
		// size.
		int size = codec.writeCodewords(true, symbols, coded, pos, symbols.length, 0);
		byte[] message = new byte[pos + size];
		System.arraycopy(coded, 0, message, 0, message.length);
		return message;
	}

	@Test
	void chatTextReadThroughTheCodec() {
		HuffmanCodec codec = codec();
		ChainedException.setChatCodec(codec, 255);
		// The second text is 240 characters, which takes the two-byte length form.
		String[] texts = { "Hello there, see the tree \u20ac5 \u00e9t\u00e9", "A long line ".repeat(20) };
		for (String text : texts) {
			Buffer buffer = new Buffer(chat(codec, text));
			assertEquals(text, FileBuffer.readString(11659, buffer));
			// readString must consume exactly the message and no trailing byte.
			assertEquals(buffer.buffer.length, buffer.pos);
		}
	}

	@Test
	void huffmanRoundTripOverEveryCodeLength() throws Exception {
		HuffmanCodec codec = codec();
		byte[] data = new byte[600];
		for (int index = 0; index < data.length; index++)
			data[index] = (byte) (1 + index * 37 % 255);
		byte[] coded = new byte[data.length * 2];
		int size = codec.writeCodewords(true, data, coded, 3, data.length - 10, 10);
		byte[] back = new byte[data.length];
		assertEquals(size, codec.decodeHuffman(back, 3, 5, (byte) 7, coded, data.length - 10));
		for (int index = 10; index < data.length; index++)
			assertEquals(data[index], back[index - 5]);
		ChainedException e = assertThrows(ChainedException.class,
				() -> codec.writeCodewords(true, new byte[] { 'a', 0 }, coded, 0, 2, 0));
		assertTrue(ChainedException.buildTrace(e, (byte) 111).contains("No codeword for data value 0"));
	}

	@Test
	void cp1252BothWaysMatchesTheCodePage() {
		StringBuilder all = new StringBuilder();
		// This range covers Latin-1 and every non-ASCII character that windows-1252 maps, up to
		// U+2122. The JDK writes '?' for the rest.
		for (char ch = 1; ch < 0x2200; ch++)
			all.append(ch);
		String text = all.toString();
		byte[] expected = text.getBytes(CP1252);
		assertArrayEquals(expected, ErrorReporter.encodeCp1252(text, false));
		byte[] written = new byte[text.length() + 4];
		assertEquals(text.length(), HuffmanCodec.writeCp1252(written, 0, 4, text.length(), 0, text));
		for (int index = 0; index < text.length(); index++)
			assertEquals(expected[index], written[index + 4]);
		// The encoder turns NUL into '?', which is why the range above starts at 1.
		assertArrayEquals(new byte[] { 63 }, ErrorReporter.encodeCp1252("\0", false));

		byte[] bytes = new byte[256];
		for (int index = 0; index < 256; index++)
			bytes[index] = (byte) index;
		String decoded = RandomNumberSource.decodeBytes(true, 255, bytes, 1);
		// Bytes that windows-1252 leaves undefined decode to U+FFFD in the JDK but to '?' here.
		assertEquals(new String(bytes, 1, 255, CP1252).replace('\ufffd', '?'), decoded);
		// A zero byte is skipped, not decoded.
		assertEquals("ab", RandomNumberSource.decodeBytes(true, 3, new byte[] { 'a', 0, 'b' }, 0));
	}

	@Test
	void namesAddressesAndStringsTable() {
		// a = 1 and b = 2, so "ab" is 1 * 37 + 2 = 39.
		assertEquals(39, Base37Util.encodeBase37("ab", 35));
		// The expected value treats both cases as 1 to 26, an inner underscore as 0 and '9' as 36.
		// Leading underscores and the trailing space add nothing.
		long name = (((1L * 37 + 2) * 37 + 0) * 37 + 3) * 37 + 36;
		assertEquals(name, Base37Util.encodeBase37("__Ab_c9 ", 35));
		// Only the first 12 characters count.
		assertEquals(Base37Util.encodeBase37("abcdefghijkl", 35), Base37Util.encodeBase37("ABCDEFGHIJKLMNOP", 35));

		assertEquals("192.168.1.100", HuffmanCodec.formatIpAddress((byte) 15, 0xC0A80164));
		assertEquals("127.0.0.1", HuffmanCodec.formatIpAddress((byte) 15, 0x7F000001));

		ReadBuffer.stringData = new byte[] { 'x', 'a', 'b', 0, 0, 'c', 0 };
		PacketStream.stringPosition = 1;
		// Reading starts after 'x' and stops at the first NUL, moving the position past it. The
		// next NUL then gives "".
		assertEquals("ab", SocketPump.readCString(53));
		assertEquals("", SocketPump.readCString(53));
		assertEquals("c", SocketPump.readCString(53));
		assertEquals(7, PacketStream.stringPosition);
		// The table is static, so it is cleared for later tests.
		ReadBuffer.stringData = null;

		byte[] mixed = "xAZaz09@[\u00c0\u00de\u00d7\u00df\u00ff\u0160\u0152\u017d\u0178".getBytes(CP1252);
		byte[] lower = PacketStream.toLowerCaseByte(0, mixed.length - 1, 1, mixed);
		// The result is one byte shorter than the input. Uppercase letters, including Š Œ Ž Ÿ, are
		// lowered, while × and ß stay.
		assertArrayEquals("azaz09@[\u00e0\u00fe\u00d7\u00df\u00ff\u0161\u0153\u017e\u00ff".getBytes(CP1252), lower);
	}
}
