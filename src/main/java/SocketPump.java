/*
 * Sends bytes over a socket through a 5000-byte ring buffer and reads from the socket directly.
 * writeBytes copies caller data into ringBuffer at writePos and notifies. run, the writer loop,
 * waits while the buffer is empty, then writes the contiguous span from readPos to the output
 * stream and advances readPos. Both sides coordinate on this object's monitor. clearError marks
 * the pump closed and stopped, closes the streams and notifies, so a waiting run returns. The
 * static helpers splice list nodes, sleep, and read zero-terminated strings from
 * ReadBuffer.stringData.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class SocketPump extends PacketStream implements Runnable {
   static int[] sharedBuffer;
   /**
    * Set by clearError; after that, writeBytes, probe, readByte and readBytes return early.
    */
   private boolean closed = false;
   static int linkCalls;
   static int[] slotTable = new int[100];
   static int[] indexTable = new int[200];
   static int runCalls;
   static int reserveCount;
   static int stringCalls;
   static int writeCount;
   static int closeCalls;
   static int readFullCalls;
   private OutputStream output;
   static int enqueueCalls;
   static int sleepCalls;
   private InputStream input;
   private Socket socket;
   static int availableCalls;
   private byte[] singleByte = new byte[1];
   /**
    * run returns once this is true. It stays true until the constructor has obtained both streams.
    */
   private boolean stopped;
   static int readByteCalls;
   /**
    * Allocated by the first writeBytes and nulled at the end of clearError.
    */
   private byte[] ringBuffer;
   /**
    * writePos is the next slot to fill and readPos the next to send; they are equal exactly when
    * nothing is queued.
    */
   private int writePos = 0;
   private int readPos;

   /**
    * Splices node into a ring just before anchor, first unlinking it from any list. With anchor as
    * a ring's sentinel, the node becomes the last element. A flag other than 15 also clears
    * slotTable after the splice.
    */
   static final void insertBefore(SeedSourceBase anchor, byte flag, SeedSourceBase node) {
      try {
         if(node.prev != null) {
            node.unlink((byte)-81);
         }

         ++linkCalls;
         node.next = anchor;
         node.prev = anchor.prev;
         node.prev.next = node;
         node.next.prev = node;
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.D(" + (anchor != null?"{...}":"null") + ',' + flag + ',' + (node != null?"{...}":"null") + ')');
      }

      if(flag != 15) {
         slotTable = null;
      }

   }

   final void clearError(byte mode) {
      try {
         ++closeCalls;
         if(mode > -118) {
            insertBefore(null, (byte)-2, null);
         }

         super.clearError((byte)-120);
         // Set before the streams are closed so writeBytes, probe and readByte return early
         // from here on.
         this.closed = true;

         try {
            if(this.input != null) {
               this.input.close();
            }

            if(this.output != null) {
               this.output.close();
            }

            if(this.socket != null) {
               this.socket.close();
            }
         } catch (IOException e) {
            // A close failure only prints a message; stopped is still set afterwards.
            System.out.println("Error closing stream");
         }

         this.stopped = true;
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.G(" + mode + ')');
      }

      // Wakes a run blocked in wait, so it sees stopped and returns.
      synchronized(this) {
         this.notify();
      }

      // ringBuffer is dropped last. A later writeBytes returns on closed before it could allocate
      // a new one.
      this.ringBuffer = null;
   }

   /**
    * Only mode -78 copies; other modes allocate the buffer if needed and return without queuing
    * anything.
    */
   final void writeBytes(int length, byte[] bytes, byte mode, int offset) throws IOException {
      boolean startCopying = client.flowFlag != 0;

      try {
         boolean resume = true;
         ++enqueueCalls;
         if(this.closed) {
            return;
         }

         if(this.ringBuffer == null) {
            this.ringBuffer = new byte[5000];
         }

         synchronized(this) {
            if(mode == -78) {
               int copied = 0;
               // When client.flowFlag is nonzero, the first byte is copied before length is
               // checked.
               boolean copyStep = startCopying;

               while(true) {
                  if(copyStep) {
                     this.ringBuffer[this.writePos] = bytes[offset + copied];
                     this.writePos = (this.writePos + 1) % 5000;
                     // At most 4899 bytes may be pending. With readPos 0, the byte that moves
                     // writePos to 4900 is stored and then rejected with an IOException.
                     if((4900 + this.readPos) % 5000 == this.writePos) {
                        throw new IOException("buffer overflow");
                     }

                     ++copied;
                     copyStep = false;
                     continue;
                  }

                  if(copied >= length) {
                     // Wakes run to send the newly queued bytes.
                     this.notify();
                     break;
                  }

                  copyStep = resume;
               }
            }

         }
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.F(" + length + ',' + (bytes != null?"{...}":"null") + ',' + mode + ',' + offset + ')');
      }
   }

   /**
    * When nothing is false, sharedBuffer is also cleared. An interrupt ends the sleep early and is
    * ignored, and Thread.sleep clears the interrupt status when it throws.
    */
   static final void sleep(boolean nothing, long time) {
      try {
         ++sleepCalls;
         if(!nothing) {
            sharedBuffer = null;
         }

         try {
            Thread.sleep(time);
         } catch (InterruptedException e) {
            ;
         }

      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.A(" + nothing + ',' + time + ')');
      }
   }

   /**
    * Any check of -92 or above returns 1 without touching the stream. Lower values give 0 when
    * closed, and input.available() otherwise.
    */
   final int probe(int check) throws IOException {
      try {
         if(check >= -92) {
            return 1;
         } else {
            ++availableCalls;
            if(this.closed) {
               return 0;
            } else {
               return this.input.available();
            }
         }
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.B(" + check + ')');
      }
   }

   /**
    * Returns 0 when closed, otherwise the next byte as 0 to 255. A check other than 5000 first
    * runs the writer loop on this thread, which returns only once stopped is set.
    */
   final int readByte(int check) throws IOException {
      try {
         boolean open = true;
         ++readByteCalls;
         if(this.closed) {
            open = false;
         }

         if(!open) {
            return 0;
         } else {
            if(check != 5000) {
               this.run();
            }

            // With flag -112, readBytes's guard is 93 / ((-112 + 37) / 45) = 93 / -1, so it
            // does not throw.
            this.readBytes(1, 0, this.singleByte, (byte)-112);
            return this.singleByte[0] & 255;
         }
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.C(" + check + ')');
      }
   }

   /**
    * Reads bytes from PacketStream.stringPosition up to a zero byte, then skips that terminator.
    * Each byte is cast straight to char, so negative bytes become high chars. Without a terminator
    * the scan runs off the array.
    */
   static final String readCString(int i) {
      try {
         ++stringCalls;
         String result = "";
         // An i of 24 or less returns null and leaves stringPosition alone. Otherwise the bytes
         // 'h', 'i', 0 give "hi" and move stringPosition forward by three.
         if(i <= 24) {
            return null;
         } else {
            while(ReadBuffer.stringData[PacketStream.stringPosition] != 0) {
               result = result + (char)ReadBuffer.stringData[PacketStream.stringPosition++];
            }

            ++PacketStream.stringPosition;
            return result;
         }
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.H(" + i + ')');
      }
   }

   /**
    * Blocks until len bytes have been read into dst at off. A read result of 0 or less throws
    * IOException("EOF"), with the bytes read so far already in dst. When closed, it returns
    * without reading.
    */
   final void readBytes(int len, int off, byte[] dst, byte flag) throws IOException {
      boolean flowSet = client.flowFlag != 0;

      try {
         boolean open = true;
         ++readFullCalls;
         int filled = 0;
         // divides by zero for flag values near -37
         int guard = 93 / ((flag - -37) / 45);
         boolean resume = true;
         if(this.closed) {
            open = false;
         }

         if(open) {
            boolean checkDone = !flowSet;

            while(true) {
               int read;
               if(checkDone) {
                  if(len <= filled) {
                     return;
                  }

                  checkDone = false;
                  continue;
               }

               // Each read asks only for what is still missing: len 4 with 3 filled requests 1
               // byte at off + 3.
               read = this.input.read(dst, off + filled, len - filled);
               if(read <= 0) {
                  break;
               }

               filled += read;
               checkDone = resume;
            }

            throw new IOException("EOF");
         }
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.E(" + len + ',' + off + ',' + (dst != null?"{...}":"null") + ',' + flag + ')');
      }
   }

   /**
    * Writer loop. It returns once stopped is set and reports write failures through timedOut and
    * errorMessage instead of throwing.
    */
   public final void run() {
      boolean flowSet = client.flowFlag != 0;

      try {
         boolean resume = true;
         ++runCalls;
         boolean pending = flowSet;

         while(true) {
            // Each pass checks stopped before it waits for data.
            while(!pending) {
               if(this.stopped) {
                  return;
               }

               pending = resume;
            }

            int start;
            int count;
            synchronized(this) {
               if(this.writePos == this.readPos) {
                  try {
                     // A notify from writeBytes or clearError, or a spurious wakeup, ends the
                     // wait. If the buffer is still empty, count is 0 and the loop goes round
                     // again.
                     this.wait();
                  } catch (InterruptedException e) {
                     ;
                  }
               }

               boolean halted = this.stopped;
               if(halted) {
                  return;
               }

               // Only the contiguous span is sent. With readPos 4990 and writePos 10, the first
               // pass sends 4990 to 4999 and wraps readPos to 0, and the next pass sends 0 to 9.
               start = this.readPos;
               if(this.readPos > this.writePos) {
                  count = 5000 - this.readPos;
                  if(flowSet) {
                     count = this.writePos - this.readPos;
                  }
               } else {
                  count = this.writePos - this.readPos;
               }
            }

            if(count > 0) {
               try {
                  // The write runs outside the lock, so writeBytes can keep queuing meanwhile.
                  this.output.write(this.ringBuffer, start, count);
               } catch (IOException e) {
                  // Failures are recorded, not thrown, and readPos still advances past the span.
                  this.timedOut = true;
                  this.errorMessage = "Twriter:" + e;
               }

               this.readPos = (this.readPos - -count) % 5000;

               try {
                  // Flushes only once the queue is drained, so one flush covers several writes.
                  if(this.readPos == this.writePos) {
                     this.output.flush();
                  }
               } catch (IOException e) {
                  this.errorMessage = "Twriter:" + e;
                  this.timedOut = true;
               }
            }

            pending = false;
         }
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.run(" + ')');
      }
   }

   /**
    * stopped stays true unless both streams are obtained, so after a failure there run returns at
    * once. listener.attach is called last, once the pump is fully set up.
    */
   SocketPump(Socket socketIn, AppletInfo listener) throws IOException {
      this.stopped = true;
      this.readPos = 0;

      try {
         this.socket = socketIn;
         this.input = socketIn.getInputStream();
         this.output = socketIn.getOutputStream();
         this.stopped = false;
         listener.attach(this, 1);
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "ea.<init>(" + (socketIn != null?"{...}":"null") + ',' + (listener != null?"{...}":"null") + ')');
      }
   }
}
