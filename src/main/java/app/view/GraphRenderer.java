/*
 * Renders a graph's edges and nodes into an off-screen image and hands that image out as a painter
 * that draws it into the view. createNode makes a CachedImageNode; on a Graph2 canvas renderImage
 * sizes a BufferedImage to the view size less the margin, and drawInto sets up a viewport, fills
 * the background, centres the content and paints a retained RenderState. That RenderState keeps
 * three index-aligned lists of painters, items and brushes: collectNodes appends to them, and
 * syncNodes reconciles them with the current items on later draws, reusing painters where item and
 * brush still match. Brushes come from the pick methods, which yield null for items with void
 * styles, so those items get no entry.
 */
package app.view;

import app.binding.Component2;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.Node2;
import app.binding.NodeSelection;
import app.graph.style.node.BoxStyle;
import app.graph.style.node.EndpointStyle;
import app.graph.style.node.FillStyle;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.VoidEdgeStyle;
import app.graph.style.node.VoidNodeStyle2;
import app.geometry.Insets;
import app.geometry.SizeD;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.Errors;
import app.util.ImageFilters;
import app.util.QueryIterable;
import app.util.Views;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GraphRenderer implements Brush {

    /**
     * Source of the items drawn; kept non-null by the constructor and setGraph, which both throw
     * on null.
     */
    @Nonnull
    private Graph graph;

    /**
     * Style for a node's primary entry; when null, pickPrimaryVisitor returns null and no primary
     * entry is added.
     */
    @Nullable
    private NodeStyle primaryNodeStyle;

    /**
     * Style for a node's secondary entry; null suppresses that entry the same way.
     */
    @Nullable
    private NodeStyle secondaryNodeStyle;

    /**
     * Style for edges; when null, edges get no entry.
     */
    @Nullable
    private FillStyle edgeStyle;

    /**
     * Painter handed out by the latest createNode; renderImage writes its image and offset, and
     * does nothing while this is null.
     */
    private CachedImageNode result;

    /**
     * Entries kept between draws: built by collectChildren on the first drawInto and reconciled by
     * syncNodes afterwards, so painters can be updated instead of recreated.
     */
    private RenderState renderState;

    /**
     * Default styles are primary boxes stroked in Defaults.GRAY, secondary boxes in mid gray at
     * alpha 51 of 255 (about 20 percent opacity), and EndpointStyle for edges.
     */
    public GraphRenderer(@Nonnull final Graph graph) {
        if (null == graph) throw Errors.nullNamed("graph");
        this.graph = graph;
        BoxStyle primary = new BoxStyle();
        primary.setStroke(Defaults.GRAY);
        setPrimaryNodeStyle(primary);
        BoxStyle secondary = new BoxStyle();
        secondary.setStroke(new Color(128, 128, 128, 51));
        setSecondaryNodeStyle(secondary);
        setEdgeStyle(new EndpointStyle());
    }

    @Nullable
    public final NodeStyle getPrimaryNodeStyle() {
        return primaryNodeStyle;
    }

    public final void setPrimaryNodeStyle(@Nullable NodeStyle primaryNodeStyle) {
        this.primaryNodeStyle = primaryNodeStyle;
    }

    @Nullable
    public final NodeStyle getSecondaryNodeStyle() {
        return secondaryNodeStyle;
    }

    public final void setSecondaryNodeStyle(@Nullable NodeStyle secondaryNodeStyle) {
        this.secondaryNodeStyle = secondaryNodeStyle;
    }

    @Nullable
    public final FillStyle getEdgeStyle() {
        return edgeStyle;
    }

    public final void setEdgeStyle(@Nullable FillStyle edgeStyle) {
        this.edgeStyle = edgeStyle;
    }

    @Nonnull
    final Graph getGraph() {
        return graph;
    }

    /**
     * Replacing the graph keeps renderState. The next syncNodes compares the stored items with the
     * new graph's items by reference, so items not shared with the old graph get fresh painters.
     */
    final void setGraph(@Nonnull Graph value) {
        if (null == value) throw Errors.nullNamed("value");
        graph = value;
    }

    /**
     * Yields edges before nodes, so edge entries precede node entries in the retained lists. When
     * NodeSelection.wrap finds a value and the guard flag is set, the nodes come from that value;
     * otherwise they come from source.getNodes().
     */
    private Iterable<EditableItem> collectElements(Graph source) {
        boolean flag = Canvas.isGuardSet();
        Iterable elements;
        if (NodeSelection.wrap(source).isPresent()) {
            Iterable iterable = Views.asQuery((Iterable) NodeSelection.wrap(source).orElse(null));
            elements = QueryIterable.concat(source.getEdges(), iterable);
            if (flag) {
                return elements;
            }
        }
        elements = QueryIterable.concat(source.getEdges(), source.getNodes());

        return elements;
    }

    /**
     * A node whose own style is VoidNodeStyle2 gets no primary style; any other node gets the
     * shared primary style, which may itself be null.
     */
    @Nullable
    protected NodeStyle pickPrimaryStyle(@Nonnull Node2 node) {
        return node.getNodeStyle() instanceof VoidNodeStyle2 ? null : getPrimaryNodeStyle();
    }

    @Nullable
    protected NodeStyle pickSecondaryStyle(@Nonnull Node2 node) {
        return node.getNodeStyle() instanceof VoidNodeStyle2 ? null : getSecondaryNodeStyle();
    }

    /**
     * Edges are checked by their settings rather than by a node style: VoidEdgeStyle settings mean
     * no edge style.
     */
    @Nullable
    protected FillStyle pickEdgeStyle(@Nonnull Component2 edge) {
        return edge.getSettings() instanceof VoidEdgeStyle ? null : getEdgeStyle();
    }

    /**
     * Each call replaces the cached node, so only the newest painter receives images. The image is
     * drawn only on a Graph2. On any other canvas the node keeps a null image and
     * paints nothing.
     */
    @Override
    public final Painter createNode(RenderContext context) {
        this.result = new CachedImageNode();
        Canvas canvas = context.getCanvas();
        if (canvas instanceof Graph2) {
            this.renderImage((Graph2) canvas);
        }

        return result;
    }

    /**
     * Returns the given painter as is; the image only changes when createNode runs renderImage
     * again.
     */
    @Override
    public final Painter updateNode(RenderContext context, Painter node) {
        return node;
    }

    /**
     * Fills an empty container from scratch, giving collectNodes a fresh cursor over the same
     * sequence that syncNodes walks.
     */
    private void collectChildren(RenderContext context, RenderState container) {
        Iterable<EditableItem> elements = this.collectElements(this.graph);
        Cursor2<EditableItem> cursor = CollectionUtils.cursorOf(elements);
        this.collectNodes(this.graph, cursor, context, container);
    }

    /**
     * Each created painter is added together with its item and brush, so index i of the three
     * lists always describes the same entry. A null brush or a null painter adds nothing. The
     * cursor may already be advanced, in which case only the remaining items are appended.
     */
    private void collectNodes(Graph source, Cursor2<EditableItem> cursor, RenderContext context, RenderState container) {
        boolean flag = Canvas.isGuardSet();
        while (cursor.moveNext()) {
            EditableItem item = cursor.current();
            itemDone:
            {
                if (item instanceof Node2) {
                    Node2 node = (Node2) item;
                    nodeDone:
                    {
                        // Nodes the source does not contain get their entry from the primary
                        // brush. With the guard flag set, the break below skips the secondary
                        // brush for them, so each node yields one entry.
                        if (!source.containsItem(node)) {
                            Brush nodeVisitor = this.pickPrimaryVisitor(context, node);
                            if (null != nodeVisitor) {
                                Painter visual = nodeVisitor.createNode(context);
                                if (null != visual) {
                                    container.getChildren().add(visual);
                                    container.nodes.add(node);
                                    container.visitors.add(nodeVisitor);
                                }
                            }

                            if (flag) {
                                break nodeDone;
                            }
                        }

                        Brush nodeVisitor = this.pickSecondaryVisitor(context, node);
                        if (null != nodeVisitor) {
                            Painter visual = nodeVisitor.createNode(context);
                            if (null != visual) {
                                container.getChildren().add(visual);
                                container.nodes.add(node);
                                container.visitors.add(nodeVisitor);
                            }
                        }
                    }

                    // With the guard flag set, a node is not also tested as a Component2.
                    if (flag) {
                        break itemDone;
                    }
                }

                if (item instanceof Component2) {
                    Component2 edge = (Component2) item;
                    Brush edgeVisitor = this.pickEdgeVisitor(context, edge);
                    if (null != edgeVisitor) {
                        Painter visual = edgeVisitor.createNode(context);
                        if (null != visual) {
                            container.getChildren().add(visual);
                            container.nodes.add(edge);
                            container.visitors.add(edgeVisitor);
                        }
                    }
                }
            }

            // without the guard flag only the first element is taken
            if (!flag) {
                break;
            }
        }
    }

    /**
     * Reconciles the retained entries with the current items in one pass, in collectNodes order;
     * offset counts the slots confirmed so far. On a match, a changed updateNode result replaces
     * the painter; on a mismatch, createNode overwrites all three lists at offset. Matching stops
     * when the stored entries or the items run out. Entries from offset on are then dropped, and
     * leftover items go to collectNodes on the same cursor. Example: five stored entries and three
     * current one-entry items end with offset 3, and entries 4 and 3 are removed.
     */
    private void syncNodes(RenderContext context, RenderState container) {
        Iterable<EditableItem> elements = this.collectElements(this.graph);
        int offset = 0;
        boolean flag = Canvas.isGuardSet();
        Cursor2<EditableItem> cursor = CollectionUtils.cursorOf(elements);
        // Starts true so that, when nothing is stored, collectNodes still runs with the unstarted
        // cursor and builds every entry.
        boolean hasMore = true;
        int remaining;

        while (true) {
            syncing:
            {
                // Enters only while stored entries remain at offset; once offset reaches the
                // stored count, the loop exits to trimming with hasMore unchanged.
                if (container.nodes.size() > offset) {
                    hasMore = cursor.moveNext();
                    if (!flag) {
                        // without the guard flag the cursor result stands in for the child count
                        remaining = hasMore ? 1 : 0;
                        break;
                    }

                    if (hasMore) {
                        EditableItem current = cursor.current();
                        itemDone:
                        {
                            if (current instanceof Node2) {
                                Node2 node = (Node2) current;
                                nodeDone:
                                {
                                    if (!this.graph.containsItem(node)) {
                                        Brush nodeVisitor = this.pickPrimaryVisitor(context, node);
                                        primaryDone:
                                        {
                                            if (null != nodeVisitor) {
                                                // Both checks are by reference, so a brush that is
                                                // equal but a different object counts as a mismatch
                                                // and gets a new painter.
                                                if (container.nodes.get(offset) == current && container.visitors.get(offset) == nodeVisitor) {
                                                    Painter existingVisual = container.getChildren().get(offset);
                                                    Painter newVisual = nodeVisitor.updateNode(context, existingVisual);
                                                    // A null from updateNode ends matching at this
                                                    // offset; the entries from offset on are trimmed
                                                    // below.
                                                    if (null == newVisual) {
                                                        break syncing;
                                                    }

                                                    if (existingVisual != newVisual) {
                                                        container.getChildren().set(offset, newVisual);
                                                    }

                                                    ++offset;
                                                    if (flag) {
                                                        break primaryDone;
                                                    }
                                                }

                                                // On a mismatch the slot is overwritten in all three
                                                // lists. If createNode returns null, offset stays
                                                // put and the next entry is compared with the same
                                                // slot.
                                                Painter newVisual = nodeVisitor.createNode(context);
                                                if (null != newVisual) {
                                                    container.getChildren().set(offset, newVisual);
                                                    container.nodes.set(offset, node);
                                                    container.visitors.set(offset, nodeVisitor);
                                                    ++offset;
                                                }
                                            }
                                        }

                                        if (flag) {
                                            break nodeDone;
                                        }
                                    }

                                    // With the guard flag set, only nodes the source contains
                                    // reach the secondary brush, as in collectNodes.
                                    Brush nodeVisitor = this.pickSecondaryVisitor(context, node);
                                    if (null != nodeVisitor) {
                                        if (container.nodes.get(offset) == current && container.visitors.get(offset) == nodeVisitor) {
                                            Painter existingVisual = container.getChildren().get(offset);
                                            Painter newVisual = nodeVisitor.updateNode(context, existingVisual);
                                            if (null == newVisual) {
                                                break syncing;
                                            }

                                            if (existingVisual != newVisual) {
                                                container.getChildren().set(offset, newVisual);
                                            }

                                            ++offset;
                                            if (flag) {
                                                break nodeDone;
                                            }
                                        }

                                        Painter newVisual = nodeVisitor.createNode(context);
                                        if (null != newVisual) {
                                            container.getChildren().set(offset, newVisual);
                                            container.nodes.set(offset, node);
                                            container.visitors.set(offset, nodeVisitor);
                                            ++offset;
                                        }
                                    }
                                }

                                if (flag) {
                                    break itemDone;
                                }
                            }

                            if (current instanceof Component2) {
                                Component2 edge = (Component2) current;
                                Brush edgeVisitor = this.pickEdgeVisitor(context, edge);
                                if (null != edgeVisitor) {
                                    if (container.nodes.get(offset) == current && container.visitors.get(offset) == edgeVisitor) {
                                        Painter existingVisual = container.getChildren().get(offset);
                                        Painter newVisual = edgeVisitor.updateNode(context, existingVisual);
                                        if (null == newVisual) {
                                            break syncing;
                                        }

                                        if (existingVisual != newVisual) {
                                            container.getChildren().set(offset, newVisual);
                                        }

                                        ++offset;
                                        if (flag) {
                                            break itemDone;
                                        }
                                    }

                                    Painter newVisual = edgeVisitor.createNode(context);
                                    if (null != newVisual) {
                                        container.getChildren().set(offset, newVisual);
                                        container.nodes.set(offset, edge);
                                        container.visitors.set(offset, edgeVisitor);
                                        ++offset;
                                    }
                                }
                            }
                        }

                        // With the guard flag set, the loop goes on to the next item; the labelled
                        // breaks above only skip the remaining checks for this item.
                        if (flag) {
                            continue;
                        }
                    }
                }
            }

            // Reached when matching stops; the current child count is what trimming compares
            // against offset.
            remaining = container.getChildren().size();
            break;
        }

        if (remaining > offset) {
            // Children are removed from the end backwards, so no removal shifts an index still to
            // be visited. With five children and offset 3, index 4 goes, then index 3.
            int index = container.getChildren().size() - 1;

            while (true) {
                if (index >= offset) {
                    container.getChildren().remove(index);
                    --index;
                    if (!flag) {
                        break;
                    }

                    continue;
                }

                // nodes and visitors are cut to offset as well, keeping the three lists the same
                // length.
                container.nodes.subList(offset, container.nodes.size()).clear();
                break;
            }

            container.visitors.subList(offset, container.visitors.size()).clear();
        }

        // Items left on the cursor had no stored slot to match, so collectNodes appends them after
        // the kept entries.
        if (hasMore) {
            this.collectNodes(this.graph, cursor, context, container);
        }

    }

    /**
     * Asks the style's view state for a brush bound to this node and style; no style means no
     * brush.
     */
    @Nullable
    protected Brush pickPrimaryVisitor(@Nonnull RenderContext context, @Nonnull Node2 node) {
        NodeStyle primaryStyle = this.pickPrimaryStyle(node);
        return null != primaryStyle ? primaryStyle.getViewState().createBrush(node, primaryStyle) : null;
    }

    @Nullable
    protected Brush pickSecondaryVisitor(@Nonnull RenderContext context, @Nonnull Node2 node) {
        NodeStyle secondaryStyle = this.pickSecondaryStyle(node);
        return null != secondaryStyle ? secondaryStyle.getViewState().createBrush(node, secondaryStyle) : null;
    }

    /**
     * Edge brushes come from the edge style's provider through handleDrag, given the edge and the
     * style.
     */
    @Nullable
    protected Brush pickEdgeVisitor(@Nonnull RenderContext context, @Nonnull Component2 edge) {
        FillStyle edgeStyle = this.pickEdgeStyle(edge);
        return null != edgeStyle ? edgeStyle.getStyleProvider().handleDrag(edge, edgeStyle) : null;
    }

    /**
     * Redraws the cached image for a Graph2 view. The size is the view size less the margin,
     * truncated: a 300.7 by 200 view with a 20 by 10 margin gives 280 by 190. A side under 1 pixel
     * leaves the image untouched.
     */
    void renderImage(Graph2 overview) {
        if (null != this.result) {
            CanvasLike source = overview.getInputMode();
            SizeD size = this.computeCanvasSize(overview);
            int width = (int) size.getWidth();
            int height = (int) size.getHeight();
            if (width >= 1 && height >= 1) {
                BufferedImage image = this.result.image;
                // The existing image is reused only when both dimensions match; otherwise a new
                // one replaces it in result.
                if (null == image || image.getWidth() != width || image.getHeight() != height) {
                    image = ImageFilters.createImage(width, height, true);
                    this.result.image = image;
                }

                // The margin is stored so that CachedImageNode.paint shifts the image by its left
                // and top insets.
                this.result.offset = this.getMargin(overview);
                this.drawInto(image, overview, source);
            }
        }
    }

    /**
     * Sets up a viewport over the source and paints the retained entries through it onto the
     * image. The graphics object is released in every case.
     */
    private void drawInto(BufferedImage image, Graph2 target, CanvasLike source) {
        Graphics2D graphics = image.createGraphics();
        boolean flag = Canvas.isGuardSet();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Viewport2 viewport;
        // With the guard flag set, the first case that applies wins. No source gives fixed
        // 0,0,100,100 bounds. A target using view bounds gives the four converted points of the
        // source's viewBounds. Otherwise the source's content bounds are used.
        chooseViewport:
        {
            if (null == source) {
                viewport = new Viewport2(new app.geometry.Bounds(0.0, 0.0, 100.0, 100.0));
                if (flag) {
                    break chooseViewport;
                }
            }

            if (target.usesViewBounds()) {
                app.geometry.Bounds srcBounds = source.viewBounds;
                viewport = new Viewport2(target.toViewCoordinates(srcBounds.getPoint()), target.toViewCoordinates(srcBounds.getMidpoint()), target.toViewCoordinates(srcBounds.getRounded()), target.toViewCoordinates(srcBounds.getNegated()));
                if (flag) {
                    break chooseViewport;
                }
            }

            viewport = new Viewport2(source.getContentBounds());
        }

        // The viewport takes the target's projection and zoom before the render context is created
        // from it.
        viewport.setProjection(target.getProjection());
        viewport.setScale(target.getZoom());
        RenderContext state = viewport.createRenderer(target);
        try {
            // The paint is saved and restored around the background fill so it does not carry into
            // later painting. With a null background, a reused image is not cleared first.
            Color brush = target.getBackground();
            if (null != brush) {
                Paint oldPaint = graphics.getPaint();
                graphics.setPaint(brush);
                graphics.fill(new Rectangle2D.Double(0.0, 0.0, (double) image.getWidth(), (double) image.getHeight()));
                graphics.setPaint(oldPaint);
            }

            double pixelWidth = viewport.getPixelWidth();
            double pixelHeight = viewport.getPixelHeight();
            // Centres the viewport's pixel area in the image: a 200-pixel-wide image with a
            // 150-pixel-wide viewport shifts right by 25.
            graphics.translate(((double) image.getWidth() - pixelWidth) / 2.0, ((double) image.getHeight() - pixelHeight) / 2.0);
            // Applied after the centring translation, so the paint transform works inside the
            // centred frame.
            graphics.transform(state.getPaintTransform());
            // The first draw builds the entries; later draws only reconcile them with the graph's
            // current items.
            if (null == this.renderState) {
                this.renderState = new RenderState();
                this.collectChildren(state, this.renderState);
                if (!flag) {
                    this.syncNodes(state, this.renderState);
                }
            } else {
                this.syncNodes(state, this.renderState);
            }

            this.renderState.paint(state, graphics);
        } finally {
            graphics.dispose();

        }

    }

    /**
     * Space left for the image is the view size minus the margin's width and height; a result
     * under 1 stops renderImage.
     */
    private SizeD computeCanvasSize(Graph2 overview) {
        Insets margin = this.getMargin(overview);
        SizeD currentSize = overview.getViewSize();
        return new SizeD(currentSize.getWidth() - margin.getWidth(), currentSize.getHeight() - margin.getHeight());
    }

    /**
     * Uses the active mode's overview insets, or Insets.EMPTY when there is no active mode.
     */
    private Insets getMargin(Graph2 overview) {
        return overview.getActiveMode() != null ? overview.getActiveMode().getOverviewInsets() : Insets.EMPTY;
    }

    /**
     * Retained entries: the inherited children list holds the painters, and nodes and visitors
     * hold, at the same index, the item and brush each painter was made from.
     */
    private static class RenderState extends RenderGroup {
        ArrayList<EditableItem> nodes;
        ArrayList<Brush> visitors;

        private RenderState() {
            this.nodes = new ArrayList<>();
            this.visitors = new ArrayList<>();
        }
    }

    /**
     * Painter for the rendered image and the margin offset to draw it at; it paints nothing while
     * image is null.
     */
    private static class CachedImageNode implements Painter {
        private BufferedImage image;
        private Insets offset;

        private CachedImageNode() {
            this.offset = Insets.EMPTY;
        }

        /**
         * Draws the image at its own pixel size in view space, shifted by the offset, with
         * bilinear interpolation. It then puts back the caller's transform and interpolation hint,
         * also on failure before rethrowing.
         */
        public void paint(RenderContext context, Graphics2D graphics) {
            boolean flag = Canvas.isTraceSet();
            if (null == this.image) {
                return;
            }

            AffineTransform originalTransform = graphics.getTransform();
            RenderingHints.Key key = RenderingHints.KEY_INTERPOLATION;
            Object previous = graphics.getRenderingHint(key);

            try {
                graphics.transform(context.getViewTransform());
                graphics.translate(this.offset.getLeft(), this.offset.getTop());
                graphics.setRenderingHint(key, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), null);
            } catch (Throwable e) {
                graphics.setTransform(originalTransform);
                // When no interpolation hint was set before, the key is removed from a copy of the
                // hints rather than being set to null.
                if (previous == null) {
                    RenderingHints hints = new RenderingHints((Map) graphics.getRenderingHints());
                    hints.remove(key);
                    graphics.setRenderingHints(hints);
                    if (flag) {
                        graphics.setRenderingHint(key, previous);
                    }
                } else {
                    graphics.setRenderingHint(key, previous);
                }

                throw e;
            }

            graphics.setTransform(originalTransform);
            if (previous == null) {
                RenderingHints hints = new RenderingHints((Map) graphics.getRenderingHints());
                hints.remove(key);
                graphics.setRenderingHints(hints);
                if (!flag) {
                    return;
                }
            }

            graphics.setRenderingHint(key, previous);
        }
    }
}
