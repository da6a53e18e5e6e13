/*
 * Swing action that routes its work through a SnapBinding built from the given callbacks or
 * listeners. The constructor binds to and listens to the binding's owner, bindTo sets the enabled
 * state by querying the binding, and actionPerformed calls trySnap with the action's component and
 * the current parameter.
 */
package app.view.input;

import java.awt.event.ActionEvent;

import app.util.ChangeListener;
import javax.swing.JComponent;

public class ActionModeAdapter extends WeakEnabledAction {
   private final SnapBinding settings;
   private Object value;

   public ActionModeAdapter(ContextUtil cell, KeyboardInputMode.ExecuteCallback executeCallback, KeyboardInputMode.CanExecuteCallback canExecuteCallback) {
      this(new SnapBinding(cell, executeCallback, canExecuteCallback));
   }

   ActionModeAdapter(ContextUtil cell, ChangeListener<SnapEvent> listener, ChangeListener<SnapResult> resultListener) {
      this(new SnapBinding(cell, listener, resultListener));
   }

   ActionModeAdapter(SnapBinding settings) {
      super(null);
      this.settings = settings;
      ContextUtil model = settings.getOwner();
      this.bindTo(model);
      this.listenTo(model);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      JComponent controller = this.getComponent();
      // The component is passed as both the first and the third argument, matching the query in
      // bindTo.
      this.settings.trySnap(controller, this.getParameter(), controller);
   }

   public SnapBinding getSettings() {
      return this.settings;
   }

   @Override
   public ContextUtil getCommand() {
      return this.settings.getOwner();
   }

   @Override
   Object getParameter() {
      return this.value;
   }

   @Override
   void bindTo(ContextUtil model) {
      JComponent controller = this.getComponent();
      // The enabled state is the canExecute result of a query built from the same component and
      // parameter that actionPerformed later passes to trySnap.
      this.setActive(this.settings.query(controller, this.getParameter(), controller).canExecute());
   }
}
