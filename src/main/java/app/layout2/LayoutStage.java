/*
 * Base for stages that gather layouts from a graph and drive them through shared phases.
 * initialize reads the graph's filter, type and connector providers and asks the subclass for its
 * layouts through collectRows. It then lays them out over a NodeGroup helper and records their
 * roots in nodeValues. applyAll, finalizeAll, finish and resetAll call one phase on the collected
 * layouts, and exportRoots copies root shouldLayout results into a map. shouldPlace and the other
 * predicates let subclasses decide which nodes to handle.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.NodeGroup;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Reader;
import app.layout.Connector;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.Analysis;

import java.util.Iterator;
import java.util.List;

abstract class LayoutStage {
   /**
    * Returned by valueOrSentinel when a node has no type value, so that method always yields a
    * non-null object.
    */
   static final Object NO_VALUE = new Object();
   protected final NodeMap nodeValues;
   private Reader enabledReader;
   private Reader hiddenReader;
   private Reader filter;
   private Reader connectors;
   protected Reader typeReader;
   protected List<Object> layouts;
   protected Attribute config;
   protected NodeGroup helper;
   protected int stageIndex;
   
   LayoutStage(Attribute config, NodeMap nodeEntries)
   {
      super();
      this.config = config;
      this.nodeValues = nodeEntries;
   }
   
   public void initialize(Graph context)
   {
      this.helper = new NodeGroup(context);
      this.hiddenReader = context.getProperty(Attribute.HIDDEN);
      this.enabledReader = context.getProperty(FilterMode.affectedNodesKey);
      int[] guard = Guard.getGuard();
      this.filter = context.getProperty(Attribute.MANDATORY_FILTER);
      this.connectors = context.getProperty(Analysis.partitionCellIdKey);
      this.typeReader = context.getProperty(FilterMode.nodeTypeKey);
      // collectRows runs after the providers are read, so subclasses may use typeReader inside it.
      this.layouts = this.collectRows(context);
      Iterator layoutIt = this.layouts.iterator();

      while(layoutIt.hasNext())
      {
         BaseLayout layout = (BaseLayout) layoutIt.next();
         layout.layout(this.helper);
         // A layout is recorded against its root only when it has a root and nodeValues was
         // supplied; hasEntry and shouldPlace read this map later.
         if(layout.root != null && this.nodeValues != null)
            this.nodeValues.set(layout.root, layout);
         if(guard == null)
            break;
      }
   }
   
   abstract List<Object> collectRows(Graph graph);
   
   protected boolean shouldPlace(Node2 n)
   {
      // Checks run in order: excluded by the affected-nodes provider, matched by the mandatory
      // filter, hidden (only when the config is not strict), then a recorded layout's ready flag;
      // a node hit by none of these is placed.
      if(this.isExcluded(n))
         return false;
      else if(this.isFiltered(n))
         return false;
      else if(!this.config.isStrict() && this.hiddenReader != null && this.hiddenReader.readBoolean(n))
         return false;
      else if(this.hasEntry(n))
      {
         BaseLayout layout = (BaseLayout) this.nodeValues.read(n);
         return layout.ready;
      } else
         return true;
   }
   
   protected boolean hasEntry(Node2 n)
   {
      return this.nodeValues != null && this.nodeValues.read(n) != null;
   }
   
   protected boolean isExcluded(Node2 n)
   {
      return this.enabledReader != null && !this.enabledReader.readBoolean(n);
   }
   
   protected boolean isFiltered(Node2 n)
   {
      return this.filter != null && this.filter.readBoolean(n);
   }
   
   protected Object valueOrSentinel(Node2 n)
   {
      Object val = this.typeReader == null ? null : this.typeReader.read(n);
      return (((val == null ? LayoutStage.NO_VALUE : val))); 
   }
   
   boolean sameConnector(Node2 n, Node2 other)
   {
      if(this.connectors == null)
         return true;
      else
      {
         Connector c0 = (Connector)this.connectors.read(n);
         Connector c1 = (Connector)this.connectors.read(other);
         // Null-safe equality: two nodes without connectors match, while one with and one without
         // do not.
         return (((c0 != null ? c0.equals(c1) : c1 == null))); 
      }
   }
   
   /**
    * Must follow initialize, since layouts and helper are only assigned there; called earlier, the
    * iterator call throws NullPointerException.
    */
   void applyAll()
   {
      int[] guard = Guard.getGuard();
      Iterator layoutIt = this.layouts.iterator();

      while(layoutIt.hasNext())
      {
         BaseLayout layout = (BaseLayout) layoutIt.next();
         layout.prepare(this.helper);
         if(guard == null)
            break;
      }
   }
   
   void finalizeAll()
   {
      int[] guard = Guard.getGuard();
      Iterator layoutIt = this.layouts.iterator();

      while(layoutIt.hasNext())
      {
         BaseLayout layout = (BaseLayout) layoutIt.next();
         layout.finalizeLayout(this.helper);
         if(guard == null)
            break;
      }
   }
   
   public void finish()
   {
      int[] guard = Guard.getGuard();
      Iterator layoutIt = this.layouts.iterator();

      while(layoutIt.hasNext())
      {
         BaseLayout layout = (BaseLayout) layoutIt.next();
         layout.finish(this.helper);
         if(guard == null)
            break;
      }
   }
   
   void resetAll()
   {
      int[] guard = Guard.getGuard();
      Iterator layoutIt = this.layouts.iterator();

      while(layoutIt.hasNext())
      {
         BaseLayout layout = (BaseLayout) layoutIt.next();
         layout.reset(this.helper);
         if(guard == null)
            break;
      }
   }
   
   void exportRoots(NodeMap rootMap)
   {
      int[] guard = Guard.getGuard();
      Iterator layoutIt = this.layouts.iterator();

      while(layoutIt.hasNext())
      {
         BaseLayout layout = (BaseLayout) layoutIt.next();
         if(layout.root != null)
            rootMap.set(layout.root, layout.shouldLayout());
         if(guard == null)
            break;
      }
   }
}
