package app.layout;

import app.graph2.AttributeKey;
import app.graph2.Key;
import app.graph2.LabelKey;

import javax.annotation.Nonnull;

/**
 * Static holder for label layout keys, all in the "LabelLayoutKeys" group. The private constructor
 * keeps it from being instantiated.
 */
public final class PathKind {

	@Nonnull
	public final static Key<ContextConfig[]> edgeLabelLayoutKey = new Key<>(ContextConfig[].class, PathKind.class, "LabelLayoutKeys", "EdgeLabelLayoutDpKey");

	@Nonnull
	public final static AttributeKey<ContextConfig[]> nodeLabelLayoutKey = new AttributeKey<>(ContextConfig[].class, PathKind.class, "LabelLayoutKeys", "NodeLabelLayoutDpKey");

	@Nonnull
	public final static LabelKey<Boolean> ignoredLabelsKey = new LabelKey<>(Boolean.class, PathKind.class, "LabelLayoutKeys", "IgnoredLabelsDpKey");

	private PathKind() { }
}
