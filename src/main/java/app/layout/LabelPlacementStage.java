package app.layout;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Shape2;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Wraps a core layouter: creates label boxes before delegating to it and
 * applies the stored label boxes to the labels afterwards.
 *
 * @see PathKind#edgeLabelLayoutKey
 * @see PathKind#nodeLabelLayoutKey
 */
public class LabelPlacementStage implements LayoutAlgorithm {
  private Layouter coreLayouter;
  private Reader nodeLabelProvider;
  /**
   * The edge label boxes created by this stage; removed again after the layout.
   */
  private EdgeMap nodeLabelResults;
  private Reader edgeLabelProvider;
  /**
   * The node label boxes created by this stage; removed again after the layout.
   */
  private NodeMap edgeLabelResults;

  private boolean placeEdgeLabels = false;
  private boolean placeNodeLabels = true;
  private boolean updateEdgeLabels = false;
  private boolean centerNodeLabels = false;
  private boolean updateNodeLabels = true;
  private boolean centerLabels = false;
  private boolean flipEdgeLabels = false;
  private boolean flipNodeLabels = true;
  private boolean snapLabels = true;

  @Override
  public Layouter getParent() {
    return coreLayouter;
  }

  @Override
  public void setParent(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Does nothing at all when no core layouter is set. Boxes are created before delegating so the
   * core layouter can read them. Cleanup runs last because applying reads the same providers that
   * cleanup removes.
   */
  @Override
  public void layout(@Nonnull Graph graph) {
    // intercept, delegate, apply
    if (coreLayouter != null) {
      // isPlaceNodeLabels controls the edge label boxes and isPlaceEdgeLabels the node label
      // boxes, as prepareNodeLabels shows.
      if (isPlaceNodeLabels() || isPlaceEdgeLabels()) {
        // calculate defaults if no label boxes are registered yet
        prepareNodeLabels(graph);
      }

      // delegate
      coreLayouter.layout(graph);
      applyLabelPositions(graph);
      cleanUpLabelData(graph);
    }
  }

  public boolean isSnapLabels() {
    return snapLabels;
  }

  public void setSnapLabels(boolean value) {
    snapLabels = value;
  }

  public boolean isFlipEdgeLabels() {
    return flipEdgeLabels;
  }

  public void setFlipEdgeLabels(boolean value) {
    flipEdgeLabels = value;
  }

  public boolean isFlipNodeLabels() {
    return flipNodeLabels;
  }

  public void setFlipNodeLabels(boolean value) {
    flipNodeLabels = value;
  }

  private boolean hasNodeLabelProvider() {
    return nodeLabelProvider != null;
  }

  /**
   * Creates label boxes, relative to the center of the respective source or
   * owner node, for edges and nodes that have no registered label boxes yet.
   * Labels marked as ignored get no box.
   *
   * @param graph The current graph
   */
  private void prepareNodeLabels(Graph graph) {
    final Reader gel = graph.getDataProvider(PathKind.edgeLabelLayoutKey);
    final Reader ols = graph.getDataProvider(PathKind.ignoredLabelsKey);

    // Boxes are only created when no edge box provider is registered. A caller's own provider is
    // used as is and, since nodeLabelResults stays null, is not removed afterwards.
    if (gel == null && isPlaceNodeLabels()) {
      nodeLabelResults = graph.newEdgeMap();
      graph.addDataProvider(PathKind.edgeLabelLayoutKey, nodeLabelResults);
      for (EdgeIterator ec = graph.edgeIterator(); ec.hasMore(); ec.advance()) {
        final Edge e = ec.currentEdge();
        final NodeBounds sb = graph.getNodeBounds(e.getSource());
        final NodeBounds thb = graph.getNodeBounds(e.getTarget());
        final PointList edgePaddingVector = graph.getPadding(e);
        final SpanProvider[] ports = graph.getPorts(e);
        // One box per port that is not ignored, in port order. applyLabelPositions skips ignored
        // ports the same way to keep the box index in step with the ports.
        final ArrayList<ContextConfig> labelBoxes = new ArrayList<>(ports.length);

        for (int i = 0; i < ports.length; i++) {
          if (ols != null && ols.readBoolean(ports[i])) {
            // ignored label: no box
            continue;
          }

          final Shape2 placer = ports[i].getStart().createBounds(
                  ports[i].getBox().getSize(),
                  edgePaddingVector,
                  sb,
                  thb,
                  ports[i].getValue());
          // Mirrors the shape, then moves it back so its anchor stays where it was before
          // mirroring.
          if (flipNodeLabels) {
            // mirror the label, keeping its anchor
            final Point a0 = placer.getAnchor();
            GraphUtils.turnUpright(placer);
            placer.setAnchor(a0.getX(), a0.getY());
          }

          // relative to the source node's center
          final Shape2 label = GraphUtils.offsetBy(placer, 
                  -(sb.getX() + sb.getWidth() * 0.5),
                  -(sb.getY() + sb.getHeight() * 0.5)
          );

          // A source node at x=10, y=20, width 40, height 30 has its center at (30, 35), so the
          // stored box is shifted by (-30, -35).
          labelBoxes.add(new ContextConfig(label, ports[i].getEnd()));
        }
        // An edge with no ports, or with only ignored ports, gets an empty array rather than null.
        nodeLabelResults.set(e, labelBoxes.toArray(new ContextConfig[labelBoxes.size()]));
      }
    }

    final Reader gnl = graph.getDataProvider(PathKind.nodeLabelLayoutKey);
    // Node boxes are only created when no node box provider is registered and isPlaceEdgeLabels is
    // set.
    if (gnl == null && isPlaceEdgeLabels()) {
      edgeLabelResults = graph.newNodeMap();
      graph.addDataProvider(PathKind.nodeLabelLayoutKey, edgeLabelResults);
      for (NodeIterator ec = graph.nodeIterator(); ec.hasMore(); ec.advance()) {
        final Node2 e = ec.current2();
        final NodeBounds nb = graph.getNodeBounds(e);
        final EdgeRoute[] elel = graph.getLabels(e);
        final ArrayList<ContextConfig> labelBoxes = new ArrayList<>(elel.length);

        for (int i = 0; i < elel.length; i++) {
          if (ols != null && ols.readBoolean(elel[i])) {
            // ignored label: no box
            continue;
          }

          final Shape2 placer = elel[i].getLabelPlacer().createNode(
                  elel[i].getBox().getSize(),
                  nb,
                  elel[i].getValue());
          if (flipEdgeLabels) {
            // mirror the label, keeping its anchor
            final Point a0 = placer.getAnchor();
            GraphUtils.turnUpright(placer);
            placer.setAnchor(a0.getX(), a0.getY());
          }

          // relative to the node's center
          final Shape2 label = GraphUtils.offsetBy(placer, 
                  -(nb.getX() + nb.getWidth() * 0.5),
                  -(nb.getY() + nb.getHeight() * 0.5));

          // Node label boxes carry no second value, unlike edge label boxes, which keep the port's
          // end.
          labelBoxes.add(new ContextConfig(label, null));
        }
        edgeLabelResults.set(e, labelBoxes.toArray(new ContextConfig[labelBoxes.size()]));
      }
    }
  }

  /**
   * Removes only the providers this stage registered itself. Resetting the fields means the next
   * run starts without leftover maps.
   */
  private void cleanUpLabelData(Graph graph) {
    if (nodeLabelResults != null) {
      graph.removeDataProvider(PathKind.edgeLabelLayoutKey);
      graph.disposeEdgeMap(nodeLabelResults);
      nodeLabelResults = null;
    }
    if (edgeLabelResults != null) {
      graph.removeDataProvider(PathKind.nodeLabelLayoutKey);
      graph.disposeNodeMap(edgeLabelResults);
      edgeLabelResults = null;
    }
  }

  /**
   * updateEdgeLabels gates the node labels and updateNodeLabels gates the edge labels.
   */
  private void applyLabelPositions(Graph graph) {
    final Reader gel = graph.getDataProvider(PathKind.edgeLabelLayoutKey);
    final Reader gnl = graph.getDataProvider(PathKind.nodeLabelLayoutKey);
    final Reader ol = graph.getDataProvider(PathKind.ignoredLabelsKey);
    if ((gnl != null || gel != null)
            && ((updateNodeLabels || updateEdgeLabels))) {
      for (NodeIterator c = graph.nodeIterator(); c.hasMore(); c.advance()) {
        final Node2 n = c.current2();

        if (gnl != null && updateEdgeLabels) {
          final ContextConfig[] nodeLabels = (ContextConfig[]) gnl.read(n);
          final EdgeRoute[] nodeLabelBounds = graph.getLabels(n);
          if (nodeLabels != null && nodeLabelBounds != null) {
            // With an ignore provider, the box index advances only for labels that are not
            // ignored, matching the skipping done when the boxes were created.
            if (ol != null) { // ignored labels have no box
              int li = 0;
              for (int bi = 0; bi < nodeLabelBounds.length; bi++) {
                if (!ol.readBoolean(nodeLabelBounds[bi])) {
                  placeNodeLabel(graph, n, nodeLabelBounds[bi], nodeLabels[li++]);
                }
              }
            } else if (nodeLabels.length == nodeLabelBounds.length) {
              for (int ni = 0; ni < nodeLabels.length; ni++) {
                placeNodeLabel(graph, n, nodeLabelBounds[ni], nodeLabels[ni]);
              }
            }
          }
        }

        if (gel != null && updateNodeLabels) {
          for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            final ContextConfig[] labels = (ContextConfig[]) gel.read(e);
            final SpanProvider[] ports = graph.getPorts(e);

            if (labels != null && ports != null) {
              if (ol != null) { // ignored labels have no box
                int pi, li = 0;
                for (pi = 0; pi < ports.length; pi++) {
                  final boolean ignore = ol.readBoolean(ports[pi]);
                  if (!ignore) {
                    placeEdgeLabel(graph, e, ports[pi], labels[li++]);
                  }
                }
              } else if (labels.length == ports.length) {
                for (int i = 0; i < ports.length; i++) {
                  placeEdgeLabel(graph, e, ports[i], labels[i]);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Turns a stored box into a value from the port's factory, then sets the label layout to the
   * bounds the factory derives from that value rather than to the raw box.
   */
  private void placeEdgeLabel(Graph graph, Edge e, final SpanProvider port, ContextConfig labelBox) {
    final LabelFactory tagPlacer = port.getStart();
    Shape2 label = labelBox.getShape();

    // Snapping is applied to the box as stored, before any center offset is added back.
    if (isSnapLabels()) {
      GraphUtils.snapToGrid(label);
    }

    final PointList edgePaddingVector = graph.getPadding(e);
    final NodeBounds sb = graph.getNodeBounds(e.getSource());
    final NodeBounds thb = graph.getNodeBounds(e.getTarget());

    // the box is stored relative to the source node's center
    if (isCenterLabels()) {
      label = GraphUtils.offsetBy(label, sb.getX() + sb.getWidth() * 0.5, sb.getY() + sb.getHeight() * 0.5);
    }

    // set tag value...
    final Object value = tagPlacer.createTag(label, edgePaddingVector, sb, thb);

    final Shape2 defaultShape = tagPlacer.createBounds(label.getSize(), edgePaddingVector, sb, thb, value);

    port.setValue(value);
    GraphUtils.setFrom(port.getBox(), defaultShape);
  }

  /**
   * Same steps as for edge labels, but without grid snapping and using only the owner node's
   * bounds.
   */
  private void placeNodeLabel(Graph graph, Node2 n, final EdgeRoute port, ContextConfig labelBox) {
    final ElementFactory tagPlacer = port.getLabelPlacer();
    Shape2 label = labelBox.getShape();

    final NodeBounds nb = graph.getNodeBounds(n);

    // the box is stored relative to the node's center
    if (isCenterNodeLabels()) {
      label = GraphUtils.offsetBy(label, nb.getX() + nb.getWidth() * 0.5, nb.getY() + nb.getHeight() * 0.5);
    }

    final Object value = tagPlacer.createValue(label, nb);

    Shape2 defaultShape;
    defaultShape = tagPlacer.createNode(label.getSize(), nb, value);

    port.setValue(value);
    GraphUtils.setFrom(port.getBox(), defaultShape);
  }

  /**
   * Denotes whether the edge label boxes are applied to the edge labels after the core layout.
   */
  public boolean isUpdateNodeLabels() {
    return updateNodeLabels;
  }

  public void setUpdateNodeLabels(boolean flag) {
    this.updateNodeLabels = flag;
  }

  /**
   * Denotes whether edge label boxes are moved by the center of the source node before being applied.
   */
  public boolean isCenterLabels() {
    return centerLabels;
  }

  public void setCenterLabels(boolean flag) {
    this.centerLabels = flag;
  }

  /**
   * Denotes whether the node label boxes are applied to the node labels after the core layout.
   */
  public boolean isUpdateEdgeLabels() {
    return updateEdgeLabels;
  }

  public void setUpdateEdgeLabels(boolean flag) {
    this.updateEdgeLabels = flag;
  }

  /**
   * Denotes whether node label boxes are moved by the center of their node before being applied.
   */
  public boolean isCenterNodeLabels() {
    return centerNodeLabels;
  }

  public void setCenterNodeLabels(boolean flag) {
    this.centerNodeLabels = flag;
  }

  /**
   * Denotes whether node label boxes are created before the core layout
   * if none are registered with the graph.
   */
  /** Whether edge labels are moved with their edges ({@link #isUpdateEdgeLabels()}). */
  public boolean isTranslationEnabled() {
    return isUpdateEdgeLabels();
  }

  public void setTranslationEnabled(boolean flag) {
    setUpdateEdgeLabels(flag);
  }

  public boolean isPlaceEdgeLabels() {
    return placeEdgeLabels;
  }

  public void setPlaceEdgeLabels(boolean flag) {
    placeEdgeLabels = flag;
  }

  /**
   * Denotes whether edge label boxes are created before the core layout
   * if none are registered with the graph.
   */
  public boolean isPlaceNodeLabels() {
    return placeNodeLabels;
  }

  public void setPlaceNodeLabels(boolean flag) {
    placeNodeLabels = flag;
  }
}
