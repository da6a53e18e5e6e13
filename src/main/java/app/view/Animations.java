/*
 * Static factories that build Layer animations, each returning a new object of a concrete
 * animation class, for easing, timed jobs, pauses, motion along a path, sequences and graph
 * element changes. The easing helpers all route to easeCustom. delayed puts a timer layer and the
 * given layer into parallel. The append and concatenate helpers build a TimedSequence and set its
 * running flag from checkRunning, which the shorter overloads set to true. The class has no
 * fields, so calls share no state.
 */
package app.view;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph.labels.Appearance;
import app.diagram.ports.location.Overlay;
import app.geometry.AnchorLocation;
import app.geometry.Interactive;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.util.Views;

final class Animations
{
    /**
     * Private constructor: the class is used only through its static methods.
     */
    private Animations()
    { }

    @Nonnull
    static final Layer ease(@Nonnull Layer layer, double order)
    {
        // Keeps the caller's order and fixes the factor at 0.5; easeInOut below fixes both order
        // and factor at 0.5.
        return easeCustom(layer, order, 0.5);
    }

    @Nonnull
    static final Layer easeInOut(@Nonnull Layer layer)
    {
        return easeCustom(layer, 0.5, 0.5);
    }

    @Nonnull
    static final Layer easeCustom(@Nonnull Layer layer, double order, double factor)
    {
        return new EasedAnimation(layer, order, factor);
    }

    /**
     * parallel wraps the two-element list in a SequenceAnimation, with the timer placed before
     * layer in the list.
     */
    @Nonnull
    public static final Layer delayed(@Nonnull Layer layer, @Nonnull Duration delay)
    {
        // A blank timer animation precedes the main animation
        return parallel(java.util.Arrays.asList(new Layer[]{
                Layer.timer(delay),
                layer
        }));
    }

    /**
     * TimedAnimation2 receives the progress callback and the duration; pause builds the same class
     * with a null callback.
     */
    @Nonnull
    static final Layer animateJob(@Nonnull ProgressListener onProgress, @Nonnull Duration duration)
    {
        return new TimedAnimation2(onProgress, duration);
    }

    @Nonnull
    static final <T
            extends Layer> Layer appendAll(@Nonnull Layer layer, @Nonnull Iterable<T> layers)
    {
        return appendAllChecked(layer, layers, true);
    }

    @Nonnull
    static final <T
            extends Layer> Layer appendAllChecked(@Nonnull Layer layer, @Nonnull Iterable<T> layers, boolean checkRunning)
    {
        // The given layer is added first, ahead of every element of layers.
        var result = new TimedSequence();
        // Receives checkRunning as given; appendAll always passes true.
        result.setRunning(checkRunning);
        result.add(layer);
        boolean guard = Canvas.isBranchGuard();

        for (var child : layers)
        {
            if (!guard) { return result; }
            result.add(child);
        }
        return result;
    }

    @Nonnull
    static final <T
            extends Layer> Layer parallel(@Nonnull Iterable<T> layers)
    {
        // Builds a SequenceAnimation, while concatenate and the append helpers build a
        // TimedSequence.
        return new SequenceAnimation(layers);
    }

    @Nonnull
    static final <T
            extends Layer> Layer concatenateChecked(@Nonnull Iterable<T> layers,
                                                    boolean checkRunning)
    {
        // Unlike appendAllChecked there is no leading layer: the sequence is built straight from
        // layers.
        var result = new TimedSequence(layers);
        result.setRunning(checkRunning);
        return result;
    }

    @Nonnull
    static final <T
            extends Layer> Layer concatenate(@Nonnull Iterable<T> layers)
    {
        return concatenateChecked(layers, true);
    }

    @Nonnull
    static final Layer pause(@Nonnull Duration duration)
    {
        // Reuses TimedAnimation2 with null where animateJob passes a progress callback.
        return new TimedAnimation2(null, duration);
    }

    @Nonnull
    static final Layer moveAlong(@Nonnull Path path, @Nonnull Interactive target, @Nonnull Duration duration)
    {
        return new PathAnimation(target, path, duration);
    }

    @Nonnull
    static final Layer animateAll(
            @Nonnull Graph layout,
            @Nullable KeyValueAccess<Node2, PointView> module,
            @Nullable KeyValueAccess<Component2, AnchorLocation[]> link,
            @Nullable KeyValueAccess<Endpoint2, Overlay> port,
            @Nullable KeyValueAccess<Binding, Appearance> label,
            @Nonnull Duration duration)
    {
        // Any of the four accessors may be null; all are handed to AnimationPlan unchanged,
        // together with the graph and the duration.
        return new AnimationPlan(layout, module, link, port, label, duration);
    }

    @Nonnull
    static final Layer animateSize(
            @Nonnull Graph context,
            @Nonnull Binding key,
            @Nonnull Appearance value,
            @Nonnull Duration duration)
    {
        // This and the next helpers each pair the graph with one element, its target shape, path,
        // rectangle or point, and a duration.
        return new ShapeMorph(context, key, value, duration);
    }

    @Nonnull
    static final Layer animatePath(
            @Nonnull Graph context,
            @Nonnull Component2 link,
            @Nonnull AnchorLocation[] anchors,
            @Nonnull Point source,
            @Nonnull Point target,
            @Nonnull Duration duration)
    {
        return new TimedAnimation(context, link, anchors, source, target, duration);
    }

    @Nonnull
    static final Layer animateRect(@Nonnull Graph context,
                                   @Nonnull Endpoint2 port,
                                   @Nonnull Overlay rect,
                                   @Nonnull Duration duration)
    {
        return new LocationAnimation(context, port, rect, duration);
    }

    @Nonnull
    static final Layer animatePoint(@Nonnull Graph context,
                                    @Nonnull Node2 module,
                                    @Nonnull PointView point,
                                    @Nonnull Duration duration)
    {
        return new StripeInterpolator(context, module, point, duration);
    }

    @Nonnull
    static final Layer animateCurve(@Nonnull GraphContext graph,
                                    @Nonnull double[] variables,
                                    @Nonnull double[] functionValues)
    {
        return new AnimationSequence(graph, variables, functionValues);
    }
}
