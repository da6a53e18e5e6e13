package app.layout;

import app.graph2.Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The port candidates of a node, each with the number of edge ends it can take. Routers read it
 * for each node under NODE_CANDIDATES_KEY.
 */
public class EdgeLabel2 implements Iterable<EdgeLabel2.Item>
{
    /** The candidate set (an EdgeLabel2) of each node. */
    @Nonnull
    public static final Key<EdgeLabel2> NODE_CANDIDATES_KEY =
        new Key<>(EdgeLabel2.class, EdgeLabel2.class, "PortCandidateSet", "NodeDpKey");

    /**
     * One candidate of the set and how many edge ends it takes.
     */
    public interface Item
    {
        @Nonnull
        Attribute getPoint();

        /** The number of edge ends the candidate takes. */
        int getIndex();
    }

    /**
     * Candidates keep their adding order, and the same candidate may be added twice.
     */
    private final List<Item> items = new ArrayList<>();

    /**
     * Adds a candidate that takes any number of edge ends.
     */
    public void add(@Nonnull Attribute candidate)
    {
        // Integer.MAX_VALUE stands for a candidate without a limit.
        add(candidate, Integer.MAX_VALUE);
    }

    /**
     * Adds a candidate that takes at most the given number of edge ends.
     */
    public void add(@Nonnull final Attribute candidate, final int capacity)
    {
        // A capacity of zero or below is rejected before anything is added.
        if (capacity < 1)
        {
            throw new IllegalArgumentException("capacity < 1");
        }
        items.add(new Item()
        {
            @Override
            public Attribute getPoint()
            {
                return candidate;
            }

            @Override
            public int getIndex()
            {
                return capacity;
            }
        });
    }

    /**
     * The candidates in the order they were added.
     */
    @Nonnull
    public Iterator<Item> items()
    {
        // The iterator works on an unmodifiable view, so its remove throws.
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    @Nonnull
    public Iterator<Item> iterator()
    {
        return items();
    }

    public int getCount()
    {
        return items.size();
    }
}
