package A.A.A.properties;

import javax.annotation.Nonnull;

/**
 * Associates a name with an owning qualified name.
 */

public class OwnedName  {


    /**
     * The setters are private and called only from the constructor, so owner and name are fixed
     * after construction.
     */
    private QualifiedName owner;
    private String name;
    /**
     * @param owner The qualified name that owns the name.
     * @param name The name.
     */
    public OwnedName(@Nonnull QualifiedName owner, @Nonnull String name)
    {
        this.setOwner(owner);
        this.setName(name);
    }

    /**
     * The name owner.
     */
    @Nonnull
    public final QualifiedName getOwner()
    {
        return owner;
    }

    private final void setOwner(@Nonnull QualifiedName value)
    {
        owner = value;
    }

    /**
     * The name.
     */
    @Nonnull
    public final String getName()
    {
        return name;
    }

    private final void setName(@Nonnull String  value)
    {
        name = value;
    }
}
