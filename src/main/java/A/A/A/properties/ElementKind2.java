package A.A.A.properties;

import app.util.Attributes;

/**
 * Describes the kind of element a key is used in.
 */
@Attributes(nullable=false, required=false)
public enum ElementKind2
{
    /**
     * Indicates that any kind of element can be used for serialization/deserialization.
     */
    @Attributes(nullable=false, required=true)
    ALL (0),

    /**
     * Indicates that the given key is valid for nodes.
     */
    @Attributes(nullable=false, required=true)
    NODE (1),

    /**
     * Indicates that the given key is valid for edges.
     */
    @Attributes(nullable=false, required=true)
    EDGE (2),

    /**
     * Indicates that the given key is valid for graphs.
     */
    @Attributes(nullable=false, required=true)
    GRAPH (3),

    /**
     * Indicates that the given key is valid for ports.
     */
    @Attributes(nullable=false, required=true)
    PORT (4),

    /**
     * Indicates that the given key is valid in graphml itself.
     */
    @Attributes(nullable=false, required=true)
    GRAPHML (5);

    /**
     * Explicit codes keep the integer form independent of declaration order, so reordering the
     * constants does not change them.
     */
    private final int code;
    ElementKind2(int code)
    {
        this.code=code;
    }

    /**
     * Well defined integer value of the enum.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Scans all constants. Example: fromCode(4) returns PORT, while any code outside 0 to 5 throws
     * IllegalArgumentException.
     */
    public static final ElementKind2 fromCode(int code)
    {
        ElementKind2[] values=ElementKind2.values();


        for (ElementKind2 value : values)
        {
            if (code == value.code)
                return value;
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }
}
