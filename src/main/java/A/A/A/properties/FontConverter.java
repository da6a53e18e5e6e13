/*
 * Converts AWT fonts to and from a "family;size;style" text form. accepts takes only fonts whose
 * FontData, built with the context's ViewContext, has no attributes. serialize writes the family,
 * the point size and a style string from the context's converter for FontData.FontStyle.
 * deserialize splits the text on semicolons and falls back to size 12 and plain style when parts
 * are absent. acceptsString tries deserialize and treats any exception as rejection.
 */
package A.A.A.properties;

import app.properties.DefaultValue;

import java.awt.Font;
import java.lang.reflect.Type;

import app.paint.wrap.types.FontData;

class FontConverter extends ValueConverter2 {
  @Override
  public boolean accepts(Object object, ConversionContext context) {
    if (object instanceof Font) {
      final Font font = (Font) object;
      final FontData fontData = FontData.fromFont(font, (ViewContext) context.lookup(ViewContext.class));
      // Fonts whose FontData carries attributes are declined, because the three-part text form has
      // no place for them.
      return fontData.getAttributes().isEmpty();
    } else {
      return false;
    }
  }

  @Override
  public String serialize(Object object, ConversionContext context) {
    final Font font = (Font) object;
    final FontData.FontStyle fontStyle = FontData.FontStyle.fromAwtValue(font.getStyle());
    final String stringStyle = context.converterForType((Type) FontData.FontStyle.class).serialize(fontStyle, context);
    // Example: a 14-point bold font of family "Dialog" yields "Dialog;14;" followed by the style
    // converter's text for BOLD.
    return font.getFamily() + ";" + font.getSize() + ";" + stringStyle;
  }

  @Override
  public Object deserialize(String string, ConversionContext context) {
    int mode = DefaultValue.AttributeType.getMode();
    String[] parts = string.split(";");
    try {
      if (parts.length == 0) {
        throw new IllegalArgumentException("Cannot create a font from " + string);
      }
    } catch (NumberFormatException wrapped) {
      throw wrap(wrapped);
    }
    final String family = parts[0];
    // Default size when only the family is given or the size part is not an integer: "Arial;abc"
    // keeps size 12.
    int size = 12;
    if (parts.length > 1) {
      try {
        size = Integer.parseInt(parts[1]);
      } catch (NumberFormatException ignored) {}
    }
    FontData.FontStyle style = FontData.FontStyle.PLAIN;
    if (parts.length > 2) {
      // The fixed names are matched first; any other third part is handed to the context's style
      // converter.
      style = styleByName(parts[2]);
      if (style == null) {
        style = (FontData.FontStyle) context.converterForType((Type) FontData.FontStyle.class).deserialize(parts[2], context);
        if (mode != 0) {
          style = null;
        }
      }
    }
    return new Font(family, style.awtValue, size);
  }

  @Override
  public boolean acceptsString(String string, ConversionContext context) {
    Font font;
    try {
      // Any exception thrown while parsing counts as a rejected string rather than propagating to
      // the caller.
      font = (Font) deserialize(string, context);
    } catch (Exception ineligibleConverter) {
      return false;
    }
    return font != null;
  }

  /**
   * Matching is exact and case-sensitive, so "bold" returns null and goes to the converter
   * fallback.
   */
  private static FontData.FontStyle styleByName(String name) {
    try {
      if ("Plain".equals(name)) {
        return FontData.FontStyle.PLAIN;
      }
    } catch (IllegalArgumentException wrapped) {
      throw wrap(wrapped);
    }
    try {
      if ("Bold".equals(name)) {
        return FontData.FontStyle.BOLD;
      }
    } catch (IllegalArgumentException wrapped) {
      throw wrap(wrapped);
    }
    try {
      if ("Italic".equals(name)) {
        return FontData.FontStyle.ITALIC;
      }
    } catch (IllegalArgumentException wrapped) {
      throw wrap(wrapped);
    }
    try {
      if ("BoldItalic".equals(name)) {
        return FontData.FontStyle.BOLD_ITALIC;
      } else {
        return null;
      }
    } catch (IllegalArgumentException wrapped) {
      throw wrap(wrapped);
    }
  }

  // Hands the given exception back unchanged so it can be rethrown.
  private static <T extends Exception> T wrap(T exception) {
    return exception;
  }
}
