/*
 * Generates candidate label positions for one graph edge. collectCandidates is the entry point. It
 * returns either the label's current shape alone, or the set from collectNeighbours.
 * collectNeighbours asks the label model for its own placements unless isWithinBounds shows the
 * model returns shapes meeting every probe shape on a fixed reference route; in that case
 * collectBranches samples positions itself. collectBranches builds Sampler descriptors per path
 * segment, orients shapes with buildVertices, positions them with placeVertex and sampleParams,
 * and weights each slot with sideWeight. The reference route and probe shapes are static and are
 * set up during class initialisation.
 */
package app.filter;

import app.layout.CurveShape;
import app.layout.LabelFactory;
import app.layout.NodeBounds;
import app.layout.NodeQueue;
import app.layout.PathValue;
import app.layout.PointList;
import app.layout.RenderState;
import app.layout.Rectangle2;
import app.layout.SpanProvider;
import app.layout.GraphUtils;
import app.layout.EdgeType;
import app.layout.LayoutSettings;
import app.layout.Graph;
import app.layout.LabelSlot;
import app.layout.LabelHolder;
import app.graph2.Edge;
import app.graph2.Cursor2;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.EdgeMap;
import app.graph2.NodeSize;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.Vector2D;
import app.graph2.PointPath;
import app.graph2.SegmentIterator;
import app.graph2.Shape2;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes candidate positions for the placement of an edge label.
 */
class RouteSearch {

  /**
   * tolerance to account for floating point rounding errors
   */
  private final static double TOLERANCE = 0.001;

  /**
   * A CurveShape passes outright. Otherwise each of the four probe shapes is handed to the model
   * along the reference route, and the test fails as soon as a returned shape's bounds miss the
   * probe's bounds, or when the model throws UnsupportedOperationException.
   */
  private static boolean isWithinBounds(final LabelFactory provider) {
    if (provider instanceof CurveShape) {
      return true;
    }

    // probe the provider with the reference shapes along the reference route
    try {
      for (int i = 0, is = RouteSearch.obstacles.length; i < is; i++) {
        final Object tag = provider.createTag(RouteSearch.obstacles[i], RouteSearch.route, RouteSearch.startBox, RouteSearch.endBox);
        final Shape2 shape = provider.createBounds(RouteSearch.obstacles[i].getSize(), RouteSearch.route, RouteSearch.startBox, RouteSearch.endBox, tag);

        if (!Rect.intersects(RouteSearch.obstacles[i].getBounds(), shape.getBounds())) {
          return false;
        }
      }
    } catch (final UnsupportedOperationException e) {
      return false;
    }

    return true;
  }

  /**
   * With branches set, returns one slot holding the label's current shape, marked reversed. When a
   * different factory is given, candidates are generated under a trace that uses that factory, and
   * each is rebuilt through the label's own model by recomputeNode. Otherwise candidates come from
   * collectNeighbours with the label's model, plus one slot per extra shape when ctx is a
   * LabelHolder. interim and nearby are passed on as the start and end flags.
   */
  static final Guard collectCandidates(final Graph graph, final Edge edge,
      final SpanProvider ctx, final LabelFactory factory, boolean branches, boolean interim, final boolean nearby,
      final EdgeMap placed) {
    final Guard result = new Guard();

    final PointList poly = graph.getPointList(edge);
    final NodeBounds aBounds = graph.getNodeBounds(edge.getSource());
    final NodeBounds bBounds = graph.getNodeBounds(edge.getTarget());

    final LabelFactory provider = ctx.getStart();
    // Reuses the label's stored tag; only when it has none and a model exists is a fresh tag
    // created.
    final Object tag = ctx.getValue() == null && provider != null ? provider.newLabelTag() : ctx.getValue();
    // Without a model the stored box is used as is; with one, the box is rebuilt from the tag
    // against the current route and node bounds.
    final Shape2 shape = provider == null ? ctx.getBox() : provider
        .createBounds(ctx.getBox().getSize(), poly, aBounds, bBounds, tag);

    if (branches) {
      result.add(new LabelSlot(shape, tag, ctx, true));
      return result;
    }

    if (factory != null && factory != provider) {
      // The trace keeps the label's box and routing style but swaps in the factory and a tag the
      // factory derives from the current shape.
      final SpanProvider route = RouteSearch.createTrace(ctx.getBox(), factory, factory.createTag(shape, poly, aBounds,
          bBounds), ctx.getEnd());

      final Cursor2 list = RouteSearch.collectNeighbours(graph, edge, route, factory, interim, nearby, placed).cursor();
      while (list.hasNext()) {
        final LabelSlot slot = (LabelSlot) list.current();
        result.add(RouteSearch.recomputeNode(slot, ctx, provider, poly, aBounds, bBounds));
        list.advance();
      }

      return result;
    }

    result.addAll(RouteSearch.collectNeighbours(graph, edge, ctx, provider, interim, nearby, placed));
    // the label's extra candidates (kept by the router's label postprocessing) join its model's
    if (ctx instanceof LabelHolder && provider != null) {
      for (Shape2 extra : ((LabelHolder) ctx).getExtraShapes()) {
        result.add(new LabelSlot(extra, provider.createTag(extra, poly, aBounds, bBounds), ctx));
      }
    }
    return result;
  }

  /**
   * Maps a slot found under another model back to the given model: a tag is derived from the
   * slot's bounds, then the shape is rebuilt from that tag, keeping the slot's reversed flag.
   */
  private static LabelSlot recomputeNode(final LabelSlot slot, final SpanProvider ctx,
      final LabelFactory factory, final PointList poly, final NodeBounds aBounds, final NodeBounds bBounds) {
    final Object tag = factory.createTag(slot.getBounds(), poly, aBounds, bBounds);
    final Shape2 shape = factory.createBounds(slot.getBounds().getSize(), poly, aBounds, bBounds, tag);

    return new LabelSlot(shape, tag, ctx, slot.isReversed());
  }

  /**
   * Wraps shape, factory, tag and routing style in a new LayoutSettings so the sampling code can
   * read them through the SpanProvider getters.
   */
  private static SpanProvider createTrace(final Shape2 base, final LabelFactory factory,
      final Object tag, final PathValue value) {
    final LayoutSettings route = new LayoutSettings();

    route.setLayoutConfig(factory);
    route.setValue(tag);
    route.setRoutingStyle(value);
    route.setBox(base);

    return route;
  }

  private static Guard collectNeighbours(final Graph graph, final Edge edge, final SpanProvider ctx,
      final LabelFactory factory, final boolean start, final boolean end, final EdgeMap placed) {
    final PointList poly = graph.getPointList(edge);
    final NodeBounds aBounds = graph.getNodeBounds(edge.getSource());
    final NodeBounds bBounds = graph.getNodeBounds(edge.getTarget());

    // Free sampling is used when no factory is given or the factory passes isWithinBounds; any
    // other factory supplies its own candidate set.
    if (factory == null || RouteSearch.isWithinBounds(factory)) {
      return RouteSearch.collectBranches(graph, edge, ctx, start, end, placed);
    }
    return factory.createPlacement(ctx, poly, aBounds, bBounds);
  }

  /**
   * Two disjoint bit masks: 1|2|4 (7) for shapes anchored on the first segment, 8|16|32 (56) for
   * those on the last.
   */
  private final static RenderState pickFilter(final boolean fwd) {
    return new RenderState(fwd ? 1 | 2 | 4 : 8 | 16 | 32);
  }

  /**
   * The path and its end boxes are chosen first. Then, for a label box with nonzero width and
   * height, slots are made at the start of the first segment, at the end of the last segment, and
   * at sampled fractions along every segment. A zero-size box yields a single slot from the
   * label's own model.
   */
  private static Guard collectBranches(final Graph graph, final Edge edge,
      final SpanProvider ctx, final boolean start, final boolean end, final EdgeMap placed) {
    final PointList route = graph.getPointList(edge);
    NodeBounds srcBox, snkBox;
    Rect source, sink;
    PointPath path;
    final NodeBounds aBounds = graph.getNodeBounds(edge.getSource());
    final NodeBounds bBounds = graph.getNodeBounds(edge.getTarget());

    final PointList braces = new NodeQueue(route);

    if (RouteSearch.isContainedIn(aBounds, bBounds) && RouteSearch.isInsideRoute(graph, aBounds, edge)) {
      // the route stays within the source node: start from a tiny box around the source anchor
      final Point anchor = graph.getSourcePoint(edge);

      // A TOLERANCE-wide square centred on the anchor; anchor (10,20) gives x 9.9995, y 19.9995
      // and side 0.001, so the path starts at a point rather than at the enclosing node.
      srcBox = new Rectangle2(anchor.x - TOLERANCE / 2, anchor.y - TOLERANCE / 2, TOLERANCE,
          TOLERANCE);
      source = new Rect(srcBox.getX(), srcBox.getY(), srcBox.getWidth(), srcBox.getHeight());

      snkBox = graph.getNodeBounds(edge.getTarget());
      sink = EdgeType.boundsOf(graph, edge.getTarget());

      braces.setSourceOffset(Point.ORIGIN);
      path = graph.getRoute(edge);
    } else if (RouteSearch.isContainedIn(bBounds, aBounds) && RouteSearch.isInsideRoute(graph, bBounds, edge)) {
      // the route stays within the target node: end in a tiny box around the target anchor
      srcBox = graph.getNodeBounds(edge.getSource());
      source = EdgeType.boundsOf(graph, edge.getSource());
      final Point anchor = graph.getTargetPoint(edge);

      snkBox = new Rectangle2(anchor.x - TOLERANCE / 2, anchor.y - TOLERANCE / 2, TOLERANCE,
          TOLERANCE);
      sink = new Rect(snkBox.getX(), snkBox.getY(), snkBox.getWidth(), snkBox.getHeight());

      braces.setTargetOffset(Point.ORIGIN);
      path = graph.getRoute(edge);
    } else {
      srcBox = graph.getNodeBounds(edge.getSource());
      source = EdgeType.boundsOf(graph, edge.getSource());
      snkBox = graph.getNodeBounds(edge.getTarget());
      sink = EdgeType.boundsOf(graph, edge.getTarget());
      // In the usual case the path is computed from braces between the two node bounds rather than
      // taken from the graph's stored route.
      path = GraphUtils.computePath(braces, srcBox, snkBox, 0);
    }

    final Guard candidates = new Guard();

    if (path.size() == 0) {
      return candidates;
    }

    final Shape2 shape = ctx.getBox();

    if (shape.getWidth() != 0 && shape.getHeight() != 0) {
      final PathValue value = ctx.getEnd();
      // Caps how many sample fractions one segment may receive.
      final int span = RouteSearch.sampleInterval(graph, path);
      LineSegment section;

      // First segment: slots anchored at the segment start, made only when the model allows near
      // placements.
      section = path.segmentAt(0);

      if (section.getLength() > 0 && value.isNear()) {
        final RouteSearch.Sampler[] slots = RouteSearch.createSamplers(value, section, start);

        for (int i = 0; i < slots.length; i++) {
          final RouteSearch.Sampler s = slots[i];

          final Shape2[] bounds = RouteSearch.buildVertices(ctx, section, s);
          for (int j = 0; j < bounds.length; j++) {
            final Shape2 bound = bounds[j];
            RouteSearch.placeVertex(bound, section, section.getStart(), s);

            if (end) {
              GraphUtils.turnUpright(bound);
            }

            // Adding 2π minus the shape's angle gives the filter the opposite rotation to the
            // shape. Each shape gets its own filter instance, so shift and rotation do not carry
            // over between candidates, calls or threads.
            final RenderState filter = RouteSearch.pickFilter(true);
            filter.setDistance(s.shift);
            filter.setReverse(false);
            filter.addRotation(Math.PI * 2 - bound.getAngle());

            // The filter derives tag and shape on braces; the result is then tagged again by the
            // label's own model against the edge's point list, so the slot carries that model's
            // tag.
            final Object tag = filter.createTag(bound, braces, srcBox, snkBox);
            final Shape2 fixedBounds = filter.createBounds(bound.getSize(), braces, srcBox, snkBox, tag);
            final Object fixedTag = ctx.getStart().createTag(fixedBounds, route, aBounds, bBounds);
            final LabelSlot slot = new LabelSlot(fixedBounds, fixedTag, ctx, value.isOnEdge());
            candidates.add(slot);
            slot.setProgress(RouteSearch.sideWeight(value, s));
          }
        }
      }

      // With size() points the path has size() - 1 segments, so this index is the final one. These
      // slots anchor at the segment end and use the far mask, otherwise matching the first-segment
      // block.
      section = path.segmentAt(path.size() - 2);

      if (section.getLength() > 0 && value.isFar()) {
        final RouteSearch.Sampler[] slots = RouteSearch.createSamplers(value, section, start);

        for (int i = 0; i < slots.length; i++) {
          final RouteSearch.Sampler s = slots[i];

          final Shape2[] bounds = RouteSearch.buildVertices(ctx, section, s);
          for (int j = 0; j < bounds.length; j++) {
            final Shape2 bound = bounds[j];
            RouteSearch.placeVertex(bound, section, section.getEnd(), s);

            if (end) {
              GraphUtils.turnUpright(bound);
            }

            final RenderState filter = RouteSearch.pickFilter(false);
            filter.setDistance(s.shift);
            filter.setReverse(false);
            filter.addRotation(Math.PI * 2 - bound.getAngle());

            final Object tag = filter.createTag(bound, braces, srcBox, snkBox);
            final Shape2 fixedBounds = filter.createBounds(bound.getSize(), braces, srcBox, snkBox, tag);
            final Object fixedTag = ctx.getStart().createTag(fixedBounds, route, aBounds, bBounds);
            final LabelSlot slot = new LabelSlot(fixedBounds, fixedTag, ctx, value.isOnEdge());
            candidates.add(slot);
            slot.setProgress(RouteSearch.sideWeight(value, s));
          }
        }
      }

      final Point firstPt = path.first();
      final Point lastPt = path.last();
      // Every segment of positive length gets fractions from sampleParams. Each fraction moves a
      // copy of the oriented shape from the segment start along the direction vector before
      // placeVertex applies the sampler's side and shift.
      for (int i = 0, s = path.size() - 1; i < s; i++) {
        section = path.segmentAt(i);

        if (section.getLength() > 0) {

          final RouteSearch.Sampler[] slots = createSamplers(value, section, start);
          for (int k = 0; k < slots.length; k++) {
            final RouteSearch.Sampler n = slots[k];
            final Shape2[] bounds = buildVertices(ctx, section, n);

            for (int m = 0; m < bounds.length; m++) {
              final Shape2 bound = bounds[m];
              final double points[] = sampleParams(bound, section, n, span);

              for (int l = 0; l < points.length; l++) {
                // A fresh copy per fraction keeps the shape from buildVertices unmoved for the
                // next fraction.
                final Shape2 placed2 = new Shape2(bound);
                final Vector2D vector2D = section.getDirection();
                vector2D.scale(points[l]);
                placeVertex(placed2, section, Vector2D.translate(section.getStart(), vector2D), n);

                if (end) {
                  GraphUtils.turnUpright(placed2);
                }

                // overlap marks a sample to keep. A middle model keeps every sample; otherwise a
                // sample is kept only when its smallest distance to the allowed end's node rect or
                // path end point is below WeightedScorer.pathCost.
                boolean overlap = false;
                if (!value.isMiddle()) {
                  double minDist = Double.MAX_VALUE;
                  if (value.isNear()) {
                    minDist = Math.min(minDist, RouteSearch.distanceTo(source,
                        placed2));
                  }
                  if (value.isFar()) {
                    minDist = Math.min(minDist, RouteSearch.distanceTo(sink,
                        placed2));
                  }
                  if (value.isNear()) {
                    minDist = Math.min(minDist, GeometryDistances.distanceToPoint(placed2, firstPt));
                  }
                  if (value.isFar()) {
                    minDist = Math.min(minDist, GeometryDistances.distanceToPoint(placed2, lastPt));
                  }
                  overlap = minDist < WeightedScorer
                      .pathCost(graph, edge, value, placed);
                } else {
                  overlap = true;
                }

                if (overlap) {
                  final Object tag = ctx.getStart().createTag(placed2, route, aBounds, bBounds);
                  final LabelSlot slot = new LabelSlot(placed2, tag, ctx, value.isOnEdge());
                  slot.setProgress(RouteSearch.sideWeight(value, n));
                  candidates.add(slot);
                }
              }
            }
          }
        }
      }

      return candidates;
    }

    // A box of zero width or height is not sampled: the label's model rebuilds its shape from the
    // stored tag, and that single slot is returned.
    final NodeSize size = ctx.getBox().getSize();

    final Object tag = ctx.getValue();
    final Shape2 shape2 = ctx.getStart().createBounds(size, route, aBounds, bBounds, tag);
    final LabelSlot slot = new LabelSlot(shape2, tag, ctx, false);
    candidates.add(slot);

    return candidates;
  }

  /**
   * True when both the top-left and bottom-right corners of b lie inside a, so b sits within a.
   */
  private static boolean isContainedIn(final NodeBounds a, final NodeBounds b) {
    return (Rect.containsPointIn(a.getX(), a.getY(), a.getWidth(), a.getHeight(), b.getX(), b
        .getY(), false) && Rect.containsPointIn(a.getX(), a.getY(), a.getWidth(), a
        .getHeight(), b.getX() + b.getWidth(), b.getY() + b.getHeight(), false));
  }

  /**
   * True when the bounds of every segment of the stored route lie in the node bounds grown by
   * TOLERANCE on each side, so points exactly on the border still count as inside.
   */
  private static boolean isInsideRoute(final Graph graph, final NodeBounds bounds,
      final Edge edge) {
    final Rect rect = new Rect(bounds.getX() - TOLERANCE, bounds.getY() - TOLERANCE, bounds
        .getWidth() + 2 * TOLERANCE, bounds.getHeight() + 2 * TOLERANCE);
    final PointPath route = graph.getRoute(edge);

    final SegmentIterator list = route.segmentCursor();
    while (list.hasNext()) {
      final LineSegment segment = list.segment();
      if (!rect.containsBox(segment.getBounds())) {
        return false;
      }
      list.advance();
    }
    return true;
  }

  /**
   * Spreads a budget of 30 over the path's segments, lowered to 15 above 100 nodes and to 10 above
   * 500, never below 5. A 4-point path has 3 segments: 10 in a small graph, 5 above 100 nodes, and
   * floor(10/3) = 3 raised to 5 above 500.
   */
  private static int sampleInterval(final Graph graph, final PointPath route) {
    int dist = (int) Math.floor(30.0 / (route.size() - 1));
    if (graph.nodeCount() > 100) {
      dist = (int) Math.floor(15.0 / (route.size() - 1));
    }
    if (graph.nodeCount() > 500) {
      dist = (int) Math.floor(10.0 / (route.size() - 1));
    }
    return Math.max(dist, 5);
  }

  /**
   * Order matters: kinds first, then scale, then the offset field (assignShifts), then the shift
   * field (assignOffsets). The last three key their layout on the array length createSamplerTypes
   * produced.
   */
  private static RouteSearch.Sampler[] createSamplers(final PathValue value,
      final LineSegment section, final boolean oppositeEnd) {
    final RouteSearch.Sampler[] slots = RouteSearch.createSamplerTypes(value, section, oppositeEnd);
    RouteSearch.assignScales(slots);
    RouteSearch.assignShifts(slots);
    RouteSearch.assignOffsets(slots, value);
    return slots;
  }

  /**
   * Picks up to five samplers: one END sampler when on-edge placement is allowed, then at most one
   * pair of START and at most one pair of MIDDLE samplers. up and down use TOLERANCE, while left
   * and right compare with zero exactly.
   */
  private static RouteSearch.Sampler[] createSamplerTypes(final PathValue value,
      final LineSegment section, final boolean end) {
    final boolean left = section.getDeltaX() < 0;
    final boolean right = section.getDeltaX() > 0;
    final boolean up = section.getDeltaY() < -TOLERANCE;
    final boolean down = section.getDeltaY() > TOLERANCE;
    final boolean horizontal = !up && !down;
    final boolean a = value.isLeftOfEdge();
    final boolean b = value.isRightOfEdge();
    final boolean c = value.isOnEdge();
    final boolean d = value.isFlowRelative();
    final boolean e = value.isLeftInNorth();
    final boolean f = value.isRightInNorth();

    int cnt = 0;
    final RouteSearch.Sampler[] vertices = new RouteSearch.Sampler[5];

    if (c) {
      vertices[cnt++] = new RouteSearch.Sampler(KIND_END, false);
    }

    // The same two side rules serve both kinds with roles swapped. Right-of-edge with this rule
    // gives mirrored START samplers, and with the second rule unmirrored MIDDLE ones. Left-of-edge
    // with the second rule gives unmirrored START samplers, and with this rule mirrored MIDDLE
    // ones.
    if (b && (end && (down || horizontal) || !end
        && (down && (e || f) || right && horizontal && f || left && horizontal && e))) {

      vertices[cnt++] = new RouteSearch.Sampler(KIND_START, true);
      vertices[cnt++] = new RouteSearch.Sampler(KIND_START, true);
    } else if (a && (end && up || !end
        && (d || up && (e || f) || right && horizontal && e || left && horizontal && f))) {
      vertices[cnt++] = new RouteSearch.Sampler(KIND_START, false);
      vertices[cnt++] = new RouteSearch.Sampler(KIND_START, false);
    }

    if (b && (end && up || !end
        && (d || up && (e || f) || right && horizontal && e || left && horizontal && f))) {
      vertices[cnt++] = new RouteSearch.Sampler(KIND_MIDDLE, false);
      vertices[cnt++] = new RouteSearch.Sampler(KIND_MIDDLE, false);
    } else if (a && (end && (down || horizontal) || !end
        && (down && (e || f) || right && horizontal && f || left && horizontal && e))) {
      vertices[cnt++] = new RouteSearch.Sampler(KIND_MIDDLE, true);
      vertices[cnt++] = new RouteSearch.Sampler(KIND_MIDDLE, true);
    }

    // When nothing matched, all five samplers are used: END followed by both pairs.
    if (cnt == 0) {
      vertices[cnt++] = new RouteSearch.Sampler(KIND_END, false);
      vertices[cnt++] = new RouteSearch.Sampler(KIND_START, false);
      vertices[cnt++] = new RouteSearch.Sampler(KIND_START, false);
      vertices[cnt++] = new RouteSearch.Sampler(KIND_MIDDLE, false);
      vertices[cnt++] = new RouteSearch.Sampler(KIND_MIDDLE, false);
    }

    // Trimming makes the array length equal the sampler count, which the assign methods switch on.
    if (cnt < 5) {
      final RouteSearch.Sampler[] result = new RouteSearch.Sampler[cnt];
      for (int i = 0; i < cnt; i++) {
        result[i] = vertices[i];
      }
      return result;
    }

    return vertices;
  }

  /**
   * Sets the shift field to the margin rounded up, or to 40 when the margin is zero or negative
   * (margin 12.5 gives 13). In each layout the END sampler, which comes first when present, gets
   * 0, and every pair has one unshifted and one shifted member.
   */
  private static void assignOffsets(final RouteSearch.Sampler[] slots,
      final PathValue value) {
    final int offset = value.getMargin() <= 0 ? 40 : (int) Math.ceil(value.getMargin());

    if (slots.length == 1) {
      slots[0].shift = 0;
    } else if (slots.length == 2) {
      slots[0].shift = 0;
      slots[1].shift = offset;
    } else if (slots.length == 3) {
      slots[0].shift = 0;
      slots[1].shift = 0;
      slots[2].shift = offset;
    } else if (slots.length == 4) {
      slots[0].shift = 0;
      slots[1].shift = offset;
      slots[2].shift = 0;
      slots[3].shift = offset;
    } else if (slots.length == 5) {
      slots[0].shift = 0;
      slots[1].shift = 0;
      slots[2].shift = offset;
      slots[3].shift = 0;
      slots[4].shift = offset;
    }
  }

  /**
   * Only the five-sampler layout gives scale 2.0, to the shifted pair members at indices 2 and 4,
   * halving their sample count in sampleParams.
   */
  private static void assignScales(final RouteSearch.Sampler[] slots) {
    if (slots.length < 5) {
      for (int i = 0; i < slots.length; i++) {
        slots[i].scale = 1.0;
      }
    } else if (slots.length == 5) {
      slots[0].scale = 1.0;
      slots[1].scale = 1.0;
      slots[2].scale = 2.0;
      slots[3].scale = 1.0;
      slots[4].scale = 2.0;
    }
  }

  /**
   * Sets the offset field read by sampleParams. In the five-sampler layout the unshifted pair
   * members at indices 1 and 3 get 1, so their fractions stop short of both segment ends.
   */
  private static void assignShifts(final RouteSearch.Sampler[] slots) {
    if (slots.length < 5) {
      for (int i = 0; i < slots.length; i++) {
        slots[i].offset = 0;
      }
    } else if (slots.length == 5) {
      slots[0].offset = 0;
      slots[1].offset = 1;
      slots[2].offset = 0;
      slots[3].offset = 1;
      slots[4].offset = 0;
    }
  }

  /**
   * END places a shape at the anchor itself, START pushes it against the segment direction, and
   * MIDDLE pushes it along that direction (see placeVertex).
   */
  private final static byte KIND_START = 0;

  private final static byte KIND_END = 1;

  private static double distanceTo(final Rect r, final Shape2 shape) {
    return GeometryDistances.distanceToRect(r, shape);
  }

  private final static byte KIND_MIDDLE = 2;

  /**
   * Probe shapes for isWithinBounds: four 5-by-5 shapes at different offsets from the reference
   * route.
   */
  private final static Shape2 obstacles[] = new Shape2[] {
      new Shape2(-300, 50, 5, 5, 0.0, -1.0), new Shape2(0, 80, 5, 5, 0, -1),
      new Shape2(-150, 110, 5, 5, 0, -1), new Shape2(400, 150, 5, 5, 0, -1) };

  /**
   * The result is stored as slot progress. It is 1.0 for every sampler when the margin is
   * negative. Otherwise it is 1.0 only when the shift matches the expected distance within
   * TOLERANCE (0 for an on-edge END sampler, else the margin). With margin 20 a pair has shifts 0
   * and 20, so only the shifted member scores; with margin 0 the shift is 40, so only the
   * unshifted one does.
   */
  private static double sideWeight(final PathValue value, final RouteSearch.Sampler vertex) {
    if (value.getMargin() < 0) {
      return 1.0;
    }

    final double dist = vertex.kind == KIND_END && value.isOnEdge() ? 0 : value
        .getMargin();
    if (Math.abs(dist - vertex.shift) < TOLERANCE) {
      return 1.0;
    }

    return 0.0;
  }

  /**
   * Fallback for zero-length segments and the orientation used when the model is not
   * position-relative.
   */
  private final static Vector2D downDirection = new Vector2D(0.0, -1.0);

  private final static Point origin = new Point(0.0, 0.0);

  /**
   * Reference route for isWithinBounds, running from (0,0) to (0,200); startBox and endBox are
   * 10-by-10 squares centred on those two points.
   */
  private final static PointList route = new NodeQueue();

  static {
    route.setSourceOffset(new Point(0.0, 0.0));
    route.setTargetOffset(new Point(0.0, 200.0));
  }

  private final static NodeBounds startBox = new Rectangle2(-5.0, -5.0, 10.0, 10.0);

  private final static NodeBounds endBox = new Rectangle2(-5.0, 195.0, 10.0, 10.0);

  /**
   * Builds a shape of the given size at the origin whose orientation is direction turned by angle;
   * a zero angle skips the rotation.
   */
  private static Shape2 makeDirectedVertex(final NodeSize size, final Vector2D direction,
      final double angle) {
    Vector2D t = direction;
    if (angle != 0) {
      t = direction.rotate(angle);
    }
    return new Shape2(RouteSearch.origin, size, t);
  }

  /**
   * The base direction is the down vector, or the segment normal (direction turned by -π/2) for
   * position-relative models. END, unmirrored START and mirrored MIDDLE samplers take the model
   * angle unchanged. The other samplers apply the side rotation flags: mirrored negates the angle,
   * and flipped adds π.
   */
  private static Shape2[] buildVertices(final SpanProvider ctx, final LineSegment source,
      final RouteSearch.Sampler slot) {
    final List list = new ArrayList();
    final NodeSize size = ctx.getBox().getSize();
    Vector2D direction = source.getDirection();

    if (direction.length() == 0) {
      direction = RouteSearch.downDirection;
    }

    final PathValue data = ctx.getEnd();
    Vector2D normal;
    final double angle = data.getAngle();
    normal = direction.rotate(-Math.PI / 2);
    normal.normalize();

    if (slot.kind == KIND_END || slot.kind == KIND_START && !slot.mirrored
        || slot.kind == KIND_MIDDLE && slot.mirrored) {
      if (!data.isPositionRelative()) {
        list.add(RouteSearch.makeDirectedVertex(size, RouteSearch.downDirection, angle));
      }

      if (data.isPositionRelative()) {
        list.add(RouteSearch.makeDirectedVertex(size, normal, angle));
      }
    } else {
      if (!data.isPositionRelative()) {
        if (!data.isSideRotationMirrored()) {
          if (!data.isSideRotationFlipped()) {
            list.add(RouteSearch.makeDirectedVertex(size, RouteSearch.downDirection, angle));
          }
          if (data.isSideRotationFlipped()) {
            list.add(RouteSearch.makeDirectedVertex(size, RouteSearch.downDirection,
                angle + Math.PI));
          }
        }
        if (data.isSideRotationMirrored()) {
          if (!data.isSideRotationFlipped()) {
            list.add(RouteSearch.makeDirectedVertex(size, RouteSearch.downDirection, -angle));
          }
          if (data.isSideRotationFlipped()) {
            list.add(RouteSearch.makeDirectedVertex(size, RouteSearch.downDirection, -angle
                + Math.PI));
          }
        }
      }

      if (data.isPositionRelative()) {
        if (!data.isSideRotationMirrored()) {
          if (!data.isSideRotationFlipped()) {
            list.add(RouteSearch.makeDirectedVertex(size, normal, angle));
          }
          if (data.isSideRotationFlipped()) {
            list.add(RouteSearch.makeDirectedVertex(size, normal, angle + Math.PI));
          }
        }
        if (data.isSideRotationMirrored()) {
          if (!data.isSideRotationFlipped()) {
            list.add(RouteSearch.makeDirectedVertex(size, normal, -angle));
          }
          if (data.isSideRotationFlipped()) {
            list.add(RouteSearch.makeDirectedVertex(size, normal, -angle + Math.PI));
          }
        }
      }
    }

    // Ensures at least one shape, down-oriented with the model angle, when no flag added any.
    if (list.size() == 0) {
      return new Shape2[] { RouteSearch.makeDirectedVertex(size, RouteSearch.downDirection,
          angle) };
    }

    return (Shape2[]) list.toArray(new Shape2[list.size()]);
  }

  /**
   * Without END, the shape first moves along the segment direction (against it for START) by shift
   * + width + height. It is then pulled back toward point by its nearest corner's distance to the
   * segment line minus the absolute shift. Example: shift 0, width 20, height 10 and a unit
   * direction move it 30 out; if the nearest corner is then 4 from the line, it moves back 4, for
   * 26 in all.
   */
  private static void placeVertex(final Shape2 shape, final LineSegment section,
      final Point point, final RouteSearch.Sampler slot) {
    if (slot.kind == KIND_END) {
      shape.setPosition(point.x, point.y);
      return;
    }

    Vector2D dir = new Vector2D(section.getDirection());
    if (slot.kind == KIND_START) {
      dir = new Vector2D(-dir.getX(), -dir.getY());
    }

    dir.scale(slot.shift + shape.getWidth() + shape.getHeight());
    final Point np = Vector2D.translate(point, dir);
    shape.setPosition(np.x, np.y);
    final double scale = RouteSearch.pointSegmentDistanceMin(section, Shape2.corners(shape));

    final Vector2D dir2 = new Vector2D(-dir.getX(), -dir.getY());
    dir2.normalize();
    dir2.scale(scale - Math.abs(slot.shift));
    final Point np2 = Vector2D.translate(np, dir2);
    shape.setPosition(np2.x, np2.y);
  }

  /**
   * Smallest pointSegmentDistance over the points; Double.MAX_VALUE for an empty array.
   */
  private static double pointSegmentDistanceMin(final LineSegment seg, final Point[] pts) {
    double min = Double.MAX_VALUE;
    for (int i = 0; i < pts.length; i++) {
      final double ds = RouteSearch.pointSegmentDistance(seg, pts[i]);
      if (ds < min) {
        min = ds;
      }
    }
    return min;
  }

  /**
   * The shape's extent along the segment is twice the distance from its centre to where a ray
   * along the segment leaves it, or 1.0 if the ray misses. Count is length / (extent * scale),
   * clamped to [3, span], then made odd; fraction = k * step, k from offset, step = 1 / (cnt - 1 +
   * 2 * offset). Length 100, extent 20, scale 1, span 10 gives 0, 0.25, 0.5, 0.75, 1; offset 1
   * gives 1/6 to 5/6.
   */
  private static double[] sampleParams(final Shape2 shape, final LineSegment section,
      final RouteSearch.Sampler slot, final int span) {
    final Point point = shape.getCenter();
    final Vector2D dir = section.getDirection();
    dir.normalize();
    dir.scale(Math.max(shape.getWidth(), shape.getHeight()));
    final Point async = Vector2D.translate(point, dir);
    final LineSegment ray = new LineSegment(point, async);
    final Point boundsIntersection = Shape2.intersectRay(shape, ray, 0);
    double boundsScale = 1.0;
    if (boundsIntersection != null) {
      boundsScale = 2.0 * Point.distance(point, boundsIntersection);
    }
    int cnt = Math.min(Math.max((int) Math
        .floor(section.getLength() / (boundsScale * slot.scale)), 3), span);
    if (cnt % 2 == 0) {
      cnt += 1;
    }
    final double step = 1.0 / (cnt - 1 + 2 * slot.offset);
    final double values[] = new double[cnt];

    for (int i = 0, k = slot.offset; k < cnt + slot.offset; k++, i++) {
      values[i] = step * k;
    }

    if (slot.offset == 0) {
      // Pins the last fraction to exactly 1.0, so rounding in step * k cannot leave it short of
      // the segment end.
      values[cnt - 1] = 1.0;
    }

    return values;
  }

  /**
   * Perpendicular distance from pt to the infinite line through seg: squared distance to the start
   * minus the squared projection, f²/g. For (0,0)-(10,0) and (3,4): f = -30, g = 100, h = 25 - 9 =
   * 16, result 4. Callers pass only segments of positive length, so g is nonzero.
   */
  private static double pointSegmentDistance(final LineSegment seg, final Point pt) {
    final Point p1 = seg.getStart();
    final Point p2 = seg.getEnd();
    final double dy21 = p2.y - p1.y;
    final double dx21 = p2.x - p1.x;
    final double dy10 = p1.y - pt.y;
    final double dx10 = p1.x - pt.x;
    final double f = dy21 * dy10 + dx21 * dx10;
    double g = dx21 * dx21 + dy21 * dy21;
    double h = dx10 * dx10 + dy10 * dy10;
    final double s = f * f / g;
    h -= s;
    // Rounding can make h slightly negative for points on the line; clamping avoids a NaN from
    // sqrt.
    if (h < 0) {
      h = 0;
    }
    return Math.sqrt(h);
  }

  /**
   * Only static members; no instances are made.
   */
  private RouteSearch() {
  }

  /**
   * Per-segment sampling recipe: kind and mirrored are set on construction, while scale, offset
   * and shift are filled in afterwards by createSamplers.
   */
  private static class Sampler {

    byte kind;

    boolean mirrored;

    /**
     * Divisor on the sample count in sampleParams, 1.0 or 2.0.
     */
    double scale;

    /**
     * 0 or 1; insets the sample fractions by that many steps from each segment end.
     */
    int offset;

    /**
     * Distance the shape is pushed in placeVertex and matched against the margin in sideWeight: 0,
     * the rounded-up margin, or 40.
     */
    int shift;

    Sampler(final byte kind, final boolean mirrored) {
      this.kind = kind;
      this.mirrored = mirrored;
    }
  }

}
