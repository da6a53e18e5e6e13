/*
 * Pair of start and end points, compared and hashed by value. Neither field can be reassigned, and
 * a clone shares the same Point objects, which is harmless because Point fields are final.
 */
package app.geometry;

import javax.annotation.Nonnull;

public final class Sample implements Cloneable
{
    private final Point start;
    private final Point end;

    public Sample()
    {
        // The no-argument form gives a zero-length pair at the origin.
        this.start = new Point();
        this.end = new Point();
    }
    private Sample(Sample clonable)
    {
        this.start = clonable.start;
        this.end = clonable.end;
    }

    @Override
    public Sample clone()
    {
        return new Sample(this);
    }

    public Sample(@Nonnull Point start, @Nonnull Point end)
    {
        this.start = start;
        this.end = end;
    }
    @Nonnull
    public final Point getStart()
    {
        return start;
    }
    @Nonnull
    public final Point getEnd()
    {
        return end;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null)
        {
            return false;
        }
        if (!(o instanceof Sample))
        {
            return false;
        }
        Sample other = (Sample)o;
        // The reference check skips the equals call when both sides hold the same point object.
        // Because the class is final, instanceof is as strict here as an exact class check.
        return (this.start == other.start || this.start.equals(other.start)) && (this.end == other.end || this.end.equals(other.end));
    }

    @Override
    public int hashCode()
    {
        int result = this.start.hashCode();
        // Multiplying by 31 means that swapping start and end usually changes the hash.
        result = 31 * result + this.end.hashCode();
        return result;
    }
}
