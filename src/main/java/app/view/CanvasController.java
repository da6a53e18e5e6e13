package app.view;

import app.util.Attributes;

import javax.annotation.Nonnull;

import app.binding.EditableItem;
import app.binding.Node2;
import app.binding.Path;
import app.geometry.Insets;
import app.geometry.PointView;
import app.graph.style.node.BoxStyle;
import app.graph.style.node.NodeStyle;

/**
 * Creates visuals for {@link Node2} items that draw the node bounds
 * expanded by configurable insets using a {@link NodeStyle}
 */
@Attributes(nullable=false, required=true, deprecated=false)
public class CanvasController implements ViewItemMarker,ViewportListener, ItemCollection {

	private CoordinateMode space;
	private Insets         bounds;
	private NodeStyle      handler;


	/**
	 * (ctor) Instantiate a new default controller that uses a box style
	 * and insets of 5 in view coordinates
	 */
	public CanvasController () {
		super();
		space = CoordinateMode.VIEW_COORDINATES;
		bounds = new Insets();
		// The style set here is captured by each visualizer when it is created.
		setHandler(new BoxStyle());
		// The default insets are 5 on every side.
		setBounds(new Insets(5.0d));
		setSpace(CoordinateMode.VIEW_COORDINATES);
	}
	

	/**
	 * Gets the coordinate mode to resolve the nodes to for all
	 * nodes rendered by this controller
	 */
	@Nonnull
	public final CoordinateMode getSpace () {
		return space;
	}

	public final void setSpace (@Nonnull CoordinateMode value) {
		this.space = value;
	}

	/**
	 * Gets the insets by which the node bounds are expanded
	 */
	@Nonnull
	public final Insets getBounds () {
		return bounds;
	}

	public final void setBounds (@Nonnull Insets value) {
		this.bounds = value;
	}

	
	@Nonnull
	public final NodeStyle getHandler () {
		return handler;
	}

	public final void setHandler (@Nonnull NodeStyle value) {
		this.handler = value;
	}




	/**
	 * Creates the visual for {@link Node2} keys in the viewport
	 *
	 * @param context Current viewport
	 * @param group Group that holds the visual
	 * @param key Key the visual is created for
	 * @return Visual for the node, or {@code null} for other keys
	 */	
	@Override
	public final CanvasObject createStyle (Viewport context, CanvasObjectGroup group, Object key) {
		CanvasObject region = null;
		if (key instanceof Node2) {
			// Only Node2 keys get a visual; any other key yields null.
			region = group.addObject(key, new ViewInteractionTracker(this));
		}
		return region;
	}




	/**
	 * Visualizer that paints the expanded bounds of a {@link Node2}
	 * using the style of the controller
	 */
	private static final class ViewInteractionTracker extends AbstractVisualizer {
		private final NodeStyle        handler;
		private final CanvasController handlers;

		private Node2   item;
		private final Path geometry;


		
		/**
		 * Instantiates a new view state from the controller
		 *
		 * @param controller Parent controller instance
		 */
		public ViewInteractionTracker (CanvasController controller) {
			super();
			// The style is captured once, so a later setHandler does not affect existing
			// visualizers; space and insets are read from the controller on every call and do take
			// effect.
			this.handler = controller.getHandler();
			this.handlers = controller;
			this.geometry = new Path();
		}


		/**
		 * Provides a mutable state initialization point for the item
		 */
		@Override
		protected void reset (Object item) {
			// A single Path is reused across items; a non-Node2 item leaves item null and the path
			// keeps the previous item's state.
			this.item = (item instanceof Node2) 
					? (Node2)item 
					: null;
			// Synch state - it is ok to recycle the object
			if (this.item != null) {
				geometry.setActions(this.item.getItems());
				geometry.setBindings(this.item.getBindings());
				geometry.setViewModel(this.item.getNodeStyle());
				geometry.setValue(this.item.getValue());
			}

		}


		@Override
		protected EditableItem getContext () {
			return this.item;
		}


		@Override
		protected Brush getDelegate () {
			return handler.getViewState().createBrush(geometry, handler);
		}




		@Override
		protected Geometry2 getMeasurer () {
			return handler.getViewState().createGeometry(geometry, handler);
		}


		@Override
		@Nonnull
		protected CoordinateMode getCoordinateMode () {
			return handlers.getSpace();
		}


		@Override
		protected void prepare (Viewport current) {
			// Uses item, so reset must have been given a Node2 before prepare runs.
			PointView modelBounds = isWorldCoordinates(current)
					? item.getPointView()
					: toViewCoordinates(current, item.getPointView());            
			geometry.setGraphModel(expandedBounds(modelBounds));
		}


		@Nonnull
		private app.geometry.Bounds expandedBounds (PointView bounds) {
			Insets inset = handlers.getBounds();
			return expandRect(bounds, inset.left, inset.top, inset.right, inset.bottom);
		}

		@Nonnull
		private static app.geometry.Bounds expandRect (PointView bounds, double x, double y, double width, double height) {
			// The parameters carry the left, top, right and bottom insets: bounds (10, 10, 20, 20)
			// with insets of 5 become (5, 5, 30, 30).
			return new app.geometry.Bounds(bounds.getX() - x,
					bounds.getY() - y,
					(x + bounds.getWidth() + width),
					(y + bounds.getHeight() + height));
		}


	}





}
