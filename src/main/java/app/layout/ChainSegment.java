/*
 * Runs an ordered list of layout algorithms as one Layouter, ending in a fixed tail that receives
 * the graph after the last link.
 */
package app.layout;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

class ChainSegment implements Layouter
{
    private List<Object> links = new ArrayList<Object>();
    private Layouter tail;

    public ChainSegment(LayoutAlgorithm first, Layouter end)
    {
        prepend(first);
        tail = end;
    }

    public void prepend(LayoutAlgorithm algo)
    {
        links.add(0, algo);
    }

    public List<Object> getLinks()
    {
        return links;
    }

    public void append(LayoutAlgorithm algo)
    {
        links.add(algo);
    }

    @Override
    public void layout(@Nonnull Graph graph)
    {
        // Wiring is redone on every run, so links added by prepend or append after construction
        // take part; the constructor adds one link, so the last index below is valid.
        for (int i = 0; i < (links.size() - 1); i++)
        {
            linkAt(i).setNext(linkAt(i + 1));
        }
        linkAt(links.size() - 1).setNext(tail);
        linkAt(0).layout(graph);
    }

    private LayoutAlgorithm linkAt(int index)
    {
        return (LayoutAlgorithm)links.get(index);
    }
}
