package app.layout2;

/**
 * Receives snapshot entries.
 */
interface WaitPlacementCallback
{
    void accept(LayoutSnapshot.LayoutSnapshotEntry t);
}
