/*
 * Adjusts the base model step: createStep wraps the parent's copier in a HintedPositionStage that
 * reads its hints through the node-type key, and createModel builds a reversed FlaggedLayout.
 */
package app.layout2;

import app.graph2.NodeList2;
import app.layout.FeatureFlags;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.GroupingDataKeys;

class ConstrainedForceLayout extends ModelStep {
	public ConstrainedForceLayout(NodeList2 nodes, Graph graph,
			Attribute positionHints, boolean introduceEdges) {
		super(nodes, graph, positionHints, introduceEdges);
	}

	@Override
	AbstractGraphCopier createStep() {
		AbstractGraphCopier layout = super.createStep();
		
		HintedPositionStage level = new HintedPositionStage(layout, new FeatureFlags(GroupingDataKeys.GROUP_NODE_INSETS_KEY, null));
		level.setHints(HintProviders.forKey(FilterMode.nodeTypeKey));
		
		return level;
	}

	@Override
	protected FlaggedLayout createModel() {
		FlaggedLayout model = new FlaggedLayout();
		// The new model takes its cache scale from the current model.
		model.setCacheScale(getModel().getCacheScale());
		model.setReversed(true);
		return model;
	}
}
