package app.view.input;

import javax.annotation.Nonnull;

/**
 * The hit tests of a table stripe's areas, tried in this order: near border, far border, leading
 * header, trailing header, the stripe itself. Each returns a different hit tester, never null.
 */
public interface HitCandidates
{
	@Nonnull
	HitTester2 nearBorder();

	@Nonnull
	HitTester2 farBorder();


	@Nonnull
	HitTester2 leadingHeader();

	@Nonnull
	HitTester2 trailingHeader();

	@Nonnull
	HitTester2 stripe();
}
