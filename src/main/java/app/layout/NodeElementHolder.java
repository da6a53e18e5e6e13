/*
 * A deprecated label holder that also acts as an EdgeRoute, reporting the element factory last set
 * as its label placer.
 */
package app.layout;

import app.util.Marker;

@Deprecated
@Marker
public class NodeElementHolder extends LabelHolder implements EdgeRoute
{
    private ElementFactory element;

    @Override
    public ElementFactory getLabelPlacer()
    {
        return this.element;
    }

    public void setElement(ElementFactory element)
    {
        this.element = element;
    }
}
