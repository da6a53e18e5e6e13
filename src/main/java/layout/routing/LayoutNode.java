package layout.routing;

import javax.annotation.Nullable;

/**
 * A swim lane of the layered layout: the nodes assigned to it are placed side by side in one
 * column. Lanes are ordered by rank, then by their client objects; a fixed lane keeps its rank
 * while the layout orders the others.
 */
public class LayoutNode implements Comparable<Object> {

    @Nullable
    private final Object client;
    private int rank;
    private boolean fixed;
    private int index;

    public LayoutNode(@Nullable Object client, int rank, boolean fixed) {
        this.client = client;
        this.rank = rank;
        this.fixed = fixed;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * The position of this lane among all lanes, as the layout computed it.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Orders by rank, then by the client objects when they are comparable.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(Object o) {
        LayoutNode other = (LayoutNode) o;
        if (rank != other.rank) {
            return rank < other.rank ? -1 : 1;
        }
        if (client instanceof Comparable && other.client != null && client.getClass() == other.client.getClass()) {
            return ((Comparable) client).compareTo(other.client);
        }
        return 0;
    }
}
