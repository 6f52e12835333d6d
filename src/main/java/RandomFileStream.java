/*
 * Wraps a RandomAccessFile, keeping its own record of the position and refusing writes that would
 * run past a fixed capacity. seek, read and write update position. close releases the file handle
 * and can drop the File reference. finalize closes a stream that was never closed and prints a
 * warning. Runtime exceptions are rethrown unchanged.
 */
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class RandomFileStream {
   private RandomAccessFile raf;
   private long position;
   private File file;
   /**
    * Upper bound for position + length in write; it is set only by the constructor.
    */
   private long capacity;

   public RandomFileStream(File file, String mode, long capacity) throws IOException {
      this.file = file;
      this.capacity = capacity;
      this.raf = new RandomAccessFile(file, mode);
      this.position = 0L;
   }

   /**
    * When keep is false, the stored File is cleared first, so the call returns null.
    */
   public final File getFile(boolean keep) {
      try {
         if(!keep) {
            this.file = null;
         }

         return this.file;
      } catch (RuntimeException e) {
         throw e;
      }
   }

   /**
    * Only check 127 asks the file for its length; any other value returns -37.
    */
   public final long getLength(byte check) throws IOException {
      try {
         if(check != 127) {
            return -37L;
         }

         return this.raf.length();
      } catch (RuntimeException e) {
         throw e;
      }
   }

   /**
    * raf is nulled after closing, so a second close or finalize leaves it alone. Unless i is -1,
    * the File reference is dropped too.
    */
   public final void close(int i) throws IOException {
      try {
         if(this.raf != null) {
            this.raf.close();
            this.raf = null;
         }

         if(i == -1) {
            return;
         }

         this.getFile(false);
      } catch (RuntimeException e) {
         throw e;
      }
   }

   public final void seek(long pos, byte flag) throws IOException {
      try {
         this.raf.seek(pos);
         this.position = pos;
         // Flag -17 returns right after the move; otherwise getFile(true) runs, which leaves file
         // as it is.
         if(flag == -17) {
            return;
         }

         this.getFile(true);
      } catch (RuntimeException e) {
         throw e;
      }
   }

   protected final void finalize() throws Throwable {
      try {
         if(this.raf == null) {
            return;
         }

         System.out.println("Warning! fileondisk " + this.file + " not closed correctly using close(). Auto-closing instead. ");
         this.close(-1);
      } catch (RuntimeException e) {
         throw e;
      }
   }

   public final int read(int offset, byte[] buffer, int length, int track) throws IOException {
      try {
         int count = this.raf.read(buffer, offset, length);
         // position grows by count only when count exceeds track. With track 0, an end-of-file
         // result of -1 leaves it unchanged.
         if(track < count) {
            this.position += count;
         }

         return count;
      } catch (RuntimeException e) {
         throw e;
      }
   }

   public final void write(int length, byte[] buffer, int offset, int mode) throws IOException {
      try {
         // ~a > ~b holds exactly when a < b, so this branch runs when the write would end past
         // capacity. For example, capacity 100, position 95 and length 10 give 105, so the write
         // is refused. One byte is written at capacity before EOFException is thrown.
         if(~this.capacity > ~(this.position + length)) {
            this.raf.seek(this.capacity);
            this.raf.write(1);
            throw new EOFException();
         } else {
            this.raf.write(buffer, offset, length);
            this.position += length;
            // Only mode 0 keeps raf; any other value drops the reference after the write without
            // closing it.
            if(mode == 0) {
               return;
            } else {
               this.raf = null;
            }
         }
      } catch (RuntimeException e) {
         throw e;
      }
   }
}
