/*
 * Converts java.awt.Color values to strings and back, using a fixed table of symbolic color names
 * and #rrggbb or #aarrggbb hex strings. The static block fills a name-to-hex table, then builds
 * from it a hex-to-name table for writing and a lowercase-name table for reading. deserialize
 * first turns a known name into its hex string, then parses the hex digits into channels.
 * serialize formats the color as #AARRGGBB and swaps in a name only for opaque colors found in the
 * table. acceptsString applies the same two tests that deserialize relies on, so a string can be
 * checked before it is read.
 */
package A.A.A.properties;

import app.util.Holder;
import app.util.Locales;
import app.util.MapUtils;
import app.util.Marker;
import app.util.NumberBase;
import app.util.NumberUtils;
import app.util.Regex;
import app.util.Strings;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts instances of {@link Color} and <code>Color</code>'s subclasses to string
 * and back using a predefined set of symbolic color names or the (A)RGB hex
 * color specification of the form #rrggbb and #aarrggbb.
 *
 * This converter does not accept color components in numeric form of three or four
 * integer values in the range 0..255.
 *
 * @see Color
 */
@Deprecated
@Marker
@ConverterMarker
public final class ColorConverter extends ValueConverter2
{
	/**
	 * Maps names in their display spelling to uppercase #AARRGGBB strings; both other tables are
	 * derived from this one.
	 */
	private static final HashMap<String, String> NAME_TO_HEX;
	/**
	 * Reverse table for serialize, keyed by the exact uppercase #AARRGGBB form that toArgbHex
	 * produces, so a lookup hits only because both sides use uppercase digits.
	 */
	private static final HashMap<String, String> HEX_TO_NAME;
	/**
	 * Maps lowercased names to hex; acceptsString and deserialize query it after lowercasing the
	 * input and stripping its underscores.
	 */
	private static final HashMap<String, String> NORMALIZED_NAME_TO_HEX;

	static
	{
		NAME_TO_HEX = new HashMap<>();
		HEX_TO_NAME = new HashMap<>();
		NORMALIZED_NAME_TO_HEX = new HashMap<>();

		// Every value carries an explicit FF alpha prefix except Transparent, whose alpha is 00;
		// several names share one value, e.g. Gray and Grey, or Aqua and Cyan.
		NAME_TO_HEX.put("AliceBlue", "#FFF0F8FF");
		NAME_TO_HEX.put("AntiqueWhite", "#FFFAEBD7");
		NAME_TO_HEX.put("Aqua", "#FF00FFFF");
		NAME_TO_HEX.put("Aquamarine", "#FF7FFFD4");
		NAME_TO_HEX.put("Azure", "#FFF0FFFF");
		NAME_TO_HEX.put("Beige", "#FFF5F5DC");
		NAME_TO_HEX.put("Bisque", "#FFFFE4C4");
		NAME_TO_HEX.put("Black", "#FF000000");
		NAME_TO_HEX.put("BlanchedAlmond", "#FFFFEBCD");
		NAME_TO_HEX.put("Blue", "#FF0000FF");
		NAME_TO_HEX.put("BlueViolet", "#FF8A2BE2");
		NAME_TO_HEX.put("Brown", "#FFA52A2A");
		NAME_TO_HEX.put("BurlyWood", "#FFDEB887");
		NAME_TO_HEX.put("CadetBlue", "#FF5F9EA0");
		NAME_TO_HEX.put("Chartreuse", "#FF7FFF00");
		NAME_TO_HEX.put("Chocolate", "#FFD2691E");
		NAME_TO_HEX.put("Coral", "#FFFF7F50");
		NAME_TO_HEX.put("CornflowerBlue", "#FF6495ED");
		NAME_TO_HEX.put("Cornsilk", "#FFFFF8DC");
		NAME_TO_HEX.put("Crimson", "#FFDC143C");
		NAME_TO_HEX.put("Cyan", "#FF00FFFF");
		NAME_TO_HEX.put("DarkBlue", "#FF00008B");
		NAME_TO_HEX.put("DarkCyan", "#FF008B8B");
		NAME_TO_HEX.put("DarkGoldenrod", "#FFB8860B");
		NAME_TO_HEX.put("DarkGray", "#FF404040");
		NAME_TO_HEX.put("DarkGrey", "#FF404040");
		NAME_TO_HEX.put("DarkGreen", "#FF006400");
		NAME_TO_HEX.put("DarkKhaki", "#FFBDB76B");
		NAME_TO_HEX.put("DarkMagenta", "#FF8B008B");
		NAME_TO_HEX.put("DarkOliveGreen", "#FF556B2F");
		NAME_TO_HEX.put("DarkOrange", "#FFFF8C00");
		NAME_TO_HEX.put("DarkOrchid", "#FF9932CC");
		NAME_TO_HEX.put("DarkRed", "#FF8B0000");
		NAME_TO_HEX.put("DarkSalmon", "#FFE9967A");
		NAME_TO_HEX.put("DarkSeaGreen", "#FF8FBC8F");
		NAME_TO_HEX.put("DarkSlateBlue", "#FF483D8B");
		NAME_TO_HEX.put("DarkSlateGray", "#FF2F4F4F");
		NAME_TO_HEX.put("DarkSlateGrey", "#FF2F4F4F");
		NAME_TO_HEX.put("DarkTurquoise", "#FF00CED1");
		NAME_TO_HEX.put("DarkViolet", "#FF9400D3");
		NAME_TO_HEX.put("DeepPink", "#FFFF1493");
		NAME_TO_HEX.put("DeepSkyBlue", "#FF00BFFF");
		NAME_TO_HEX.put("DimGray", "#FF696969");
		NAME_TO_HEX.put("DimGrey", "#FF696969");
		NAME_TO_HEX.put("DodgerBlue", "#FF1E90FF");
		NAME_TO_HEX.put("Firebrick", "#FFB22222");
		NAME_TO_HEX.put("FloralWhite", "#FFFFFAF0");
		NAME_TO_HEX.put("ForestGreen", "#FF228B22");
		NAME_TO_HEX.put("Fuchsia", "#FFFF00FF");
		NAME_TO_HEX.put("Gainsboro", "#FFDCDCDC");
		NAME_TO_HEX.put("GhostWhite", "#FFF8F8FF");
		NAME_TO_HEX.put("Gold", "#FFFFD700");
		NAME_TO_HEX.put("Goldenrod", "#FFDAA520");
		NAME_TO_HEX.put("Gray", "#FF808080");
		NAME_TO_HEX.put("Grey", "#FF808080");
		NAME_TO_HEX.put("Green", "#FF00FF00");
		NAME_TO_HEX.put("GreenYellow", "#FFADFF2F");
		NAME_TO_HEX.put("Honeydew", "#FFF0FFF0");
		NAME_TO_HEX.put("HotPink", "#FFFF69B4");
		NAME_TO_HEX.put("IndianRed", "#FFCD5C5C");
		NAME_TO_HEX.put("Indigo", "#FF4B0082");
		NAME_TO_HEX.put("Ivory", "#FFFFFFF0");
		NAME_TO_HEX.put("Khaki", "#FFF0E68C");
		NAME_TO_HEX.put("Lavender", "#FFE6E6FA");
		NAME_TO_HEX.put("LavenderBlush", "#FFFFF0F5");
		NAME_TO_HEX.put("LawnGreen", "#FF7CFC00");
		NAME_TO_HEX.put("LemonChiffon", "#FFFFFACD");
		NAME_TO_HEX.put("LightBlue", "#FFADD8E6");
		NAME_TO_HEX.put("LightCoral", "#FFF08080");
		NAME_TO_HEX.put("LightCyan", "#FFE0FFFF");
		NAME_TO_HEX.put("LightGoldenRodYellow", "#FFFAFAD2");
		NAME_TO_HEX.put("LightGray", "#FFC0C0C0");
		NAME_TO_HEX.put("LightGrey", "#FFC0C0C0");
		NAME_TO_HEX.put("LightGreen", "#FF90EE90");
		NAME_TO_HEX.put("LightPink", "#FFFFB6C1");
		NAME_TO_HEX.put("LightSalmon", "#FFFFA07A");
		NAME_TO_HEX.put("LightSeaGreen", "#FF20B2AA");
		NAME_TO_HEX.put("LightSkyBlue", "#FF87CEFA");
		NAME_TO_HEX.put("LightSlateGray", "#FF778899");
		NAME_TO_HEX.put("LightSlateGrey", "#FF778899");
		NAME_TO_HEX.put("LightSteelBlue", "#FFB0C4DE");
		NAME_TO_HEX.put("LightYellow", "#FFFFFFE0");
		NAME_TO_HEX.put("Lime", "#FF00FF00");
		NAME_TO_HEX.put("LimeGreen", "#FF32CD32");
		NAME_TO_HEX.put("Linen", "#FFFAF0E6");
		NAME_TO_HEX.put("Magenta", "#FFFF00FF");
		NAME_TO_HEX.put("Maroon", "#FF800000");
		NAME_TO_HEX.put("MediumAquamarine", "#FF66CDAA");
		NAME_TO_HEX.put("MediumBlue", "#FF0000CD");
		NAME_TO_HEX.put("MediumOrchid", "#FFBA55D3");
		NAME_TO_HEX.put("MediumPurple", "#FF9370DB");
		NAME_TO_HEX.put("MediumSeaGreen", "#FF3CB371");
		NAME_TO_HEX.put("MediumSlateBlue", "#FF7B68EE");
		NAME_TO_HEX.put("MediumSpringGreen", "#FF00FA9A");
		NAME_TO_HEX.put("MediumTurquoise", "#FF48D1CC");
		NAME_TO_HEX.put("MediumVioletRed", "#FFC71585");
		NAME_TO_HEX.put("MidnightBlue", "#FF191970");
		NAME_TO_HEX.put("MintCream", "#FFF5FFFA");
		NAME_TO_HEX.put("MistyRose", "#FFFFE4E1");
		NAME_TO_HEX.put("Moccasin", "#FFFFE4B5");
		NAME_TO_HEX.put("NavajoWhite", "#FFFFDEAD");
		NAME_TO_HEX.put("Navy", "#FF000080");
		NAME_TO_HEX.put("OldLace", "#FFFDF5E6");
		NAME_TO_HEX.put("Olive", "#FF808000");
		NAME_TO_HEX.put("OliveDrab", "#FF6B8E23");
		NAME_TO_HEX.put("Orange", "#FFFFC800");
		NAME_TO_HEX.put("OrangeRed", "#FFFF4500");
		NAME_TO_HEX.put("Orchid", "#FFDA70D6");
		NAME_TO_HEX.put("PaleGoldenRod", "#FFEEE8AA");
		NAME_TO_HEX.put("PaleGreen", "#FF98FB98");
		NAME_TO_HEX.put("PaleTurquoise", "#FFAFEEEE");
		NAME_TO_HEX.put("PaleVioletRed", "#FFDB7093");
		NAME_TO_HEX.put("PapayaWhip", "#FFFFEFD5");
		NAME_TO_HEX.put("PeachPuff", "#FFFFDAB9");
		NAME_TO_HEX.put("Peru", "#FFCD853F");
		NAME_TO_HEX.put("Pink", "#FFFFAFAF");
		NAME_TO_HEX.put("Plum", "#FFDDA0DD");
		NAME_TO_HEX.put("PowderBlue", "#FFB0E0E6");
		NAME_TO_HEX.put("Purple", "#FF800080");
		NAME_TO_HEX.put("RebeccaPurple", "#FF663399");
		NAME_TO_HEX.put("Red", "#FFFF0000");
		NAME_TO_HEX.put("RosyBrown", "#FFBC8F8F");
		NAME_TO_HEX.put("RoyalBlue", "#FF4169E1");
		NAME_TO_HEX.put("SaddleBrown", "#FF8B4513");
		NAME_TO_HEX.put("Salmon", "#FFFA8072");
		NAME_TO_HEX.put("SandyBrown", "#FFF4A460");
		NAME_TO_HEX.put("SeaGreen", "#FF2E8B57");
		NAME_TO_HEX.put("SeaShell", "#FFFFF5EE");
		NAME_TO_HEX.put("Sienna", "#FFA0522D");
		NAME_TO_HEX.put("Silver", "#FFC0C0C0");
		NAME_TO_HEX.put("SkyBlue", "#FF87CEEB");
		NAME_TO_HEX.put("SlateBlue", "#FF6A5ACD");
		NAME_TO_HEX.put("SlateGray", "#FF708090");
		NAME_TO_HEX.put("SlateGrey", "#FF708090");
		NAME_TO_HEX.put("Snow", "#FFFFFAFA");
		NAME_TO_HEX.put("SpringGreen", "#FF00FF7F");
		NAME_TO_HEX.put("SteelBlue", "#FF4682B4");
		NAME_TO_HEX.put("Tan", "#FFD2B48C");
		NAME_TO_HEX.put("Teal", "#FF008080");
		NAME_TO_HEX.put("Thistle", "#FFD8BFD8");
		NAME_TO_HEX.put("Tomato", "#FFFF6347");
		NAME_TO_HEX.put("Transparent", "#00FFFFFF");
		NAME_TO_HEX.put("Turquoise", "#FF40E0D0");
		NAME_TO_HEX.put("Violet", "#FFEE82EE");
		NAME_TO_HEX.put("Wheat", "#FFF5DEB3");
		NAME_TO_HEX.put("White", "#FFFFFFFF");
		NAME_TO_HEX.put("WhiteSmoke", "#FFF5F5F5");
		NAME_TO_HEX.put("Yellow", "#FFFFFF00");
		NAME_TO_HEX.put("YellowGreen", "#FF9ACD32");

		// Builds both derived tables in one pass. When names share a hex value, only one of them
		// stays in HEX_TO_NAME, chosen by HashMap iteration order, so which of Aqua or Cyan
		// serialize returns is not fixed here.
		for (Map.Entry<String, String> entry : NAME_TO_HEX.entrySet())
		{
			HEX_TO_NAME.put(entry.getValue(), entry.getKey());
			// Keys are only lowercased, not stripped of underscores; no name in the table contains
			// an underscore, so they still match normalizeName's output.
			NORMALIZED_NAME_TO_HEX.put(toLowerCaseName(entry.getKey()), entry.getValue());
		}
	}

	@Override
	public boolean acceptsString(String s, ConversionContext context)
	{
		// True for # followed by exactly six or eight hex digits, e.g. "#00ff7f" or "#80FF0000",
		// or for a table name compared ignoring case and underscores, e.g. "dark_blue" matches
		// DarkBlue.
		return Regex.findAll(s, "^#([0-9A-Fa-f]{2}){3,4}$").size() == 1 || NORMALIZED_NAME_TO_HEX.containsKey(normalizeName(s));
	}

	@Override
	public boolean accepts(Object value, ConversionContext context)
	{
		// Color and any subclass are accepted; null fails instanceof and is rejected.
		return value instanceof Color;
	}

	@Override
	public Object deserialize(String s, ConversionContext context)
	{
		Color color;
		// Keeps the original, un-normalized text so that a hex string passes through unchanged
		// when no name matches.
		String result = s;
		Holder<String> resultHolder = new Holder<>();
		// s must be non-null here, because normalizeName calls toLowerCase on it.
		s = normalizeName(s);
		// On a name hit, result becomes the table's eight-digit hex, so names always take the
		// #aarrggbb branch; e.g. "navy" becomes "#FF000080".
		if (MapUtils.lookup(NORMALIZED_NAME_TO_HEX, s, resultHolder))
			result = resultHolder.value;

		// Eight digits: the pairs at offsets 1, 3, 5 and 7 are alpha, red, green and blue. For
		// "#FF000080" this gives alpha 255, red 0, green 0 and blue 128.
		if (Regex.findAll(result, "^#([0-9A-Fa-f]{2}){4}$").size() == 1)
		{
			// #aarrggbb
			int alpha = NumberUtils.parseInt(result.substring(1, 1 + 2), NumberBase.HEX_NUMBER);
			int r = NumberUtils.parseInt(result.substring(3, 3 + 2), NumberBase.HEX_NUMBER);
			int g = NumberUtils.parseInt(result.substring(5, 5 + 2), NumberBase.HEX_NUMBER);
			int b = NumberUtils.parseInt(result.substring(7, 7 + 2), NumberBase.HEX_NUMBER);
			// The Color constructor takes alpha last, the reverse of its position in the string.
			color = new Color(r, g, b, alpha);
		}
		else if (Regex.findAll(result, "^#([0-9A-Fa-f]{2}){3}$").size() == 1)
		{
			// #rrggbb
			int r = NumberUtils.parseInt(result.substring(1, 1 + 2), NumberBase.HEX_NUMBER);
			int g = NumberUtils.parseInt(result.substring(3, 3 + 2), NumberBase.HEX_NUMBER);
			int b = NumberUtils.parseInt(result.substring(5, 5 + 2), NumberBase.HEX_NUMBER);
			// The six-digit form has no alpha pair, so the color is made fully opaque.
			color = new Color(r, g, b, 255);
		}
		else
			color = Color.BLACK;

		// An unknown name or a hex string of another length, e.g. "#F00", arrives here as
		// Color.BLACK rather than raising an error, so only acceptsString reports bad input.
		return color;
	}

	@Override
	public String serialize(Object value, ConversionContext context)
	{
		// value must be a Color (see accepts), or this cast throws ClassCastException.
		Color color = ((Color)value);
		String argbColor = toArgbHex(color);
		// Only fully opaque colors are looked up by name, so Transparent (alpha 00) and every
		// other translucent color is written as hex.
		if (color != new Color(0, 0, 0, 0) && color.getAlpha() == 255)
		{
			Holder<String> nameHolder = new Holder<>();
			// For example, new Color(0, 0, 128) formats to "#FF000080" and comes back as "Navy";
			// colors not in the table fall through to their hex form.
			if (MapUtils.lookup(HEX_TO_NAME, argbColor, nameHolder))
				return nameHolder.value;
		}

		return argbColor;
	}

	final String formatColor(Object value, ConversionContext context)
	{
		// Unlike serialize, this always returns the #AARRGGBB form and never a symbolic name;
		// opaque red gives "#FFFF0000".
		return toArgbHex(((Color)value));
	}

	private String toArgbHex(Color color)
	{
		int a = color.getAlpha();
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		// Each channel lies in 0..255 and %02X pads it to two uppercase digits, e.g. blue 8
		// becomes "08", so the result is always nine characters long and matches the keys of
		// HEX_TO_NAME.
		return Strings.format("#{0}{1}{2}{3}", String.format("%02X", a),
			String.format("%02X", r),
			String.format("%02X", g),
			String.format("%02X", b));
	}

	static boolean isColorClass(Class<?> c)
	{
		// True for Color itself and any subclass such as java.awt.SystemColor; c must be non-null,
		// since isAssignableFrom throws on null.
		return Color.class.isAssignableFrom(c);
	}

	private static String normalizeName(String s)
	{
		// Stripping underscores lets "Light_Blue" match LightBlue; spaces and hyphens are kept, so
		// "light blue" does not match.
		return toLowerCaseName(s).replaceAll("_", "");
	}

	private static String toLowerCaseName(String s)
	{
		// The fixed US locale keeps case mapping independent of the default locale; under a
		// Turkish default, "Indigo" would lowercase to a dotless i and miss its key.
		return s.toLowerCase(Locales.getUsLocale());
	}
}
