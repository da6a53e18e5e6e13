/*
 * Holds two settings exposed through SpanProvider: getStart returns the layout config, null until
 * set, and getEnd returns the routing style, which starts as PathValue.of(LabelStyle.X).
 */
package app.layout;

import app.util.Marker;

@Deprecated
@Marker
public class LayoutSettings extends LabelHolder implements SpanProvider {

    private LabelFactory layoutConfig;
    private PathValue routingStyle = PathValue.of(LabelStyle.X);

    @Override
    public LabelFactory getStart() {
        return layoutConfig;
    }

    public void setLayoutConfig(LabelFactory config) {
        this.layoutConfig = config;
    }

    @Override
    public PathValue getEnd() {
        return routingStyle;
    }

    /**
     * Null is rejected with IllegalArgumentException, so no caller can clear the routing style.
     */
    public void setRoutingStyle(PathValue style) {
        try {
            if (style == null) {
                throw new IllegalArgumentException("null");
            }
        } catch (IllegalArgumentException ex) {
            throw wrapException(ex);
        }
        this.routingStyle = style;
    }

    private static IllegalArgumentException wrapException(IllegalArgumentException ex) {
        return ex;
    }
}
