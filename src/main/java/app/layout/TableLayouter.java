/*
 * Computes one shared grid of columns and rows for the table nodes of a graph, so that stacked
 * tables line up their columns, or side-by-side (stretched) tables line up their rows. layoutGraph
 * collects the top-level table nodes into a LayoutState and flattens each table's nested rows and
 * columns into a working copy. It then merges the copies' stripes along the shared axis and
 * appends one band of stripes per table along the other axis, with spacer stripes between tables.
 * From these it builds the Analysis grid, gives each node a cell range, and registers grid and
 * cells with the graph's functions under the Analysis keys. isInTable, getCell, getColumnNode,
 * getRowNode, getTableOf and getNodeOf throw unless a layoutGraph run is active and cleanup has
 * not followed. undo writes the grid sizes back onto the original tables in one undoable edit and
 * then calls cleanup, which reinstates any mappers registered before.
 */
package app.layout;

import app.binding.Binding;
import app.binding.LabelNode;
import app.binding.LabelBuilder;
import app.binding.ControlFlags;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.ShapeNodeData;
import app.binding.KeyValueAccess;
import app.binding.Container2;
import app.binding.Lifecycle;
import app.binding.Node2;
import app.binding.Registries;
import app.binding.FunctionUtils;
import app.binding.TableLayouts;
import app.binding.TreeUtil;
import app.graph.style.node.TableOptions;
import app.graph.style.node.VoidStripeStyle;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.PointView;
import app.util.CollectionUtils;
import app.util.Errors;
import app.util.Holder;
import app.util.IntHolder;
import app.util.ListEnumerable;
import app.util.MapUtils;
import app.util.QueryIterable;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Arranges the tables of a {@link Graph} in one shared {@link Analysis table grid}.
 */
public class TableLayouter {
   /**
    * Cell range assigned to each graph node by assignCells; registered with the graph under the
    * cell-id key while prepared, and dropped by cleanup.
    */
   private KeyValueAccess<Node2, Connector> cellLayouts;
   /**
    * Mapper that was registered under Analysis.partitionCellIdKey before saveLayoutData replaced
    * it, or null if there was none; restoreLayoutData registers it again.
    */
   private KeyValueAccess<Node2, Connector> edgeLayouts;
   /**
    * Mapper that was registered under Analysis.partitionGridKey before this run, kept so
    * restoreLayoutData can put it back; null when none existed.
    */
   private KeyValueAccess<Object, Analysis> portLayouts;

   /**
    * Working state of the current run; created by layoutGraph and nulled by cleanup, so it is only
    * valid while prepared.
    */
   private LayoutState layoutState;
   /**
    * Set only at the end of a layoutGraph run that reached buildTables; the early returns for an
    * empty graph or a graph without tables leave it false.
    */
   private boolean prepared;
   /**
    * Shared grid; null before layoutGraph and after cleanup.
    */
   private Analysis table;

   /**
    * Minimum size of each spacer stripe inserted between consecutive tables; a larger actual gap
    * between the table nodes is kept instead.
    */
   private double defaultSpacing;

   /**
    * Compact makes leaf stripes use the cell's max extent instead of its full size, and stops a
    * short table's last stripe from spanning the remaining shared stripes. Stretched selects
    * side-by-side mode with shared rows instead of stacked mode with shared columns.
    */
   private boolean compact, stretched;

   private boolean finalized;

   /**
    * Initializes a new instance of the {@link TableLayouter} class.
    */
   public TableLayouter() {
      // Defaults: spacer stripes of at least 50, compact sizing; stretched and finalized keep
      // their field default of false, so tables are stacked in graph order.
      setDefaultSpacing(50.0);
      setCompact(true);
   }

   /**
    * Gets or sets {@link Analysis analysis}.
    */
   public final @Nullable Analysis getTable() {
      return this.table;
   }

   private final void setTable(@Nullable Analysis value) {
      this.table = value;
   }

   /**
    * Gets or sets default spacing.
    */
   public final double getDefaultSpacing() {
      return this.defaultSpacing;
   }

   public final void setDefaultSpacing(double value) {
      this.defaultSpacing = value;
   }

   /**
    * Gets or sets whether the stripes are sized compactly.
    */
   public final boolean isCompact() {
      return this.compact;
   }

   public final void setCompact(boolean value) {
      this.compact = value;
   }

   /**
    * Gets or sets whether the tables are placed side by side sharing their rows; otherwise they are stacked sharing
    * their columns.
    */
   public final boolean isStretched() {
      return this.stretched;
   }

   public final void setStretched(boolean value) {
      this.stretched = value;
   }

   /**
    * Gets or sets whether the tables are ordered by the location of their nodes.
    */
   public final boolean isFinalized() {
      return this.finalized;
   }

   public final void setFinalized(boolean value) {
      this.finalized = value;
   }

   /**
    * Performs a table layouting on the {@link Graph diagram} denoted by {@code graph}.
    *
    * @param graph The argument.
    */
   public void layoutGraph(@Nonnull Graph graph) {
      if (graph == null) {
         throw Errors.nullNamed("graph");
      }

      // A second run without cleanup would make saveLayoutData treat this instance's own
      // registrations as the ones to restore later, so it is refused.
      if (this.prepared) {
         throw new IllegalArgumentException("Instance already prepared. Call Cleanup first.");
      }

      // An empty graph returns before any state is created, leaving the instance unprepared.
      if (graph.getNodes().size() == 0) {
         return;
      }

      // Collects the top-level table nodes; if none carries a GraphContext the method returns
      // without building anything and stays unprepared.
      this.layoutState = new LayoutState(graph, this);
      if (Stream2.count(this.layoutState.getRowOrder()) == 0) {
         return;
      }

      // Every table is flattened into a working copy first, because the sort-and-build steps read
      // the copies through columnOrder.
      for (GraphContext ctx : this.layoutState.getRowOrder()) {
         this.configureNode(ctx);
      }

      // Stretched merges rows across tables and places the tables one after another horizontally
      // in columnOrder; otherwise columns are merged and tables follow one another vertically.
      if (this.isStretched()) {
         this.sortAndBuildRows();
      }

      else {
         this.sortAndBuildColumns();

      }

      // Grid construction needs the stripe lists filled above, and saveLayoutData needs the grid
      // and cell map built here.
      this.buildTables(graph);
      this.saveLayoutData(graph);

      this.prepared = true;
   }

   /**
    * Creates the grid from the stripe counts, fills stripe offsets and sizes, then assigns cells;
    * assignCells puts free nodes into the extra trailing stripe created here.
    */
   private void buildTables(Graph graph) {
      if (this.isStretched()) {
         // Stretched mode: one extra column after all table columns, and one grid row per row
         // node. Example: 5 column nodes and 4 row nodes give a 6 x 4 grid.
         // The grid size comes from the counts built by the sort-and-build step, so every index
         // computed later must stay inside these bounds.
         this.setTable(new Analysis(this.layoutState.getRowNodes().size(), 1 + this.layoutState.getColumnNodes().size()));
      }

      else {
         // Stacked mode: one extra row below all stripe rows. Example: 4 shared columns and 7 row
         // nodes (table rows plus spacers) give a grid of 8 rows and 4 columns.
         this.setTable(new Analysis(1 + this.layoutState.getRowNodes().size(), this.layoutState.getColumnNodes().size()));
      }

      // New map for every run; filled only by assignCells.
      this.cellLayouts = new DefaultValueMap<>(Connector.class);

      if (this.isStretched()) {
         this.layoutRows();
      }

      else {
         this.layoutColumns();
      }

      this.assignCells(graph);
   }

   /**
    * Gives graph nodes a cell: table nodes span their whole band of stripes, cell-candidate
    * children get the single cell their center falls in, nodes outside every table go to the extra
    * trailing stripe, and table children that have children of their own get no cell.
    */
   private void assignCells(Graph graph) {
      // Index of the extra stripe appended by buildTables: the last column when stretched, the
      // last row otherwise.
      int last = this.isStretched() ? this.getTable().getColumnList().size() - 1 : this.getTable().getRowList().size() - 1;

      for (Node2 n : graph.getNodes()) {
         GraphContext cc = this.layoutState.getNodeTable(n);
         if (cc != null) {
            GraphContext ctx2 = this.layoutState.getTableMap().get(cc);

            // Stretched example: a table whose band starts at column 5 and has 3 leaf columns
            // spans columns 5 to 7 and every row; stacked mode swaps the roles, spanning all
            // columns and only its own band of rows.
            int uci1 = this.isStretched() ? this.layoutState.getTableIndexes().get(ctx2) : 0;
            int uci2 = this.isStretched() ? uci1 + Stream2.count(ctx2.getLabelBuilder().getChildren()) - 1 : this.layoutState.getColumnNodes().size() - 1;

            int uri1 = this.isStretched() ? 0 : this.layoutState.getTableIndexes().get(ctx2);
            int uri2 = this.isStretched() ? this.layoutState.getRowNodes().size() - 1 : uri1 + Stream2.count(ctx2.getContainer().getChildren()) - 1;

            this.cellLayouts.put2(n, this.getTable().selectRange(uri1, uci1, uri2, uci2));
         }

         else {
            // Children recorded in childTables (not contained in the graph, or without children)
            // are placed by their center position inside their table.
            GraphContext ctx3 = this.layoutState.getColumnFor(n);
            if (ctx3 != null) {
               int col = this.findColumnIndex(n, ctx3);
               int row = this.findRowIndex(n, ctx3);

               if (col >= 0 && row >= 0) {
                  this.cellLayouts.put2(n, this.getTable().selectByIndex(row, col));
               }

               else {
                  throw new IllegalArgumentException("Found no row or column for node!! " + n);
               }
            }

            else if (!this.layoutState.containsCell(n)) {
               // Nodes that are neither a table nor a child of one land in the first cell of the
               // trailing stripe: row 0 of the last column when stretched, column 0 of the last
               // row otherwise.
               this.cellLayouts.put2(n, this.isStretched() ? this.getTable().selectByIndex(0, last) : this.getTable().selectByIndex(last, 0));
            }
         }
      }
   }

   /**
    * Stacked mode: writes each shared column's minimum width, insets and running x offset into the
    * grid, then each row's values with running y offsets. Offsets advance by getWidth() plus
    * getExtent() of each stripe, so the first column's table margin is counted.
    */
   private void layoutColumns() {
      double col = 0;
      int ci = 0;
      int ri = 0;
      Port lc = null;

      // The first table in rowOrder anchors the grid; with finalized ordering it is the table with
      // the smallest center y.
      Node2 ts = this.layoutState.getNodeFor(Stream2.first(this.layoutState.getRowOrder()));
      PointView tb = ts.getPointView();
      col += tb.getX();

      for (ColumnNode cn : this.layoutState.getColumnNodes()) {
         lc = this.getTable().getColumn(ci);

         // The minimum width comes from the stripe's getHeight() value, while the original and
         // computed widths come from getWidth() plus extent.
         lc.setMinWidth(cn.getHeight());
         lc.setLeftInset(cn.getLayout().left);

         lc.setRightInset(cn.getLayout().right);

         // Both spare and weight hold the column's left offset. Example: first table at x 100 with
         // stripes of 60 and 80 gives offsets 100 and 160.
         lc.setSpare(col);
         lc.setWeight(col);

         lc.setOriginalWidth(cn.getWidth() + cn.getExtent());
         lc.setComputedWidth(cn.getWidth() + cn.getExtent());

         col += cn.getWidth() + cn.getExtent();
         ci++;
      }

      // The largest right inset among all tables is added to both the right inset and the minimum
      // width of the last shared column; skipped when there are no column stripes.
      if (lc != null) {
         double sx = Stream2.aggregate(this.layoutState.getColumnOrder(), 0.0, new BiFunction<Double, GraphContext, Double>() {
            @Override
            public Double apply(Double v, GraphContext cc) {
               return Math.max(v, cc.getInsets().right);
            }
         });

         lc.setRightInset(lc.getRightInset() + sx);
         lc.setMinWidth(lc.getMinWidth() + sx);
      }

      // Rows start at the first table's top edge and include spacer rows, so each table's band
      // begins at its tableIndexes entry.
      double row = tb.getY();
      ColumnInfo lr;

      for (RowNode rn : this.layoutState.getRowNodes()) {
         lr = this.getTable().getRow(ri);

         lr.setMinHeight(rn.getHeight());

         lr.setTopInset(rn.getLayout().top);
         lr.setBottomInset(rn.getLayout().bottom);

         // setWidth and setOriginalWidth receive the row's running top offset.
         lr.setWidth(row);
         lr.setOriginalWidth(row);

         lr.setOriginalHeight(rn.getWidth() + rn.getExtent());
         lr.setComputedHeight(rn.getWidth() + rn.getExtent());

         row += rn.getWidth() + rn.getExtent();
         ri++;
      }

      // the additional last row starts below all others
      lr = this.getTable().getRow(this.layoutState.getRowNodes().size());
      lr.setWidth(row);
      lr.setOriginalWidth(row);
   }

   /**
    * Stretched-mode mirror of layoutColumns: rows get running y offsets from the first table's top
    * edge, and the largest bottom inset among the tables is added to the last shared row. Columns,
    * spacers included, then get running x offsets, and the extra trailing column starts after all
    * of them.
    */
   private void layoutRows() {
      double row = 0;
      int ri = 0;
      int ci = 0;
      ColumnInfo lr = null;

      Node2 ts = this.layoutState.getNodeFor(Stream2.first(this.layoutState.getRowOrder()));
      PointView tb = ts.getPointView();
      row += tb.getY();

      for (RowNode rn : this.layoutState.getRowNodes()) {
         lr = this.getTable().getRow(ri);

         lr.setMinHeight(rn.getHeight());

         lr.setTopInset(rn.getLayout().top);
         lr.setBottomInset(rn.getLayout().bottom);

         // As in layoutColumns, setWidth and setOriginalWidth hold the row's top offset.
         lr.setWidth(row);
         lr.setOriginalWidth(row);

         lr.setOriginalHeight(rn.getWidth() + rn.getExtent());
         lr.setComputedHeight(rn.getWidth() + rn.getExtent());

         row += rn.getWidth() + rn.getExtent();
         ri++;
      }

      if (lr != null) {
         double rwx = Stream2.aggregate(this.layoutState.getColumnOrder(), 0.0, new BiFunction<Double, GraphContext, Double>() {
            @Override
            public Double apply(Double v, GraphContext cc) {
               return Math.max(v, cc.getInsets().bottom);
            }
         });

         lr.setBottomInset(lr.getBottomInset() + rwx);
         lr.setMinHeight(lr.getMinHeight() + rwx);
      }

      double col = tb.getX();
      Port lc;

      for (ColumnNode cn : this.layoutState.getColumnNodes()) {
         lc = this.getTable().getColumn(ci);
         lc.setMinWidth(cn.getHeight());

         lc.setLeftInset(cn.getLayout().left);
         lc.setRightInset(cn.getLayout().right);

         lc.setSpare(col);
         lc.setWeight(col);

         lc.setOriginalWidth(cn.getWidth() + cn.getExtent());
         lc.setComputedWidth(cn.getWidth() + cn.getExtent());

         col += cn.getWidth() + cn.getExtent();
         ci++;
      }

      // the additional last column starts right of all others
      lc = this.getTable().getColumn(this.layoutState.getColumnNodes().size());
      lc.setSpare(col);
      lc.setWeight(col);
   }

   /**
    * Registers this run's grid and cell mapper under the two Analysis keys. Before that, it saves
    * and unregisters whatever was registered under each key, so restoreLayoutData can reinstate
    * it.
    */
   private void saveLayoutData(Graph graph) {
      final FunctionUtils w = graph.getFunctions();

      this.portLayouts = w.lookupMapper(Object.class, Analysis.class, Analysis.partitionGridKey);
      if (this.portLayouts != null) {
         w.unregister(Analysis.partitionGridKey);
      }

      // The grid is registered as a constant, so every key resolves to the same Analysis.
      Registries.createConstantRegistry(Object.class, Analysis.class, w, Analysis.partitionGridKey, this.getTable());

      this.edgeLayouts = w.lookupMapper(Node2.class, Connector.class, Analysis.partitionCellIdKey);
      if (this.edgeLayouts != null) {
         w.unregister(Analysis.partitionCellIdKey);
      }

      w.register(Node2.class, Connector.class, Analysis.partitionCellIdKey, this.cellLayouts);
   }

   /**
    * Builds a flattened working copy of one table: nested rows and columns become single-level
    * leaf stripes carrying inherited insets. The copy keeps the original's insets, and the pairing
    * is recorded, which also appends the copy to columnOrder.
    */
   private void configureNode(GraphContext ctx) {
      ShapeNodeData ld = new ShapeNodeData();

      this.layoutRowNodes(ctx.getContainer(), ld, new Insets(0.0));
      this.layoutColumnNodes(ctx.getLabelBuilder(), ld, new Insets(0.0));

      ld.setInsets(ctx.getInsets());
      this.layoutState.mapTableOf(ctx, ld);
   }

   /**
    * LabelBuilder cells lie along the horizontal axis, so their leading and trailing insets are left
    * and right. Other cells use top and bottom.
    */
   private static double getLeadingInset(LabelNode c) {
      return c instanceof LabelBuilder ? c.getLayout().left : c.getLayout().top;
   }

   private static double getTrailingInset(LabelNode c) {
      return c instanceof LabelBuilder ? c.getLayout().right : c.getLayout().bottom;
   }

   /**
    * Cross-axis counterparts: top and bottom for columns, left and right for rows.
    */
   private static double getCrossLeadingInset(LabelNode c) {
      return c instanceof LabelBuilder ? c.getLayout().top : c.getLayout().left;
   }

   private static double getCrossTrailingInset(LabelNode c) {
      return c instanceof LabelBuilder ? c.getLayout().bottom : c.getLayout().right;
   }

   /**
    * Inherited insets pass down the tree: both cross-axis sides always add the inherited values,
    * while the inherited leading side goes only to the first child and the trailing side only to
    * the last. Example: inherited left 5, right 5, top 3 and a child column with zero own insets
    * give the first child left 5 and top 3, the last child right 5 and top 3, and a middle child
    * only top 3.
    */
   private static @Nonnull Insets computeMargins(LabelNode c, @Nonnull Insets ins, boolean isFirst, boolean isLast) {
      double lead = getLeadingInset(c);
      double trail = getTrailingInset(c);
      double crossLead = getCrossLeadingInset(c);
      double crossTrail = getCrossTrailingInset(c);

      if (c instanceof LabelBuilder) {
         double top = crossLead + ins.top;
         double bottom = crossTrail + ins.bottom;

         if (isFirst) {
            lead += ins.left;
         }

         if (isLast) {
            trail += ins.right;
         }

         // Insets.create takes left, top, right, bottom, so the row branch below puts lead and
         // trail in the top and bottom slots.
         return Insets.create(lead, top, trail, bottom);
      }

      else {
         double left = crossLead + ins.left;
         double right = crossTrail + ins.right;

         if (isFirst) {
            lead += ins.top;
         }

         if (isLast) {
            trail += ins.bottom;
         }

         return Insets.create(left, lead, right, trail);
      }
   }

   /**
    * Adds to ms the inherited leading inset for the first child and the trailing inset for the
    * last, along the child's own axis; an only child gets both. Example: ms 40 on a single row
    * with inherited top 10 and bottom 6 gives 56.
    */
   private static double computeSpacing(LabelNode c, double ms, @Nonnull Insets ins, boolean isFirst, boolean isLast) {
      double val = ms;

      if (c instanceof LabelBuilder) {
         if (isFirst) {
            val += ins.left;
         }

         if (isLast) {
            val += ins.right;
         }

         return val;
      }

      if (isFirst) {
         val += ins.top;
      }

      if (isLast) {
         val += ins.bottom;
      }

      return val;
   }

   /**
    * Depth-first flattening of a column subtree into leaf columns of the copy ctx. Recursion
    * passes each nested column's computed margins as the inherited insets of its children, so
    * table-level insets reach only the outermost leaves.
    */
   private void layoutColumnNodes(LabelBuilder parent, GraphContext ctx, @Nonnull Insets ins) {
      int col = 0;
      Iterable<LabelNode> children = TreeUtil.getChildren(parent);
      int lastCol = Stream2.count(children) - 1;

      // A column with no children still gets one stripe: a placeholder column is added and mapped
      // to the original table's root column with the inherited insets.
      if (lastCol < 0) {
         LabelBuilder pc = TableLayouts.addColumn(ctx, -1.0, -1.0, (Insets) null, (TableOptions) null, null, -1);
         this.layoutState.mapCell(pc, parent.getLookup().getLabelBuilder(), ins);
      }

      for (LabelNode child : children) {
         if (!(child instanceof LabelBuilder)) {
            continue;
         }

         LabelBuilder port = (LabelBuilder) child;
         Insets cm = computeMargins(port, ins, col == 0, col == lastCol);
         if (Stream2.count(TreeUtil.getChildren(port)) > 0) {
            this.layoutColumnNodes(port, ctx, cm);
         }

         else {
            double lead = getLeadingInset(port);
            double trail = getTrailingInset(port);
            // pr is the leaf's full size; exph, its own leading plus trailing inset, is the lower
            // bound for the stripe size.
            double pr = TreeUtil.getTotalNodeSize(port);
            double exph = lead + trail;

            // size (stored as cell width) uses the leaf's max extent in compact mode and its full
            // size otherwise; position (stored as cell height) always uses the full size. Both add
            // the inherited insets on the first and last leaf.
            double size = computeSpacing(port, Math.max(exph, this.isCompact() ? TreeUtil.getMaxExtent(port) : pr), ins, col == 0, col == lastCol);
            double position = computeSpacing(port, pr, ins, col == 0, col == lastCol);

            LabelBuilder pc = TableLayouts.addColumn(ctx, -1.0, -1.0, (Insets) null, (TableOptions) null, null, -1);

            ctx.setCellHeight(pc, position);
            ctx.setCellWidth(pc, size);
            ctx.setCellInsets(pc, cm);

            // The insets recorded here keep the inherited top and bottom for every column, but the
            // inherited left and right only on the first and last; computeColumnWidths later
            // subtracts this recorded size from the grid width.
            double ex = ins.top;
            double ey = col == 0 ? ins.left : 0.0;

            double ex2 = ins.bottom;
            double ey2 = col == lastCol ? ins.right : 0.0;

            // mapCell links copy cell to original leaf, so the sort-and-build step stores grid
            // indexes against the original column.
            this.layoutState.mapCell(pc, port, Insets.create(ey, ex, ey2, ex2));
         }
         col++;
      }
   }

   /**
    * Row counterpart of layoutColumnNodes: the same flattening along the vertical axis, with sizes
    * from getTotalPortSize and the first and last checks applied to top and bottom.
    */
   private void layoutRowNodes(Container2 parent, GraphContext ctx, @Nonnull Insets ins) {
      int row = 0;
      Iterable<LabelNode> children = TreeUtil.getChildren(parent);
      int lastRow = Stream2.count(children) - 1;

      if (lastRow < 0) {
         Container2 pc = TableLayouts.addRow(ctx, -1.0, -1.0, (Insets) null, (TableOptions) null, null, -1);
         this.layoutState.mapCell(pc, parent.getLookup().getContainer(), ins);
      }

      for (LabelNode child : children) {
         if (!(child instanceof Container2)) {
            continue;
         }

         Container2 node = (Container2) child;
         Insets cm = computeMargins(node, ins, row == 0, row == lastRow);
         if (Stream2.count(TreeUtil.getChildren(node)) > 0) {
            this.layoutRowNodes(node, ctx, cm);
         }

         else {
            double lead = getLeadingInset(node);
            double trail = getTrailingInset(node);
            double pr = TreeUtil.getTotalPortSize(node);
            double exph = lead + trail;

            double size = computeSpacing(node, Math.max(exph, this.isCompact() ? TreeUtil.getMaxExtent(node) : pr), ins, row == 0, row == lastRow);

            double position = computeSpacing(node, pr, ins, row == 0, row == lastRow);

            Container2 pc = TableLayouts.addRow(ctx, -1.0, -1.0, (Insets) null, (TableOptions) null, null, -1);

            ctx.setCellHeight(pc, position);
            ctx.setCellWidth(pc, size);
            ctx.setCellInsets(pc, cm);

            // Row cells keep the inherited left and right always, and the inherited top and bottom
            // only on the first and last row of their level.
            double ex = row == 0 ? ins.top : 0.0;
            double ey = ins.left;
            double ex2 = row == lastRow ? ins.bottom : 0.0;
            double ey2 = ins.right;

            this.layoutState.mapCell(pc, node, Insets.create(ey, ex, ey2, ex2));
         }
         row++;
      }
   }

   /**
    * Finds the row band holding the node's center, measured from the table's top-left. Bands are
    * the leaf rows' total sizes, with the table's top inset added to the first and its bottom
    * inset to the last. Bands are open at the top and closed at the bottom, and a center outside
    * all of them yields 0.
    */
   private int findRowIndex(Node2 node, GraphContext oCtx) {
      Node2 ts = this.layoutState.getNodeFor(oCtx);
      PointView tb = ts.getPointView();

      Point p = Point.subtract(Geometry.center(node.getPointView()), Geometry.topLeft(tb));

      double h = 0;
      int rc = 0;
      GraphContext tc = this.layoutState.getTableMap().get(oCtx);

      Insets ins = tc.getInsets();
      int lr = Stream2.count(tc.getContainer().getChildren()) - 1;

      for (Container2 row : tc.getContainer().getChildren()) {
         double exh = TreeUtil.getTotalPortSize(row);

         if (rc == 0) {
            exh += ins.top;
         }

         if (rc == lr) {
            exh += ins.bottom;
         }

         double h2 = h + exh;
         // Example: leaf sizes 30 and 40 with top inset 10 give bands (0, 40] and (40, 80]; a
         // center at y 55 is row 1, plus the table's band start in stacked mode.
         if (p.y > h && p.y <= h2) {
            // Stretched mode shares rows across tables, so the local index already is the grid
            // index.
            if (this.isStretched()) {
               return rc;
            }

            return this.layoutState.getTableIndexes().get(tc) + rc;
         }

         h = h2;
         rc++;
      }

      return 0;
   }

   /**
    * Column counterpart of findRowIndex; here stacked mode shares columns, so only stretched mode
    * adds the table's band start.
    */
   private int findColumnIndex(Node2 node, GraphContext oCtx) {
      Node2 ts = this.layoutState.getNodeFor(oCtx);
      PointView tb = ts.getPointView();

      Point p = Point.subtract(Geometry.center(node.getPointView()), Geometry.topLeft(tb));

      double w = 0;
      int coli = 0;
      GraphContext tc = this.layoutState.getTableMap().get(oCtx);

      Insets ins = tc.getInsets();
      int lc = Stream2.count(tc.getLabelBuilder().getChildren()) - 1;

      for (LabelBuilder col : tc.getLabelBuilder().getChildren()) {
         double raw = TreeUtil.getTotalNodeSize(col);
         if (coli == 0) {
            raw += ins.left;
         }

         if (coli == lc) {
            raw += ins.right;
         }

         double w2 = w + raw;
         if (p.x > w && p.x <= w2) {
            if (!this.isStretched()) {
               return coli;
            }

            return this.layoutState.getTableIndexes().get(tc) + coli;
         }

         w = w2;
         coli++;
      }

      return 0;
   }

   /**
    * Stacked mode: merges the leaf columns of all copies into shared ColumnNodes. Then, in
    * columnOrder, it appends each table's leaf rows to rowNodes with a spacer row between tables,
    * recording each original cell's grid index and each copy's first row index.
    */
   private void sortAndBuildColumns() {
      List<GraphContext> tables = Stream2.copyToList(this.layoutState.getColumnOrder());

      // Sorting by descending column count lets the widest table create all shared columns; later
      // tables only widen existing ones.
      Collections.sort(tables, new Comparator<GraphContext>() {
         @Override
         public int compare(GraphContext a, GraphContext b) {
            return Integer.compare(Stream2.count(b.getLabelBuilder().getChildren()), Stream2.count(a.getLabelBuilder().getChildren()));
         }
      });

      for (GraphContext ctx : tables) {
         Insets margins = ctx.getInsets();
         int col = 0;

         Iterable<LabelBuilder> ch = ctx.getLabelBuilder().getChildren();

         int lx = Stream2.count(ch);
         LabelBuilder el = Stream2.last(ch);

         for (LabelBuilder port : ch) {
            boolean isLast = port == el;
            // Column position col is shared by all tables, so the original leaf column behind this
            // copy cell gets grid index col.
            this.layoutState.setIndex(this.layoutState.getMappedCell(port), col);
            double pos = port.getHeight();

            if (col < this.layoutState.getColumnNodes().size()) {
               ColumnNode colNode = Stream2.elementAt(this.layoutState.getColumnNodes(), col);

               // a table with fewer columns lets its last column span the remaining ones
               if (!this.isCompact() && isLast && lx < this.layoutState.getColumnNodes().size() && pos > colNode.getHeight()) {
                  // Example: a 2-column table in a 4-column grid whose last column needs 200,
                  // while shared columns 2 and 3 already hold 70 and 50, keeps 80 for column 1.
                  double sgp = 0;

                  for (int tg = col + 1; tg < this.layoutState.getColumnNodes().size(); tg++) {
                     sgp += this.layoutState.getColumnNodes().get(tg).getHeight();
                  }

                  pos = Math.max(0.0, pos - sgp);
               }

               double left;
               // Only the first column carries the table's left margin: it is added to position
               // and left inset and stored as extent, which layoutColumns adds to the grid
               // column's width.
               if (col == 0) {
                  colNode.setPosition(Math.max(colNode.getHeight(), pos + margins.left));
                  left = Math.max(colNode.getLayout().left, port.getLayout().left + margins.left);
                  colNode.setExtent(margins.left);
               }

               else {
                  colNode.setPosition(Math.max(colNode.getHeight(), pos));
                  left = Math.max(colNode.getLayout().left, port.getLayout().left);
               }

               // The merged insets keep the larger left and right of all tables sharing this
               // column; top and bottom stay unchanged.
               colNode.setInsets(Insets.create(left, colNode.getLayout().top, Math.max(colNode.getLayout().right, port.getLayout().right), colNode.getLayout().bottom));
            }

            else {
               // Reached only for columns beyond the current count, which after the sort happens
               // only for the first table.
               ColumnNode colNode = new ColumnNode();
               colNode.setPosition(pos);
               colNode.setInsets(port.getLayout());
               colNode.setSize(TreeUtil.getTotalNodeSize(port));

               if (col == 0) {
                  colNode.setPosition(colNode.getHeight() + margins.left);
                  colNode.setInsets(colNode.getLayout().add(Insets.create(margins.left, 0.0, 0.0, 0.0)));
                  colNode.setExtent(margins.left);
               }

               this.layoutState.getColumnNodes().add(colNode);
            }
            col++;
         }
      }

      // Rows follow columnOrder (graph order, or node order when finalized), not the sorted list,
      // so tables take up row bands in that sequence.
      PointView lastTable = null;
      for (GraphContext ctx : this.layoutState.getColumnOrder()) {
         PointView tb = this.layoutState.getNodeFor(this.layoutState.getTableForNode(ctx)).getPointView();
         if (lastTable != null) {
            // Gap between the previous table's bottom and this table's top; the spacer takes the
            // larger of it and defaultSpacing. Example: bottom at 300, top at 380 and spacing 50
            // give a spacer of 80; overlapping tables still get 50.
            double hs = tb.getY() - (lastTable.getY() + lastTable.getHeight());
            RowNode spacerNode = new RowNode();
            spacerNode.setPosition(this.defaultSpacing);
            spacerNode.setSize(Math.max(hs, this.defaultSpacing));
            this.layoutState.getRowNodes().add(spacerNode);
         }

         lastTable = tb;
         // The table's band starts at the current row count; findRowIndex and computeRowHeights
         // offset by this value.
         this.layoutState.getTableIndexes().put(ctx, this.layoutState.getRowNodes().size());

         Insets ins = ctx.getInsets();
         int rn = 0;
         RowNode lastRowNode = null;

         for (Container2 node : ctx.getContainer().getChildren()) {
            this.layoutState.setIndex(this.layoutState.getMappedCell(node), this.layoutState.getRowNodes().size());
            RowNode rowNode = new RowNode();
            rowNode.setPosition(node.getHeight());
            rowNode.setInsets(node.getLayout());
            rowNode.setSize(TreeUtil.getTotalPortSize(node));

            this.layoutState.getRowNodes().add(rowNode);

            // The first row absorbs the table's top inset and the last row its bottom inset, in
            // insets, position and size; a single-row table gets both.
            if (rn == 0) {
               rowNode.setInsets(rowNode.getLayout().add(Insets.create(0.0, ins.top, 0.0, 0.0)));
               rowNode.setPosition(rowNode.getHeight() + ins.top);
               rowNode.setSize(rowNode.getWidth() + ins.top);
            }

            rn++;
            lastRowNode = rowNode;
         }

         if (lastRowNode != null) {
            lastRowNode.setInsets(lastRowNode.getLayout().add(Insets.create(0.0, 0.0, 0.0, ins.bottom)));
            lastRowNode.setPosition(lastRowNode.getHeight() + ins.bottom);
            lastRowNode.setSize(lastRowNode.getWidth() + ins.bottom);
         }

      }
   }

   /**
    * Stretched-mode mirror of sortAndBuildColumns: shared rows are merged across tables sorted by
    * descending row count. Each table's leaf columns are then appended in columnOrder, with spacer
    * columns sized from the horizontal gap between table nodes.
    */
   private void sortAndBuildRows() {
      List<GraphContext> tables = Stream2.copyToList(this.layoutState.getColumnOrder());

      Collections.sort(tables, new Comparator<GraphContext>() {
         @Override
         public int compare(GraphContext a, GraphContext b) {
            return Integer.compare(Stream2.count(b.getContainer().getChildren()), Stream2.count(a.getContainer().getChildren()));
         }
      });

      for (GraphContext ctx : tables) {
         Insets margins = ctx.getInsets();
         int rown = 0;

         Iterable<Container2> ch = ctx.getContainer().getChildren();

         int lx = Stream2.count(ch);
         Container2 el = Stream2.last(ch);

         for (Container2 row : ch) {
            boolean isLast = row == el;
            this.layoutState.setIndex(this.layoutState.getMappedCell(row), rown);
            double pos = row.getHeight();

            if (rown < this.layoutState.getRowNodes().size()) {
               RowNode rowNode = Stream2.elementAt(this.layoutState.getRowNodes(), rown);

               // a table with fewer rows lets its last row span the remaining ones
               if (!this.isCompact() && isLast && lx < this.layoutState.getRowNodes().size() && pos > rowNode.getHeight()) {
                  double sgp = 0;

                  for (int tg = rown + 1; tg < this.layoutState.getRowNodes().size(); tg++) {
                     sgp += this.layoutState.getRowNodes().get(tg).getHeight();
                  }

                  pos = Math.max(0.0, pos - sgp);
               }

               double top;
               if (rown == 0) {
                  rowNode.setPosition(Math.max(rowNode.getHeight(), pos + margins.top));
                  top = Math.max(rowNode.getLayout().top, row.getLayout().top + margins.top);
                  rowNode.setExtent(margins.top);
               }

               else {
                  rowNode.setPosition(Math.max(rowNode.getHeight(), pos));
                  top = Math.max(rowNode.getLayout().top, row.getLayout().top);
               }

               rowNode.setInsets(Insets.create(rowNode.getLayout().left, top, rowNode.getLayout().right, Math.max(rowNode.getLayout().bottom, row.getLayout().bottom)));
            }

            else {
               RowNode rowNode = new RowNode();
               rowNode.setPosition(row.getHeight());
               rowNode.setInsets(row.getLayout());
               rowNode.setSize(TreeUtil.getTotalPortSize(row));

               if (rown == 0) {
                  rowNode.setPosition(rowNode.getHeight() + margins.top);
                  rowNode.setInsets(rowNode.getLayout().add(Insets.create(0.0, margins.top, 0.0, 0.0)));
                  rowNode.setExtent(margins.top);
               }

               this.layoutState.getRowNodes().add(rowNode);
            }
            rown++;
         }
      }

      PointView lastTable = null;
      for (GraphContext ctx : this.layoutState.getColumnOrder()) {
         PointView tb = this.layoutState.getNodeFor(this.layoutState.getTableForNode(ctx)).getPointView();
         if (lastTable != null) {
            // Gap between the previous table's right edge and this table's left edge, floored at
            // defaultSpacing below.
            double hs = tb.getX() - (lastTable.getX() + lastTable.getWidth());
            ColumnNode spacerNode = new ColumnNode();
            spacerNode.setPosition(this.defaultSpacing);
            spacerNode.setSize(Math.max(hs, this.defaultSpacing));
            this.layoutState.getColumnNodes().add(spacerNode);
         }

         lastTable = tb;
         this.layoutState.getTableIndexes().put(ctx, this.layoutState.getColumnNodes().size());

         Insets ins = ctx.getInsets();
         int cn = 0;
         ColumnNode lastColNode = null;

         for (LabelBuilder col : ctx.getLabelBuilder().getChildren()) {
            this.layoutState.setIndex(this.layoutState.getMappedCell(col), this.layoutState.getColumnNodes().size());
            ColumnNode colNode = new ColumnNode();
            colNode.setPosition(col.getHeight());
            colNode.setInsets(col.getLayout());
            colNode.setSize(TreeUtil.getTotalNodeSize(col));

            this.layoutState.getColumnNodes().add(colNode);

            if (cn == 0) {
               colNode.setInsets(colNode.getLayout().add(Insets.create(ins.left, 0.0, 0.0, 0.0)));
               colNode.setPosition(colNode.getHeight() + ins.left);
               colNode.setSize(colNode.getWidth() + ins.left);
            }

            cn++;
            lastColNode = colNode;
         }

         if (lastColNode != null) {
            lastColNode.setInsets(lastColNode.getLayout().add(Insets.create(0.0, 0.0, ins.right, 0.0)));
            lastColNode.setPosition(lastColNode.getHeight() + ins.right);
            lastColNode.setSize(lastColNode.getWidth() + ins.right);
         }

      }
   }

   final boolean isPrepared() {
      return this.prepared;
   }

   /**
    * Applies the computed column widths and row heights to the original tables within an undoable edit and cleans up.
    *
    * @param graph The argument.
    */
   public void undo(@Nonnull Graph graph) {
      if (graph == null) {
         throw Errors.nullNamed("graph");
      }

      // getRowHeights and getColumnWidths read the grid only while prepared, so the sizes must be
      // applied before cleanup clears the state; when unprepared only cleanup runs.
      if (this.isPrepared()) {
         Lifecycle t = ControlFlags.createUndoableEdit(graph, "Undo Automatic Table Layout", "Undo Automatic Table Layout");

         for (GraphContext ctx : this.layoutState.getRowOrder()) {
            this.applyLayout(ctx);
         }

         // Ends the edit opened above once every table has been updated.
         t.onStop();
      }

      this.cleanup(graph);
   }

   /**
    * Cleans up any changes done by the last call of {@link #layoutGraph(Graph)}.
    *
    * @param graph A reference to the processed graph.
    */
   public void cleanup(@Nonnull Graph graph) {
      if (graph == null) {
         throw Errors.nullNamed("graph");
      }

      // Restoring runs before prepared is cleared, because restoreLayoutData does nothing when
      // unprepared.
      this.restoreLayoutData(graph);

      this.setTable(null);
      this.cellLayouts = null;
      this.layoutState = null;

      this.prepared = false;
   }

   /**
    * Unregisters this run's grid and cell mapper and registers again the ones saved by
    * saveLayoutData, if any, clearing the saved references.
    */
   private void restoreLayoutData(Graph graph) {
      if (this.isPrepared()) {
         FunctionUtils w = graph.getFunctions();

         w.unregister(Analysis.partitionGridKey);
         if (this.portLayouts != null) {
            w.register(Object.class, Analysis.class, Analysis.partitionGridKey, this.portLayouts);
            this.portLayouts = null;
         }

         w.unregister(Analysis.partitionCellIdKey);
         if (this.edgeLayouts != null) {
            w.register(Node2.class, Connector.class, Analysis.partitionCellIdKey, this.edgeLayouts);
            this.edgeLayouts = null;
         }
      }
   }

   /**
    * Applies the computed column widths and row heights onto the table {@code ctx}.
    */
   private void applyLayout(GraphContext ctx) {
      this.applyColumnWidths(ctx);
      this.applyRowHeights(ctx);
   }

   /**
    * Gets the row heights of {@link GraphContext originalTable}, taken from the table grid if prepared.
    *
    * @param originalTable The argument.
    * @param bounds The argument.
    * @return The return value.
    */
   public @Nonnull double[] getRowHeights(@Nonnull GraphContext originalTable, @Nonnull Bounds bounds) {
      if (originalTable == null) {
         throw Errors.nullNamed("originalTable");
      }

      // Prepared: one value per leaf row of the working copy, derived from the grid. Unprepared:
      // falls back to getWidth() of each original leaf row.
      if (this.isPrepared()) {
         GraphContext inner = this.layoutState.getTableMap().get(originalTable);
         Insets fullMargins = inner.getInsets();

         double[] result = new double[Stream2.count(inner.getContainer().getChildren())];
         this.computeRowHeights(inner, fullMargins, result, bounds);
         return result;
      }

      return Stream2.toDoubleArray(Stream2.select(TreeUtil.getLeafPorts(originalTable.getContainer()), new Function<Container2, Double>() {
         @Override
         public Double apply(Container2 c) {
            return c.getWidth();
         }
      }));
   }

   /**
    * Column counterpart of getRowHeights: prepared results come from computeColumnWidths,
    * otherwise from getWidth() of each original leaf column.
    */
   public @Nonnull double[] getColumnWidths(@Nonnull GraphContext originalTable, @Nonnull Bounds bounds) {
      if (originalTable == null) {
         throw Errors.nullNamed("originalTable");
      }

      if (this.isPrepared()) {
         GraphContext inner = this.layoutState.getTableMap().get(originalTable);
         Insets fullMargins = inner.getInsets();

         double[] result = new double[Stream2.count(inner.getLabelBuilder().getChildren())];
         this.computeColumnWidths(inner, fullMargins, result, bounds);
         return result;
      }

      return Stream2.toDoubleArray(Stream2.select(TreeUtil.getLeafNodes(originalTable.getLabelBuilder()), new Function<LabelBuilder, Double>() {
         @Override
         public Double apply(LabelBuilder c) {
            return c.getWidth();
         }
      }));
   }

   /**
    * Applies the computed row heights onto the rows of {@code ctx}.
    */
   private void applyRowHeights(GraphContext ctx) {
      // The table node's bounds are passed so that, in stretched mode, the last shared row can
      // fill what the table's height leaves.
      double[] result = this.getRowHeights(ctx, Geometry.toRect(this.layoutState.getNodeFor(ctx).getPointView()));

      int i = 0;
      // Results are written by position onto the original leaf rows, so getLeafPorts must list
      // leaves in the depth-first order in which layoutRowNodes created the copy's rows.
      for (Container2 leaf : TreeUtil.getLeafPorts(ctx.getContainer())) {
         ctx.setCellHeight(leaf, result[i]);
         i++;
      }

      // Parent rows are set only after the leaves, since sumRowHeights totals the leaf sizes.
      for (Container2 root : ctx.getContainer().getChildren()) {
         sumRowHeights(root, ctx);
      }
   }

   /**
    * Computes the row heights of {@code ctx} from the shared table grid.
    */
   private void computeRowHeights(GraphContext ctx, @Nonnull Insets fullMargins, double[] result, @Nonnull Bounds bounds) {
      double hc = 0;
      int rn = 0;
      int lr = Stream2.count(ctx.getContainer().getChildren()) - 1;

      // Stretched: rows are shared, so grid row rn is used directly, and the last row takes what
      // the table bounds leave after the earlier computed heights. Example: height 200 and
      // computed heights 60, 70, 90 give 60, 70 and 70 before subtractions.
      if (this.isStretched()) {
         for (Container2 rt : ctx.getContainer().getChildren()) {
            ColumnInfo rwp = this.getTable().getRow(rn);
            Insets prop = this.layoutState.getNodeSizes().get(rt);
            double height = rn != lr ? rwp.getComputedHeight() : bounds.getHeight() - hc;
            hc += rwp.getComputedHeight();
            // Subtracts the inherited insets recorded for the cell, and the table's top or bottom
            // margin on its first or last row.
            height -= prop.getHeight();

            if (rn == 0) {
               height -= fullMargins.top;
            }

            if (rn == lr) {
               height -= fullMargins.bottom;
            }

            result[rn] = height;
            rn++;
         }
         return;
      }

      for (Container2 rt : ctx.getContainer().getChildren()) {
         // Stacked: rows are offset by the table's band start and use the grid's computed height
         // without the bounds fill.
         ColumnInfo rwp = this.getTable().getRow(rn + this.layoutState.getTableIndexes().get(ctx));
         Insets prop = this.layoutState.getNodeSizes().get(rt);
         double height = rwp.getComputedHeight() - prop.getHeight();

         if (rn == 0) {
            height -= fullMargins.top;
         }

         if (rn == lr) {
            height -= fullMargins.bottom;
         }

         result[rn] = height;
         rn++;
      }
   }

   /**
    * Column counterpart of applyRowHeights: widths are written by position onto the original leaf
    * columns through setCellHeight, then parent columns get the sums of their children.
    */
   private void applyColumnWidths(GraphContext ctx) {
      double[] result = this.getColumnWidths(ctx, Geometry.toRect(this.layoutState.getNodeFor(ctx).getPointView()));

      int i = 0;
      for (LabelBuilder leaf : TreeUtil.getLeafNodes(ctx.getLabelBuilder())) {
         ctx.setCellHeight(leaf, result[i]);
         i++;
      }

      for (LabelBuilder root : ctx.getLabelBuilder().getChildren()) {
         sumColumnWidths(root, ctx);
      }
   }

   /**
    * Mirrors computeRowHeights with the modes swapped: stretched offsets by the table's band
    * start, while stacked shares columns and lets the last one fill the table width. Example:
    * width 300 and computed widths 100 and 120 give 100 and 200 before subtractions.
    */
   private void computeColumnWidths(GraphContext ctx, @Nonnull Insets fullMargins, double[] result, @Nonnull Bounds bounds) {
      int colx = 0;
      double wc = 0;
      int lc = Stream2.count(ctx.getLabelBuilder().getChildren()) - 1;

      if (this.isStretched()) {
         for (LabelBuilder rt : ctx.getLabelBuilder().getChildren()) {
            Port rwp = this.getTable().getColumn(colx + this.layoutState.getTableIndexes().get(ctx));
            Insets prop = this.layoutState.getNodeSizes().get(rt);
            double width = rwp.getComputedWidth() - prop.getWidth();

            if (colx == 0) {
               width -= fullMargins.left;
            }

            if (colx == lc) {
               width -= fullMargins.right;
            }

            result[colx] = width;
            colx++;
         }
         return;
      }

      for (LabelBuilder rt : ctx.getLabelBuilder().getChildren()) {
         Port rwp = this.getTable().getColumn(colx);
         Insets prop = this.layoutState.getNodeSizes().get(rt);
         double width = colx != lc ? rwp.getComputedWidth() : bounds.getWidth() - wc;
         wc += rwp.getComputedWidth();
         width -= prop.getWidth();

         if (colx == 0) {
            width -= fullMargins.left;
         }

         if (colx == lc) {
            width -= fullMargins.right;
         }

         result[colx] = width;
         colx++;
      }
   }

   /**
    * Sets the size of each parent row to the sum of its child rows.
    */
   private static double sumRowHeights(Container2 ctx, GraphContext tctx) {
      // Recursion returns each subtree's total, so a parent gets the sum of all leaves at any
      // depth; leaves contribute getTotalPortSize and are not modified here.
      if (Stream2.count(ctx.getChildren()) > 0) {
         double h = 0;
         for (Container2 t : ctx.getChildren()) {
            h += sumRowHeights(t, tctx);
         }

         tctx.setCellHeight(ctx, h);
         return h;
      }

      return TreeUtil.getTotalPortSize(ctx);
   }

   /**
    * Sets the size of each parent column to the sum of its child columns.
    */
   private static double sumColumnWidths(LabelBuilder ctx, GraphContext tctx) {
      if (Stream2.count(ctx.getChildren()) > 0) {
         double h = 0;
         for (LabelBuilder t : ctx.getChildren()) {
            h += sumColumnWidths(t, tctx);
         }

         tctx.setCellHeight(ctx, h);
         return h;
      }

      return TreeUtil.getTotalNodeSize(ctx);
   }

   /**
    * Gets whether {@link Node2 node} carries a table.
    *
    * @param node The argument.
    */
   public final boolean isInTable(@Nonnull Node2 node) {
      // True only for top-level table nodes collected by LayoutState, not for the children of a
      // table.
      if (!this.isPrepared()) {
         throw new IllegalStateException("Method may only be called when the configurator has been prepared but not restored.");
      }

      return this.layoutState.getNodeTable(node) != null;
   }

   /**
    * Gets the layout information for {@link Node2 node}.
    *
    * @param node The argument.
    */
   public final @Nullable Connector getCell(@Nonnull Node2 node) {
      if (!this.isPrepared()) {
         throw new IllegalStateException("Method may only be called when the configurator has been prepared but not restored.");
      }

      return this.cellLayouts.get(node);
   }

   /**
    * Gets the column of the table grid for {@link LabelBuilder node}, or {@code null} if there is none.
    *
    * @param node The argument.
    */
   public final @Nullable Port getColumnNode(@Nonnull LabelBuilder node) {
      if (!this.isPrepared()) {
         throw new IllegalStateException("Method may only be called when the configurator has been prepared but not restored.");
      }

      // Indexes are stored against original leaf cells during sort-and-build; a cell never indexed
      // gives -1 and thus null.
      int i = this.layoutState.getIndex(node);
      if (i < 0 || i > this.getTable().getColumnList().size() - 1) {
         return null;
      }

      return this.getTable().getColumn(i);
   }

   /**
    * Gets the row of the table grid for {@link Container2 node}, or {@code null} if there is none.
    *
    * @param node The argument.
    */
   public final @Nullable ColumnInfo getRowNode(@Nonnull Container2 node) {
      if (!this.isPrepared()) {
         throw new IllegalStateException("Method may only be called when the configurator has been prepared but not restored.");
      }

      int i = this.layoutState.getIndex(node);
      if (i < 0 || i > this.getTable().getRowList().size() - 1) {
         return null;
      }

      return this.getTable().getRow(i);
   }

   /**
    * Gets the corresponding {@link GraphContext} for {@link Node2 n}.
    *
    * @param n The argument.
    */
   public final @Nullable GraphContext getTableOf(@Nonnull Node2 n) {
      if (!this.isPrepared()) {
         throw new IllegalStateException("Method may only be called when the configurator has been prepared but not restored.");
      }

      // Looks up the table node itself first, then cell-candidate children, then children that
      // have children.
      return this.layoutState.getNodeForCell(n);
   }

   /**
    * Gets the {@link Node2 node} of {@link GraphContext ctx}.
    *
    * @param ctx The argument.
    */
   public final @Nullable Node2 getNodeOf(@Nonnull GraphContext ctx) {
      if (!this.isPrepared()) {
         throw new IllegalStateException("Method may only be called when the configurator has been prepared but not restored.");
      }

      return this.layoutState.getNodeFor(ctx);
   }

   /**
    * Shared column stripe with no parent, children, lookup or bounds; getWidth returns the value
    * from setSize and getHeight the value from setPosition. The extent holds the first column's
    * table margin, which layoutColumns adds to the stripe width.
    */
   private static class ColumnNode implements LabelBuilder {
      private Object userData;

      private Insets insets;
      private double size;
      private double position;
      private double extent;

      /**
       * Initializes a new instance of the {@link ColumnNode} class.
       */
      public ColumnNode() {
         this.insets = new Insets();
      }

      @Override
      public final <TLookup> TLookup lookup(Class<TLookup> type) {
         return null;
      }

      @Override
      public final Object getValue() {
         return userData;
      }

      @Override
      public final void setValue(Object value) {
         userData = value;
      }

      @Override
      public final ListEnumerable<Binding> getItems() {
         return ListEnumerable.EMPTY;
      }

      @Override
      public final @Nonnull Insets getLayout() {
         return this.insets;
      }

      public final void setInsets(@Nonnull Insets value) {
         this.insets = value;
      }

      @Override
      public final PointView getInsets() {
         return Bounds.EMPTY;
      }

      @Override
      public final TableOptions getStyle() {
         return VoidStripeStyle.INSTANCE;
      }

      @Override
      public final double getWidth() {
         return this.size;
      }

      public final void setSize(double value) {
         this.size = value;
      }

      @Override
      public final double getHeight() {
         return this.position;
      }

      public final void setPosition(double value) {
         this.position = value;
      }

      @Override
      public final GraphContext getLookup() {
         return null;
      }

      @Override
      public final LabelBuilder getParent() {
         return null;
      }

      @Override
      public final QueryIterable<LabelBuilder> getChildren() {
         return QueryIterable.EMPTY;
      }

      public final double getExtent() {
         return this.extent;
      }

      public final void setExtent(double value) {
         this.extent = value;
      }
   }

   /**
    * Row counterpart of ColumnNode, with the same meaning of size, position and extent along the
    * vertical axis.
    */
   private static class RowNode implements Container2 {
      private Object userData;

      private Insets insets;
      private double size;
      private double position;
      private double extent;

      /**
       * Initializes a new instance of the {@link RowNode} class.
       */
      public RowNode() {
         this.insets = new Insets();
      }

      @Override
      public final <TLookup> TLookup lookup(Class<TLookup> type) {
         return null;
      }

      @Override
      public final Object getValue() {
         return userData;
      }

      @Override
      public final void setValue(Object value) {
         userData = value;
      }

      @Override
      public final ListEnumerable<Binding> getItems() {
         return ListEnumerable.EMPTY;
      }

      @Override
      public final @Nonnull Insets getLayout() {
         return this.insets;
      }

      public final void setInsets(@Nonnull Insets value) {
         this.insets = value;
      }

      @Override
      public final PointView getInsets() {
         return Bounds.EMPTY;
      }

      @Override
      public final TableOptions getStyle() {
         return VoidStripeStyle.INSTANCE;
      }

      @Override
      public final double getWidth() {
         return this.size;
      }

      public final void setSize(double value) {
         this.size = value;
      }

      @Override
      public final double getHeight() {
         return this.position;
      }

      public final void setPosition(double value) {
         this.position = value;
      }

      @Override
      public final GraphContext getLookup() {
         return null;
      }

      @Override
      public final Container2 getParent() {
         return null;
      }

      @Override
      public final QueryIterable<Container2> getChildren() {
         return QueryIterable.EMPTY;
      }

      public final double getExtent() {
         return this.extent;
      }

      public final void setExtent(double value) {
         this.extent = value;
      }
   }

   /**
    * Per-run maps and lists shared by every layout step. Original tables are linked to their
    * working copies through tableMap and reverseTableMap, copy cells to original leaf cells
    * through cellMap, and original cells to grid indexes through indexes.
    */
   private static class LayoutState {
      /**
       * Working copy to the grid index where its band of stripes starts on the non-shared axis.
       */
      private final Map<GraphContext, Integer> tableIndexes;
      private final List<ColumnNode> columnNodes;
      private final List<RowNode> rowNodes;
      /**
       * Children of a table node that are not contained in the graph or have no children; these
       * are placed by position into one cell.
       */
      private final Map<Node2, GraphContext> childTables;
      private final Map<Node2, GraphContext> nodeTables;
      private final ArrayList<GraphContext> rowOrder;
      /**
       * Working-copy cell to the inherited insets it received during flattening.
       */
      private final Map<LabelNode, Insets> nodeSizes;
      private final Map<LabelNode, LabelNode> cellMap;
      private final Map<LabelNode, LabelNode> reverseCellMap;
      /**
       * Original leaf cell to its shared grid index; missing entries read as -1.
       */
      private final Map<LabelNode, Integer> indexes;
      private final KeyValueAccess<GraphContext, Node2> nodeOfTable;
      private final Map<GraphContext, GraphContext> tableMap;
      private final Map<GraphContext, GraphContext> reverseTableMap;
      /**
       * Working copies in the order of rowOrder, filled by mapTableOf.
       */
      private final List<GraphContext> columnOrder;
      /**
       * Table children that have children of their own; they get no cell.
       */
      private final Map<Node2, GraphContext> otherTables;

      public LayoutState(Graph graph, TableLayouter configurator) {
         this.rowNodes = new ArrayList<>();
         this.childTables = new HashMap<>();
         this.nodeTables = new HashMap<>();
         this.rowOrder = new ArrayList<>();
         this.nodeSizes = new HashMap<>();
         this.cellMap = new HashMap<>();
         this.reverseCellMap = new HashMap<>();
         this.indexes = new HashMap<>();
         this.columnNodes = new ArrayList<>();
         this.nodeOfTable = new DefaultValueMap<>(Node2.class);
         this.tableIndexes = new HashMap<>();
         this.tableMap = new HashMap<>();
         this.reverseTableMap = new HashMap<>();
         this.columnOrder = new ArrayList<>();
         this.otherTables = new HashMap<>();

         // Only nodes listed under the null parent that the graph contains and that look up a
         // GraphContext become tables; their children are sorted into maps but not checked for
         // tables of their own.
         for (Node2 n : graph.getChildren((Node2) null)) {
            if (graph.containsItem(n)) {
               final GraphContext ctx = n.lookup(GraphContext.class);

               if (ctx != null) {
                  this.rowOrder.add(ctx);
                  this.nodeOfTable.put2(ctx, n);
                  this.nodeTables.put(n, ctx);

                  for (Node2 child : graph.getChildren(n)) {
                     // A child the graph does not contain, or one with no children, is a cell
                     // candidate; any other child goes to otherTables.
                     if (!graph.containsItem(child) || graph.getChildren(child).size() == 0) {
                        this.childTables.put(child, ctx);
                     }

                     else {
                        this.otherTables.put(child, ctx);
                     }
                  }
               }
            }
         }

         // Finalized runs order tables by node center, by y when stacked and by x when stretched;
         // Collections.sort is stable, so ties keep graph order.
         if (configurator.isFinalized()) {
            if (!configurator.isStretched()) {
               Collections.sort(this.rowOrder, new Comparator<GraphContext>() {
                  @Override
                  public int compare(GraphContext a, GraphContext b) {
                     return Double.compare(Geometry.center(nodeOfTable.get(a).getPointView()).y, Geometry.center(nodeOfTable.get(b).getPointView()).y);
                  }
               });
            }

            else {
               Collections.sort(this.rowOrder, new Comparator<GraphContext>() {
                  @Override
                  public int compare(GraphContext a, GraphContext b) {
                     return Double.compare(Geometry.center(nodeOfTable.get(a).getPointView()).x, Geometry.center(nodeOfTable.get(b).getPointView()).x);
                  }
               });
            }
         }
      }

      public final Map<GraphContext, Integer> getTableIndexes() {
         return this.tableIndexes;
      }

      public final List<ColumnNode> getColumnNodes() {
         return this.columnNodes;
      }

      public final List<RowNode> getRowNodes() {
         return this.rowNodes;
      }

      public final Map<LabelNode, Insets> getNodeSizes() {
         return this.nodeSizes;
      }

      public final Map<GraphContext, GraphContext> getTableMap() {
         return this.tableMap;
      }

      public final Iterable<GraphContext> getColumnOrder() {
         return this.columnOrder;
      }

      public final Iterable<GraphContext> getRowOrder() {
         return this.rowOrder;
      }

      public final Node2 getNodeFor(GraphContext table) {
         return this.nodeOfTable.get(table);
      }

      public final GraphContext getNodeTable(Node2 n) {
         Holder<GraphContext> ctx = new Holder<>();
         return MapUtils.lookup(this.nodeTables, n, ctx) ? ctx.value : null;
      }

      public final GraphContext getNodeForCell(Node2 n) {
         Holder<GraphContext> ctx = new Holder<>();

         if (MapUtils.lookup(this.nodeTables, n, ctx)) {
            return ctx.value;
         }

         if (MapUtils.lookup(this.childTables, n, ctx)) {
            return ctx.value;
         }

         if (MapUtils.lookup(this.otherTables, n, ctx)) {
            return ctx.value;
         }

         return null;
      }

      public final GraphContext getTableForNode(GraphContext table) {
         return this.reverseTableMap.get(table);
      }

      public final LabelNode getMappedCell(LabelNode c) {
         return this.cellMap.get(c);
      }

      public final GraphContext getColumnFor(Node2 n) {
         Holder<GraphContext> ctx = new Holder<>();
         return MapUtils.lookup(this.childTables, n, ctx) ? ctx.value : null;
      }

      /**
       * Called once per table in rowOrder order, so columnOrder follows rowOrder.
       */
      public final void mapTableOf(GraphContext originalTable, GraphContext copiedTable) {
         this.columnOrder.add(copiedTable);
         this.tableMap.put(originalTable, copiedTable);
         this.reverseTableMap.put(copiedTable, originalTable);
      }

      /**
       * origin is the working-copy cell and target the original; the sizes are keyed by the copy
       * cell.
       */
      public final void mapCell(LabelNode origin, LabelNode target, @Nonnull Insets sizes) {
         this.cellMap.put(origin, target);
         this.reverseCellMap.put(target, origin);
         this.nodeSizes.put(origin, sizes);
      }

      public final boolean containsCell(Node2 n) {
         return this.otherTables.containsKey(n);
      }

      public final void setIndex(LabelNode c, int index) {
         this.indexes.put(c, index);
      }

      public final int getIndex(LabelNode c) {
         IntHolder ih = new IntHolder();
         if (MapUtils.lookupInt(this.indexes, c, ih)) {
            return ih.value;
         }

         return -1;
      }
   }
}
