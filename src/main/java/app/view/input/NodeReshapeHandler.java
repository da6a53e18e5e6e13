package app.view.input;

import app.binding.Node2;
import app.binding.PortBendAdjuster;
import app.geometry.Bounds;
import app.geometry.Dimension2;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.ChangeListener;
import app.util.Errors;
import app.util.Symbol;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  A handle that enables resizing of an interactive element.  
 */
public class NodeReshapeHandler extends ResizeController {
	
	private final Node2 host;
	
	private SnapVisitor reshapeHelper;
	private PortBendAdjuster snapSession;
	
	private InputState3 reshapeState;
	
	private Bounds dragBounds = new Bounds();
	
	private  Dimension2 startCursorOverride;
	private Dimension2 endCursorOverride;
	private PointView spacingOverride;
	
	private Dimension2 startCursor;
	private Dimension2 endCursor;
	private PointView spacing;
	
	private AnchorProvider context;

	
	
	/**
	 * Returns the underlying interactive element of this handler. 
	 */
	public final @Nonnull Node2 getHost() {
		return host;
	}
	
	
	
	/**
	 * The start limit of the associated {@link #getHost() host}.
	 * 
	 * An explicitly set limit takes precedence. Otherwise the value is derived from the {@link #getContext() context}
	 * and kept until the drag ends; without a context it is {@link SizeD#ZERO}.
	 */
	@Override public @Nonnull Dimension2 getStartLimit() {
		// An explicit limit wins. Otherwise the derived value is cached until attachBounds or
		// transformBounds clears it.
		if(startCursorOverride != null)
			return startCursorOverride;
		
		if(startCursor == null)
			startCursor = getContext() != null ? getContext().createStartAnchor(getHost()) : SizeD.ZERO;
		
		return startCursor;
	} 
	
	/**
	 * @see ResizeController#setStartLimit(Dimension2)
	 */
	@Override public void setStartLimit(@Nonnull Dimension2 limit) {
		// Throws on null even though the parameter is marked non-null, so a null never reaches the
		// override field.
		if(limit == null) throw Errors.nullArgument();
		startCursorOverride = limit;
	}
	
	
	
	


	/**
	 * Works like getStartLimit, but falls back to INFINITE instead of ZERO.
	 */
	@Override public @Nonnull Dimension2 getEndLimit() {
		if(endCursorOverride != null)
			return endCursorOverride;
		
		if(endCursor == null)
			endCursor = getContext() != null ? getContext().createEndAnchor(getHost()) : SizeD.INFINITE;
		
		return endCursor;
	}
	
	/**
	 * @see ResizeController#setEndLimit(Dimension2)
	 */
	@Override public void setEndLimit(@Nonnull Dimension2 limit) {
		if(limit == null) throw Errors.nullArgument();
		endCursorOverride = limit;
	}
	
	
	



	/**
	 * The minimum size of the associated {@link #getHost() host}.
	 * 
	 * An explicitly set size takes precedence. Otherwise the value is derived from the {@link #getContext() context}
	 * and kept until the drag ends; without a context it is {@link Bounds#EMPTY}.
	 */
	@Override public @Nonnull PointView getMinSize() {
		// Works like getStartLimit, but falls back to EMPTY.
		if(spacingOverride != null)
			return spacingOverride;
		
		if(spacing == null)
			spacing = getContext() != null ? getContext().createBounds(getHost()) : Bounds.EMPTY;
		
		return spacing;
	}
	
	/**
	 * @see ResizeController#setMinSize(PointView)
	 */
	@Override public void setMinSize(@Nonnull PointView size) {
		if(size == null) throw Errors.nullArgument();
		spacingOverride = size;
	}

	
	
	
	/**
	 * Returns an optional context from which the limits of this handle are derived.
	 */
	public final @Nullable AnchorProvider getContext() {
		return context;
	}
	
	public final void setContext(@Nullable AnchorProvider context) {
		this.context = context;
	}
	
	
	
	
	/**
	 * Creates a new instance for the given host, drag handler and handle position.
	 * @param host the element to resize
	 * @param dragHandler the handler that performs the resizing
	 * @param mode the handle position
	 */
	public NodeReshapeHandler(@Nonnull Node2 host, @Nonnull DragHandler dragHandler, @Nonnull Alignment mode) {
		// These ZERO and INFINITE limits are replaced by the getters whenever a context or an
		// override is present.
		super(mode, dragHandler, SizeD.ZERO, SizeD.INFINITE);
		this.host = host;
	}
	
	
	/**
	 * registerCollector first clears any state left from an earlier drag. dragBounds is taken only
	 * after super.attach has run.
	 */
	@Override public void attach(ToolContext ctx) {
		registerCollector(ctx);
		snapSession = PortBendAdjuster.createForNode(ctx, host, false);
		super.attach(ctx);
		dragBounds   = Geometry.toRect(host.getPointView());
	}

	/**
	 * Builds the state passed to the snap visitor from the current drag bounds, the limits and the
	 * per-edge direction factors.
	 */
	private void computeReshapeState(ToolContext ctx) {
		InputState2 horizontal = getHorizontalAlignment();
		InputState2 vertical = getVerticalAlignment();
		
		boolean horizontalActive = horizontal.matches(this, ctx.getCanvas().getLastEventArgs());
		boolean verticalActive = vertical.matches(this, ctx.getCanvas().getLastEventArgs());
		boolean legacy = FeatureFlags.isGuardSet();
		
		double startEdgeX = 0;
		double startEdgeY = 0;
		double endEdgeX = 0;
		double endEdgeY = 0;
		double extentX = 0;
		double extentY = 0;

		// direction factors per handle position bit
		switch(getEdges().mask()) {
			// Without the legacy flag, each case sets only its own factors and breaks. An unlisted
			// mask leaves all factors at zero.
			case 0 :
				if(!legacy) break;
			case 1 : {
				startEdgeX = startEdgeY = 1;
				// With the vertical input active, the opposite edge moves the other way and the
				// extent doubles. For example, mask 1 gives extent -2 instead of -1.
				endEdgeX = endEdgeY = verticalActive ? -1 : 0;
				extentX = extentY = verticalActive ? -2 : -1;
				if(!legacy) break;
			}
			case 2 : {
				startEdgeX = 0;
				startEdgeY = 1;
				endEdgeX = 0;
				endEdgeY = verticalActive ? -1 : 0;

				extentX = 0;
				extentY = verticalActive ? -2 : -1;
				if(!legacy) break;
			}
			case 4 : {
				startEdgeX = verticalActive ? -1 : 0;
				startEdgeY = 1;

				endEdgeX = 1;
				endEdgeY = verticalActive ? -1 : 0;

				extentX = verticalActive ? 2 : 1;
				extentY = verticalActive ? -2 : -1;
				if(!legacy) break;
			}
			case 8 : {
				startEdgeX = 1;
				startEdgeY = 0;
				endEdgeX = verticalActive ? -1 : 0;
				endEdgeY = 0;

				extentX = verticalActive ? -2 : -1;
				extentY = 0;
				if(!legacy) break;
			}
			case 32 : {
				startEdgeX = verticalActive ? -1 : 0;
				startEdgeY = 0;

				endEdgeX = 1;
				endEdgeY = 0;

				extentX = verticalActive ? 2 : 1;
				extentY = 0;
				if(!legacy) break;
			}
			case 64 : {
				startEdgeX = 1;
				startEdgeY =  verticalActive ? -1 : 0;

				endEdgeX = verticalActive ? -1 : 0;
				endEdgeY = 1;

				extentX = verticalActive ? -2 : -1;
				extentY = verticalActive ? 2 : 1;
				if(!legacy) break;
			}
			case 128 : {
				startEdgeX = 0;
				startEdgeY = verticalActive ? -1 : 0;
				endEdgeX = 0;
				endEdgeY = 1;

				extentX = 0;
				extentY = verticalActive ? 2 : 1;
				if(!legacy) break;
			}
			case 256 : {
				startEdgeX = startEdgeY = verticalActive ? -1 : 0;

				endEdgeX = endEdgeY = 1;
				extentX = verticalActive ? 2 : 1;
				extentY = verticalActive ? 2 : 1;
				if(!legacy) break;
			}
			default : {
				extentX = extentY = 0;
				startEdgeX = startEdgeY = 0;
				endEdgeX = endEdgeY = 0;
				break;
			}
		}
        
        // A resize mode applies only while the horizontal input matches.
        ExtremeMode resizeMode = horizontalActive ? getResizeMode() : ExtremeMode.NONE;
        
        
        // A zero height gives Infinity, or NaN when the width is also zero. Double division never
        // throws here.
        double originalAspectRatio = dragBounds.width / dragBounds.height;
        
        InputState3 state = new InputState3(dragBounds, getStartLimit(), getEndLimit(), getMinSize(), getMaxSize(), getEdges(), new Point(startEdgeX, startEdgeY), new Point(endEdgeX, endEdgeY), new SizeD(extentX, extentY), resizeMode, originalAspectRatio);
        reshapeState = state;
	}
	
	
	private void registerCollector(ToolContext ctx) {
		// The state is rebuilt on each collect call, so nothing stale from an earlier drag is
		// used.
		reshapeState = null;
		AbstractInputMode2 context = ctx.lookup(AbstractInputMode2.class);
		DrawContext ctx2 = context instanceof DrawContext ? (DrawContext)context : null;
		// The listener is added only if the host provides a SnapVisitor. Without one, snapping for
		// this handle is skipped.
		if(ctx2 != null && ctx2.isInitializing()) {
			ctx2.attach(host);
			
			reshapeHelper = host.lookup(SnapVisitor.class);
			if(reshapeHelper != null) {
				ctx2.addMovedListener(NodeReshapeHandler.createListener(this, NodeReshapeHandler.collectKey));
			}
		}
	} 
	
	/**
	 * createListener compares keys by identity, so only this instance routes to onCollect.
	 */
	static final Symbol collectKey = Symbol.intern("com.yworks.yfiles.view.input.NodeReshapeHandlerHandle#Collect(java.lang.Object,com.yworks.yfiles.view.input.CollectSnapResultsEventArgs)yWorks.Controls.Input.CollectSnapResultsEventArgs");
	
	static ChangeListener.ListenerChain<SnapHost> createListener(final NodeReshapeHandler handler, final Symbol key) {
		return new ChangeListener.ListenerChain<SnapHost>(handler, key, new ChangeListener<SnapHost>() {
			@Override public void onChanged(Object host, SnapHost data) {
				// Any other key throws instead of being ignored.
				if(key == collectKey) {
					handler.onCollect(host, data);
					return;
				}
				throw new IllegalArgumentException();
			}
		});
	}
	
	
	
	
	
	
	
	
	
	
	
	@Override public void attachBounds(ToolContext ctx, @Nonnull Point position) {
		// Clears the collector and the session here too. The session is reset rather than flushed,
		// unlike in transformBounds.
		unregisterCollector(ctx);
		super.attachBounds(ctx, position);
		if(snapSession != null) {
			snapSession.restoreBends();
			snapSession = null;
		}
		
		// Dropping the cached limits makes the next drag derive them again from the context.
		startCursor = null;
		endCursor = null;
		spacing = null;
	}
	
	@Override public void transformBounds(ToolContext ctx, @Nonnull Point position, @Nonnull Point dimension) {
		unregisterCollector(ctx);
		super.transformBounds(ctx, position, dimension);
		if(snapSession != null) {
			snapSession.commitBends();
			snapSession = null;
		}
		
		startCursor = null;
		endCursor = null;
		spacing = null;
	}
	
	
	
	@Override public void updateBounds(ToolContext ctx, @Nonnull Point position, @Nonnull Point dimension) {
		try {
			super.updateBounds(ctx, position, dimension);
		} finally {
			// Invalidates the session even when super.drag throws.
			if(snapSession != null) {
				snapSession.updateBends();
			}
		}
	}
	
	private void unregisterCollector(ToolContext ctx) {
		//code may run even if registerCollector disabled the following condition
		AbstractInputMode2 context = ctx.lookup(AbstractInputMode2.class);
		DrawContext ctx2 = context instanceof DrawContext ? (DrawContext)context : null;
		// Checks only the type, not isActive, so removal is attempted whenever a DrawContext is
		// present.
		if(null != ctx2) {
			ctx2.removeMovedListener(NodeReshapeHandler.createListener(this, NodeReshapeHandler.collectKey));
			reshapeHelper = null;
		}
	}
	
	
	


	private void onCollect(Object host, SnapHost snapHost) {
		// Stays a no-op after unregisterCollector has cleared the helper.
		if(reshapeHelper != null) {
			computeReshapeState(snapHost.getContext());
			reshapeHelper.visit((DrawContext)host, snapHost, this.host, reshapeState);
		}
	}


	

}
