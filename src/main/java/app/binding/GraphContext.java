/*
 * Declares the editing operations of a table-shaped node: its insets, template properties for new
 * nodes and labels, adding and restyling labels, adding and linking rows (Container2) and columns
 * (LabelBuilder), and listener registration for each kind of change. The addLabel, addRow,
 * addBuilder, linkRows and linkBuilders overloads fill arguments left off the right end with null
 * for objects and -1 for numbers and flags, then call the abstract full form. Every other static
 * or default helper hands its arguments to one TableLayouts method, and the default ones pass this
 * context as the first argument.
 */
package app.binding;

import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.graph.style.node.TableOptions;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.properties.DefaultValue;
import app.util.ChangeListener;
import app.util.ItemEvent;
import app.util.QueryIterable;
import app.view.Canvas;
import app.view.input.CellFlag;
import app.view.input.NodeLink;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface GraphContext extends Lookup {
  @DefaultValue(stringValue = "0", classValue = app.geometry.Insets.class)
  @Nonnull
  Insets getInsets();

  @DefaultValue(stringValue = "0", classValue = app.geometry.Insets.class)
  void setInsets(@Nonnull Insets insets);

  @Nonnull
  PointView getPointView();

  @Nonnull
  ElementProperties getNodeProperties();

  void setNodeProperties(@Nonnull ElementProperties templateNode);

  @Nonnull
  ElementProperties getLabelProperties();

  void setLabelProperties(@Nonnull ElementProperties templateLabel);

  @Nonnull
  Container2 getContainer();

  @Nonnull
  LabelBuilder getLabelBuilder();

  /**
   * Every shorter addLabel passes null for each argument it leaves out, so addLabel(parent, "A")
   * is addLabel(parent, "A", null, null, null, null).
   */
  @Nonnull
  default Binding addLabel(@Nonnull LabelNode parent, @Nonnull String text, @Nullable Appearance appearance, @Nullable NodeView parts, @Nullable SizeD size) {
    return addLabel(parent, text, appearance, parts, size, null);
  }

  @Nonnull
  default Binding addLabel(@Nonnull LabelNode parent, @Nonnull String text, @Nullable Appearance appearance, @Nullable NodeView parts) {
    return addLabel(parent, text, appearance, parts, null, null);
  }

  @Nonnull
  default Binding addLabel(@Nonnull LabelNode parent, @Nonnull String text, @Nullable Appearance appearance) {
    return addLabel(parent, text, appearance, null, null, null);
  }

  @Nonnull
  default Binding addLabel(@Nonnull LabelNode parent, @Nonnull String text) {
    return addLabel(parent, text, null, null, null, null);
  }

  /**
   * Implementations receive null for any of appearance, style, size and tag that the caller left
   * out through the overloads above.
   */
  @Nonnull
  Binding addLabel(@Nonnull LabelNode parent, @Nonnull String text, @Nullable Appearance appearance, @Nullable NodeView parts, @Nullable SizeD size, @Nullable Object tag);

  void setLabelText(@Nonnull Binding label, @Nonnull String text);

  void removeLabel(@Nonnull Binding label);

  void setLabelSize(@Nonnull Binding label, @Nonnull SizeD size);

  void setLabelAppearance(@Nonnull Binding label, @Nonnull Appearance appearance);

  void setLabelStyle(@Nonnull Binding label, @Nonnull NodeView style);

  /**
   * Label listeners are notified with ItemEvent<Binding> and entry listeners with TypedEntry; each
   * add has a matching remove that takes the same listener type.
   */
  void addLabelListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener);

  void removeLabelListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener);

  void addEntryListener(@Nonnull ChangeListener<TypedEntry> listener);

  void removeEntryListener(@Nonnull ChangeListener<TypedEntry> listener);

  void addLabelChangeListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener);

  void removeLabelChangeListener(@Nonnull ChangeListener<ItemEvent<Binding>> listener);

  /**
   * The addRow overloads drop arguments from the right: a missing position, size or flags becomes
   * -1, and a missing margin, style or tag becomes null. For example, addRow(p, 10) calls
   * addRow(p, 10, -1, null, null, null, -1).
   */
  @Nonnull
  default Container2 addRow(@Nullable Container2 parent, double position, double size, @Nullable Insets margins, @Nullable TableOptions style, @Nullable Object tag) {
    return addRow(parent, position, size, margins, style, tag, -1);
  }

  @Nonnull
  default Container2 addRow(@Nullable Container2 parent, double position, double size, @Nullable Insets margins, @Nullable TableOptions style) {
    return addRow(parent, position, size, margins, style, null, -1);
  }

  @Nonnull
  default Container2 addRow(@Nullable Container2 parent, double position, double size, @Nullable Insets margins) {
    return addRow(parent, position, size, margins, null, null, -1);
  }

  @Nonnull
  default Container2 addRow(@Nullable Container2 parent, double position, double size) {
    return addRow(parent, position, size, null, null, null, -1);
  }

  @Nonnull
  default Container2 addRow(@Nullable Container2 parent, double position) {
    return addRow(parent, position, -1, null, null, null, -1);
  }

  @Nonnull
  default Container2 addRow(@Nullable Container2 parent) {
    return addRow(parent, -1, -1, null, null, null, -1);
  }

  /**
   * parent is Nullable, and -1 arrives for position, size and flags whenever a caller used a
   * shorter overload, so implementations must handle both.
   */
  @Nonnull
  Container2 addRow(@Nullable Container2 parent, double position, double size, @Nullable Insets margins, @Nullable TableOptions style, @Nullable Object tag, int flags);

  /**
   * Same scheme as addRow with offset in place of size: addBuilder(b) becomes addBuilder(b, -1,
   * -1, null, null, null, -1).
   */
  @Nonnull
  default LabelBuilder addBuilder(@Nullable LabelBuilder parent, double position, double offset, @Nullable Insets margins, @Nullable TableOptions style, @Nullable Object tag) {
    return addBuilder(parent, position, offset, margins, style, tag, -1);
  }

  @Nonnull
  default LabelBuilder addBuilder(@Nullable LabelBuilder parent, double position, double offset, @Nullable Insets margins, @Nullable TableOptions style) {
    return addBuilder(parent, position, offset, margins, style, null, -1);
  }

  @Nonnull
  default LabelBuilder addBuilder(@Nullable LabelBuilder parent, double position, double offset, @Nullable Insets margins) {
    return addBuilder(parent, position, offset, margins, null, null, -1);
  }

  @Nonnull
  default LabelBuilder addBuilder(@Nullable LabelBuilder parent, double position, double offset) {
    return addBuilder(parent, position, offset, null, null, null, -1);
  }

  @Nonnull
  default LabelBuilder addBuilder(@Nullable LabelBuilder parent, double position) {
    return addBuilder(parent, position, -1, null, null, null, -1);
  }

  @Nonnull
  default LabelBuilder addBuilder(@Nullable LabelBuilder parent) {
    return addBuilder(parent, -1, -1, null, null, null, -1);
  }

  /**
   * Receives -1 for position, offset and flags, and null for the object arguments that the
   * overloads leave out.
   */
  @Nonnull
  LabelBuilder addBuilder(@Nullable LabelBuilder parent, double position, double offset, @Nullable Insets margins, @Nullable TableOptions style, @Nullable Object tag, int flags);

  /**
   * Cell listeners receive ItemEvent<LabelNode>, while node and edge listeners share the NodeEntry
   * event type.
   */
  void addCellListener(@Nonnull ChangeListener<ItemEvent<LabelNode>> listener);

  void removeCellListener(@Nonnull ChangeListener<ItemEvent<LabelNode>> listener);

  void addNodeListener(@Nonnull ChangeListener<NodeEntry> listener);

  void removeNodeListener(@Nonnull ChangeListener<NodeEntry> listener);

  /**
   * setCellWidth, setCellHeight, setCellInsets and setCellOptions each change one cell; the
   * Nonnull marks make a null cell or value a caller error.
   */
  void setCellWidth(@Nonnull LabelNode cell, double width);

  void setCellHeight(@Nonnull LabelNode cell, double height);

  void setCellInsets(@Nonnull LabelNode cell, @Nonnull Insets margins);

  void setCellOptions(@Nonnull LabelNode cell, @Nonnull TableOptions option);

  void addEdgeListener(@Nonnull ChangeListener<NodeEntry> listener);

  void removeEdgeListener(@Nonnull ChangeListener<NodeEntry> listener);

  /**
   * linkRows and linkBuilders without flags pass -1, the same value the other overloads use for
   * omitted flags.
   */
  default void linkRows(@Nonnull Container2 source, @Nonnull Container2 target) {
    linkRows(source, target, -1);
  }

  void linkRows(@Nonnull Container2 source, @Nonnull Container2 target, int flags);

  default void linkBuilders(@Nonnull LabelBuilder parent, @Nonnull LabelBuilder child) {
    linkBuilders(parent, child, -1);
  }

  void linkBuilders(@Nonnull LabelBuilder parent, @Nonnull LabelBuilder child, int flags);

  void removeCell(@Nonnull LabelNode cell);

  /**
   * Hands the call straight to TableLayouts.cellBounds with the same arguments.
   */
  static Bounds boundsOf(final Node2 node, final LabelBuilder factory, final Container2 parts) {
    return TableLayouts.cellBounds(node, factory, parts);
  }

  /**
   * Passes first through as the full form's second flag and sets linked to false.
   */
  static void connect(final Graph g, final Node2 source, final Node2 target, final LabelBuilder factory, final Container2 parts, final boolean first) {
    connect(g, source, target, factory, parts, first, false);
  }

  /**
   * Defaults to true for that flag and false for linked, so connect(g, s, t, f, p) equals
   * connect(g, s, t, f, p, true, false).
   */
  static void connect(final Graph g, final Node2 source, final Node2 target, final LabelBuilder factory, final Container2 parts) {
    connect(g, source, target, factory, parts, true, false);
  }

  /**
   * Every connect overload ends here and hands off to TableLayouts.alignToCell.
   */
  static void connect(final Graph g, final Node2 source, final Node2 target, final LabelBuilder factory, final Container2 parts, final boolean second, final boolean linked) {
    TableLayouts.alignToCell(g, source, target, factory, parts, second, linked);
  }

  /**
   * getNodeView and getAppearance look up a cell's style and appearance through TableLayouts,
   * given this context.
   */
  default NodeView getNodeView(LabelNode cell) {
    return TableLayouts.getNodeView(this, cell);
  }

  default Appearance getAppearance(LabelNode cell) {
    return TableLayouts.getAppearance(this, cell);
  }

  /**
   * The argument order differs from addLabel: style comes before appearance and the text is
   * fourth. The result is the SizeD from TableLayouts.addLabel rather than a Binding.
   */
  default SizeD createLabel(LabelNode parent, NodeView parts, Appearance appearance, String text, Object tag) {
    return TableLayouts.addLabel(this, parent, parts, appearance, text, tag);
  }

  /**
   * Unlike addRow, the createRow family takes no parent and goes straight to TableLayouts.addRow
   * with this context, using the same -1 and null defaults; the six-argument form below passes its
   * flags through.
   */
  default Container2 createRow(double position, double size, Insets margins, TableOptions style, Object tag) {
    return TableLayouts.addRow(this, position, size, margins, style, tag, -1);
  }

  default Container2 createRow(double position, double size, Insets margins, TableOptions style) {
    return TableLayouts.addRow(this, position, size, margins, style, null, -1);
  }

  default Container2 createRow(double position, double size, Insets margins) {
    return TableLayouts.addRow(this, position, size, margins, null, null, -1);
  }

  default Container2 createRow(double position, double size) {
    return TableLayouts.addRow(this, position, size, null, null, null, -1);
  }

  default Container2 createRow(double position) {
    return TableLayouts.addRow(this, position, -1, null, null, null, -1);
  }

  default Container2 createRow() {
    return TableLayouts.addRow(this, -1, -1, null, null, null, -1);
  }

  default Container2 createRow(double position, double size, Insets margins, TableOptions style, Object tag, int flags) {
    return TableLayouts.addRow(this, position, size, margins, style, tag, flags);
  }

  /**
   * createBuilder mirrors createRow but adds a column through TableLayouts.addColumn, with offset
   * taking the place of size.
   */
  default LabelBuilder createBuilder(double position, double offset, Insets margins, TableOptions style, Object tag) {
    return TableLayouts.addColumn(this, position, offset, margins, style, tag, -1);
  }

  default LabelBuilder createBuilder(double position, double offset, Insets margins, TableOptions style) {
    return TableLayouts.addColumn(this, position, offset, margins, style, null, -1);
  }

  default LabelBuilder createBuilder(double position, double offset, Insets margins) {
    return TableLayouts.addColumn(this, position, offset, margins, null, null, -1);
  }

  default LabelBuilder createBuilder(double position, double offset) {
    return TableLayouts.addColumn(this, position, offset, null, null, null, -1);
  }

  default LabelBuilder createBuilder(double position) {
    return TableLayouts.addColumn(this, position, -1, null, null, null, -1);
  }

  default LabelBuilder createBuilder() {
    return TableLayouts.addColumn(this, -1, -1, null, null, null, -1);
  }

  default LabelBuilder createBuilder(double position, double offset, Insets margins, TableOptions style, Object tag, int flags) {
    return TableLayouts.addColumn(this, position, offset, margins, style, tag, flags);
  }

  /**
   * The cell and this context go to TableLayouts.layoutNode; no other work is done here.
   */
  default void removeLabelCell(LabelNode cell) {
    TableLayouts.layoutNode(this, cell);
  }

  default void removeNode(LabelNode cell) {
    TableLayouts.removeNode(this, cell);
  }

  /**
   * Forwards to TableLayouts.relayoutSubtree with this context and the cell; nothing else happens
   * here.
   */
  default void removeEdge(LabelNode cell) {
    TableLayouts.relayoutSubtree(this, cell);
  }

  /**
   * The four-argument form passes a null predicate, leaving any filtering to
   * TableLayouts.findLink.
   */
  static NodeLink createLink(Point point, SelectionMode mode, CellFlag inputMode, Canvas canvas) {
    return createLink(point, mode, inputMode, canvas, null);
  }

  static NodeLink createLink(Point point, SelectionMode mode, CellFlag inputMode, Canvas canvas, Predicate<NodeLink> predicate) {
    return TableLayouts.findLink(point, mode, inputMode, canvas, predicate);
  }

  /**
   * findCells, findRow and findBuilder each pass a null predicate when none is given; findBuilder
   * reaches TableLayouts.findColumn.
   */
  default QueryIterable<LabelNode> findCells(Node2 node, Point point, SelectionMode mode) {
    return TableLayouts.findNodes(this, node, point, mode, null);
  }

  default QueryIterable<LabelNode> findCells(Node2 node, Point point, SelectionMode mode, Predicate<LabelNode> predicate) {
    return TableLayouts.findNodes(this, node, point, mode, predicate);
  }

  default Container2 findRow(Node2 node, Point point) {
    return TableLayouts.findRow(this, node, point, null);
  }

  default Container2 findRow(Node2 node, Point point, Predicate<LabelNode> predicate) {
    return TableLayouts.findRow(this, node, point, predicate);
  }

  default LabelBuilder findBuilder(Node2 node, Point point) {
    return TableLayouts.findColumn(this, node, point, null);
  }

  default LabelBuilder findBuilder(Node2 node, Point point, Predicate<LabelNode> predicate) {
    return TableLayouts.findColumn(this, node, point, predicate);
  }

  /**
   * Static like createLink, since it needs no context: the point, mode, input mode and canvas are
   * all it hands on.
   */
  static QueryIterable<NodeLink> findLinks(Point point, SelectionMode mode, CellFlag inputMode, Canvas canvas) {
    return findLinks(point, mode, inputMode, canvas, null);
  }

  static QueryIterable<NodeLink> findLinks(Point point, SelectionMode mode, CellFlag inputMode, Canvas canvas, Predicate<NodeLink> predicate) {
    return TableLayouts.findLinks(point, mode, inputMode, canvas, predicate);
  }

  default void setSize(int rows, int columns) {
    TableLayouts.createGrid(this, rows, columns);
  }

  default void clearAll() {
    TableLayouts.clearTable(this);
  }

  /**
   * Passes the label with this context to TableLayouts.updateSize; nothing else happens here.
   */
  default void removeBinding(Binding label) {
    TableLayouts.updateSize(this, label);
  }

  /**
   * Instance counterpart of boundsOf, with this context taking the place of the node argument.
   */
  default Bounds getBounds(LabelBuilder factory, Container2 parts) {
    return TableLayouts.cellBounds(this, factory, parts);
  }

  /**
   * Reads insets through TableLayouts.getTableInsets, which is a separate route from the abstract
   * getInsets above.
   */
  default Insets getDefaultInsets() {
    return TableLayouts.getTableInsets(this);
  }

  default TableFactory getTableFactory() {
    return TableLayouts.factory(this);
  }
}
