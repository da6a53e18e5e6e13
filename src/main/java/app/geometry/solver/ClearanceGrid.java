/*
 * Computes, for a node of a given size, where its center may be placed on a grid whose cell size
 * is the spacing. Inside the obstacle this is a rectangle (clearanceRect). Outside the obstacle,
 * each reach rectangle is grown by half the node and marked as blocked (visited). A step cost
 * comes from limit. computeClearance must run before getCost, isVisible and isBlocked, which only
 * read the state it sets.
 */
package app.geometry.solver;

import app.graph2.Cursor2;
import app.graph2.Guard;
import app.graph2.Point;
import app.graph2.Rect;

class ClearanceGrid {
    Rect obstacle;
    /**
     * Rectangles in world coordinates that the node must not overlap; computeClearance turns each
     * into blocked grid cells.
     */
    Guard reach;
    boolean blocked;
    double limit = Double.MAX_VALUE;
    boolean useClearance = true;
    private Guard visited;
    private Rect clearanceRect;
    private int cost;
    boolean visible;

    /**
     * Example for the first case: an obstacle at (0,0) sized 100x60 and a node of 20x10 give
     * center range (10,5,80,50), which at spacing 10 becomes the grid rectangle (1,1,7,4). When
     * blocked is set and the node fits only one way, the range is a line instead: along the
     * obstacle's bottom edge, or a vertical line through its center. When nothing fits, the
     * rectangle is null. A null obstacle leaves the rectangle unchanged.
     */
    void computeClearance(Rect node, double spacing) {
        double wH = node.getWidth() / 2.0D;
        String reason = FieldNames.abortReason();
        double hH = node.getHeight() / 2.0D;
        String reason1 = reason;
        clearance: {
            if (this.obstacle != null) {
                Rect r;
                if (node.getWidth() <= this.obstacle.getWidth() && node.getHeight() <= this.obstacle.getHeight()) {
                    r = new Rect(this.obstacle.getMinX() + wH, this.obstacle.getMinY() + hH, this.obstacle.getWidth() - node.getWidth(), this.obstacle.getHeight() - node.getHeight());
                    this.clearanceRect = expand(r, spacing, false);
                    if (reason1 == null) {
                        break clearance;
                    }
                }
                if (this.blocked && node.getWidth() <= this.obstacle.getWidth()) {
                    r = new Rect(this.obstacle.getMinX() + wH, this.obstacle.getMinY() + this.obstacle.getHeight(), this.obstacle.getWidth() - node.getWidth(), 0.0D);
                    this.clearanceRect = expand(r, spacing, false);
                    if (reason1 == null) {
                        break clearance;
                    }
                }
                if (this.blocked && node.getHeight() <= this.obstacle.getHeight()) {
                    r = new Rect(this.obstacle.getMinX() + this.obstacle.getWidth() / 2.0D, this.obstacle.getMinY() + hH, 0.0D, this.obstacle.getHeight() - node.getHeight());
                    this.clearanceRect = expand(r, spacing, false);
                    if (reason1 != null) {
                        this.clearanceRect = null;
                    }
                } else {
                    this.clearanceRect = null;
                }
            }
        }

        if (this.reach != null) {
            Cursor2 cursor = this.reach.cursor();

            while (cursor.hasMore()) {
                Rect r = (Rect) cursor.current();
                // Grows the reach rectangle by half the node size on every side, so any center
                // inside it would make the node overlap that rectangle.
                Rect blockedRect = new Rect(r.getMinX() - wH, r.getMinY() - hH, r.getWidth() + node.getWidth(), r.getHeight() + node.getHeight());
                this.visited.add(expand(blockedRect, spacing, true));
                cursor.advance();
                if (reason1 != null) {
                    return;
                }
            }
        }

        // Converts limit to grid steps, rounded up, e.g. limit 25 at spacing 10 gives 3; the
        // MAX_VALUE default means unbounded.
        this.cost = this.limit == Double.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.ceil(this.limit / spacing);
    }

    /**
     * When clearance is used, the cost is capped by the rounded-up diagonal of the clearance
     * rectangle, e.g. 7x4 gives ceil(8.06) = 9.
     */
    int getCost() {
        if (!this.useClearance) {
            return this.cost;
        } else if (this.clearanceRect == null) {
            return this.cost;
        } else {
            int clearanceDistance = (int)Math.ceil(Math.sqrt(this.clearanceRect.getWidth() * this.clearanceRect.getWidth() + this.clearanceRect.getHeight() * this.clearanceRect.getHeight()));
            return Math.min(this.cost, clearanceDistance);
        }
    }

    /**
     * A point inside any blocked cell is rejected first; after that, when clearance applies, the
     * point must also lie in the clearance rectangle.
     */
    boolean isVisible(Point position) {
        String reason = FieldNames.abortReason();
        boolean inside;
        check: {
            if (this.visited != null) {
                Cursor2 cursor = this.visited.cursor();
                while (cursor.hasMore()) {
                    inside = containsPoint((Rect) cursor.current(), position);
                    if (reason != null) {
                        break check;
                    }

                    if (inside) {
                        return false;
                    }

                    cursor.advance();
                    if (reason != null) {
                        break;
                    }
                }
            }

            inside = this.useClearance;
        }

        if (inside && this.clearanceRect != null) {
            return containsPoint(this.clearanceRect, position);
        }

        return true;
    }

    /**
     * True when there is an obstacle but the last computeClearance found no place for the node in
     * it.
     */
    boolean isBlocked() {
        return this.obstacle != null && this.clearanceRect == null;
    }

    /**
     * The heuristic mode rounds outward and adds one cell, so blocked areas over-cover, e.g.
     * (15,5,30,10) at distance 10 gives (1,0,4,2). The other mode rounds inward and drops one
     * cell, never below size 1.
     */
    private static Rect expand(Rect branch, double distance, boolean heuristic) {
        if (branch == null) {
            return null;
        } else {
            return heuristic ? new Rect((int)Math.floor(branch.minX / distance), (int)Math.floor(branch.minY / distance), (int) Math.ceil(branch.width / distance) + 1, (int)Math.ceil(branch.height / distance) + 1) : new Rect((int)Math.ceil(branch.minX / distance), (int)Math.ceil(branch.minY / distance), Math.max(1, (int)Math.floor(branch.width / distance) - 1), Math.max(1, (int)Math.floor(branch.height / distance) - 1));
        }
    }

    private static boolean containsPoint(Rect r, Point point) {
        // Bounds are inclusive on all four edges.
        return point.x >= r.minX && point.x - r.minX <= r.width && point.y >= r.minY && point.y - r.minY <= r.height;
    }

    ClearanceGrid() {
        this.reach = new Guard();
        this.visited = new Guard();
    }
}
