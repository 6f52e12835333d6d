/**
 * Blends a run of ints in dst with values looked up in table. mixBlock writes -remaining elements
 * starting at outPos, each one an accumulator from table plus a shifted and masked dst value. The
 * accumulator is reloaded from table every fourth element, indexed by bits of sourcePos, which
 * moves forward by four times stepA on each reload. Full blocks of sixteen are done first, then a
 * tail of fewer than sixteen. Only dst is changed, since the other arguments are locals, and
 * runtime errors are rethrown through FileBuffer.wrapException with the arguments in the message.
 */
final class BlockMixer {
   static int state;
   static int blockIndex;
   static int[] keyTable = new int[100];
   static int transformCalls;

   static final void mixBlock(int remaining, int stepA, int[] table, int outPos, boolean seedFlag, int accumulator, int sourcePos, int[] dst) {
      int flowFlag = client.flowFlag;

      try {
         ++transformCalls;
         // Only a negative remaining selects work, and its magnitude is the number of elements
         // written.
         if(remaining >= 0) {
            return;
         }

         // The first accumulator comes from the entry sourcePos, before any step is taken.
         accumulator = table[sourcePos >> 48537512 & 255];
         // From here on, every sourcePos advance uses four times the caller's step.
         stepA <<= 2;
         sourcePos += stepA;
         // With seedFlag false, the lookup and step above touch only locals, so the call leaves
         // dst unchanged.
         if(!seedFlag) {
            return;
         }

         // Integer division truncates toward zero, so rounds is minus the number of full
         // 16-element blocks. For remaining = -35 it is -2, so two blocks run and the tail handles
         // the other three.
         int rounds = remaining / 16;
         // When client.flowFlag is nonzero, the first pass skips the rounds check and runs a block
         // straight away.
         boolean checkRounds = flowFlag == 0;

         while(true) {
            if(checkRounds) {
               if(rounds >= 0) {
                  // Java's % keeps the dividend's sign, so -35 % 16 is -3 and tailLength is 3.
                  int tailLength = -(remaining % 16);
                  int tail = 0;
                  boolean checkTail = flowFlag == 0;

                  while(true) {
                     if(checkTail) {
                        if(tail >= tailLength) {
                           return;
                        }

                        checkTail = false;
                     } else {
                        dst[outPos++] = accumulator - -Bits.and(dst[outPos] >> -1775792095, 8355711);
                        if((3 & tail) == 3) {
                           accumulator = table[sourcePos >> -236242168 & 255];
                           // Tail reloads come every fourth element and advance one step, as in
                           // the blocks. stepA was already multiplied by 4 on entry.
                           sourcePos += stepA;
                        }

                        ++tail;
                        checkTail = true;
                     }
                  }
               }

               checkRounds = false;
            } else {
               // Each block writes sixteen elements and reloads the accumulator after every
               // fourth, advancing sourcePos once per reload. Each reload masks sourcePos with its
               // own constant before shifting.
               dst[outPos++] = Bits.and(8355711, dst[outPos] >> -214433087) + accumulator;
               dst[outPos++] = accumulator - -Bits.and(8355711, dst[outPos] >> -1236344863);
               dst[outPos++] = accumulator + Bits.and(8355711, dst[outPos] >> -2077856671);
               dst[outPos++] = (Bits.and(16711422, dst[outPos]) >> -1641704159) + accumulator;
               accumulator = table[(sourcePos & 0xff67) >> -262908536];
               dst[outPos++] = Bits.and(8355711, dst[outPos] >> 1476872353) + accumulator;
               sourcePos += stepA;
               dst[outPos++] = Bits.and(8355711, dst[outPos] >> -1044980159) + accumulator;
               dst[outPos++] = accumulator + Bits.and(8355711, dst[outPos] >> 366205857);
               dst[outPos++] = accumulator - -Bits.and(8355711, dst[outPos] >> 273902337);
               accumulator = table[(0xff6f & sourcePos) >> -2143272568];
               sourcePos += stepA;
               dst[outPos++] = accumulator - -(Bits.and(dst[outPos], 16711422) >> 1050728801);
               dst[outPos++] = (Bits.and(dst[outPos], 16711422) >> 350193089) + accumulator;
               dst[outPos++] = (Bits.and(dst[outPos], 16711423) >> 1446671649) + accumulator;
               dst[outPos++] = Bits.and(8355711, dst[outPos] >> 1104936673) + accumulator;
               accumulator = table[(0xff65 & sourcePos) >> -609897592];
               dst[outPos++] = accumulator - -Bits.and(dst[outPos] >> -1547171807, 8355711);
               sourcePos += stepA;
               dst[outPos++] = accumulator - -Bits.and(dst[outPos] >> 2135785345, 8355711);
               dst[outPos++] = (Bits.and(16711422, dst[outPos]) >> 1225841985) + accumulator;
               dst[outPos++] = Bits.and(dst[outPos] >> -536566911, 8355711) + accumulator;
               accumulator = table[(0xff09 & sourcePos) >> -1277157880];
               sourcePos += stepA;
               // rounds climbs toward zero, and at zero the tail loop takes over.
               ++rounds;
               checkRounds = true;
            }
         }
      } catch (RuntimeException e) {
         // Arrays appear in the wrapped message only as {...} or null.
         throw FileBuffer.wrapException(e, "fb.A(" + remaining + ',' + stepA + ',' + (table != null?"{...}":"null") + ',' + outPos + ',' + seedFlag + ',' + accumulator + ',' + sourcePos + ',' + (dst != null?"{...}":"null") + ')');
      }
   }

   static {
      state = 0;
   }
}
