/*
 * Models a layout grid as two ordered lists: row objects (ColumnInfo) ranked by getRank and column
 * objects (Port) ranked by getLevel. Callers build Connector selections from rank or level
 * numbers, or from the descriptors themselves; these lookups search the lists by the current
 * number, not by list position. fromContext fetches the grid stored on a graph, and each node's
 * cell is read through partitionCellIdKey. layoutRows and layoutCells reorder ranks or levels by
 * running CrossingMinimizer over those per-node cells. The applyOffsets variants write computed
 * sizes from rotated margin points.
 */
package app.layout;

import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.TypeKey2;
import app.graph2.Key;
import app.graph2.Guard;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.NodeIterator;
import app.graph2.Cursor2;
import app.util.Marker;
import app.util.QueryIterable;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Analysis {

	/**
	 * Data key for the whole grid on a graph; fromContext uses it only when a reader for
	 * partitionCellIdKey is also present.
	 */
	@Nonnull
	public static final TypeKey2<Analysis> partitionGridKey =
		new TypeKey2<>(
			Analysis.class,
			Analysis.class,
			"PartitionGrid",
			"PartitionGridDpKey"
		 );

	/**
	 * Per-node data key giving the Connector (cell) a node belongs to; isUnique and layoutCells
	 * read it node by node.
	 */
	@Nonnull
	public static final Key<Connector> partitionCellIdKey =
		new Key<>(
			Connector.class,
			Analysis.class,
			"PartitionGrid",
			"PartitionCellIdDpKey"
		 );

	/**
	 * The partition grid of each group node's content.
	 */
	public static final Key<Analysis> nodeGridKey = new Key<>(Analysis.class, Analysis.class, "PartitionGrid", "GroupNodePartitionGridDpKey");

	/**
	 * A new row's rank is the list size at the moment it is added, so ranks start at 0 in
	 * insertion order until layoutCells renumbers them.
	 */
	private final Guard rows;
	private final Guard columns;
	/**
	 * Gates layoutRows; columnsSelectable gates layoutColumns the same way.
	 */
	private boolean rowsSelectable = true;
	private boolean columnsSelectable = true;

	// Enabled rows sort after all others; the rest keep their natural order.
	private static final class RowComparator implements Comparator<Object>
	{
		@Override
		public final int compare(Object first, Object second) {
			ColumnInfo firstRow = (ColumnInfo) first;
			ColumnInfo secondRow = (ColumnInfo) second;
			// Two enabled rows compare equal, and only two rows that are both not enabled fall
			// through to compareTo.
			return firstRow.isEnabled() ? (secondRow.isEnabled() ? 0 : 1) : (secondRow.isEnabled() ? (-1) : firstRow.compareTo(second));
		}
	}

	// Active columns sort after all others; the rest keep their natural order.
	private static final class ColumnComparator implements Comparator<Object>
	{
		@Override
		public final int compare(Object first, Object second) {
			Port firstColumn = (Port) first;
			Port secondColumn = (Port) second;
			return firstColumn.isActive() ? (secondColumn.isActive() ? 0 : 1) : (secondColumn.isActive() ? (-1) : firstColumn.compareTo(second));
		}
	}

	public boolean getRowsSelectable() {
		return rowsSelectable;
	}

	public void setRowsSelectable(boolean selectable) {
		rowsSelectable = selectable;
	}

	public boolean getColumnsSelectable() {
		return columnsSelectable;
	}

	public void setColumnsSelectable(boolean selectable) {
		columnsSelectable = selectable;
	}

	@Nonnull
	public Connector selectColumn(int index) {
		ArrayList<Object> selected = new ArrayList<Object>();
		selected.add(getColumn(index));
		return new Connector(getRowList(), selected);
	}

	@Nonnull
	public Connector selectRange(int firstRow, int firstColumn, int lastRow, int lastColumn) {
		ArrayList<Object> selectedColumns = new ArrayList<Object>();

		for (int index = firstColumn; index <= lastColumn; ++index) {
			selectedColumns.add(this.getColumn(index));
		}

		ArrayList<Object> selectedRows = new ArrayList<Object>();

		for (int index = firstRow; index <= lastRow; ++index) {
			selectedRows.add(this.getRow(index));
		}

		return new Connector(selectedRows, selectedColumns);
	}

	@Nonnull
	public Connector fromCollections(@Nonnull Collection<Object> rowItems, @Nonnull Collection<Object> columnItems) {
		return new Connector(rowItems, columnItems);
	}

	@Nonnull
	public Connector selectBetween(
		@Nonnull ColumnInfo firstRow,
		@Nonnull Port firstColumn,
		@Nonnull ColumnInfo lastRow,
		@Nonnull Port lastColumn
	) {
		return selectRange(firstRow.getRank(), firstColumn.getLevel(), lastRow.getRank(), lastColumn.getLevel());
	}

	@Nonnull
	public Connector selectRow(int index) {
		ArrayList<Object> selected = new ArrayList<Object>();
		selected.add(getRow(index));
		return new Connector(selected, getColumnList());
	}

	@Nullable
	public static final Analysis fromContext(@Nonnull Graph graph)
	{
		Reader gridReader = graph.getReader(partitionGridKey);
		if (gridReader != null && graph.getReader(partitionCellIdKey) != null) {
			return (Analysis) gridReader.read(graph);
		} else {
			return null;
		}
	}

	@Nonnull
	public ColumnInfo addRow()
	{
		ColumnInfo row = new ColumnInfo(this.rows.size(), this);
		this.rows.add(row);
		return row;
	}

	@Nonnull
	public Port addColumn()
	{
		Port column = new Port(this.columns.size(), this);
		this.columns.add(column);
		return column;
	}

	public Analysis() {
		this.rows = new Guard();
		this.columns = new Guard();
	}

	/**
	 * Returns true when the nodes of the graph are spread over more than one row.
	 */
	@Deprecated
	@Marker
	public static final boolean isUnique(Graph graph)
	{
		Analysis table = fromContext(graph);
		if (table != null) {
			CollisionIndex index = new CollisionIndex(graph);
			if (table.getRowList().size() > 1) {
				Reader cellReader = graph.getReader(partitionCellIdKey);
				NodeIterator iterator = graph.nodeIterator();
				// -2 means that no row rank has been seen yet
				int previousRank = -2;
				while (iterator.hasNext()) {
					Node2 node = iterator.current2();
					if (!index.isGroupNode(node)) {
						Connector cell = (Connector) cellReader.read(node);
						int rank = cell != null ? cell.getRow().getRank() : -1;
						if ((previousRank != -2) && (previousRank != rank)) {
							// The index must be released before the early return as well as on the
							// normal path.
							index.dispose();
							return true;
						}
						previousRank = rank;
					}

					iterator.advance();
				}
			}
			index.dispose();
		}
		return false;
	}

	@Nullable
	public ColumnInfo getRow(int index) {
		Cursor2 cursor = this.rows.cursor();

		while (cursor.hasMore()) {
			ColumnInfo row = (ColumnInfo) cursor.current();
			if (row.getRank() == index) {
				return row;
			}

			cursor.advance();
		}

		return null;
	}

	@Nullable
	public Port getColumn(int index) {
		Cursor2 cursor = this.columns.cursor();

		while (cursor.hasMore()) {
			Port column = (Port) cursor.current();
			if (column.getLevel() == index) {
				return column;
			}

			cursor.advance();
		}

		return null;
	}

	@Nonnull
	public final QueryIterable<ColumnInfo> iterateRows()
	{
		return QueryIterable.from(Stream2.cast(this.rows));
	}

	@Deprecated
	@Marker
	@Nonnull
	public Guard getRowList()
	{
		// Returns the live list, so adding or sorting through it changes this grid.
		return this.rows;
	}

	@Nonnull
	public final QueryIterable<Port> iterateColumns()
	{
		return QueryIterable.from(Stream2.cast(this.columns));
	}

	@Deprecated
	@Marker
	@Nonnull
	public Guard getColumnList()
	{
		return this.columns;
	}

	@Nonnull
	public Connector select(
		@Nonnull ColumnInfo rowDescriptor,
		@Nonnull Port columnDescriptor
	) {
		// The checks run despite the annotations, turning a null argument into
		// IllegalArgumentException.
		if (rowDescriptor == null) {
			throw new IllegalArgumentException("RowDescriptor is null!");
		} else if (columnDescriptor == null) {
			throw new IllegalArgumentException("ColumnDescriptor is null!");
		} else {
			return new Connector(rowDescriptor, columnDescriptor);
		}
	}

	@Nonnull
	public Connector selectByIndex(int rowIndex, int columnIndex)
	{
		ColumnInfo row = this.getRow(rowIndex);
		Port column = this.getColumn(columnIndex);
		// The row is checked first, so when both are missing the message names the row index.
		if (row == null) {
			throw new IllegalArgumentException("No row with index " + rowIndex);
		} else if (column == null) {
			throw new IllegalArgumentException("No column with index " + columnIndex);
		} else {
			return new Connector(row, column);
		}
	}

	public Analysis(int rowCount, int columnCount) {
		this(rowCount, columnCount, 0.0D, 0.0D, 0.0D, 0.0D);
	}

	/**
	 * Each row gets the same inset on top and bottom, and each column on left and right.
	 */
	public Analysis(int rowCount, int columnCount, double rowInset, double columnInset, double minRowHeight, double minColumnWidth) {
		this.rows = new Guard();
		this.columns = new Guard();

		int index;
		ColumnInfo row;
		for (index = 0; index < rowCount; ++index) {
			row = this.addRow();
			row.setMinHeight(minRowHeight);
			row.setBottomInset(rowInset);
			row.setTopInset(rowInset);
		}

		Port column;
		for (index = 0; index < columnCount; ++index) {
			column = this.addColumn();
			column.setMinWidth(minColumnWidth);
			column.setRightInset(columnInset);
			column.setLeftInset(columnInset);
		}

	}

	@Deprecated
	@Marker
	public void layoutRows(@Nonnull Graph g)
	{
		// Does nothing when rows are not selectable; layoutColumns does the same for columns.
		if (this.rowsSelectable) {
			this.layoutCells(g, true);
		}

	}

	@Deprecated
	@Marker
	public void layoutColumns(@Nonnull Graph g)
	{
		if (this.columnsSelectable) {
			this.layoutCells(g, false);
		}

	}

	/**
	 * For each column, a margin point holding its weight is inverse-rotated and its x becomes the
	 * computed width. Rows use the top inset and take y as the computed height. Horizontal with
	 * weight 5 builds (0, 5) before rotating.
	 */
	public void applyOffsets(@Nonnull StackLayout layout) {
		boolean horizontal = layout.isHorizontal();
		Cursor2 columnCursor = this.getColumnList().cursor();

		Port column;
		while (columnCursor.hasMore()) {
			column = (Port) columnCursor.current();
			Point margin = this.getColumnMargin(column, horizontal);
			Point rotated = layout.rotatePointInverse(margin);
			column.setComputedWidth(rotated.getX());
			columnCursor.advance();
		}

		Cursor2 rowCursor = this.getRowList().cursor();

		while (rowCursor.hasMore()) {
			ColumnInfo row = (ColumnInfo) rowCursor.current();
			Point margin = this.getRowMargin(row, horizontal);
			Point rotated = layout.rotatePointInverse(margin);
			row.setComputedHeight(rotated.getY());
			rowCursor.advance();
		}

	}

	/**
	 * Rotates forward rather than inverse, then picks the coordinate by orientation: y for columns
	 * and x for rows when horizontal, the reverse otherwise.
	 */
	public void applyOffsetsAlternating(@Nonnull StackLayout layout) {
		boolean horizontal = layout.isHorizontal();
		Cursor2 cursor = getColumnList().cursor();

		while (cursor.hasMore()) {
			Port column = (Port) cursor.current();
			Point margin = this.getColumnMargin(column, horizontal);
			Point rotated = layout.rotatePoint(margin);
			column.setComputedWidth(horizontal ? rotated.getY() : rotated.getX());
			cursor.advance();
		}

		cursor = this.getRowList().cursor();

		while (cursor.hasMore()) {
			ColumnInfo row = (ColumnInfo) cursor.current();
			Point margin = this.getRowMargin(row, horizontal);
			Point rotated = layout.rotatePoint(margin);
			row.setComputedHeight(horizontal ? rotated.getX() : rotated.getY());
			cursor.advance();
		}

	}

	/**
	 * Places the weight on y when horizontal and on x otherwise; getRowMargin mirrors this with
	 * the top inset.
	 */
	private Point getColumnMargin(Port column, boolean horizontal) {
		return horizontal ? new Point(0.0D, column.getWeight()) : new Point(column.getWeight(), 0.0D);
	}

	private Point getRowMargin(ColumnInfo row, boolean horizontal) {
		return horizontal ? new Point(row.getTopInset(), 0.0D) : new Point(0.0D, row.getTopInset());
	}

	/**
	 * Without a cell reader on the graph nothing happens. Otherwise each distinct row or column
	 * seen on a node gets one NodePosition, a non-enabled order is fixed, minimization runs, and
	 * resulting positions become ranks or levels.
	 */
	private void layoutCells(Graph graph, boolean forRows) {
		Reader cellReader = graph.getReader(partitionCellIdKey);
		if (cellReader != null) {
			NodeMap nodePositions = graph.createNodeMap();
			Map<Object, CrossingMinimizer.NodePosition> entries = new HashMap<>();
			Guard nodes = new Guard();
			boolean needsSort = false;
			NodeIterator iterator = graph.nodeIterator();

			Node2 node;
			while (iterator.hasNext()) {
				node = iterator.current2();
				Connector connector = (Connector) cellReader.read(node);
				if (connector != null) {
					Object descriptor;
					if (forRows) {
						descriptor = connector.getRow();
						// The first node of a descriptor creates its NodePosition; later nodes map
						// to that same object, so one position update moves all of them. Its flag
						// is the negation of isEnabled.
						if (!entries.containsKey(descriptor)) {
							nodes.add(descriptor);
							boolean state = ((ColumnInfo)descriptor).isEnabled();
							state = !state;
							CrossingMinimizer.NodePosition rowPosition = new CrossingMinimizer.NodePosition(0, state);
							nodePositions.set(node, rowPosition);
							entries.put(descriptor, rowPosition);
						} else {
							nodePositions.set(node, entries.get(descriptor));
						}

						// Set once any used row is not enabled; columns do the same with isActive
						// below.
						needsSort = needsSort || !((ColumnInfo)descriptor).isEnabled();
					} else {
						descriptor = connector.getColumn();
						if (!entries.containsKey(descriptor)) {
							nodes.add(descriptor);
							boolean state = ((Port)descriptor).isActive();
							state = !state;
							CrossingMinimizer.NodePosition columnPosition = new CrossingMinimizer.NodePosition(0, state);
							nodePositions.set(node, columnPosition);
							entries.put(descriptor, columnPosition);
						} else {
							nodePositions.set(node, entries.get(descriptor));
						}

						needsSort = needsSort || !((Port)descriptor).isActive();
					}
				}

				iterator.advance();
			}

			// Nothing is reordered unless some descriptor is not enabled
			if (!needsSort) {
				// The node map is released on this exit and at the end.
				graph.disposeNodeMap(nodePositions);
				return;
			}

			if (forRows) {
				// Initial positions follow sorted order: with A enabled and B, C not, the order is
				// B, C, A, giving positions 0, 1, 2.
				nodes.sort(new Analysis.RowComparator());
			} else {
				nodes.sort(new Analysis.ColumnComparator());
			}

			int nextPosition = 0;
			Cursor2 nodeCursor = nodes.cursor();

			while (nodeCursor.hasMore()) {
				CrossingMinimizer.NodePosition initial = entries
					.get(nodeCursor.current());
				initial.setPosition(nextPosition++);
				nodeCursor.advance();
			}

			// Reads back each shared NodePosition after minimization as the new order of the used
			// descriptors.
			CrossingMinimizer.minimize(graph, nodePositions, 5, GroupMode.MIXED);
			// Descriptors without nodes are placed after all others
			int unusedPosition = nodes.size();
			Cursor2 rowCursor;
			CrossingMinimizer.NodePosition result;
			if (forRows) {
				rowCursor = this.getRowList().cursor();

				while (rowCursor.hasMore()) {
					ColumnInfo row = (ColumnInfo) rowCursor.current();
					result = entries.get(row);
					if (result != null) {
						row.setRank(result.getPosition());
					} else {
						// With three used descriptors, two unused ones get 3 and 4 in list order.
						row.setRank(unusedPosition++);
					}

					rowCursor.advance();
				}
			} else {
				Cursor2 columnCursor = this.getColumnList().cursor();

				while (columnCursor.hasMore()) {
					Port column = (Port) columnCursor.current();
					result = entries.get(column);
					if (result != null) {
						column.setLevel(result.getPosition());
					} else {
						column.setLevel(unusedPosition++);
					}

					columnCursor.advance();
				}
			}

			graph.disposeNodeMap(nodePositions);
		}
	}
}
