/*
 * Stores variable-length records by key in two files: an index file of 6-byte entries (3-byte
 * length, 3-byte first sector) at offset key*6, and a data file of 520-byte sectors, each an
 * 8-byte header (2-byte key, 2-byte chunk number, 3-byte next sector, 1-byte cache id) followed by
 * up to 512 data bytes. readBlock walks a record's sector chain and checks every header.
 * writeBlock first rewrites along the existing chain and, if that fails, writes a new chain from
 * the end of the data file. Both paths lock on dataFile and share ByteBuffer.sharedBuffer as
 * scratch space.
 */
import java.io.EOFException;
import java.io.IOException;

final class DataCache {
	static int writeCount;
	static int readCount;
	static int sectorCount;
	static int stringCount;
	static String[] labels;
	static int[] indexes;
	private int maxSize;
	private FileBuffer indexFile;
	static int privateWriteCount;
	private FileBuffer dataFile;
	private int cacheId;
	static int[] sectorOffsets;
	static int[] sectorSizes;

	public final String toString() {
		try {
			stringCount++;
			return new StringBuffer("Cache:").append(cacheId).toString();
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, new StringBuffer("qa.toString(").append(')').toString());
		}
	}

	final byte[] readBlock(byte b, int key) {
		try {
			boolean controlFlag = client.controlFlag != 0;
			readCount++;
			if (b != 3)
				writeBlock(-70, -92, (byte) -35, null);
			synchronized (dataFile) {
				try {
					// index entries are 6 bytes: 3-byte length, 3-byte first sector
					if (indexFile.getLength(b ^ 0x2d) < 6 + key * 6)
						return null;
					indexFile.seek((byte) 113, key * 6);
					indexFile.read(ByteBuffer.sharedBuffer, 8, 0, 6);
					// Java uses only the low five bits of an int shift count, so these shifts are
					// by 16 and 8. The entry's first three bytes form a big-endian length, so 01
					// 02 03 gives 66051.
					int size = (ByteBuffer.sharedBuffer[2] & 0xff)
							+ (ByteBuffer.sharedBuffer[0] << 1863315760 & 0xff0000)
							- -(ByteBuffer.sharedBuffer[1] << 863294760 & 0xff00);
					int sector = ((ByteBuffer.sharedBuffer[3] & 0xff) << -1817179952 & 0xff0000)
							+ (ByteBuffer.sharedBuffer[4] << 2076274280 & 0xff00)
							+ (ByteBuffer.sharedBuffer[5] & 0xff);
					// Rejects a negative size (~size > -1) or one above maxSize (~maxSize >
					// ~size).
					if (~size > -1 || ~maxSize > ~size)
						return null;
					// Sector 0 never starts a record, and a sector past the file's last whole
					// 520-byte sector cannot hold a header.
					if (sector <= 0
							|| sector > dataFile.getLength(b - 118)
									/ 520L)
						return null;
					byte[] data = new byte[size];
					int bytesRead = 0;
					int chunkNo = 0;
					// follow the sector chain; each 520-byte sector holds an 8-byte header and up to 512 data bytes
					boolean skipCheck = controlFlag;
					// Each pass reads one header plus min(512, remaining) bytes, so a 1200-byte
					// record spans chunks 0, 1 and 2 holding 512, 512 and 176 bytes.
					for (;;) {
						if (!skipCheck && bytesRead >= size)
							return data;
						skipCheck = false;
						// Reaching sector 0 before size bytes are collected means the chain ended
						// early.
						if (sector == 0)
							return null;
						dataFile.seek((byte) 113, sector * 520);
						int readCount = size - bytesRead;
						if (readCount > 512)
							readCount = 512;
						dataFile.read(ByteBuffer.sharedBuffer, 8, 0, 8 + readCount);
						int actualKey = (ByteBuffer.sharedBuffer[0] << -1581821752 & 0xff00)
								+ (ByteBuffer.sharedBuffer[1] & 0xff);
						int actualChunk = ((ByteBuffer.sharedBuffer[2] & 0xff) << 1670796616 & 0xff00)
								+ (ByteBuffer.sharedBuffer[3] & 0xff);
						int nextSector = ((ByteBuffer.sharedBuffer[4] & 0xff) << 1433537040 & 0xff0000)
								- (-((ByteBuffer.sharedBuffer[5] & 0xff) << 485710536) + -(ByteBuffer.sharedBuffer[6] & 0xff));
						int actualCacheId = ByteBuffer.sharedBuffer[7] & 0xff;
						// Every header must repeat this record's key, the running chunk number and
						// this cache's id, or null is returned. The key field holds 16 bits, so
						// only keys up to 65535 can match.
						if (~key != ~actualKey || ~actualChunk != ~chunkNo
								|| cacheId != actualCacheId)
							return null;
						if (nextSector < 0
								|| dataFile.getLength(-118) / 520L < nextSector)
							return null;
						boolean copyFirst = controlFlag;
						for (int i = 0; copyFirst || i < readCount; i++) {
							data[bytesRead++] = ByteBuffer.sharedBuffer[i + 8];
							copyFirst = false;
						}
						sector = nextSector;
						chunkNo++;
					}
				} catch (IOException ioexception) {
					// Any I/O failure makes the record read as absent.
					return null;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					new StringBuffer("qa.A(").append(b).append(',').append(key)
							.append(')').toString());
		}
	}

	final boolean writeBlock(int length, int key, byte b, byte[] data) {
		try {
			writeCount++;
			synchronized (dataFile) {
				// Lengths outside 0..maxSize are refused; ~length < ~maxSize means length >
				// maxSize.
				if (length < 0 || ~length < ~maxSize)
					throw new IllegalArgumentException();
				// If reuse fails, the same data is written again with overwrite false. That call
				// starts a new chain at the end of the data file and repoints the index entry to
				// it.
				boolean written = writeSector(6, data, length, true, key);
				if (b < 115)
					toString();
				if (!written)
					written = writeSector(6, data, length, false, key);
				return written;
			}
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					new StringBuffer("qa.C(").append(length).append(',')
							.append(key).append(',').append(b).append(',')
							.append(data != null ? "{...}" : "null").append(')')
							.toString());
		}
	}

	/**
	 * maxSize bounds the lengths that writeBlock accepts and readBlock returns. cacheId is written
	 * into, and checked against, byte 7 of each sector header, so only its low eight bits take
	 * part.
	 */
	DataCache(int cacheId, FileBuffer dataFile, FileBuffer indexFile,
			int maxSize) {
		this.indexFile = null;
		this.maxSize = 65000;
		try {
			this.maxSize = maxSize;
			this.dataFile = dataFile;
			this.indexFile = indexFile;
			this.cacheId = cacheId;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					new StringBuffer("qa.<init>(").append(cacheId).append(',')
							.append(dataFile != null ? "{...}" : "null")
							.append(',')
							.append(indexFile != null ? "{...}" : "null")
							.append(',').append(maxSize).append(')').toString());
		}
	}

	/**
	 * Writes data as the entry at index slot key, with length as its byte length.
	 * writeBlock passes 6 as size, the index entry width. Returns false when reuse is requested
	 * but the slot has no valid chain, or when an existing header does not match.
	 */
	private final boolean writeSector(int size, byte[] data, int length,
			boolean overwrite, int key) {
		boolean controlFlag = client.controlFlag != 0;
		try {
			privateWriteCount++;
			synchronized (dataFile) {
				try {
					int sector;
					findSector: {
						if (!overwrite) {
							// append at the end of the data file
							sector = (int) ((dataFile.getLength(-108) - -519L) / 520L);
							if (~sector != -1)
								break findSector;
							sector = 1;
							if (!controlFlag)
								break findSector;
						}
						// The index must already hold an entry for key; ~a > ~b means a < b.
						if (~indexFile.getLength(57 + size) > ~(6 + key
								* 6))
							return false;
						indexFile.seek((byte) 113, 6 * key);
						indexFile.read(ByteBuffer.sharedBuffer, 8, 0, 6);
						sector = (ByteBuffer.sharedBuffer[5] & 0xff)
								+ (ByteBuffer.sharedBuffer[3] << -2016631952 & 0xff0000)
								- -((ByteBuffer.sharedBuffer[4] & 0xff) << 1619250824);
						// ~sector >= -1 means sector <= 0. An entry pointing at sector 0, or past
						// the data file, has no chain to reuse.
						if (~sector >= -1
								|| sector > dataFile.getLength(80) / 520L)
							return false;
					}

					// The new index entry holds length in bytes 0-2 and the first sector in bytes
					// 3-5, big-endian, with shift counts acting as 16 and 8. It is written before
					// any sector data.
					ByteBuffer.sharedBuffer[1] = (byte) (length >> 619663336);
					ByteBuffer.sharedBuffer[3] = (byte) (sector >> 725439408);
					ByteBuffer.sharedBuffer[5] = (byte) sector;
					ByteBuffer.sharedBuffer[0] = (byte) (length >> -1121542224);
					ByteBuffer.sharedBuffer[2] = (byte) length;
					ByteBuffer.sharedBuffer[4] = (byte) (sector >> 2073199624);
					indexFile.seek((byte) 113, key * size);
					indexFile.write(6, ByteBuffer.sharedBuffer, size - 3939, 0);
					// expectedSize counts the bytes already written and expectedChunk numbers the
					// sector being written. With length 0 and controlFlag clear, the loop returns
					// at once, so only the index entry is written.
					int expectedSize = 0;
					int expectedChunk = 0;
					boolean skipCheck = controlFlag;
					for (;;) {
						if (!skipCheck && length <= expectedSize)
							return true;
						skipCheck = false;
						int nextSector = 0;
						// While reusing, the existing header must match this record before its
						// sector is overwritten, and its next-sector field becomes the sector to
						// continue into.
						if (overwrite) {
							dataFile.seek((byte) 113, sector * 520);
							try {
								dataFile.read(ByteBuffer.sharedBuffer, 8, 0, 8);
							} catch (EOFException eofexception) {
								if (!controlFlag)
									return true;
							}
							int actualKey = ((ByteBuffer.sharedBuffer[0] << -1376080152 & 0xff00)
									+ (ByteBuffer.sharedBuffer[1] & 0xff));
							int actualChunk = ((ByteBuffer.sharedBuffer[2] << 1893263944 & 0xff00) - -(ByteBuffer.sharedBuffer[3] & 0xff));
							nextSector = (((ByteBuffer.sharedBuffer[6] & 0xff)
									+ ((ByteBuffer.sharedBuffer[5] << 2060762760 & 0xff00) + ((ByteBuffer.sharedBuffer[4] & 0xff) << 1306102064))));
							int actualCacheId = ByteBuffer.sharedBuffer[7] & 0xff;
							if (actualKey != key
									|| actualChunk != expectedChunk
									|| ~cacheId != ~actualCacheId)
								return false;
							if (~nextSector > -1
									|| nextSector > dataFile.getLength(-120) / 520L)
								return false;
						}
						// Once the old chain runs out (next sector 0), writing switches to append
						// mode. The next sector is the first past the end of the file, never 0,
						// and is bumped when it equals the current, still unwritten sector: a
						// 1040-byte file with current sector 2 yields 2, bumped to 3.
						if (~nextSector == -1) {
							overwrite = false;
							nextSector = (int) ((519L + dataFile.getLength(size ^ 0xffffff87)) / 520L);
							if (nextSector == 0)
								nextSector++;
							if (sector == nextSector)
								nextSector++;
						}
						int writeCount = length - expectedSize;
						// last sector of the chain has no successor
						if (~writeCount >= -513)
							nextSector = 0;
						// Header layout: key in bytes 0-1, chunk in 2-3, next sector in 4-6, and
						// the low byte of cacheId in 7.
						ByteBuffer.sharedBuffer[0] = (byte) (key >> 1172377192);
						ByteBuffer.sharedBuffer[2] = (byte) (expectedChunk >> -580073112);
						ByteBuffer.sharedBuffer[1] = (byte) key;
						ByteBuffer.sharedBuffer[3] = (byte) expectedChunk;
						ByteBuffer.sharedBuffer[6] = (byte) nextSector;
						ByteBuffer.sharedBuffer[5] = (byte) (nextSector >> 1051738504);
						ByteBuffer.sharedBuffer[7] = (byte) cacheId;
						ByteBuffer.sharedBuffer[4] = (byte) (nextSector >> -761200528);
						dataFile.seek((byte) 113, sector * 520);
						dataFile.write(8, ByteBuffer.sharedBuffer, -3933, 0);
						// The payload is capped at 512 bytes (~writeCount < -513 means more than
						// 512), so a 600-byte record writes 512 and then 88, and the second header
						// carries next sector 0.
						writeCount = length - expectedSize;
						if (~writeCount < -513)
							writeCount = 512;
						dataFile.write(writeCount, data, -3933, expectedSize);
						expectedSize += writeCount;
						expectedChunk++;
						sector = nextSector;
					}
				} catch (IOException ioexception) {
					// An I/O failure returns false, which sends writeBlock's first attempt on to
					// the append attempt.
					return false;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					new StringBuffer("qa.B(").append(size).append(',')
							.append(data != null ? "{...}" : "null").append(',')
							.append(length).append(',').append(overwrite)
							.append(',').append(key).append(')').toString());
		}
	}
}
