package A.A.A.properties;

import app.binding.Graph;
import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Node2;

import javax.annotation.Nonnull;

/**
 * Defines the contract to write string values to graph elements.
 */

public interface ValueWriter
{

    /**
     * Writes a value to the graph.
     * @param writer The writer.
     * @param target The target.
     * @param value The value.
     */
    void write(@Nonnull SerializationContext writer, @Nonnull Graph target,@Nonnull String value);

    /**
     *  Writes a value to the node.
     * @param writer The writer.
     * @param target The target.
     * @param value The value.
     */
    void write(@Nonnull SerializationContext writer, @Nonnull Node2 target,@Nonnull String value);

    /**
     *  Writes a value to the component.
     * @param writer The writer.
     * @param target The target.
     * @param value The value.
     */
    void write(@Nonnull SerializationContext writer, @Nonnull Component2 target,@Nonnull String value);


    /**
     * Writes a value to the endpoint.
     * @param writer The writer.
     * @param target The target.
     * @param value The value.
     */
    void write(@Nonnull SerializationContext writer, @Nonnull Endpoint2 target,@Nonnull String value);
}
