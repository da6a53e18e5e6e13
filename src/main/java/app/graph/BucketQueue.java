/*
 * Keeps graph nodes in a list of level-ordered buckets, each Bucket holding nodes that share one
 * integer level, so the lowest or highest level can be taken from either end of the list. Two node
 * maps give each queued node direct access to its place: leftLinks holds its item inside the
 * bucket and rightLinks holds the list cell of that bucket. Every method that moves or removes a
 * node updates both maps, and empty buckets are dropped lazily when polling or peeking.
 */
package app.graph;

import app.graph2.EdgeCounter;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.util.CursorCollection;
import app.util.Marker;

/**
 * Priority queue that keeps nodes in buckets ordered by an integer level.
 */
class BucketQueue implements EdgeCounter {
   /**
    * Per node, its item inside its bucket, used to unlink the node without a search.
    */
   NodeMap leftLinks;
   /**
    * Per node, the list cell of its bucket; the Bucket behind that cell gives the node's level,
    * and a null entry means the node is not queued.
    */
   NodeMap rightLinks;
   Graph graph;
   Guard buckets;
   int size;

   public BucketQueue(Graph aGraph) {
      graph = aGraph;
      leftLinks = graph.createNodeMap();
      rightLinks = graph.createNodeMap();
      buckets = new Guard();
      size = 0;
   }

   public BucketQueue(Graph aGraph, Reader numbers, int minDistance, int maxDistance) {
      this(aGraph, numbers, minDistance, maxDistance, null);
   }

   public BucketQueue(Graph aGraph, Reader numbers, int minDistance,
                      int maxDistance, Reader selectedNodes) {
      this(aGraph);
      initBuckets(numbers, minDistance, maxDistance, selectedNodes);
   }

   /**
    * Builds a bucket for every level from minDistance to maxDistance and puts each selected node
    * at the front of its bucket, taking all nodes when selectedNodes is null. It then appends the
    * buckets in ascending order. Each read level must lie in that range: minDistance 2 and
    * maxDistance 5 give four buckets, and a node read as 4 lands at index 4 - 2 = 2.
    */
   void initBuckets(Reader numbers, int minDistance, int maxDistance, Reader selectedNodes) {
      // Build the initial list
      NodeList2[] bucketArray = new NodeList2[maxDistance
            - minDistance + 1];
      int[] guard = Guard.getGuard();
      int cursorIndex = minDistance;
      while (true) {
         if (cursorIndex <= maxDistance) {
            bucketArray[cursorIndex - minDistance] = new Bucket(cursorIndex);
            ++cursorIndex;
            if (guard == null)
               break;
            continue;
         }
         NodeIterator listNodes = graph.nodes();
         while (listNodes.hasMore()) {
            Node2 curNode = listNodes.current2();
            if ((selectedNodes == null)
                  || (selectedNodes.readBoolean(curNode))) {
               leftLinks
                     .set(curNode, bucketArray[numbers.readInt(curNode)
                           - minDistance].addFirst(curNode));
               ++size;
            }
            listNodes.advance();
            if (guard == null)
               break;
         }
         cursorIndex = 0;
         break;
      }
      while (cursorIndex < bucketArray.length) {
         NodeList2 b = bucketArray[cursorIndex];
         // rightLinks can only be filled once the bucket's cell exists, which is why this second
         // pass follows the node loop.
         ListNode bucketNode = buckets.addLast(b);
         NodeIterator listNodes = b.iterator4();
         while (true) {
            if (listNodes.hasMore()) {
               rightLinks.set(listNodes.current2(), bucketNode);
               listNodes.advance();
               if (guard == null)
                  break;
               continue;
            }
            ++cursorIndex;
            break;
         }
         if (guard == null)
            return;
      }
   }

   // EdgeCounter implementation
   // ============================
   @Override
   public void insert(Node2 entity, int value) {
      int[] guard = Guard.getGuard();
      // Finds or makes the bucket whose level equals value and links entity to it. Levels outside
      // the current range grow the list one level at a time, so levels stay contiguous: a first
      // bucket at level 5 and a value of 3 add buckets 4 and 3 at the front and put entity in
      // bucket 3.
      ++size;
      if (buckets.isEmpty()) {
         // If the list of buckets is empty, then create the bucket and link
         // it to the node
         Bucket b = new Bucket(value);
         ListNode linkNode = buckets.addFirst(b);
         link(linkNode, b.addLast(entity), entity);
         return;
      }
      // If the value lies below the first bucket, then create new ones as needed.
      Bucket cur = (Bucket) buckets.peekFirstValue();
      if (cur.getLevel() > value) {
         while (cur.getLevel() > value) {
            cur = new Bucket(cur.getLevel() - 1);
            buckets.addFirst(cur);
            if (guard == null)
               return;
         }
         link(buckets.head(), cur.addLast(entity), entity);
         return;
      }
      // Likewise, if the value lies above the last bucket, create new ones.
      cur = (Bucket) buckets.peekLastValue();
      if (cur.getLevel() < value) {
         while (cur.getLevel() < value) {
            cur = new Bucket(cur.getLevel() + 1);
            buckets.addLast(cur);
            if (guard == null)
               return;
         }
         link(buckets.tail(), cur.addLast(entity), entity);
         return;
      }
      // Otherwise, look for the right bucket
      ListNode cursorIndex = buckets.head();
      while (cursorIndex != null) {
         cur = (Bucket) cursorIndex.getValue();
         if (guard == null)
            return;
         if (cur.getLevel() == value)
            break;
         cursorIndex = cursorIndex.getPrev();
      }
      link(cursorIndex, cur.addLast(entity), entity);
   }

   /**
    * Every placement must set both maps, or later moves and removals read stale cells.
    */
   private void link(ListNode bucketNode, ListNode itemNode, Node2 entity) {
      rightLinks.set(entity, bucketNode);
      leftLinks.set(entity, itemNode);
   }

   /**
    * Lowers the level one bucket per step through moveDown. From level 7 to newValue 4 that is
    * three moves, and a newValue at or above the current level changes nothing.
    */
   @Override
   public void decreaseKey(Node2 entity, int newValue) {
      // First, find the current bucket
      ListNode edgeNode = (ListNode) leftLinks.read(entity);
      ListNode bucketNode = (ListNode) rightLinks.read(entity);
      int[] guard = Guard.getGuard();
      Bucket curBucket = (Bucket) bucketNode.getValue();
      // If the current bucket has a higher level than the new value
      for (int cursorIndex = curBucket.getLevel(); newValue < cursorIndex; --cursorIndex) {
         // Remove the node from the current bucket, and place it in the
         // next smaller bucket.
         moveDown(entity);
         if (guard == null)
            break;
      }
   }

   /**
    * Counterpart of decreaseKey using moveUp; going from level 2 to newValue 5 makes three calls.
    */
   public void moveUpTo(Node2 entity, int newValue) {
      ListNode edgeNode = (ListNode) leftLinks.read(entity);
      int[] guard = Guard.getGuard();
      ListNode bucketNode = (ListNode) rightLinks.read(entity);
      Bucket curBucket = (Bucket) bucketNode.getValue();
      for (int cursorIndex = curBucket.getLevel(); newValue > cursorIndex; ++cursorIndex) {
         moveUp(entity);
         if (guard == null)
            break;
      }
   }

   @Override
   public int indexOf(Node2 entity) {
      // The level lives on the bucket, not the node, so entity must currently be queued.
      ListNode curNode = (ListNode) rightLinks.read(entity);
      Bucket parentBucket = (Bucket) curNode.getValue();
      return parentBucket.getLevel();
   }

   @Override
   public Node2 peek() {
      Object firstBucket;
      int[] guard = Guard.getGuard();
      while (true) {
         // Empty buckets at the front are discarded, and the first node of the first non-empty
         // bucket is returned without being removed.
         if (((NodeList2) buckets.peekFirstValue()).isEmpty()) {
            firstBucket = buckets.pollFirst();
            if (guard == null)
               break;
            continue;
         }
         firstBucket = buckets.peekFirstValue();
         break;
      }
      return ((NodeList2) firstBucket).head2();
   }

   @Override
   public void removeAll() {
      // Only the bucket list and the count are reset; both link maps keep their entries.
      buckets.clear();
      size = 0;
   }

   @Override
   public void clear() {
      graph.disposeNodeMap(rightLinks);
      graph.disposeNodeMap(leftLinks);
   }

   @Override
   public boolean isEmpty2() {
      return (size == 0);
   }

   @Override
   public boolean contains(Node2 entity) {
      // Membership depends on every removal path setting rightLinks to null.
      return rightLinks.read(entity) != null;
   }

   public int getSize() {
      return size;
   }

   public void moveUp(Node2 entity) {
      ListNode edgeNode = (ListNode) leftLinks.read(entity);
      ListNode bucketNode = (ListNode) rightLinks.read(entity);
      Bucket curBucket = (Bucket) bucketNode.getValue();
      NodeList2 newBucket = null;
      // The neighbouring cell comes from getPrev; when there is none, a bucket one level above the
      // current one is appended at the end of the list.
      ListNode bucketLink = bucketNode.getPrev();
      if (bucketLink != null) {
         newBucket = (NodeList2) bucketLink.getValue();
         rightLinks.set(entity, bucketLink);
      } else {
         newBucket = new Bucket(curBucket.getLevel() + 1);
         bucketLink = buckets.addLast(newBucket);
         rightLinks.set(entity, bucketLink);
      }
      // The node leaves its old bucket through the stored item and gets a fresh item at the front
      // of the new bucket, which replaces the stored one.
      curBucket.unlink(edgeNode);
      edgeNode = newBucket.addFirst(entity);
      leftLinks.set(entity, edgeNode);
   }

   public void moveDown(Node2 entity) {
      ListNode edgeNode = (ListNode) leftLinks.read(entity);
      ListNode bucketNode = (ListNode) rightLinks.read(entity);
      Bucket curBucket = (Bucket) bucketNode.getValue();
      NodeList2 newBucket = null;
      // Mirror of moveUp: getNext gives the neighbour, and when it is missing a bucket one level
      // lower is created at the front.
      ListNode bucketLink = bucketNode.getNext();
      if (bucketLink != null) {
         newBucket = (NodeList2) bucketLink.getValue();
         rightLinks.set(entity, bucketLink);
      } else {
         // No lower bucket yet, so create a new first one
         newBucket = new Bucket(curBucket.getLevel() - 1);
         bucketLink = buckets.addFirst(newBucket);
         rightLinks.set(entity, bucketLink);
      }
      curBucket.unlink(edgeNode);
      edgeNode = newBucket.addFirst(entity);
      leftLinks.set(entity, edgeNode);
   }

   public void unlink(Node2 entity) {
      ListNode edgeNode = (ListNode) leftLinks.read(entity);
      ListNode bucketNode = (ListNode) rightLinks.read(entity);
      leftLinks.set(entity, null);
      rightLinks.set(entity, null);
      NodeList2 bucket = (NodeList2) bucketNode.getValue();
      bucket.unlink(edgeNode);
   }

   @Override
   public Node2 removeFirst() {
      return pollLowest();
   }

   public Node2 pollLowest() {
      NodeList2 b;
      Node2 entity;
      int[] guard = Guard.getGuard();
      // Drops empty buckets at the low end, then counts one node as taken.
      while (true) {
         if (((NodeList2) buckets.peekFirstValue()).isEmpty()) {
            buckets.pollFirst();
            if (guard == null)
               break;
            continue;
         }
         --size;
         break;
      }
      b = (NodeList2) buckets.peekFirstValue();
      entity = b.head2();
      // The first node of the lowest bucket is returned with both links cleared, so contains is
      // false for it afterwards.
      rightLinks.set(entity, null);
      leftLinks.set(entity, null);
      return entity;
   }

   public Node2 pollHighest() {
      NodeList2 b;
      Node2 entity;
      int[] guard = Guard.getGuard();
      // Same as pollLowest, but works from the high end through pollLast.
      while (true) {
         if (((NodeList2) buckets.peekLastValue()).isEmpty()) {
            buckets.pollLast();
            if (guard == null)
               break;
            continue;
         }
         --size;
         break;
      }
      b = (NodeList2) buckets.peekLastValue();
      entity = b.head2();
      rightLinks.set(entity, null);
      leftLinks.set(entity, null);
      return entity;
   }

   @Deprecated
   @Marker
   public static class Bucket extends NodeList2 implements CursorCollection<java.lang.Object> {
      int level; // The level of all the items in this bucket.

      Bucket(int aLevel) {
         level = aLevel;
      }

      @Deprecated
      @Marker
      public int getLevel() {
         return level;
      }
   }
}
