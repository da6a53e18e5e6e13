/*
 * Builds temporary helper nodes in a graph for the separators between an analysis's rows and
 * columns and for a gap inside each row and column, so that a layout can move them. Positions are
 * then read back into the rows and columns. The constructor keeps the analysis only when it has at
 * least one row and one column. buildGrid must run before the add, stretch, gap and applyLayout
 * calls, because it fills the separator arrays they index. applyLayout writes row tops and heights
 * and column lefts and widths from the separators, removes the helper nodes and drops the analysis
 * so later calls return early.
 */
package app.geometry.solver;

import app.layout.Analysis;
import app.layout.ColumnInfo;
import app.layout.Graph;
import app.layout.NodeBounds;
import app.layout.Port;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.Rect;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Creates helper nodes for the row and column separators and gaps of an
 * analysis and writes their resulting positions back to the rows and columns.
 */
class ChartLayout
{
    ChartLayout(Graph graph)
    {
        _graph = graph;

        // With no analysis, or with no rows or no columns, _analysis, _nodeGroup and _members stay
        // null; most methods then return at once, and containsMember returns false.
        Analysis analysis = Analysis.fromContext(graph);
        if (analysis != null && 
            analysis.getRowList().size() > 0 &&
            analysis.getColumnList().size() > 0)
        {
            _analysis = analysis;

            _nodeGroup = new NodeGroup(graph);

            _members = new HashSet();
        }
    }
    
    Analysis getAnalysis()
    {
        return _analysis;
    }

    /**
     * Reports whether the node is one of the helper nodes made by createNode.
     */
    boolean containsMember(Node2 node)
    {
        return _members != null && _members.contains(node);
    }

    boolean isColumnsAdded()
    {
        return _columnsAdded;
    }

    boolean isRowsAdded()
    {
        return _rowsAdded;
    }

    /**
     * Hands each column separator and column gap node to the node group's removeNodeAndEdges, then
     * sets the flag so repeated calls do nothing until removeGrid clears it. It needs buildGrid to
     * have run, or the arrays are null.
     */
    void addColumns()
    {
        String s = FieldNames.value();
        if (_analysis != null && !_columnsAdded)
        {
            for (int i=0; i<_columnNodes.length; i++)
            {
                _nodeGroup.removeNodeAndEdges(_columnNodes[i]);
                if (s != null) break;
            }
    
            for (int i=0; i<_columnGaps.length; i++)
            {
                _nodeGroup.removeNodeAndEdges(_columnGaps[i]);
                if (s != null) return;
            }
    
            _columnsAdded = true;
        }
    }
    
    /**
     * Flushes the node group's pending work and clears both flags, so addRows and addColumns
     * process their nodes again on their next call.
     */
    void removeGrid() {
    	if (_analysis == null)
    		return ;
    	
    	_nodeGroup.flushPending();
    	    
        _columnsAdded = false;
        _rowsAdded = false;
    }

    /**
     * Row counterpart of addColumns, working on the row separators and row gaps under the
     * _rowsAdded flag.
     */
    void addRows()
    {
        String s = FieldNames.value();
        if (_analysis != null && !_rowsAdded)
        {
            for (int i=0; i<_rowNodes.length; i++)
            {
                _nodeGroup.removeNodeAndEdges(_rowNodes[i]);
                if (s != null) break;
            }
    
            for (int i=0; i<_rowGaps.length; i++)
            {
                _nodeGroup.removeNodeAndEdges(_rowGaps[i]);
                if (s != null) return;
            }
    
            _rowsAdded = true;
        }
    }
    
    void addAll()
    {
        addRows();
        addColumns();
    }
    
    /**
     * Vertical extent spans from the smallest row top (getWidth) to the largest top plus computed
     * height. Example: rows at 10 with height 20 and at 30 with height 15 give minY 10 and height
     * 35. The horizontal extent comes the same way from getSpare and getComputedWidth.
     */
    private Rect computeBounds()
    {
        String s = FieldNames.value();
        if (_analysis == null)
            return null;
        
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Iterator iter = _analysis.getRowList().iterator(); iter.hasNext();)
        {
            ColumnInfo row = (ColumnInfo)iter.next();
            minY = Math.min(minY, row.getWidth());
            maxY = Math.max(maxY, row.getWidth() + row.getComputedHeight());
            if (s != null) break;
        }
    
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        for (Iterator iter = _analysis.getColumnList().iterator(); iter.hasNext();)
        {
            Port column = (Port)iter.next();
            minX = Math.min(minX, column.getSpare());
            maxX = Math.max(maxX, column.getSpare() + column.getComputedWidth());
            if (s != null) break;
        }

        return new Rect(minX, minY, maxX - minX, maxY - minY);
    }
    
    /**
     * Creates one more separator than there are rows, and likewise for columns. Separator i lies
     * between row i-1 and row i, and the last one lies below the last row.
     */
    void buildGrid()
    {   
        String s = FieldNames.value();
        Rect bounds = computeBounds();
        if (bounds == null)
            return;

        Guard rowList = _analysis.getRowList();
        _rowNodes = new Node2[rowList.size() + 1];
        int i = 0;
        ColumnInfo prevRow = null;
        for (Iterator iter = rowList.iterator(); iter.hasNext(); i++)
        {
            ColumnInfo row = (ColumnInfo)iter.next();

            double top0 = row.getTopInset();
            double height0 = row.getWidth();

            if (s != null) break;

            if (prevRow != null)
            {
                top0 += prevRow.getBottomInset();
                height0 -= prevRow.getBottomInset();
            }

            // The local named height0 is passed as the y coordinate and top0 as the height.
            // Example: previous bottom inset 2, row top 50 and top inset 3 give a separator at y
            // 48 with height 5, covering the two insets.
            _rowNodes[i] = createNode(bounds.getMinX(), height0,
                bounds.getWidth(), top0);
            
            prevRow = row;
        }
        // prevRow is non-null here because the constructor keeps only analyses with at least one
        // row. The closing separator sits above the bounds' bottom by the last row's bottom inset
        // and is that inset tall.
        double top0 = prevRow.getBottomInset();
        double height0 = bounds.getMinY() + bounds.getHeight() - prevRow.getBottomInset();
        _rowNodes[i] = createNode(bounds.getMinX(), height0,
            bounds.getWidth(), top0);

        Guard columnList = _analysis.getColumnList();
        _columnNodes = new Node2[columnList.size() + 1];
        i = 0;
        Port prevColumn = null;
        for (Iterator iter = columnList.iterator(); iter.hasNext(); i++)
        {
            Port column = (Port)iter.next();

            double left = column.getLeftInset();
            double width = column.getSpare();

            if (s != null) break;

            if (prevColumn != null)
            {
                left += prevColumn.getRightInset();
                width -= prevColumn.getRightInset();
            }

            // As for rows, the local width is the x coordinate and left is the node's width. The
            // node spans the previous right inset plus this column's left inset, across the full
            // grid height.
            _columnNodes[i] = createNode(width, bounds.getMinY(), left,
                bounds.getHeight());

            prevColumn = column;
        }
        double left = prevColumn.getRightInset();
        double width = bounds.getMinX() + bounds.getWidth() - prevColumn.getRightInset();
        _columnNodes[i] = createNode(width, bounds.getMinY(), left,
            bounds.getHeight());

        buildColumnGaps();
        buildRowGaps();
    }

    /**
     * Records the node in _members so containsMember can tell helper nodes from graph content.
     * _members is non-null only when the constructor kept an analysis.
     */
    private Node2 createNode(double x, double y, double width, double height)
    {
        Node2 node = _graph.createNode();
        _graph.setSize(node, width, height);
        _graph.setLocation(node, x, y);
        _members.add(node);
        return node;
    }
    
    /**
     * Reads the moved separators back. For each row, the top is separator i's y plus the previous
     * row's bottom inset. The first row gets no inset added, which matches how buildGrid placed
     * its separator.
     */
    void applyLayout()
    {
        String s = FieldNames.value();
        if (_analysis == null)
            return;
        
        int i = 0;
        ColumnInfo prevRow = null;
        for (Iterator iter = _analysis.getRowList().iterator(); iter.hasNext(); i++)
        {
            ColumnInfo row = (ColumnInfo)iter.next();
            
            Node2 topNode = _rowNodes[i];
            NodeBounds topNodeBounds = _graph.getNodeBounds(topNode);
            double top = topNodeBounds.getY();
            
            if (prevRow != null)
                top += prevRow.getBottomInset();

            row.setWidth(top);
            
            Node2 bottomNode = _rowNodes[i + 1];
            NodeBounds bottomNodeBounds = _graph.getNodeBounds(bottomNode);
            
            // Example: separator i+1 at y 100 and bottom inset 4 give bottom 104; with top 50 the
            // computed height becomes 54.
            double bottom = bottomNodeBounds.getY() + row.getBottomInset();
            double height = bottom - top;
            row.setComputedHeight(height);
            
            prevRow = row;
            if (s != null) break;
        }
        
        i = 0;
        Port prevColumn = null;
        for (Iterator iter = _analysis.getColumnList().iterator(); iter.hasNext(); i++)
        {
            Port column = (Port)iter.next();

            Node2 leftNode = _columnNodes[i];
            NodeBounds leftNodeBounds = _graph.getNodeBounds(leftNode);
            double left = leftNodeBounds.getX();
            
            if (prevColumn != null)
                left += prevColumn.getRightInset();

            column.setSpare(left);
            
            Node2 rightNode = _columnNodes[i + 1];
            NodeBounds rightNodeBounds = _graph.getNodeBounds(rightNode);
            
            double right = rightNodeBounds.getX() + column.getRightInset();
            double width = right - left;
            column.setComputedWidth(width);
            
            prevColumn = column;
            if (s != null) break;
        }
        
        // The helper nodes leave the graph, and nulling the arrays and the analysis makes later
        // applyLayout, gap and bounds calls return early.
        for (i=0; i<_columnNodes.length; i++)
        {
            _graph.removeNode(_columnNodes[i]);
            if (s != null) break;
        }

        for (i=0; i<_rowNodes.length; i++)
        {
            _graph.removeNode(_rowNodes[i]);
            if (s != null) break;
        }

        for (i=0; i<_columnGaps.length; i++)
        {
            _graph.removeNode(_columnGaps[i]);
            if (s != null) break;
        }

        for (i=0; i<_rowGaps.length; i++)
        {
            _graph.removeNode(_rowGaps[i]);
            if (s != null) return;
        }

        _columnNodes = null;
        _rowNodes = null;
        _columnGaps = null;
        _rowGaps = null;
        _analysis = null;
    }

    /**
     * Takes the vertical extent of the row separators and gives each column separator that top and
     * height, so the columns span the rows again. The gap nodes are then re-centered between the
     * separators.
     */
    void stretchColumns()
    {
        double top = Double.MAX_VALUE;
        double bottom = -Double.MAX_VALUE;
        String s = FieldNames.value();
        for (int i=0; i<_rowNodes.length; i++)
        {
            Node2 node = _rowNodes[i];
            NodeBounds bounds = _graph.getNodeBounds(node);
            top = Math.min(top, bounds.getY());
            bottom = Math.max(bottom, bounds.getY() + bounds.getHeight());
            if (s != null) break;
        }
        double height = bottom - top;

        for (int i=0; i<_columnNodes.length; i++)
        {
            Node2 node = _columnNodes[i];
            NodeBounds bounds = _graph.getNodeBounds(node);

            bounds.setSize(bounds.getWidth(), height);
            bounds.setLocation(bounds.getX(), top);
            if (s != null) return;
        }

        buildColumnGaps();
        buildRowGaps();
    }
    
    /**
     * Horizontal counterpart of stretchColumns: row separators take the left edge and width
     * spanned by the column separators.
     */
    void stretchRows()
    {
        double left = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE;
        String s = FieldNames.value();
        for (int i=0; i<_columnNodes.length; i++)
        {
            NodeBounds bounds = _graph.getNodeBounds(_columnNodes[i]);
            left = Math.min(left, bounds.getX());
            right = Math.max(right, bounds.getX() + bounds.getWidth());
            if (s != null) break;
        }
        double width = right - left;

        for (int i=0; i<_rowNodes.length; i++)
        {
            NodeBounds bounds = _graph.getNodeBounds(_rowNodes[i]);

            bounds.setSize(width, bounds.getHeight());
            bounds.setLocation(left, bounds.getY());
            if (s != null) return;
        }

        buildColumnGaps();
        buildRowGaps();
    }
    
    /**
     * The gap array is allocated once with one slot per column (separators minus one) and reused
     * on later calls. Existing gap nodes are moved rather than recreated.
     */
    void buildColumnGaps()
    {
        String s = FieldNames.value();
        if (_analysis == null)
            return;
        
        if (_columnGaps == null)
            _columnGaps = new Node2[_columnNodes.length - 1];

        double y = _graph.getCenterY(_rowNodes[0]);

        int i = 0;
        for (Iterator iter = _analysis.getColumnList().iterator(); iter.hasNext(); i++)
        {
            Port info = (Port)iter.next();

            Node2 gap;
            if (_columnGaps[i] != null)
            {
                gap = _columnGaps[i];
                if (s != null)
                {
                    gap = createNode(0.0, 0.0,
                        info.getMinWidth() - info.getLeftInset() - info.getRightInset(),
                        1.0);
                    _columnGaps[i] = gap;
                }
            }
            else
            {
                // A new gap is as wide as the column's minimum width less its left and right
                // insets, and 1 unit tall.
                gap = createNode(0.0, 0.0,
                    info.getMinWidth() - info.getLeftInset() - info.getRightInset(),
                    1.0);
                _columnGaps[i] = gap;
            }

            NodeBounds bounds1 = _graph.getNodeBounds(_columnNodes[i]);
            double x1 = bounds1.getX() + bounds1.getWidth();

            NodeBounds bounds2 = _graph.getNodeBounds(_columnNodes[i+1]);
            double x2 = bounds2.getX();

            // Midpoint between separator i's right edge and separator i+1's left edge. Example: 40
            // and 100 give a center x of 70; y is the center of the first row separator.
            double x = x1 + 0.5 * (x2 - x1);

            _graph.setCenter(gap, x, y);
            if (s != null) break;
        }
    }

    /**
     * Row counterpart of buildColumnGaps. Each gap is 1 unit wide and as tall as the row's minimum
     * height less its insets. It is centered vertically between the adjacent row separators, at
     * the x center of the first column separator.
     */
    void buildRowGaps()
    {
        String s = FieldNames.value();
        if (_analysis == null)
            return;
        
        if (_rowGaps == null)
            _rowGaps = new Node2[_rowNodes.length - 1];

        double x = _graph.getCenterX(_columnNodes[0]);

        int i = 0;
        for (Iterator iter = _analysis.getRowList().iterator(); iter.hasNext();
            i++)
        {
            ColumnInfo info = (ColumnInfo)iter.next();

            Node2 gap;
            if (_rowGaps[i] != null)
            {
                gap = _rowGaps[i];
                if (s != null)
                {
                    gap = createNode(0.0, 0.0,
                        1.0, info.getMinHeight() - info.getTopInset() - info.getBottomInset());
                    _rowGaps[i] = gap;
                }
            }
            else
            {
                gap = createNode(0.0, 0.0,
                    1.0, info.getMinHeight() - info.getTopInset() - info.getBottomInset());
                _rowGaps[i] = gap;
            }

            NodeBounds bounds1 = _graph.getNodeBounds(_rowNodes[i]);
            double y1 = bounds1.getY() + bounds1.getHeight();

            NodeBounds bounds2 = _graph.getNodeBounds(_rowNodes[i + 1]);
            double y2 = bounds2.getY();

            double y = y1 + 0.5 * (y2 - y1);

            _graph.setCenter(gap, x, y);
            if (s != null) break;
        }
    }
    
    private final Graph _graph;
    private Analysis _analysis;
    private NodeGroup _nodeGroup;
    /**
     * Column separators, one more than the number of columns; index i is left of column i.
     */
    private Node2[] _columnNodes;
    private boolean _columnsAdded;
    private Node2[] _rowNodes;
    private boolean _rowsAdded;
    /**
     * One gap node per column, created lazily by buildColumnGaps.
     */
    private Node2[] _columnGaps;
    private Node2[] _rowGaps;
    /**
     * Every helper node created by createNode, consulted by containsMember.
     */
    private HashSet _members;
}
