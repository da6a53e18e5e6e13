/*
 * Provides node properties where each value is either set locally or, while unset, read from a
 * parent that the supplier returns on every call, so later changes to the parent show through.
 * Setters only store overrides, and getters choose the override or the parent's value.
 */
package app.binding2;

import app.util.Errors;
import app.geometry.SizeD;
import app.geometry.SizeUtils;
import app.graph.style.node.NodeStyle;
import app.binding.NodeProperties;
import app.binding.StyleRules;
import app.binding.BorderStyle;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class DelegatingLabelStyle implements NodeProperties {
    /**
     * Setting style, ports or labels to null removes that override, because each getter then falls
     * back to the parent. The visibility override cannot be cleared once it is set.
     */
    @Nullable private NodeStyle fillOverride;
    @Nullable private Boolean visibleOverride;
    @Nullable private BorderStyle textOverride;
    @Nullable private StyleRules fontOverride;
    @Nullable private SizeD sizeOverride;
    @Nonnull private final Supplier<NodeProperties> parent;

    public DelegatingLabelStyle(@Nonnull Supplier<NodeProperties> parent) {
        this.parent = parent;
    }

    public final NodeStyle getStyle() {
        return this.fillOverride != null ? this.fillOverride : this.parentStyle().getStyle();
    }

    public final void setStyle(NodeStyle style) {
        this.fillOverride = style;
    }

    /**
     * When only visibility is overridden and it differs from the parent's, the result comes from
     * the parent: its fill when visible, a clone of its style when hidden. Otherwise a visible
     * label gives getStyle(), and a hidden one a clone of the own fill or the parent's style.
     */
    public final NodeStyle getStyleInstance() {
        try {
            NodeProperties parent = this.parentStyle();
            // Example: the parent shares its instance, this object's override is false and there
            // is no own fill. The values differ, so a clone of the parent's style instance is
            // returned instead of the parent's shared style.
            if (this.fillOverride == null && this.visibleOverride != null && this.visibleOverride.booleanValue() != parent.isShareStyleInstance()) {
                return isShareStyleInstance() ? parent.getStyle() : (NodeStyle) parent.getStyleInstance().clone();
            }
            // Otherwise a shared flag yields getStyle(), which prefers the own fill. When unshared
            // and without an own fill, the parent's style instance is returned as it comes, with
            // no extra clone here.
            return isShareStyleInstance() ? getStyle() : this.fillOverride != null ? (NodeStyle) this.fillOverride.clone() : parent.getStyleInstance();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final boolean isShareStyleInstance() {
        return this.visibleOverride != null ? this.visibleOverride.booleanValue() : this.parentStyle().isShareStyleInstance();
    }

    public final void setShareStyleInstance(boolean visible) {
        this.visibleOverride = Boolean.valueOf(visible);
    }

    public final BorderStyle getPorts() {
        return this.textOverride != null ? this.textOverride : this.parentStyle().getPorts();
    }

    public final void setPorts(BorderStyle border) {
        this.textOverride = border;
    }

    public final StyleRules getLabels() {
        return this.fontOverride != null ? this.fontOverride : this.parentStyle().getLabels();
    }

    public final void setLabels(StyleRules rules) {
        this.fontOverride = rules;
    }

    @Nonnull
    public final SizeD getSize() {
        return this.sizeOverride != null ? this.sizeOverride : this.parentStyle().getSize();
    }

    public final void setSize(@Nonnull SizeD size) {
        // The check runs before storing, so a NaN size leaves any earlier override in place.
        if (SizeUtils.isNaN(size)) {
            throw Errors.invalidArgument("The size must not contain a NaN value.", "value");
        }
        this.sizeOverride = size;
    }

    @Nonnull
    protected NodeProperties parentStyle() {
        return this.parent.get();
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the throwable leaves unwrapped.
        // The declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
