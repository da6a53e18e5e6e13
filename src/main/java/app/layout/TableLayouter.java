package app.layout;

import app.binding.Binding;
import app.binding.Cell;
import app.binding.ComputedRegistries;
import app.binding.Container2;
import app.binding.ControlFlags;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.GraphHierarchy;
import app.binding.GraphLayoutData;
import app.binding.KeyValueAccess;
import app.binding.LabelBuilder;
import app.binding.Lifecycle;
import app.binding.Node2;
import app.binding.Registries;
import app.binding.Registry;
import app.binding.TableLayouts;
import app.binding.TreeUtil;
import app.binding.Style;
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
   private KeyValueAccess<Node2, Connector> cellLayouts;
   private KeyValueAccess<Node2, Connector> edgeLayouts;
   private KeyValueAccess<Object, Analysis> portLayouts;

   private LayoutState layoutState;
   private boolean prepared;
   private Analysis table;

   private double defaultSpacing;

   private boolean compact, stretched;

   private boolean finalized;

   /**
    * Initializes a new instance of the {@link TableLayouter} class.
    */
   public TableLayouter() {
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
         throw Errors.nullArgument("graph");
      }

      if (this.prepared) {
         throw new IllegalArgumentException("Instance already prepared. Call Cleanup first.");
      }

      if (!GraphHierarchy.forGraph(graph).hasNodes()) {
         return;
      }

      this.layoutState = new LayoutState(graph, this);
      if (!Stream2.hasItems(this.layoutState.getRowOrder())) {
         return;
      }

      for (GraphContext ctx : this.layoutState.getRowOrder()) {
         this.configureNode(ctx);
      }

      if (this.isStretched()) {
         this.sortAndBuildRows();
      }

      else {
         this.sortAndBuildColumns();

      }

      this.buildTables(graph);
      this.saveLayoutData(graph);

      this.prepared = true;
   }

   private void buildTables(Graph graph) {
      if (this.isStretched()) {
         // Stretched mode: one extra column after all table columns, and one grid row per row
         // node. Example: 5 column nodes and 4 row nodes give a 6 x 4 grid.
         Analysis tmp1 = new Analysis(1 + this.layoutState.getColumnNodes().size(), this.layoutState.getRowNodes().size());
         // The grid size is fixed from the counts built by the sort-and-build step, so every index
         // computed later must stay inside these bounds.
         tmp1.setExpandable(false);
         tmp1.setShrinkable(false);
         this.setTable(tmp1);
      }

      else {
         // Stacked mode: one grid column per column node, plus one extra row after all table rows.
         // Example: 3 column nodes and 7 row nodes give a 3 x 8 grid.
         Analysis tmp2 = new Analysis(this.layoutState.getColumnNodes().size(), 1 + this.layoutState.getRowNodes().size());
         tmp2.setExpandable(false);
         tmp2.setShrinkable(false);
         this.setTable(tmp2);
      }

      // Nodes that assignCells never puts in this map fall back to the default value of the map.
      this.cellLayouts = new DefaultValueMap<>(Connector.class);

      if (this.isStretched()) {
         this.layoutRows();
      }

      else {
         this.layoutColumns();
      }

      this.assignCells(graph);
   }

   private void assignCells(Graph graph) {
      // Index of the extra trailing column (stretched) or row (stacked). Nodes outside every table
      // go into this extra stripe.
      int last = this.isStretched() ? this.getTable().getColumnInfos().size() - 1 : this.getTable().getPorts().size() - 1;

      for (Node2 n : graph.getNodes()) {
         GraphContext cc = this.layoutState.getNodeTable(n);
         if (cc != null) {
            GraphContext ctx2 = this.layoutState.getTableMap().get(cc);

            // A table node spans all of its own stripes along the shared axis. In stretched mode
            // the span starts at the table's first grid column. Across the other axis it spans the
            // whole grid.
            int uci1 = this.isStretched() ? this.layoutState.getTableIndexes().get(ctx2) : 0;
            // Example: a table starting at grid column 4 with 3 columns spans columns 4 to 6.
            int uci2 = this.isStretched() ? uci1 + Stream2.size(ctx2.getColumnRoot().getChildren()) - 1 : this.layoutState.getColumnNodes().size() - 1;

            // In stacked mode the table's rows start at its recorded offset in the row list, which
            // already counts earlier tables and spacer rows.
            int uri1 = this.isStretched() ? 0 : this.layoutState.getTableIndexes().get(ctx2);
            int uri2 = this.isStretched() ? this.layoutState.getRowNodes().size() - 1 : uri1 + Stream2.size(ctx2.getRowRoot().getChildren()) - 1;

            this.cellLayouts.put(n, this.getTable().cellAt(uci1, uri1, uci2, uri2));
         }

         else {
            // Children of a table that have no children of their own are placed in the single cell
            // found from their center point.
            GraphContext ctx3 = this.layoutState.getColumnFor(n);
            if (ctx3 != null) {
               int col = this.findColumnIndex(n, ctx3);
               int row = this.findRowIndex(n, ctx3);

               if (col >= 0 && row >= 0) {
                  this.cellLayouts.put(n, this.getTable().cellAt(col, row));
               }

               else {
                  // Both finders return 0 when no stripe matches, so this branch is reached only
                  // if an index is negative.
                  throw new IllegalArgumentException("Found no row or column for node!! " + n);
               }
            }

            else if (!this.layoutState.containsCell(n)) {
               this.cellLayouts.put(n, this.isStretched() ? this.getTable().cellAt(last, 0) : this.getTable().cellAt(0, last));
            }
         }
      }
   }

   private void layoutColumns() {
      double col = 0;
      int ci = 0;
      int ri = 0;
      ColumnInfo lc = null;

      // The grid starts at the top-left corner of the first table in row order, so the tables keep
      // their place on the canvas.
      Node2 ts = this.layoutState.getNodeFor(Stream2.first(this.layoutState.getRowOrder()));
      PointView tb = ts.getBoundsView();
      col += tb.getX();

      for (ColumnNode cn : this.layoutState.getColumnNodes()) {
         lc = this.getTable().getColumnInfo(ci);

         // The minimum size is the position value accumulated in the node, not its size. Position
         // and size are tracked apart throughout.
         lc.setMinimumSize(cn.getPosition());
         lc.setLeftInset(cn.getInsets().left);

         lc.setRightInset(cn.getInsets().right);

         lc.setOriginalPosition(col);
         lc.setPosition(col);

         // Extent holds the table margin already added to the first stripe, so each original size
         // includes it.
         lc.setOriginalSize(cn.getSize() + cn.getExtent());
         lc.setSize(cn.getSize() + cn.getExtent());

         col += cn.getSize() + cn.getExtent();
         ci++;
      }

      // Only the last real column takes the largest right margin over all tables. The loop leaves
      // lc set to that column.
      if (lc != null) {
         // Folding with max means the widest right margin of any table wins. Example: margins 4,
         // 10 and 6 add 10.
         double sx = Stream2.fold(this.layoutState.getColumnOrder(), 0.0, new BiFunction<Double, GraphContext, Double>() {
            @Override
            public Double apply(Double v, GraphContext cc) {
               return Math.max(v, TableLayouts.getInsets(cc).right);
            }
         });

         lc.setRightInset(lc.getRightInset() + sx);
         lc.setMinimumSize(lc.getMinimumSize() + sx);
      }

      double row = tb.getY();
      Port lr;

      for (RowNode rn : this.layoutState.getRowNodes()) {
         lr = this.getTable().getPort(ri);

         lr.setMinimumSize(rn.getPosition());

         lr.setTopInset(rn.getInsets().top);
         lr.setBottomInset(rn.getInsets().bottom);

         lr.setOriginalPosition(row);
         lr.setPosition(row);

         lr.setOriginalSize(rn.getSize() + rn.getExtent());
         lr.setSize(rn.getSize() + rn.getExtent());

         row += rn.getSize() + rn.getExtent();
         ri++;
      }

      // the additional last row starts below all others
      lr = this.getTable().getPort(this.layoutState.getRowNodes().size());
      lr.setOriginalPosition(row);
      lr.setPosition(row);
   }

   private void layoutRows() {
      double row = 0;
      int ri = 0;
      int ci = 0;
      Port lr = null;

      // Same anchoring as in layoutColumns, with the roles of rows and columns swapped.
      Node2 ts = this.layoutState.getNodeFor(Stream2.first(this.layoutState.getRowOrder()));
      PointView tb = ts.getBoundsView();
      row += tb.getY();

      for (RowNode rn : this.layoutState.getRowNodes()) {
         lr = this.getTable().getPort(ri);

         lr.setMinimumSize(rn.getPosition());

         lr.setTopInset(rn.getInsets().top);
         lr.setBottomInset(rn.getInsets().bottom);

         lr.setOriginalPosition(row);
         lr.setPosition(row);

         lr.setOriginalSize(rn.getSize() + rn.getExtent());
         lr.setSize(rn.getSize() + rn.getExtent());

         row += rn.getSize() + rn.getExtent();
         ri++;
      }

      // The largest bottom margin of any table is added only to the last real row.
      if (lr != null) {
         double rwx = Stream2.fold(this.layoutState.getColumnOrder(), 0.0, new BiFunction<Double, GraphContext, Double>() {
            @Override
            public Double apply(Double v, GraphContext cc) {
               return Math.max(v, TableLayouts.getInsets(cc).bottom);
            }
         });

         lr.setBottomInset(lr.getBottomInset() + rwx);
         lr.setMinimumSize(lr.getMinimumSize() + rwx);
      }

      double col = tb.getX();
      ColumnInfo lc;

      for (ColumnNode cn : this.layoutState.getColumnNodes()) {
         lc = this.getTable().getColumnInfo(ci);
         lc.setMinimumSize(cn.getPosition());

         lc.setLeftInset(cn.getInsets().left);
         lc.setRightInset(cn.getInsets().right);

         lc.setOriginalPosition(col);
         lc.setPosition(col);

         lc.setOriginalSize(cn.getSize() + cn.getExtent());
         lc.setSize(cn.getSize() + cn.getExtent());

         col += cn.getSize() + cn.getExtent();
         ci++;
      }

      // the additional last column starts right of all others
      lc = this.getTable().getColumnInfo(this.layoutState.getColumnNodes().size());
      lc.setOriginalPosition(col);
      lc.setPosition(col);
   }

   private void saveLayoutData(Graph graph) {
      // Any registry entries already under these keys are saved before being replaced.
      // restoreLayoutData puts them back during cleanup.
      final Registry w = graph.getRegistry();

      // This must be read before remove, or the previous entry would be lost.
      this.portLayouts = w.getRegistry(Object.class, Analysis.class, Analysis.KEY);
      if (this.portLayouts != null) {
         w.remove(Analysis.KEY);
      }

      Registries.createConstantRegistry(Object.class, Analysis.class, w, Analysis.KEY, this.getTable());

      // A null result means nothing was saved, so restore will only remove the key.
      this.edgeLayouts = ComputedRegistries.createMapper(w, Analysis.LAYOUT_KEY);
      if (this.edgeLayouts != null) {
         w.remove(Analysis.LAYOUT_KEY);
      }

      w.register(Node2.class, Connector.class, Analysis.LAYOUT_KEY, this.cellLayouts);
   }

   private void configureNode(GraphContext ctx) {
      // Each original table gets a fresh copy that holds only leaf stripes. mapTableOf records it
      // in both directions and in column order.
      GraphLayoutData ld = new GraphLayoutData();

      // Starting with zero insets means only nested parents add margins, passed down the
      // recursion.
      this.layoutRowNodes(ctx.getRowRoot(), ld, new Insets(0.0));
      this.layoutColumnNodes(ctx.getColumnRoot(), ld, new Insets(0.0));

      ld.setMargin(ctx.getOuterInsets());
      this.layoutState.mapTableOf(ctx, ld);
   }

   /**
    * Container2 cells lie along the horizontal axis, so their leading and trailing insets are left
    * and right. Other cells use top and bottom.
    */
   private static double getLeadingInset(Cell c) {
      return c instanceof Container2 ? c.getInsets().left : c.getInsets().top;
   }

   private static double getTrailingInset(Cell c) {
      return c instanceof Container2 ? c.getInsets().right : c.getInsets().bottom;
   }

   private static double getCrossLeadingInset(Cell c) {
      return c instanceof Container2 ? c.getInsets().top : c.getInsets().left;
   }

   private static double getCrossTrailingInset(Cell c) {
      return c instanceof Container2 ? c.getInsets().bottom : c.getInsets().right;
   }

   /**
    * Cross-axis insets always get the inherited inset added. Along the main axis the inherited
    * inset is added only to the first or last child, so a parent's edge is counted once.
    */
   private static @Nonnull Insets computeMargins(Cell c, @Nonnull Insets ins, boolean isFirst, boolean isLast) {
      // Example: a column with left 2 and right 3, as the first of several children under a parent
      // whose inherited left is 5, gets margins (top+ins.top, 7, bottom+ins.bottom, 3).
      double lead = getLeadingInset(c);
      double trail = getTrailingInset(c);
      double crossLead = getCrossLeadingInset(c);
      double crossTrail = getCrossTrailingInset(c);

      if (c instanceof Container2) {
         double top = crossLead + ins.top;
         double bottom = crossTrail + ins.bottom;

         if (isFirst) {
            lead += ins.left;
         }

         if (isLast) {
            trail += ins.right;
         }

         return Insets.of(top, lead, bottom, trail);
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

         return Insets.of(lead, left, trail, right);
      }
   }

   /**
    * Adds the parent's leading inset only to the first child and its trailing inset only to the
    * last child. Example: ms 40 on a lone column with ins.left 5 and ins.right 5 gives 50.
    */
   private static double computeSpacing(Cell c, double ms, @Nonnull Insets ins, boolean isFirst, boolean isLast) {
      double val = ms;

      if (c instanceof Container2) {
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
    * Flattens nested column groups into leaf columns of the copy, carrying the parent insets down.
    */
   private void layoutColumnNodes(Container2 parent, GraphContext ctx, @Nonnull Insets ins) {
      int col = 0;
      Iterable<Cell> children = TreeUtil.getChildren(parent);
      int lastCol = Stream2.size(children) - 1;

      // A parent with no children still gets one placeholder column, so every table has at least
      // one stripe.
      if (lastCol < 0) {
         Container2 pc = TableLayouts.createColumn(ctx, -1.0, -1.0, (Insets) null, (Style) null, null, -1);
         this.layoutState.mapCell(pc, parent.getContext().getColumnRoot(), ins);
      }

      for (Cell child : children) {
         // Children that are not columns are skipped but still count toward lastCol, so that
         // column may never be marked as last.
         if (!(child instanceof Container2)) {
            continue;
         }

         Container2 port = (Container2) child;
         Insets cm = computeMargins(port, ins, col == 0, col == lastCol);
         if (Stream2.hasItems(TreeUtil.getChildren(port))) {
            this.layoutColumnNodes(port, ctx, cm);
         }

         else {
            double lead = getLeadingInset(port);
            double trail = getTrailingInset(port);
            double pr = TreeUtil.getTotalPortSize(port);
            double exph = lead + trail;

            // In compact mode the size is the largest extent instead of the full port size. It is
            // never smaller than the column's own leading plus trailing inset.
            double size = computeSpacing(port, Math.max(exph, this.isCompact() ? TreeUtil.getMaxExtent(port) : pr), ins, col == 0, col == lastCol);
            double position = computeSpacing(port, pr, ins, col == 0, col == lastCol);

            Container2 pc = TableLayouts.createColumn(ctx, -1.0, -1.0, (Insets) null, (Style) null, null, -1);

            ctx.setCellPosition(pc, position);
            ctx.setCellSize(pc, size);
            ctx.setCellInsets(pc, cm);

            // Stored as per-cell margins; computeColumnWidths later subtracts their horizontal sum
            // from the grid width.
            double ex = ins.top;
            double ey = col == 0 ? ins.left : 0.0;

            double ex2 = ins.bottom;
            double ey2 = col == lastCol ? ins.right : 0.0;

            Insets ex_ey = Insets.of(ex, ey, ex2, ey2);

            this.layoutState.mapCell(pc, port, ex_ey);
         }
         col++;
      }
   }

   /**
    * Mirrors layoutColumnNodes for rows, with top and bottom as the main axis.
    */
   private void layoutRowNodes(LabelBuilder parent, GraphContext ctx, @Nonnull Insets ins) {
      int row = 0;
      Iterable<Cell> children = TreeUtil.getChildren(parent);
      int lastRow = Stream2.size(children) - 1;

      if (lastRow < 0) {
         LabelBuilder pc = TableLayouts.createRow(ctx, -1.0, -1.0, (Insets) null, (Style) null, null, -1);
         this.layoutState.mapCell(pc, parent.getContext().getRowRoot(), ins);
      }

      for (Cell child : children) {
         if (!(child instanceof LabelBuilder)) {
            continue;
         }

         LabelBuilder node = (LabelBuilder) child;
         Insets cm = computeMargins(node, ins, row == 0, row == lastRow);
         if (Stream2.hasItems(TreeUtil.getChildren(node))) {
            this.layoutRowNodes(node, ctx, cm);
         }

         else {
            double lead = getLeadingInset(node);
            double trail = getTrailingInset(node);
            double pr = TreeUtil.getTotalNodeSize(node);
            double exph = lead + trail;

            // The compact and full choice matches the column case. The row's own top plus bottom
            // inset is the lower bound.
            double size = computeSpacing(node, Math.max(exph, this.isCompact() ? TreeUtil.getMaxExtent(node) : pr), ins, row == 0, row == lastRow);

            double position = computeSpacing(node, pr, ins, row == 0, row == lastRow);

            LabelBuilder pc = TableLayouts.createRow(ctx, -1.0, -1.0, (Insets) null, (Style) null, null, -1);

            ctx.setCellPosition(pc, position);
            ctx.setCellSize(pc, size);
            ctx.setCellInsets(pc, cm);

            double ex = row == 0 ? ins.top : 0.0;
            double ey = ins.left;
            double ex2 = row == lastRow ? ins.bottom : 0.0;
            double ey2 = ins.right;

            Insets ex_ey = Insets.of(ex, ey, ex2, ey2);
            this.layoutState.mapCell(pc, node, ex_ey);
         }
         row++;
      }
   }

   private int findRowIndex(Node2 node, GraphContext oCtx) {
      Node2 ts = this.layoutState.getNodeFor(oCtx);
      PointView tb = ts.getBoundsView();

      // The node center is taken relative to the table's top-left corner, so the bands start at 0.
      Point p = Point.of(Geometry.center(node.getBoundsView()), Geometry.topLeft(tb));

      double h = 0;
      int rc = 0;
      GraphContext tc = this.layoutState.getTableMap().get(oCtx);

      Insets ins = TableLayouts.getInsets(tc);
      int lr = Stream2.size(tc.getRowRoot().getChildren()) - 1;

      for (LabelBuilder row : tc.getRowRoot().getChildren()) {
         double exh = TreeUtil.getTotalNodeSize(row);

         if (rc == 0) {
            exh += ins.top;
         }

         if (rc == lr) {
            exh += ins.bottom;
         }

         double h2 = h + exh;
         // The bands are half open, (h, h2]. A center exactly on the table's top edge matches no
         // band.
         if (p.y > h && p.y <= h2) {
            if (this.isStretched()) {
               return rc;
            }

            // In stacked mode rows are global, so the offset of this table is added. In stretched
            // mode all tables share the rows from 0.
            int _lr = this.layoutState.getTableIndexes().get(tc) + rc;
            return _lr;
         }

         h = h2;
         rc++;
      }

      // A center outside all bands falls back to row 0.
      return 0;
   }

   private int findColumnIndex(Node2 node, GraphContext oCtx) {
      Node2 ts = this.layoutState.getNodeFor(oCtx);
      PointView tb = ts.getBoundsView();

      Point p = Point.of(Geometry.center(node.getBoundsView()), Geometry.topLeft(tb));

      double w = 0;
      int coli = 0;
      GraphContext tc = this.layoutState.getTableMap().get(oCtx);

      Insets ins = TableLayouts.getInsets(tc);
      int lc = Stream2.size(tc.getColumnRoot().getChildren()) - 1;

      for (Container2 col : tc.getColumnRoot().getChildren()) {
         double raw = TreeUtil.getTotalPortSize(col);
         if (coli == 0) {
            raw += ins.left;
         }

         if (coli == lc) {
            raw += ins.right;
         }

         double w2 = w + raw;
         if (p.x > w && p.x <= w2) {
            // In stacked mode all tables share the columns from 0. In stretched mode the table's
            // column offset is added.
            if (!this.isStretched()) {
               return coli;
            }

            int _lc = this.layoutState.getTableIndexes().get(tc) + coli;
            return _lc;
         }

         w = w2;
         coli++;
      }

      return 0;
   }

   /**
    * Tables with more columns are handled first, so the widest table creates the shared column
    * nodes and narrower tables only widen them.
    */
   private void sortAndBuildColumns() {
      List<GraphContext> tables = Stream2.copyOf(this.layoutState.getColumnOrder());

      Collections.sort(tables, new Comparator<GraphContext>() {
         @Override
         public int compare(GraphContext a, GraphContext b) {
            return Integer.compare(Stream2.size(b.getColumnRoot().getChildren()), Stream2.size(a.getColumnRoot().getChildren()));
         }
      });

      for (GraphContext ctx : tables) {
         Insets margins = TableLayouts.getInsets(ctx);
         int col = 0;

         Iterable<Container2> ch = ctx.getColumnRoot().getChildren();

         int lx = Stream2.size(ch);
         Container2 el = (Container2) Stream2.lastOf(ch);

         for (Container2 port : ch) {
            boolean isLast = port == el;
            // The index is stored on the copied leaf, so getColumnNode resolves through the same
            // mapping.
            this.layoutState.setIndex(this.layoutState.getMappedCell(port), col);
            double pos = port.getPosition();

            // A column node that already exists is widened to the larger of the two positions and
            // insets. A missing one is created.
            if (col < this.layoutState.getColumnNodes().size()) {
               ColumnNode colNode = Stream2.elementAt(this.layoutState.getColumnNodes(), col);

               // a table with fewer columns lets its last column span the remaining ones
               if (!this.isCompact() && isLast && lx < this.layoutState.getColumnNodes().size() && pos > colNode.getPosition()) {
                  // Example: pos 100, with later shared columns at 30 and 20, gives 50 for this
                  // column, never below 0.
                  double sgp = 0;

                  for (int tg = col + 1; tg < this.layoutState.getColumnNodes().size(); tg++) {
                     sgp += this.layoutState.getColumnNodes().get(tg).getPosition();
                  }

                  pos = Math.max(0.0, pos - sgp);
               }

               double left;
               if (col == 0) {
                  // Only the first column takes the table's left margin, and it is recorded as
                  // extent so layoutColumns counts it in the size.
                  colNode.setPosition(Math.max(colNode.getPosition(), pos + margins.left));
                  left = Math.max(colNode.getInsets().left, port.getInsets().left + margins.left);
                  colNode.setExtent(margins.left);
               }

               else {
                  colNode.setPosition(Math.max(colNode.getPosition(), pos));
                  left = Math.max(colNode.getInsets().left, port.getInsets().left);
               }

               colNode.setInsets(Insets.of(colNode.getInsets().top, left, colNode.getInsets().bottom, Math.max(colNode.getInsets().right, port.getInsets().right)));
            }

            else {
               ColumnNode colNode = new ColumnNode();
               colNode.setPosition(pos);
               colNode.setInsets(port.getInsets());
               colNode.setSize(TreeUtil.getTotalPortSize(port));

               if (col == 0) {
                  colNode.setPosition(colNode.getPosition() + margins.left);
                  colNode.setInsets(colNode.getInsets().plus(Insets.of(0.0, margins.left, 0.0, 0.0)));
                  colNode.setExtent(margins.left);
               }

               this.layoutState.getColumnNodes().add(colNode);
            }
            col++;
         }
      }

      PointView lastTable = null;
      // Rows are not shared: each table appends its own rows in column order, with spacers between
      // tables.
      for (GraphContext ctx : this.layoutState.getColumnOrder()) {
         PointView tb = this.layoutState.getNodeFor(this.layoutState.getTableForNode(ctx)).getBoundsView();
         if (lastTable != null) {
            // The spacer keeps the current vertical gap between tables, but never less than the
            // default spacing.
            double hs = tb.getY() - (lastTable.getY() + lastTable.getHeight());
            RowNode spacerNode = new RowNode();
            spacerNode.setPosition(this.defaultSpacing);
            spacerNode.setSize(Math.max(hs, this.defaultSpacing));
            this.layoutState.getRowNodes().add(spacerNode);
         }

         lastTable = tb;
         // This offset is the row index where this table begins. It is read back by assignCells,
         // findRowIndex and computeRowHeights.
         this.layoutState.getTableIndexes().put(ctx, this.layoutState.getRowNodes().size());

         Insets ins = TableLayouts.getInsets(ctx);
         int rn = 0;
         RowNode lastRowNode = null;

         for (LabelBuilder node : ctx.getRowRoot().getChildren()) {
            this.layoutState.setIndex(this.layoutState.getMappedCell(node), this.layoutState.getRowNodes().size());
            RowNode rowNode = new RowNode();
            rowNode.setPosition(node.getPosition());
            rowNode.setInsets(node.getInsets());
            rowNode.setSize(TreeUtil.getTotalNodeSize(node));

            this.layoutState.getRowNodes().add(rowNode);

            // The table's top margin widens only its first row, and the bottom margin only its
            // last row.
            if (rn == 0) {
               rowNode.setInsets(rowNode.getInsets().plus(Insets.of(ins.top, 0.0, 0.0, 0.0)));
               rowNode.setPosition(rowNode.getPosition() + ins.top);
               rowNode.setSize(rowNode.getSize() + ins.top);
            }

            rn++;
            lastRowNode = rowNode;
         }

         if (lastRowNode != null) {
            lastRowNode.setInsets(lastRowNode.getInsets().plus(Insets.of(0.0, 0.0, ins.bottom, 0.0)));
            lastRowNode.setPosition(lastRowNode.getPosition() + ins.bottom);
            lastRowNode.setSize(lastRowNode.getSize() + ins.bottom);
         }

      }
   }

   /**
    * Mirrors sortAndBuildColumns with the axes swapped: rows are shared across tables and columns
    * are appended per table.
    */
   private void sortAndBuildRows() {
      List<GraphContext> tables = Stream2.copyOf(this.layoutState.getColumnOrder());

      Collections.sort(tables, new Comparator<GraphContext>() {
         @Override
         public int compare(GraphContext a, GraphContext b) {
            return Integer.compare(Stream2.size(b.getRowRoot().getChildren()), Stream2.size(a.getRowRoot().getChildren()));
         }
      });

      for (GraphContext ctx : tables) {
         Insets margins = TableLayouts.getInsets(ctx);
         int rown = 0;

         Iterable<LabelBuilder> ch = ctx.getRowRoot().getChildren();

         int lx = Stream2.size(ch);
         LabelBuilder el = (LabelBuilder) Stream2.lastOf(ch);

         for (LabelBuilder row : ch) {
            boolean isLast = row == el;
            this.layoutState.setIndex(this.layoutState.getMappedCell(row), rown);
            double pos = row.getPosition();

            if (rown < this.layoutState.getRowNodes().size()) {
               RowNode rowNode = Stream2.elementAt(this.layoutState.getRowNodes(), rown);

               // a table with fewer rows lets its last row span the remaining ones
               if (!this.isCompact() && isLast && lx < this.layoutState.getRowNodes().size() && pos > rowNode.getPosition()) {
                  double sgp = 0;

                  for (int tg = rown + 1; tg < this.layoutState.getRowNodes().size(); tg++) {
                     sgp += this.layoutState.getRowNodes().get(tg).getPosition();
                  }

                  pos = Math.max(0.0, pos - sgp);
               }

               double top;
               if (rown == 0) {
                  rowNode.setPosition(Math.max(rowNode.getPosition(), pos + margins.top));
                  top = Math.max(rowNode.getInsets().top, row.getInsets().top + margins.top);
                  rowNode.setExtent(margins.top);
               }

               else {
                  rowNode.setPosition(Math.max(rowNode.getPosition(), pos));
                  top = Math.max(rowNode.getInsets().top, row.getInsets().top);
               }

               rowNode.setInsets(Insets.of(top, rowNode.getInsets().left, Math.max(rowNode.getInsets().bottom, row.getInsets().bottom), rowNode.getInsets().right));
            }

            else {
               RowNode rowNode = new RowNode();
               rowNode.setPosition(row.getPosition());
               rowNode.setInsets(row.getInsets());
               rowNode.setSize(TreeUtil.getTotalNodeSize(row));

               if (rown == 0) {
                  rowNode.setPosition(rowNode.getPosition() + margins.top);
                  rowNode.setInsets(rowNode.getInsets().plus(Insets.of(margins.top, 0.0, 0.0, 0.0)));
                  rowNode.setExtent(margins.top);
               }

               this.layoutState.getRowNodes().add(rowNode);
            }
            rown++;
         }
      }

      PointView lastTable = null;
      // The gap is measured horizontally between neighbouring tables and is at least the default
      // spacing.
      for (GraphContext ctx : this.layoutState.getColumnOrder()) {
         PointView tb = this.layoutState.getNodeFor(this.layoutState.getTableForNode(ctx)).getBoundsView();
         if (lastTable != null) {
            double hs = tb.getX() - (lastTable.getX() + lastTable.getWidth());
            ColumnNode spacerNode = new ColumnNode();
            spacerNode.setPosition(this.defaultSpacing);
            spacerNode.setSize(Math.max(hs, this.defaultSpacing));
            this.layoutState.getColumnNodes().add(spacerNode);
         }

         lastTable = tb;
         this.layoutState.getTableIndexes().put(ctx, this.layoutState.getColumnNodes().size());

         Insets ins = TableLayouts.getInsets(ctx);
         int cn = 0;
         ColumnNode lastColNode = null;

         for (Container2 col : ctx.getColumnRoot().getChildren()) {
            this.layoutState.setIndex(this.layoutState.getMappedCell(col), this.layoutState.getColumnNodes().size());
            ColumnNode colNode = new ColumnNode();
            colNode.setPosition(col.getPosition());
            colNode.setInsets(col.getInsets());
            colNode.setSize(TreeUtil.getTotalPortSize(col));

            this.layoutState.getColumnNodes().add(colNode);

            if (cn == 0) {
               colNode.setInsets(colNode.getInsets().plus(Insets.of(0.0, ins.left, 0.0, 0.0)));
               colNode.setPosition(colNode.getPosition() + ins.left);
               colNode.setSize(colNode.getSize() + ins.left);
            }

            cn++;
            lastColNode = colNode;
         }

         if (lastColNode != null) {
            lastColNode.setInsets(lastColNode.getInsets().plus(Insets.of(0.0, 0.0, 0.0, ins.right)));
            lastColNode.setPosition(lastColNode.getPosition() + ins.right);
            lastColNode.setSize(lastColNode.getSize() + ins.right);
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
         throw Errors.nullArgument("graph");
      }

      // Without a prepared layout nothing is applied, but cleanup still runs.
      if (this.isPrepared()) {
         Lifecycle t = ControlFlags.begin(graph, "Undo Automatic Table Layout", "Undo Automatic Table Layout");

         // Applies the grid sizes to each original table, then ends the edit it opened.
         for (GraphContext ctx : this.layoutState.getRowOrder()) {
            this.applyLayout(ctx);
         }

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
         throw Errors.nullArgument("graph");
      }

      // Restore must run before prepared is cleared, since it checks that flag.
      this.restoreLayoutData(graph);

      this.setTable(null);
      this.cellLayouts = null;
      this.layoutState = null;

      this.prepared = false;
   }

   private void restoreLayoutData(Graph graph) {
      if (this.isPrepared()) {
         Registry w = graph.getRegistry();

         w.remove(Analysis.KEY);
         if (this.portLayouts != null) {
            w.register(Object.class, Analysis.class, Analysis.KEY, this.portLayouts);
            this.portLayouts = null;
         }

         w.remove(Analysis.LAYOUT_KEY);
         if (this.edgeLayouts != null) {
            w.register(Node2.class, Connector.class, Analysis.LAYOUT_KEY, this.edgeLayouts);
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
         throw Errors.nullArgument("originalTable");
      }

      if (this.isPrepared()) {
         // Heights are computed on the copy, whose leaf rows line up with the grid.
         GraphContext inner = this.layoutState.getTableMap().get(originalTable);
         Insets fullMargins = TableLayouts.getInsets(inner);

         double[] result = new double[Stream2.size(inner.getRowRoot().getChildren())];
         this.computeRowHeights(inner, fullMargins, result, bounds);
         return result;
      }

      // Without a prepared layout this returns the current leaf sizes.
      return Stream2.toDoubleArray(Stream2.map(TreeUtil.getLeafNodes(originalTable.getRowRoot()), new Function<LabelBuilder, Double>() {
         @Override
         public Double apply(LabelBuilder c) {
            return c.getSize();
         }
      }));
   }

   public @Nonnull double[] getColumnWidths(@Nonnull GraphContext originalTable, @Nonnull Bounds bounds) {
      if (originalTable == null) {
         throw Errors.nullArgument("originalTable");
      }

      if (this.isPrepared()) {
         GraphContext inner = this.layoutState.getTableMap().get(originalTable);
         Insets fullMargins = TableLayouts.getInsets(inner);

         double[] result = new double[Stream2.size(inner.getColumnRoot().getChildren())];
         this.computeColumnWidths(inner, fullMargins, result, bounds);
         return result;
      }

      return Stream2.toDoubleArray(Stream2.map(TreeUtil.getLeafPorts(originalTable.getColumnRoot()), new Function<Container2, Double>() {
         @Override
         public Double apply(Container2 c) {
            return c.getSize();
         }
      }));
   }

   /**
    * Applies the computed row heights onto the rows of {@code ctx}.
    */
   private void applyRowHeights(GraphContext ctx) {
      // Positions are written onto the leaves in order, so the array length must match the leaf
      // count.
      double[] result = this.getRowHeights(ctx, Geometry.toRect(this.layoutState.getNodeFor(ctx).getBoundsView()));

      int i = 0;
      for (LabelBuilder leaf : TreeUtil.getLeafNodes(ctx.getRowRoot())) {
         ctx.setCellPosition(leaf, result[i]);
         i++;
      }

      // Parent rows are then set to the sum of their children so the tree stays consistent.
      for (LabelBuilder root : ctx.getRowRoot().getChildren()) {
         sumRowHeights(root, ctx);
      }
   }

   /**
    * Computes the row heights of {@code ctx} from the shared table grid.
    */
   private void computeRowHeights(GraphContext ctx, @Nonnull Insets fullMargins, double[] result, @Nonnull Bounds bounds) {
      double hc = 0;
      int rn = 0;
      int lr = Stream2.size(ctx.getRowRoot().getChildren()) - 1;

      if (this.isStretched()) {
         for (LabelBuilder rt : ctx.getRowRoot().getChildren()) {
            Port rwp = this.getTable().getPort(rn);
            Insets prop = this.layoutState.getNodeSizes().get(rt);
            // In stretched mode the last row takes what is left of the table bounds, not the grid
            // size, so the total equals the table height.
            double height = rn != lr ? rwp.getSize() : bounds.getHeight() - hc;
            hc += rwp.getSize();
            // Subtracts the per-cell margins recorded by mapCell, and the table margins on the
            // first and last rows. The result can be negative.
            height -= prop.getVertical();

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

      for (LabelBuilder rt : ctx.getRowRoot().getChildren()) {
         // In stacked mode this table's rows begin at its recorded offset in the grid.
         Port rwp = this.getTable().getPort(rn + this.layoutState.getTableIndexes().get(ctx));
         Insets prop = this.layoutState.getNodeSizes().get(rt);
         double height = rwp.getSize() - prop.getVertical();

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

   private void applyColumnWidths(GraphContext ctx) {
      double[] result = this.getColumnWidths(ctx, Geometry.toRect(this.layoutState.getNodeFor(ctx).getBoundsView()));

      int i = 0;
      for (Container2 leaf : TreeUtil.getLeafPorts(ctx.getColumnRoot())) {
         ctx.setCellPosition(leaf, result[i]);
         i++;
      }

      for (Container2 root : ctx.getColumnRoot().getChildren()) {
         sumColumnWidths(root, ctx);
      }
   }

   private void computeColumnWidths(GraphContext ctx, @Nonnull Insets fullMargins, double[] result, @Nonnull Bounds bounds) {
      int colx = 0;
      double wc = 0;
      int lc = Stream2.size(ctx.getColumnRoot().getChildren()) - 1;

      if (this.isStretched()) {
         for (Container2 rt : ctx.getColumnRoot().getChildren()) {
            ColumnInfo rwp = this.getTable().getColumnInfo(colx + this.layoutState.getTableIndexes().get(ctx));
            Insets prop = this.layoutState.getNodeSizes().get(rt);
            double width = rwp.getSize() - prop.getHorizontal();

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

      for (Container2 rt : ctx.getColumnRoot().getChildren()) {
         ColumnInfo rwp = this.getTable().getColumnInfo(colx);
         Insets prop = this.layoutState.getNodeSizes().get(rt);
         // In stacked mode the last column takes the rest of the table width, since the columns
         // are shared.
         double width = colx != lc ? rwp.getSize() : bounds.getWidth() - wc;
         wc += rwp.getSize();
         width -= prop.getHorizontal();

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
   private static double sumRowHeights(LabelBuilder ctx, GraphContext tctx) {
      // Parents get the sum of their children. Leaves return their total size and are not changed
      // here.
      if (CollectionUtils.from(ctx.getChildren()).hasItems()) {
         double h = 0;
         for (LabelBuilder t : ctx.getChildren()) {
            h += sumRowHeights(t, tctx);
         }

         tctx.setCellPosition(ctx, h);
         return h;
      }

      return TreeUtil.getTotalNodeSize(ctx);
   }

   /**
    * Sets the size of each parent column to the sum of its child columns.
    */
   private static double sumColumnWidths(Container2 ctx, GraphContext tctx) {
      if (CollectionUtils.from(ctx.getChildren()).hasItems()) {
         double h = 0;
         for (Container2 t : ctx.getChildren()) {
            h += sumColumnWidths(t, tctx);
         }

         tctx.setCellPosition(ctx, h);
         return h;
      }

      return TreeUtil.getTotalPortSize(ctx);
   }

   /**
    * Gets whether {@link Node2 node} carries a table.
    *
    * @param node The argument.
    */
   public final boolean isInTable(@Nonnull Node2 node) {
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
    * Gets the column of the table grid for {@link Container2 node}, or {@code null} if there is none.
    *
    * @param node The argument.
    */
   public final @Nullable ColumnInfo getColumnNode(@Nonnull Container2 node) {
      if (!this.isPrepared()) {
         throw new IllegalStateException("Method may only be called when the configurator has been prepared but not restored.");
      }

      // Returns null for cells that were never indexed (-1) or whose index lies outside the grid.
      int i = this.layoutState.getIndex(node);
      if (i < 0 || i > this.getTable().getColumnInfos().size() - 1) {
         return null;
      }

      return this.getTable().getColumnInfo(i);
   }

   /**
    * Gets the row of the table grid for {@link LabelBuilder node}, or {@code null} if there is none.
    *
    * @param node The argument.
    */
   public final @Nullable Port getRowNode(@Nonnull LabelBuilder node) {
      if (!this.isPrepared()) {
         throw new IllegalStateException("Method may only be called when the configurator has been prepared but not restored.");
      }

      int i = this.layoutState.getIndex(node);
      if (i < 0 || i > this.getTable().getPorts().size() - 1) {
         return null;
      }

      return this.getTable().getPort(i);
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
    * A leaf column of the shared grid with no parent, children or context. Extent holds the margin
    * already included in its size.
    */
   private static class ColumnNode implements Container2 {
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
      public final Object getUserData() {
         return userData;
      }

      @Override
      public final void setUserData(Object value) {
         userData = value;
      }

      @Override
      public final ListEnumerable<Binding> getItems() {
         return ListEnumerable.EMPTY3;
      }

      @Override
      public final @Nonnull Insets getInsets() {
         return this.insets;
      }

      public final void setInsets(@Nonnull Insets value) {
         this.insets = value;
      }

      @Override
      public final PointView getBounds() {
         return Bounds.EMPTY;
      }

      @Override
      public final Style getStyle() {
         return VoidStripeStyle.INSTANCE;
      }

      @Override
      public final double getSize() {
         return this.size;
      }

      public final void setSize(double value) {
         this.size = value;
      }

      @Override
      public final double getPosition() {
         return this.position;
      }

      public final void setPosition(double value) {
         this.position = value;
      }

      @Override
      public final GraphContext getContext() {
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
    * A leaf row of the shared grid with no parent, children or context. Extent holds the margin
    * already included in its size.
    */
   private static class RowNode implements LabelBuilder {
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
      public final Object getUserData() {
         return userData;
      }

      @Override
      public final void setUserData(Object value) {
         userData = value;
      }

      @Override
      public final ListEnumerable<Binding> getItems() {
         return ListEnumerable.EMPTY3;
      }

      @Override
      public final @Nonnull Insets getInsets() {
         return this.insets;
      }

      public final void setInsets(@Nonnull Insets value) {
         this.insets = value;
      }

      @Override
      public final PointView getBounds() {
         return Bounds.EMPTY;
      }

      @Override
      public final Style getStyle() {
         return VoidStripeStyle.INSTANCE;
      }

      @Override
      public final double getSize() {
         return this.size;
      }

      public final void setSize(double value) {
         this.size = value;
      }

      @Override
      public final double getPosition() {
         return this.position;
      }

      public final void setPosition(double value) {
         this.position = value;
      }

      @Override
      public final GraphContext getContext() {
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
    * Holds all per-run mappings between original tables, their copies, grid stripes and graph
    * nodes. A new instance is made for each layout run.
    */
   private static class LayoutState {
      private final Map<GraphContext, Integer> tableIndexes;
      private final List<ColumnNode> columnNodes;
      private final List<RowNode> rowNodes;
      private final Map<Node2, GraphContext> childTables;
      private final Map<Node2, GraphContext> nodeTables;
      private final ArrayList<GraphContext> rowOrder;
      private final Map<Cell, Insets> nodeSizes;
      private final Map<Cell, Cell> cellMap;
      private final Map<Cell, Cell> reverseCellMap;
      private final Map<Cell, Integer> indexes;
      private final KeyValueAccess<GraphContext, Node2> nodeOfTable;
      private final Map<GraphContext, GraphContext> tableMap;
      private final Map<GraphContext, GraphContext> reverseTableMap;
      private final List<GraphContext> columnOrder;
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

         // Only visible top-level nodes that carry a table take part. Their direct children are
         // split into leaf or hidden children, which get single cells, and children that have
         // children of their own.
         for (Node2 n : graph.childrenOf((Node2) null)) {
            if (graph.isVisible(n)) {
               final GraphContext ctx = n.lookup(GraphContext.class);

               if (ctx != null) {
                  this.rowOrder.add(ctx);
                  this.nodeOfTable.put(ctx, n);
                  this.nodeTables.put(n, ctx);

                  for (Node2 tmp1 : GraphHierarchy.forGraph(graph).childrenOf(n)) {
                     if (!graph.isVisible(tmp1) || graph.childrenOf(tmp1).size() == 0) {
                        this.childTables.put(tmp1, ctx);
                     }

                     else {
                        this.otherTables.put(tmp1, ctx);
                     }
                  }
               }
            }
         }

         // When finalized, tables are ordered by center position along the stacking axis: y when
         // stacked, x when stretched.
         if (configurator.isFinalized()) {
            if (!configurator.isStretched()) {
               Collections.sort(this.rowOrder, new Comparator<GraphContext>() {
                  @Override
                  public int compare(GraphContext a, GraphContext b) {
                     return Double.compare(Geometry.center(nodeOfTable.get(a).getBoundsView()).y, Geometry.center(nodeOfTable.get(b).getBoundsView()).y);
                  }
               });
            }

            else {
               Collections.sort(this.rowOrder, new Comparator<GraphContext>() {
                  @Override
                  public int compare(GraphContext a, GraphContext b) {
                     return Double.compare(Geometry.center(nodeOfTable.get(a).getBoundsView()).x, Geometry.center(nodeOfTable.get(b).getBoundsView()).x);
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

      public final Map<Cell, Insets> getNodeSizes() {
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

      public final Cell getMappedCell(Cell c) {
         return this.cellMap.get(c);
      }

      public final GraphContext getColumnFor(Node2 n) {
         Holder<GraphContext> ctx = new Holder<>();
         return MapUtils.lookup(this.childTables, n, ctx) ? ctx.value : null;
      }

      /**
       * columnOrder lists the copies in the order of rowOrder, so both loops visit the tables in
       * the same order.
       */
      public final void mapTableOf(GraphContext originalTable, GraphContext copiedTable) {
         this.columnOrder.add(copiedTable);
         this.tableMap.put(originalTable, copiedTable);
         this.reverseTableMap.put(copiedTable, originalTable);
      }

      public final void mapCell(Cell origin, Cell target, @Nonnull Insets sizes) {
         this.cellMap.put(origin, target);
         this.reverseCellMap.put(target, origin);
         this.nodeSizes.put(origin, sizes);
      }

      public final boolean containsCell(Node2 n) {
         return this.otherTables.containsKey(n);
      }

      public final void setIndex(Cell c, int index) {
         this.indexes.put(c, index);
      }

      /**
       * Returns -1 for cells that never got an index.
       */
      public final int getIndex(Cell c) {
         IntHolder ih = new IntHolder();
         if (MapUtils.lookupInt(this.indexes, c, ih)) {
            return ih.value;
         }

         return -1;
      }
   }
}
