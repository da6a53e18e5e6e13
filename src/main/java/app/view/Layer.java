package app.view;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.KeyValueAccess;
import app.binding.Direction3;
import app.binding.Node2;
import app.graph.labels.Appearance;
import app.diagram.ports.location.Overlay;
import app.geometry.AnchorLocation;
import app.geometry.Interactive;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.layout.NodeCopier;

import java.time.Duration;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * An animation together with factories for common animations.
 */
public interface Layer
{
	/**
	 * Starts the animation
	 */
	void start();

	/**
	 * Updates the animation to the given <var>alpha</var>.
	 *
	 * @param alpha
	 */
	void seek(double alpha);

	/**
	 * Resets the animation
	 */
	void reset();

	/**
	 * Returns the duration of the animation.
	 *
	 * @return
	 */
	@Nonnull
	Duration getDuration();

	/**
	 * Eases the given animation with a pivot of 0.5.
	 *
	 * @param delegate The animation to ease
	 * @param strength The influence of the ease
	 * @return
	 */
	static Layer withEasing(Layer delegate, double strength)
	{
		// Same as withPivot with the pivot fixed at 0.5.
		return withPivot(delegate, strength, 0.5d);
	}

	/**
	 * Eases the given animation with a strength and pivot of 0.5.
	 *
	 * @param delegate The animation to ease
	 * @return
	 */
	static Layer withDefaultEasing(Layer delegate)
	{
		// Strength and pivot are both 0.5.
		return withPivot(delegate, 0.5d, 0.5d);
	}

	/**
	 * Eases the given animation.
	 *
	 * @param delegate The animation to ease
	 * @param strength The influence of the ease
	 * @param pivot
	 * @return
	 */
	static Layer withPivot(Layer delegate, double strength, double pivot)
	{
		// All the easing factories end here.
		return Animations.easeCustom(delegate,
									 strength,
									 pivot);
	}

	/**
	 *
	 * @param value
	 * @return
	 */
	default Layer withDuration(Duration value)
	{
		// Hands this animation and the duration to Animations.delayed.
		return Animations.delayed(this,
								  value);
	}

	/**
	 * Creates an animation that reports to the given listener over the given
	 * duration.
	 *
	 * @param delegate
	 * @param duration
	 * @return
	 */
	static Layer fromTarget(ProgressListener delegate,
								 final Duration duration)
	{
		return Animations.animateJob(delegate,
										duration);
	}

	/**
	 * Creates an animation from a head and the following animations.
	 *
	 * @return
	 */
	static <T extends Layer> Layer sequence(Layer head,
										   Iterable<T> tail)
	{
		// ordered is passed as true.
		return sequenceLooping(head,
							   tail,
							   true);
	}

	/**
	 * Creates an animation from a head and the following animations.
	 *
	 * @param head
	 * @param tail
	 * @param ordered
	 * @return
	 */
	static <T extends Layer> Layer sequenceLooping(final Layer head,
												   final Iterable<T> tail,
												   final boolean ordered)
	{
		return Animations.appendAllChecked(head,
										   tail,
										   ordered);
	}

	/**
	 * Combines the given animations.
	 *
	 * @param tail
	 * @return
	 */
	static <T extends Layer> Layer parallel(Iterable<T> tail)
	{
		// isQueued is passed as true.
		return parallelLooping(tail,
							   true);
	}

	/**
	 * Combines the given animations.
	 *
	 * @param f
	 * @param isQueued
	 * @return
	 */
	static <T extends Layer> Layer parallelLooping(final Iterable<T> f,
												   final boolean isQueued)
	{
		return Animations.concatenateChecked(f,
											 isQueued);
	}

	/**
	 * Combines the given animations.
	 *
	 * @param delegate
	 * @return
	 */
	static <T extends Layer> Layer sequenceAll(Iterable<T> delegate)
	{
		// Delegates to Animations.parallel, as parallelVarargs does.
		return Animations.parallel(delegate);
	}

	/**
	 * Creates an animation that moves the target along the given path over the
	 * given duration.
	 *
	 * @param delegate
	 * @param target
	 * @param duration
	 * @return
	 */
	static Layer fromUnit(Path delegate,
								  Interactive target,
								  Duration duration)
	{
		return Animations.moveAlong(delegate,
									   target,
									   duration);
	}

	/**
	 * Returns an animation that lasts for the given duration.
	 *
	 * @param duration
	 * @return
	 */
	static Layer timer(Duration duration)
	{
		return Animations.pause(duration);
	}

	/**
	 * @param domain
	 * @param points
	 * @param anchors
	 * @param overlays
	 * @param styles
	 * @param duration
	 * @return
	 */
	static Layer fromPipeline(final Graph domain,
								   final KeyValueAccess<Node2, PointView> points,
								   final KeyValueAccess<Component2, AnchorLocation[]> anchors,
								   final KeyValueAccess<Endpoint2, Overlay> overlays,
								   final KeyValueAccess<Binding, Appearance> styles,
								   final Duration duration)
	{
		return Animations.animateAll(domain,
										 points,
										 anchors,
										 overlays,
										 styles,
										 duration);
	}

	/**
	 * @param domain
	 * @param cell
	 * @param from
	 * @param duration
	 * @return
	 */
	static Layer fromShape(Graph domain,
								Node2 cell,
								PointView from,
								Duration duration)
	{
		return Animations.animatePoint(domain,
										  cell,
										  from,
										  duration);
	}

	/**
	 * @param domain
	 * @param state
	 * @param from
	 * @param duration
	 * @return
	 */
	static Layer fromNodeState(Graph domain,
									  Endpoint2 state,
									  Overlay from,
									  Duration duration)
	{
		return Animations.animateRect(domain,
									 state,
									 from,
									 duration);
	}

	/**
	 * @param domain
	 * @param binding
	 * @param layout
	 * @param duration
	 * @return
	 */
	static Layer fromLayout(final Graph domain,
										  final Binding binding,
										  Appearance layout,
										  final Duration duration)
	{
		return Animations.animateSize(domain,
										  binding,
										  layout,
										  duration);
	}

	/**
	 * @param domain
	 * @param component
	 * @param anchors
	 * @param from
	 * @param t
	 * @param duration
	 * @return
	 */
	static Layer fromMorph(final Graph domain,
									  final Component2 component,
									  final AnchorLocation[] anchors,
									  final Point from,
									  final Point t,
									  final Duration duration)
	{
		return Animations.animatePath(domain,
										  component,
										  anchors,
										  from,
										  t,
										  duration);
	}

	/**
	 * @param domain
	 * @param velocity
	 * @param f
	 * @return
	 */
	static Layer fromValues(GraphContext domain,
									 double[] velocity,
									 double[] f)
	{
		return Animations.animateCurve(domain,
										   velocity,
										   f);
	}

	/**
	 * Wraps the given animation with the given duration.
	 *
	 * @param delegate
	 * @param repeat
	 * @return
	 */
	static Layer limited(Layer delegate,
							  Duration repeat)
	{
		// The result is a LoopingAnimator around the delegate.
		return new LoopingAnimator(delegate,
								   repeat);
	}

	/**
	 *
	 * @param paramVarArgs
	 * @return
	 */
	static <T extends Layer> Layer sequenceVarargs(T... paramVarArgs)
	{
		// Goes through parallel and so through Animations.concatenateChecked with isQueued true,
		// unlike parallelVarargs, which uses Animations.parallel.
		return parallel(Arrays.asList(paramVarArgs));
	}

	/**
	 *
	 * @param paramVarArgs
	 * @return
	 */
	static <T extends Layer> Layer parallelVarargs(T... paramVarArgs)
	{
		return Animations.parallel(Arrays.asList(paramVarArgs));
	}

	/**
	 * Returns an animation that runs the given command on the graph
	 *
	 * @param subject
	 * @param command
	 * @param duration
	 */
	@Nonnull
	static Layer fromCommand(@Nonnull final Graph subject,
										   @Nonnull final NodeCopier command,
										   @Nonnull final Duration duration)
	{
		// Built by Direction3 rather than Animations.
		return Direction3.createLayoutAnimation(subject,
												  command,
												  duration);
	}
}
