/*
 * A chain link that runs its own list of algorithms as one step: layout links them in order, hands
 * the last one this chain's follower, and starts the first.
 */
package app.layout;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class LinkedChain extends ChainLink
{
    private List<Object> links = new ArrayList<Object>();

    public LinkedChain()
    {
        super((Layouter)null);
    }

    public LinkedChain(@Nonnull LayoutAlgorithm first, @Nonnull LayoutAlgorithm second)
    {
        this();
        links.add(first);
        links.add(second);
    }

    public void prepend(@Nonnull LayoutAlgorithm algo)
    {
        links.add(0, algo);
    }

    @Nonnull
    public List<Object> getLinks()
    {
        return links;
    }

    public void append(@Nonnull LayoutAlgorithm algo)
    {
        links.add(algo);
    }

    @Override
    public void layout(@Nonnull Graph graph)
    {
        // Needs at least one link, which the no-argument constructor does not add; rewiring on
        // each run lets a later setNext on this chain reach the last link.
        for (int i = 0; i < (links.size() - 1); i++)
        {
            linkAt(i).setNext(linkAt(i + 1));
        }
        linkAt(links.size() - 1).setNext(getNext());
        linkAt(0).layout(graph);
    }

    private LayoutAlgorithm linkAt(int index)
    {
        return (LayoutAlgorithm)links.get(index);
    }
}
