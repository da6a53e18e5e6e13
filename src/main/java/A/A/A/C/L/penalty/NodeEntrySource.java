package A.A.A.C.L.penalty;

import javax.annotation.Nonnull;

/**
 * Gives the entry ({@link NodeEntry}) of a node.
 */
interface NodeEntrySource {

    /**
     * Callers may use the result without a null check, because an entry is given for every node.
     */
    @Nonnull
    NodeEntry entryFor(@Nonnull Object node);
}
