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
}
