package app.layout;

import app.graph2.Key;

import javax.annotation.Nonnull;

/**
 * Static holder for label layout keys, all in the "LabelLayoutKeys" group. The private constructor
 * keeps it from being instantiated.
 */
public final class PathKind {

	@Nonnull
	public final static Key<ContextConfig[]> edgeLabelLayoutKey = new Key<>(ContextConfig[].class, PathKind.class, "LabelLayoutKeys", "EdgeLabelLayoutDpKey");

	@Nonnull
	public final static Key<ContextConfig[]> nodeLabelLayoutKey = new Key<>(ContextConfig[].class, PathKind.class, "LabelLayoutKeys", "NodeLabelLayoutDpKey");

	@Nonnull
	public final static Key<Boolean> ignoredLabelsKey = new Key<>(Boolean.class, PathKind.class, "LabelLayoutKeys", "IgnoredLabelsDpKey");

	private PathKind() { }
}
