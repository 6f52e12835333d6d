/**
 * Plain node record holding links and data with no behavior; tag and next are volatile.
 */
public class LinkNode {
   LinkNode prev;
   public volatile int tag = 0;
   public int index;
   Object attachment;
   int sortKey;
   public volatile Object next;
}
