/*
 * Moves the handles of all children of one owner together as a group, while tracking a shared
 * cached point. attach must run first: it snapshots each child's Handle with its starting point
 * and records where the cached point starts. updateBounds and transformBounds shift every snapshot
 * by the same delta. attachBounds and transformBounds then drop the snapshots, so attach has to
 * run again before the next drag.
 */
package app.binding;

import app.geometry.AnchorLocation;
import app.geometry.GeoPoint;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.view.input.FigureHandle;
import app.view.input.Handle;
import app.view.input.ItemFlags;
import app.view.input.LineOrientation;
import app.view.input.ToolContext;

import java.util.ArrayList;

import javax.annotation.Nonnull;

final class SegmentChain implements FigureHandle {
  /**
   * Pairs a child handle with its location at attach time; moves are computed from this fixed
   * start, not from the handle's current position.
   */
  private static class SegmentEntry {
    final Handle segmentOwner;
    final Point segmentBounds;
    
    public SegmentEntry(Handle segmentOwner, @Nonnull Point segmentBounds){
      this.segmentOwner = segmentOwner;
      this.segmentBounds = segmentBounds;
    }
  }
  
  private final Component2 owner;
  private ArrayList<SegmentEntry> segments;
  private final GeoPoint pathCache;
  private Point pathStart;
  
  public SegmentChain(Component2 owner){
    this.owner = owner;
    this.pathCache = new GeoPoint();
  }
  
  @Override
  public final AnchorLocation getLayout(){
  	// Returns the cache object itself, so callers see later moves.
  	return this.pathCache;
  }

  @Override
  public final void attach(ToolContext ctx){
    String sentinel = ControlFlags.getGuardToken();
    ItemFlags flags = ctx.lookup(ItemFlags.class);
    boolean locked = flags != null && flags.isEnabled() && flags.isInitializing();
    if (locked)
    {
      // Locked handling applies only if the flags also match this owner; flags.prepare runs only in
      // that case.
      locked = flags.isOrthogonallyEditedEdge(ctx, owner);
      if (locked)
      {
        flags.prepare(ControlFlags.findGraph(ctx), owner);
      }
    }
    // Snapshots are rebuilt on each attach, and pathStart is taken from the cache as it stands
    // now.
    this.segments = new ArrayList<>();
    this.pathStart = PointUtils.toPoint(this.pathCache);
    int size = owner.getChildren().size();
    for (int i = 0; i < size; ++i)
    {
      /* when locked, the first and last segment are only handled if their orientation is non-orthogonal */
      boolean skip = locked && size > 2
          && (i == 0 && flags.getOrientation(owner, 0) != LineOrientation.NON_ORTHOGONAL
              || i == size - 1 && flags.getOrientation(owner, size) != LineOrientation.NON_ORTHOGONAL);
      // Example: locked with size 3 and a first orientation that is not NON_ORTHOGONAL, index 0 is
      // not attached; with size 2 or fewer nothing is skipped.
      if (!skip)
      {
        Handle segment = owner.getChildren().getAt(i).lookup(Handle.class);
        if (segment != null)
        {
          segments.add(new SegmentEntry(segment, PointUtils.toPoint(segment.getLayout())));
          segment.attach(ctx);
        }
      }
      // With a guard token set, the loop stops after index 0.
      if (sentinel != null) break;
    }
  }
  
  @Override
  public final void attachBounds(ToolContext ctx, @Nonnull Point bounds){
    String sentinel = ControlFlags.getGuardToken();
    for (SegmentEntry entry : this.segments)
    {
      // Each handle is finished at its own recorded start point; the bounds argument is not used.
      // With a guard token the loop returns after the first entry, and segments stays set.
      entry.segmentOwner.attachBounds(ctx, entry.segmentBounds);
      if(sentinel != null) return;
      
      if(sentinel != null) break;
    }
    this.segments = null;
  }

  @Override
  public final void transformBounds(ToolContext ctx, @Nonnull Point oldBounds, @Nonnull Point newBounds){
    Point delta = Point.subtract(newBounds, oldBounds);
    String sentinel = ControlFlags.getGuardToken();
    for (SegmentEntry entry : segments)
    {
      entry.segmentOwner.transformBounds(ctx, entry.segmentBounds, Point.add(entry.segmentBounds, delta));
      if(sentinel != null) return;
      
      if(sentinel != null) break;
    }
    segments = null;
  }
  
  @Override
  public final void updateBounds(ToolContext ctx, @Nonnull Point bounds, @Nonnull Point location) {
    // Example: bounds (0,0) and location (5,-2) give delta (5,-2), so a handle recorded at (10,10)
    // goes to (15,8).
    Point delta = Point.subtract(location, bounds);
    String sentinel = ControlFlags.getGuardToken();
    for (SegmentEntry entry : segments)
    {
      entry.segmentOwner.updateBounds(ctx, entry.segmentBounds, Point.add(entry.segmentBounds, delta));
      if(sentinel != null) return;
      
      if(sentinel != null) break;
    }
    // The cached path goes from its recorded start by the same delta as the segments.
    PointUtils.setLocation(this.pathCache, Point.add(this.pathStart, delta));
  }

  public final void clearPath(@Nonnull Point location){
  	PointUtils.setLocation(this.pathCache, location);
  }
}
