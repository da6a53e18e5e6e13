/*
 * Checks BeanIntrospector. It finds a named property on an object through its getter and setter,
 * and yields a PropertyInfo that can read and write the value, report access, and give a declared
 * default. Sample's getters carry @DefaultValue in several forms, and text defaults are converted
 * for the getter's type. Other tests use app classes and ZoneResolver's default converters for
 * flag sets, enums and durations.
 */
package A.A.A.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.properties.Binding;
import app.properties.DefaultValue;

class PropertyInfoTest {

  enum Kind { ROUND, SQUARE }

  public static class Sample {
    private double width = 3;
    private Kind kind = Kind.ROUND;
    private Color color = Color.RED;
    private String label;
    private final List<String> tags = new java.util.ArrayList<>();

    /**
     * Binding renames the property, so it is found as "W" and not "Width".
     */
    @Binding(name = "W")
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 3.0)
    public double getWidth() { return width; }
    public void setWidth(double value) { width = value; }

    /**
     * The field starts as ROUND, but the default comes from the text "square", matched against
     * Kind to give SQUARE.
     */
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Kind.class, stringValue = "square")
    public Kind getKind() { return kind; }
    public void setKind(Kind value) { kind = value; }

    /**
     * The text "#FF0000" is converted to a Color equal to Color.RED.
     */
    @DefaultValue(classValue = Color.class, stringValue = "#FF0000")
    public Color getColor() { return color; }
    public void setColor(Color value) { color = value; }

    /**
     * A NULL default counts as set: isValueSet is true while getValue is null.
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    public String getLabel() { return label; }
    public void setLabel(String value) { label = value; }

    /**
     * No setter and no annotation, so the property has no default and cannot be written.
     */
    public List<String> getTags() { return tags; }

    /**
     * The text "White" is read through the Paint converter into Color.WHITE.
     */
    @DefaultValue(classValue = java.awt.Paint.class, stringValue = "White")
    public java.awt.Paint getFill() { return Color.WHITE; }
    public void setFill(java.awt.Paint value) { }
  }

  @Test
  void theGettersOfASharedModelsPrivateClassAreRead() {
    // The shared model's class is private, yet its Insets getter is read, giving Insets(0).
    Object shared = app.graph.labels.NodeLayoutBuilder.north.getModel();
    PropertyInfo insets = new BeanIntrospector().findProperty(shared, "Insets");
    assertEquals(new app.geometry.Insets(0), insets.readValue(shared));
  }

  @Test
  void paintAndFontDefaultsAreReadThroughTheirConverters() {
    BeanIntrospector introspector = new BeanIntrospector();
    assertEquals(Color.WHITE, introspector.findProperty(new Sample(), "Fill").getValue());
    // The view's Font default reads as Dialog, plain, size 12.
    assertEquals(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12),
        introspector.findProperty(new app.graph.style.node.EmptyNodeView(), "Font").getValue());
  }

  @Test
  void readsDeclaredDefaultsAndConfiguredNames() {
    BeanIntrospector introspector = new BeanIntrospector();
    PropertyInfo width = introspector.findProperty(new Sample(), "W");
    assertEquals(3.0, width.getValue());
    width.writeValue(new Sample(), 5.0);
    assertEquals(Kind.SQUARE, introspector.findProperty(new Sample(), "Kind").getValue());
    assertEquals(Color.RED, introspector.findProperty(new Sample(), "Color").getValue());
    PropertyInfo label = introspector.findProperty(new Sample(), "Label");
    assertTrue(label.isValueSet());
    assertNull(label.getValue());
  }

  /** The label defaults' getter isShareStyle and setter setShareStyleInstance are bound to one name. */
  @Test
  void aGetterAndSetterBoundToOneNameByTheirInterfaceFormOneProperty() {
    app.binding.LabelProperties labels = new app.binding.LabelProperties();
    PropertyInfo share = new BeanIntrospector().findProperty(labels, "ShareStyleInstance");
    // A write of false through the property is seen both by readValue and by the getter
    // isShareStyle.
    share.writeValue(labels, false);
    assertEquals(false, share.readValue(labels));
    assertFalse(labels.isShareStyle());
  }

  @Test
  void flagSetsAndDurationsAreReadByTheirNames() {
    BeanIntrospector introspector = new BeanIntrospector();
    assertSame(app.view.MouseButton.LEFT,
        introspector.findProperty(new app.view.input.ClickInputMode(), "ClickButton").getValue());
    assertEquals(app.view.WheelMode.ZOOM.combine(app.view.WheelMode.ONLY_WHEN_FOCUSED),
        ZoneResolver.defaultConverter(app.view.WheelMode.class, introspector).deserialize("zoom, ONLY_WHEN_FOCUSED", null));
    assertSame(app.layout.Options.ALL, ZoneResolver.defaultConverter(app.layout.Options.class, introspector).deserialize("ALL", null));
    ValueConverter2 durations = ZoneResolver.defaultConverter(java.time.Duration.class, introspector);
    // The name "Zero" maps to Duration.ZERO, and 90 seconds survives a write and read.
    assertEquals(java.time.Duration.ZERO, durations.deserialize("Zero", null));
    assertEquals(java.time.Duration.ofSeconds(90), durations.deserialize(durations.serialize(java.time.Duration.ofSeconds(90), null), null));
  }

  @Test
  void readOnlyContainersAreHiddenAndUnannotatedHaveNoDefault() {
    BeanIntrospector introspector = new BeanIntrospector();
    PropertyInfo tags = introspector.findProperty(new Sample(), "Tags");
    // A getter-only list is hidden, has no default and is not writable.
    assertSame(AccessMode.HIDDEN, tags.getAccessType());
    assertFalse(tags.isValueSet());
    assertFalse(tags.isWritable());
  }
}
