package A.A.A.C.L.penalty;

import app.graph2.Guard;
import app.layout.Alignment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The entrance of a path into a grid cell ({@link Constraint}): the side interval it crosses
 * ({@link Domain}), the direction it moves in, the entrance it came from and the cost of the path
 * up to here. A chain of entrances, followed through {@link #getPrevious()}, is a path through the
 * grid.
 */
public class Expansion {

    private final Constraint constraint;
    private Expansion previous;
    private Expansion nextExpansion;
    private Domain domain;
    private Alignment alignment;
    private double cost;
    private boolean flagged;
    private LaneLink link;
    /**
     * Set on the expansions where two runs of a path are joined.
     */
    boolean marked;
    /**
     * The expansion's place in the search queue, null while it is not queued.
     */
    BinaryHeap.HeapNode queueNode;
    /**
     * What the crossing stage remembers of the links it passed beside on the way into this
     * entrance ({@link GeometryCache.MemoEntry}), null where it passed none.
     */
    Guard pathList;
    /**
     * The edge distance stage's memo ({@link MinEdgeDistancePenalty}): the entrance whose path map
     * this one shares, the path segments met in this entrance's cell and, per cell, the path
     * segments met there since the anchor.
     */
    Expansion anchor;
    Guard paths;
    java.util.Map pathMap;
    /**
     * A new expansion takes part in the search until something sets it inactive.
     */
    private boolean active = true;
    private boolean terminal;
    private boolean extension;

    /**
     * Creates the entrance into the given cell, with no predecessor, domain or direction yet.
     */
    public Expansion(@Nonnull Constraint constraint) {
        this.constraint = constraint;
    }

    /**
     * A copy of the entrance: the same cell, predecessor, domain, direction, cost, flag and link.
     */
    public Expansion(@Nonnull Expansion other) {
        // The copy does not take over the following entrance, queue place, marked flag, memo
        // fields, terminal or extension flags. It starts unqueued and active, and on no traced
        // path.
        this(other.constraint);
        this.previous = other.previous;
        this.domain = other.domain;
        this.alignment = other.alignment;
        this.cost = other.cost;
        this.flagged = other.flagged;
        this.link = other.link;
    }

    /**
     * The cell entered.
     */
    @Nonnull
    public Constraint getConstraint() {
        return constraint;
    }

    /**
     * The entrance the path came from, null at the start of a path.
     */
    @Nullable
    public Expansion getPrevious() {
        return previous;
    }

    public void setPrevious(@Nullable Expansion previous) {
        this.previous = previous;
    }

    /**
     * The entrance that follows this one on a traced path ({@link Bucket}), null at its end and
     * in a search.
     */
    @Nullable
    public Expansion getNextExpansion() {
        return nextExpansion;
    }

    void setNextExpansion(@Nullable Expansion next) {
        this.nextExpansion = next;
    }

    /**
     * The link that leads from this entrance to the next one on a traced path, null at its end.
     */
    @Nullable
    public LaneLink getNextLane() {
        // Each entrance keeps the link that leads into it, so the link onward is the one stored on
        // the following entrance.
        return nextExpansion != null ? nextExpansion.getLink() : null;
    }

    /**
     * The part of the cell's side that the path crosses to enter it.
     */
    @Nullable
    public Domain getDomain() {
        return domain;
    }

    public void setDomain(@Nullable Domain domain) {
        this.domain = domain;
    }

    /**
     * The direction the path moves in when it enters the cell.
     */
    @Nullable
    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(@Nullable Alignment alignment) {
        this.alignment = alignment;
    }

    /**
     * The cost of the path from its start up to this entrance.
     */
    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * Whether the path has changed its direction at this entrance or before it.
     */
    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Whether the expansion still takes part in the search; a cleared search queue deactivates
     * the expansions it held.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The link that leads through the cell from the previous entrance to this one, null at the
     * start of a path.
     */
    @Nullable
    public LaneLink getLink() {
        return link;
    }

    public void setLink(@Nullable LaneLink link) {
        this.link = link;
    }

    /**
     * Whether the path turns back here: it enters the cell against the direction it entered the
     * cell before with.
     */
    public boolean isReversed() {
        // This is false at the start of a path and whenever either direction is unset.
        return previous != null && alignment != null && previous.alignment != null
            && alignment == previous.alignment.opposite();
    }

    /**
     * Whether the expansion ends its path: its cell lies at the goal.
     */
    public boolean isTerminal() {
        return terminal;
    }

    public void setTerminal(boolean terminal) {
        this.terminal = terminal;
    }

    /**
     * Whether the expansion no longer continues the first run of its path: it or an expansion
     * before it changed the direction or the domain, or came through a link of several segments.
     */
    public boolean isExtension() {
        return extension;
    }

    public void setExtension(boolean extension) {
        this.extension = extension;
    }
}
