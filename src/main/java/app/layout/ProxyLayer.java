/*
 * Builds an animated layer that moves a graph to the positions held by a node copier's canvas. The
 * constructor creates four DefaultValueMaps (node bounds, edge bend points, endpoint overlay
 * parameters, label appearances), passes them to Layer.fromPipeline, and only then fills them
 * through populate. start, seek, reset and getDuration all forward to that delegate. Endpoint
 * overlays for edges attached to other edges are located by rebuilding the host edge as a
 * Connector from canvas data.
 */
package app.layout;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Connector;
import app.binding.ControlFlags;
import app.binding.DefaultValueMap;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.KeyValueAccess;
import app.binding.Link;
import app.binding.Node2;
import app.binding.Path;
import app.binding.Segment;
import app.graph.labels.Appearance;
import app.diagram.ports.location.Constants;
import app.diagram.ports.location.Overlay;
import app.diagram.ports.location.OverlayFactory;
import app.geometry.Accumulator;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Geometry;
import app.geometry.PointView;
import app.graph2.Point;
import app.graph2.PointSource;
import app.util.ListHolder;
import app.util.Marker;
import app.view.Layer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@Marker
@Deprecated
public class ProxyLayer implements Layer
{
  private final KeyValueAccess<Node2, PointView> nodeStates;
  private final KeyValueAccess<Component2, AnchorLocation[]> wayPoints;
  private final KeyValueAccess<Endpoint2, Overlay> pointFeatures;
  private final KeyValueAccess<Binding, Appearance> featureStyles;
  private final Layer delegate;


  /**
   * Deferred handling is on only when the copier's source is an Output reporting isDeferred; any
   * other source leaves it off.
   */
  public ProxyLayer(
    Graph graph,
    NodeCopier copier,
    @Nonnull Duration duration)
  {
    this.nodeStates = new DefaultValueMap<>(PointView.class);
    this.wayPoints = new DefaultValueMap<>(AnchorLocation[].class);
    this.pointFeatures = new DefaultValueMap<>(Overlay.class);
    this.featureStyles = new DefaultValueMap<>(Appearance.class);
    // The delegate receives the same map objects that populate writes afterwards.
    this.delegate = Layer.fromPipeline(graph, this.nodeStates, this.wayPoints, this.pointFeatures, this.featureStyles, duration);
    boolean cache = false;
    PointSource source = copier.getSource();
    Output output;
    output = source instanceof Output ? (Output) source : null;
    NodeDataProvider canvas = copier.getCanvas();
    if (output != null && output.isDeferred())
    {
      cache = true;
    }
    populate(graph, canvas, cache);
  }


  /**
   * Runs in four passes: node bounds, then edge routes and endpoint overlays, then node label
   * styles, then edge label styles. The edge pass collects the routed edges, and only those
   * receive label styles in the last pass.
   */
  private void populate(Graph graph, NodeDataProvider canvas, boolean deferred)
  {
    String key = app.layout.Graph.getKey();
    for (Node2 node : graph.getNodes())
    {
      NodeBounds bounds = canvas.getBounds(node);
      // Each node's target is an Accumulator built from the bounds the canvas reports for it.
      PointView accumulator = new Accumulator(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
      this.nodeStates.put2(node, accumulator);
      if (key == null)
      {
        break;
      }
    }
    List<Component2> edges = new ArrayList<>();
    for (Component2 component : graph.getEdges())
    {
      // An edge counts as attached to another edge when its head or its tail sits on a Component2.
      boolean edge = component.getHead().getOwner() instanceof Component2;
      if (key == null)
        return;
      PointList points1 = null;
      if (edge || component.getTail().getOwner() instanceof Component2)
      {
        // edges attached to other edges are skipped when deferred and dropped if they cannot be routed
        if (!deferred)
        {
          // When getPadding throws, the exception is swallowed, points1 stays null and the edge is
          // left out of edges, so it gets no overlays, bend points or label styles.
          try
          {
            points1 = canvas.getPadding(component);
            edges.add(component);
          }
          catch (RuntimeException ex)
          {
          }
        }
      }
      else
      {
        points1 = canvas.getPadding(component);
        edges.add(component);
      }
      if (points1 != null)
      {
        // Head and tail overlays are computed against the canvas route, and the bend points are
        // stored as coordinates.
        this.pointFeatures.put2(component.getHead(), buildLine(component, points1, canvas));
        this.pointFeatures.put2(component.getTail(), buildPolygon(component, points1, canvas));
        this.wayPoints.put2(component, toCoordinates(points1));
      }
    }
    for (Node2 node : graph.getNodes())
    {
      // Routes are matched to the node's items by position, so routes must hold at least as many
      // entries as the node has items, or indexing throws ArrayIndexOutOfBoundsException.
      EdgeRoute[] routes = canvas.getLabels(node);
      int counter = 0;
      for (Binding binding : node.getItems())
      {
        Appearance appearance = (Appearance) routes[counter].getValue();
        this.featureStyles.put2(binding, appearance);
        counter += 1;
        if (key == null)
          break;
      }
      // Leftover routes style labels that are not node items: with 2 items and 3 routes, routes 0
      // and 1 style the items, and route 2 is stored under its DefaultElement's context if its
      // placer is one.
      while (counter < routes.length)
      {
        EdgeRoute route = routes[counter];
        ElementFactory factory = route.getLabelPlacer();
        DefaultElement element1 = factory instanceof DefaultElement ? (DefaultElement) factory : null;
        if (element1 != null)
        {
          Appearance appearance = (Appearance) route.getValue();
          this.featureStyles.put2(element1.getContext(), appearance);
        }
        counter += 1;
        if (key == null)
          break;
      }
    }
    for (Component2 edge1 : edges)
    {
      int counter = 0;
      // The same positional matching as for nodes, but with the canvas ports of an edge; leftover
      // providers are keyed by their DefaultLabel's value.
      SpanProvider[] providers = canvas.getPorts(edge1);
      for (Binding binding : edge1.getItems())
      {
        Appearance appearance = (Appearance) providers[counter].getValue();
        this.featureStyles.put2(binding, appearance);
        counter += 1;
        if (key == null)
          break;
      }
      while (counter < providers.length)
      {
        SpanProvider provider = providers[counter];
        LabelFactory start = provider.getStart();
        DefaultLabel label1 = start instanceof DefaultLabel ? (DefaultLabel) start : null;
        if (label1 != null)
        {
          Appearance appearance = (Appearance) provider.getValue();
          this.featureStyles.put2(label1.getValue(), appearance);
        }
        counter += 1;
        if (key == null)
          break;
      }
      if (key == null)
        return;
    }
  }


  private static AnchorLocation[] toCoordinates(PointList points)
  {
    // The array length is the point count; each point becomes a GeoPoint at the same index.
    AnchorLocation[] result = new AnchorLocation[points.getCount()];
    String key = app.layout.Graph.getKey();
    int index = 0;
    while (index < points.getCount())
    {
      Point point = points.getPoint(index);
      double x = point.getX();
      double y = point.getY();
      if (key == null)
        return result;
      result[index] = new GeoPoint(x, y);
      index += 1;
    }
    return result;
  }


  /**
   * Computes the head endpoint's overlay parameter from the route's target offset. For a node
   * owner, a Path is built from the node's canvas bounds, style and bindings, and the factory
   * picks the parameter closest to the node centre plus the offset: centre (50,20) and offset
   * (10,-5) give (60,15). For an edge owner, that host edge is rebuilt as a Connector. Any other
   * owner keeps its current parameter.
   */
  private static Overlay buildLine(Component2 link, PointList points, NodeDataProvider canvas)
  {
    Point point = points.getTargetOffset();
    Endpoint2 item = link.getHead();
    Endpoint side = item.getOwner();
    String key = app.layout.Graph.getKey();
    OverlayFactory factory = item.getLocationParameter().getModel();
    if (side instanceof Node2)
    {
      Node2 node = (Node2) side;
      NodeBounds bounds = canvas.getBounds(node);
      Path polygon = new Path();
      polygon.setGraphModel(new Bounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
      polygon.setViewModel(node.getNodeStyle());
      polygon.setBindings(side.getBindings());
      return factory.findClosestParameter(polygon, app.geometry.Point.add(Mercator.toPlatformPoint(point), Geometry.center(polygon.getPointView())));
    }
    else if (side instanceof Component2)
    {
      NodeBounds bounds = canvas.getBounds(item);
      Path surfaceH = new Path();
      Path surfaceT = new Path();
      Component2 link1 = (Component2) side;
      PointList points1 = canvas.getPadding(link1);
      // Each end of the host edge takes the bounds of the node it sits on, or, if it sits on
      // another edge, the bounds of its own endpoint.
      NodeBounds boundsH = canvas.getBounds(((link1.getHead().getOwner() instanceof Node2) ? (Object) link1.getHead().getOwner() : (Object) link1.getHead()));
      NodeBounds boundsT = canvas.getBounds(((link1.getTail().getOwner() instanceof Node2) ? (Object) link1.getTail().getOwner() : (Object) link1.getTail()));
      surfaceH.setGraphModel(new Bounds(boundsH.getX(), boundsH.getY(), boundsH.getWidth(), boundsH.getHeight()));
      surfaceT.setGraphModel(new Bounds(boundsT.getX(), boundsT.getY(), boundsT.getWidth(), boundsT.getHeight()));
      Segment segH = new Segment(surfaceH, Constants.DEFAULT_POSITION);
      Segment segT = new Segment(surfaceT, Constants.DEFAULT_POSITION);
      Connector connector = new Connector(segH, segT);
      connector.setStrategy(link1.getSettings());
      connector.setPortLookup(link1.getBindings());
      List<GraphNode> links = new ArrayList<>();
      int i = 0;
      while (i < points1.getCount())
      {
        // Bend points of the host edge become Links on the connector in route order, converted
        // with Mercator.toPlatformPoint.
        links.add(i, new Link(connector, Mercator.toPlatformPoint(points1.getPoint(i))));
        i = i + 1;
        if (key == null)
          break;
      }
      connector.setNodeLookup(new ListHolder<>(links));
      // Here the reference point is the centre of the head endpoint's own canvas bounds plus the
      // offset, not the host edge's centre.
      return factory.findClosestParameter(connector, app.geometry.Point.add(Mercator.toPlatformPoint(point), new app.geometry.Point(bounds.getX() + bounds.getWidth() * 0.5, bounds.getY() + bounds.getHeight() * 0.5)));
    }
    return item.getLocationParameter();
  }


  /**
   * Mirror of buildLine for the tail endpoint, using the route's source offset.
   */
  private static Overlay buildPolygon(Component2 link, PointList points, NodeDataProvider canvas)
  {
    Point point = points.getSourceOffset();
    String key = app.layout.Graph.getKey();
    Endpoint2 item = link.getTail();
    Endpoint side = item.getOwner();
    OverlayFactory factory = link.getTail().getLocationParameter().getModel();
    if (side instanceof Node2)
    {
      Node2 node = (Node2) side;
      NodeBounds bounds = canvas.getBounds(node);
      Path polygon = new Path();
      polygon.setGraphModel(new Bounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
      polygon.setViewModel(node.getNodeStyle());
      polygon.setBindings(side.getBindings());
      return factory.findClosestParameter(polygon, app.geometry.Point.add(Mercator.toPlatformPoint(point), Geometry.center(polygon.getPointView())));
    }
    else if (side instanceof Component2)
    {
      NodeBounds bounds = canvas.getBounds(item);
      Path surfaceH = new Path();
      Path surfaceT = new Path();
      Component2 link1 = (Component2) side;
      PointList points1 = canvas.getPadding(link1);
      NodeBounds boundsH = canvas.getBounds(((link1.getHead().getOwner() instanceof Node2) ? (Object) link1.getHead().getOwner() : (Object) link1.getHead()));
      NodeBounds boundsT = canvas.getBounds(((link1.getTail().getOwner() instanceof Node2) ? (Object) link1.getTail().getOwner() : (Object) link1.getTail()));
      surfaceH.setGraphModel(new Bounds(boundsH.getX(), boundsH.getY(), boundsH.getWidth(), boundsH.getHeight()));
      surfaceT.setGraphModel(new Bounds(boundsT.getX(), boundsT.getY(), boundsT.getWidth(), boundsT.getHeight()));
      Segment segH = new Segment(surfaceH, Constants.DEFAULT_POSITION);
      Segment segT = new Segment(surfaceT, Constants.DEFAULT_POSITION);
      Connector connector = new Connector(segH, segT);
      connector.setStrategy(link1.getSettings());
      connector.setPortLookup(link1.getBindings());
      List<GraphNode> links = new ArrayList<>();
      int i = 0;
      while (i < points1.getCount())
      {
        links.add(i, new Link(connector, Mercator.toPlatformPoint(points1.getPoint(i))));
        i = i + 1;
        if (key == null)
          break;
      }
      connector.setNodeLookup(new ListHolder<>(links));
      return factory.findClosestParameter(connector, app.geometry.Point.add(Mercator.toPlatformPoint(point), new app.geometry.Point(bounds.getX() + bounds.getWidth() * 0.5, bounds.getY() + bounds.getHeight() * 0.5)));
    }
    return link.getTail().getLocationParameter();
  }


  /**
   * Playback is handled entirely by the pipeline layer built in the constructor.
   */
  @Override public void start()
  {
    this.delegate.start();
  }


  @Override public void seek(double step)
  {
    this.delegate.seek(step);
  }


  @Override public void reset()
  {
    this.delegate.reset();
  }


  @Nonnull @Override public final Duration getDuration()
  {
    return this.delegate.getDuration();
  }
}
