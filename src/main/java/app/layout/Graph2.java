/*
 * Wraps another layouter so that, while it runs, selected group nodes are moved into a NodeGroup
 * and the three grouping readers are taken off the graph; both are put back afterwards. layout and
 * the beginEdit/endEdit pair use the same order: loadEditBuffer, stashAttributes, the wrapped
 * work, restoreAttributes, commitEditBuffer. The edit buffer and the saved readers are fields
 * shared across these steps, so each begin must be matched by an end before the next begin. With
 * limitToSelection on, edges touching the held nodes get their paths and anchor-end offsets reset
 * when the buffer is committed.
 */
package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.graph2.Reader;

import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Graph2 extends ChainLink
{
   /**
    * Built by loadEditBuffer and consumed by commitEditBuffer, which sets it back to null; while
    * it is null, commitEditBuffer does nothing.
    */
   private NodeGroup editBuffer;
   
   /**
    * Filled by stashAttributes and emptied by restoreAttributes; a field stays null when the graph
    * had no reader under that key, and then nothing is restored for it.
    */
   private Reader savedGroupReader;
   private Reader savedNodeIdReader;
   private Reader savedParentNodeIdReader;
   
   private boolean limitToSelection;
   
   /**
    * Receives the graph in commitEditBuffer and holds the tracking flag and tool; the constructor
    * turns tracking on, so it is on by default.
    */
   private PortKeys session = new PortKeys( (Layouter) null );
   
   public Graph2()
   {
      this( null );
   }
   
   public Graph2( @Nullable Layouter next )
   {
      super( (Layouter) null );
      
      this.session.setTracking( true );
      setNext( next );
   }
   
   public boolean isLimitToSelection()
   {
      return this.limitToSelection;
   }
   
   public void setLimitToSelection( boolean value )
   {
      this.limitToSelection = value;
   }
   
   public boolean isTracking()
   {
      return this.session.isTracking();
   }
   
   public void setTracking( boolean value )
   {
      this.session.setTracking( value );
   }
   
   /**
    * loadEditBuffer must come first: it reads the group, node-id and parent-id readers from the
    * graph, and stashAttributes removes them.
    */
   public void beginEdit( @Nonnull Graph graph )
   {
      loadEditBuffer( graph );
      stashAttributes( graph );
   }
   
   /**
    * Undoes beginEdit in reverse order, putting the readers back before the buffered nodes are
    * committed.
    */
   public void endEdit( @Nonnull Graph graph )
   {
      restoreAttributes( graph );
      commitEditBuffer();
   }
   
   /**
    * Does nothing without a GROUP_KEY reader. Otherwise a node goes to removeNodeAndEdges on a
    * fresh NodeGroup when its group flag is true and either tracking is on or its NODE_ID_KEY
    * value equals some node's PARENT_NODE_ID_KEY value. Example with tracking off: A has parent id
    * g1 and selected B has id g1, so B is taken; selected C with id g2, named as parent by no
    * node, stays.
    */
   void loadEditBuffer( app.graph2.Graph graph )
   {
      String key = Graph.getKey();
      
      Reader selection = graph.getReader( GroupingDataKeys.GROUP_KEY );
      if ( selection != null )
      {
         boolean tracking = isTracking();
         
         Reader nodeId = null, parentNodeId = null;
         HashSet< Object > parentIds = new HashSet< Object >();
         
         // With tracking off the graph needs PARENT_NODE_ID_KEY and NODE_ID_KEY readers, since
         // both are dereferenced; with tracking on the || short-circuits and neither is read.
         if ( !tracking )
         {
            parentNodeId = graph.getReader( GroupingDataKeys.PARENT_NODE_ID_KEY );
            
            NodeIterator it = graph.nodeIterator();
            while ( it.hasMore() )
            {
               parentIds.add( parentNodeId.read( it.current() ) );
               it.advance();
               
               if ( key == null )
               {
                  break;
               }
            }
         }
         
         this.editBuffer = new NodeGroup( graph );
         nodeId = graph.getReader( GroupingDataKeys.NODE_ID_KEY );
         
         NodeIterator it = graph.nodeIterator();
         while ( it.hasMore() )
         {
            Node2 node = it.node();
            if ( selection.readBoolean( node ) && ( tracking || parentIds.contains( nodeId.read( node ) ) ) )
            {
               this.editBuffer.removeNodeAndEdges( node );
            }
            it.advance();
            
            if ( key == null )
            {
               break;
            }
         }
      }
   }
   
   /**
    * Anchors are read from the buffer before flushPending runs and before the field is cleared,
    * and the graph is taken from the buffer rather than passed in.
    */
   void commitEditBuffer()
   {
      String key = Graph.getKey();
      
      if ( this.editBuffer != null )
      {
         HashSet< Node2 > anchors = new HashSet< Node2 >();
         if ( this.limitToSelection )
         {
            NodeIterator it = this.editBuffer.getNodes();
            while ( it.hasMore() )
            {
               anchors.add( it.node() );
               it.advance();
               
               if ( key == null )
               {
                  break;
               }
            }
         }
         
         this.editBuffer.flushPending();
         Graph graph = (Graph) this.editBuffer.getGraph();
         this.session.apply( graph );
         this.editBuffer = null;
         
         if ( this.limitToSelection )
         {
            EdgeIterator it = graph.edgeIterator();
            while ( it.hasMore() )
            {
               Edge edge = it.currentEdge();
               boolean source = anchors.contains( edge.source() );
               boolean target = anchors.contains( edge.target() );
               
               // Touching edges are reset. The offset at each anchor end goes back to the origin,
               // and both offsets do when both ends are anchors.
               if ( source || target )
               {
                  GraphUtils.resetPath( graph, edge, false );
                  if ( source )
                  {
                     graph.setSourceOffset( edge, Point.ORIGIN );
                  }
                  if ( target )
                  {
                     graph.setTargetOffset( edge, Point.ORIGIN );
                  }
               }
               
               it.advance();
               
               if ( key == null )
               {
                  break;
               }
            }
         }
      }
   }
   
   @Nullable
   public PathNode getTool()
   {
      return this.session.getTool();
   }
   
   public void setTool( @Nullable PathNode tool )
   {
      this.session.setTool( tool );
   }
   
   /**
    * A key without a reader is left on the graph untouched and its saved field stays null.
    */
   void stashAttributes( app.graph2.Graph graph )
   {
      this.savedGroupReader = graph.getReader( GroupingDataKeys.GROUP_KEY );
      this.savedNodeIdReader = graph.getReader( GroupingDataKeys.NODE_ID_KEY );
      this.savedParentNodeIdReader = graph.getReader( GroupingDataKeys.PARENT_NODE_ID_KEY );
      
      if ( this.savedGroupReader != null )
      {
         graph.removeReader( GroupingDataKeys.GROUP_KEY );
      }
      if ( this.savedNodeIdReader != null )
      {
         graph.removeReader( GroupingDataKeys.NODE_ID_KEY );
      }
      if ( this.savedParentNodeIdReader != null )
      {
         graph.removeReader( GroupingDataKeys.PARENT_NODE_ID_KEY );
      }
   }
   
   /**
    * Clearing the saved fields afterwards makes a repeated call restore nothing.
    */
   void restoreAttributes( app.graph2.Graph graph )
   {
      if ( this.savedGroupReader != null )
      {
         graph.setReader( GroupingDataKeys.GROUP_KEY, this.savedGroupReader );
      }
      if ( this.savedNodeIdReader != null )
      {
         graph.setReader( GroupingDataKeys.NODE_ID_KEY, this.savedNodeIdReader );
      }
      if ( this.savedParentNodeIdReader != null )
      {
         graph.setReader( GroupingDataKeys.PARENT_NODE_ID_KEY, this.savedParentNodeIdReader );
      }
      this.savedGroupReader = null;
      this.savedNodeIdReader = null;
      this.savedParentNodeIdReader = null;
   }
   
   /**
    * Without a wrapped layouter, neither the buffer nor the readers are touched.
    */
   @Override
   public void layout( @Nonnull Graph graph )
   {
      if ( getNext() == null )
      {
         return;
      }
      
      loadEditBuffer( graph );
      stashAttributes( graph );
      
      getNext().layout( graph );
      
      restoreAttributes( graph );
      commitEditBuffer();
   }
}
