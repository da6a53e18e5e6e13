package app.binding;

import javax.annotation.Nullable;

/**
 * Associates an arbitrary user object with an element.
 */
public interface UserObjectHolder
{

    /**
     * Gets an arbitrary object that is associated with the implementing instance.
     */
    @Nullable
    public Object getUserObject();

    /**
     * Sets an arbitrary object that is associated with the implementing instance.
     */
    public void setUserObject(@Nullable Object value);
}
