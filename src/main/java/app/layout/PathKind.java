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

	/** Edge data: the path an edge belongs to, for layouts that keep the edges of a path together. */
	@Nonnull
	public final static Key<Object> PATH_KEY = new Key<>(Object.class, PathKind.class, "LabelLayoutKeys", "PathDpKey");

	/** Edge data: the group of paths an edge's path belongs to. */
	@Nonnull
	public final static Key<Object> PATH_GROUP_KEY = new Key<>(Object.class, PathKind.class, "LabelLayoutKeys", "PathGroupDpKey");

	private PathKind() { }
}
