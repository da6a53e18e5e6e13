/*
 * Merges several PathSource objects into one by forwarding each query to every source in iteration
 * order and concatenating the results into a fresh ArrayList. The Iterable constructor keeps the
 * caller's collection, so sources added to it later are included in later queries, while the
 * varargs one wraps the array with Views.asList. Duplicates across sources are kept.
 */
package app.view.input;

import java.util.ArrayList;

import app.util.CollectionUtils;
import app.util.Views;

/**
 * Provides a combined view of several
 * {@link PathSource} presentations.
 */
class SourceUnion implements PathSource
{
    public SourceUnion(final Iterable<PathSource> presentations)
    {
        this.sources = presentations;
    }

    public SourceUnion(final PathSource... presentations)
    {
        this.sources = Views.asList(presentations);
    }

    @Override
    public final Iterable<SnapPoint> pointsAlong(final ToolContext context, final SnapPoint location)
    {
        // Results are appended source by source; sources yielding [a, b] and [c] give [a, b, c].
        ArrayList<SnapPoint> allPoints = new ArrayList<>();
        final boolean abort = FeatureFlags.isDisabled();

        SOURCE_LOOP:
        {
            for (final PathSource source : this.sources)
            {
                // When FeatureFlags.isDisabled() is true the loop stops before querying any
                // source, so the result is empty.
                if (abort)
                    break SOURCE_LOOP;

                CollectionUtils.addAll(allPoints, source.pointsAlong(context, location));

                if (abort)
                    break;
            }
        }

        return allPoints;
    }

    @Override
    public final Iterable<SnapPoint> segmentsAlong(final ToolContext context,
        final SnapPoint location)
    {
        // Unlike pointsAlong, gated by isLoopEnabled: when it is false no source is queried and an
        // empty list is returned.
        ArrayList<SnapPoint> allSegments = new ArrayList<>();
        // The three methods below combine results the same way.
        final boolean enabled = FeatureFlags.isLoopEnabled();

        SOURCE_LOOP:
        {
            for (final PathSource source : this.sources)
            {
                if (!enabled)
                    break SOURCE_LOOP;

                CollectionUtils.addAll(allSegments, source.segmentsAlong(context, location));

                if (!enabled)
                    break;
            }
        }

        return allSegments;
    }

    @Override
    public final Iterable<SnapPoint> points(final ToolContext context)
    {
        ArrayList<SnapPoint> allPoints = new ArrayList<>();
        final boolean enabled = FeatureFlags.isLoopEnabled();

        SOURCE_LOOP:
        {
            for (final PathSource source : this.sources)
            {
                if (!enabled)
                    break SOURCE_LOOP;

                // A source returning no points adds nothing, leaving the order of the others
                // unchanged.
                CollectionUtils.addAll(allPoints, source.points(context));

                if (!enabled)
                    break;
            }
        }

        return allPoints;
    }

    @Override
    public final Iterable<SnapPoint> segments(final ToolContext context)
    {
        // A new list per call, so callers may modify the result without affecting the sources or
        // later calls.
        ArrayList<SnapPoint> allSegments = new ArrayList<>();
        final boolean enabled = FeatureFlags.isLoopEnabled();

        SOURCE_LOOP:
        {
            for (final PathSource source : this.sources)
            {
                if (!enabled)
                    break SOURCE_LOOP;

                CollectionUtils.addAll(allSegments, source.segments(context));

                if (!enabled)
                    break;
            }
        }

        return allSegments;
    }

    // Fields
    
    private Iterable<PathSource> sources;
}
