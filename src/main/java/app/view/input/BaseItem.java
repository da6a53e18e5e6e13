/*
 * Models a guide line that runs either vertically or horizontally through a location. It hands
 * Candidate two endpoint points built from the orientation, so the line's start and end
 * coordinates are read back from those points along the axis the line runs on.
 */
package app.view.input;

import app.util.Attributes;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;
import app.view.Anchor;

@Attributes(nullable = false, required = false)
public class BaseItem extends Candidate
{
	private final Orientation orientation;

	public BaseItem(@Nonnull Orientation orientation, @Nonnull GuideStyle kind, @Nonnull Anchor snapAnchor,
			@Nonnull Point location, @Nullable Object tag, double priority)
	{
		// With no range given, the line is unbounded and spans from negative to positive infinity
		// along its axis.
		this(orientation, kind, snapAnchor, location,
				Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, tag, priority);
	}
	public BaseItem(@Nonnull Orientation orientation, @Nonnull GuideStyle kind, @Nonnull Anchor snapAnchor,
			@Nonnull Point location, double start, double end, @Nullable Object tag, double priority)
	{
		// A VERTICAL line keeps location.x and puts start and end on y; otherwise it keeps
		// location.y and puts them on x. Example: vertical at (5, 7) with start 0 and end 10 gives
		// (5, 0) and (5, 10).
		super(kind, snapAnchor,
				location,
				(orientation == Orientation.VERTICAL) ? new Point(location.x, start) : new Point(start, location.y),
				(orientation == Orientation.VERTICAL) ? new Point(location.x, end) : new Point(end, location.y),
				tag, priority);
		this.orientation = orientation;
	}

	@Nonnull
	public final Orientation getOrientation()
	{
		return orientation;
	}

	final double getStartCoordinate()
	{
		// Reads y for vertical lines and x otherwise, matching where the constructor placed start
		// in the first point.
		return (getOrientation() == Orientation.VERTICAL) ? getLines().y : getLines().x;
	}

	final double getEndCoordinate()
	{
		return (getOrientation() == Orientation.VERTICAL) ? getExtraLines().y : getExtraLines().x;
	}
}
