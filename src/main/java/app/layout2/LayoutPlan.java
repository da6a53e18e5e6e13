/*
 * Holds the working state of a force-directed pass over a Graph: one NodeInfo per node, stored at
 * the node's index, plus a reusable pool of SpringEdge objects. connect links two NodeInfos with a
 * spring, and computeTotal commits per-cell force and sums spring energy. flush writes the
 * computed centers of non-fixed nodes back to the graph. reset drops the springs between passes
 * while keeping their objects for reuse by later connect calls.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Graph;

import java.util.ArrayList;

class LayoutPlan {
   private final Graph graph;
   private final NodeInfo[] cells;
   private final Guard pending;
   private ArrayList springEdges;
   private ArrayList pendingList;
   private int edgeCount;
   
   LayoutPlan(Graph gc, double nodeOverlap, Reader dc)
   {
      super();
      this.graph = gc;
      this.edgeCount = 0;
      // Only an initial capacity of four springs per node, so 10 nodes start with room for 40; the
      // list grows past that.
      this.springEdges = new ArrayList(gc.nodeCount() * 4);
      int[] guard = Guard.getGuard();
      this.cells = new NodeInfo[gc.nodeCount()];
      this.pendingList = new ArrayList(gc.nodeCount());
      this.pending = new Guard();
      Reader fixedReader = gc.getProperty(OrganicLayoutStage.fixedNodeKey);
      NodeIterator nodeIt = gc.nodeIterator();

      while(nodeIt.hasNext())
      {
         Node2 node = nodeIt.current2();
         // A node is fixed only when the graph carries a fixedNodeKey provider that answers true
         // for it; fixed nodes go into cells and pending but not pendingList, so flush never moves
         // them.
         boolean fixed = fixedReader != null && fixedReader.readBoolean(node);
         boolean compact = dc != null && dc.readBoolean(node);
         NodeInfo info = new NodeInfo(node, fixed, gc.getBounds(node), nodeOverlap, compact);
         if(!fixed)
            this.pendingList.add(info);
         
         // node.getIndex() must lie in 0..nodeCount-1, or this store throws
         // ArrayIndexOutOfBoundsException.
         this.cells[node.getIndex()] = info;
         this.pending.add(info);
         nodeIt.next();
         if(guard == null)
            break;
      }
      
   }
   
   public Graph getContext()
   {
      return this.graph;
   }
   
   public Point centerOf(Node2 node)
   {
      return this.nodeInfo(node).getCenterPoint();
   }
   
   public NodeInfo nodeInfo(Node2 node)
   {
      return this.nodeInfo(node.getIndex());
   }
   
   public NodeInfo nodeInfo(int nodeIndex)
   {
      return this.cells[nodeIndex];
   }
   
   public NodeInfo[] getCells()
   {
      // Returns a copy of the array so callers cannot replace entries; the NodeInfo objects
      // themselves are shared.
      NodeInfo[] result = new NodeInfo[this.cells.length];
      System.arraycopy(this.cells, 0, result, 0, this.cells.length);
      return result;
   }
   
   public double computeTotal()
   {
      double temperature = 0.0D;
      int[] guard = Guard.getGuard();
      int i = 0;

      while(true)
      {
         if(i < this.cells.length)
         {
            this.cells[i].commitForce();
            ++i;
            if(guard != null)
               continue;
         }
         else
            i = 0;
         break;
      }
      
      while(i < this.edgeCount)
      {
         SpringEdge spring = (SpringEdge)this.springEdges.get(i);
         NodeInfo sourceInfo = spring.getFrom();
         NodeInfo targetInfo = spring.getTo();
         // Springs whose endpoints are both circular contribute nothing; otherwise the spring's
         // energy is added to both endpoints and to the returned total.
         if(!sourceInfo.isCircular() || !targetInfo.isCircular())
         {
            double energy = spring.computeEnergy();
            sourceInfo.addForce(energy);
            targetInfo.addForce(energy);
            temperature += energy;
         }
         
         ++i;
         if(guard == null)
            break;
      }
      
      return temperature;
   }
   
   public SpringEdge springEdgeAt(int edgeIndex)
   {
      return (((SpringEdge) this.springEdges.get(edgeIndex)));
   }
   
   public int getCellCount()
   {
      return this.cells.length;
   }
   
   public int getEdgeCount()
   {
      return this.edgeCount;
   }
   
   /**
    * Returns the live list, not a copy, so changes to it affect what flush writes back.
    */
   public ArrayList getPendingList()
   {
      return this.pendingList;
   }
   
   public Guard cells()
   {
      return this.pending;
   }
   
   public SpringEdge connect(NodeInfo from, NodeInfo to)
   {
      int[] guard = Guard.getGuard();
      SpringEdge edge;
      // Reuses a pooled spring left from before the last reset when one is available: with 5
      // pooled springs and edgeCount 2, the next call rewires slot 2 instead of allocating.
      if(this.edgeCount < this.springEdges.size())
      {
         edge = (SpringEdge)this.springEdges.get(this.edgeCount);
         edge.setFrom(from);
         edge.setTo(to);
         if(guard != null)
         {
            ++this.edgeCount;
            from.addEdge(edge);
            to.addEdge(edge);
            return edge;
         }
      }

      edge = new SpringEdge(from, to);
      this.springEdges.add(edge);
      ++this.edgeCount;
      from.addEdge(edge);
      to.addEdge(edge);
      return edge;
   }
   
   public void flush()
   {
      int[] guard = Guard.getGuard();
      
      for(int i = 0; i < this.pendingList.size(); ++i)
      {
         NodeInfo cell = (NodeInfo)this.pendingList.get(i);
         this.graph.setCenter(cell.getNode(), cell.getX(), cell.getY());
         if(guard == null)
            break;
      }
      
   }
   
   public void reset()
   {
      // Pooled SpringEdge objects stay in springEdges; only the count and the per-node edge lists
      // are cleared.
      this.edgeCount = 0;
      int[] guard = Guard.getGuard();
      
      for(int i = 0; i < this.cells.length; ++i)
      {
         this.cells[i].clearEdges();
         if(guard == null)
            break;
      }
      
   }
}
