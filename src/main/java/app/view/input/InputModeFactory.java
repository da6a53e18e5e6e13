/*
 * Static factory for RouteProvider instances: a LineAnnotationSource for a given model, a
 * SnapProvider as constructed, or a SnapProvider that has been enabled first.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Component2;
import app.util.Errors;

final class InputModeFactory {
	private InputModeFactory() {
	}

	@Nonnull
	static final RouteProvider forModel( @Nonnull Component2 model) {
		// Checked explicitly because the @Nonnull annotation does not stop a null argument at
		// runtime.
		if (model == null) {
			throw Errors.nullArgument();
		}
		return new LineAnnotationSource(model);
	}

	@Nonnull
	static final RouteProvider create() {
		return new SnapProvider();
	}

	@Nonnull
	static final RouteProvider createDefault() {
		return enable(new SnapProvider());
	}

	private static SnapProvider enable(SnapProvider snapProvider) {
		snapProvider.setEnabled(true);
		return snapProvider;
	}
	

}
