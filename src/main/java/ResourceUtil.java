import java.io.IOException;
import java.net.URL;

final class ResourceUtil {

    static int loadCount;
    static int pendingCount = 0;

    /**
     * Looks up a name in an index table of 10-byte entries and returns the
     * size field of the entry whose hash matches, or 0 if none does.
     */
    static final int hashLookup(int dummy, byte[] table, String s) {
        try {
            poolCount++;
            int entryCount = ByteBuffer.readUnsignedShort(table, 0, true);
            int nameHash = 0;
            // Names match case-insensitively because the hash is taken over the upper-case form.
            s = s.toUpperCase();
            boolean skipCheck = client.flowFlag != 0;
            for (int charIdx = 0; skipCheck || s.length() > charIdx; charIdx++) {
                skipCheck = false;
                // The hash wraps on int overflow. Example: "AB" hashes to (65-32)*61 + (66-32) =
                // 2047.
                nameHash = 61 * nameHash + (s.charAt(charIdx) - 32);
            }
            if (dummy >= -45)
                hashLookup(78, null, null);
            skipCheck = client.flowFlag != 0;
            for (int entry = 0; skipCheck || ~entryCount < ~entry; entry++) {
                skipCheck = false;
                // Each 10-byte stride holds a big-endian hash at offsets 2-5 and a 24-bit
                // big-endian size at offsets 6-8.
                int entryHash = ((table[entry * 10 + 3] & 0xff) * 65536)
                        + ((table[entry * 10 + 2] & 0xff) * 16777216)
                        + (((table[4 + entry * 10]) & 0xff) * 256)
                        + (table[5 + entry * 10] & 0xff);
                int fileSize = (((table[10 * entry + 7]) & 0xff) * 256)
                        + (((table[6 + entry * 10]) & 0xff) * 65536)
                        + ((table[10 * entry + 8]) & 0xff);
                // The first matching entry wins. A result of 0 cannot tell a missing name from a
                // zero-size entry.
                if (~entryHash == ~nameHash)
                    return fileSize;
            }
            return 0;
        } catch (RuntimeException runtimeexception) {
            throw FileBuffer.wrapException(runtimeexception,
                    "kb.B(" + dummy + ',' + (table != null ? "{...}" : "null")
                    + ',' + (s != null ? "{...}" : "null") + ')');
        }
    }

    static int vgIndex = 0;
    static String[] vgLabels = new String[100];
    static String[] textEntries = new String[200];

    /**
     * Bitwise OR. Used by HuffmanCodec to combine accumulated values.
     *
     * @param a first operand
     * @param b second operand
     * @return a | b
     */
    static int bitwiseOr(int a, int b) {
        try {
            return a | b;
        } catch (RuntimeException runtimeexception) {
            throw FileBuffer.wrapException(runtimeexception,
                    "kb.A(" + a + ',' + b + ')');
        }
    }

    static int sortCount = 0;

    /**
     * Quicksort with parallel array sorting. Sorts the keys array in ascending
     * order and applies the same permutation to the values array. This keeps
     * key-value pairs paired after sorting.
     *
     * @param priority must be 256, otherwise the method calls itself with null arrays
     * @param hi upper bound index
     * @param keys array of sortable keys
     * @param lo lower bound index
     * @param values parallel array, reordered alongside keys
     */
    static final void sortParallel(int priority, int hi, int[] keys, int lo,
            Object[] values) {
        try {
            if (priority != 256)
                sortParallel(-124, 50, null, -38, null);
            sortCount++;
            // ~hi < ~lo is lo < hi. hi is inclusive, and ranges of zero or one element are left as
            // they are.
            if (~hi < ~lo) {
                int pivotIdx = (hi + lo) / 2;
                int storeIdx = lo;
                int pivotKey = keys[pivotIdx];
                // The middle element moves to hi as the pivot. values gets the same swap so pairs
                // stay together.
                keys[pivotIdx] = keys[hi];
                keys[hi] = pivotKey;
                Object pivotVal = values[pivotIdx];
                values[pivotIdx] = values[hi];
                values[hi] = pivotVal;
                boolean skipCheck = client.flowFlag != 0;
                for (int idx = lo; skipCheck || ~hi < ~idx; idx++) {
                    skipCheck = false;
                    // Adding idx & 1 sends keys equal to the pivot left on odd indices and right
                    // on even ones, so runs of duplicates split instead of all landing on one
                    // side.
                    if (keys[idx] < pivotKey + (idx & 1)) {
                        int tmpKey = keys[idx];
                        keys[idx] = keys[storeIdx];
                        keys[storeIdx] = tmpKey;
                        Object tmpVal = values[idx];
                        values[idx] = values[storeIdx];
                        values[storeIdx++] = tmpVal;
                    }
                }
                // The pivot goes to storeIdx, its final place, and both recursive calls exclude
                // it.
                keys[hi] = keys[storeIdx];
                keys[storeIdx] = pivotKey;
                values[hi] = values[storeIdx];
                values[storeIdx] = pivotVal;
                sortParallel(256, -1 + storeIdx, keys, lo, values);
                sortParallel(256, hi, keys, storeIdx + 1, values);
            }
        } catch (RuntimeException runtimeexception) {
            throw FileBuffer.wrapException(runtimeexception,
                    "kb.D(" + priority + ',' + hi + ','
                    + (keys != null ? "{...}" : "null") + ',' + lo + ','
                    + (values != null ? "{...}" : "null") + ')');
        }
    }

    static int poolCount = 0;

    /**
     * Returns a pooled buffer of the requested size when one is available,
     * otherwise a new one.
     */
    static final synchronized byte[] allocateBuffer(int size, int type) {
        try {
            allocCount++;
            // Sizes 100, 5000 and 30000 take the top pooled entry and clear its slot so the pool
            // no longer holds it. This method does not clear the array's contents.
            if (size == 100 && ~SceneRenderer.countJc < -1) {
                SceneRenderer.countJc--;
                byte[] b = Base37Util.cache[SceneRenderer.countJc];
                Base37Util.cache[SceneRenderer.countJc] = null;
                return b;
            }
            if (size == 5000 && ObjectDefinition.largeBufferCount > 0) {
                ObjectDefinition.largeBufferCount--;
                byte[] b = ByteBuffer.largeBuffers[ObjectDefinition.largeBufferCount];
                ByteBuffer.largeBuffers[ObjectDefinition.largeBufferCount] = null;
                return b;
            }
            // throws ArithmeticException when (type + 11) / 38 is 0
            int check = -48 % ((type + 11) / 38);
            // ~size == -30001 is size == 30000.
            if (~size == -30001 && ~ChainedException.cacheBlockCount < -1) {
                ChainedException.cacheBlockCount--;
                byte[] b = HuffmanCodec.cacheBlocks[ChainedException.cacheBlockCount];
                HuffmanCodec.cacheBlocks[ChainedException.cacheBlockCount] = null;
                return b;
            }
            return new byte[size];
        } catch (RuntimeException runtimeexception) {
            throw FileBuffer.wrapException(runtimeexception,
                    "kb.C(" + size + ',' + type + ')');
        }
    }

    /**
     * Fetches the "contentcrcs" file from the base URL, using a millisecond
     * timestamp in the file name. Reads twelve values into
     * CryptoTables.intTable, verifies the file's check value, then opens the
     * cache files if they are available. On IOException while opening them,
     * the file buffers are cleared.
     *
     * @param applet stored in SpanBuffers.applet
     * @param editionid values below 116 trigger a sortParallel call
     * @param baseUrl server base URL
     */
    static final void checkContentCrc(GameApplet applet, byte editionid, URL baseUrl)
            throws IOException {
        try {
            loadCount++;
            ServerConfig.baseUrl = baseUrl;
            SpanBuffers.applet = applet;
            // The hex timestamp gives each request a distinct file name.
            URL crcURL = new URL(ServerConfig.baseUrl, "contentcrcs"
                    + Long.toHexString(TimeSource.monotonicMillis(true)));
            Labels.statusText = "Checking for new content";
            byte[] fileData = HttpFetcher.fetch(-19608, true, crcURL);
            Buffer crcBuf = new Buffer(fileData);
            if (editionid < 116)
                sortParallel(87, 97, null, -35, null);
            boolean skipCheck = client.flowFlag != 0;
            for (int i = 0; skipCheck || i < 12; i++) {
                skipCheck = false;
                CryptoTables.intTable[i] = crcBuf.readInt(-1);
            }
            // A thirteenth value is read and discarded before checkHash.
            crcBuf.readInt(-1);
            if (!crcBuf.checkHash(0))
                throw new IOException("Invalid CRC in CRC check file");
            try {
                // Without a data handle, the cache files are not opened and nothing further
                // changes.
                if (Tables.appletInfo.dataHandle == null)
                    return;
                HttpFetcher.dataFile = new FileBuffer(Tables.appletInfo.dataHandle,
                        5200, 0);
                PacketStream.indexFile = new FileBuffer(Tables.appletInfo.indexHandle,
                        6000, 0);
                CacheStore.dataCache = new DataCache(0, HttpFetcher.dataFile,
                        PacketStream.indexFile, 1000000);
                // The handles are cleared once wrapped, so a later call returns early instead of
                // opening them again.
                Tables.appletInfo.dataHandle = null;
                Tables.appletInfo.indexHandle = null;
            } catch (IOException e) {
                // CacheStore.dataCache keeps its earlier value in this case.
                HttpFetcher.dataFile = null;
                PacketStream.indexFile = null;
                return;
            }
        } catch (RuntimeException runtimeexception) {
            throw FileBuffer.wrapException(runtimeexception,
                    "kb.E(" + (applet != null ? "{...}" : "null") + ','
                    + editionid + ','
                    + (baseUrl != null ? "{...}" : "null") + ')');
        }
    }

    static int allocCount = 0;

    static int[] crcTable = new int[256];

    /**
     * Static constructor: precomputes the CRC-32 lookup table (x256 entries).
     * Uses the standard reflected polynomial 0xedb88320 for reverse XOR.
     */
    static {
        // ~n > -257 is n < 256, and ~bit > -9 is bit < 8. Example: entry 1 comes out as
        // 0x77073096.
        for (int n = 0; ~n > -257; n++) {
            int crc = n;
            for (int bit = 0; ~bit > -9; bit++) {
                if ((crc & 1) == 1)
                    crc = 0xedb88320 ^ crc >>> 1;
                else
                    crc >>>= 1;
            }
            crcTable[n] = crc;
        }
    }
}
