package app.view.input;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Lookup;
import app.util.ArrayUtil;
import app.util.Errors;
import app.view.Canvas;

/**
 * Base of the input modes that hold child modes: it attaches its children in the order of their
 * state (priority), gives each a {@link ConcurrencyController} it manages, and lets one child at a
 * time hold the shared lock. Its static flags read the flow guard of {@link ArrayUtil}.
 */
public class FeatureFlags implements InputMode {

  private final List<InputMode> modes = new ArrayList<>();
  private final List<ConcurrencyController> controllers = new ArrayList<>();
  private boolean modesInstalled;
  @Nullable
  private ToolContext context;
  @Nullable
  private ConcurrencyController controller;
  @Nullable
  private InputMode holder;
  private int state;

  public FeatureFlags() {
  }

  /**
   * Adds a child mode; an attached parent attaches it at once.
   */
  public void addInputMode(@Nonnull InputMode mode) {
    if (mode == null) {
      throw Errors.nullNamed("mode");
    }
    int index = 0;
    // Inserts after all modes of equal or lower priority, so equal priorities keep the order they
    // were added in. With priorities 0, 10, 10, a new 10 goes to index 3.
    while (index < modes.size() && modes.get(index).getPriority() <= mode.getPriority()) {
      index++;
    }
    // The controller list stays index-aligned with the mode list; install pairs them by index.
    ConcurrencyController child = new ConcurrencyController(mode, this);
    modes.add(index, mode);
    controllers.add(index, child);
    // Attached here only while this mode is attached; otherwise install attaches it later.
    if (context != null) {
      mode.attach(createChildContext(mode), child);
    }
  }

  /**
   * Adds the child modes; runs once, on the first attach. Subclasses add their modes here.
   */
  protected void installModes() {
  }

  /**
   * The services this mode adds to the contexts of its children; none by default.
   */
  @Nullable
  protected Object getService(Class type) {
    return null;
  }

  @Nonnull
  private ToolContext createChildContext(@Nonnull InputMode mode) {
    return ToolContext.createChild(mode, context, new Lookup() {
      @Override
      public <TLookup> TLookup lookup(@Nonnull Class<TLookup> type) {
        Object value = getService(type);
        // A service of the wrong type counts as none instead of failing the cast.
        return type.isInstance(value) ? type.cast(value) : null;
      }
    });
  }

  @Override
  public final void attach(@Nonnull ToolContext toolContext, @Nonnull ConcurrencyController handler) {
    install(toolContext, handler);
  }

  @Override
  public final void detach(@Nonnull ToolContext toolContext) {
    uninstall(toolContext);
  }

  /**
   * Enables this mode's controller and attaches each child mode in the order of their state.
   */
  public void install(@Nonnull ToolContext toolContext, @Nonnull ConcurrencyController handler) {
    // The modes are added before the context is set, so addInputMode does not attach them
    // twice.
    if (!modesInstalled) {
      modesInstalled = true;
      installModes();
    }
    this.context = toolContext;
    this.controller = handler;
    handler.setMutexEnabled(true);
    // Comes after context and controller are set, since supportsSharing reads them.
    updateControllers();
    for (int i = 0; i < modes.size(); i++) {
      modes.get(i).attach(createChildContext(modes.get(i)), controllers.get(i));
    }
  }

  /**
   * Detaches each child mode in the reverse order, then this mode.
   */
  public void uninstall(@Nonnull ToolContext toolContext) {
    for (int i = modes.size() - 1; i >= 0; i--) {
      modes.get(i).detach(toolContext);
    }
    // The lock is dropped without release(), so this mode's controller is not unlocked here.
    holder = null;
    this.context = null;
    this.controller = null;
    // With the context cleared, supportsSharing is false for every child during this update.
    updateControllers();
  }

  /**
   * Restarts every child mode and frees the shared lock.
   */
  protected void reset() {
    // Iterates a copy, so a child's restart may add modes without breaking the loop.
    for (InputMode mode : new ArrayList<>(modes)) {
      mode.restart();
    }
    // The lock is freed only after all children have restarted.
    if (holder != null) {
      release(holder);
    }
  }

  /**
   * Asks every child mode to stop; refuses as soon as one refuses.
   */
  @Override
  public boolean tryBegin() {
    // Iterates a copy, as in reset. Children after the first refusal are not asked.
    for (InputMode mode : new ArrayList<>(modes)) {
      if (!mode.tryBegin()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void restart() {
    reset();
  }

  @Override
  @Nullable
  public final ToolContext getContext() {
    return context;
  }

  @Nullable
  public final Canvas getCanvas() {
    return context != null ? context.getCanvas() : null;
  }

  @Override
  public int getPriority() {
    // addInputMode reads the priority only when a mode is added, so a later setState does not move
    // a mode already placed.
    return state;
  }

  public void setState(int value) {
    state = value;
  }

  /**
   * The child mode that holds the shared lock, or null.
   */
  @Nullable
  final InputMode getHolder() {
    return holder;
  }

  /**
   * The child mode takes the shared lock: the other children's controllers deactivate, and this
   * mode locks its own controller while a child holds the lock.
   */
  final void acquire(@Nonnull InputMode mode) {
    holder = mode;
    // Locks only an active, unlocked controller, so repeated acquires lock it once. A new holder
    // replaces the old one without a release.
    if (controller != null && controller.isActivated() && !controller.isLocked()) {
      controller.lock();
    }
    updateControllers();
  }

  final void release(@Nonnull InputMode mode) {
    // Only the holder can release; calls from other modes do nothing.
    if (holder != mode) {
      return;
    }
    holder = null;
    if (controller != null && controller.isLocked()) {
      controller.unlock();
    }
    updateControllers();
  }

  /**
   * Children can share the lock while this mode is attached and its own controller is active.
   */
  final boolean supportsSharing() {
    // Reads the context, so it is false from uninstall until the next install.
    return context != null && (controller == null || controller.isActivated());
  }

  private void updateControllers() {
    for (ConcurrencyController child : controllers) {
      child.updateActivation();
    }
  }

  /*
   * The flow guard flags: each reads the guard of the listener chains, which is 0 while the
   * program runs, so each is false.
   */

  static boolean isGuardSet() {
    return ArrayUtil.getMode() != 0;
  }

  /*
   * isLoopEnabled, enabled, isTraceEnabled, strictLoop, isTraversalGuardOn, useLegacyPath,
   * isLegacyOrder, isCheckDisabled and isFastPathEnabled read the guard in
   * the opposite sense, like ArrayUtil.modeCode(): they are on while the program runs, because the
   * code that reads them runs its whole loop or its remaining steps only when they are on.
   */

  static boolean isLoopEnabled() {
    return !isGuardSet();
  }

  static boolean isFastPathEnabled() {
    // Also true while the guard is 0, like the names listed above.
    return !isGuardSet();
  }

  static boolean isSlowPathEnabled() {
    // The opposite of isFastPathEnabled: exactly one of the two is true.
    return isGuardSet();
  }

  static boolean enabled() {
    return !isGuardSet();
  }

  static boolean fastPath() {
    // The opposite of isFastPathEnabled despite the similar name: false while the guard is 0.
    return isGuardSet();
  }

  static boolean isAlternateDropBehavior() {
    // Always the same value as isNewDropBehavior.
    return isGuardSet();
  }

  static boolean isCheckDisabled() {
    // isCheckDisabled and isCheckEnabled are always opposite. With the guard at 0, checks count as
    // disabled.
    return !isGuardSet();
  }

  static boolean isCheckEnabled() {
    return isGuardSet();
  }

  static boolean isCheckSegments() {
    return isGuardSet();
  }

  static boolean isCheckAlignments() {
    return isGuardSet();
  }

  static boolean isCompact() {
    return isGuardSet();
  }

  static boolean isCompatMode() {
    return isGuardSet();
  }

  static boolean isCompatible() {
    return isGuardSet();
  }

  static boolean isDebugEnabled() {
    return isGuardSet();
  }

  static boolean isDefaultEnabled() {
    return isGuardSet();
  }

  static boolean isDeferred() {
    return isGuardSet();
  }

  static boolean isDisabled() {
    return isGuardSet();
  }

  static boolean isEarlyExit() {
    return isGuardSet();
  }

  static boolean isFastPath() {
    return isGuardSet();
  }

  static boolean isFlagSet() {
    return isGuardSet();
  }

  static boolean isHighlightLayerEnabled() {
    return isGuardSet();
  }

  static boolean isLegacy() {
    return isGuardSet();
  }

  static boolean isLegacyBendLoop() {
    return isGuardSet();
  }

  static boolean isLegacyDispatchEnabled() {
    return isGuardSet();
  }

  static boolean isLegacyDragPath() {
    return isGuardSet();
  }

  static boolean isLegacyHitLoop() {
    return isGuardSet();
  }

  static boolean isLegacyOrder() {
    // The opposite of isLegacy and isLegacyPath: true while those are false.
    return !isGuardSet();
  }

  static boolean isLegacyPath() {
    return isGuardSet();
  }

  static boolean isLegacyPathEnabled() {
    return isGuardSet();
  }

  static boolean isLoopGuardOn() {
    return isGuardSet();
  }

  static boolean isNewDropBehavior() {
    return isGuardSet();
  }

  static boolean isPatchEnabled() {
    return isGuardSet();
  }

  static boolean isPenLayerEnabled() {
    return isGuardSet();
  }

  static boolean isPrimarySet() {
    return isGuardSet();
  }

  static boolean isQuickScan() {
    return isGuardSet();
  }

  static boolean isReverseOrder() {
    return isGuardSet();
  }

  static boolean isSecondarySet() {
    return isGuardSet();
  }

  static boolean isSingleIteration() {
    return isGuardSet();
  }

  static boolean isSingleResult() {
    return isGuardSet();
  }

  static boolean isStrict() {
    return isGuardSet();
  }

  static boolean isStrictMode() {
    return isGuardSet();
  }

  static boolean isStrictModeEnabled() {
    return isGuardSet();
  }

  static boolean isTraceEnabled() {
    return !isGuardSet();
  }

  static boolean isTraversalGuardOn() {
    // The opposite of isLoopGuardOn.
    return !isGuardSet();
  }

  static boolean shouldStop() {
    return isGuardSet();
  }

  static boolean shouldYield() {
    return isGuardSet();
  }

  static boolean strict() {
    return isGuardSet();
  }

  static boolean strictLoop() {
    // The opposite of strict and isStrict.
    return !isGuardSet();
  }

  static boolean useLegacyPath() {
    // The opposite of isLegacyPath and isLegacyPathEnabled; always equal to isLegacyOrder.
    return !isGuardSet();
  }

  static boolean useStrictPath() {
    return isGuardSet();
  }
}
