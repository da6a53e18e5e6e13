package app.layout2;

/**
 * A value range together with the layout node state at each end.
 */
interface Bounded
{
   double getMinValue();

   double getMaxValue();

   LayoutNode getLowerState();

   LayoutNode getUpperState();

   /** The width of the range: max less min. */
   default double getWidth()
   {
      return getMaxValue() - getMinValue();
   }
}
