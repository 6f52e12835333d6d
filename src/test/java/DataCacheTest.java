/*
 * Exercises the disk cache in three layers. DataCache keeps numbered entries in a data file of
 * 520-byte sectors, with an index file beside it. Both files go through FileBuffer, which buffers
 * reads and writes over a RandomFileStream that refuses to grow past a byte capacity. The tests
 * cover entries that span sectors and are overwritten, the cases that read as null, FileBuffer's
 * buffering and flushing, and the capacity limit.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The disk cache over FileBuffer over RandomFileStream. */
class DataCacheTest {
	@TempDir
	File folder;

	private FileBuffer open(String name, int cache, int dirty) throws IOException {
		// Each file may grow to 1,000,000 bytes, and the two sizes are handed to FileBuffer
		// unchanged.
		return new FileBuffer(new RandomFileStream(new File(folder, name), "rw", 1000000L), cache, dirty);
	}

	private static byte[] bytes(int length, int seed) {
		byte[] data = new byte[length];
		// The seed shifts the pattern, so that entries mixed up with each other would show.
		for (int index = 0; index < length; index++)
			data[index] = (byte) (index * 7 + seed);
		return data;
	}

	@Test
	void entriesReadBackAsWrittenAcrossSectorsAndOverwritten() throws IOException {
		DataCache cache = new DataCache(0, open("data", 5200, 0), open("index", 6000, 0), 1000000);
		byte[] large = bytes(1300, 1);
		byte[] small = bytes(20, 2);
		// 1300 bytes need three sectors, since each 520-byte sector carries 512 data bytes after
		// its 8-byte head.
		assertTrue(cache.writeBlock(large.length, 3, (byte) 118, large));
		assertTrue(cache.writeBlock(small.length, 0, (byte) 118, small));
		assertArrayEquals(large, cache.readBlock((byte) 3, 3));
		assertArrayEquals(small, cache.readBlock((byte) 3, 0));
		byte[] replacement = bytes(1000, 3);
		// 1000 bytes need only two sectors, so the rewrite fits inside the three already held and
		// the file does not grow.
		assertTrue(cache.writeBlock(replacement.length, 3, (byte) 118, replacement));
		assertArrayEquals(replacement, cache.readBlock((byte) 3, 3));
		// sectors 1 to 3 hold the first entry, sector 4 the second (8-byte head and 20 bytes); the
		// overwrite reuses the first entry's sectors
		assertEquals(4 * 520 + 28, new File(folder, "data").length());
	}

	@Test
	void readsGiveNullForUnknownKeysBrokenChainsAndOtherCaches() throws IOException {
		FileBuffer data = open("data", 5200, 0);
		FileBuffer index = open("index", 6000, 0);
		DataCache cache = new DataCache(0, data, index, 1000000);
		// 600 bytes span two sectors: 512 in the first and 88 in the second.
		assertTrue(cache.writeBlock(600, 1, (byte) 118, bytes(600, 4)));
		assertNull(cache.readBlock((byte) 3, 7));
		// The same files opened as cache 1 do not give back cache 0's entry.
		assertNull(new DataCache(1, data, index, 1000000).readBlock((byte) 3, 1));
		// With 100 as the last argument, the 600-byte entry reads as null.
		assertNull(new DataCache(0, data, index, 100).readBlock((byte) 3, 1));
		// the first sector's header names chunk 1 instead of 0
		data.seek((byte) 113, 520 + 3);
		data.write(1, new byte[] { 1 }, -3933, 0);
		assertNull(cache.readBlock((byte) 3, 1));
		// A negative length is refused with an exception, not written.
		assertThrows(RuntimeException.class, () -> cache.writeBlock(-1, 1, (byte) 118, new byte[0]));
	}

	@Test
	void fileBufferServesBufferedWritesAndRefillsItsCache() throws IOException {
		FileBuffer file = open("buffered", 64, 32);
		byte[] first = bytes(20, 5);
		// Only 20 bytes, which fit in the 32-byte write buffer, so nothing reaches the file yet.
		file.write(20, first, -3933, 0);
		// still buffered: the file is empty but the bytes read back
		assertEquals(0, new File(folder, "buffered").length());
		// The reported length counts the buffered bytes, even though the file on disk is still
		// empty.
		assertEquals(20, file.getLength(-1));
		byte[] read = new byte[20];
		file.seek((byte) 113, 0);
		file.readFully(15074, read);
		assertArrayEquals(first, read);
		byte[] far = bytes(100, 6);
		file.seek((byte) 113, 200);
		// 100 bytes are more than the write buffer holds, so the file ends up 300 bytes long.
		file.write(100, far, -3933, 0);
		// the buffered bytes were flushed, the large write went straight to the file
		assertEquals(300, new File(folder, "buffered").length());
		byte[] span = new byte[110];
		file.seek((byte) 113, 190);
		// Bytes 190 to 199 were never written and read as zeros, followed by the 100 bytes written
		// at 200.
		file.read(span, 8, 0, 110);
		assertArrayEquals(new byte[10], Arrays.copyOf(span, 10));
		assertArrayEquals(far, Arrays.copyOfRange(span, 10, 110));
		file.seek((byte) 113, 290);
		// Only 10 bytes lie past 290, so asking for 20 ends the file early.
		assertThrows(EOFException.class, () -> file.read(new byte[20], 8, 0, 20));
		assertThrows(IOException.class, () -> file.seek((byte) 113, -1));
	}

	@Test
	void randomFileStreamRefusesWritesPastItsCapacity() throws IOException {
		RandomFileStream stream = new RandomFileStream(new File(folder, "small"), "rw", 100L);
		// 90 and then 10 bytes reach the 100-byte capacity exactly, so the next byte is refused.
		stream.write(90, new byte[90], 0, 0);
		stream.write(10, new byte[10], 0, 0);
		assertThrows(EOFException.class, () -> stream.write(1, new byte[1], 0, 0));
		stream.seek(0L, (byte) -17);
		byte[] back = new byte[200];
		assertEquals(101, stream.read(0, back, 200, 0));
		stream.close(0);
	}
}
