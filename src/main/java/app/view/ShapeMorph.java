/*
 * Morphs an element's label from its current appearance to a target appearance over a fixed
 * duration. start() records the current appearance and swaps in a free placement built around a
 * movable rectangle. seek() then reshapes that rectangle by blending the bounds computed for the
 * start and end appearances. reset() jumps straight to the target. start() must run before seek(),
 * because seek() reads the recorded appearance and the rectangle.
 */
package app.view;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.graph.labels.Appearance;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;

import java.time.Duration;

import javax.annotation.Nonnull;

/**
 * Smoothly transitions between two appearances of an item.
 */
final class ShapeMorph implements Layer
{
    private final Duration duration;

    private final Graph host;
    private final Binding element;
    private final Appearance endState;
    /**
     * Created by start() and resized, rotated and moved by every seek() call.
     */
    private OrientedRect2 morphPath;
    /**
     * Captured in start(); until then it is null.
     */
    private Appearance startState;

    /**
     * @param host the host
     * @param element morph object
     * @param style target appearance
     * @param duration length of the morph operation
     */
    public ShapeMorph(@Nonnull Graph host, @Nonnull Binding element, @Nonnull Appearance style, @Nonnull Duration duration)
    {
        this.duration = duration;
        this.host = host;
        this.element = element;
        this.endState = style;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void start()
    {
        startState = element.getLayoutParameter();

        // An identical appearance (by reference) or an element no longer in the host makes the
        // whole morph a no-op; seek() and reset() repeat this test.
        if (startState == endState || !(host.containsItem(element)))
        {
            return;
        }

        // Switches to a free placement for morphed painting.
        morphPath = new OrientedRect2(0, 0, 10, 10, 0, -1);
        // Copies the element's current label position into the rectangle before it becomes the
        // free placement.
        morphPath.set(ControlFlags.getLabelPosition(element));
        host.setLabelAppearance(element, app.graph.labels.Painter.INSTANCE.createLayoutPlacement(morphPath));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void seek(double position)
    {
        final boolean exec = Canvas.earlyExit();

        if (endState == startState || !(host.containsItem(element)))
        {
            return;
        }

        // At position 1 or beyond, the target appearance is set directly.
        if (position >= 1.0)
        {
            host.setLabelAppearance(element, endState);

            if (exec)
            {
                return;
            }
        }

        final OrientedRect svbs = startState.getModel().computeBounds(element, startState);
        final OrientedRect evbs = endState.getModel().computeBounds(element, endState);
        // posIv weights the start value, e.g. position 0.25 blends 75% start with 25% end.
        final double posIv = 1.0 - position;

        morphPath.setWidth(lerp(position, posIv, svbs.getWidth(), evbs.getWidth()));
        morphPath.setHeight(lerp(position, posIv, svbs.getHeight(), evbs.getHeight()));

        do
        {
            // Equal orientation vectors are copied without going through angles.
            if (evbs.getCos() == svbs.getCos() && evbs.getSin() == svbs.getSin())
            {
                morphPath.setDimensions(evbs.getCos(), evbs.getSin());

                if (exec)
                {
                    break;
                }
            }

            // atan2 returns values in (-π, π], so adding 2π keeps both angles positive.
            double sv = Math.atan2(svbs.getSin(), svbs.getCos()) + Math.PI * 2;
            double ev = Math.atan2(evbs.getSin(), evbs.getCos()) + Math.PI * 2;

            if (Math.abs(sv - ev) > Math.PI)
            {
                if (sv < ev)
                {
                    sv += Math.PI * 2;

                    if (!exec)
                    {
                        ev += Math.PI * 2;
                    }
                }
                else
                {
                    // Raising the smaller angle keeps the turn short: start angle 3 gives sv 9.283
                    // and end angle -3 gives ev 3.283, a gap of 6 > π; ev becomes 9.566, leaving a
                    // gap of 0.283.
                    ev += Math.PI * 2;
                }
            }

            // The rotation is stored as its cosine and sine.
            double rot = ev * position + sv * (1 - position);
            morphPath.setDimensions(Math.cos(rot), Math.sin(rot));
        }
        while (false);

        final Point si = OrientedRectUtils.getCenter(svbs);
        final Point comp = OrientedRectUtils.getCenter(evbs);

        OrientedRectUtils.setCenter(morphPath, new Point(lerp(position, posIv, si.x, comp.x),
                lerp(position, posIv, si.y, comp.y)));
    }

    private static double lerp(double position, double posIv, double startValue, double endValue)
    {
        // Equal ends return the start value exactly, with no rounding from the blend.
        return startValue != endValue ? startValue * posIv + endValue * position : startValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void reset()
    {
        // Applies the target appearance even when the morph did not reach position 1.
        if (endState != startState && host.containsItem(element))
        {
            host.setLabelAppearance(element, endState);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public final Duration getDuration()
    {
        return duration;
    }
}
