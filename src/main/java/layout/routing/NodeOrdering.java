package layout.routing;

import app.binding.Node2;
import app.layout.Bindings;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Errors;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * The sequence constraints of the layered layout for the nodes of a model graph: a node before or
 * after another one of its layer, or at the start or end of its layer. configure replays them on
 * the sequence constraint factory of the layouter and binds the result under
 * {@link Anchor#sequenceConstraintsMementoKey}, as {@link OrderingConstraints} does for the layer
 * constraints.
 */
public class NodeOrdering extends Bindings {

    /** The kind and nodes of one constraint, in the order they were added. */
    private final ArrayList<Object[]> constraints = new ArrayList<Object[]>();

    private static final int BEFORE = 0;
    private static final int AFTER = 1;
    private static final int START = 2;
    private static final int END = 3;

    /** Places <code>beforeNode</code> in front of <code>referenceNode</code> in their layer. */
    public final void placeBefore(@Nonnull Node2 referenceNode, @Nonnull Node2 beforeNode) {
        add(BEFORE, referenceNode, beforeNode, "beforeNode");
    }

    /** Places <code>afterNode</code> behind <code>referenceNode</code> in their layer. */
    public final void placeAfter(@Nonnull Node2 referenceNode, @Nonnull Node2 afterNode) {
        add(AFTER, referenceNode, afterNode, "afterNode");
    }

    /** Places the node at the start of its layer. */
    public final void placeAtStart(@Nonnull Node2 node) {
        add(START, node, node, "node");
    }

    /** Places the node at the end of its layer. */
    public final void placeAtEnd(@Nonnull Node2 node) {
        add(END, node, node, "node");
    }

    private void add(int kind, Node2 referenceNode, Node2 other, String otherName) {
        if (referenceNode == null) {
            throw Errors.nullNamed("referenceNode");
        } else if (other == null) {
            throw Errors.nullNamed(otherName);
        }
        constraints.add(new Object[] {kind, referenceNode, other});
    }

    /**
     * With no constraint nothing is bound. A layouter that is not an {@link Anchor} is replaced by
     * a fresh one, whose factory gives the same constraints.
     */
    @Override
    protected void configure(Output output, Layouter layouter, NodeCopier copier) {
        if (constraints.isEmpty()) {
            return;
        }
        final Anchor layered = layouter instanceof Anchor ? (Anchor) layouter : new Anchor();
        final EntryTable factory = layered.getNodeLayout(null);
        for (Object[] c : constraints) {
            switch ((Integer) c[0]) {
                case BEFORE:
                    factory.putEntry(c[1], c[2]);
                    break;
                case AFTER:
                    factory.addEntry(c[1], c[2]);
                    break;
                case START:
                    factory.removeEntry(c[1]);
                    break;
                default:
                    factory.containsEntry(c[1]);
                    break;
            }
        }
        bindValue(output, Anchor.sequenceConstraintsMementoKey, factory.read());
    }
}
