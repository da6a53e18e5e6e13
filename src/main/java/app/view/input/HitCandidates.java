package app.view.input;

import javax.annotation.Nonnull;

/**
 * Each getter returns a different hit tester and must not return null.
 */
public interface HitCandidates
{
	@Nonnull
	HitTester2 getAll();

	@Nonnull
	HitTester2 getDefault();


	@Nonnull
	HitTester2 getNearest();

	@Nonnull
	HitTester2 getBest();

	@Nonnull
	HitTester2 getFallback();
}
