package app.layout2;

/**
 * Receives snapshot entries.
 */
interface WaitPlacementCallback
{
    void accept(LayoutSnapshotEntry t);
}
