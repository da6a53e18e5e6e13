package app.layout;

import javax.annotation.Nullable;

/**
 * A layouter that can be given a parent layouter. The parent may be null.
 */
public interface LayoutAlgorithm extends Layouter
{
    @Nullable Layouter getParent();

    void setParent(@Nullable Layouter parent);

    /** The step that runs after this one; the same as the parent. */
    @Nullable
    default Layouter getNext()
    {
        return getParent();
    }

    default void setNext(@Nullable Layouter next)
    {
        setParent(next);
    }
}
