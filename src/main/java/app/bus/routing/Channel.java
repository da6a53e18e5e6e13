package app.bus.routing;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Point;

import java.util.Comparator;

/**
 * A sight patch of the orthogonal sweep line made when channels are preferred: a free corridor
 * between obstacles that keeps the patches crossing it. The segment distribution of
 * A.A.A.C.L.SegmentDistributionStage registers the edge segments running in it (entries, at their
 * position across the channel with their range along it), the entries of crossing channels that
 * cut it (blockers), and the slots offered to the edges at the nodes on either side of it.
 */
public class Channel extends CrossingBar {

    /** The channels beside this one whose end across touches its start (set by the sweep line). */
    public final Guard before = new Guard();

    /** The channels beside this one whose start across touches its end (set by the sweep line). */
    public final Guard after = new Guard();

    /**
     * Created on the first addEntry. Until then the readers treat the channel as having no
     * entries.
     */
    private Guard entries;

    private final Guard blockers = new Guard();

    private Guard slots;

    private Guard reversedSlots;

    /**
     * Set only by getSlots, and read by isBlocked to pick which end of the channel its range
     * starts from.
     */
    private boolean lastReversed;

    /** A segment of an edge in a channel: its position across and its range along the channel. */
    public static final class Entry {
        public double position;
        public double low;
        public double high;
        public final Edge edge;

        Entry(Edge edge, double position, double low, double high) {
            this.edge = edge;
            this.position = position;
            // The range is ordered here, so callers may pass its ends in either order. Example:
            // low 8 and high 3 give 3 to 8.
            this.low = Math.min(low, high);
            this.high = Math.max(low, high);
        }
    }

    /** A place across the channel offered to an edge end, with the length along it that is free. */
    public static final class Slot {
        public final double width;
        public final double position;
        /** Set for a slot at the position of existing entries. */
        public boolean occupied;
        /** The slot's node in the segment distribution's matching graph. */
        public Node2 node;

        Slot(double position, double width) {
            this.position = position;
            this.width = width;
        }
    }

    Channel(double initialX, double initialY, double endX, double endY, boolean vertical) {
        super(initialX, initialY, endX, endY, vertical);
    }

    /** Registers a segment of edge at position across the channel, running from low to high along it. */
    public Entry addEntry(Edge edge, double position, double low, double high) {
        if (entries == null) {
            entries = new Guard();
        }
        Entry entry = new Entry(edge, position, low, high);
        entries.add(entry);
        return entry;
    }

    /**
     * The entry of edge that reaches furthest toward the nodes on the reversed side (the start
     * along) or, without reversed, toward the other side; null when the edge has none here.
     */
    public Entry getEntry(Edge edge, boolean reversed) {
        Entry found = null;
        for (Cursor2 c = entries == null ? null : entries.cursor(); c != null && c.ok(); c.advance()) {
            Entry entry = (Entry) c.current();
            // The comparisons are strict, so among entries of equal reach the first in list order
            // is kept.
            if (entry.edge == edge && (found == null || (reversed ? entry.low < found.low : entry.high > found.high))) {
                found = entry;
            }
        }
        return found;
    }

    /** The first entry of edge; null when the edge has none here. */
    public Entry getEntry(Edge edge) {
        // First means first in list order, which sortEntries can change.
        for (Cursor2 c = entries == null ? null : entries.cursor(); c != null && c.ok(); c.advance()) {
            if (((Entry) c.current()).edge == edge) {
                return (Entry) c.current();
            }
        }
        return null;
    }

    public void removeEntry(Entry entry) {
        if (entries != null) {
            entries.remove(entry);
        }
    }

    /**
     * Only the position changes. The range stays, and the list is not re-sorted, so position order
     * needs another sortEntries.
     */
    public void moveEntry(Entry entry, double position) {
        entry.position = position;
    }

    /** Takes the position and range of the segment from start to end for entry. */
    public void updateEntry(Entry entry, Point start, Point end) {
        // A vertical channel takes its position from x and its range from y. The position comes
        // from start alone.
        entry.position = isVertical() ? start.x : start.y;
        entry.low = isVertical() ? Math.min(start.y, end.y) : Math.min(start.x, end.x);
        entry.high = isVertical() ? Math.max(start.y, end.y) : Math.max(start.x, end.x);
    }

    /** The entries, or null when no segment was ever registered. */
    public Cursor2 entries() {
        return entries == null ? null : entries.cursor();
    }

    /** Orders the entries by position, ascending or descending. */
    public void sortEntries(boolean ascending) {
        if (entries != null) {
            // Equal positions compare as 0, so the relative order of such entries depends on the
            // sort.
            Comparator<Object> order = (a, b) -> Double.compare(((Entry) a).position, ((Entry) b).position);
            entries.sort(ascending ? order : order.reversed());
        }
    }

    /** The highest position of an entry, or NaN without entries. */
    public double getHighestEntry() {
        double result = Double.NaN;
        for (Cursor2 c = entries(); c != null && c.ok(); c.advance()) {
            double position = ((Entry) c.current()).position;
            // The NaN seed is replaced by the first position, so NaN is returned only when there
            // are no entries.
            result = Double.isNaN(result) ? position : Math.max(result, position);
        }
        return result;
    }

    /** The lowest position of an entry, or NaN without entries. */
    public double getLowestEntry() {
        double result = Double.NaN;
        for (Cursor2 c = entries(); c != null && c.ok(); c.advance()) {
            double position = ((Entry) c.current()).position;
            result = Double.isNaN(result) ? position : Math.min(result, position);
        }
        return result;
    }

    /** Records an entry of a crossing channel that cuts this one. */
    public void addBlocker(Entry entry) {
        blockers.add(entry);
    }

    public void clearBlockers() {
        blockers.clear();
    }

    /**
     * Whether a segment of edge at position across, running from the channel's end on the side of
     * the slots last handed out to limit, would cross a blocker of another edge.
     */
    public boolean isBlocked(double position, double limit, Edge edge) {
        // Call getSlots for the wanted side before this, since that call sets lastReversed.
        double from = lastReversed ? getStartAlong() : limit;
        double to = lastReversed ? limit : getEndAlong();
        // Every bound is exclusive. Example: a blocker at position 5 spanning 0 to 10 blocks
        // positions 1 and 9 but not 0 or 10, and blocks only when 5 lies strictly inside from to
        // to.
        for (Cursor2 c = blockers.cursor(); c.ok(); c.advance()) {
            Entry blocker = (Entry) c.current();
            if (blocker.edge != edge && blocker.low < position && position < blocker.high
                    && blocker.position > from && blocker.position < to) {
                return true;
            }
        }
        return false;
    }

    /** Adds a slot for the nodes on the reversed or the other side, kept in ascending position. */
    public Slot addSlot(double position, double width, boolean reversed) {
        // Each side's list is created on its first slot, so getSlots returns null for a side that
        // never got one.
        Guard list = reversed ? reversedSlots : slots;
        if (list == null) {
            list = new Guard();
            if (reversed) {
                reversedSlots = list;
            } else {
                slots = list;
            }
        }
        Slot slot = new Slot(position, width);
        ListNode cell = list.firstCell();
        while (cell != null && ((Slot) cell.getValue()).position <= position) {
            cell = list.prevNode(cell);
        }
        if (cell == null) {
            list.add(slot);
        } else {
            list.insertBefore(slot, cell);
        }
        return slot;
    }

    /** The slots for the nodes on the reversed or the other side, or null when none were made. */
    public Guard getSlots(boolean reversed) {
        // This call also sets lastReversed, which decides the range isBlocked checks.
        lastReversed = reversed;
        return reversed ? reversedSlots : slots;
    }

    /** Drops the slots of one side, so that they are made again. */
    public void clearSlots(boolean reversed) {
        // Until the next addSlot for that side, getSlots returns null for it.
        if (reversed) {
            reversedSlots = null;
        } else {
            slots = null;
        }
    }
}
