package app.binding;

/**
 * Holds the guard token of {@link ControlFlags#getGuardToken()}, so that the lookup registry can
 * read it without the graph helpers.
 */
final class GuardToken {
    /**
     * Not instantiable; the token lives only in the static field.
     */
    private GuardToken() {
    }

    /**
     * Starts as null and changes only through ControlFlags.setGuardToken. While it is non-null,
     * every loop in ControlFlags stops after its first element. Several early returns are also
     * skipped, so both branches run.
     */
    static String value;
}
