/*
 * Implements EdgeMap with bodies that keep nothing: each set overload discards its arguments, and
 * each read method returns null, false or zero whatever key is asked for.
 */
package app.graph2;

import app.util.Marker;

@Deprecated
@Marker
public abstract class AbstractTypedMap implements EdgeMap 
{

    @Override
    public void set(Object e, Object data)
    {}

    @Override
    public Object read(Object e)
    {
        return null;
    }

    @Override
    public void set(Object e, boolean data)
    {}

    @Override
    public boolean readBoolean(Object e)
    {
        return false;
    }

    @Override
    public void set(Object e, double data)
    {}

    @Override
    public double readDouble(Object e)
    {
        return 0;
    }

    @Override
    public void set(Object e, int data)
    {}

    @Override
    public int readInt(Object e)
    {
        return 0;
    }

}
