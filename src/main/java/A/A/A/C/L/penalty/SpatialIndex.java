package A.A.A.C.L.penalty;

import app.graph2.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The routing grid: divides an area into cells ({@link Constraint}) along the borders of the
 * obstacles ({@link PathNode}) it is given, so that each obstacle covers a cell either wholly or
 * not at all. It tells its observers of each cell it makes ({@code onStart}), of a cell it divides
 * and the cells it divides it into ({@code onPath}), of each cell once the cell is complete
 * ({@code onVisit}) and of each cell it drops ({@code onFinish}): the whole area starts as one
 * cell, which is then divided into the grid's cells.
 */
public class SpatialIndex implements RouteListenerHub, Listener {

    private final List<ExpansionObserver> observers = new ArrayList<>();
    private final Map<Constraint, int[]> positions = new HashMap<>();
    private List<Object> obstacles = new ArrayList<>();
    private Rect bounds = new Rect(0, 0, 0, 0);
    private Constraint[][] cells = new Constraint[0][0];

    /**
     * The number of cells the area is divided into.
     */
    int estimateCount() {
        return positions.size();
    }

    @Override
    public void onAdded(ExpansionObserver observer) {
        observers.add(observer);
    }

    @Override
    public void onRemoved(ExpansionObserver observer) {
        observers.remove(observer);
    }

    /**
     * Drops the cells there are and divides the area anew along the borders of the obstacles
     * (PathNodes) that lie in it.
     */
    @Override
    public void notifyChanged(@Nonnull List<Object> items, @Nonnull Rect area) {
        // Observers hear onFinish for every old cell before onStart for any new one.
        reset();
        bounds = area;
        // The grid keeps its own list, so later changes to the caller's list do not reach it.
        obstacles = new ArrayList<>(items);
        double[] xs = cuts(area.getMinX(), area.getMaxX(), true);
        double[] ys = cuts(area.getMinY(), area.getMaxY(), false);
        Constraint whole = new Constraint(area.getMinX(), area.getMinY(), area.getMaxX(), area.getMaxY());
        whole.setLookup(this);
        for (ExpansionObserver observer : observers) {
            observer.onStart(whole);
        }
        List<Object> parts = new ArrayList<>();
        // Each cell lies between two neighbouring cuts, so n cuts give n - 1 columns or rows. For
        // example, the area 0..10 with one obstacle over x 2..4 gives cuts {0, 2, 4, 10} and 3
        // columns. An area of zero width gives one cut and no cells.
        cells = new Constraint[Math.max(0, xs.length - 1)][Math.max(0, ys.length - 1)];
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                Constraint cell = new Constraint(xs[i], ys[j], xs[i + 1], ys[j + 1]);
                cell.setLookup(this);
                // The rank numbers the cells column by column: in a grid of 2 rows, the cell at
                // (2, 1) gets 2 * 2 + 1 = 5.
                cell.setRank(i * cells[i].length + j);
                cells[i][j] = cell;
                positions.put(cell, new int[] {i, j});
                parts.add(cell);
                for (ExpansionObserver observer : observers) {
                    observer.onStart(cell);
                }
            }
        }
        // The whole area is split only after every part has had onStart. It is dropped only after
        // the split, and the parts get onVisit last, when every neighbour already exists.
        for (ExpansionObserver observer : observers) {
            observer.onPath(whole, parts);
        }
        for (ExpansionObserver observer : observers) {
            observer.onFinish(whole);
        }
        for (Constraint[] column : cells) {
            for (Constraint cell : column) {
                for (ExpansionObserver observer : observers) {
                    observer.onVisit(cell);
                }
            }
        }
    }

    /**
     * Adds an obstacle to a grid that is made and divides the area anew, grown where needed to
     * hold the obstacle with the spacing around it.
     */
    public void add(@Nonnull PathNode node, double spacing) {
        Rect box = node.getBounds();
        List<Object> items = new ArrayList<>(obstacles);
        items.add(node);
        // The bounds only grow here and never shrink to fit the obstacles.
        double minX = Math.min(bounds.getMinX(), box.getMinX() - spacing);
        double minY = Math.min(bounds.getMinY(), box.getMinY() - spacing);
        double maxX = Math.max(bounds.getMaxX(), box.getMaxX() + spacing);
        double maxY = Math.max(bounds.getMaxY(), box.getMaxY() + spacing);
        notifyChanged(items, new Rect(minX, minY, maxX - minX, maxY - minY));
    }

    /**
     * The sorted coordinates of the area's borders and of the obstacle borders inside it, along
     * one axis.
     */
    private double[] cuts(double min, double max, boolean horizontal) {
        // This is the most cuts there can be: both area borders plus two per obstacle.
        double[] values = new double[2 + 2 * obstacles.size()];
        int count = 0;
        values[count++] = min;
        values[count++] = max;
        for (Object item : obstacles) {
            Rect box = ((PathNode) item).getBounds();
            double low = horizontal ? box.getMinX() : box.getMinY();
            double high = horizontal ? box.getMaxX() : box.getMaxY();
            // Only borders strictly inside the area become cuts. An obstacle reaching past the
            // area is clipped to its edges.
            if (low > min && low < max) {
                values[count++] = low;
            }
            if (high > min && high < max) {
                values[count++] = high;
            }
        }
        double[] sorted = Arrays.copyOf(values, count);
        Arrays.sort(sorted);
        int unique = 0;
        for (double value : sorted) {
            // Equal coordinates collapse to one cut, so no cell has zero width or height.
            if (unique == 0 || value > sorted[unique - 1]) {
                sorted[unique++] = value;
            }
        }
        return Arrays.copyOf(sorted, unique);
    }

    /**
     * The obstacles that cover the cell.
     */
    @Override
    public List<Object> findRoutes(@Nonnull Constraint cell) {
        // No cell straddles an obstacle border, so the cell's centre decides whether the obstacle
        // covers it. The test is strict, so an obstacle of zero width covers no cell.
        double x = (cell.getMinX() + cell.getMaxX()) * 0.5;
        double y = (cell.getMinY() + cell.getMaxY()) * 0.5;
        List<Object> result = new ArrayList<>();
        for (Object item : obstacles) {
            Rect box = ((PathNode) item).getBounds();
            if (x > box.getMinX() && x < box.getMaxX() && y > box.getMinY() && y < box.getMaxY()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The cells that the obstacle covers.
     */
    @Override
    public List<Object> findRoutesFor(@Nonnull PathNode node) {
        Rect box = node.getBounds();
        List<Object> result = new ArrayList<>();
        for (Constraint[] column : cells) {
            for (Constraint cell : column) {
                double x = (cell.getMinX() + cell.getMaxX()) * 0.5;
                double y = (cell.getMinY() + cell.getMaxY()) * 0.5;
                if (x > box.getMinX() && x < box.getMaxX() && y > box.getMinY() && y < box.getMaxY()) {
                    result.add(cell);
                }
            }
        }
        return result;
    }

    /**
     * The cells that share a side with the cell.
     */
    @Override
    public List<Object> listLanes(@Nonnull Constraint cell) {
        List<Object> result = new ArrayList<>();
        // A cell that is not in the current grid, such as the whole area or a dropped cell, has no
        // neighbours.
        int[] at = positions.get(cell);
        if (at == null) {
            return result;
        }
        int i = at[0];
        int j = at[1];
        // Neighbours come in the order j - 1, i + 1, j + 1, i - 1.
        if (j > 0) {
            result.add(cells[i][j - 1]);
        }
        if (i + 1 < cells.length) {
            result.add(cells[i + 1][j]);
        }
        if (j + 1 < cells[i].length) {
            result.add(cells[i][j + 1]);
        }
        if (i > 0) {
            result.add(cells[i - 1][j]);
        }
        return result;
    }

    /**
     * The cells that the rectangle overlaps or touches.
     */
    @Override
    public List<Object> listLanesIn(@Nonnull Rect rect) {
        List<Object> result = new ArrayList<>();
        for (Constraint[] column : cells) {
            for (Constraint cell : column) {
                // The comparisons are inclusive, so a cell that only touches the rectangle at a
                // side or corner is listed.
                if (cell.getMinX() <= rect.getMaxX() && cell.getMaxX() >= rect.getMinX()
                    && cell.getMinY() <= rect.getMaxY() && cell.getMaxY() >= rect.getMinY()) {
                    result.add(cell);
                }
            }
        }
        return result;
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    /**
     * Drops every cell, telling the observers of each.
     */
    @Override
    public void reset() {
        // The bounds and the observers are kept; only the cells and the obstacles are dropped.
        for (Constraint[] column : cells) {
            for (Constraint cell : column) {
                for (ExpansionObserver observer : observers) {
                    observer.onFinish(cell);
                }
            }
        }
        cells = new Constraint[0][0];
        positions.clear();
        obstacles = new ArrayList<>();
    }
}
