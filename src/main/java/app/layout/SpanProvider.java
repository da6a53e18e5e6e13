package app.layout;

import javax.annotation.Nonnull;

/**
 * Gives the two ends of a span.
 */
public interface SpanProvider extends LabelState
{
    @Nonnull
    LabelFactory getStart();

    @Nonnull
    PathValue getEnd();

    /** The label itself (a label that is no holder gets one over its box). */
    @Nonnull
    default LabelHolder getLabel()
    {
        if (this instanceof LabelHolder)
            return (LabelHolder) this;
        LabelHolder holder = new LabelHolder();
        holder.setBox(getBox());
        return holder;
    }

    /** The label's model parameter (same as getValue). */
    default Object getSide()
    {
        return getValue();
    }

    /** Same as setValue. */
    default void setShape(@Nonnull Object tag)
    {
        setValue(tag);
    }
}
