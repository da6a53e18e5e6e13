/*
 * Base input mode that takes and releases an exclusive lock through a ConcurrencyController.
 * attach stores the tool context, registers the mode in the canvas Registry and installs the
 * controller, and detach undoes these steps in reverse order. setActive(true) runs activate, which
 * gives any other lock holder a chance to yield through tryBegin and then locks the controller
 * with this mode's cursor, and afterwards fires the enter listeners. setActive(false) clears the
 * cursor, unlocks and fires the exit listeners. Activation changes reported by the controller come
 * back through onConcurrencyChanged, and subclasses hook in via onModeActivated, deactivate,
 * onEnabledChanged and onReset.
 */
package app.view.input;

import app.util.Attributes;

import java.awt.Cursor;

import app.binding.Registration;
import app.binding.Registry;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Symbol;
import app.view.Canvas;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AbstractInputMode implements InputMode {
   private final ModeContext context;
   /**
    * Null while the mode is detached; it changes only through setController, which also moves the
    * activation listener and the mutex state.
    */
   private ConcurrencyController controller;
   private int priority;
   private boolean enabled = true;
   /**
    * Key symbol for activation events; a listener from createConcurrencyListener for any other
    * symbol throws IllegalArgumentException when it fires.
    */
   static final Symbol controllerActiveEvent = Symbol.intern("com.yworks.yfiles.view.input.WaitInputMode#OnConcurrencyControllerActiveChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
   private boolean active;
   /**
    * Both chains stay null until the first listener is added, and raiseEnter and raiseExit skip
    * notification while they are null.
    */
   private ChangeListener.ListenerChain<ContextHolder> enterListeners;
   private ChangeListener.ListenerChain<ContextHolder> exitListeners;
   private Cursor cursor;
   /**
    * The registration pushed in attach, kept so that detach can remove that same entry; it stays
    * null when the canvas has no Registry.
    */
   private Registration contextListener;

   @Override
   public final int getPriority() {
      return this.priority;
   }

   public final void setPriority(int value) {
      // Only a real change notifies the controller, so setting the same priority twice fires a
      // single change.
      if (this.priority != value) {
         this.priority = value;
         if (this.getController() != null) {
            this.getController().fireChange();
         }

      }
   }

   @Attributes(nullable = false, required = true)
   public boolean isEnabled() {
      return this.enabled;
   }

   @Attributes(nullable = false, required = true)
   public void setEnabled(boolean value) {
      if (this.enabled != value) {
         this.enabled = value;
         if (this.controller != null) {
            // Keeps the controller's mutex in step with the flag; with no controller yet,
            // setController applies the flag when one is installed.
            this.controller.setMutexEnabled(value);
         }

      }
   }

   @Override
   public final ToolContext getContext() {
      return this.context.getContext();
   }

   @Nullable
   final Canvas getContextInfo() {
      return this.context.getCanvas();
   }

   /**
    * Wraps onConcurrencyChanged in a listener chain keyed by the given symbol; setController uses
    * it both to add and to remove the activation listener.
    */
   static ChangeListener.ListenerChain<EventArgs> createConcurrencyListener(final AbstractInputMode mode, final Symbol symbol) {
      return new ChangeListener.ListenerChain<>(mode, symbol, new ChangeListener<EventArgs>() {
         @Override
         public void onChanged(Object source, EventArgs args) {
            if (symbol == AbstractInputMode.controllerActiveEvent) {
               mode.onConcurrencyChanged(source, args);
            } else {
               throw new IllegalArgumentException();
            }
         }
      });
   }

   @Nullable
   protected ConcurrencyController getController() {
      return this.controller;
   }

   private void setController(@Nullable ConcurrencyController val) {
      if (this.controller != val) {
         // The old controller has its mutex turned off and its listener removed before the switch,
         // so it stops reporting to this mode.
         if (this.controller != null) {
            this.controller.setMutexEnabled(false);
            this.controller.removeActivationListener(createConcurrencyListener(this, controllerActiveEvent));
         }

         this.controller = val;
         if (this.controller != null) {
            this.controller.addActivationListener(createConcurrencyListener(this, controllerActiveEvent));
            // A new controller is put into shared mode, and its mutex starts enabled or disabled
            // to match isEnabled.
            this.controller.setSharedMode(true);
            this.controller.setMutexEnabled(this.isEnabled());
         }
      }
   }

   /**
    * When the controller reports itself activated, the onModeActivated hook runs; unless the
    * legacy dispatch flag is set, deactivate runs right after it as well.
    */
   private void onConcurrencyChanged(Object source, EventArgs args) {
      boolean stricts = FeatureFlags.isLegacyDispatchEnabled();
      if (this.controller.isActivated()) {
         this.onModeActivated();
         if (stricts) {
            return;
         }
      }

      this.deactivate();
   }

   protected void onModeActivated() {
   }

   protected void deactivate() {
      // The cursor is cleared through this guard only while the controller is locked.
      if (this.controller != null && this.controller.isLocked()) {
         this.controller.setCursor(null);
      }

      this.setActive(false);
      this.getController().setCursor((Cursor)null);
   }

   protected void onEnabledChanged() {
   }

   protected void onReset() {
   }

   public AbstractInputMode() {
      // Default cursor; activate hands it to the controller when taking the lock.
      this.cursor = Cursor.getPredefinedCursor(3);
      this.context = new ModeContext();
   }

   public final boolean isActive() {
      return this.active;
   }

   public final void setActive(boolean value) {
      boolean stricts = FeatureFlags.isStrictModeEnabled();
      if (this.active != value) {
         // A mode that is not installed only changes the flag: no lock is taken and no listener
         // fires.
         if (this.context.isInstalled()) {
            if (value) {
               this.activate();
               this.raiseEnter(new ContextHolder(ToolContext.create(this)));
               // Outside strict mode activation ends here; in strict mode control falls through to
               // the release path, so the lock is dropped and exit listeners fire right after
               // enter.
               if (!stricts) {
                  this.active = value;
                  return;
               }
            }

            // Releasing happens before the exit listeners run, so they already see the controller
            // unlocked.
            this.clearCursorAndRelease();
            this.raiseExit(new ContextHolder(ToolContext.create(this)));
         }

         this.active = value;
      }
   }

   protected void clearCursorAndRelease() {
      if (this.getController() != null) {
         this.getController().setCursor((Cursor)null);
         this.getController().unlock();
      }

   }

   protected void raiseExit(@Nonnull ContextHolder holder) {
      if (this.exitListeners != null) {
         this.exitListeners.onChanged(this, holder);
      }

   }

   public boolean isActivatable() {
      return this.context.isInstalled() && this.getController().isLockable();
   }

   protected void activate() {
      boolean stricts = FeatureFlags.isStrictModeEnabled();
      if (!this.context.isInstalled()) {
         throw new IllegalStateException("This mode is not installed, currently.");
      } else {
         // If another mode holds the lock and refuses tryBegin, it is restarted instead.
         InputMode m = this.getController().getLockHolder();
         if (m != null && m != this && !m.tryBegin()) {
            m.restart();
         }

         // Outside strict mode a lockable controller returns here with the lock held; a controller
         // that cannot be locked, or strict mode, reaches the exception below.
         if (this.getController().isLockable()) {
            this.getController().setCursor(this.getCursor());
            this.getController().lock();
            if (!stricts) {
               return;
            }
         }

         throw new IllegalStateException("Could not request mutex!");
      }
   }

   protected void raiseEnter(@Nonnull ContextHolder holder) {
      if (this.enterListeners != null) {
         this.enterListeners.onChanged(this, holder);
      }

   }

   public final void addEnterListener(@Nonnull ChangeListener<ContextHolder> value) {
      this.enterListeners = ArrayUtil.add(this.enterListeners, ChangeListener.ListenerChain.of(value));
   }

   public final void removeEnterListener(@Nonnull ChangeListener<ContextHolder> value) {
      this.enterListeners = ArrayUtil.remove(this.enterListeners, ChangeListener.ListenerChain.of(value));
   }

   public final void addExitListener(@Nonnull ChangeListener<ContextHolder> value) {
      this.exitListeners = ArrayUtil.add(this.exitListeners, ChangeListener.ListenerChain.of(value));
   }

   public final void removeExitListener(@Nonnull ChangeListener<ContextHolder> value) {
      this.exitListeners = ArrayUtil.remove(this.exitListeners, ChangeListener.ListenerChain.of(value));
   }

   @Nullable
   public final Cursor getCursor() {
      return this.cursor;
   }

   public final void setCursor(@Nullable Cursor value) {
      ConcurrencyController controller = this.getController();
      // The new cursor reaches the controller only while it is locked; otherwise it is just stored
      // and applied at the next activate.
      if (controller != null && controller.isLocked()) {
         controller.setCursor(value);
      }

      this.cursor = value;
   }

   @Override
   public void restart() {
      if (this.getController().isActivated()) {
         // Switching the mutex off and back on resets the controller's state before the onReset
         // hook runs; nothing happens unless the controller is activated.
         this.getController().setMutexEnabled(false);
         this.getController().setMutexEnabled(true);
         this.onReset();
      }

   }

   @Override
   public boolean tryBegin() {
      // Tells a mode holding the lock whether it can yield: an inactive mode runs the
      // onEnabledChanged hook and agrees, and an active one refuses.
      if (!this.active) {
         this.onEnabledChanged();
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void attach(ToolContext context, ConcurrencyController controller) {
      this.context.setContext(context);
      Canvas view = context.getCanvas();
      if (view != null) {
         Registry registry = view.lookup(Registry.class);
         if (registry != null) {
            // Registers this mode under the AbstractInputMode key so that others can look it up
            // through the canvas Registry.
            this.contextListener = Registration.fromTypedValue(AbstractInputMode.class, this);
            registry.push(this.contextListener);
         }
      }

      this.setController(controller);
   }

   @Override
   public void detach(ToolContext context) {
      // The controller is released first, so its mutex is off and its listener removed before the
      // registration and the context are cleared.
      this.setController((ConcurrencyController)null);
      Canvas view = context.getCanvas();
      if (view != null && this.contextListener != null) {
         Registry registry = view.lookup(Registry.class);
         if (registry != null) {
            registry.remove(this.contextListener);
            this.contextListener = null;
         }
      }

      this.context.setContext((ToolContext)null);
   }
}
