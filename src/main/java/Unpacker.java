import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Unpacks content files: a 3-byte unpacked length, a 3-byte packed length, then the data, which is
 * bzip2 without its "BZh1" head when the two lengths differ.
 */
final class Unpacker {
	/**
	 * The standard bzip2 magic plus block size 1, which the stored data leaves out.
	 */
	private static final byte[] HEAD = { 'B', 'Z', 'h', '1' };

	static final byte[] unpack(boolean flag, int check, byte[] file) throws IOException {
		// A 3-byte big-endian length: 00 01 00 gives 256.
		int size = ((file[0] & 0xff) << 16) + ((file[1] & 0xff) << 8) + (file[2] & 0xff);
		int packed = ((file[3] & 0xff) << 16) + ((file[4] & 0xff) << 8) + (file[5] & 0xff);
		if (size == packed) {
			byte[] data = new byte[size];
			// The data starts after the 6-byte header.
			System.arraycopy(file, 6, data, 0, size);
			return data;
		}
		return decompress(file, 6, packed, size);
	}

	/** Returns size bytes unpacked from the headless bzip2 data at offset, length long. */
	static final byte[] decompress(byte[] src, int offset, int length, int size) throws IOException {
		InputStream input = new BZip2CompressorInputStream(new SequenceInputStream(new ByteArrayInputStream(HEAD),
				new ByteArrayInputStream(src, offset, length)));
		byte[] data = new byte[size];
		int filled = 0;
		// read may return fewer bytes than asked, so it loops until size bytes are in.
		while (filled < size) {
			int read = input.read(data, filled, size - filled);
			if (read < 0)
				throw new IOException("Truncated bzip2 data");
			filled += read;
		}
		input.close();
		return data;
	}
}
