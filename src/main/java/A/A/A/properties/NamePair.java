package A.A.A.properties;

import java.util.Objects;

/**
 * Associates  a local name with a target name.
 */
final class NamePair
{
    /**
     * Initializes a new name mapping.
     * @param first The abstract name.
     * @param second The actual name.
     */
    public NamePair(String first, String second)
    {
        // The fields are stored crosswise: the first argument goes into field second and the
        // second into field first. Each getter reads the opposite field, so getFirst returns the
        // first argument.
        this.second=first;
        this.first=second;
    }

    /**
     * The abstract name.
     */
    public final String getFirst()
    {
        return second;
    }
    private final String first;
    private final String second;

    /**
     * The actual name.
     */
    public final String getSecond()
    {
        return first;
    }
    /**
     * Determines equality of two pairs.
     * @param other The pair to compare to.
     * @return True, if the pairs represent the same mapping, otherwise false.
     */
    public final boolean isSameAs(NamePair other)
    {
        if (null==other)
        {
            return false;
        }
        if (this==other)
        {
            return true;
        }

        return Objects.equals(other.second,second) && Objects.equals(other.first,first);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (null==obj)
        {
            return false;
        }
        if (this==obj)
        {
            return true;
        }
        if (obj.getClass()!= NamePair.class)
            return false;


        return isSameAs((NamePair)obj);
    }

    /**
     * Computes a hash code based on the mapping properties.
     * @return The hash code for the instance.
     */
    @Override
    public int hashCode()
    {
        // A null name hashes as 0. The factor 397 makes order count, so a pair and its reverse
        // usually hash differently.
        return ((second !=null? second.hashCode() : 0)*397) ^ (first !=null? first.hashCode() : 0);
    }
}
