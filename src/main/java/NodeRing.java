/**
 * Circular doubly linked list around a sentinel. It is empty when sentinel.next is the sentinel.
 * head is a cursor for firstNode/nextNode.
 */
final class NodeRing {
   /**
    * Iteration cursor: the node nextNode hands out next, or null once the walk has passed the last
    * node.
    */
   private SeedSourceBase head;
   static int[] scratchInts = new int[100];
   static String[] scratchStrings;
   static int[] scratchArray;
   static int insertCalls;
   /**
    * Marks both ends of the ring and is never returned by firstNode or nextNode.
    */
   SeedSourceBase sentinel = new SeedSourceBase();
   static int popFirstCalls;
   static int popHeadCalls;

   public NodeRing() {
      try {
         // Pointing the sentinel at itself makes the ring start empty.
         this.sentinel.next = this.sentinel;
         this.sentinel.prev = this.sentinel;
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "eb.<init>(" + ')');
      }
   }

   /**
    * Detaches node from any list it is in, then aims it between the sentinel and the current first
    * node. Only mode 3 or above splices it in; below that, node's own links are set but the ring
    * is unchanged.
    */
   final void addFirst(int mode, SeedSourceBase node) {
      try {
         ++insertCalls;
         if(node.prev != null) {
            node.unlink((byte)-24);
         }

         node.prev = this.sentinel;
         node.next = this.sentinel.next;
         if(mode < 3) {
            return;
         }

         node.prev.next = node;
         node.next.prev = node;
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "eb.C(" + mode + ',' + (node != null?"{...}":"null") + ')');
      }
   }

   /**
    * Returns the cursor node and moves the cursor on; reaching the sentinel clears the cursor and
    * returns null. Any i other than 7798 first restarts the walk through firstNode.
    */
   final SeedSourceBase nextNode(int i) {
      try {
         ++popHeadCalls;
         if(i != 7798) {
            this.firstNode((byte)-42);
         }

         SeedSourceBase node = this.head;
         if(this.sentinel == node) {
            this.head = null;
            return null;
         } else {
            this.head = node.next;
            return node;
         }
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "eb.B(" + i + ')');
      }
   }

   /**
    * Starts a walk. With a ring of A then B, firstNode returns A and sets head to B, nextNode then
    * returns B, and the next nextNode returns null. An empty ring gives null.
    */
   final SeedSourceBase firstNode(byte flag) {
      try {
         ++popFirstCalls;
         SeedSourceBase node = this.sentinel.next;
         if(node == this.sentinel) {
            this.head = null;
            return null;
         } else {
            // Only flag -119 skips the addFirst call.
            if(flag != -119) {
               this.addFirst(-48, null);
            }

            this.head = node.next;
            return node;
         }
      } catch (RuntimeException e) {
         throw FileBuffer.wrapException(e, "eb.A(" + flag + ')');
      }
   }
}
