package app.graph.style.node;

import app.util.Requirement;

import javax.annotation.Nonnull;

/**
 * Shortcuts that cannot be instantiated, one per ArrowType. Each returns a new arrowhead from
 * AbstractArrowHead.forKind with default stroke, black paint, zero line width and proportion 1.
 * noHead gives a NoArrowHead.
 */
@Requirement(nullable = false, required = true, inherited = false)
final class ArrowHeadPresets
{
	private ArrowHeadPresets()
	{
	}

	@Nonnull
	@Requirement(required = true, nullable = false)
	static final Arrow noHead()
	{
		return AbstractArrowHead.forKind(ArrowType.NONE);
	}

	@Nonnull
	@Requirement(required = true, nullable = false)
	static final Arrow simpleHead()
	{
		return AbstractArrowHead.forKind(ArrowType.SIMPLE);
	}

	@Nonnull
	@Requirement(required = true, nullable = false)
	static final Arrow defaultHead()
	{
		return AbstractArrowHead.forKind(ArrowType.DEFAULT);
	}

	@Nonnull
	@Requirement(required = true, nullable = false)
	static final Arrow shortHead()
	{
		return AbstractArrowHead.forKind(ArrowType.SHORT);
	}

	@Nonnull
	@Requirement(required = true, nullable = false)
	static final Arrow diamondHead()
	{
		return AbstractArrowHead.forKind(ArrowType.DIAMOND);
	}

	@Nonnull
	@Requirement(required = true, nullable = false)
	static final Arrow crossHead()
	{
		return AbstractArrowHead.forKind(ArrowType.CROSS);
	}

	@Nonnull
	@Requirement(required = true, nullable = false)
	static final Arrow circleHead()
	{
		return AbstractArrowHead.forKind(ArrowType.CIRCLE);
	}

	@Nonnull
	@Requirement(required = true, nullable = false)
	static final Arrow triangleHead()
	{
		return AbstractArrowHead.forKind(ArrowType.TRIANGLE);
	}
}
