package A.A.A.properties;

import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;

/**
 * Told about the properties of graph items that a document names but that the reader does not
 * apply.
 */
interface StyleState
{
    /**
     * There is one overload for each item type, and the call is chosen by the declared type of the
     * element.
     */
    void ignore(SerializationContext context, Graph element, String property);

    void ignore(SerializationContext context, Node2 element, String property);

    void ignore(SerializationContext context, Component2 element, String property);

    void ignore(SerializationContext context, Endpoint2 element, String property);
}
