/*
 * Declares bindable properties as getter and setter pairs, where both methods of a pair carry the
 * same @Binding name. Two unbound lookups return a style holder or a location overlay for a given
 * Endpoint. Object-valued getters are marked non-null, and their setters take non-null values.
 */
package app.binding;

import app.diagram.ports.location.Overlay;
import app.graph.style.node.ShapeHolder;
import app.properties.Binding;

import javax.annotation.Nonnull;

public interface BorderStyle
{
    @Nonnull
    @Binding(name = "Style")
    ShapeHolder getStyle();
    
    @Binding(name = "Style")
    void setStyle(@Nonnull ShapeHolder style);
    
    @Nonnull
    @Binding(name = "Labels")
    StyleRules getLabels();
    
    @Binding(name = "Labels")
    void setLabels(@Nonnull StyleRules labels);
    
    @Binding(name = "AutoCleanup")
    boolean isAutoCleanup();
    
    @Binding(name = "AutoCleanup")
    void setAutoCleanup(boolean value);
    
    @Binding(name = "ShareStyleInstance")
    boolean isShareStyleInstance();
    
    @Binding(name = "ShareStyleInstance")
    void setShareStyleInstance(boolean value);
    
    @Nonnull
    ShapeHolder styleFor(@Nonnull Endpoint endpoint);
    
    @Nonnull
    @Binding(name = "LocationParameter")
    Overlay getLocationParameter();
    
    @Binding(name = "LocationParameter")
    void setLocationParameter(@Nonnull Overlay value);
    
    @Binding(name = "ShareLocationParameterInstance")
    boolean isShareLocationParameterInstance();
    
    @Binding(name = "ShareLocationParameterInstance")
    void setShareLocationParameterInstance(boolean value);
    
    @Nonnull
    Overlay locationParameterFor(@Nonnull Endpoint endpoint);
}
