package app.layout;

import javax.annotation.Nullable;

/**
 * A layouter that can be given a parent layouter. The parent may be null.
 */
public interface LayoutAlgorithm extends Layouter
{
    @Nullable Layouter getParent();

    void setParent(@Nullable Layouter parent);
}
