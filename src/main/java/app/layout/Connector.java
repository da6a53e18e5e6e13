package app.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The cell of a partition grid (Analysis) that a node is assigned to: one or more rows and one or
 * more columns. A node assigned to several rows or columns spans them.
 */
public class Connector
{
    private final List<Object> rows;
    private final List<Object> columns;

    public Connector(@Nonnull ColumnInfo row, @Nonnull Port column)
    {
        // A one-row, one-column cell; both lists are immutable.
        this.rows = Collections.singletonList(row);
        this.columns = Collections.singletonList(column);
    }

    public Connector(@Nonnull Collection<Object> rows, @Nonnull Collection<Object> columns)
    {
        // Copies, so later changes to the caller's collections do not show; an empty collection
        // makes getRow or getColumn throw.
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
    }

    /** The first row of the cell. */
    @Nonnull
    public ColumnInfo getRow()
    {
        // The lists hold plain objects, so this throws if the first row is not a ColumnInfo.
        return (ColumnInfo) rows.get(0);
    }

    /** The first column of the cell. */
    @Nonnull
    public Port getColumn()
    {
        return (Port) columns.get(0);
    }

    @Nonnull
    public List<Object> getRows()
    {
        return rows;
    }

    @Nonnull
    public List<Object> getColumns()
    {
        return columns;
    }

    /**
     * One row and column of a cell.
     */
    public static final class CellEntry
    {
        private final ColumnInfo row;
        private final Port column;

        CellEntry(@Nonnull ColumnInfo row, @Nonnull Port column)
        {
            this.row = row;
            this.column = column;
        }

        @Nonnull
        public ColumnInfo getRow()
        {
            return row;
        }

        @Nonnull
        public Port getColumn()
        {
            return column;
        }
    }

    /**
     * Every row and column pair that the cell covers.
     */
    @Nonnull
    public List<CellEntry> getCells()
    {
        // Row-major: 2 rows by 3 columns give 6 entries, all columns of the first row first.
        List<CellEntry> cells = new ArrayList<>();
        for (Object row : rows)
        {
            for (Object column : columns)
            {
                cells.add(new CellEntry((ColumnInfo) row, (Port) column));
            }
        }
        return cells;
    }

    /** Whether the cell covers more than one row or column. */
    public boolean isSpanning()
    {
        return rows.size() > 1 || columns.size() > 1;
    }
}
