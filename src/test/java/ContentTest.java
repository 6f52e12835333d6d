/*
 * Covers the content download path, served by a local ContentServer. ResourceUtil.checkContentCrc
 * fetches the CRC list into CryptoTables.intTable. ContentLoader.downloadContent then fetches a
 * file by index with its CRC in hex, unpacks it, and keeps it both in ContentCache.entries and in
 * block 3 of CacheStore.dataCache. Each test starts with empty memory entries, no open disk cache,
 * a fresh cache folder and a server on a free port.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The CRC list and content files, fetched from the stand-in into the disk cache. */
class ContentTest {
	@TempDir
	Path cache;
	ContentServer server;
	URL base;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("client.cache", cache.toString());
		// Twelve empty slots, so that nothing loaded by an earlier test is served from memory.
		ContentCache.entries = new byte[12][];
		CacheStore.dataCache = null;
		Tables.appletInfo = new AppletInfo(null);
		// Port 0 lets the server take a free port, which port() reports.
		server = new ContentServer(0);
		base = new URL("http://127.0.0.1:" + server.port() + "/");
	}

	@AfterEach
	void tearDown() throws Exception {
		server.stop();
	}

	private long requests(int id) {
		// The underscore after the id stops content1 from also counting requests for content10 and
		// up.
		return server.requests.stream().filter(r -> r.startsWith("/content" + id + "_")).count();
	}

	/** A content file: unpacked and packed lengths, then the data, bzip2 without its head if packed. */
	private static byte[] contentFile(byte[] data, boolean packed) throws IOException {
		// Both lengths are 3 bytes big-endian, so the unpacked data {1, 2, 3} becomes 00 00 03 00
		// 00 03 01 02 03.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (packed) {
			try (BZip2CompressorOutputStream bzip = new BZip2CompressorOutputStream(body, 1)) {
				bzip.write(data);
			}
		}
		// Drops the 4-byte bzip2 stream head, which is the "BZh" magic followed by the block-size
		// digit.
		byte[] stored = packed ? java.util.Arrays.copyOfRange(body.toByteArray(), 4, body.size()) : data;
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int length : new int[] { data.length, stored.length })
			file.write(new byte[] { (byte) (length >> 16), (byte) (length >> 8), (byte) length });
		file.write(stored);
		return file.toByteArray();
	}

	@Test
	void downloadsIntoTheCacheAndServesTheCopies() throws Exception {
		ResourceUtil.checkContentCrc(null, (byte) 116, base);
		CRC32 crc = new CRC32();
		crc.update(server.files[0]);
		assertEquals((int) crc.getValue(), CryptoTables.intTable[0]);
		// Request 0 was the CRC list, so request 1 is this file, named by its index and its CRC in
		// hex.
		byte[] config = ContentLoader.downloadContent("Configuration", 10, 0, -16);
		assertEquals("/content0_" + Long.toHexString(CryptoTables.intTable[0]), server.requests.get(1));
		assertEquals("Configuration", LoadingScreen.title);
		// The disk cache keeps the file exactly as served, with its length head and without
		// unpacking.
		assertArrayEquals(server.files[0], CacheStore.dataCache.readBlock((byte) 3, 0));
		// the unpacked archive holds the config entries
		assertEquals(2, ByteBuffer.readUnsignedShort(config, 0, true));
		// from memory, then from the disk cache: no second request
		assertSame(config, ContentLoader.downloadContent("Configuration", 10, 0, -16));
		ContentCache.entries[0] = null;
		// With the memory entry cleared, the copy comes from disk, which the single request
		// counted below confirms.
		assertArrayEquals(config, ContentLoader.downloadContent("Configuration", 10, 0, -16));
		assertEquals(1, requests(0));
		// a cached copy that no longer matches the CRC list is fetched again
		byte[] changed = contentFile(new byte[] { 1, 2, 3 }, false);
		server.files[0] = changed;
		// The new CRC list no longer matches the copy on disk, so the file is fetched a second
		// time and the disk block is replaced.
		ResourceUtil.checkContentCrc(null, (byte) 116, base);
		ContentCache.entries[0] = null;
		assertArrayEquals(new byte[] { 1, 2, 3 }, ContentLoader.downloadContent("Configuration", 10, 0, -16));
		assertEquals(2, requests(0));
		assertArrayEquals(changed, CacheStore.dataCache.readBlock((byte) 3, 0));
	}

	@Test
	void unpacksStoredAndBzip2Content() throws Exception {
		// The text is repeated 30 times so that the bzip2 payload really differs from the stored
		// one.
		byte[] data = "content stored as it is, or packed with bzip2; ".repeat(30).getBytes();
		server.files[1] = contentFile(data, false);
		server.files[2] = contentFile(data, true);
		ResourceUtil.checkContentCrc(null, (byte) 116, base);
		assertArrayEquals(data, ContentLoader.downloadContent("Stored", 20, 1, -16));
		assertArrayEquals(data, ContentLoader.downloadContent("Packed", 30, 2, -16));
	}

	@Test
	void rejectsABadCrcList() throws Exception {
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bad.createContext("/", exchange -> {
			// Every path answers with 52 zero bytes, which the CRC check rejects.
			exchange.sendResponseHeaders(200, 52);
			exchange.getResponseBody().write(new byte[52]);
			exchange.close();
		});
		bad.start();
		try {
			URL badBase = new URL("http://127.0.0.1:" + bad.getAddress().getPort() + "/");
			IOException e = assertThrows(IOException.class, () -> ResourceUtil.checkContentCrc(null, (byte) 116, badBase));
			assertEquals("Invalid CRC in CRC check file", e.getMessage());
			// the cache is opened only after the check
			assertNull(CacheStore.dataCache);
		} finally {
			bad.stop(0);
		}
	}

	@Test
	void givesUpAfterThreeBadCopies() throws Exception {
		server.files[3] = contentFile(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, false);
		ResourceUtil.checkContentCrc(null, (byte) 116, base);
		// The CRC list holds the first version's CRC, but the server now sends different bytes, so
		// every copy fails the check.
		server.files[3] = contentFile(new byte[] { 9, 2, 3, 4, 5, 6, 7 }, false);
		IOException e = assertThrows(IOException.class, () -> ContentLoader.downloadContent("Three", 40, 3, -16));
		// len=13 is the 6-byte head plus 7 data bytes, and it is followed by the first five bytes
		// of the last copy received.
		assertEquals("Couldn't download file #3: crc=" + CryptoTables.intTable[3] + " len=13 0 0 7 0 0", e.getMessage());
		assertEquals(3, requests(3));
		assertNull(CacheStore.dataCache.readBlock((byte) 3, 3));
		assertNull(ContentCache.entries[3]);
	}
}
