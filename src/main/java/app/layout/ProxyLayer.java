package app.layout;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Connector;
import app.binding.ControlFlags;
import app.binding.DefaultValueMap;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Link;
import app.binding.Node2;
import app.binding.Path;
import app.binding.Segment;
import app.graph.labels.Appearance;
import app.binding.overlay.Constants;
import app.binding.overlay.Overlay;
import app.binding.overlay.OverlayFactory;
import app.geometry.Accumulator;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Geometry;
import app.geometry.Location;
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

/**
 * Layer that reads node bounds, edge points and label appearances from the canvas into four maps
 * and gives them to a delegate Layer; start, advance, stop and getDuration all forward to that
 * delegate.
 */
@Marker
@Deprecated
public class ProxyLayer implements Layer
{
  private final KeyValueAccess<Node2, PointView> nodeStates;
  private final KeyValueAccess<Component2, AnchorLocation[]> wayPoints;
  private final KeyValueAccess<Endpoint2, Overlay> pointFeatures;
  private final KeyValueAccess<Binding, Appearance> featureStyles;
  private final Layer delegate;


  public ProxyLayer(
    Graph graph,
    NodeCopier copier,
    @Nonnull Duration duration)
  {
    this.nodeStates = new DefaultValueMap<>(PointView.class);
    this.wayPoints = new DefaultValueMap<>(AnchorLocation[].class);
    this.pointFeatures = new DefaultValueMap<>(Overlay.class);
    this.featureStyles = new DefaultValueMap<>(Appearance.class);
    // The delegate is given the empty maps here, and populate fills them afterwards.
    this.delegate = Layer.create(graph, this.nodeStates, this.wayPoints, this.pointFeatures, this.featureStyles, duration);
    boolean cache = false;
    PointSource source = copier.getSource();
    Output output;
    output = source instanceof Output ? (Output) source : null;
    Canvas2 canvas = copier.getCanvas();
    // Deferred mode applies only when the copier's source is an Output reporting itself as
    // deferred.
    if (output != null && output.isDeferred())
    {
      cache = true;
    }
    populate(graph, canvas, cache);
  }


  private void populate(Graph graph, Canvas2 canvas, boolean deferred)
  {
    String key = Keys.getKey();
    for (Node2 node : graph.nodes())
    {
      NodeBounds bounds = canvas.boundsOf(node);
      PointView accumulator = new Accumulator(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
      this.nodeStates.put2(node, accumulator);
      if (key == null)
      {
        break;
      }
    }
    List<Component2> edges = new ArrayList<>();
    for (Component2 component : graph.edges())
    {
      // True when the head attaches to another edge rather than to a node.
      boolean edge = component.getHead().getEndpoint() instanceof Component2;
      if (key == null)
        return;
      PointList points1 = null;
      if (edge || component.getTail().getEndpoint() instanceof Component2)
      {
        // edges attached to other edges are skipped when deferred and dropped if they cannot be routed
        if (!deferred)
        {
          // If routing fails, points1 stays null and the edge is not added to edges, so it gets no
          // endpoint overlays, waypoints or label styles.
          try
          {
            points1 = canvas.pointsOf(component);
            edges.add(component);
          }
          catch (RuntimeException ex)
          {
          }
        }
      }
      else
      {
        points1 = canvas.pointsOf(component);
        edges.add(component);
      }
      if (points1 != null)
      {
        // The head overlay is anchored at the first route point and the tail overlay at the last.
        this.pointFeatures.put2(component.getHead(), buildLine(component, points1, canvas));
        this.pointFeatures.put2(component.getTail(), buildPolygon(component, points1, canvas));
        this.wayPoints.put2(component, toCoordinates(points1));
      }
    }
    // The i-th binding of a node takes the appearance of the i-th route, so routes must be at
    // least as many as bindings. Any routes left over are matched to their DefaultElement context
    // instead.
    for (Node2 node : graph.nodes())
    {
      EdgeRoute[] routes = canvas.routesOf(node);
      int counter = 0;
      for (Binding binding : node.getItems())
      {
        Appearance appearance = (Appearance) routes[counter].getAppearance();
        this.featureStyles.put2(binding, appearance);
        counter += 1;
        if (key == null)
          break;
      }
      while (counter < routes.length)
      {
        EdgeRoute route = routes[counter];
        ElementFactory factory = route.getLabelPlacer();
        DefaultElement element1 = factory instanceof DefaultElement ? (DefaultElement) factory : null;
        if (element1 != null)
        {
          Appearance appearance = (Appearance) route.getAppearance();
          this.featureStyles.put2(element1.getContext(), appearance);
        }
        counter += 1;
        if (key == null)
          break;
      }
    }
    // Only edges whose points were read are visited, so skipped or failed edges get no label
    // styles.
    for (Component2 edge1 : edges)
    {
      int counter = 0;
      // The same pairing as for nodes: the i-th binding takes the i-th span, and any spans left
      // over are matched through their DefaultLabel value.
      SpanProvider[] providers = canvas.spansOf(edge1);
      for (Binding binding : edge1.getItems())
      {
        Appearance appearance = (Appearance) providers[counter].getAppearance();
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
          Appearance appearance = (Appearance) provider.getAppearance();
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


  /**
   * One GeoPoint per route point, in the same order; for example, 3 points give an array of length
   * 3.
   */
  private static AnchorLocation[] toCoordinates(PointList points)
  {
    AnchorLocation[] result = new AnchorLocation[points.getCount()];
    String key = Keys.getKey();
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
   * For a node endpoint, the overlay is built from the node's bounds plus its shape. For an edge
   * endpoint, it is a connector that follows the target edge's points. If the endpoint is neither,
   * the endpoint's own label settings are returned.
   */
  private static Overlay buildLine(Component2 link, PointList points, Canvas2 canvas)
  {
    Point point = points.getFirst();
    Endpoint2 item = link.getHead();
    Endpoint side = item.getEndpoint();
    String key = Keys.getKey();
    OverlayFactory factory = item.getLabelSettings().getBuilder();
    if (side instanceof Node2)
    {
      Node2 node = (Node2) side;
      NodeBounds bounds = canvas.boundsOf(node);
      Path polygon = new Path();
      polygon.add(new Bounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
      polygon.add(node.getShape());
      polygon.setOffset(side.getOffset());
      // The anchor lies between the projected first point and the center of the node path.
      return factory.build(polygon, Location.between(Mercator.project(point), Geometry.center(polygon.getPoints())));
    }
    else if (side instanceof Component2)
    {
      NodeBounds bounds = canvas.boundsOf(item);
      Path surfaceH = new Path();
      Path surfaceT = new Path();
      Component2 link1 = (Component2) side;
      PointList points1 = canvas.pointsOf(link1);
      // A side that ends on a node is resolved through ControlFlags; otherwise the bounds of the
      // endpoint item itself are used.
      NodeBounds boundsH = canvas.boundsOf(((link1.getHead().getEndpoint() instanceof Node2) ? (Object) ControlFlags.resolveHead(link1) : (Object) link1.getHead()));
      NodeBounds boundsT = canvas.boundsOf(((link1.getTail().getEndpoint() instanceof Node2) ? (Object) ControlFlags.resolveTail(link1) : (Object) link1.getTail()));
      surfaceH.add(new Bounds(boundsH.getX(), boundsH.getY(), boundsH.getWidth(), boundsH.getHeight()));
      surfaceT.add(new Bounds(boundsT.getX(), boundsT.getY(), boundsT.getWidth(), boundsT.getHeight()));
      Segment segH = new Segment(surfaceH, Constants.DEFAULT);
      Segment segT = new Segment(surfaceT, Constants.DEFAULT);
      Connector connector = new Connector(segH, segT);
      connector.setSettings(link1.getSettings());
      connector.setOffset(link1.getOffset());
      List<Link> links = new ArrayList<>();
      int i = 0;
      while (i < points1.getCount())
      {
        // One Link per point of the target edge, projected and kept in route order.
        links.add(i, new Link(connector, Mercator.project(points1.getPoint(i)).toImmutable()));
        i = i + 1;
        if (key == null)
          break;
      }
      connector.setItems(new ListHolder<>(links));
      // The anchor lies between the projected first point and the center of this endpoint's
      // bounds.
      return factory.build(connector, Location.between(Mercator.project(point), new Location(bounds.getX() + bounds.getWidth() * 0.5, bounds.getY() + bounds.getHeight() * 0.5)));
    }
    return item.getLabelSettings();
  }


  /**
   * Mirrors buildLine for the tail, using the last route point.
   */
  private static Overlay buildPolygon(Component2 link, PointList points, Canvas2 canvas)
  {
    Point point = points.getLast();
    String key = Keys.getKey();
    Endpoint2 item = link.getTail();
    Endpoint side = item.getEndpoint();
    OverlayFactory factory = ((Endpoint2) link.getTail()).getLabelSettings().getBuilder();
    if (side instanceof Node2)
    {
      Node2 node = (Node2) side;
      NodeBounds bounds = canvas.boundsOf(node);
      Path polygon = new Path();
      polygon.add(new Bounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
      polygon.add(node.getShape());
      polygon.setOffset(side.getOffset());
      return factory.build(polygon, Location.between(Mercator.project(point), Geometry.center(polygon.getPoints())));
    }
    else if (side instanceof Component2)
    {
      NodeBounds bounds = canvas.boundsOf(item);
      Path surfaceH = new Path();
      Path surfaceT = new Path();
      Component2 link1 = (Component2) side;
      PointList points1 = canvas.pointsOf(link1);
      NodeBounds boundsH = canvas.boundsOf(((link1.getHead().getEndpoint() instanceof Node2) ? (Object) ControlFlags.resolveHead(link1) : (Object) link1.getHead()));
      NodeBounds boundsT = canvas.boundsOf(((link1.getTail().getEndpoint() instanceof Node2) ? (Object) ControlFlags.resolveTail(link1) : (Object) link1.getTail()));
      surfaceH.add(new Bounds(boundsH.getX(), boundsH.getY(), boundsH.getWidth(), boundsH.getHeight()));
      surfaceT.add(new Bounds(boundsT.getX(), boundsT.getY(), boundsT.getWidth(), boundsT.getHeight()));
      Segment segH = new Segment(surfaceH, Constants.DEFAULT);
      Segment segT = new Segment(surfaceT, Constants.DEFAULT);
      Connector connector = new Connector(segH, segT);
      connector.setSettings(link1.getSettings());
      connector.setOffset(link1.getOffset());
      List<Link> links = new ArrayList<>();
      int i = 0;
      while (i < points1.getCount())
      {
        links.add(i, new Link(connector, Mercator.project(points1.getPoint(i)).toImmutable()));
        i = i + 1;
        if (key == null)
          break;
      }
      connector.setItems(new ListHolder<>(links));
      return factory.build(connector, Location.between(Mercator.project(point), new Location(bounds.getX() + bounds.getWidth() * 0.5, bounds.getY() + bounds.getHeight() * 0.5)));
    }
    return ((Endpoint2) link.getTail()).getLabelSettings();
  }


  @Override public void start()
  {
    this.delegate.start();
  }


  @Override public void advance(double step)
  {
    this.delegate.advance(step);
  }


  @Override public void stop()
  {
    this.delegate.stop();
  }


  @Nonnull @Override public final Duration getDuration()
  {
    return this.delegate.getDuration();
  }
}
