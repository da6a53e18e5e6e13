package layout.routing;

import javax.annotation.Nonnull;

/**
 * The layers a group spans: the data of its member in the first layer and of its member in the
 * last layer.
 */
final class GroupInfo {

    @Nonnull
    final NodeInfo2 first;
    @Nonnull
    final NodeInfo2 last;

    GroupInfo(@Nonnull NodeInfo2 first, @Nonnull NodeInfo2 last) {
        this.first = first;
        this.last = last;
    }
}
