/*
 * Connects keyboard bindings to a canvas and gates their execution on a ConcurrencyController.
 * Three kinds of binding are stored: key strokes wrapped in GuardedCommand in actionBindings,
 * handler groups in bindingGroups with one primary SnapBinding per command, and plain Swing
 * actions adapted through ActionAdapter. attach links the private InputMap and ActionMap into the
 * canvas through CanvasBindings and installs stored bindings, and detach unlinks them. Binds made
 * while attached are installed at once. Execution is checked against the controller's isActivated
 * state by tryExecute and by GuardedCommand.
 */
package app.view.input;

import app.util.Attributes;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Stream2;
import app.util.Symbol;
import app.view.Canvas;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

public class KeyboardInputMode implements InputMode {
    /**
     * Set by attach and cleared by detach; a non-null value is what the bind methods test before
     * installing into the canvas.
     */
    private ToolContext host;
    /**
     * Changed only through setActiveState, which keeps listener registration and the shared and
     * mutex flags in step with this mode.
     */
    private ConcurrencyController activeState;
    private int priority;
    private boolean active = true;
    /**
     * Mirrored into the controller's mutex flag and read by each new BindingAction as its initial
     * host-enabled state.
     */
    private boolean autoEnabled = true;
    /**
     * Identity keys for the ListenerChain instances; the handlers compare them with == and throw
     * IllegalArgumentException when they see any other symbol.
     */
    final static Symbol executeKey = Symbol.intern("com.yworks.yfiles.view.input.KeyboardInputMode#OnConcurrencyControllerActiveChanged(java.lang.Object,com.yworks.yfiles.utils.IEventArgs)System.EventArgs");
    /**
     * Holds key strokes mapped to commands; install links it into the canvas and uninstall
     * unlinks it again, so the two calls must stay paired.
     */
    private final InputMap inputMap = new InputMap();
    /**
     * Maps commands to Swing actions; its keys are the same objects that inputMap maps key strokes
     * to, which is how a stroke reaches its action.
     */
    private final ActionMap actionMap = new ActionMap();
    /**
     * Holds one group per command, located by findGroup through the identity of the primary
     * binding's owner.
     */
    private final List<BindingGroup> bindingGroups = new ArrayList<>();
    /**
     * Key-stroke bindings are kept here so that attach can install them again after a detach.
     */
    private final ArrayList<KeyBinding> actionBindings = new ArrayList<>();
    /**
     * Selects which group dispatch method a listener chain calls; see createExecuteHandler and
     * createCanExecuteHandler.
     */
    final static Symbol executeEventKey = Symbol.intern("com.yworks.yfiles.view.input.KeyboardInputMode.BindingCommandWrapper#Execute(java.lang.Object,com.yworks.yfiles.view.ExecutedRoutedEventArgs)yWorks.Controls.ExecutedRoutedEventArgs");
    final static Symbol canExecuteEventKey = Symbol.intern("com.yworks.yfiles.view.input.KeyboardInputMode.BindingCommandWrapper#CanExecute(java.lang.Object,com.yworks.yfiles.view.CanExecuteRoutedEventArgs)yWorks.Controls.CanExecuteRoutedEventArgs");
    final static Symbol canExecuteChangedKey = Symbol.intern("com.yworks.yfiles.input.KeyboardInputMode.InputBindingCommandWrapper.WeakBindingListener#OnCanExecuteChanged(java.lang.Object,com.yworks.util.IEventArgs)");

    @Override
    public final int getPriority() {
        return priority;
    }

    /**
     * Only a real change notifies the controller, so setting the same value twice fires nothing.
     */
    public final void setPriority(final int priority) {
        if (this.priority != priority) {
            this.priority = priority;
            if (getActiveState() != null) {
                getActiveState().fireChange();
            }
        }
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * The new value is also pushed into the controller's shared mode while one is attached.
     */
    public final void setActive(final boolean active) {
        if (this.active != active) {
            this.active = active;
            if (getActiveState() != null) {
                getActiveState().setSharedMode(this.active);
            }
        }
    }

    @Nullable
    private Canvas getCanvas() {
      return host != null ? host.getCanvas() : null;
    }

    /**
     * Builds a new chain on every call; setActiveState creates a fresh chain both for removal and
     * for addition instead of keeping the added instance.
     */
    static ChangeListener.ListenerChain<EventArgs> createEventHandler(KeyboardInputMode keyboard, Symbol key) {
        return new ChangeListener.ListenerChain<>(
                keyboard, key,
                new ChangeListener<EventArgs>() {
                    @Override
                    public void onChanged(Object sender, EventArgs e) {
                        // Any key other than executeKey throws when the event fires, not when the
                        // chain is built.
                        if (key == executeKey) {
                            keyboard.processCommand(sender, e);
                            return;
                        }

                        throw new IllegalArgumentException();
                    }
                }
        );
    }

    @Nullable
    protected final ConcurrencyController getActiveState() {
        return activeState;
    }

    /**
     * The old controller first loses its mutex flag and activation listener. The new one then gets
     * a listener and receives the current active and autoEnabled values. Passing the controller
     * already held does nothing, and null releases the old one without a replacement.
     */
    private final void setActiveState(@Nullable ConcurrencyController value) {
        if (this.activeState != value) {
            if (this.activeState != null) {
                this.activeState.setMutexEnabled(false);
                this.activeState.removeActivationListener(createEventHandler(
                        this, executeKey));
            }
            this.activeState = value;
            if (this.activeState != null) {
                this.activeState.addActivationListener(createEventHandler(
                        this, executeKey));
                this.activeState.setSharedMode(isActive());
                this.activeState.setMutexEnabled(isAutoEnabled());
            }
        }
    }

    /**
     * Runs on controller activation changes. While the controller is activated,
     * updateBeforeExecute host-enables the BindingActions; when it is not, updateAfterExecute
     * unlocks the controller and host-disables them.
     */
    private void processCommand(final Object target, final EventArgs args) {
        boolean init = FeatureFlags.fastPath();
        if (activeState.isActivated()) {
            updateBeforeExecute();
            if (!init) {
                return;
            }

        }

        updateAfterExecute();
    }


    /**
     * Subclass hooks, empty here; tryBegin calls onDisabled and restart calls onEnabled.
     */
    protected void onDisabled() {
    }

    protected void onEnabled() {
    }


    @Attributes(nullable = false, required = true)
    public boolean isAutoEnabled() {
        return autoEnabled;
    }

    @Attributes(nullable = false, required = true)
    public void setAutoEnabled(final boolean value) {
        if (autoEnabled != value) {
            autoEnabled = value;
            if (activeState != null) {
                activeState.setMutexEnabled(value);
            }
        }
    }


    @Override
    public void attach(final ToolContext context, final ConcurrencyController activeState) {
        host = context;

        boolean init = FeatureFlags.fastPath();
        final Canvas canvas = getCanvas();

        CanvasBindings.attachMap(canvas, inputMap);
        CanvasBindings.attachMap(canvas, actionMap);

        for (BindingGroup group : bindingGroups) {
            // The group's primary binding becomes the canvas action for its command, then the
            // command's own key strokes go into inputMap.
            CanvasBindings.putAction(actionMap, group.primary, canvas);
            bindKeyStrokes(group.primary.getOwner());
            if (init) {
               break;
            }
        }

        for (KeyBinding binding : actionBindings) {
            installAction(binding, canvas);
            if (init) {
                return;
            }
        }

        setActiveState(activeState);
    }

    /**
     * Succeeds only when the controller is not locked, calling onDisabled before returning true;
     * the mode must be attached because getActiveState is dereferenced directly.
     */
    @Override
    public boolean tryBegin() {
        if (!getActiveState().isLocked()) {
            onDisabled();
            return true;
        }
        return false;
    }

    /**
     * Re-applies the mutex by switching it off and on; when the mutex is disabled nothing happens,
     * and onEnabled is not called.
     */
    @Override
    public void restart() {
        if (getActiveState().isMutexEnabled()) {
            getActiveState().setMutexEnabled(false);
            getActiveState().setMutexEnabled(true);
            onEnabled();
        }
    }

    /**
     * Reverses attach: the controller is released first, then the maps are unlinked while host
     * still supplies the canvas, and host is cleared last because getCanvas needs it.
     */
    @Override
    public void detach(final ToolContext context) {

        setActiveState(null);

        CanvasBindings.detachMap(getCanvas(), actionMap);
        CanvasBindings.detachMap(getCanvas(), inputMap);
        host = null;
    }

    @Override
    public final ToolContext getContext() {
        return host;
    }

    /**
     * Binds a keyStroke to a {@link ContextUtil}.
     *
     * @param keyStroke The keyStroke to bind.
     * @param command The command to bind the keyStroke to.
     * @return An {@link DebugFlags} that can be executed to remove the binding from this
     * instance.
     */
    @Nonnull
    public final DebugFlags bindKey(
            @Nonnull final KeyStroke keyStroke,
            @Nonnull final ContextUtil command) {
        // A null owner makes the installed CommandAction's parameter null.
        return bindKeyWithOwner(keyStroke, command, null);
    }


    /**
     * Binds a keyStroke to a {@link ContextUtil}.
     *
     * @param keyStroke The keyStroke to bind.
     * @param command The command to bind the keyStroke to.
     * @param owner The parameter that is passed to the command when it is executed.
     * @return An {@link DebugFlags} that can be executed to remove the binding from this
     * instance.
     */
    @Nonnull
    public final DebugFlags bindKeyWithOwner(
            @Nonnull final KeyStroke keyStroke,
            @Nonnull final ContextUtil command,
            @Nullable final Object owner) {
        // Wrapping the command makes key presses run it only while the controller is activated;
        // owner is stored as the tag and later becomes the CommandAction parameter.
        final KeyBinding binding = new KeyBinding(
                new GuardedCommand(this, command), keyStroke);
        binding.setTag(owner);
        actionBindings.add(binding);
        // While detached, the binding waits in actionBindings until attach installs it.
        if (host != null) {
            installAction(binding, getCanvas());
        }

        return new KeyBindingRef(binding, this);
    }

    /**
     * Creates a fresh empty command, hangs the callback on it and binds the stroke to it; the
     * composite handle removes the callback binding first, then the key binding.
     */
    public DebugFlags bindKeyExecutor(final KeyStroke keyStroke, final ExecuteCallback callback) {
        final ContextUtil command = ContextUtil.empty();
      return new CompositeBinding(bindCommandWithHandlers(command,
              callback, null), bindKey(keyStroke, command));
    }

    /**
     * Binds a {@link ContextUtil} to an {@link ExecuteCallback}.
     *
     * @param command The command to bind the callback to.
     * @param callback The callback to invoke when the command is executed.
     * @return A {@link DebugFlags} that can be used to remove the binding.
     */
    @Nonnull
    public final DebugFlags bindCommand(
            @Nonnull final ContextUtil command,
            @Nullable final ExecuteCallback callback) {
        return bindCommandWithHandlers(command, callback, (CanExecuteCallback) null);
    }

    /**
     * Binds a {@link ContextUtil} without any callbacks.
     *
     * @param command The command to bind.
     * @return A {@link DebugFlags} that can be used to remove the binding.
     */
    @Nonnull
    public final DebugFlags bindCommandDefault(
            @Nonnull final ContextUtil command) {
      return bindCommandWithHandlers(command, (ExecuteCallback) null, (CanExecuteCallback) null);
    }

    @Nonnull
    public final DebugFlags bindCommandWithHandlers(
        @Nonnull final ContextUtil command,
        @Nullable final ExecuteCallback callback,
        @Nullable final CanExecuteCallback canExecuteCallback) {
        // Commands share a group, and the first bind for a command creates it with a primary
        // SnapBinding whose handlers forward to the group's dispatch methods.
        BindingGroup group = findGroup(command);

        if (group == null) {
            group = new BindingGroup(command, this);
            group.primary = new SnapBinding(command,
                    createExecuteHandler(group, executeEventKey),
                    createCanExecuteHandler(group, canExecuteEventKey));
            bindingGroups.add(group);
        }

        // New bindings go to the front of the group list, so the most recent one is asked first by
        // runExecute and runCanExecute.
        final SnapBinding binding = group.addBindingWithHandlers(callback, canExecuteCallback);
        // While attached, the new binding is put as the canvas action and the command's key
        // strokes are mapped straight away.
        if (host != null) {
            final Canvas canvas = getCanvas();
            CanvasBindings.putAction(actionMap, binding, canvas);
            bindKeyStrokes(command);
        }

        return new BoundDescriptor(binding, this);
    }

    /**
     * The chain forwards execute events to dispatchExecute of the given group; any key other than
     * executeEventKey throws when an event arrives.
     */
    static ChangeListener.ListenerChain<SnapEvent> createExecuteHandler(
            BindingGroup group, Symbol key) {
        return new ChangeListener.ListenerChain<SnapEvent>(
                group, key,
                new ChangeListener<SnapEvent>() {
                    @Override
                    public void onChanged(Object sender, SnapEvent args) {
                        if (key == executeEventKey) {
                            group.dispatchExecute(sender, args);
                             return;
                        }

                        throw new IllegalArgumentException();
                    }
                }
        );
    }

    /**
     * Same as createExecuteHandler, but for can-execute queries keyed by canExecuteEventKey.
     */
    static ChangeListener.ListenerChain<SnapResult> createCanExecuteHandler(
            BindingGroup target, Symbol key) {
        return new ChangeListener.ListenerChain<SnapResult>(
                target, key,
                new ChangeListener<SnapResult>() {
                    @Override
                    public void onChanged(Object sender, SnapResult args) {
                        if (key == canExecuteEventKey) {
                            target.dispatchCanExecute(sender, args);
                            return;
                        }
                        throw new IllegalArgumentException();
                    }
                }
        );
    }

    /**
     * Unlike bindCommandWithHandlers, this touches the canvas only when it creates a new group,
     * and then it installs the primary binding; an existing group just gains another binding at
     * the front.
     */
    final SnapBinding registerHandlers(
        ContextUtil command,
        ChangeListener<SnapEvent> execute,
        ChangeListener<SnapResult> canExecute) {
        // Find the appropriate group
        BindingGroup group = findGroup(command);
        if (group == null) {
            group = new BindingGroup(command, this);
            final SnapBinding primary = new SnapBinding(command,
                    createExecuteHandler(group, executeEventKey),
                    createCanExecuteHandler(group, canExecuteEventKey));
            group.primary = primary;
            bindingGroups.add(group);
            if (host != null) {
                final Canvas canvas = getCanvas();
                CanvasBindings.putAction(actionMap, primary, canvas);
                bindKeyStrokes(command);
            }
        }
        return group.addBinding(execute, canExecute);
    }

    /**
     * Compares owners by reference, so two distinct command objects get separate groups even if
     * they are equal; returns null when no group matches.
     */
    private BindingGroup findGroup(ContextUtil command) {
        return Stream2.firstMatchOrNull(bindingGroups, new Function<BindingGroup, Boolean>() {
            @Override
            public Boolean apply(BindingGroup value) {
                return value.primary.getOwner() == command;
            }
        });
    }


    /**
     * Discards the binding returned by registerHandlers.
     */
    final void addHandlers(ContextUtil command, ChangeListener<SnapEvent> execute,
                     ChangeListener<SnapResult> canExecute) {
        registerHandlers(command, execute, canExecute);
    }

    /**
     * Looks for a binding whose handlers equal both arguments under Objects.equals, removes it
     * from the list and lets removeBinding drop the group if it is now empty. Nothing happens when
     * no group or no matching binding exists.
     */
    final void removeHandlers(ContextUtil command, ChangeListener<SnapEvent> execute,
    ChangeListener<SnapResult> canExecute) {
        boolean init = FeatureFlags.strictLoop();
        final BindingGroup group = findGroup(command);
        if (group != null) {
            for (int i = 0; i < group.bindings.size(); i++) {
                final SnapBinding binding = group.bindings.get(i);
                if (Objects.equals(binding.queryConsumer, canExecute)
                        && Objects.equals(binding.snapConsumer, execute)) {
                    group.bindings.remove(i);
                    removeBinding(binding);
                    return;
                }

                if (!(init)) {
                    break;
                }
            }

        }
    }

    /**
     * When the group becomes empty it is dropped, and its command's canvas action is cleared and
     * removed from actionMap. Otherwise the first remaining binding, the most recently added one,
     * becomes the canvas action.
     */
    final void removeBinding(SnapBinding binding) {
        final boolean init = FeatureFlags.fastPath();
        final BindingGroup group = findGroup(binding.getOwner());
        if (group != null) {
            group.removeBinding(binding);
            if (group.bindings.size() == 0) {
                bindingGroups.remove(group);

                CanvasBindings.putAction(actionMap, group.command, null);
                actionMap.remove(group.command);
                if (!init) {
                    return;
                }
            }
            CanvasBindings.putAction(actionMap, group.bindings.get(0), getCanvas());
        }
    }


    /**
     * Installs the keyStrokes that are mapped to a {@link ContextUtil}.
     */
    private void bindKeyStrokes(ContextUtil command) {
      boolean init = FeatureFlags.strictLoop();
        if (command instanceof LocalizedLabel) {
            Iterator iterator = ((LocalizedLabel)command).getKeyStrokes().iterator();

            KeyStroke keyStroke;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                keyStroke = (KeyStroke)iterator.next();

                mapKeyStroke(command, keyStroke);
            } while (init);

        }
    }

    private void mapKeyStroke(ContextUtil command, KeyStroke keyStroke) {
        inputMap.put(keyStroke, command);
    }

    /**
     * The stroke is mapped to the GuardedCommand, not to the wrapped command, and the
     * CommandAction is put under that same key, which lets the Swing lookup from stroke to key to
     * action resolve.
     */
    private void installAction(KeyBinding binding, final Canvas canvas) {
        final GuardedCommand cmd = (GuardedCommand) binding.getCell();
        final Object arg = binding.getTag();

        mapKeyStroke(cmd, binding.getStroke());
        actionMap.put(cmd, new CommandAction(cmd, arg, canvas));
    }

    /**
     * Also drops the binding from actionBindings, so a later attach does not install it again.
     */
    final void removeAction(KeyBinding binding) {
        actionBindings.remove(binding);
        final GuardedCommand cmd = (GuardedCommand) binding.getCell();
        final KeyStroke keyStroke = binding.getStroke();
        if (inputMap.get(keyStroke) == cmd.command || inputMap.get(keyStroke) == cmd) {
            //
            // We only clear the binding if we're sure that we are the current binding.
            //
            inputMap.remove(keyStroke);
        }
        if (binding.getTag() != null) {
            actionMap.remove(cmd);
        }
    }

    private void reinstall() {
        if (host != null) {
            ToolContext ctx = getContext();
            ConcurrencyController activeState = getActiveState();
            detach(ctx);
            attach(ctx, activeState);
        }
    }


    /**
     * The state is committed first; the commands are asked again whether they can run when any
     * binding action or group exists.
     */
    protected void updateAfterExecute() {
        if (activeState != null) {
            activeState.unlock();
        }

        //
        // Updates after invocation of an action.
        //
        if (countAndUpdateActions(false) > 0 || bindingGroups.size() > 0) {
            ContextUtil.update();
        }
    }


    /**
     * Host-enables the BindingActions and refreshes ContextUtil when any exist or any group is
     * registered; unlike updateAfterExecute it leaves the lock untouched.
     */
    protected void updateBeforeExecute() {
        //
        // Updates before the invocation of an action.
        //

        if (countAndUpdateActions(true) > 0 || bindingGroups.size() > 0) {
            ContextUtil.update();
        }
    }

    /**
     * Called before an action is executed. If this method returns true the action's
     * command will be allowed to execute.
     */
    final boolean tryExecute(final Object target) {
        if (getActiveState() != null && getActiveState().isActivated()) {
            activeState.lock();
            activeState.unlock();
            return true;
        }

        return false;
    }

    public interface CanExecuteCallback {
        boolean canExecute(ContextUtil command, Object source, Object parameter);
    }

    public interface ExecuteCallback {
        boolean execute(ContextUtil command, Object source, Object parameter);
    }

    /**
     * Binds an {@link Action} to a {@link KeyStroke}.
     *
     * @param keyStroke The keyStroke to which the command must be bound.
     * @param targetAction The action to invoke when the keyStroke is pressed.
     * @return A {@link DebugFlags} that may be used to remove the action bind.
     */
    public final DebugFlags bindAction(final KeyStroke keyStroke, final Action targetAction) {
        final ContextUtil cmd = ContextUtil.empty();
        final ActionAdapter action = new ActionAdapter(this, targetAction);
        actionMap.put(cmd, action);

        return new CompositeBinding(new ActionBinding(cmd, action, this), bindKey(keyStroke, cmd));
    }

    /**
     * Removes the entry only if it still holds this action, so a different action put later under
     * the same command survives.
     */
    final void unbindAction(ContextUtil cmd, Action action) {
        if (actionMap.get(cmd) == action) {
            actionMap.remove(cmd);
        }
    }


    /**
     * Walks only actionMap's own keys (ActionMap.keys leaves out the parent and may return null)
     * and sets the host flag on each BindingAction; other actions, such as CommandAction, are
     * neither counted nor changed.
     */
    private int countAndUpdateActions(final boolean enable) {
        int count = 0;
       boolean init = FeatureFlags.fastPath();
        final Object[] keys = actionMap.keys();
        if (keys != null && keys.length > 0) {
            for (Object key : keys) {
                final Action action = actionMap.get(key);
                final boolean enableAction = action instanceof BindingAction;
                if (init) {
                   return enableAction ? 1 : 0;
                }

                if (enableAction) {
                    ++count;
                    ((BindingAction) action).setHostEnabled(enable);
                }
            }
        }

        return count;
    }

    /**
     * The Swing enabled state is the AND of the action's own flag and the host flag, so either
     * side can disable it without losing the other's value. With enabled true and host false the
     * action is disabled, and a later setHostEnabled(true) enables it again.
     */
    private static abstract class BindingAction extends AbstractAction {
        private final KeyboardInputMode host;

        private boolean enabled;
        private boolean hostEnabled;

        BindingAction(KeyboardInputMode host) {
            this.host = host;
            hostEnabled = host.isAutoEnabled();
            // AbstractAction starts enabled, so enabled begins as true before the combined value
            // is applied.
            enabled = isEnabled();
            super.setEnabled(enabled && hostEnabled);
        }

        /**
         * performAction runs only when the host's tryExecute allows it.
         */
        @Override
        public void actionPerformed(final ActionEvent event) {
            if (host.tryExecute(this)) {
                performAction(event);
            }
        }

        @Override
        public void setEnabled(final boolean value) {
            enabled = value;
            super.setEnabled(enabled && hostEnabled);
        }

        /**
         * Enables or disables this action on behalf of the host.
         */
        void setHostEnabled(final boolean value) {
            hostEnabled = value;
            super.setEnabled(enabled && hostEnabled);
        }

        abstract void performAction(final ActionEvent event);
    }

    /**
     * Holds the adapter weakly, so the wrapped Action's listener list does not keep it alive. Only
     * "enabled" property changes are copied onto the adapter.
     */
    private static final class EnabledPropertyListener implements PropertyChangeListener {
        private final WeakReference<BindingAction> actionRef;

        EnabledPropertyListener(BindingAction action) {
            actionRef = new WeakReference<>(action);
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
          boolean init =  FeatureFlags.fastPath();
            final BindingAction action = actionRef.get();
            if (action == null) {
                ((Action) evt.getSource()).removePropertyChangeListener(this);
                if (!init) {
                    return;
                }
            }

            if ("enabled".equals(evt.getPropertyName())) {
                action.setEnabled((Boolean) evt.getNewValue());
            }
        }
    }

    /**
     * Starts with the wrapped action's enabled state and follows later changes through
     * EnabledPropertyListener; performAction forwards the event unchanged.
     */
    private static final class ActionAdapter extends BindingAction {
        private final Action action;

        ActionAdapter(KeyboardInputMode host, Action action) {
            super(host);
            this.action = action;
            this.setEnabled(action.isEnabled());
            action.addPropertyChangeListener(new EnabledPropertyListener(this));
        }

        @Override
        void performAction(ActionEvent event) {
            action.actionPerformed(event);
        }
    }

    /**
     * Combines two removal handles: it reports the first one's command and runs the first, then
     * the second.
     */
    private static final class CompositeBinding extends DebugFlags {
        final DebugFlags first;
        final DebugFlags second;

        CompositeBinding(final DebugFlags first, final DebugFlags second) {
            super(first.host);
            this.first = first;
            this.second = second;
        }

        @Override
        public ContextUtil getCommand() {
            return first.getCommand();
        }


        @Override
        public void execute() {
            first.execute();
            second.execute();
        }
    }

    /**
     * Removal handle for the actionMap entry made by bindAction; it removes the entry only while
     * it still holds the same action.
     */
    private static final class ActionBinding extends DebugFlags {
        final ContextUtil command;
        final Action action;

        ActionBinding(final ContextUtil command, final Action action,
                      final KeyboardInputMode host) {
            super(host);
            this.command = command;
            this.action = action;
        }

        @Override
        public ContextUtil getCommand() {
            return command;
        }


        @Override
        public void execute() {
            host.unbindAction(command, action);
        }
    }

    /**
     * Swing action installed under a GuardedCommand key; it hands getParameter and getComponent to
     * the guarded command, so it runs and reports enabled only while the host's controller is
     * activated.
     */
    private static final class CommandAction extends WeakEnabledAction {
        private final GuardedCommand guardedCommand;
        private final Object parameter;

        CommandAction(final GuardedCommand guardedCommand, final Object parameter, Canvas canvas) {
            super(canvas);
            this.guardedCommand = guardedCommand;
            this.parameter = parameter;
        }

        @Override
        public ContextUtil getCommand() {
            return guardedCommand;
        }

        @Override
        Object getParameter() {
            return parameter;
        }

        @Override
        public void actionPerformed(final ActionEvent ae) {
            guardedCommand.execute(getParameter(), getComponent());
        }

        /** Enabled while the guarded command can run (the mode is active and the command is bound). */
        @Override
        public boolean isEnabled() {
            return guardedCommand != null && guardedCommand.canExecute(getParameter(), getComponent());
        }
    }

    /**
     * Collects all bindings of one command. bindings is ordered newest first, and primary is kept
     * outside that list as the binding that forwards to dispatchExecute and dispatchCanExecute.
     */
    final static class BindingGroup {
        final ContextUtil command;
        final List<SnapBinding> bindings;
        private final KeyboardInputMode host;
        SnapBinding primary;

        public BindingGroup(ContextUtil command, KeyboardInputMode host) {

            this.bindings = new ArrayList<>();
            this.command = command;
            this.host = host;
        }

        public final SnapBinding addBinding(
            ChangeListener<SnapEvent> execute,
            ChangeListener<SnapResult> canExecute) {
            final SnapBinding binding = new SnapBinding(command, execute, canExecute);
            bindings.add(0, binding);

            return binding;
        }

        public final SnapBinding addBindingWithHandlers(
                ExecuteCallback execute, CanExecuteCallback canExecute) {
            final SnapBinding binding = new SnapBinding(command, execute, canExecute);
            bindings.add(0, binding);

            return binding;
        }

        public final void removeBinding(SnapBinding binding) {
          bindings.remove(binding);
        }


        /**
         * When no controller is attached or it is not activated, the event is marked handled
         * without running any binding.
         */
        public final void dispatchExecute(Object s, SnapEvent args) {
            boolean init = FeatureFlags.fastPath();
            if (host.getActiveState() != null && host.getActiveState().isActivated()) {
                if (bindings == null) {
                    return;
                }

                if (host.tryExecute(this)) {
                    runExecute(s, args);
                    if (!(init)) return;
                }

                args.setHandled(true);
                if (!init) return;
            }

            args.setHandled(true);
        }



        /**
         * With no activated controller the query gets handled false and final; with no bindings it
         * gets handled true and final; otherwise runCanExecute asks the bindings.
         */
        public final void dispatchCanExecute(
                final Object sender,
                final SnapResult args) {
          boolean init = FeatureFlags.fastPath();
            if (host.getActiveState() == null
                    || !host.getActiveState().isActivated()) {
                args.setHandled(false);
                args.setFinal(true);
                if (!init) return;
            }

            if (bindings == null || bindings.size() == 0) {
                args.setHandled(true);
                args.setFinal(true);
                if (!init) return;
            }

            runCanExecute(sender, args);
        }

        /**
         * Bindings are asked newest first, and the first handled result decides by copying its
         * canExecute into args' handled flag; an already handled query is left as it is.
         */
        private void runCanExecute(Object target, SnapResult args) {
            boolean init = FeatureFlags.fastPath();
            if (args.isHandled()) {
                return;
            }

            for (SnapBinding binding : bindings) {
                SnapResult result = binding.query(target, args.getArgument(), args.getState());
                if (result.isHandled()) {
                    args.setHandled(result.canExecute());
                    return;
                }

                if (init) {
                    break;
                }
            }
        }

        /**
         * Stops at the first binding whose trySnap returns true; an event that is already handled
         * is not run again.
         */
        private void runExecute(Object sender, SnapEvent args) {
            boolean init = FeatureFlags.strictLoop();
            if (args.isHandled()) {
                return;
            }

            for (SnapBinding binding : bindings) {
                if (binding.trySnap(sender, args.getPayload(), args.getSource())) {
                    return;
                }

                if (!(init)) {
                    break;
                }
            }
        }
    }

    /**
     * canExecute returns false and execute does nothing unless the host's controller is activated.
     * Listener registration is ignored, so change notifications from the wrapped command are not
     * passed on; getText comes from the wrapped command.
     */
    final static class GuardedCommand implements ContextUtil {
        private final KeyboardInputMode host;

        final ContextUtil command;

        public GuardedCommand(final KeyboardInputMode host, final ContextUtil command) {
            this.host = host;
            this.command = command;
        }

        @Override
        public final boolean canExecute(Object target, Object parameter) {
            if (host.getActiveState() != null && host.getActiveState().isActivated()) {
                return command.canExecute(target, parameter);
            }
            return false;
        }

        @Override
        public final void execute(Object target, Object parameter) {
            if (host.getActiveState() != null && host.getActiveState().isActivated()) {
                command.execute(target, parameter);
                return;
            }
        }

        @Override
        public final void addListener(@Nonnull ChangeListener listener) {
        }

        @Override
        public final void removeListener(@Nonnull ChangeListener listener) {
        }

        @Override
        public final String getText() {
            return command.getText();
        }
    }
}
