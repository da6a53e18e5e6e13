/*
 * Abstract FigureHandle that wraps a parent FigureHandle, handing it to WrappingHandler's
 * constructor.
 */
package app.view.input;

import javax.annotation.Nonnull;

public abstract class DelegateNode extends WrappingHandler<FigureHandle> implements FigureHandle {

    protected DelegateNode(@Nonnull final FigureHandle parent) {
        super(parent);
    }
}
