package app.view.input;

import java.awt.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;

/**
 * A manager for exclusive access to Mutex-Enabled input modes using optional FeatureFlags for managed shared modes.
 */
public final class ConcurrencyController
{
  /**
   * The shared lock counts as held by this controller only when manager.getHolder() is this exact
   * owner instance.
   */
  private final InputMode owner;

  private FeatureFlags manager;

  /**
   * This flag is only part of the lock state; in managed shared mode isLocked also reports true
   * while the manager holds owner.
   */
  private boolean locked;

  private ChangeListener.ListenerChain<EventArgs> lockListeners;

  private ChangeListener.ListenerChain<EventArgs> unlockListeners;

  private boolean mutexEnabled;

  private boolean activated;

  private ChangeListener.ListenerChain<EventArgs> activationListeners;

  /**
   * Only the two-argument constructor turns this on. Without a manager it has no effect, because
   * isManagedShared also needs a non-null manager.
   */
  private boolean sharedMode;

  private Cursor cursor;

  private ChangeListener.ListenerChain<EventArgs> cursorListeners;

  private ChangeListener.ListenerChain<EventArgs> changeListeners;

  /**
   * Initializes a new instance of the ConcurrencyController class.
   * @param owner the owner.
   */
  public ConcurrencyController(
    @Nonnull final InputMode owner)
  {
    this.owner = owner;
  }

  /**
   * Initializes a new instance of the ConcurrencyController class.
   * @param owner the owner.
   * @param manager the manager.
   */
  ConcurrencyController(
    @Nonnull final InputMode owner,
    @Nonnull final FeatureFlags manager)
  {
    this(owner);
    this.manager = manager;
    this.sharedMode = true;
  }

  /**
   * Gets a value indicating whether this ConcurrencyController is locked.
   * @return True if is locked; otherwise, false.
   */
  public final boolean isLocked()
  {
    // && binds tighter than ||, so this reads as: locally locked, or (managed shared and the
    // manager's holder is owner).
    return this.locked || this.isManagedShared() && this.manager.getHolder() == this.owner;
  }

  /**
   * Gets a value indicating whether this ConcurrencyController can immediately be locked by its holding mode.
   * This property is a convenience for isActivated and not isLocked.
   * @return True if is lockable; otherwise, false.
   */
  public final boolean isLockable()
  {
    return this.isActivated() && !this.isLocked();
  }

  /**
   * Locks this ConcurrencyController for the holding input mode.
   */
  public final void lock()
  {
    // Locking a deactivated controller throws instead of being ignored. unlock has no such check,
    // so it can always run.
    if (!this.isActivated())
    {
      throw new IllegalStateException("ConcurrencyController is currently deactivated. Cannot request mutex now.");
    }

    if (this.isManagedShared())
    {
      // Acquiring again while the manager already holds owner does nothing and fires no listeners.
      if (this.manager.getHolder() == this.owner)
      {
        return;
      }

      this.manager.acquire(this.owner);
      if (this.lockListeners != null)
      {
        this.lockListeners.onChanged(this, EventArgs.EMPTY);
      }
      return;
    }

    // Already locked: listeners are not notified again, so they see one event per transition.
    if (this.locked)
    {
      return;
    }

    this.locked = true;
    if (this.lockListeners != null)
    {
      this.lockListeners.onChanged(
      this, EventArgs.EMPTY);
    }
  }

  /**
   * Unlocks this ConcurrencyController for the holding input mode.
   */
  public final void unlock()
  {
    boolean slowPath = FeatureFlags.isSlowPathEnabled();

    if (this.isManagedShared())
    {
      // Only the current holder releases; for any other holder this returns without touching the
      // manager or the local flag.
      if (this.manager.getHolder() != this.owner)
      {
        return;
      }

      this.manager.release(this.owner);
      // without the slow path flag, the local lock is released as well
      if (!slowPath)
      {
        this.locked = false;
      }
      if (this.unlockListeners != null)
      {
        this.unlockListeners.onChanged(this, EventArgs.EMPTY);
      }
      return;
    }

    if (!this.locked)
    {
      return;
    }

    this.locked = false;
    if (this.unlockListeners != null)
    {
      this.unlockListeners.onChanged(
      this, EventArgs.EMPTY);
    }
  }

  /**
   * Attaches a ChangeListener to this ConcurrencyController for locking state changes.
   * @param value the value.
   */
  public final void addLockListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    // The chain starts as null, which means no listeners. Every notification site checks for null
    // before firing.
    this.lockListeners = ArrayUtil.add(this.lockListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Detaches a ChangeListener from this ConcurrencyController for locking state changes.
   * @param value the value.
   */
  public final void removeLockListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    this.lockListeners = ArrayUtil.remove(this.lockListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Attaches a ChangeListener to this ConcurrencyController for unlocking state changes.
   * @param value the value.
   */
  public final void addUnlockListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    this.unlockListeners = ArrayUtil.add(this.unlockListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Detaches a ChangeListener from this ConcurrencyController for unlocking state changes.
   * @param value the value.
   */
  public final void removeUnlockListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    this.unlockListeners = ArrayUtil.remove(this.unlockListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Gets the current lock holder for this ConcurrencyController, or null if not locked.
   * @return the mode which has locked, or null if not locked.
   */
  @Nullable public final InputMode getLockHolder()
  {
    // In managed shared mode the holder may be a mode other than owner. Otherwise it is owner
    // while locked, else null.
    return this.isManagedShared() ? this.manager.getHolder() : (this.locked ? this.owner : null);
  }

  /**
   * Gets a value indicating whether this ConcurrencyController is enabled and can respond to locking requests.
   * @return True if enabled; otherwise, false.
   */
  public final boolean isMutexEnabled()
  {
    return this.mutexEnabled;
  }

  /**
   * Sets a value indicating whether this ConcurrencyController is enabled and can respond to locking requests.
   * @param value the value.
   */
  public final void setMutexEnabled(
    final boolean value)
  {
    // Only a real change recomputes activation, so setting the same value again fires no
    // activation events.
    if (this.mutexEnabled != value)
    {
      this.mutexEnabled = value;
      this.updateActivation();
    }
  }

  /**
   * Gets a value indicating whether this ConcurrencyController can be activated by its holding mode.
   * This property is a convenience for isMutexEnabled and supportsSharing for the given mode.
   * @return True if is activated; otherwise, false.
   */
  public final boolean isActivated()
  {
    return this.activated;
  }

  private void setActivated(
    final boolean value)
  {
    // Activation listeners fire only when the value actually changes.
    if (this.activated == value)
    {
      return;
    }

    this.activated = value;
    if (this.activationListeners != null)
    {
      this.activationListeners.onChanged(
      this, EventArgs.EMPTY);
    }
  }

  /**
   * Attaches a ChangeListener to this ConcurrencyController for activating state changes.
   * @param value the value.
   */
  public final void addActivationListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    this.activationListeners = ArrayUtil.add(this.activationListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Detaches a ChangeListener from this ConcurrencyController for activating state changes.
   * @param value the value.
   */
  public final void removeActivationListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    this.activationListeners = ArrayUtil.remove(this.activationListeners, ChangeListener.ListenerChain.of(value));
  }

  final void updateActivation()
  {
    // Activation needs mutexEnabled. With no manager, that alone is enough. With a manager, it
    // must also support sharing, and in shared mode the shared lock must be free or held by owner.
    // Example: mutex enabled, sharing supported, shared mode on, holder is another mode, so the
    // controller is deactivated.
    this.setActivated(this.isMutexEnabled() && (this.manager == null || this.manager.supportsSharing() && (!this.isManagedShared() || this.manager.getHolder() == null || this.manager.getHolder() == this.owner)));
  }

  /**
   * Gets or sets a value indicating whether the controller is shared using the manager.
   * @return True if shared; otherwise, false.
   */
  public final boolean isSharedMode()
  {
    return this.sharedMode;
  }

  public final void setSharedMode(
    final boolean value)
  {
    boolean slowPath = FeatureFlags.isSlowPathEnabled();

    if (this.sharedMode == value)
    {
      return;
    }

    // Turning mutex off and back on around the change makes updateActivation run again under the
    // new mode. While mutex is disabled, activation stays false whatever the mode, so the value is
    // just stored.
    if (this.isMutexEnabled())
    {
      this.setMutexEnabled(false);
      this.sharedMode = value;
      this.setMutexEnabled(true);
      if (!slowPath)
      {
        this.sharedMode = value;
      }
    }
    else
    {
      this.sharedMode = value;
    }
  }

  private boolean isManagedShared()
  {
    // Shared mode only counts when a manager exists.
    return this.manager != null && this.isSharedMode();
  }

  /**
   * Gets or sets the mouse cursor to be displayed when an input mode holds this lock.
   * @return the Mouse override cursor, or null to leave cursor unmodified.
   */
  @Nullable
  public final Cursor getCursor()
  {
    return this.cursor;
  }

  public final void setCursor(@Nullable Cursor value)
  {
    // Compared by reference, so setting the same Cursor instance fires nothing.
    if (value == this.cursor)
    {
      return;
    }

    this.cursor = value;
    if (this.cursorListeners != null)
    {
      this.cursorListeners.onChanged(this, EventArgs.EMPTY);
    }
  }

  /**
   * Attaches a ChangeListener to this ConcurrencyController for cursor changes.
   * @param value the ChangeListener.
   */
  public final void addCursorListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    this.cursorListeners = ArrayUtil.add(this.cursorListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Detaches a ChangeListener from this ConcurrencyController for cursor changes.
   * @param value the ChangeListener.
   */
  public final void removeCursorListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    this.cursorListeners = ArrayUtil.remove(this.cursorListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Fires a change event from this ConcurrencyController.
   */
  public final void fireChange()
  {
    if (this.changeListeners != null)
    {
      this.changeListeners.onChanged(
      this, EventArgs.EMPTY);
    }
  }

  /**
   * Attaches a generic ChangeListener to this ConcurrencyController.
   * @param value the ChangeListener.
   */
  public final void addChangeListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    this.changeListeners = ArrayUtil.add(this.changeListeners, ChangeListener.ListenerChain.of(value));
  }

  /**
   * Detaches a generic ChangeListener from this ConcurrencyController.
   * @param value the ChangeListener.
   */
  public final void removeChangeListener(
    @Nonnull final ChangeListener<EventArgs> value)
  {
    this.changeListeners = ArrayUtil.remove(this.changeListeners, ChangeListener.ListenerChain.of(value));
  }
}
