/*
 * Gathers named java.awt.Color constants in one holder that cannot be instantiated. Most are built
 * once, at class load, by Color.decode from a hex string; a few reuse the matching AWT constants;
 * one is made with an explicit alpha. Since Color is immutable, the shared instances can be handed
 * to any number of painters without copying.
 */
package app.view;

import java.awt.Color;

/**
 * Named color constants.
 */
public class Defaults {
	/**
	 * Private and empty, so the class serves only as a holder for its static constants and no
	 * instance can be created from outside.
	 */
	private Defaults(){
	}

	/**
	 * Color.decode reads the leading # as a hexadecimal prefix and yields an opaque color. A
	 * malformed string here would throw NumberFormatException while the class initializes. The
	 * first access to any constant would then fail with ExceptionInInitializerError, and the class
	 * would stay unusable.
	 */
	public static final Color ALICE_BLUE = Color.decode("#F0F8FF");
	public static final Color ANTIQUE_WHITE = Color.decode("#FAEBD7");
	public static final Color AQUA = Color.decode("#00FFFF");
	public static final Color AQUAMARINE = Color.decode("#7FFFD4");
	public static final Color AZURE = Color.decode("#F0FFFF");
	public static final Color BEIGE = Color.decode("#F5F5DC");
	public static final Color BISQUE = Color.decode("#FFE4C4");
	/**
	 * Reuses the AWT instance rather than decoding, so Defaults.BLACK == Color.BLACK holds by
	 * reference. The decoded constants are separate objects, so code comparing colors should use
	 * equals, which compares the RGBA value.
	 */
	public static final Color BLACK = Color.BLACK;
	public static final Color BLANCHED_ALMOND = Color.decode("#FFEBCD");
	public static final Color BLUE_VIOLET = Color.decode("#8A2BE2");
	/**
	 * BLUE, like the other AWT-backed entries, takes its value from java.awt.Color's own
	 * definition. Changing it to a decoded string would make it a new instance and break any
	 * reference comparison against Color.BLUE elsewhere.
	 */
	public static final Color BLUE = Color.BLUE;
	public static final Color BROWN = Color.decode("#A52A2A");
	public static final Color BURLYWOOD = Color.decode("#DEB887");
	public static final Color CADET_BLUE = Color.decode("#5F9EA0");
	public static final Color CHARTREUSE = Color.decode("#7FFF00");
	public static final Color CHOCOLATE = Color.decode("#D2691E");
	public static final Color CORAL = Color.decode("#FF7F50");
	public static final Color CORNFLOWER_BLUE = Color.decode("#6495ED");
	public static final Color CORNSILK = Color.decode("#FFF8DC");
	public static final Color CRIMSON = Color.decode("#DC143C");
	/**
	 * CYAN reuses Color.CYAN and MAGENTA reuses Color.MAGENTA, whereas AQUA and FUCHSIA are
	 * decoded. A lookup keyed by reference, such as an IdentityHashMap, would treat each decoded
	 * constant as a separate key from any AWT constant.
	 */
	public static final Color CYAN = Color.CYAN;
	public static final Color DARK_BLUE = Color.decode("#00008B");
	public static final Color DARK_CYAN = Color.decode("#008B8B");
	public static final Color DARK_GOLDENROD = Color.decode("#B8860B");
	/**
	 * DARK_GRAY, GRAY and LIGHT_GRAY follow AWT's own definitions, while DIM_GRAY, SLATE_GRAY and
	 * the other grays are decoded. The two sets come from different sources, so don't assume they
	 * line up as steps of one scale.
	 */
	public static final Color DARK_GRAY = Color.DARK_GRAY;
	public static final Color DARK_GREEN = Color.decode("#006400");
	public static final Color DARK_KHAKI = Color.decode("#BDB76B");
	public static final Color DARK_MAGENTA = Color.decode("#8B008B");
	public static final Color DARK_OLIVE_GREEN = Color.decode("#556B2F");
	public static final Color DARK_ORANGE = Color.decode("#FF8C00");
	public static final Color DARK_ORCHID = Color.decode("#9932CC");
	public static final Color DARK_RED = Color.decode("#8B0000");
	public static final Color DARK_SALMON = Color.decode("#E9967A");
	public static final Color DARK_SEA_GREEN = Color.decode("#8FBC8F");
	public static final Color DARK_SLATE_BLUE = Color.decode("#483D8B");
	public static final Color DARK_SLATE_GRAY = Color.decode("#2F4F4F");
	public static final Color DARK_TURQUOISE = Color.decode("#00CED1");
	public static final Color DARK_VIOLET = Color.decode("#9400D3");
	public static final Color DEEP_PINK = Color.decode("#FF1493");
	public static final Color DEEP_SKY_BLUE = Color.decode("#00BFFF");
	public static final Color DIM_GRAY = Color.decode("#696969");
	public static final Color DODGER_BLUE = Color.decode("#1E90FF");
	public static final Color FIREBRICK = Color.decode("#B22222");
	public static final Color FLORAL_WHITE = Color.decode("#FFFAF0");
	public static final Color FOREST_GREEN = Color.decode("#228B22");
	public static final Color FUCHSIA = Color.decode("#FF00FF");
	public static final Color GAINSBORO = Color.decode("#DCDCDC");
	public static final Color GHOST_WHITE = Color.decode("#F8F8FF");
	public static final Color GOLD = Color.decode("#FFD700");
	public static final Color GOLDENROD = Color.decode("#DAA520");
	public static final Color GRAY = Color.GRAY;
	public static final Color GREEN_YELLOW = Color.decode("#ADFF2F");
	/**
	 * GREEN reuses Color.GREEN while LIME further down is decoded from a string. The two are
	 * therefore distinct objects, and whether equals treats them as the same color depends only on
	 * their RGB values.
	 */
	public static final Color GREEN = Color.GREEN;
	public static final Color HONEYDEW = Color.decode("#F0FFF0");
	public static final Color HOT_PINK = Color.decode("#FF69B4");
	public static final Color INDIAN_RED = Color.decode("#CD5C5C");
	public static final Color INDIGO = Color.decode("#4B0082");
	public static final Color IVORY = Color.decode("#FFFFF0");
	public static final Color KHAKI = Color.decode("#F0E68C");
	public static final Color LAVENDER_BLUSH = Color.decode("#FFF0F5");
	public static final Color LAVENDER = Color.decode("#E6E6FA");
	public static final Color LAWN_GREEN = Color.decode("#7CFC00");
	public static final Color LEMON_CHIFFON = Color.decode("#FFFACD");
	public static final Color LIGHT_BLUE = Color.decode("#ADD8E6");
	public static final Color LIGHT_CORAL = Color.decode("#F08080");
	public static final Color LIGHT_CYAN = Color.decode("#E0FFFF");
	public static final Color LIGHT_GOLDENROD_YELLOW = Color.decode("#FAFAD2");
	public static final Color LIGHT_GRAY = Color.LIGHT_GRAY;
	public static final Color LIGHT_GREEN = Color.decode("#90EE90");
	public static final Color LIGHT_PINK = Color.decode("#FFB6C1");
	public static final Color LIGHT_SALMON = Color.decode("#FFA07A");
	public static final Color LIGHT_SEA_GREEN = Color.decode("#20B2AA");
	public static final Color LIGHT_SKY_BLUE = Color.decode("#87CEFA");
	public static final Color LIGHT_SLATE_GRAY = Color.decode("#778899");
	public static final Color LIGHT_STEEL_BLUE = Color.decode("#B0C4DE");
	public static final Color LIGHT_YELLOW = Color.decode("#FFFFE0");
	public static final Color LIME_GREEN = Color.decode("#32CD32");
	public static final Color LIME = Color.decode("#00FF00");
	public static final Color LINEN = Color.decode("#FAF0E6");
	public static final Color MAGENTA = Color.MAGENTA;
	public static final Color MAROON = Color.decode("#800000");
	public static final Color MEDIUM_AQUAMARINE = Color.decode("#66CDAA");
	public static final Color MEDIUM_BLUE = Color.decode("#0000CD");
	public static final Color MEDIUM_ORCHID = Color.decode("#BA55D3");
	public static final Color MEDIUM_PURPLE = Color.decode("#9370DB");
	public static final Color MEDIUM_SEA_GREEN = Color.decode("#3CB371");
	public static final Color MEDIUM_SLATE_BLUE = Color.decode("#7B68EE");
	public static final Color MEDIUM_SPRING_GREEN = Color.decode("#00FA9A");
	public static final Color MEDIUM_TURQUOISE = Color.decode("#48D1CC");
	public static final Color MEDIUM_VIOLET_RED = Color.decode("#C71585");
	public static final Color MIDNIGHT_BLUE = Color.decode("#191970");
	public static final Color MINT_CREAM = Color.decode("#F5FFFA");
	public static final Color MISTY_ROSE = Color.decode("#FFE4E1");
	public static final Color MOCCASIN = Color.decode("#FFE4B5");
	public static final Color NAVAJO_WHITE = Color.decode("#FFDEAD");
	public static final Color NAVY = Color.decode("#000080");
	public static final Color OLD_LACE = Color.decode("#FDF5E6");
	public static final Color OLIVE_DRAB = Color.decode("#6B8E23");
	public static final Color OLIVE = Color.decode("#808000");
	public static final Color ORANGE_RED = Color.decode("#FF4500");
	/**
	 * ORANGE and PINK take AWT's definitions instead of a decoded string, so their values are
	 * whatever java.awt.Color defines for those names, not something set in this class.
	 */
	public static final Color ORANGE = Color.ORANGE;
	public static final Color ORCHID = Color.decode("#DA70D6");
	public static final Color PALE_GOLDENROD = Color.decode("#EEE8AA");
	public static final Color PALE_GREEN = Color.decode("#98FB98");
	public static final Color PALE_TURQUOISE = Color.decode("#AFEEEE");
	public static final Color PALE_VIOLET_RED = Color.decode("#DB7093");
	public static final Color PAPAYA_WHIP = Color.decode("#FFEFD5");
	public static final Color PEACH_PUFF = Color.decode("#FFDAB9");
	public static final Color PERU = Color.decode("#CD853F");
	public static final Color PINK = Color.PINK;
	public static final Color PLUM = Color.decode("#DDA0DD");
	public static final Color POWDER_BLUE = Color.decode("#B0E0E6");
	public static final Color PURPLE = Color.decode("#800080");
	public static final Color RED = Color.RED;
	public static final Color ROSY_BROWN = Color.decode("#BC8F8F");
	public static final Color ROYAL_BLUE = Color.decode("#4169E1");
	public static final Color SADDLE_BROWN = Color.decode("#8B4513");
	public static final Color SALMON = Color.decode("#FA8072");
	public static final Color SANDY_BROWN = Color.decode("#F4A460");
	public static final Color SEA_GREEN = Color.decode("#2E8B57");
	public static final Color SEASHELL = Color.decode("#FFF5EE");
	public static final Color SIENNA = Color.decode("#A0522D");
	public static final Color SILVER = Color.decode("#C0C0C0");
	public static final Color SKY_BLUE = Color.decode("#87CEEB");
	public static final Color SLATE_BLUE = Color.decode("#6A5ACD");
	public static final Color SLATE_GRAY = Color.decode("#708090");
	public static final Color SNOW = Color.decode("#FFFAFA");
	public static final Color SPRING_GREEN = Color.decode("#00FF7F");
	public static final Color STEEL_BLUE = Color.decode("#4682B4");
	public static final Color TAN = Color.decode("#D2B48C");
	public static final Color TEAL = Color.decode("#008080");
	public static final Color THISTLE = Color.decode("#D8BFD8");
	public static final Color TOMATO = Color.decode("#FF6347");
	/**
	 * This is the only constant with a non-opaque alpha. The four-argument constructor takes red,
	 * green, blue and alpha, each in the 0 to 255 range, so 255,255,255 gives white and alpha 0
	 * makes it fully invisible. Painting with it under the default source-over composite leaves
	 * the target unchanged, while an AlphaComposite.Src composite replaces target pixels with
	 * transparent white.
	 */
	public static final Color TRANSPARENT_WHITE = new Color(255,255,255,0);
	public static final Color TURQUOISE = Color.decode("#40E0D0");
	public static final Color VIOLET = Color.decode("#EE82EE");
	public static final Color WHEAT = Color.decode("#F5DEB3");
	public static final Color WHITE_SMOKE = Color.decode("#F5F5F5");
	/**
	 * WHITE is opaque, unlike TRANSPARENT_WHITE above; equals tells them apart because
	 * Color.equals compares the packed RGBA value, alpha included.
	 */
	public static final Color WHITE = Color.WHITE;
	public static final Color YELLOW_GREEN = Color.decode("#9ACD32");
	public static final Color YELLOW = Color.YELLOW;
}
