/*
 * Holds, in final fields, two nodes and a side code, which by the constants below is TOP, BOTTOM
 * or CENTER; the constructor does not check the code.
 */
package A.A.A.C.I;

import app.graph2.Node2;

class PortPair {
   static final byte TOP = 0;
   static final byte BOTTOM = 1;
   static final byte CENTER = 2;
   private final byte side;
   private final Node2 first;
   private final Node2 second;

   public PortPair(byte side, Node2 first, Node2 second) {
      this.side = side;
      this.first = first;
      this.second = second;
   }

   public byte getSide() {
      return this.side;
   }

   public Node2 getFirst() {
      return this.first;
   }

   public Node2 getSecond() {
      return this.second;
   }
}
