package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import app.graph.labels.Appearance;
import app.graph.labels.CandidateDescriptor;

/**
 * Holds a label model parameter together with a descriptor.
 */
@Deprecated
@Binding(name = "GenericLabelModelParameterPair")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class GenericLabelModelParameterPair {
    /**
     * Has no initializer and no constructor sets it, so it stays null until setParameter is
     * called, although the binding marks it as required.
     */
    private Appearance parameter;
    /**
     * Declared with a null default; this class only stores it and never checks it against the
     * parameter.
     */
    private CandidateDescriptor descriptor;

    /**
     * Gets the parameter held by this instance.
     * @return The parameter
     */
    @Binding(name="Parameter")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final Appearance getParameter() { return parameter; }

    /**
     * Sets the parameter held by this instance.
     * @param value The new parameter
     */
    @Binding(name="Parameter")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setParameter(Appearance value) { parameter = value; }

    /**
     * Gets the descriptor held by this instance.
     * @return The descriptor
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Binding(name="Descriptor")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final CandidateDescriptor getDescriptor() { return descriptor; }

    /**
     * Sets the descriptor held by this instance.
     * @param value The new descriptor
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Binding(name="Descriptor")
    @Attributes(nullable = false, required = true)
    @ConverterMarker
    public final void setDescriptor(CandidateDescriptor value) { descriptor = value; }
}
