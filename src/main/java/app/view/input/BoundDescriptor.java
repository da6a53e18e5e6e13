package app.view.input;

/**
 * Key binding that stores the binding info along with its owner.
 */
public final class BoundDescriptor extends DebugFlags
{
    /**
     * Info about the key binding itself.
     */
    private final SnapBinding descriptor;

    /**
     * Creates a new descriptor for the given owner.
     */
    BoundDescriptor(SnapBinding descriptor, KeyboardInputMode owner)
    {
        super(owner);
        this.descriptor = descriptor;
    }

    /**
     * Returns {@link SnapBinding#getOwner()}
     */
    @Override
    public ContextUtil getCommand()
    {
        // Reports the owner stored in the descriptor, not the mode passed to the constructor.
        return this.descriptor.getOwner();
    }

    /**
     * Removes the binding from its mode and sets the mode to null.
     */
    @Override
    public void execute()
    {
        // Setting host to null makes repeated execute calls do nothing after the first.
        if (this.host != null)
        {
            this.host.removeBinding(this.descriptor);
            this.host = null;
        }
    }

    /**
     * Returns {@link SnapBinding#predicate}
     */
    public KeyboardInputMode.CanExecuteCallback getPredicate()
    {
        return this.descriptor.predicate;
    }

    /**
     * Returns  {@link SnapBinding#action}
     */
    public KeyboardInputMode.ExecuteCallback getAction()
    {
        return this.descriptor.action;
    }

}
