/*
 * For each property of the default node, group node, edge, label and port styles and one preset
 * pen, the test finds a ValueConverter2 for the property's type through one conversion context
 * from ZoneResolver. It writes the current value as text and reads it back. Properties with no
 * converter, no readable value, or a value the converter does not accept are skipped. Only
 * converted ones are counted. Later checks pin single defaults and two edge cases.
 */
package A.A.A.properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.binding.DefaultGraphContext;
import app.graph.style.node.Arrow;
import app.view.Colour;
import app.view.NumberSeries;
import java.awt.Color;
import org.junit.jupiter.api.Test;

/**
 * The model graph's default node, group node, edge, label and port styles are introspected, with
 * their declared defaults (pens, arrows, dash series), and each value that the default conversion
 * context writes as text reads back as the same value.
 */
class StyleConvertersTest {

  @Test
  void theDefaultStylesPropertiesWriteAsTextAndReadBack() {
    DefaultGraphContext graph = new DefaultGraphContext();
    BeanIntrospector introspector = new BeanIntrospector();
    // The same context serves every resolveType, serialize and deserialize call below.
    ConversionContext context = ZoneResolver.createContext(introspector);
    int converted = 0;
    for (Object style : new Object[] {graph.getNodeDefaults().getStyle(), graph.getGroupNodeDefaults().getStyle(),
        graph.getEdgeDefaults().getStyle(), graph.getNodeDefaults().getLabels().getStyle(),
        graph.getNodeDefaults().getPorts().getStyle(), Colour.preset08()}) {
      for (PropertyInfo property : introspector.getProperties(style)) {
        ValueConverter2 converter = ValueConverter2.resolveType(property.getType(), context);
        // A property that cannot be read gives null and is skipped by the check below.
        Object value = property.isReadable() ? property.readValue(style) : null;
        if (converter != null && value != null && converter.accepts(value, context)) {
          String text = converter.serialize(value, context);
          assertEquals(value, converter.deserialize(text, context), property.getName() + " " + text);
          converted++;
        }
      }
    }
    // Without this lower bound the loop could pass while converting nothing.
    assertTrue(converted > 10, "converted " + converted);
    PropertyInfo fill = introspector.findProperty(graph.getNodeDefaults().getStyle(), "Fill");
    // The fill default is the preset pen instance itself, not an equal copy.
    assertSame(Colour.preset08(), fill.getValue());
    // That pen writes as the text "Black".
    assertEquals("Black", ValueConverter2.resolveType(fill.getType(), context).serialize(fill.getValue(), context));
    assertSame(Arrow.NONE, introspector.findProperty(graph.getEdgeDefaults().getStyle(), "StartStyle").getValue());
    assertSame(Arrow.NONE, ValueConverter2.resolveType(Arrow.class, context).deserialize("None", context));
    // The preset pen, also looped over above, defaults to the solid dash series.
    assertSame(NumberSeries.getSolid(), introspector.findProperty(Colour.preset08(), "DashStyle").getValue());
  }

  @Test
  void anArrayWhoseLastElementIsEmptyReadsBackWhole() {
    ConversionContext context = ZoneResolver.createContext(new BeanIntrospector());
    ValueConverter2 converter = ValueConverter2.resolveType(String[].class, context);
    // A trailing empty string must survive, so {"a", ""} reads back with two elements.
    String text = converter.serialize(new String[] {"a", ""}, context);
    assertArrayEquals(new String[] {"a", ""}, (String[]) converter.deserialize(text, context), text);
  }

  @Test
  void aColourWithoutAPresetPenIsNotAcceptedAsAPen() {
    ConversionContext context = ZoneResolver.createContext(new BeanIntrospector());
    // The colour (1, 2, 3) is written as a Color, then offered as text to the pen converter, which
    // rejects it.
    String text = ValueConverter2.resolveType(Color.class, context).serialize(new Color(1, 2, 3), context);
    assertFalse(ValueConverter2.resolveType(Colour.class, context).acceptsString(text, context), text);
  }
}
