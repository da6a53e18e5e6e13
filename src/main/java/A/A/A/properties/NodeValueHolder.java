package A.A.A.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;

import app.util.EventArgs;
import app.util.Errors;

/**
 * The {@link NodeValueHolder} holds a value read from or written to an {@link org.w3c.dom.Node}
 * during serialization.
 */

public final class NodeValueHolder implements EventArgs {

    /**
     * The context this value is attached to
     */
    private @Nonnull SerializationContext owner;

    /**
     * The node this value was stored on
     */
    private @Nonnull Node node;

    /**
     * Optional fixed value type. If given, when being written this value-holder will
     * enforce the type.
     */
    private Class valueType;

    /**
     * The value on the node
     */
    private Object value;
    /**
     * Tracks whether setValue was called, so an explicit null can be told apart from a value never
     * set.
     */
    private boolean valueSet;

    public NodeValueHolder(
            @Nonnull SerializationContext owner,
            @Nonnull Node node,
            @Nullable Class valueType
    ) {
        this.setOwner(owner);
        this.setNode(node);
        this.setValueType(valueType);
    }

    /**
     * @return The fixed value type of this holder - can be null!
     */
    public final @Nullable Class getValueType() {
        return valueType;
    }

    private final void setValueType(@Nullable Class valueType) {
        this.valueType = valueType;
    }

    /**
     * @return the value or null
     */
    @Nullable
    public final Object getValue() {
        return value;
    }

    public final void setValue(@Nullable Object value) {

        // A null value always passes the type check, even when a value type is fixed.
        if (this.getValueType() != null && value != null && !this.getValueType().isInstance(value)) {
            throw Errors.invalidArgument("Value needs to be of type " + this.getValueType(), "value");
        }

        this.value = value;
        // Set after the type check, so a rejected value leaves both the value and the flag
        // unchanged.
        this.setValueSet(true);
    }

    public final boolean isValueSet() {
        return valueSet;
    }

    /**
     * Public so callers can clear the flag without touching the stored value.
     */
    public final void setValueSet(boolean valueSet) {
        this.valueSet = valueSet;
    }

    /**
     * @return The serialization context this value was created at
     */
    public final @Nonnull SerializationContext getOwner() {
        return owner;
    }

    private final void setOwner(@Nonnull SerializationContext owner) {
        this.owner = owner;
    }

    /**
     * @return The node the value was/should be found/placed on
     */
    public final @Nonnull Node getNode() {
        return node;
    }

    private final void setNode(@Nonnull Node node) {
        this.node = node;
    }
}
