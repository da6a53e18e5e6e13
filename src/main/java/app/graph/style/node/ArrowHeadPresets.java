/*
 * Non-instantiable holder of static shortcuts. Each call returns a new arrow from
 * AbstractArrowHead.forKind for one ArrowType, so every preset gets the forKind defaults: preset
 * stroke colour, black paint, zero line width and scale 1.
 */
package app.graph.style.node;

import app.util.Attributes;

import javax.annotation.Nonnull;

@Attributes(nullable = false, required = true, inherited = false)
final class ArrowHeadPresets
{
	/**
	 * Private so that only the static factories are used.
	 */
	private ArrowHeadPresets()
	{
	}

	@Nonnull
	@Attributes(required = true, nullable = false)
	static final Arrow noHead()
	{
		// Goes through forKind, which returns a NoArrowHead for NONE.
		return AbstractArrowHead.forKind(ArrowType.NONE);
	}

	@Nonnull
	@Attributes(required = true, nullable = false)
	static final Arrow simpleHead()
	{
		return AbstractArrowHead.forKind(ArrowType.SIMPLE);
	}

	@Nonnull
	@Attributes(required = true, nullable = false)
	static final Arrow defaultHead()
	{
		return AbstractArrowHead.forKind(ArrowType.DEFAULT);
	}

	@Nonnull
	@Attributes(required = true, nullable = false)
	static final Arrow shortHead()
	{
		return AbstractArrowHead.forKind(ArrowType.SHORT);
	}

	@Nonnull
	@Attributes(required = true, nullable = false)
	static final Arrow diamondHead()
	{
		return AbstractArrowHead.forKind(ArrowType.DIAMOND);
	}

	@Nonnull
	@Attributes(required = true, nullable = false)
	static final Arrow crossHead()
	{
		return AbstractArrowHead.forKind(ArrowType.CROSS);
	}

	@Nonnull
	@Attributes(required = true, nullable = false)
	static final Arrow circleHead()
	{
		return AbstractArrowHead.forKind(ArrowType.CIRCLE);
	}

	@Nonnull
	@Attributes(required = true, nullable = false)
	static final Arrow triangleHead()
	{
		return AbstractArrowHead.forKind(ArrowType.TRIANGLE);
	}
}
