/*
 * Wraps one FunctionUtils given at construction and passes each slot, size and child call straight
 * to it, so results and side effects such as children added through addChild are those of the
 * wrapped instance.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.ListNode;

/**
 * Delegate for {@link FunctionUtils}.
 * <p>
 * All methods of the {@link FunctionUtils} interface are simply
 * delegated to another instance.
 */
class LayoutDelegate implements FunctionUtils {

    /**
     * Never reassigned after construction; a null value makes every forwarded call throw
     * NullPointerException.
     */
    private FunctionUtils delegate;

    LayoutDelegate(FunctionUtils d) {
        this.delegate = d;
    }

    @Override
    public void addChild(Edge child) {
        this.delegate.addChild(child);
    }

    @Override
    public ListNode getRoot() {
        return this.delegate.getRoot();
    }

    @Override
    public AbstractSpacedLayout secondSlot(int wave) {
        return this.delegate.secondSlot(wave);
    }

    @Override
    public ElementSet getChildren() {
        return this.delegate.getChildren();
    }

    @Override
    public AbstractSpacedLayout firstSlot(int wave) {
        return this.delegate.firstSlot(wave);
    }

    @Override
    public double getSize(int wave) {
        return this.delegate.getSize(wave);
    }

    @Override
    public AbstractSpacedLayout thirdSlot(int wave) {
        return this.delegate.thirdSlot(wave);
    }

    @Override
    public int countSlots(int wave) {
        return this.delegate.countSlots(wave);
    }
}
