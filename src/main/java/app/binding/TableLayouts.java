package app.binding;

import app.graph.labels.Appearance;
import app.graph.labels.NodeLayoutBuilder;
import app.graph.style.node.EmptyNodeView;
import app.graph.style.node.NodeView;
import app.graph.style.node.TableOptions;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.CollectionUtils;
import app.util.Errors;
import app.util.ListUtils;
import app.util.Marker;
import app.util.QueryIterable;
import app.util.Stream2;
import app.view.Canvas;
import app.view.CanvasObject;
import app.view.input.CellFlag;
import app.view.input.CellIterable;
import app.view.input.NodeLink;
import app.view.input.ToolContext;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Facilities to maintain the layout of the table bound to the higher-order
 * node.
 */
@Deprecated
@Marker
public final class TableLayouts {
    private TableLayouts() {
    }

    /**
     * Extract the view for the custom control representing a cell, row or
     * column.
     * 
     * @param node cell, row or column
     * @return view for the table cell, row or column
     */
    @Nonnull
    public static final NodeView getNodeView(@Nonnull GraphContext table, @Nonnull LabelNode node) {
        // Rows take their view from the row factory and columns from the column factory. Any other
        // node gets an empty view.
        if (node instanceof Container2) {
            return table.getNodeProperties().getLabels().createStyle(node);
        }
        if (node instanceof LabelBuilder) {
            return table.getLabelProperties().getLabels().createStyle(node);
        }
        return new EmptyNodeView();
    }

    /**
     * Extract the appearance for the custom control representing a cell, row or
     * column.
     * 
     * @param node cell, row or column
     * @return appearance for the custom control representing a cell, row or
     *         column
     */
    @Nonnull
    public static final Appearance getAppearance(@Nonnull GraphContext table, @Nonnull LabelNode node) {
        // The appearance is chosen in the same way as the view: row factory, then column factory,
        // then a default built appearance.
        if (node instanceof Container2) {
            return table.getNodeProperties().getLabels().createLayoutParameter(node);
        }
        if (node instanceof LabelBuilder) {
            return table.getLabelProperties().getLabels().createLayoutParameter(node);
        }
        return new NodeLayoutBuilder().createDefaultPosition();
    }

    /**
     * Create a label visual for the specified owner and measure it.
     * 
     * @return measured size of the new label visual
     */
    @Nonnull
    public static final SizeD addLabel(@Nonnull GraphContext table, @Nonnull LabelNode owner, @Nonnull NodeView view,
            @Nonnull Appearance style, @Nonnull String text, @Nullable Object content) {
        LabelVisual visual = new LabelVisual(owner, text, style);

        visual.setValue(content);

        visual.setStyle(view);
        // A provisional 10 by 10 size is set before measuring. The measured size is returned to
        // the caller, not written back to the visual.
        visual.setLayout(new SizeD(10, 10));

        return view.getArrowHead().measure(visual, view);
    }

    @Nonnull
    public static final Container2 addRow(@Nonnull GraphContext table, double width, double height,
            @Nullable Insets margin, @Nullable TableOptions options, @Nullable Object content) {
        return addRow(table, width, height, margin, options, content, -1);
    }

    @Nonnull
    public static final Container2 addRow(@Nonnull GraphContext table, double width, double height,
            @Nullable Insets margin, @Nullable TableOptions options) {
        return addRow(table, width, height, margin, options, null, -1);
    }

    @Nonnull
    public static final Container2 addRow(@Nonnull GraphContext table, double width, double height,
            @Nullable Insets margin) {
        return addRow(table, width, height, margin, null, null, -1);
    }

    @Nonnull
    public static final Container2 addRow(@Nonnull GraphContext table, double width, double height) {
        return addRow(table, width, height, null, null, null, -1);
    }

    @Nonnull
    public static final Container2 addRow(@Nonnull GraphContext table, double width) {
        return addRow(table, width, -1, null, null, null, -1);
    }

    @Nonnull
    public static final Container2 addRow(@Nonnull GraphContext table) {
        return addRow(table, -1, -1, null, null, null, -1);
    }

    @Nonnull
    public static final Container2 addRow(@Nonnull GraphContext table, double width, double height,
            @Nullable Insets margin, @Nullable TableOptions style, @Nullable Object content, int index) {
        // An index of -1, used by every shorter overload, appends the row. Width and height of -1
        // are likewise passed on unchanged.
        return table.addRow(table.getContainer(), width, height, margin, style, content, index);
    }

    @Nonnull
    public static final LabelBuilder addColumn(@Nonnull GraphContext table, double width, double height,
            @Nullable Insets margin, @Nullable TableOptions options, @Nullable Object content) {
        return addColumn(table, width, height, margin, options, content, -1);
    }

    @Nonnull
    public static final LabelBuilder addColumn(@Nonnull GraphContext table, double width, double height,
            @Nullable Insets margin, @Nullable TableOptions options) {
        return addColumn(table, width, height, margin, options, null, -1);
    }

    @Nonnull
    public static final LabelBuilder addColumn(@Nonnull GraphContext table, double width, double height,
            @Nullable Insets margin) {
        return addColumn(table, width, height, margin, null, null, -1);
    }

    @Nonnull
    public static final LabelBuilder addColumn(@Nonnull GraphContext table, double width, double height) {
        return addColumn(table, width, height, null, null, null, -1);
    }

    @Nonnull
    public static final LabelBuilder addColumn(@Nonnull GraphContext table, double width) {
        return addColumn(table, width, -1, null, null, null, -1);
    }

    @Nonnull
    public static final LabelBuilder addColumn(@Nonnull GraphContext table) {
        return addColumn(table, -1, -1, null, null, null, -1);
    }

    @Nonnull
    public static final LabelBuilder addColumn(@Nonnull GraphContext table, double width, double height,
            @Nullable Insets margin, @Nullable TableOptions style, @Nullable Object content, int index) {
        return table.addBuilder(table.getLabelBuilder(), width, height, margin, style, content, index);
    }

    /**
     * Remove the specified node from the table and adjust the positions and
     * margins of the remaining nodes. Afterwards the outer rows and columns are
     * moved by the change of the table insets.
     */
    public static final void layoutNode(@Nonnull GraphContext table, @Nonnull LabelNode owner) {
        LabelNode parent = TreeUtil.getParent(owner);
        // The insets are captured before anything is removed, so that the difference from the
        // value read after the removal tells how far the outer rows and columns must move.
        Insets oldMargin = getTableInsets(table);

        if (parent != null) {
            int index = TreeUtil.indexInParent(owner);
            double offsetX = TreeUtil.getTotalSize(owner);
            // The children are copied into a list before the node is removed. After the removal
            // they can no longer be reached through the owner, but the branches below still need
            // them.
            List<LabelNode> siblings = Stream2.toList(TreeUtil.getChildren(owner));

            // The removal happens before the siblings are looked up, so the parent's child list no
            // longer contains the owner. Index-based access below therefore refers to the
            // remaining siblings.
            table.removeCell(owner);

            // This branch runs when the removed node was a leaf. Its size, held in offsetX, is
            // handed to a neighbouring leaf so that the space it occupied is taken over rather
            // than left empty.
            if (!Stream2.any(siblings)) {
                QueryIterable<LabelNode> children = TreeUtil.getChildren(parent);

                // If the parent has no children left, it becomes a leaf itself and absorbs the
                // size of the removed node. A root parent is left untouched.
                if (!Stream2.any(children)) {
                    if (!TreeUtil.isRoot(parent)) {
                        double startX = TreeUtil.getMaxX(parent);
                        double spanY = TreeUtil.getMaxY(parent);

                        table.setCellWidth(parent, offsetX + startX + spanY);
                    }
                } else if (index == 0) {
                    // It is the first node: it has no predecessor, so the
                    // leftmost leaf below the first remaining child is moved:
                    LabelNode sibling = Stream2.first(children);
                    QueryIterable<LabelNode> children2 = TreeUtil.getChildren(sibling);

                    while (Stream2.any(children2)) {
                        sibling = Stream2.first(children2);

                        children2 = TreeUtil.getChildren(sibling);
                    }
                    table.setCellWidth(sibling, TreeUtil.getTotalSize(sibling) + offsetX);
                } else {
                    // Move the rightmost leaf below the previous sibling:
                    LabelNode previousSibling = Stream2.elementAt(children, index - 1);
                    QueryIterable<LabelNode> previousChildren = TreeUtil.getChildren(previousSibling);

                    while (Stream2.any(previousChildren)) {
                        previousSibling = Stream2.last(previousChildren);

                        previousChildren = TreeUtil.getChildren(previousSibling);
                    }
                    table.setCellWidth(previousSibling, TreeUtil.getTotalSize(previousSibling) + offsetX);
                }
            } else if (!TreeUtil.isRoot(parent)) {
                LabelNode owner2 = parent;

                if (owner instanceof LabelBuilder) {
                    table.setCellInsets(owner2,
                            owner2.getLayout().add(Insets.create(TreeUtil.getMaxX(owner), 0, TreeUtil.getMaxY(owner), 0)));
                } else if (owner instanceof Container2) {
                    table.setCellInsets(owner2,
                            owner2.getLayout().add(Insets.create(0, TreeUtil.getMaxX(owner), 0, TreeUtil.getMaxY(owner))));
                }
            } else {
                // The siblings list is nonempty here, because the enclosing branch runs only when
                // the owner had children.
                LabelNode left = Stream2.first(siblings);

                if (Stream2.any(TreeUtil.getChildren(left))) {
                    if (owner instanceof LabelBuilder) {
                        table.setCellInsets(left,
                                left.getLayout().add(Insets.create(TreeUtil.getMaxX(owner), 0, 0, 0)));
                    } else if (owner instanceof Container2) {
                        table.setCellInsets(left,
                                left.getLayout().add(Insets.create(0, TreeUtil.getMaxX(owner), 0, 0)));
                    }
                } else {
                    table.setCellWidth(left, TreeUtil.getTotalSize(left) + TreeUtil.getMaxX(owner));
                }

                // Right may be the same node as left when the owner had a single child. In that
                // case both adjustments apply to that one node.
                LabelNode right = Stream2.last(siblings);

                if (Stream2.any(TreeUtil.getChildren(right))) {
                    if (owner instanceof LabelBuilder) {
                        table.setCellInsets(right, right.getLayout()
                                .add(Insets.create(0, 0, TreeUtil.getMaxY(owner), 0)));
                    } else if (owner instanceof Container2) {
                        table.setCellInsets(right, right.getLayout()
                                .add(Insets.create(0, 0, 0, TreeUtil.getMaxY(owner))));
                    }
                } else {
                    table.setCellWidth(right, TreeUtil.getTotalSize(right) + TreeUtil.getMaxY(owner));
                }
            }
            // The insets are read again only after every adjustment, so the deltas below cover all
            // margin changes made above. If the owner had no parent, nothing is done at all.
            Insets newMargin = getTableInsets(table);

            // Move the outer rows and columns by the change of the table insets:
            QueryIterable<Container2> rows = TreeUtil.getLeafPorts(table.getContainer());

            if (Stream2.any(rows)) {
                Container2 topRow = Stream2.first(rows);
                // Rows are positioned along the axis that the table insets store in left and
                // right, so the top and bottom rows are shifted by the change in the left and
                // right insets. For example, if the left inset shrinks from 30 to 20, the first
                // leaf row is moved by +10.
                double deltaTop = oldMargin.left - newMargin.left;

                if (deltaTop != 0) {
                    table.setCellWidth(topRow, TreeUtil.getTotalPortSize(topRow) + deltaTop);
                }
                Container2 bottomRow = Stream2.last(rows);
                double deltaBottom = oldMargin.right - newMargin.right;

                if (deltaBottom != 0) {
                    table.setCellWidth(bottomRow, TreeUtil.getTotalPortSize(bottomRow) + deltaBottom);
                }
            }

            QueryIterable<LabelBuilder> columns = TreeUtil.getLeafNodes(table.getLabelBuilder());

            if (Stream2.any(columns)) {
                LabelBuilder leftColumn = Stream2.first(columns);
                // Columns take their shift from the top and bottom insets, the counterpart of the
                // row case above. Only a nonzero delta triggers a position update, so an unchanged
                // margin records no edit.
                double deltaLeft = oldMargin.top - newMargin.top;

                if (deltaLeft != 0) {
                    table.setCellWidth(leftColumn, TreeUtil.getTotalNodeSize(leftColumn) + deltaLeft);
                }
                LabelBuilder rightColumn = Stream2.last(columns);
                double deltaRight = oldMargin.bottom - newMargin.bottom;

                if (deltaRight != 0) {
                    table.setCellWidth(rightColumn, TreeUtil.getTotalNodeSize(rightColumn) + deltaRight);
                }
            }
        }
    }

    /**
     * Remove the specified node and all its descendants from the table.
     * 
     * @param owner higher-order node to remove.
     */
    public static final void removeNode(@Nonnull GraphContext table, @Nonnull LabelNode owner) {
        // All descendants are materialized before removal begins. Removing nodes while iterating
        // over a live view of the tree could skip nodes or fail.
        List<LabelNode> children = Stream2.toList(TreeUtil.getAllDescendants(owner));

        for (LabelNode node : children) {
            table.removeCell(node);
        }

        // The owner is removed last, after every descendant.
        table.removeCell(owner);
    }

    /**
     * Remove the specified node and all its descendants, adjusting the layout
     * of the remaining nodes after each removal.
     * 
     * @param owner higher-order node, the hierarchy of which is updated.
     */
    public static final void relayoutSubtree(@Nonnull GraphContext table, @Nonnull LabelNode owner) {
        // Descendants are laid out and removed one at a time, in the order returned, before the
        // owner itself. Each call reads the tree as left by the previous one, so this order
        // affects the resulting positions.
        List<LabelNode> children = Stream2.toList(TreeUtil.getAllDescendants(owner));

        for (LabelNode node : children) {
            layoutNode(table, node);
        }

        layoutNode(table, owner);
    }

    /**
     * Find a link to the node in the table. This method searches the cell of
     * the table node at the specified location that has the snap anchor parent
     * specified by the given parameter. It is possible that there are multiple
     * cells at the specified location that have links with the specified
     * parent, in which case the first matching link is returned.
     * 
     * @param location       (x, y) position in the world coordinates at which we
     *                       search for a link
     * @param mode           mode, which specifies, which components of the table
     *                       node allow to attach to the child.
     * @param owner          link owner to match in the table property node
     * @param canvas         graphical canvas, used to query environment objects
     * @return the first link matching the given properties, or
     *         <code>null</code>, it no link is found.
     */
    @Nullable
    static final NodeLink findLink(@Nonnull Point location, @Nonnull SelectionMode mode,
            @Nonnull CellFlag owner, @Nonnull Canvas canvas) {
        return findLink(location, mode, owner, canvas, null);
    }

    /**
     * Find a link to the node in the table. This method searches the cell of
     * the table node at the specified location that has the snap anchor parent
     * specified by the given parameter. It is possible that there are multiple
     * cells at the specified location that have links with the specified
     * parent, in which case the first matching link is returned.
     * 
     * @param location       (x, y) position in the world coordinates at which we
     *                       search for a link
     * @param mode           mode, which specifies, which components of the table
     *                       node allow to attach to the child.
     * @param owner          link owner to match in the table property node
     * @param canvas         graphical canvas, used to query environment objects
     * @param linkPredicate  predicate used to test the link.
     * @return the first link matching the given properties, or
     *         <code>null</code>, it no link is found.
     */
    @Nullable
    static final NodeLink findLink(@Nonnull Point location, @Nonnull final SelectionMode mode,
            @Nonnull final CellFlag owner, @Nonnull Canvas canvas,
            @Nullable final Predicate<NodeLink> linkPredicate) {
        for (CanvasObject canvasItem : canvas.hitObjectsAt(location)) {
            Object item = canvasItem.getData();
            final Node2 node = item instanceof Node2 ? (Node2) item : null;

            // Only canvas items that carry a table context are searched. Other items are skipped.
            if ((node != null) && (node.lookup(GraphContext.class) != null)) {
                ToolContext toolContext = canvas.getInputModeContext();
                CellIterable finder = node.lookup(CellIterable.class);

                // The search stops at the first table item that has a finder, even when none of
                // its links match. In that case the result is null rather than the outcome of
                // searching later items.
                if (finder != null) {
                    // Return the first link that is selectable in the given mode,
                    // belongs to the owner and passes the predicate:
                    return Stream2.firstMatchOrNull(finder.cells(toolContext, location, node),
                            new Function<NodeLink, Boolean>() {
                                @Override
                                public Boolean apply(NodeLink link) {
                                    CellFlag anchor = link.getOwner();

                                    return (isSelectable(link.getNode(), mode))
                                            && (anchor.and(owner).equals(anchor))
                                            && ((linkPredicate == null) || linkPredicate.test(link));
                                }

                            });
                }
            }
        }
        return null;
    }

    /**
     * Find all the rows and columns at the specified location that satisfy the
     * specified predicates.
     * 
     * @param tableNode      table node, the nested cells, rows and columns
     *                       belong to.
     * @param location       position at which the nodes are searched, represented
     *                       in the coordinate system, the specified root node
     *                       belongs to.
     * @param mode           function, which specifies the types of nodes to be
     *                       returned.
     * @return object iterating over all rows and columns at the specified point
     *         in space
     */
    @Nonnull
    public static final QueryIterable<LabelNode> findNodes(@Nonnull GraphContext table,
            @Nonnull final Node2 tableNode, @Nonnull final Point location,
            @Nonnull final SelectionMode mode) {
        return findNodes(table, tableNode, location, mode, null);
    }

    /**
     * Find all the rows and columns at the specified location that satisfy the
     * specified predicates.
     * 
     * @param tableNode      table node, the nested cells, rows and columns
     *                       belong to.
     * @param location       position at which the nodes are searched, represented
     *                       in the coordinate system, the specified root node
     *                       belongs to.
     * @param mode           function, which specifies the types of nodes to be
     *                       returned.
     * @param nodePredicate  function, which specifies the predicate used to
     *                       filter the returned values
     * @return object iterating over all rows and columns at the specified point
     *         in space
     */
    @Nonnull
    public static final QueryIterable<LabelNode> findNodes(@Nonnull GraphContext table, @Nonnull final Node2 tableNode,
            @Nonnull final Point location, @Nonnull final SelectionMode mode,
            @Nullable final Predicate<LabelNode> nodePredicate) {
        // A side is included only when resolving the mode for that side gives back the side
        // itself. Otherwise an empty iterable is used for it. Rows come before columns in the
        // union.
        return Stream2.concat(
                SelectionMode.ROW.equals(mode.and(SelectionMode.ROW))
                        ? Stream2.where((TreeUtil.getAllDescendants(table.getContainer())),
                                new Function<LabelNode, Boolean>() {
                                    @Override
                                    public Boolean apply(LabelNode cell) {
                                        return matches(tableNode, location, nodePredicate, cell);
                                    }

                                })
                        : QueryIterable.EMPTY,
                SelectionMode.COLUMN.equals(mode.and(SelectionMode.COLUMN))
                        ? Stream2.where(
                                (TreeUtil.getAllDescendants(table.getLabelBuilder())),
                                new Function<LabelNode, Boolean>() {

                                    @Override
                                    public Boolean apply(LabelNode cell) {
                                        return matches(tableNode, location, nodePredicate, cell);
                                    }
                                })
                        : QueryIterable.EMPTY);
    }

    @Nullable
    public static final Container2 findRow(@Nonnull GraphContext table, @Nonnull final Node2 tableNode,
            @Nonnull final Point location) {
        return findRow(table, tableNode, location, null);
    }

    /**
     * Find the first row in the specified table that satisfies the provided
     * predicate. If no predicate is provided, returns the row at the specified
     * location.
     * 
     * @param tableNode node of the table.
     * @param location  location of the row on the scene.
     * @param predicate predicate to test the row
     * @return the node of the row at the specified location.
     */
    @Nullable
    public static final Container2 findRow(@Nonnull GraphContext table, @Nonnull final Node2 tableNode,
            @Nonnull final Point location, @Nullable final Predicate<LabelNode> predicate) {

        // This searches all row ports below the row root, inner rows included, and returns the
        // first one in iteration order whose bounds contain the location.
        return Stream2.firstMatchOrNull((TreeUtil.getAllPorts(table.getContainer())),
                new Function<Container2, Boolean>() {

                    @Override
                    public Boolean apply(Container2 row) {
                        return matches(tableNode, location, predicate, row);
                    }
                });
    }

    /**
     * Find the column at the specified location.
     * 
     * @param location   (x, y) position in the coordinates of the table node.
     * @param tableNode  table node containing the columns of the table.
     * @return matching column, or <code>null</code>, if no matching column is
     *         found.
     */
    @Nullable
    public static final LabelBuilder findColumn(@Nonnull GraphContext table, @Nonnull final Node2 tableNode,
            @Nonnull final Point location) {
        return findColumn(table, tableNode, location, null);
    }

    /**
     * Find the column at the specified location, using the specified location
     * and the given predicate.
     * 
     * @param location   (x, y) position in the coordinates of the table node.
     * @param tableNode  table node containing the columns of the table.
     * @param columnPredicates predicate used to filter the columns at the specified
     *                   location.
     * @return matching column, or <code>null</code>, if no matching column is
     *         found.
     */
    @Nullable
    public static final LabelBuilder findColumn(@Nonnull GraphContext table, @Nonnull final Node2 tableNode,
            @Nonnull final Point location, @Nullable final Predicate<LabelNode> columnPredicates) {

        // This searches all column nodes below the column root, inner ones included, and returns
        // the first match or null.
        return Stream2.firstMatchOrNull((TreeUtil.getAllNodes(table.getLabelBuilder())),
                new Function<LabelBuilder, Boolean>() {

                    @Override
                    public Boolean apply(LabelBuilder column) {
                        return matches(tableNode, location, columnPredicates, column);
                    }
                });
    }

    /**
     * A null predicate accepts every cell. The location has to lie within the cell's bounds
     * relative to the table node, with zero tolerance.
     */
    private static boolean matches(final Node2 tableNode, @Nonnull final Point location,
            final Predicate<LabelNode> predicate, LabelNode cell) {
        // The predicate is evaluated before the geometry test, so an expensive bounds calculation
        // is skipped for rejected cells.
        return ((predicate == null) || predicate.test(cell)) &&
                (TreeUtil.getOffsetBounds(cell, tableNode).isNear(location, 0));
    }

    /**
     * Find all links of the specified parents in the table property node
     * available at the provided location. This method searches the cell of the
     * table node at the specified location that has the snap anchor parent
     * specified by the given parameter. It is possible that there are multiple
     * cells at the specified location that have links with the specified
     * parent.
     * 
     * @param location       (x, y) position in the world coordinates at which we
     *                       search for a link
     * @param mode           mode, which specifies, which components of the table
     *                       node allow to attach to the child.
     * @param owner          link owner to match in the table property node
     * @param canvas         graphical canvas, used to query environment objects
     * @return iterator over the located links that match the given parent
     *         anchor.
     */
    @Nonnull
    static final QueryIterable<NodeLink> findLinks(@Nonnull Point location, @Nonnull SelectionMode mode,
            @Nonnull CellFlag owner, @Nonnull Canvas canvas) {
        return findLinks(location, mode, owner, canvas, null);
    }

    /**
     * Find all links of the specified parents in the table property node
     * available at the provided location. This method searches the cell of the
     * table node at the specified location that has the snap anchor parent
     * specified by the given parameter. It is possible that there are multiple
     * cells at the specified location that have links with the specified
     * parent.
     * 
     * @param location       (x, y) position in the world coordinates at which we
     *                       search for a link
     * @param mode           mode, which specifies, which components of the table
     *                       node allow to attach to the child.
     * @param owner          link owner to match in the table property node
     * @param canvas         graphical canvas, used to query environment objects
     * @param linkPredicate  predicate used to test the link.
     * @return iterator over the located links that match the given parent
     *         anchor.
     */
    @Nonnull
    static final QueryIterable<NodeLink> findLinks(@Nonnull Point location, @Nonnull SelectionMode mode,
            @Nonnull CellFlag owner, @Nonnull Canvas canvas, @Nullable Predicate<NodeLink> linkPredicate) {
        for (CanvasObject canvasItem : canvas.hitObjectsAt(location)) {
            Object item = canvasItem.getData();
            final Node2 node = item instanceof Node2 ? (Node2) item : null;

            if ((node != null) && (node.lookup(GraphContext.class) != null)) {
                ToolContext toolContext = canvas.getInputModeContext();
                CellIterable finder = node.lookup(CellIterable.class);

                if (finder != null) {
                    // Keep the links that are selectable in the given mode,
                    // belong to the owner and pass the predicate:
                    return QueryIterable.from(Stream2.where(finder.cells(toolContext, location, node),
                            new SelectableLinkFilter(mode, owner, linkPredicate)));
                }
            }
        }
        return QueryIterable.EMPTY;
    }

    /**
     * A column is selectable unless the mode resolves to NONE for columns, and a row likewise for
     * rows. Any other node is selectable only when the mode itself is NONE.
     */
    private static boolean isSelectable(LabelNode node, @Nonnull final SelectionMode mode) {
        if (node instanceof LabelBuilder) {
            return !SelectionMode.NONE.equals(mode.and(SelectionMode.COLUMN));
        }
        if (node instanceof Container2) {
            return !SelectionMode.NONE.equals(mode.and(SelectionMode.ROW));
        }
        return SelectionMode.NONE.equals(mode);
    }

    /**
     * Clear the table and create a grid with the given numbers of columns and
     * rows.
     * 
     * @param table         table node to update in the table property node
     * @param columnCounter number of columns to create
     * @param rowCounter    number of rows to create
     */
    public static final void createGrid(@Nonnull GraphContext table, int columnCounter, int rowCounter) {
        // Clearing and filling are grouped in one composite undo step when an undo manager is
        // present, so a single undo reverts the whole grid. Without a manager the edits are simply
        // applied.
        UndoManager undoManager = table.lookup(UndoManager.class);
        Lifecycle compositeOperation = null;

        if (undoManager != null) {
            compositeOperation = undoManager.beginEdit("Create Grid", "Create Grid");
        }

        // Existing rows and columns are removed first, so the result has exactly columnCounter
        // columns and rowCounter rows. Zero or negative counts leave an empty table.
        clearTable(table);

        for (int index = 0; index < columnCounter; ++index) {
            // Passing -1 for the sizes and the index requests default dimensions and appending at
            // the end, as all the shorter overloads do.
            addColumn(table, -1, -1, null, null, null, -1);
        }

        for (int index = 0; index < rowCounter; ++index) {
            addRow(table, -1, -1, null, null, null, -1);
        }
        if (compositeOperation != null) {
            compositeOperation.onStop();
        }
    }

    /**
     * Clear the states stored in the table property node, theirs rows and
     * columns. After the operation, the table is empty.
     * 
     * @param table table node to clear
     */
    public static final void clearTable(@Nonnull GraphContext table) {
        UndoManager undoManager = table.lookup(UndoManager.class);
        Lifecycle compositeOperation = null;

        if (undoManager != null) {
            compositeOperation = undoManager.beginEdit("Clearing Table", "Clearing Table");
        }

        // The child lists are copied because removeNode changes the live lists. Iterating over
        // them directly would be invalidated by the removals.
        List<Container2> rows = ListUtils.toArrayList(table.getContainer().getChildren());
        List<LabelBuilder> columns = ListUtils.toArrayList(table.getLabelBuilder().getChildren());

        for (Container2 row : rows) {
            removeNode(table, row);
        }

        for (LabelBuilder column : columns) {
            removeNode(table, column);
        }

        if (compositeOperation != null) {
            compositeOperation.onStop();
        }
    }

    /**
     * Resize the specified table cell by resetting its size to match the size
     * of its layout.
     * 
     * @param node node to update to fit its contents.
     */
    public static final void updateSize(@Nonnull GraphContext table, @Nonnull Binding node) {
        NodeView view = node.getStyle();
        SizeD sizeValue = view.getArrowHead().measure(node, view);
        SizeD sizeNode = node.getPreferredSize();

        // Node must be resized:
        if ((sizeValue.width != sizeNode.width) || (sizeValue.height != sizeNode.height)) {
            table.setLabelSize(node, sizeValue);
        }
    }

    /**
     * Calculate the bounds of the table cell, extracting it from the higher
     * order node.
     */
    @Nonnull
    static final Bounds cellBounds(@Nonnull Node2 tableNode, @Nonnull LabelBuilder column,
            @Nonnull Container2 row) {
        GraphContext tableContext = tableNode.lookup(GraphContext.class);
        GraphContext columnContext = column.getLookup();
        GraphContext rowContext = row.getLookup();

        // All three contexts must be present and must be the same instance. Otherwise the row and
        // column coordinates would come from different tables.
        if (tableContext == null) {
            throw Errors.invalidArgument("No ITable instance bound to the node", "tableNode");
        }
        if (columnContext == null) {
            throw Errors.invalidArgument("No ITable instance bound to the column", "column");
        }
        if (rowContext == null) {
            throw Errors.invalidArgument("No ITable instance bound to the row", "row");
        }
        if ((columnContext != tableContext) || (rowContext != tableContext)) {
            throw Errors.invalidArgument("Node, row and column are bound to different table instances",
                    "tableNode");
        }

        Bounds boundsColumn = TreeUtil.getOffsetBounds(column, tableNode);
        Bounds boundsRow = TreeUtil.getOffsetBounds(row, tableNode);

        // The cell is the intersection of the column and row rectangles. For example, a column at
        // x 0 to 50, y 0 to 200, crossed with a row at x 0 to 300, y 40 to 70, gives the bounds
        // (0, 40, 50, 30). If the two do not overlap, the width or height comes out negative.
        double minX = Math.max(boundsColumn.minX, boundsRow.minX);
        double minY = Math.max(boundsColumn.minY, boundsRow.minY);
        double maxX = Math.min(boundsColumn.getLength(), boundsRow.getLength());
        double maxY = Math.min(boundsColumn.getAngle(), boundsRow.getAngle());

        return new Bounds(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Move the specified node to the specified cell.
     * 
     * @param graph         graph to which the nodes belong
     * @param node          child node to move to the center of the cell
     * @param parent        table node to which the child is roped
     * @param column        column to which the node belongs
     * @param row           row to which the node belongs
     * @param ropeToParent  specifies, whether the node is roped to the parent
     *                      if it is not connected to it yet
     * @param forceMove     specified, whether the node is forced to move,
     *                      potentially to the cell, at which it is located.
     */
    final static void alignToCell(@Nonnull Graph graph, @Nonnull Node2 node, @Nonnull Node2 parent,
            @Nonnull LabelBuilder column, @Nonnull Container2 row, boolean ropeToParent, boolean forceMove) {
        Bounds cellBounds = cellBounds(parent, column, row);
        PointView center = node.getPointView();

        // Unless a move is forced, the node moves to the cell centre only when its current point
        // lies outside the cell, so a node already inside the cell keeps its place.
        if (forceMove || !cellBounds.isNear(Geometry.center(center), 0)) {
            ControlFlags.setNodeCenter(graph, node, Geometry.center(cellBounds));
        }
        // The node is put below the table node only when that is requested and it is not there
        // already, which keeps an existing deeper parent.
        if (ropeToParent &&
                !(app.binding.Bounds.wrap(graph).haveCommonParent(node, parent))) {
            graph.setParent(node, parent);
        }
    }

    /**
     * Return the bounds of the specified cell within the boundaries of its row
     * and column.
     * 
     * @param table     table the column and the row belong to
     * @param column    column to intersect with the row
     * @param row       row to intersect with the column
     * @return bounds of the cell defined by the row and column in the table
     */
    @Nonnull
    public static final Bounds cellBounds(@Nonnull GraphContext table,
            @Nonnull LabelBuilder column, @Nonnull Container2 row) {
        GraphContext columnContext = column.getLookup();
        GraphContext rowContext = row.getLookup();

        if (columnContext == null) {
            throw Errors.invalidArgument("No ITable instance bound to the column", "column");
        }
        if (rowContext == null) {
            throw Errors.invalidArgument("No ITable instance bound to the row", "row");
        }
        if ((columnContext != table) || (rowContext != table)) {
            throw Errors.invalidArgument("Row and column are bound to a different table instance", "table");
        }

        // Unlike the node-based overload, this one uses the stored locations of the column and row
        // directly instead of offset bounds relative to a table node.
        Bounds columnBounds = Geometry.toRect(column.getInsets());
        Bounds rowBounds = Geometry.toRect(row.getInsets());

        double minX = Math.max(columnBounds.minX, rowBounds.minX);
        double minY = Math.max(columnBounds.minY, rowBounds.minY);
        double maxX = Math.min(columnBounds.getLength(), rowBounds.getLength());
        double maxY = Math.min(columnBounds.getAngle(), rowBounds.getAngle());

        return new Bounds(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Calculate the margin of the entire table node, which is the minimal
     * offset, at which none of its rows and columns intersect the table node.
     * The table node has to be a shape compatible with the
     * {@link ShapeNodeData} to provide native support for this function.
     * 
     * @param table table node to calculate the insets
     * @return margins of the table node
     */
    @Nonnull
    public static final Insets getTableInsets(@Nonnull GraphContext table) {
        // A shape table supplies its own insets, and these take precedence over the computed ones.
        ShapeNodeData shape = table instanceof ShapeNodeData ? (ShapeNodeData) table : null;

        if (shape != null) {
            return shape.getInsets();
        }

        // Each inset is the deepest margin sum found along any header branch, plus the table
        // padding. For example, rows with nested margin sums of 12 and 20 at the top, plus a
        // padding of 4, give a top inset of 24.
        double top = 0, bottom = 0, left = 0, right = 0;

        for (Container2 row : table.getContainer().getChildren()) {
            double[] size = measureRow(row);

            top = Math.max(top, size[0]);
            bottom = Math.max(bottom, size[1]);
        }

        for (LabelBuilder column : table.getLabelBuilder().getChildren()) {
            double[] size = measureColumn(column);

            left = Math.max(left, size[0]);
            right = Math.max(right, size[1]);
        }

        top = top + table.getInsets().top;
        left = left + table.getInsets().left;
        bottom = bottom + table.getInsets().bottom;
        right = right + table.getInsets().right;

        return Insets.create(top, left, bottom, right);
    }

    /**
     * This returns, for one column branch, the maximal accumulated left and right margins from the
     * column down to its deepest descendant. A leaf contributes only its own margin.
     */
    static final double[] measureColumn(LabelBuilder column) {
        double top = 0, right = 0;

        for (LabelBuilder ch : column.getChildren()) {
            double[] size = measureColumn(ch);

            top = Math.max(top, size[0]);
            right = Math.max(right, size[1]);
        }

        return new double[] {
                top + column.getLayout().left,
                right + column.getLayout().right
        };
    }

    /**
     * This works like measureColumn, but for rows it sums the top and bottom margins along each
     * branch.
     */
    static final double[] measureRow(Container2 row) {
        double left = 0, bottom = 0;

        for (Container2 ch : row.getChildren()) {
            double[] size = measureRow(ch);

            left = Math.max(left, size[0]);
            bottom = Math.max(bottom, size[1]);
        }

        return new double[] {
                left + row.getLayout().top,
                bottom + row.getLayout().bottom
        };
    }

    /**
     * Create the new table factory on the specified table.
     * 
     * @param table table to use for updates.
     * @return new table factory.
     */
    @Nonnull
    public static final TableFactory factory(@Nonnull GraphContext table) {
        // The explicit check makes a null table fail immediately, even though the parameter is
        // marked nonnull, rather than failing later inside the factory.
        if (table == null) {
            throw Errors.nullNamed("table");
        }
        return new TableFactory(table);
    }

    /**
     * This forwards to isSelectable so that code outside this class's private scope can reach the
     * check.
     */
    static boolean canSelect(LabelNode node, SelectionMode mode) {
        return isSelectable(node, mode);
    }
}
