/*
 * Copy hooks for a graph copier. When the source graph is this package's Graph type, copied nodes
 * keep location, size and ports, and copied edges keep source and target offsets, bend points and
 * labels. The target must then also be a Graph, since it is cast. Ports and labels are copied only
 * into a LayeredGraphImpl, which createGraph returns for new targets. Copies from any other graph
 * get bare nodes and edges.
 */
package app.layout;

import app.graph2.Edge;
import app.graph2.GraphCopier;
import app.graph2.Node2;
import app.graph2.Point;

import java.util.Map;

import app.util.Marker;

@Deprecated @Marker
public class TreeCopier implements GraphCopier.CopyFactory {

   /**
    * Bounds are copied before copyNodes runs, so the copied ports sit on a node that already has
    * its final size and position.
    */
   @Override
   public Node2 copyNode(app.graph2.Graph target, Node2 node)
   {
      Node2 copy = null;

      app.graph2.Graph sourceGraph = node.getGraph();

      if(sourceGraph instanceof Graph)
      {
         Graph source = ((Graph)sourceGraph);

         NodeBounds sourceBounds = source.getNodeBounds(node);
         copy = target.addNode();
         NodeBounds copyBounds = ((Graph)target).getNodeBounds(copy);
         copyBounds.setLocation(sourceBounds.getX(), sourceBounds.getY());
         copyBounds.setSize(sourceBounds.getWidth(), sourceBounds.getHeight());
         this.copyNodes(source, node, (Graph)target, copy);
      }
      else
      {
         copy = target.addNode();
      }

      return copy;
   }

   /**
    * Each port becomes a new holder carrying the same placer, box and value; other target types
    * get no ports.
    */
   protected void copyNodes(Graph source, Node2 node, Graph target, Node2 copy)
   {
      if(target instanceof LayeredGraphImpl)
      {
         EdgeRoute[] routes = source.getPorts(node);
         LayeredGraphImpl layered = (LayeredGraphImpl)target;
         EdgeRoute[] copies = new EdgeRoute[routes.length];

         for(int i = 0; i < routes.length; ++i)
         {
            copies[i] = this.copyMetric(routes[i]);
         }

         layered.setNodeLabels(copy, copies);
      }

   }

   protected EdgeRoute copyMetric(EdgeRoute route)
   {
      NodeElementHolder copy = new NodeElementHolder();
      copy.setElement(route.getLabelPlacer());
      copy.setBox(route.getBox());
      copy.setValue(route.getValue());
      return copy;
   }

   @Override
   public Edge copyEdge(app.graph2.Graph target, Node2 sourceNode, Node2 targetNode, Edge edge)
   {
      app.graph2.Graph sourceGraph = edge.getGraph();

      if(sourceGraph instanceof Graph)
      {
         Graph targetGraph = (Graph)target;
         Edge copy = targetGraph.addEdge(sourceNode, targetNode);
         PointList copyPoints = targetGraph.getPointList(copy);
         Graph source = (Graph)sourceGraph;
         PointList points = source.getPointList(edge);
         copyPoints.setSourceOffset(points.getSourceOffset());
         copyPoints.setTargetOffset(points.getTargetOffset());

         // Bend points are appended in source order after the offsets are set, so the copied route
         // runs the same way.
         for(int i = 0; i < points.getCount(); ++i)
         {
            Point point = points.getPoint(i);
            copyPoints.addPoint(point.getX(), point.getY());
         }

         this.copyChildren(source, edge, targetGraph, copy);
         return copy;
      }

      return target.addEdge(sourceNode, targetNode);
   }

   @Override
   public app.graph2.Graph createGraph() {
      return new LayeredGraphImpl();
   }

   @Override
   public void beforeCopy(app.graph2.Graph source, app.graph2.Graph target)
   {
   }

   @Override
   public void afterCopy(app.graph2.Graph source, app.graph2.Graph target, Map<Object, Object> map, Map<Object, Object> map1)
   {
   }

   /**
    * Each label is rebuilt by copyHandle, and the whole array replaces the copy's labels at once.
    */
   protected void copyChildren(Graph source, Edge edge, Graph target, Edge copy)
   {
      if(target instanceof LayeredGraphImpl)
      {
         SpanProvider[] handles = source.getLabels(edge);
         LayeredGraphImpl layered = (LayeredGraphImpl)target;
         SpanProvider[] copies = new SpanProvider[handles.length];

         for(int i = 0; i < handles.length; ++i)
         {
            copies[i] = this.copyHandle(handles[i]);
         }

         layered.setEdgeLabels(copy, copies);
      }
   }

   protected SpanProvider copyHandle(SpanProvider h)
   {
      // Start, box, end and value are copied into a new settings object, so the copy does not
      // share the label object with the source.
      LayoutSettings copy = new LayoutSettings();
      copy.setLayoutConfig(h.getStart());
      copy.setBox(h.getBox());
      copy.setRoutingStyle(h.getEnd());
      copy.setValue(h.getValue());
      return copy;
   }
}
