/*
 * A snapshot of a two-ended drag: viewport, start and end dimensions, points and handles, movement
 * alignment, a bounds size, snap mode and tolerance. Every field is set only by the constructor
 * through private setters. No other code in the class writes them, so the values stay as given for
 * the object's lifetime.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Bounds;
import app.geometry.Dimension2;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;

public final class InputState3
{
	/**
	 * This default, like those of snapMode, movement, startPoint, endPoint and bounds, is always
	 * overwritten by the constructor.
	 */
	private Bounds viewport = new Bounds();
	
	@Nonnull
	public final Bounds getViewport()
	{
		return viewport;
	}
	private final void setViewport(@Nonnull Bounds value)
	{
		viewport = value;
	}
	
	/**
	 * start, end and the two handles have no default. They hold whatever the constructor received,
	 * and the Nonnull getters rely on callers not passing null.
	 */
	private Dimension2 start;
	
	@Nonnull
	public final Dimension2 getStart()
	{
		return start;
	}
	private final void setStart(@Nonnull Dimension2 value)
	{
		start = value;
	}
	
	private Dimension2 end;
	
	@Nonnull
	public final Dimension2 getEnd()
	{
		return end;
	}
	private final void setEnd(@Nonnull Dimension2 value)
	{
		end = value;
	}

	private ExtremeMode snapMode = ExtremeMode.NONE;
	
	@Nonnull
	public final ExtremeMode getSnapMode()
	{
		return snapMode;
	}
	private final void setSnapMode(@Nonnull ExtremeMode value)
	{
		snapMode = value;
	}

	/**
	 * Stored as given, with no range check.
	 */
	private double tolerance;
	
	public final double getTolerance()
	{
		return tolerance;
	}
	private final void setTolerance(double value)
	{
		tolerance = value;
	}
	
	
	private Alignment movement = Alignment.NONE;
	
	@Nonnull
	public final Alignment getMovement()
	{
		return movement;
	}
	private final void setMovement(@Nonnull Alignment value)
	{
		movement = value;
	}
	
	private Point startPoint = new Point();
	
	@Nonnull
	public final Point getStartPoint()
	{
		return startPoint;
	}
	private final void setStartPoint(@Nonnull Point value)
	{
		startPoint = value;
	}
	
	private Point endPoint = new Point();
	
	@Nonnull
	public final Point getEndPoint()
	{
		return endPoint;
	}
	
	private final void setEndPoint(@Nonnull Point value)
	{
		endPoint = value;
	}

	private PointView startHandle;
	
	@Nonnull
	public final PointView getStartHandle()
	{
		return startHandle;
	}
	
	private final void setStartHandle(@Nonnull PointView value)
	{
		startHandle = value;
	}

	private PointView endHandle;	
	
	@Nonnull
	public final PointView getEndHandle()
	{
		return endHandle;
	}
	private final void setEndHandle(@Nonnull PointView value)
	{
		endHandle = value;
	}
	
	private SizeD bounds = new SizeD();
	
	@Nonnull
	public final SizeD getBounds()
	{
		return bounds;
	}
	private final void setBounds(@Nonnull SizeD value)
	{
		bounds = value;
	}
	
	
	public InputState3(@Nonnull Bounds viewport, @Nonnull Dimension2 start,
			@Nonnull Dimension2 end, @Nonnull PointView startHandle,
			@Nonnull PointView endHandle, @Nonnull Alignment movement,
			@Nonnull Point startPoint, @Nonnull Point endPoint, @Nonnull SizeD bounds, 
			@Nonnull ExtremeMode snap, double tolerance)
	{
		// Each field is assigned through its private setter, and no argument is validated.
		setViewport(viewport);
		setStart(start);
		setEnd(end);
		setStartHandle(startHandle);
		setEndHandle(endHandle);
		setMovement(movement);
		setStartPoint(startPoint);
		setEndPoint(endPoint);
		setBounds(bounds);
		setSnapMode(snap);
		setTolerance(tolerance);
	}
}
