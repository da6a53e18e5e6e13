/*
 * Pairs an owner node with an index; label and rank start at zero.
 */
package app.graph.cluster;

import app.graph2.Node2;

class Slot {
   Slot(Node2 owner, int index) {
      this.owner = owner;
      this.index = index;
   }

   Node2 owner;
   int index;
   int label;
   int rank;
}
