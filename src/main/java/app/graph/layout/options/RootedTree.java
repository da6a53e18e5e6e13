/*
 * Wraps a graph as a tree rooted at a given node, or at the first node whose getSecondSize() is 0,
 * and answers parent, root, leaf and height queries; children come from each node's
 * primaryCursorView.
 */
package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.Factory;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.layout.Graph;

class RootedTree {
   Graph graph;
   Node2 root;

   public RootedTree(Graph graph) {
      this.graph = graph;
      this.findRoot();
   }

   public RootedTree(Graph graph, Node2 root) {
      this.graph = graph;
      this.root = root;
   }

   public Node2 parentNode(Node2 node) {
      Edge e = this.parentEdge(node);
      return e == null?null:e.getSource();
   }

   /**
    * The parent link is the first edge from forwardCursorFrom(null); parentNode returns its
    * source, or null when there is no such edge.
    */
   public Edge parentEdge(Node2 node) {
      return node.forwardCursorFrom((Edge)null).currentEdge();
   }

   public boolean isRoot(Node2 node) {
      return this.root == node;
   }

   /**
    * A tree built without a root searches on first access; if no node qualifies, the result stays
    * null.
    */
   public Node2 getRoot() {
      if(this.root == null) {
         this.findRoot();
      }

      return this.root;
   }

   /**
    * Reads the field, not getRoot, so an unresolved root yields -1 without a search.
    */
   public int height() {
      return this.root == null?-1:this.computeHeight(this.root);
   }

   /**
    * Depth-first with a stack: each node's depth (root 1, child parent + 1) goes into a node map
    * and the largest is kept, so a root, a child and a grandchild give 3.
    */
   private int computeHeight(Node2 root) {
      boolean lenient = AbstractLayouter.isLenient();
      NodeMap m = Factory.createSourceReadable();
      if(root == null) {
         return -1;
      } else {
         int maxHeight = 1;
         Guard stack = new Guard();
         stack.pushFirst(root);
         m.set(root, maxHeight);

         while(true) {
            while(!stack.isEmpty()) {
               Node2 node = (Node2)stack.pollFirst();
               int currentHeight = m.readInt(node);
               if(!lenient) {
                  return currentHeight;
               }

               if(currentHeight > maxHeight) {
                  maxHeight = currentHeight;
               }

               NodeIterator succ = node.primaryCursorView();

               do {
                  if(!succ.hasMore()) {
                     if(!lenient) {
                        return maxHeight;
                     }
                     break;
                  }

                  Node2 next = succ.current2();
                  m.set(next, currentHeight + 1);
                  stack.pushFirst(next);
                  succ.advance();
               } while(lenient);
            }

            return maxHeight;
         }
      }
   }

   public boolean isLeaf(Node2 node) {
      return (node.getSize() == 0);
   }

   private void findRoot() {
      boolean lenient = AbstractLayouter.isLenient();
      NodeIterator iter = this.graph.nodes();

      do {
         if(!iter.hasMore()) {
            return;
         }

         if(iter.current2().getSecondSize() == 0) {
            this.root = iter.current2();
            return;
         }

         iter.advance();
      } while(lenient);

   }
}
