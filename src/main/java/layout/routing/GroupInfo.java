package layout.routing;

import app.graph2.Node2;

import javax.annotation.Nonnull;

/**
 * The layers a group spans: the data of its member in the first layer and of its member in the
 * last layer.
 */
final class GroupInfo {

    /** The group node. */
    @Nonnull
    final Node2 node;
    @Nonnull
    final NodeInfo2 first;
    @Nonnull
    final NodeInfo2 last;

    /**
     * The fields are final and the infos are kept as given, so changes made to them show through
     * here.
     */
    GroupInfo(@Nonnull Node2 node, @Nonnull NodeInfo2 first, @Nonnull NodeInfo2 last) {
        this.node = node;
        this.first = first;
        this.last = last;
    }
}
