package app.serial;

/**
 * Flow guard of the extensions' copy loops: they stop after the first item when the markers are
 * set. No markers are set, so the loops run to the end.
 */
final class FlowGuard {

    private static String[] markers;

    private FlowGuard() {
    }

    /**
     * Null while no markers are set, which the copy loops take as no stop.
     */
    static String[] stopMarkers() {
        return markers;
    }
}
