package app.binding;

import app.view.input.CellFlag;
import app.view.input.NodeLink;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Accepts the links of a table whose stripe is selectable in the mode, whose part of the stripe
 * is among the wanted parts and that pass the predicate, if there is one.
 */
final class SelectableLinkFilter implements Function<NodeLink, Boolean> {
    private final SelectionMode mode;
    private final CellFlag owner;
    private final Predicate<NodeLink> linkPredicate;

    SelectableLinkFilter(SelectionMode mode, CellFlag owner, Predicate<NodeLink> linkPredicate) {
        this.mode = mode;
        this.owner = owner;
        this.linkPredicate = linkPredicate;
    }

    @Override
    public Boolean apply(NodeLink link) {
        CellFlag part = link.getOwner();
        // The part check holds only when ANDing the part with the wanted parts leaves it
        // unchanged, so every flag of the part must be wanted. A null predicate accepts every link
        // that passes the first two checks; the predicate never runs for links that fail them.
        return TableLayouts.canSelect(link.getNode(), mode)
                && part.and(owner).equals(part)
                && (linkPredicate == null || linkPredicate.test(link));
    }
}
