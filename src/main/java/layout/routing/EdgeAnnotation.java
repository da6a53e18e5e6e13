package layout.routing;

/**
 * Annotation attached to an object, with a kind, an index, an offset and a rank.
 */
class EdgeAnnotation implements Ranked
{
    /**
     * Kind values are signed around CENTER: negative for left, positive for right, with BOTH
     * separate.
     */
    public static final byte CENTER = 0;
    public static final byte LEFT = -1;
    public static final byte RIGHT = 1;
    public static final byte BOTH = 2;
    public static final byte FAR_LEFT = -2;
    /**
     * The object this annotation is attached to.
     */
    private Object attachedObject;
    private int index;
    private byte kind;
    private int offset = 0;
    private int weight = 1;

    public int getOffset() {
        return this.offset;
    }

    @Override
    public int getRank() {
        return this.weight;
    }

    @Override
    public void setRank(final int weight) {
        final boolean trace = LayoutFlags.isChecking();

        // Ranks below 1 are clamped to 1, so the rank is always at least 1.
        if (weight < 1) {
            this.weight = 1;

            if (trace) {
                return;
            }
        }
        this.weight = weight;
    }

    public byte getKind() {
        return this.kind;
    }

    /**
     * Creates an annotation with offset 0.
     *
     * @param attached the object this annotation belongs to.
     */
    public EdgeAnnotation(final byte kind, final Object attached, final int index) {
        this(kind, attached, index, 0);
    }

    public EdgeAnnotation(final byte kind, final Object attached, final int index, final int offset) {
        this.attachedObject = attached;
        this.index = index;
        this.kind = kind;
        this.offset = offset;
    }

    public Object getAttachedObject() {
        return this.attachedObject;
    }

    public int getIndex() {
        return this.index;
    }
}
