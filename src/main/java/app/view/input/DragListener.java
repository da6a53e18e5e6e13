package app.view.input;

import app.geometry.AnchorLocation;
import app.geometry.Point;
import javax.annotation.Nonnull;

/**
 * Handles dragging of an interactive element.
 */
public interface DragListener {
	
	/**
	 * Returns the layout that is equivalent to the area of interest.
	 */
	@Nonnull AnchorLocation getLayout();
	
	
	
	/**
	 * Called with the tool context before any bounds callbacks.
	 */
	void attach(@Nonnull ToolContext ctx);

	
	/**
	 * Receives both the drag's first point and the current event point.
	 */
	void updateBounds(@Nonnull ToolContext ctx, @Nonnull Point firstPoint, @Nonnull Point eventPoint);
	
	void attachBounds(@Nonnull ToolContext ctx, @Nonnull Point eventPoint);
	
	void transformBounds(@Nonnull ToolContext ctx, @Nonnull Point center, @Nonnull Point offset);
	

}
