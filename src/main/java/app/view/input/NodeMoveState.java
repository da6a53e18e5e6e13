/*
 * A handle that places its owner element at a pointer position. attachBounds and updateBounds move
 * the owner to the given point, while transformBounds, handleHit and attach do nothing. The cursor
 * and the constraint can be replaced through their setters.
 */
package app.view.input;

import app.geometry.AnchorLocation;
import app.geometry.Interactive;
import app.geometry.Point;
import app.util.Marker;
import java.awt.Cursor;

import javax.annotation.Nonnull;

@Deprecated @Marker public class NodeMoveState implements Handle {
	
	private final Interactive owner;
	
	private Cursor cursor;
	
	private Constraint info;
	
	
	public NodeMoveState(Interactive owner, @Nonnull Constraint item, Cursor cursor) {
		super();
		this.owner = owner;
		this.cursor = cursor;
		this.info = item;
	}
	
	@Override
	public AnchorLocation getLayout() {
		// The owner itself serves as the layout, so the layout follows every move.
		return owner;
	}
	
	@Override
	public Cursor getCursor() {
		return cursor;
	}
	
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public void handleHit(HitEvent data) {}
	
	@Override
	public void attach(ToolContext ctx) {}
	
	
	/**
	 * Both coordinates are written only when at least one differs, so a repeated point leaves the
	 * owner untouched. When only x changes, y is still written back with its current value.
	 */
	protected void moveTo(@Nonnull Point point) {
		double x = point.x;
		double y = point.y;
		if(owner.getX() != x || owner.getY() != y) {
			owner.setX(x);
			owner.setY(y);
		}
	}

	@Override
	public void updateBounds(ToolContext ctx, @Nonnull Point startingPoint, @Nonnull Point currentPoint) {
		// The starting point is ignored. The owner jumps to the current point rather than being
		// shifted by the drag offset.
		moveTo(currentPoint);
	}

	@Override
	public void attachBounds(ToolContext ctx, @Nonnull Point point) {
		moveTo(point);		
	}

	@Override
	public void transformBounds(ToolContext ctx, @Nonnull Point position, @Nonnull Point dimension) {}
	
	
	@Override
	@Nonnull 
	public Constraint getCursorItem() {
		return info;
	}
	
	public void setInfo(@Nonnull Constraint info) {
		this.info = info;
	}
	
}
