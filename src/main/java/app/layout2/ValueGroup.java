/*
 * Pairs an arbitrary key with a NodeList2 of the nodes added under it; the two-argument
 * constructor creates the group already holding its first node, and getNodes returns an iterator
 * over that list.
 */
package app.layout2;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;

class ValueGroup {
   private final Object key;
   private final NodeList2 nodes;
   
   ValueGroup(Object key)
   {
      super();
      this.key = key;
      this.nodes = new NodeList2();
   }
   
   ValueGroup(Object key, Node2 node)
   {
      this(key);
      this.add(node);
   }
   
   Object getKey()
   {
      return this.key;
   }
   
   void add(Node2 node)
   {
      this.nodes.add(node);
   }
   
   NodeIterator getNodes()
   {
      return ((this.nodes.iterator4()));
   }
   
   int size()
   {
      return this.nodes.size();
   }
}
