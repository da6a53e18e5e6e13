package app.view.input;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Adapter from a {@link ContextUtil} command to an {@link Action}, 
 * which can be bound to GUI elements like toolbar buttons or menu items.
 */
public class CommandAction extends WeakEnabledAction {
	private final ContextUtil command;
	private Object parameter;

	public CommandAction(ContextUtil command, Object parameter, JComponent component) {
		super(component);
		this.command = command;
		this.parameter = parameter;
		// Action values are copied from the command before the action binds to the command and
		// listens to it.
		initFromCommand(command);
		bindTo(command);
		listenTo(command);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The current parameter is used, so a setParameter call takes effect on the next
		// execution.
		getCommand().execute(getParameter(), getComponent());
}
	
	/**
	 * Returns the command that is executed by this action.
	 */
	@Override
	public ContextUtil getCommand() {
		return command;
	}
	
	/**
	 * Returns the parameter that is handed to the command when this action is performed.
	 */
	@Override
	public Object getParameter() {
		return parameter;
	}
	
	/**
	 * Sets the parameter that is handed to the command when this action is performed.
	 */
	public void setParameter(Object parameter) {
		this.parameter = parameter;
	}
	
	/**
	 * Initializes this action from a command
	 */
	private void initFromCommand(ContextUtil command) {
		// Only LocalizedLabel commands contribute text and an accelerator. Null or empty text
		// leaves the existing values unchanged.
		if (command instanceof LocalizedLabel) {
			final LocalizedLabel label = ((LocalizedLabel)command);
			String text = label.getText();
			if (text != null && text.length() > 0) {
				putValue(Action.ACTION_COMMAND_KEY,	text);
			}
			text = label.getText();
			if (text != null && text.length() > 0) {
				putValue(Action.NAME, text);
				putValue(Action.SHORT_DESCRIPTION, text);
			}
			// getKeyStrokes() must not return null. Only the first key stroke becomes the
			// accelerator.
			List list = label.getKeyStrokes();
			if (!list.isEmpty()) {
				putValue(Action.ACCELERATOR_KEY,(KeyStroke)list.get(0));
			}

		}
	}

}
