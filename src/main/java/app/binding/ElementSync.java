/*
 * Links a Binding's size to a value: convert reads the binding's preferred size, and assign copies
 * a Dimension2's width and height into the MutableSized that the binding's lookup yields. matches
 * compares two SizeD values field by field.
 */
package app.binding;

import app.geometry.Dimension2;
import app.geometry.MutableSized;
import app.geometry.SizeD;

class ElementSync implements ValueMapper {

  static final ValueMapper INSTANCE = new ElementSync();


  @Override
  public final Object convert(Object item) {
    return ((Binding)item).getPreferredSize();
  }

  @Override
  public final void assign(Object item, Object value) {
    Binding binding = (Binding)item;
    Dimension2 size = (Dimension2)value;
    MutableSized target = binding.lookup(MutableSized.class);

    // If the binding's lookup yields no MutableSized, assign does nothing and raises no error.
    if (target != null) {
      target.setWidth(size.getWidth());
      target.setHeight(size.getHeight());
    }
  }

  @Override
  public final boolean matches(Object first, Object second) {
    
    SizeD firstSize = (SizeD)first;
    SizeD secondSize = (SizeD)second;
    // Uses exact double equality, so a width of 10.0 against 10.0000001 counts as different.
    if (firstSize.width == secondSize.width && firstSize.height == secondSize.height) 
    return true;
    
    return false;
  
  }
}
