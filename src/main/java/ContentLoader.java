/*
 * Fetches numbered content blobs and runs a background polling loop. downloadContent looks in the
 * in-memory ContentCache first, then the disk data cache, then HTTP with up to three tries. It
 * accepts bytes only when their CRC equals CryptoTables.intTable[id], and stores accepted network
 * data in both the disk cache and memory after unpacking. As a Runnable, run polls the two worker
 * slots, sleeps 10 ms and drains events until it reads stopRequested set; running stays true for
 * the life of that loop.
 */
import java.io.IOException;
import java.net.URL;

final class ContentLoader implements Runnable
{
    static String[] names;
    static int[][] cachedContent;
    static int runCount;
    volatile boolean stopRequested;

    static final byte[] downloadContent(String title, int progress, int id, int check)
        throws IOException
    {
        int flow = client.flowControl;
        try
        {
        loadCount++;
        // A hit skips the loading-screen update and all I/O, and the array stored in the cache is
        // returned as is.
        if(ContentCache.entries[id] != null)
            return ContentCache.entries[id];
        LoadingScreen.title = title;
        LoadingProgress.value = progress;
        if(CacheStore.dataCache != null)
        {
            byte cached[] = CacheStore.dataCache.readBlock((byte)3, id);
            // ~a == ~b is the same as a == b. A disk block whose CRC does not match falls through
            // to the network instead of being used.
            if(cached != null && ~TextureUtil.computeCrc(cached, cached.length, 255, 0) == ~CryptoTables.intTable[id])
            {
                ContentCache.entries[id] = Unpacker.unpack(true, 65280, cached);
                return ContentCache.entries[id];
            }
        }
        // The name carries the expected CRC; Long.toHexString sign-extends the int, so a CRC of -1
        // appears as ffffffffffffffff.
        URL url = new URL(ServerConfig.baseUrl, "content" + id + "_" + Long.toHexString(CryptoTables.intTable[id]));
        if(check > -16)
            scratchInts = null;
        byte data[] = null;
        // ~attempt > -4 means attempt < 3, so three tries. A CRC mismatch just moves on to the
        // next try; an IOException is swallowed except on attempt 2, where it reaches the caller.
        for(int attempt = 0; ~attempt > -4; attempt++)
            try
            {
                data = HttpFetcher.fetch(-19608, true, url);
                if(~TextureUtil.computeCrc(data, data.length, 255, 0) == ~CryptoTables.intTable[id])
                {
                    if(CacheStore.dataCache != null)
                        CacheStore.dataCache.writeBlock(data.length, id, (byte)118, data);
                    ContentCache.entries[id] = Unpacker.unpack(true, 65280, data);
                    return ContentCache.entries[id];
                }
            }
            catch(IOException e)
            {
                if(attempt == 2)
                    throw e;
            }

        // data holds the body of the most recent fetch that returned, so here every try either
        // failed its CRC or threw on an earlier attempt.
        if(data != null)
        {
            StringBuffer message = new StringBuffer("Couldn't download file #" + id + ": crc=" + CryptoTables.intTable[id]);
            message.append(" len=" + data.length);
            int index = 0;
            int state;
            if(flow != 0)
                state = 0;
            else
                state = 1;
            while(true)
            {
                if(state != 0)
                {
                    // Runs while index < data.length and index < 5, so the message lists at most
                    // the first five bytes; a 3-byte body lists all three.
                    if(~index > ~data.length && ~index > -6)
                    {
                        state = 0;
                        continue;
                    }
                    throw new IOException(message.toString());
                }
                message.append(" " + data[index]);
                index++;
                state = 1;
            }
        } else
        {
            throw new IOException("Couldn't download file #" + id + ": crc=" + CryptoTables.intTable[id]);
        }
        }
        catch(RuntimeException e)
        {
            // Runtime failures are rewrapped with a label and the arguments, with title shown only
            // as {...} or null.
            throw FileBuffer.wrapException(e, "nb.B(" + (title != null ? "{...}" : "null") + ',' + progress + ',' + id + ',' + check + ')');
        }
    }

    static final int readUnsignedByte(byte value, int check)
    {
        try
        {
        // Only check 2 gives the real result; any other value returns 87. Masking with 255 turns a
        // signed byte into 0..255, e.g. -1 into 255.
        if(check != 2)
            return 87;
        readCount++;
        return 255 & value;
        }
        catch(RuntimeException e)
        {
            throw FileBuffer.wrapException(e, "nb.A(" + value + ',' + check + ')');
        }
    }

    public final void run()
    {
        int flow = client.flowControl;
        try
        {
        runCount++;
        // Set before the loop and cleared in finally, so it reads true only while the loop is
        // running.
        running = true;
        try
        {
            int state;
            if(flow != 0)
                state = 0;
            else
                state = 1;
            // With flowControl 0 the first pass tests stopRequested before any polling; each later
            // pass polls both slots, sleeps 10 ms, drains events, then tests again.
            outer:
            while(true)
            {
                if(state == 0)
                {
                    int index = 0;
                    int indexState;
                    if(flow != 0)
                        indexState = 0;
                    else
                        indexState = 1;
                    while(true)
                    {
                        if(indexState != 0)
                        {
                            // index stops at 2, the length of the workers array the constructor
                            // creates.
                            if(index >= 2)
                            {
                                SeedSourceBase.sleepMillis(10L, 1);
                                FileBuffer.drainEvents(appletInfo, null, true);
                                state = 1;
                                continue outer;
                            }
                            indexState = 0;
                            continue;
                        }
                        Worker worker = workers[index];
                        // Null slots are skipped.
                        if(worker != null)
                            worker.poll(0);
                        index++;
                        indexState = 1;
                    }
                }
                // Volatile, so a write from another thread is seen on the next pass; returning
                // still runs finally.
                if(stopRequested)
                    return;
                state = 0;
            }
        }
        catch(Exception e)
        {
            // Any exception from polling, sleeping or draining is reported and ends the loop.
            ErrorReporter.report(e, null, (byte)110);
        }
        finally
        {
            running = false;
        }
        }
        catch(RuntimeException e)
        {
            throw FileBuffer.wrapException(e, "nb.run(" + ')');
        }
    }

    /**
     * Volatile so run reads a replaced array reference.
     */
    volatile Worker[] workers;
    static int loadCount;
    volatile boolean running;
    static int[] scratchInts;
    static int readCount;
    static String messages[] = {
        "Please enter the number of items to deposit", "and press enter"
    };
    AppletInfo appletInfo;

    ContentLoader()
    {
        workers = new Worker[2];
        stopRequested = false;
        running = false;
    }
}
