/*
 * Buffers random access to a RandomFileStream with two byte arrays: a read cache holding a window
 * of the file, and a write-back buffer holding one contiguous run of unwritten bytes. Reads take
 * bytes from the write buffer, the cache, a cache refill or a direct backing read, then lay any
 * buffered unwritten bytes over the result. Writes either grow the write buffer or go straight to
 * the backing stream and patch the cache, so the two arrays never disagree with the file. The
 * logical position is separate from the backing stream's position (backingPos), and the backing
 * stream is seeked only when the two differ. Every method counts its calls in a static counter and
 * rewraps a RuntimeException with its arguments through wrapException; drainEvents and readString
 * are unrelated static helpers.
 */
import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

final class FileBuffer {
    /**
     * Returns the logical length, which is the backing length read at construction, raised by
     * write whenever a write ends past it.
     */
    final long getLength(int arg) {
        try {
            // throws ArithmeticException for some argument values
            int check = -92 / ((-56 - arg) / 52);

            ++readCount;

            return fileLength;
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception, "gb.I(" + arg + ')');
        }
    }

    /**
     * Waits, one SeedSourceBase.sleepMillis call per pass, while the applet's event queue still
     * has an event, then posts an ActionEvent if a listener is given. Returns at once if the
     * applet has no event queue.
     */
    static final void drainEvents(AppletInfo applet, Object listener,
                                  boolean stopCb) {
        // Read once, so a nonzero flag applies for the whole call.
        int controlFlag = client.controlFlag;
        try {
            ++pumpCount;

            if (applet.eventQueue == null) {
                return;
            }

            int waited = 0;

            // When stopCb is false, pendingEvent is cleared, and a nonzero flag spends one sleep
            // before the loop, leaving the loop at most 49 passes.
            if (!stopCb) {
                pendingEvent = null;

                if (controlFlag != 0) {
                    SeedSourceBase.sleepMillis(1L, 1);

                    ++waited;
                }
            }

            // give the event queue up to 50 ticks to drain
            while (waited < 50 && applet.eventQueue.peekEvent() != null) {
                SeedSourceBase.sleepMillis(1L, 1);

                ++waited;
            }

            // Id 1001 is ActionEvent.ACTION_PERFORMED, with the listener as the event source.
            if (listener != null) {
                applet.eventQueue.postEvent(new ActionEvent(listener, 1001, "dummy"));
            }
        } catch (RuntimeException runtimeexception) {
            // Reference arguments show only whether they were null, so their contents never reach
            // the message.
            throw wrapException(runtimeexception,
                    "gb.E(" +
                            (applet != null ? "{...}" : "null") +
                            ',' +
                            ((listener != null) ? "{...}" : "null") +
                            ',' + stopCb +
                            ')');
        }
    }

    /**
     * Asks the backing stream for its File; seek uses it only to name the file in its error
     * message.
     */
    private final File getFile(byte arg) {
        try {
            // throws ArithmeticException for some argument values
            int check = -55 % ((-24 - arg) / 63);

            ++fileCount;

            return this.backing.getFile(true);
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception,
                    "gb.D(" + arg + ')');
        }
    }

    /**
     * Fills dst[pos, pos+len) from the logical position and advances it by the bytes delivered,
     * throwing EOFException if any bytes are left unfilled.
     */
    final void read(byte[] dst, int dummy, int pos, int len)
            throws IOException {
        int controlFlag = client.controlFlag;
        try {
            ++readCallCount;

            try {
                // The exception's index is the overshoot, for example dst.length 10, pos 4, len 8
                // gives 2.
                if (dst.length < pos + len) {
                    throw new ArrayIndexOutOfBoundsException(-dst.length +
                            (pos + len));
                }

                // Fast path used when the whole request lies inside the write buffer, e.g.
                // dirtyStart 100, dirtyLength 50, position 120, len 20: 140 <= 150, so 20 bytes
                // are copied from dirty offset 20 and the backing stream is never touched.
                if (dirtyStart != -1L &&
                        this.position >= dirtyStart &&
                        this.position + len <= dirtyLength + dirtyStart) {
                    ArrayUtil.copyBytes(this.dirty,
                            (int) (this.position - dirtyStart), dst, pos,
                            len);
                    this.position = this.position + len;
                    return;
                } else {
                    // The original offset, dst index and length are kept so the overlay of
                    // unwritten bytes can later map file offsets back into dst.
                    long off = this.position;
                    int startPos = pos;
                    int startLen = len;

                    // Copies the leading part already in the cache, capped at len; e.g. cacheStart
                    // 0, cacheLength 4096, position 4000, len 200 copies 96 bytes and leaves 104.
                    if (cacheStart <= this.position &&
                            cacheStart + cacheLength > this.position) {
                        int i = (int) (cacheStart + this.cacheLength -
                                this.position);

                        if (i > len) {
                            i = len;
                        }

                        ArrayUtil.copyBytes(this.cache,
                                (int) (this.position - cacheStart), dst,
                                pos, i);

                        pos += i;
                        len -= i;

                        this.position = i + this.position;
                    }

                    // A remainder larger than the whole cache array bypasses the cache, since one
                    // refill could not hold it.
                    boolean readDirect = this.cache.length < len;

                    if (!readDirect) {
                        if (len > 0) {
                            // Reloads the cache from the current position. Near end of file
                            // cacheLength can be below len, leaving len > 0 for the EOF check.
                            this.fillCache(0);

                            int i = len;

                            if (i > this.cacheLength) {
                                i = this.cacheLength;
                            }

                            ArrayUtil.copyBytes(this.cache, 0, dst, pos,
                                    i);

                            len -= i;
                            pos += i;
                            this.position = this.position + i;

                            readDirect = controlFlag != 0;
                        }
                    }

                    if (readDirect) {
                        // Direct reads repeat until the request is met or the stream returns -1;
                        // each pass advances backingPos and position together.
                        this.backing.seek(position, (byte) -17);
                        this.backingPos = this.position;

                        boolean readFirst = controlFlag != 0;

                        // readFirst forces one pass even when len is already zero, only while the
                        // flag is nonzero.
                        while (readFirst || len > 0) {
                            readFirst = false;

                            int i = this.backing.read(pos, dst, len, 0);

                            if (i == -1) {
                                break;
                            }

                            this.backingPos += i;

                            this.position += i;

                            len -= i;

                            pos += i;
                        }
                    }

                    // readFully passes 8, which keeps the write buffer.
                    if (dummy != 8) {
                        this.dirty = null;
                    }

                    // The overlay runs after the backing read because buffered bytes must replace
                    // whatever the file returned for the same offsets.
                    if (this.dirtyStart != -1L) {
                        long dstart = -1L;
                        long dend = -1L;

                        // bytes before the dirty region that the file does not have read as zero
                        if (this.position < this.dirtyStart &&
                                len > 0) {
                            // end is the dst index where the buffered region begins, capped at the
                            // end of the request.
                            int end = pos + (int) (this.dirtyStart -
                                    this.position);
                            boolean zeroFirst = false;

                            if (end > pos + len) {
                                end = pos + len;
                                zeroFirst = controlFlag != 0;
                            }

                            while (zeroFirst || pos < end) {
                                zeroFirst = false;

                                dst[pos++] = 0;
                                --len;

                                ++this.position;
                            }
                        }

                        // dstart and dend clip the buffered range to the original request. E.g.
                        // off 90, startLen 30, dirtyStart 100, dirtyLength 50 gives dstart 100 and
                        // dend 120, so 20 bytes go from dirty[0] to dst[startPos+10].
                        if (off <= this.dirtyStart &&
                                off + startLen > this.dirtyStart) {
                            dstart = this.dirtyStart;
                        } else if (this.dirtyStart <= off &&
                                (this.dirtyStart + this.dirtyLength >
                                        off)) {
                            dstart = off;
                        }

                        if (this.dirtyStart + this.dirtyLength > off &&
                                (this.dirtyStart + this.dirtyLength <=
                                        off + startLen)) {
                            dend = this.dirtyStart + this.dirtyLength;
                        } else if (off + startLen > this.dirtyStart &&
                                (off + startLen <= this.dirtyStart +
                                        this.dirtyLength)) {
                            dend = off + startLen;
                        }

                        // unwritten changes take precedence over the file's contents
                        if (dstart > -1L && dstart < dend) {
                            ArrayUtil.copyBytes(this.dirty,
                                    (int) (dstart - this.dirtyStart), dst,
                                    startPos + (int) (dstart - off),
                                    (int) (dend - dstart));
                            // If the file ended before dend, the buffered bytes past it count as
                            // read, so position jumps to dend and len shrinks by the same amount.
                            if (dend > this.position) {
                                len = (int) (len - ((dend - this.position)));
                                this.position = dend;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // After a failure the stream's real position is unknown; -1 never equals a valid
                // position, so the next backing access seeks first.
                this.backingPos = -1L;

                throw e;
            }

            // Bytes still owed after the file, cache and write buffer are exhausted mean the
            // request ran past the end of the data.
            if (len > 0) {
                throw new EOFException();
            }
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception,
                    "gb.J(" +
                            ((dst != null) ? "{...}" : "null") +
                            ',' + dummy + ',' +
                            pos + ',' + len +
                            ')');
        }
    }

    /**
     * Writes src[pos, pos+len) at the logical position, through the write buffer when it fits and
     * straight to the backing stream when it does not.
     */
    final void write(int len, byte[] src, int dummy, int pos)
            throws IOException {
        int controlFlag = client.controlFlag;
        try {
            ++writeCount;

            try {
                // The logical length grows as soon as a write ends past it, even though the bytes
                // may only be buffered.
                if (this.fileLength < this.position + len) {
                    this.fileLength = this.position + len;
                }

                // The write buffer must stay one contiguous run, so a write starting before it or
                // past its end flushes it first; a write starting exactly at its end appends.
                if (this.dirtyStart != -1L &&
                        (this.dirtyStart > this.position ||
                                this.position >
                                        this.dirtyStart + this.dirtyLength)) {
                    this.flushDirty(dummy + 3922);
                }

                // Past this point only a dummy of -3933 stores any bytes.
                if (dummy != -3933) {
                    return;
                }

                // A write that would overflow the buffer array fills the array's tail, flushes,
                // then carries on with the rest. E.g. array 1000, dirtyStart 0, position 900, len
                // 300: 100 bytes fill it, then 200 remain at position 1000.
                if (this.dirtyStart != -1L &&
                        this.position + len >
                                this.dirtyStart + this.dirty.length) {
                    int i = (int) (this.dirty.length -
                            (this.position -
                                    this.dirtyStart));

                    ArrayUtil.copyBytes(src, pos, this.dirty,
                            (int) (this.position - this.dirtyStart),
                            i);

                    len -= i;
                    pos += i;
                    this.position += i;
                    this.dirtyLength = this.dirty.length;

                    this.flushDirty(117);
                }

                // After a flush dirtyStart is -1, so the next buffered write starts a new run at
                // the current position. dirtyLength only grows, so rewriting bytes inside the run
                // does not shrink it.
                if (this.dirty.length >= len) {
                    if (len > 0) {
                        if (this.dirtyStart == -1L) {
                            this.dirtyStart = this.position;
                        }

                        ArrayUtil.copyBytes(src, pos, this.dirty,
                                (int) (this.position -
                                        this.dirtyStart),
                                len);

                        this.position += len;

                        if (this.dirtyLength <
                                this.position - this.dirtyStart) {
                            this.dirtyLength =
                                    (int) (this.position - this.dirtyStart);
                        }
                    }
                } else {
                    // Data too large for the buffer array goes straight to the file, seeking only
                    // when the stream is not already at the position.
                    if (this.position != this.backingPos) {
                        this.backing.seek(this.position, (byte) -17);
                        this.backingPos = this.position;
                    }

                    this.backing.write(len, src, pos, 0);

                    this.backingPos = len + this.backingPos;

                    if (this.maxWritten < this.backingPos) {
                        this.maxWritten = this.backingPos;
                    }

                    long dstart = -1L;
                    long dend = -1L;

                    // Clips the written range to the cached window. E.g. cacheStart 1000,
                    // cacheLength 500, position 1400, len 300 with flag zero gives dstart 1400 and
                    // dend 1500, copying 100 bytes from src[pos] into cache[400].
                    if (this.position >= this.cacheStart &&
                            this.cacheStart + cacheLength >
                                    this.position) {
                        dstart = this.position;
                    } else if (this.position <= this.cacheStart &&
                            this.cacheStart < this.position + len) {
                        dstart = this.cacheStart;
                    }

                    if (this.position + len > this.cacheStart &&
                            this.position + len <= this.cacheStart +
                            this.cacheLength) {
                        dend = this.position + len;
                    } else if (this.position < this.cacheStart +
                            this.cacheLength &&
                            this.cacheStart + cacheLength <=
                                    this.position + len) {
                        dend = controlFlag != 0 ?
                                this.position + len :
                                this.cacheStart + this.cacheLength;
                    }

                    // keep the read cache in step with what was written
                    if (dstart > -1L && dstart < dend) {
                        ArrayUtil.copyBytes(src, (int) (pos + (dstart -
                                this.position)),
                                this.cache,
                                (int) (dstart - cacheStart),
                                (int) (dend - dstart));
                    }

                    this.position += len;
                }
            } catch (IOException e) {
                this.backingPos = -1L;

                throw e;
            }
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception,
                    "gb.C(" + len +
                            ',' + ((src != null) ? "{...}" : "null") +
                            ',' + dummy + ',' + pos + ')');
        }
    }

    /**
     * Rejects a negative target. The position changes only when arg is 113, and the backing stream
     * is not touched, since later reads and writes seek it when needed.
     */
    final void seek(byte arg, long pos) throws IOException {
        try {
            ++seekCount;

            if (pos < 0L) {
                throw new IOException("Invalid seek to " + pos + " in file " +
                        this.getFile((byte) 90));
            }

            if (arg != 113) {
                return;
            }

            this.position = pos;
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception,
                    "gb.G(" + arg + ',' + pos + ')');
        }
    }

    /**
     * Discards the cache and reloads it from the logical position until the array is full or the
     * stream returns -1. offset is both the starting cacheLength and the last argument to
     * backing.read; read passes 0.
     */
    private final void fillCache(int offset) throws IOException {
        int controlFlag = client.controlFlag;
        try {
            this.cacheLength = offset;

            ++flushCount;

            if (this.position != this.backingPos) {
                this.backing.seek(this.position, (byte) -17);
                this.backingPos = this.position;
            }

            cacheStart = this.position;

            boolean readFirst = controlFlag != 0;

            while (readFirst || cache.length > this.cacheLength) {
                readFirst = false;

                int i = this.cache.length - this.cacheLength;

                // Each backing read asks for at most 200000000 bytes.
                if (i > 200000000) {
                    i = 200000000;
                }

                int count = this.backing.read(this.cacheLength,
                        this.cache, i, offset);

                if (count == -1) {
                    break;
                }

                this.backingPos += count;

                this.cacheLength += count;
            }
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception,
                    "gb.F(" + offset + ')');
        }
    }

    /**
     * Writes the buffered run at dirtyStart, then copies its overlap with the cache into the cache
     * so later reads stay current. The array itself is kept for reuse.
     */
    private final void flushDirty(int arg) throws IOException {
        try {
            if (this.dirtyStart != -1L) {
                if (this.dirtyStart != this.backingPos) {
                    this.backing.seek(this.dirtyStart, (byte) -17);
                    this.backingPos = this.dirtyStart;
                }

                backing.write(this.dirtyLength, this.dirty, 0, 0);

                this.backingPos = this.backingPos + this.dirtyLength;

                if (this.maxWritten < this.backingPos) {
                    this.maxWritten = this.backingPos;
                }

                long dstart = -1L;
                long dend = -1L;

                // E.g. dirtyStart 1200, dirtyLength 100, cacheStart 1000, cacheLength 500 gives
                // dstart 1200 and dend 1300, so 100 bytes land at cache[200].
                if (this.dirtyStart >= this.cacheStart &&
                        this.dirtyStart < this.cacheStart +
                        this.cacheLength) {
                    dstart = this.dirtyStart;
                } else if (this.cacheStart >= this.dirtyStart &&
                        this.cacheStart < this.dirtyStart +
                        this.dirtyLength) {
                    dstart = this.cacheStart;
                }

                if (this.dirtyStart + this.dirtyLength > this.cacheStart &&
                        (this.cacheStart + this.cacheLength >=
                                this.dirtyStart + this.dirtyLength)) {
                    dend = this.dirtyStart + this.dirtyLength;
                } else if (this.dirtyStart < this.cacheStart +
                        this.cacheLength &&
                        this.cacheStart + cacheLength <=
                                this.dirtyStart + this.dirtyLength) {
                    dend = this.cacheStart + this.cacheLength;
                }

                // keep the read cache in step with the flushed bytes
                if (dstart > -1L && dstart < dend) {
                    ArrayUtil.copyBytes(this.dirty,
                            (int) (dstart - this.dirtyStart), this.cache,
                            (int) (dstart - this.cacheStart),
                            (int) (dend - dstart));
                }

                // An empty run is marked by dirtyStart -1, which the other methods test before
                // using the buffer.
                this.dirtyLength = 0;
                this.dirtyStart = -1L;
            }

            // throws ArithmeticException for some argument values
            int check = 37 % ((arg - 51) / 42);

            ++cFlushCount;
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception,
                    "gb.K(" + arg + ')');
        }
    }

    /**
     * Reads exactly dst.length bytes from the current position, throwing EOFException if the data
     * runs out; the 8 keeps the write buffer alive during the read.
     */
    final void readFully(int dummy, byte[] dst) throws IOException {
        try {
            if (dummy != 15074) {
                this.dirtyStart = -94L;
            }

            this.read(dst, 8, 0, dst.length);

            ++putCount;
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception,
                    "gb.A(" + dummy + ',' +
                            ((dst != null) ? "{...}" : "null") +
                            ')');
        }
    }

    /**
     * Returns rather than throws, and callers throw the result. A ChainedException that is already
     * chained gets the context appended after a space, so an error passing up through nested
     * methods collects each call's context, innermost first.
     */
    static final ChainedException wrapException(Throwable e, String context) {
        ++wrapCount;

        ChainedException chained;

        if (!(e instanceof ChainedException)) {
            chained = new ChainedException(e, context);
        } else {
            chained = (ChainedException) e;
            chained.message = String.valueOf(chained.message) + ' ' + context;
        }

        return chained;
    }

    /**
     * size sets the cache capacity and dirtySize the write-buffer capacity. Both start empty,
     * marked by the -1 starts, and the logical and written lengths start at the backing length.
     */
    FileBuffer(RandomFileStream backing, int size,
               int dirtySize) throws IOException {
        try {
            this.cacheStart = -1L;
            this.dirtyStart = -1L;

            this.backing = backing;
            this.fileLength = backing.getLength((byte) 127);
            this.maxWritten = this.fileLength;
            this.dirty = new byte[dirtySize];
            this.position = 0L;
            this.cache = new byte[size];
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception,
                    "gb.<init>(" +
                            (backing != null ? "{...}" : "null") +
                            ',' + size + ',' + dirtySize + ')');
        }
    }

    /**
     * Only arg 11659 reads a string, through StringUtil.readString with 32767 and 96; any other
     * value returns null.
     */
    static final String readString(int arg, Buffer buf) {
        try {
            if (arg == 11659) {
                ++stringCount;

                return StringUtil.readString(buf, 32767, 96);
            }
        } catch (RuntimeException runtimeexception) {
            throw wrapException(runtimeexception,
                    "gb.H(" + arg + ',' +
                            ((buf != null) ? "{...}" : "null") +
                            ')');
        }

        return null;
    }

    /**
     * Count of valid bytes in cache, starting at file offset cacheStart.
     */
    private int cacheLength;

    /**
     * Logical file pointer: set by seek and advanced by read and write; it can differ from
     * backingPos.
     */
    private long position;

    /**
     * Furthest offset actually written to the backing stream, starting at its initial length.
     */
    private long maxWritten;

    private RandomFileStream backing;

    private long fileLength;

    private byte[] cache;

    /**
     * File offset of cache[0], or -1 before the first fill.
     */
    private long cacheStart;

    /**
     * Length of the buffered run, measured from dirtyStart.
     */
    private int dirtyLength = 0;

    private byte[] dirty;

    /**
     * File offset of dirty[0], or -1 when nothing is buffered.
     */
    private long dirtyStart;

    /**
     * Offset the backing stream is believed to sit at, or -1 after an IOException.
     */
    private long backingPos;

    static int fileCount;

    static int readCallCount;

    static int writeCount;

    static int seekCount;

    static int readCount;

    static int flushCount;

    static int cFlushCount;

    static int putCount;

    static int itemCount;

    static int pumpCount;

    static int stringCount;

    static int wrapCount;

    /**
     * drainEvents clears this when called with stopCb false.
     */
    static ContentLoader pendingEvent;

    static String[] prompts = {
            "Enter number of items to remove and press enter"
    };

    static String[] names;

}
