/*
 * Sub-layout for a chain of nodes, copied through a NestedRenderer configured with the settings'
 * minimum size, computed spacing and a comparator built from this layout.
 */
package app.layout2;

import app.graph2.NodeList2;
import app.graph2.Reader;
import app.layout.Graph;

class NestedRadialStage extends BaseLayout {

    private final Attribute layoutSettings;

    NestedRadialStage(NodeList2 members, Graph graph, Attribute layoutSettings) {
        super(members, graph);
        this.layoutSettings = layoutSettings;
        // Ready only for RADIAL_NESTED. ChildGroupBuilder also builds this class for plain RADIAL,
        // where it stays not ready.
        this.ready = (byte) layoutSettings.getLayoutType().getValue() == (byte) Flags2.RADIAL_NESTED.getValue();
    }

    private AbstractGraphCopier createRenderer(Attribute layoutSettings) {
        Container2 renderer = new NestedRenderer();
        renderer.setMinimumDistance(GeometryUtil.getMinimumSize(layoutSettings));
        renderer.setSpacing(GeometryUtil.computeSpacing(layoutSettings, context, graph, true));
        renderer.setComparator(AbstractGraphCopier.createComparator(this));
        return renderer;
    }

    @Override
    AbstractGraphCopier createStep() {
        return createRenderer(layoutSettings);
    }

    private static class NestedRenderer extends Container2 {


        @Override
        void afterCopy(BaseLayout layout, Graph content, Graph nodeRep) {
            super.afterCopy(layout, content, nodeRep);
            if (content.getDataProvider(HUB_KEY) != null) {
                content.removeDataProvider(HUB_KEY);
            }
        }

        @Override
        void beforeCopy(BaseLayout layout, Graph nodeRep) {
            Reader r = GeometryUtil.resolveNodeMapping(layout);
            if (r != null) {
                nodeRep.addDataProvider(HUB_KEY, r);
            }
            super.beforeCopy(layout, nodeRep);
        }
    }
}
