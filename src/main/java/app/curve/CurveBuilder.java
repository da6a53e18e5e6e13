/*
 * Declares one operation that maps an object list plus a control vertex array to a result list.
 */
package app.curve;

import java.util.List;

interface CurveBuilder
{
    List<Object> smooth(final List<Object> p0, final ControlVertex[] p1);
}
