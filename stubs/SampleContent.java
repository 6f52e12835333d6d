import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Stand-in content: the sample config archive that the content server stand-in serves as content
 * file 0. Its string.dat and integer.dat hold two entries in every section that
 * DefinitionArchive.loadDefinitions reads, in its read order; the second object is a members
 * object. string.dat is stored packed with bzip2, integer.dat stored as it is.
 */
final class SampleContent {
	private final ByteArrayOutputStream strings = new ByteArrayOutputStream();
	private final ByteArrayOutputStream numbers = new ByteArrayOutputStream();

	private void text(String value) {
		for (int index = 0; index < value.length(); index++)
			strings.write(value.charAt(index));
		strings.write(0);
	}

	private void texts(String prefix, int count) {
		for (int index = 0; index < count; index++)
			text(prefix + " " + index);
	}

	private void number(int value, int bytes) {
		for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
			numbers.write(value >> shift);
	}

	/** Writes count values first, first + step, ... each in bytes bytes. */
	private void numbers(int first, int step, int count, int bytes) {
		for (int index = 0; index < count; index++)
			number(first + index * step, bytes);
	}

	/** Builds string.dat and integer.dat of the sample definitions. */
	private SampleContent() {
		// objects: names, descriptions, commands, then sprite, price and the other fields; the
		// second is a members object
		number(2, 2);
		texts("Object", 2);
		texts("Examine", 2);
		texts("Use", 2);
		numbers(3, 4, 2, 2);
		numbers(100, 50, 2, 4);
		numbers(1, 1, 2, 1);
		numbers(2, 1, 2, 1);
		numbers(10, 1, 2, 2);
		numbers(1000, 1, 2, 4);
		numbers(0, 0, 2, 1);
		numbers(0, 1, 2, 1);
		// npcs
		number(2, 2);
		texts("Npc", 2);
		texts("Npc examine", 2);
		for (int field = 0; field < 5; field++)
			numbers(field, 1, 2, 1);
		for (int npc = 0; npc < 2; npc++)
			for (int layer = 0; layer < 12; layer++)
				number(layer < 3 + npc ? 20 + layer : 255, 1);
		for (int field = 0; field < 4; field++)
			numbers(100 * field, 7, 2, 4);
		numbers(64, 1, 2, 2);
		numbers(128, 1, 2, 2);
		for (int field = 0; field < 3; field++)
			numbers(field, 2, 2, 1);
		texts("Talk-to", 2);
		// textures
		number(2, 2);
		texts("texture", 2);
		texts("subtexture", 2);
		// animations
		number(2, 2);
		texts("animation", 2);
		numbers(0xff0000, 1, 2, 4);
		for (int field = 0; field < 4; field++)
			numbers(field, 1, 2, 1);
		// scenery: four texts, a number written as text, then four bytes
		number(2, 2);
		texts("Tree", 2);
		texts("A tree", 2);
		texts("Chop", 2);
		texts("Examine", 2);
		text("12");
		text("-7");
		for (int field = 0; field < 4; field++)
			numbers(1, field, 2, 1);
		// walls
		number(2, 2);
		texts("Wall", 2);
		texts("A wall", 2);
		texts("Open", 2);
		texts("Close", 2);
		numbers(16, 1, 2, 2);
		numbers(-1, -1, 2, 4);
		numbers(5000, 1, 2, 4);
		numbers(0, 1, 2, 1);
		numbers(1, 1, 2, 1);
		// roofs
		number(2, 2);
		numbers(1, 1, 2, 1);
		numbers(2, 1, 2, 1);
		// floors
		number(2, 2);
		numbers(0x00ff00, 1, 2, 4);
		numbers(1, 1, 2, 1);
		numbers(0, 1, 2, 1);
		// a number between sections, then spells with rows of two lengths
		number(7, 2);
		number(2, 2);
		texts("Spell", 2);
		texts("A spell", 2);
		for (int field = 0; field < 3; field++)
			numbers(field, 1, 2, 1);
		number(2, 1);
		numbers(30, 1, 2, 2);
		number(0, 1);
		number(1, 1);
		number(9, 1);
		number(3, 1);
		numbers(4, 1, 3, 1);
		// prayers
		number(2, 2);
		texts("Prayer", 2);
		texts("A prayer", 2);
		numbers(1, 1, 2, 1);
		numbers(10, 5, 2, 1);
	}

	/** Returns string.dat of the sample definitions. */
	static byte[] strings() {
		return new SampleContent().strings.toByteArray();
	}

	/** Returns integer.dat of the sample definitions. */
	static byte[] numbers() {
		return new SampleContent().numbers.toByteArray();
	}

	/** Returns data packed with bzip2, without the "BZh1" head. */
	static byte[] bzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BZip2CompressorOutputStream output = new BZip2CompressorOutputStream(bytes, 1);
		output.write(data);
		output.close();
		byte[] packed = bytes.toByteArray();
		byte[] headless = new byte[packed.length - 4];
		System.arraycopy(packed, 4, headless, 0, headless.length);
		return headless;
	}

	/**
	 * Returns an archive of the named entries: a 2-byte count, 10-byte entries (name hash,
	 * unpacked and packed sizes), then the payloads. An entry is packed when that makes its sizes
	 * differ.
	 */
	static byte[] archive(String[] names, byte[][] entries, boolean[] packed) throws IOException {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream payloads = new ByteArrayOutputStream();
		table.write(names.length >> 8);
		table.write(names.length);
		for (int index = 0; index < names.length; index++) {
			int hash = 0;
			String name = names[index].toUpperCase();
			for (int position = 0; position < name.length(); position++)
				hash = hash * 61 + name.charAt(position) - 32;
			byte[] payload = packed[index] ? bzip(entries[index]) : entries[index];
			int[] values = { hash >> 24, hash >> 16, hash >> 8, hash, entries[index].length >> 16,
					entries[index].length >> 8, entries[index].length, payload.length >> 16, payload.length >> 8,
					payload.length };
			for (int value : values)
				table.write(value);
			payloads.write(payload);
		}
		table.write(payloads.toByteArray());
		return table.toByteArray();
	}

	/**
	 * Returns a content file: 3-byte unpacked length, 3-byte packed length, then the data, packed
	 * with bzip2 when packed is set.
	 */
	static byte[] contentFile(byte[] data, boolean packed) throws IOException {
		byte[] body = packed ? bzip(data) : data;
		byte[] file = new byte[6 + body.length];
		int[] lengths = { data.length >> 16, data.length >> 8, data.length, body.length >> 16, body.length >> 8,
				body.length };
		for (int index = 0; index < 6; index++)
			file[index] = (byte) lengths[index];
		System.arraycopy(body, 0, file, 6, body.length);
		return file;
	}

	/** Returns content file 0: the config archive, packed. */
	static byte[] configFile() throws IOException {
		byte[] archive = archive(new String[] { "string.dat", "integer.dat" }, new byte[][] { strings(), numbers() },
				new boolean[] { true, false });
		return contentFile(archive, true);
	}
}
