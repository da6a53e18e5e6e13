package app.layout2;

import app.graph2.NodeList2;
import app.graph2.Reader;
import app.layout.Graph;

/**
 * Nested layout for members. It is ready only when the layout type is RADIAL_NESTED.
 */
class NestedRadialStage extends BaseLayout {

    private final Attribute layoutSettings;

    NestedRadialStage(NodeList2 members, Graph graph, Attribute layoutSettings) {
        super(members, graph);
        this.layoutSettings = layoutSettings;
        // Both values are cast to byte first, so only their low 8 bits are compared.
        this.ready = (byte) layoutSettings.getLayoutType().getValue() == (byte) Flags2.RADIAL_NESTED.getValue();
    }

    private AbstractGraphCopier createRenderer(Attribute layoutSettings) {
        Container2 renderer = new NestedRenderer();
        renderer.setSize(LayoutUtils.getMinimumSize(layoutSettings));
        renderer.setSpacing(LayoutUtils.computeSpacing(layoutSettings, context, graph, true));
        renderer.setComparator(AbstractGraphCopier.createComparator(this));
        return renderer;
    }

    @Override
    AbstractGraphCopier createStep() {
        return createRenderer(layoutSettings);
    }

    private static class NestedRenderer extends Container2 {


        @Override
        void configure(BaseLayout layout, Graph content, Graph nodeRep) {
            super.configure(layout, content, nodeRep);
            if (content.getAttribute(PARENT_KEY) != null) {
                content.removeAttribute(PARENT_KEY);
            }
        }

        @Override
        void configure(BaseLayout layout, Graph nodeRep) {
            Reader r = LayoutUtils.resolveNodeMapping(layout);
            if (r != null) {
                nodeRep.setAttribute(PARENT_KEY, r);
            }
            super.configure(layout, nodeRep);
        }
    }
}
