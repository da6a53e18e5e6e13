/*
 * Drives a rubber-band selection on a canvas through a small state machine whose states and
 * transitions are built once, on the first attach. Each transition carries a predicate and an
 * action, identified by interned symbols and dispatched by `wrapPredicate` and `wrapAction` to
 * private checks and handlers. A press arms the mode and records the press location, and the first
 * drag shows the marquee. Each further drag recomputes the geometry and repaints, until a release,
 * cancel or stop ends it. The geometry is kept as an accumulated rectangle while the view is axis
 * aligned and as a four-point path otherwise. `MarqueeHandler` renders the marquee from the
 * current press and pointer locations.
 */
package app.view.input;

import app.util.Attributes;
import app.properties.DefaultValue;

import java.awt.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.EventArgs;
import app.util.Symbol;
import app.view.Anchor;
import app.view.Brush;
import app.view.BrushFactory;
import app.view.Canvas;
import app.view.CanvasObject;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ViewportLimiter;

@Attributes(nullable = false, required = true, deprecated = false)
public class MarqueeSelectionMode
		implements InputMode
{
	/**
	 * Shared engine for this mode: it owns the state controller, the current pointer location, the
	 * cursor target and the enable/stop flags. Every handler below reads or drives it.
	 */
	private final StateMachineHelper canvasContext = new StateMachineHelper();

	private ToolContext currentContext;

	/**
	 * Built lazily by `getScopedContext` and dropped on attach and detach, so it always wraps the
	 * context that is currently attached.
	 */
	private ScopedContext cachedState;

	private int priority;

	/**
	 * Field initializers run before this body, so `active` is already true and the helper starts
	 * with auto-repaint on. The press point, rectangle and empty path are only initial values;
	 * `updatePath` overwrites them when a drag begins.
	 */
	public MarqueeSelectionMode()
	{
		this.canvasContext.setAutoRepaint(isActive());
		this.pressLocation = new Point(0.0D, 0.0D);
		this.marqueeRect = new Accumulator(0.0D, 0.0D, 100.0D, 100.0D);
		this.marqueePath = new Path(0);

		// Default gesture predicates; `registerTransitions` consults them through the `isValid*`
		// checks on every event, so replacing them later changes behaviour without rebuilding the
		// state machine.
		setBeginHandler(InputState2.anyEvent);
		setPressHandler(InputState2.scroll);
		setDragHandler(InputState2.arrowKey);
		setReleaseHandler(InputState2.gesture);

		setDefaultHandler(InputState2.anyOf(InputState2.escapeKey,
				InputState2.timeout));
	}

	final StateMachineHelper getCanvasContext()
	{
		return this.canvasContext;
	}

	@Override
	public final int getPriority() {
		return this.priority;
	}

	/**
	 * Listeners on the cursor target are notified only on a real change and only while attached,
	 * since the target is null before `attach`.
	 */
	public final void setPriority(int value) {
		if (this.priority != value) {
			this.priority = value;
			if (getCursorTarget() != null)
				getCursorTarget().fireChange();
		}
	}

	private boolean active = true;

	public final boolean isActive() {
		return this.active;
	}

	/**
	 * Keeps the helper's auto-repaint flag in step with `active`; setting the same value again
	 * does nothing.
	 */
	public final void setActive(boolean value) {
		if (isActive() != value) {
			this.active = value;
			this.canvasContext.setAutoRepaint(isActive());
		}
	}

	/**
	 * Succeeds only when the helper reports it is stopped; `onStarted` runs only in that case, and
	 * false means another interaction is still running.
	 */
	@Override
	public boolean tryBegin() {
		if (this.canvasContext.isStopped()) {
			onStarted();
			return true;
		}
		return false;
	}

	@Attributes(nullable = false, required = true)
	public boolean isSelectionInProgress() {
		return this.canvasContext.isEnabled();
	}

	@Attributes(nullable = false, required = true)
	public void setSelectionInProgress(boolean value) {
		this.canvasContext.setEnabled(value);
	}

	@Override
	public final ToolContext getContext()
	{
		return this.currentContext;
	}

	@Nullable
	final Canvas getCanvas() {
		return this.currentContext == null ? null : this.currentContext.getCanvas();
	}

	@Nullable
	protected final ConcurrencyController getCursorTarget() {
		return this.canvasContext.getCanvas();
	}

	/**
	 * Reuses one instance per attachment, so every before/after hook pair of one gesture sees the
	 * same object.
	 */
	@Nonnull
	protected ScopedContext getScopedContext() {
		if (this.cachedState != null) {
			return this.cachedState;
		}
		this.cachedState = new ScopedContext(
				ToolContext.create(this), this);
		return this.cachedState;
	}

	protected void onActivate() {
	}

	protected void resetCursor()
	{
		getCursorTarget().setCursor((Cursor) null);
	}

	protected void onStarted() {
	}

	protected void onCancelled() {
	}

	/**
	 * Tokens naming each transition action and predicate. The dispatchers compare them by
	 * reference, so callers must pass these exact constants; an equal but different symbol falls
	 * through to the `IllegalArgumentException`.
	 */
	static final Symbol DEACTIVATE = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#Deactivate(com.yworks.yfiles.view.input.Transition)");

	static final Symbol ACTIVATE = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#Activate(com.yworks.yfiles.view.input.Transition)");

	static final Symbol IS_VALID_BEGIN = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#IsValidBegin(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

	static final Symbol ON_VALID_BEGIN = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#OnValidBegin(com.yworks.yfiles.view.input.Transition)");

	static final Symbol IS_VALID_PRESS = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#IsValidPress(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

	static final Symbol PREPARE = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#Prepare(com.yworks.yfiles.view.input.Transition)");

	static final Symbol ON_INVALID_BEGIN = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#OnInvalidBegin(com.yworks.yfiles.view.input.Transition)");

	static final Symbol IS_VALID_DRAG = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#IsValidDrag(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

	static final Symbol BEGIN = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#Begin(com.yworks.yfiles.view.input.Transition)");

	static final Symbol IS_VALID_RELEASE = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#IsValidRelease(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

	static final Symbol IS_VALID_CANCEL = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#IsValidCancel(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)");

	static final Symbol CANCEL_MARQUEE_SELECTION = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#CancelMarqueeSelection(com.yworks.yfiles.view.input.Transition)");

	static final Symbol DRAG = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#Drag(com.yworks.yfiles.view.input.Transition)");

	static final Symbol END = Symbol
			.intern("com.yworks.yfiles.view.input.MarqueeSelectionInputMode#End(com.yworks.yfiles.view.input.Transition)");

	/**
	 * Remain null until `registerTransitions` runs on the first attach; `isInState` treats null as
	 * "not in this state".
	 */
	private InputState pressState = null;

	private InputState dragState = null;

	/**
	 * Called only once, guarded by `initialized`, so the states and transitions outlive
	 * detach/attach cycles.
	 */
	private void registerTransitions()
	{
		SnapSource2 c = this.canvasContext.getController();

		this.pressState = c.createState();
		InputState beginState = c.createState();
		this.dragState = c.createState();

		// Self-loops on the root state let activation and deactivation events run `activate` and
		// `deactivate` without leaving the idle state.
		c.addTransition(c.getRoot(), c.getRoot(),
				this.canvasContext.getDeactivatedMatcher(),
				wrapAction(this, DEACTIVATE));

		c.addTransition(c.getRoot(), c.getRoot(),
				this.canvasContext.getActivatedMatcher(),
				wrapAction(this, ACTIVATE));

		// A matching begin event arms the mode and shows the press cursor. The pointer location is
		// not recorded yet.
		c.addTransition(c.getRoot(), this.pressState,
				wrapPredicate(this, IS_VALID_BEGIN),
				wrapAction(this, ON_VALID_BEGIN));
		// The press location is captured on this step, so later drags measure from where the press
		// predicate matched.
		c.addTransition(this.pressState, beginState,
				wrapPredicate(this, IS_VALID_PRESS),
				wrapAction(this, PREPARE));
		// Repeated begin events keep the mode armed without re-running the cursor action.
		c.addTransition(this.pressState, this.pressState,
				wrapPredicate(this, IS_VALID_BEGIN));
		// Any other event disarms the mode and clears the press cursor.
		c.addTransition(this.pressState, c.getRoot(),
				InputState2.anyEvent, wrapAction(this, ON_INVALID_BEGIN));
		// The first drag after a press makes the marquee visible through `begin`. A release before
		// any drag returns to the root with no action, so no selection rectangle is ever shown.
		c.addTransition(beginState, this.dragState,
				wrapPredicate(this, IS_VALID_DRAG),
				wrapAction(this, BEGIN));
		c.addTransition(beginState, c.getRoot(),
				wrapPredicate(this, IS_VALID_RELEASE));
		// A cancel during the drag runs the cancel path, which fires the cancel hooks and
		// `onCancelled`.
		c.addTransition(this.dragState, c.getRoot(),
				wrapPredicate(this, IS_VALID_CANCEL),
				wrapAction(this, CANCEL_MARQUEE_SELECTION));
		c.addTransition(this.dragState, this.dragState,
				wrapPredicate(this, IS_VALID_DRAG),
				wrapAction(this, DRAG));
		// Both a normal release and the helper's stop signal finish through `end`, so an
		// interrupted drag still fires the end hooks.
		c.addTransition(this.dragState, c.getRoot(),
				wrapPredicate(this, IS_VALID_RELEASE),
				wrapAction(this, END));
		c.addTransition(this.dragState, c.getRoot(),
				this.canvasContext.getStopMatcher(), wrapAction(this, END));
	}

	// Dispatches a transition symbol to the matching private handler.
	static SequenceListener.SequenceListenerMulticast wrapAction(MarqueeSelectionMode mode, Symbol transition) {
		final MarqueeSelectionMode mode1 = mode;
		return new SequenceListener.SequenceListenerMulticast(mode, transition, new SequenceListener() {
			@Override
			public void onEvent(SnapArgs args) {
				// Chooses the handler by identity of `transition`. An `IllegalArgumentException`
				// thrown by a handler propagates unchanged.
				try {
					if (transition == MarqueeSelectionMode.END) {
						mode1.end(args);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.DRAG) {
						mode1.drag(args);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.CANCEL_MARQUEE_SELECTION) {
						mode1.cancel(args);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.BEGIN) {
						mode1.begin(args);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.ON_INVALID_BEGIN) {
						mode1.clearCursorOnInvalid(args);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.PREPARE) {
						mode1.capturePressLocation(args);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.ON_VALID_BEGIN) {
						mode1.applyPressCursor(args);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.ACTIVATE) {
						mode1.activate(args);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.DEACTIVATE) {
						mode1.deactivate(args);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				}
				// Reached only for a symbol that has no branch above, such as a predicate symbol
				// passed here by mistake.
				throw new IllegalArgumentException();
			}

			private IllegalArgumentException unwrap(IllegalArgumentException e) {
				return e;
			}
		});
	}

	// Dispatches a predicate symbol to the matching private check.
	static InputState2 wrapPredicate(MarqueeSelectionMode mode, Symbol transition) {
		final MarqueeSelectionMode mode1 = mode;
		return new InputState2() {
			@Override
			public boolean matches(Object sender, EventArgs args) {
				// Works like `wrapAction`: each predicate symbol maps to one private check, and
				// its boolean result decides whether the transition fires.
				try {
					if (transition == MarqueeSelectionMode.IS_VALID_CANCEL)
						return mode1.isValidCancel(sender, args);
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.IS_VALID_RELEASE)
						return mode1.isValidRelease(sender, args);
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.IS_VALID_DRAG)
						return mode1.isValidDrag(sender, args);
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.IS_VALID_PRESS)
						return mode1.isValidPress(sender, args);
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				} try {
					if (transition == MarqueeSelectionMode.IS_VALID_BEGIN) {
						return mode1.isValidBegin(sender, args);
					}
				} catch (IllegalArgumentException e) {
					throw unwrap(e);
				}
				// Thrown for any symbol that is not one of the five predicate constants.
				throw new IllegalArgumentException();
			}

			private IllegalArgumentException unwrap(IllegalArgumentException e) {
				return e;
			}
		};
	}

	private void activate(SnapArgs e) {
		onActivate();
	}

	private void deactivate(SnapArgs e) {
		resetCursor();
	}

	/**
	 * Delegates entirely to the helper, which cancels any running gesture and resets its state.
	 */
	@Override
	public void restart() { this.canvasContext.cancelAndReset(); }

	/**
	 * Stays unchanged from the press step through the whole drag. Every rectangle is spanned from
	 * it to the helper's current location.
	 */
	private Point pressLocation = null;

	@Nonnull
	private final Accumulator marqueeRect;

	/**
	 * Picks the representation that `updatePath` keeps current for the active view state. The
	 * accumulated rectangle is used when axis aligned, otherwise the bounds of the rotated path.
	 */
	@Nonnull
	public final Bounds getMarqueeBounds() {
		if (isAxisAligned()) {
			return Geometry.toRect(this.marqueeRect);
		}
		return this.marqueePath.getBounds();
	}

	@Nonnull
	private Path marqueePath;

	/**
	 * In the axis-aligned case a fresh four-point path is built from the rectangle each call.
	 * Otherwise the stored path is cloned.
	 */
	@Nonnull
	public final Path getMarqueePath() {
		if (isAxisAligned()) {
			Path pathWithRect = new Path(4);
			pathWithRect.appendRectangle((PointView) this.marqueeRect, false);
			return pathWithRect;
		}
		return this.marqueePath.clone();
	}

	private boolean selectionEnabled = true;

	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
	public final boolean isSelectionEnabled() {
		return this.selectionEnabled;
	}

	@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
	public final void setSelectionEnabled(boolean value) {
		if (this.selectionEnabled != value) {
			this.selectionEnabled = value;
			repaintView();
		}
	}

	/**
	 * Guards the one-time construction of the state machine across repeated attaches.
	 */
	private boolean initialized;

	/**
	 * `cachedState` is cleared before anything else, so a scoped context from an earlier
	 * attachment is never reused.
	 */
	@Override
	public void attach(ToolContext context, ConcurrencyController border) {
		this.currentContext = context;
		this.cachedState = null;

		// The style is chosen now: an explicit `marqueeStyle` wins, otherwise the canvas client
		// property under `MARQUEE_RECTANGLE_KEY` is used. Calling `setMarqueeStyle` later has no
		// effect until the next attach.
		MarqueeHandler handler = new MarqueeHandler(this, getMarqueeStyle() != null ? getMarqueeStyle()
										 : (ViewportLimiter) context.getCanvas().getClientProperty(MARQUEE_RECTANGLE_KEY));
		this.transitionHandle = context.getCanvas().getInputModeGroup()
												.addObject(handler, BrushFactory.RADIAL_BRUSH);

		// The visual stays hidden until `begin`; `cleanup` hides it again when the gesture ends.
		this.transitionHandle.setVisible(false);

		if (!this.initialized) {
			this.initialized = true;
			registerTransitions();
		}
		// The helper is attached last, so the transitions and the visual already exist when it
		// starts delivering events.
		this.canvasContext.attach(context, border);
	}

	private ViewportLimiter marqueeStyle;

	@Nullable
	public final ViewportLimiter getMarqueeStyle() {
		return this.marqueeStyle;
	}

	public final void setMarqueeStyle(@Nullable ViewportLimiter value) {
		this.marqueeStyle = value;
	}

	private CanvasObject transitionHandle;

	@Override
	public void detach(ToolContext context) {
		// Removing the visual first means no stale marquee stays in the canvas tree. The handle is
		// nulled so a second detach skips this step.
		if (this.transitionHandle != null) {
			this.transitionHandle.removeFromTree();
			this.transitionHandle = null;
		}
		this.canvasContext.detach(context);
		this.currentContext = null;
		this.cachedState = null;
	}

	private Cursor pressCursor = null;
	/**
	 * Predefined AWT cursor type 1 is the crosshair, shown while dragging. The press cursor
	 * defaults to null.
	 */
	private Cursor dragCursor = Cursor.getPredefinedCursor(1);

	private void applyPressCursor(SnapArgs args)
	{
		getCursorTarget().setCursor(getPressCursor());
	}

	/**
	 * Runs when an armed press is abandoned, returning the canvas to its default cursor.
	 */
	private void clearCursorOnInvalid(SnapArgs args) {
		getCursorTarget().setCursor((Cursor) null);
	}

	private void capturePressLocation(SnapArgs args) {
		this.pressLocation = this.canvasContext.getLocation();
	}

	/**
	 * The order matters. Before-begin listeners run before the drag cursor is set and before the
	 * marquee is visible. The path is computed before the handle is shown, so the first paint
	 * already has current geometry.
	 */
	private void begin(SnapArgs args) {
		this.canvasContext.repaintIfNeeded();

		onBeforeBegin(getScopedContext());

		getCursorTarget().setCursor(getDragCursor());
		updatePath();
		this.transitionHandle.setVisible(true);

		onAfterBegin(getScopedContext());
	}

	/**
	 * Rebuilds the geometry from `pressLocation` to the helper's current location. With an
	 * axis-aligned view only the rectangle is refreshed, unless the legacy flag also asks for the
	 * path.
	 */
	private void updatePath()
	{
		boolean legacyCompatible = FeatureFlags.isLegacyPath();
		if (isAxisAligned()) {
			Geometry.setFromRect(this.marqueeRect,
					createMarqueeRect(this.pressLocation,
							this.canvasContext.getLocation()));
			// Without the legacy flag the stored path is left stale here; `getMarqueePath` then
			// ignores it and builds one from the rectangle.
			if (!legacyCompatible) {
				return;
			}
		}
		this.marqueePath = buildMarqueePath(this.pressLocation, this.canvasContext.getLocation());
	}

	private InputState2 defaultHandler = null;

	@Nonnull
	@Attributes(nullable = false, required = true)
	public final InputState2 getDefaultHandler() {
		return this.defaultHandler;
	}

	@Attributes(nullable = false, required = true)
	public final void setDefaultHandler(@Nonnull InputState2 value)
	{
		this.defaultHandler = value;
	}

	/**
	 * Cancels on either the helper's own cancel event or the configurable default handler. The
	 * constructor makes that handler match an escape key or a timeout.
	 */
	private boolean isValidCancel(Object sender, EventArgs args)
	{
		return (this.canvasContext.isCancelEvent(sender, args)) || (getDefaultHandler().matches(sender, args));
	}

	@Nullable
	@Attributes(nullable = false, required = true)
	public final Cursor getPressCursor() {
		return this.pressCursor;
	}

	@Attributes(nullable = false, required = true)
	public final void setPressCursor(@Nullable Cursor value) {
		// If the mode is currently armed, the new cursor is applied at once instead of waiting for
		// the next press.
		this.pressCursor = value;
		if ((getCursorTarget() != null) && (isInState(this.pressState)))
			getCursorTarget().setCursor(this.pressCursor);
	}

	@Nullable
	@Attributes(nullable = false, required = true)
	public final Cursor getDragCursor() {
		return this.dragCursor;
	}

	@Attributes(nullable = false, required = true)
	public final void setDragCursor(@Nullable Cursor value) {
		// Takes effect at once when a drag is in progress.
		this.dragCursor = value;
		if ((getCursorTarget() != null) && (isInState(this.dragState)))
			getCursorTarget().setCursor(this.dragCursor);
	}

	/**
	 * Compares against the controller's current state by identity. It is false before the first
	 * attach, when the state fields are still null.
	 */
	private boolean isInState(InputState state) {
		return (state != null) && (this.canvasContext.getController().getCurrent() == state);
	}

	private InputState2 beginHandler;

	@Nonnull
	@Attributes(nullable = false, required = true)
	public final InputState2 getBeginHandler() {
		return this.beginHandler;
	}

	@Attributes(nullable = false, required = true)
	public final void setBeginHandler(@Nonnull InputState2 value) {
		this.beginHandler = value;
	}

	private boolean isValidBegin(Object sender, EventArgs args) {
		return getBeginHandler().matches(sender, args);
	}

	private InputState2 pressHandler;

	@Nonnull
	@Attributes(nullable = false, required = true)
	public final InputState2 getPressHandler() {
		return this.pressHandler;
	}

	@Attributes(nullable = false, required = true)
	public final void setPressHandler(@Nonnull InputState2 value) {
		this.pressHandler = value;
	}

	private boolean isValidPress(Object sender, EventArgs args) {
		return getPressHandler().matches(sender, args);
	}

	private InputState2 dragHandler;

	@Nonnull
	@Attributes(nullable = false, required = true)
	public final InputState2 getDragHandler() {
		return this.dragHandler;
	}

	@Attributes(nullable = false, required = true)
	public final void setDragHandler(@Nonnull InputState2 value) {
		this.dragHandler = value;
	}

	private boolean isValidDrag(Object sender, EventArgs args) {
		return getDragHandler().matches(sender, args);
	}

	private InputState2 releaseHandler;

	@Nonnull
	@Attributes(nullable = false, required = true)
	public final InputState2 getReleaseHandler() {
		return this.releaseHandler;
	}

	@Attributes(nullable = false, required = true)
	public final void setReleaseHandler(@Nonnull InputState2 value) {
		this.releaseHandler = value;
	}

	private boolean isValidRelease(Object sender, EventArgs args) {
		return getReleaseHandler().matches(sender, args);
	}

	/**
	 * Listeners bracket the update, so before-drag listeners still see the previous geometry and
	 * after-drag listeners see the new one.
	 */
	private void drag(SnapArgs args) {
		onBeforeDrag(getScopedContext());

		updatePath();
		repaintView();

		onAfterDrag(getScopedContext());
	}

	/**
	 * Override point used by `updatePath`, `buildMarqueePath` and `MarqueeHandler`. With the
	 * default, the two points given become opposite corners of the bounds.
	 */
	@Nonnull
	protected Bounds createMarqueeRect(@Nonnull Point origin, @Nonnull Point pointer)
	{
		return new Bounds(origin, pointer);
	}

	// Builds the rectangle in view coordinates and maps its corners back to world coordinates.
	@Nonnull
	private Path buildMarqueePath(@Nonnull Point origin, @Nonnull Point pointer) {
		// The canvas must be attached, because each conversion goes through `getCanvas()`.
		// Converting to view space first keeps the outline rectangular on screen even when the
		// world projection is rotated.
		Path path = new Path(4);
		Bounds rect = createMarqueeRect(
				getCanvas().toViewCoordinates(origin),
				getCanvas().toViewCoordinates(pointer));
		path.moveTo(getCanvas().toWorldCoordinates(rect.getPoint()));
		path.lineTo(getCanvas().toWorldCoordinates(rect.getMidpoint()));
		path.lineTo(getCanvas().toWorldCoordinates(rect.getNegated()));
		path.lineTo(getCanvas().toWorldCoordinates(rect.getRounded()));
		path.close();
		return path;
	}

	/**
	 * Canvas client property key. `attach` reads the fallback marquee style from it when
	 * `marqueeStyle` is null.
	 */
	@Attributes(nullable = false, required = true)
	@Nonnull
	public static final Anchor MARQUEE_RECTANGLE_KEY = new Anchor(MarqueeSelectionMode.class,
			"MarqueeRectangleTemplateKey");

	/**
	 * Protected hook for subclasses; an override that skips the super call silences the registered
	 * listeners.
	 */
	protected void onBeforeBegin(@Nonnull ScopedContext context)
	{
		if (this.beforeBeginListeners != null)
			this.beforeBeginListeners.onChanged(this, context);
	}

	protected void onAfterBegin(@Nonnull ScopedContext context)
	{
		if (this.afterBeginListeners != null)
			this.afterBeginListeners.onChanged(this, context);
	}

	protected void onBeforeDrag(@Nonnull ScopedContext context)
	{
		if (this.beforeDragListeners != null)
			this.beforeDragListeners.onChanged(this, context);
	}

	protected void onAfterDrag(@Nonnull ScopedContext context)
	{
		if (this.afterDragListeners != null)
			this.afterDragListeners.onChanged(this, context);
	}

	protected void onBeforeCancel(@Nonnull ScopedContext context)
	{
		if (this.beforeCancelListeners != null)
			this.beforeCancelListeners.onChanged(this, context);
	}

	protected void onBeforeEnd(@Nonnull ScopedContext context)
	{
		if (this.beforeEndListeners != null)
			this.beforeEndListeners.onChanged(this, context);
	}

	protected void onAfterCancel(@Nonnull ScopedContext context)
	{
		if (this.afterCancelListeners != null)
			this.afterCancelListeners.onChanged(this, context);
	}

	protected void onAfterEnd(@Nonnull ScopedContext context)
	{
		if (this.afterEndListeners != null)
			this.afterEndListeners.onChanged(this, context);
	}

	/**
	 * Each chain is null while empty. The `add` and `remove` helpers return a new chain that is
	 * stored back, and the `on*` hooks skip null chains.
	 */
	private ListenerChain<ScopedContext> beforeDragListeners;

	public final void addBeforeDragListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.beforeDragListeners = ArrayUtil.add(this.beforeDragListeners, ListenerChain.of(value));
	}

	public final void removeBeforeDragListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.beforeDragListeners = ArrayUtil.remove(this.beforeDragListeners, ListenerChain.of(value));
	}

	private ListenerChain<ScopedContext> afterDragListeners = null;

	public final void addAfterDragListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.afterDragListeners = ArrayUtil.add(this.afterDragListeners, ListenerChain.of(value));
	}

	public final void removeAfterDragListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.afterDragListeners = ArrayUtil.remove(this.afterDragListeners, ListenerChain.of(value));
	}

	private ListenerChain<ScopedContext> afterCancelListeners = null;

	public final void addAfterCancelListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.afterCancelListeners = ArrayUtil.add(this.afterCancelListeners, ListenerChain.of(value));
	}

	public final void removeAfterCancelListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.afterCancelListeners = ArrayUtil.remove(this.afterCancelListeners, ListenerChain.of(value));
	}

	private ListenerChain<ScopedContext> beforeCancelListeners = null;

	public final void addBeforeCancelListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.beforeCancelListeners = ArrayUtil.add(this.beforeCancelListeners, ListenerChain.of(value));
	}

	public final void removeBeforeCancelListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.beforeCancelListeners = ArrayUtil.remove(this.beforeCancelListeners, ListenerChain.of(value));
	}

	private ListenerChain<ScopedContext> beforeEndListeners = null;

	public final void addBeforeEndListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.beforeEndListeners = ArrayUtil.add(this.beforeEndListeners, ListenerChain.of(value));
	}

	public final void removeBeforeEndListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.beforeEndListeners = ArrayUtil.remove(this.beforeEndListeners, ListenerChain.of(value));
	}

	private ListenerChain<ScopedContext> afterEndListeners = null;

	public final void addAfterEndListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.afterEndListeners = ArrayUtil.add(this.afterEndListeners, ListenerChain.of(value));
	}

	public final void removeAfterEndListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.afterEndListeners = ArrayUtil.remove(this.afterEndListeners, ListenerChain.of(value));
	}

	private ListenerChain<ScopedContext> beforeBeginListeners = null;

	public final void addBeforeBeginListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.beforeBeginListeners = ArrayUtil.add(this.beforeBeginListeners, ListenerChain.of(value));
	}

	public final void removeBeforeBeginListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.beforeBeginListeners = ArrayUtil.remove(this.beforeBeginListeners, ListenerChain.of(value));
	}

	private ListenerChain<ScopedContext> afterBeginListeners = null;

	public final void addAfterBeginListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.afterBeginListeners = ArrayUtil.add(this.afterBeginListeners, ListenerChain.of(value));
	}

	public final void removeAfterBeginListener(@Nonnull ChangeListener<ScopedContext> value)
	{
		this.afterBeginListeners = ArrayUtil.remove(this.afterBeginListeners, ListenerChain.of(value));
	}

	/**
	 * Does nothing while detached, so setters can be called before attach.
	 */
	private void repaintView() {
		if (getCanvas() != null)
			getCanvas().repaint();
	}

	/**
	 * End listeners run around `cleanup`, so before-end listeners see the geometry from the last
	 * drag. After-end listeners see the final geometry, recomputed from the current pointer
	 * location, with the cursor reset and the marquee hidden.
	 */
	private void end(SnapArgs args) {
		onBeforeEnd(getScopedContext());
		cleanup();
		this.canvasContext.endInteraction();
		onAfterEnd(getScopedContext());
	}

	/**
	 * Follows the same path as `end`, plus `onCancelled` after the after-cancel listeners.
	 */
	private void cancel(SnapArgs args) {
		onBeforeCancel(getScopedContext());
		cleanup();
		this.canvasContext.endInteraction();
		onAfterCancel(getScopedContext());
		onCancelled();
	}

	/**
	 * Calls `updatePath` once more, so the stored geometry matches the final pointer location for
	 * the end and cancel listeners.
	 */
	private void cleanup()
	{
		getCursorTarget().setCursor((Cursor) null);
		updatePath();
		this.transitionHandle.setVisible(false);
	}

	// True when the view transform neither rotates nor shears, so the marquee stays a plain rectangle.
	final boolean isAxisAligned() {
		// With selection disabled the mode always uses the plain rectangle and never inspects the
		// projection.
		if (!isSelectionEnabled()) {
			return true;
		}

		// Accepts the identity, or entries 1 and 2 zero with entries 0 and 3 nonzero. For example,
		// a uniform zoom {2,0,0,2} passes, while a quarter turn {0,1,-1,0} fails because entry 0
		// is zero.
		double[] m = new double[4];
		getCanvas().getProjection().getMatrix(m);
		return (getCanvas().getProjection().isIdentity())
		|| ((m[0] != 0.0D) && (m[1] == 0.0D) && (m[2] == 0.0D) && (m[3] != 0.0D));
	}

	/**
	 * Brush added to the canvas by `attach`; it reads the mode's rectangle, press point and helper
	 * location directly on each render.
	 */
	private static final class MarqueeHandler implements Brush {
		private final MarqueeSelectionMode mode;
		private final ViewportLimiter limiter;

		public MarqueeHandler(MarqueeSelectionMode mode, ViewportLimiter limiter)
		{
			this.mode = mode;
			this.limiter = limiter;
		}

		@Override
		public final Painter createNode(RenderContext context) {
			// The limiter supplies the actual child painter from the current rectangle. When it
			// returns null, an empty group is returned and `updateNode` later finds no single
			// child to update.
			Painter painter = this.limiter.route(context,
					Geometry.toRect(this.mode.marqueeRect),
					this.mode.marqueeRect);

			RenderGroup group = new RenderGroup();
			if (painter != null) {
				group.getChildren().add(painter);

				updateNode(context, group);
			}

			return group;
		}

		@Override
		public final Painter updateNode(RenderContext context, Painter painter)
		{
			boolean legacyCompatible = FeatureFlags.isLegacyDragPath();

			// A painter of any other type cannot be updated and is replaced by a fresh node from
			// `createNode`.
			RenderGroup group = (painter instanceof RenderGroup) ? (RenderGroup) painter : null;
			if (group != null) {
				// With selection enabled the group draws through the view transform, otherwise
				// through the model transform.
				group.setTransform(this.mode.isSelectionEnabled() ? context.getViewTransform() : context.getModelTransform());

				// Only a group holding exactly one child, as built by `createNode`, is updated in
				// place.
				if (group.getChildren().size() == 1) {
					Painter child = group.getChildren().get(0);
					Painter painter2 = (child instanceof Painter) ? child : null;
					if (painter2 != null) {
						Point pressLocation = this.mode.pressLocation;
						Point releaseLocation = this.mode.canvasContext.getLocation();
						if (this.mode.isAxisAligned()) {
							// Device-space area spanned by the rectangle corners returned by
							// `getPoint` and `getNegated`, converted through the render context.
							Bounds bounds = this.mode.getMarqueeBounds();
							Bounds area = new Bounds(context.toDevicePoint(bounds.getPoint()),
									context.toDevicePoint(bounds.getNegated()));

							this.limiter.routeFrom(context, painter2, area, area);
							// In legacy mode the device-space limit is final; otherwise it is
							// replaced by limits computed in world coordinates (the group draws through the view transform).
							if (legacyCompatible) {
								return group;
							}
						}

						// Always uses the raw press and current pointer locations, not the stored
						// rectangle or path, so the drawn marquee follows the latest pointer
						// position.
						Point src = pressLocation;
						Point dst = releaseLocation;

						Bounds boundsFromDrag = this.mode.createMarqueeRect(src, dst);

						this.limiter.routeFrom(context, painter2, boundsFromDrag, boundsFromDrag);
					}
				}
				return group;
			}
			// Rebuilding keeps rendering working even after the canvas hands back a foreign
			// painter.
			return createNode(context);
		}
	}
}
