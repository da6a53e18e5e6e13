/*
 * Runs a list of child layouters one after another on the same graph, in the order they were
 * added.
 */
package app.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

public class CompositeStep implements Layouter
{
    /**
     * getChildren hands out this very list, so changes made through it alter what layout runs, and
     * setChildren swaps in the caller's list itself.
     */
    List<Layouter> children = new ArrayList<>();

    @Override
    public void layout(@Nonnull Graph graph)
    {
        if (this.children.size() > 0)
        {
            Iterator iterator = this.children.iterator();

            while (iterator.hasNext())
            {
                Layouter child = (Layouter)iterator.next();
                child.layout(graph);
            }

        }
    }

    public void addChild(@Nonnull Layouter axis)
    {
        // Inserting at index size() appends, so children run in the order they were added.
        this.children.add(this.children.size(), axis);
    }

    /**
     * Appends the elements in the collection's iteration order, after any existing children.
     */
    public void addAllChildren(@Nonnull Collection<Layouter> axii)
    {
        Iterator iterator = axii.iterator();

        while (iterator.hasNext())
        {
            Layouter axis = (Layouter)iterator.next();
            this.children.add(this.children.size(), axis);
        }

    }

    @Nonnull
    public List<Layouter> getChildren()
    {
        return this.children;
    }

    public void setChildren(@Nonnull List<Layouter> children)
    {
        this.children = children;
    }

    public void clearChildren()
    {
        this.children.clear();
    }
}
