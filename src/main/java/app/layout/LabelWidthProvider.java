package app.layout;

import app.graph.labels.MarkerStyle;

/**
 * Default implementation of {@link Metric}. Returns the offset of the style of a {@link StyledMarker}
 * or of a {@link LayoutOverrideNode}, respectively, and 0 otherwise.
 */
public class LabelWidthProvider implements Metric {

    /**
     * Obtains the offset of the label's style.
     *
     * @param label the label
     * @return the offset, or 0 if there is none
     */
    @Override
    public final double measure(Label label) {
        // StyledMarker is checked first, so a label that is both kinds uses getStyle. A null style
        // gives 0.
        if (label instanceof StyledMarker) {
            MarkerStyle style = ((StyledMarker) label).getStyle();
            return style != null ? style.getOffset() : 0;
        }
        if (label instanceof LayoutOverrideNode) {
            MarkerStyle style = ((LayoutOverrideNode) label).getLayoutSpec();
            return style != null ? style.getOffset() : 0;
        }
        return 0;
    }
}
