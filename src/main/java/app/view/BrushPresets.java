/*
 * Builds 141 frozen Colour presets from the paints in Defaults and hands each one out through its
 * own numbered static getter. createPreset fills every field once, top to bottom, while the class
 * initializes, and the first getter call triggers that initialization. The getters only return
 * stored references and never build anything. Each getter always returns the same instance. The
 * number in a getter's name is the only way to reach a preset, since this class offers no lookup
 * by name or index.
 */
package app.view;

import app.util.Attributes;


import java.awt.Paint;

import javax.annotation.Nonnull;

/**
 * The class is final and package-private, and its only constructor is private, so presets are
 * reached only through the static getters and only from code in app.view. The getters carry the
 * same required and nullable values from Attributes, but they set no strict value.
 */
@Attributes(nullable = false, required = true, strict = false) final class BrushPresets
{
  /**
   * Private, so nothing outside the class can create an instance, and all state is static. The
   * explicit super() call does nothing beyond what the implicit one would do.
   */
  private BrushPresets() {super();}
  /**
   * Wraps any java.awt.Paint in a new Colour, not only a plain colour, so each Defaults constant
   * only needs to be assignable to Paint. It always allocates with new, so it never returns null
   * and never hands back an object shared with another preset.
   */
  private static Colour createPreset(final Paint p)
  {
    // freeze is called before the reference leaves this method, so no field, and therefore no
    // getter, ever holds a Colour on which freeze has not run. An exception from the constructor
    // or from freeze is not caught here; it escapes into the static initializer of the field being
    // assigned.
    final Colour out = new Colour(p); out.freeze(); return out;
  }

  /**
   * Does no work beyond reading its field. The field is declared after the method, which Java
   * accepts because the read sits in a method body rather than an initializer. Any outside caller
   * first waits for class initialization, which assigns all 141 fields.
   */
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset01() {
    return preset01;
  }
  /**
   * Static initializers run in source order, so this preset is built first and preset141 last.
   * Reading Defaults.ALICE_BLUE here starts the initialization of Defaults if it has not already
   * run. Suppose code on the initializing thread calls back into a BrushPresets getter during this
   * phase, whether from Defaults, the Colour constructor or freeze. That call is not blocked, and
   * it gets null for any field not yet assigned.
   */
  private static final Colour preset01 = createPreset(Defaults.ALICE_BLUE);
  /**
   * javax.annotation.Nonnull is not checked at run time. It states the contract for static
   * analysis, and the non-null result actually comes from the field initializers below.
   */
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset02() {
    return preset02;
  }
  /**
   * If any createPreset call in this list throws, initialization of the whole class fails. The
   * first caller gets ExceptionInInitializerError, and every later use of BrushPresets gets
   * NoClassDefFoundError, so one failing Defaults entry disables all 141 getters, not just its
   * own.
   */
  private static final Colour preset02 = createPreset(Defaults.ANTIQUE_WHITE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset03() {
    return preset03;
  }
  private static final Colour preset03 = createPreset(Defaults.AQUA);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset04() {
    return preset04;
  }
  private static final Colour preset04 = createPreset(Defaults.AQUAMARINE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset05() {
    return preset05;
  }
  private static final Colour preset05 = createPreset(Defaults.AZURE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset06() {
    return preset06;
  }
  private static final Colour preset06 = createPreset(Defaults.BEIGE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset07() {
    return preset07;
  }
  private static final Colour preset07 = createPreset(Defaults.BISQUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset08() {
    return preset08;
  }
  /**
   * After initialization the non-null promise holds for every getter, because each field is
   * assigned the result of createPreset, which comes straight from new.
   */
  private static final Colour preset08 = createPreset(Defaults.BLACK);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset09() {
    return preset09;
  }
  private static final Colour preset09 = createPreset(Defaults.BLANCHED_ALMOND);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset10() {
    return preset10;
  }
  /**
   * The numbers mostly follow the Defaults names alphabetically, but when one name is another name
   * plus a suffix, the longer name comes first. For example, BLUE_VIOLET is preset10 and BLUE is
   * preset11. A number therefore cannot be found by sorting the names; look it up in this list.
   */
  private static final Colour preset10 = createPreset(Defaults.BLUE_VIOLET);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset11() {
    return preset11;
  }
  /**
   * The same longer-name-first order recurs for GREEN_YELLOW and GREEN (52, 53), LAVENDER_BLUSH
   * and LAVENDER (60, 61), LIME_GREEN and LIME (77, 78), OLIVE_DRAB and OLIVE (98, 99), ORANGE_RED
   * and ORANGE (100, 101), WHITE_SMOKE and WHITE (138, 139), and YELLOW_GREEN and YELLOW (140,
   * 141).
   */
  private static final Colour preset11 = createPreset(Defaults.BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset12() {
    return preset12;
  }
  private static final Colour preset12 = createPreset(Defaults.BROWN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset13() {
    return preset13;
  }
  private static final Colour preset13 = createPreset(Defaults.BURLYWOOD);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset14() {
    return preset14;
  }
  private static final Colour preset14 = createPreset(Defaults.CADET_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset15() {
    return preset15;
  }
  private static final Colour preset15 = createPreset(Defaults.CHARTREUSE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset16() {
    return preset16;
  }
  /**
   * The JVM runs class initialization under a lock. A thread other than the initializing one that
   * calls any getter therefore waits until every field here has been assigned. From then on, every
   * thread sees the same frozen instances.
   */
  private static final Colour preset16 = createPreset(Defaults.CHOCOLATE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset17() {
    return preset17;
  }
  private static final Colour preset17 = createPreset(Defaults.CORAL);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset18() {
    return preset18;
  }
  private static final Colour preset18 = createPreset(Defaults.CORNFLOWER_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset19() {
    return preset19;
  }
  private static final Colour preset19 = createPreset(Defaults.CORNSILK);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset20() {
    return preset20;
  }
  private static final Colour preset20 = createPreset(Defaults.CRIMSON);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset21() {
    return preset21;
  }
  /**
   * Each preset is its own object, even if two Defaults paints compare equal. getPreset21 and
   * getPreset03 come from separate new calls, so == between their results is false whatever their
   * paints hold.
   */
  private static final Colour preset21 = createPreset(Defaults.CYAN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset22() {
    return preset22;
  }
  private static final Colour preset22 = createPreset(Defaults.DARK_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset23() {
    return preset23;
  }
  private static final Colour preset23 = createPreset(Defaults.DARK_CYAN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset24() {
    return preset24;
  }
  private static final Colour preset24 = createPreset(Defaults.DARK_GOLDENROD);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset25() {
    return preset25;
  }
  private static final Colour preset25 = createPreset(Defaults.DARK_GRAY);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset26() {
    return preset26;
  }
  private static final Colour preset26 = createPreset(Defaults.DARK_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset27() {
    return preset27;
  }
  private static final Colour preset27 = createPreset(Defaults.DARK_KHAKI);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset28() {
    return preset28;
  }
  private static final Colour preset28 = createPreset(Defaults.DARK_MAGENTA);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset29() {
    return preset29;
  }
  private static final Colour preset29 = createPreset(Defaults.DARK_OLIVE_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset30() {
    return preset30;
  }
  private static final Colour preset30 = createPreset(Defaults.DARK_ORANGE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset31() {
    return preset31;
  }
  private static final Colour preset31 = createPreset(Defaults.DARK_ORCHID);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset32() {
    return preset32;
  }
  private static final Colour preset32 = createPreset(Defaults.DARK_RED);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset33() {
    return preset33;
  }
  private static final Colour preset33 = createPreset(Defaults.DARK_SALMON);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset34() {
    return preset34;
  }
  private static final Colour preset34 = createPreset(Defaults.DARK_SEA_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset35() {
    return preset35;
  }
  private static final Colour preset35 = createPreset(Defaults.DARK_SLATE_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset36() {
    return preset36;
  }
  private static final Colour preset36 = createPreset(Defaults.DARK_SLATE_GRAY);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset37() {
    return preset37;
  }
  private static final Colour preset37 = createPreset(Defaults.DARK_TURQUOISE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset38() {
    return preset38;
  }
  private static final Colour preset38 = createPreset(Defaults.DARK_VIOLET);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset39() {
    return preset39;
  }
  private static final Colour preset39 = createPreset(Defaults.DEEP_PINK);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset40() {
    return preset40;
  }
  /**
   * The Defaults value is read only once, when this field is assigned. If Defaults.DEEP_SKY_BLUE
   * later referred to a different Paint, this preset would keep the Colour built from the earlier
   * one.
   */
  private static final Colour preset40 = createPreset(Defaults.DEEP_SKY_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset41() {
    return preset41;
  }
  private static final Colour preset41 = createPreset(Defaults.DIM_GRAY);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset42() {
    return preset42;
  }
  private static final Colour preset42 = createPreset(Defaults.DODGER_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset43() {
    return preset43;
  }
  private static final Colour preset43 = createPreset(Defaults.FIREBRICK);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset44() {
    return preset44;
  }
  private static final Colour preset44 = createPreset(Defaults.FLORAL_WHITE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset45() {
    return preset45;
  }
  private static final Colour preset45 = createPreset(Defaults.FOREST_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset46() {
    return preset46;
  }
  private static final Colour preset46 = createPreset(Defaults.FUCHSIA);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset47() {
    return preset47;
  }
  private static final Colour preset47 = createPreset(Defaults.GAINSBORO);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset48() {
    return preset48;
  }
  private static final Colour preset48 = createPreset(Defaults.GHOST_WHITE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset49() {
    return preset49;
  }
  private static final Colour preset49 = createPreset(Defaults.GOLD);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset50() {
    return preset50;
  }
  private static final Colour preset50 = createPreset(Defaults.GOLDENROD);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset51() {
    return preset51;
  }
  private static final Colour preset51 = createPreset(Defaults.GRAY);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset52() {
    return preset52;
  }
  private static final Colour preset52 = createPreset(Defaults.GREEN_YELLOW);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset53() {
    return preset53;
  }
  /**
   * This is number 53, one after GREEN_YELLOW, so getPreset52 returns the GREEN_YELLOW preset, not
   * this one. A caller picking presets by number must use the exact getter listed here.
   */
  private static final Colour preset53 = createPreset(Defaults.GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset54() {
    return preset54;
  }
  private static final Colour preset54 = createPreset(Defaults.HONEYDEW);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset55() {
    return preset55;
  }
  private static final Colour preset55 = createPreset(Defaults.HOT_PINK);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset56() {
    return preset56;
  }
  private static final Colour preset56 = createPreset(Defaults.INDIAN_RED);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset57() {
    return preset57;
  }
  private static final Colour preset57 = createPreset(Defaults.INDIGO);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset58() {
    return preset58;
  }
  private static final Colour preset58 = createPreset(Defaults.IVORY);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset59() {
    return preset59;
  }
  private static final Colour preset59 = createPreset(Defaults.KHAKI);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset60() {
    return preset60;
  }
  private static final Colour preset60 = createPreset(Defaults.LAVENDER_BLUSH);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset61() {
    return preset61;
  }
  private static final Colour preset61 = createPreset(Defaults.LAVENDER);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset62() {
    return preset62;
  }
  private static final Colour preset62 = createPreset(Defaults.LAWN_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset63() {
    return preset63;
  }
  private static final Colour preset63 = createPreset(Defaults.LEMON_CHIFFON);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset64() {
    return preset64;
  }
  private static final Colour preset64 = createPreset(Defaults.LIGHT_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset65() {
    return preset65;
  }
  /**
   * The getters return the stored reference itself, not a copy, so == is true for the results of
   * two calls to the same getter.
   */
  private static final Colour preset65 = createPreset(Defaults.LIGHT_CORAL);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset66() {
    return preset66;
  }
  private static final Colour preset66 = createPreset(Defaults.LIGHT_CYAN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset67() {
    return preset67;
  }
  private static final Colour preset67 = createPreset(Defaults.LIGHT_GOLDENROD_YELLOW);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset68() {
    return preset68;
  }
  private static final Colour preset68 = createPreset(Defaults.LIGHT_GRAY);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset69() {
    return preset69;
  }
  private static final Colour preset69 = createPreset(Defaults.LIGHT_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset70() {
    return preset70;
  }
  private static final Colour preset70 = createPreset(Defaults.LIGHT_PINK);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset71() {
    return preset71;
  }
  private static final Colour preset71 = createPreset(Defaults.LIGHT_SALMON);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset72() {
    return preset72;
  }
  private static final Colour preset72 = createPreset(Defaults.LIGHT_SEA_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset73() {
    return preset73;
  }
  private static final Colour preset73 = createPreset(Defaults.LIGHT_SKY_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset74() {
    return preset74;
  }
  private static final Colour preset74 = createPreset(Defaults.LIGHT_SLATE_GRAY);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset75() {
    return preset75;
  }
  /**
   * Callers receive the Colour wrapper, never the Defaults Paint directly. Any access to the
   * underlying paint goes through whatever Colour exposes.
   */
  private static final Colour preset75 = createPreset(Defaults.LIGHT_STEEL_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset76() {
    return preset76;
  }
  private static final Colour preset76 = createPreset(Defaults.LIGHT_YELLOW);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset77() {
    return preset77;
  }
  private static final Colour preset77 = createPreset(Defaults.LIME_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset78() {
    return preset78;
  }
  private static final Colour preset78 = createPreset(Defaults.LIME);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset79() {
    return preset79;
  }
  private static final Colour preset79 = createPreset(Defaults.LINEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset80() {
    return preset80;
  }
  private static final Colour preset80 = createPreset(Defaults.MAGENTA);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset81() {
    return preset81;
  }
  private static final Colour preset81 = createPreset(Defaults.MAROON);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset82() {
    return preset82;
  }
  private static final Colour preset82 = createPreset(Defaults.MEDIUM_AQUAMARINE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset83() {
    return preset83;
  }
  private static final Colour preset83 = createPreset(Defaults.MEDIUM_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset84() {
    return preset84;
  }
  private static final Colour preset84 = createPreset(Defaults.MEDIUM_ORCHID);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset85() {
    return preset85;
  }
  private static final Colour preset85 = createPreset(Defaults.MEDIUM_PURPLE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset86() {
    return preset86;
  }
  private static final Colour preset86 = createPreset(Defaults.MEDIUM_SEA_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset87() {
    return preset87;
  }
  private static final Colour preset87 = createPreset(Defaults.MEDIUM_SLATE_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset88() {
    return preset88;
  }
  private static final Colour preset88 = createPreset(Defaults.MEDIUM_SPRING_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset89() {
    return preset89;
  }
  private static final Colour preset89 = createPreset(Defaults.MEDIUM_TURQUOISE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset90() {
    return preset90;
  }
  /**
   * An example of the source-order rule: preset90 is assigned only after preset01 to preset89.
   * Code on the initializing thread that runs while this createPreset call is still in progress
   * gets null from getPreset91, while getPreset89 already returns its Colour.
   */
  private static final Colour preset90 = createPreset(Defaults.MEDIUM_VIOLET_RED);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset91() {
    return preset91;
  }
  private static final Colour preset91 = createPreset(Defaults.MIDNIGHT_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset92() {
    return preset92;
  }
  private static final Colour preset92 = createPreset(Defaults.MINT_CREAM);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset93() {
    return preset93;
  }
  private static final Colour preset93 = createPreset(Defaults.MISTY_ROSE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset94() {
    return preset94;
  }
  private static final Colour preset94 = createPreset(Defaults.MOCCASIN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset95() {
    return preset95;
  }
  private static final Colour preset95 = createPreset(Defaults.NAVAJO_WHITE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset96() {
    return preset96;
  }
  private static final Colour preset96 = createPreset(Defaults.NAVY);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset97() {
    return preset97;
  }
  private static final Colour preset97 = createPreset(Defaults.OLD_LACE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset98() {
    return preset98;
  }
  private static final Colour preset98 = createPreset(Defaults.OLIVE_DRAB);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset99() {
    return preset99;
  }
  private static final Colour preset99 = createPreset(Defaults.OLIVE);
  /**
   * From here on the getter numbers have three digits, while 1 to 9 are written as 01 to 09. So
   * getPreset01 and getPreset100 exist, but getPreset1 and getPreset099 do not; a method name
   * built from a number must be padded to two digits only below 100.
   */
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset100() {
    return preset100;
  }
  private static final Colour preset100 = createPreset(Defaults.ORANGE_RED);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset101() {
    return preset101;
  }
  private static final Colour preset101 = createPreset(Defaults.ORANGE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset102() {
    return preset102;
  }
  private static final Colour preset102 = createPreset(Defaults.ORCHID);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset103() {
    return preset103;
  }
  private static final Colour preset103 = createPreset(Defaults.PALE_GOLDENROD);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset104() {
    return preset104;
  }
  private static final Colour preset104 = createPreset(Defaults.PALE_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset105() {
    return preset105;
  }
  private static final Colour preset105 = createPreset(Defaults.PALE_TURQUOISE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset106() {
    return preset106;
  }
  private static final Colour preset106 = createPreset(Defaults.PALE_VIOLET_RED);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset107() {
    return preset107;
  }
  private static final Colour preset107 = createPreset(Defaults.PAPAYA_WHIP);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset108() {
    return preset108;
  }
  private static final Colour preset108 = createPreset(Defaults.PEACH_PUFF);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset109() {
    return preset109;
  }
  private static final Colour preset109 = createPreset(Defaults.PERU);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset110() {
    return preset110;
  }
  /**
   * Defaults is referenced only inside these field initializers, never from a getter. After class
   * initialization, the getters no longer depend on Defaults at all.
   */
  private static final Colour preset110 = createPreset(Defaults.PINK);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset111() {
    return preset111;
  }
  private static final Colour preset111 = createPreset(Defaults.PLUM);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset112() {
    return preset112;
  }
  private static final Colour preset112 = createPreset(Defaults.POWDER_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset113() {
    return preset113;
  }
  private static final Colour preset113 = createPreset(Defaults.PURPLE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset114() {
    return preset114;
  }
  private static final Colour preset114 = createPreset(Defaults.RED);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset115() {
    return preset115;
  }
  private static final Colour preset115 = createPreset(Defaults.ROSY_BROWN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset116() {
    return preset116;
  }
  private static final Colour preset116 = createPreset(Defaults.ROYAL_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset117() {
    return preset117;
  }
  private static final Colour preset117 = createPreset(Defaults.SADDLE_BROWN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset118() {
    return preset118;
  }
  private static final Colour preset118 = createPreset(Defaults.SALMON);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset119() {
    return preset119;
  }
  private static final Colour preset119 = createPreset(Defaults.SANDY_BROWN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset120() {
    return preset120;
  }
  /**
   * SEA_GREEN is 120 and SEASHELL is 121, although a plain character-code sort would put SEASHELL
   * first because S sorts before the underscore. This is another case where the numbers do not
   * match a mechanical sort.
   */
  private static final Colour preset120 = createPreset(Defaults.SEA_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset121() {
    return preset121;
  }
  private static final Colour preset121 = createPreset(Defaults.SEASHELL);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset122() {
    return preset122;
  }
  private static final Colour preset122 = createPreset(Defaults.SIENNA);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset123() {
    return preset123;
  }
  private static final Colour preset123 = createPreset(Defaults.SILVER);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset124() {
    return preset124;
  }
  private static final Colour preset124 = createPreset(Defaults.SKY_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset125() {
    return preset125;
  }
  private static final Colour preset125 = createPreset(Defaults.SLATE_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset126() {
    return preset126;
  }
  private static final Colour preset126 = createPreset(Defaults.SLATE_GRAY);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset127() {
    return preset127;
  }
  private static final Colour preset127 = createPreset(Defaults.SNOW);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset128() {
    return preset128;
  }
  private static final Colour preset128 = createPreset(Defaults.SPRING_GREEN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset129() {
    return preset129;
  }
  private static final Colour preset129 = createPreset(Defaults.STEEL_BLUE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset130() {
    return preset130;
  }
  private static final Colour preset130 = createPreset(Defaults.TAN);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset131() {
    return preset131;
  }
  private static final Colour preset131 = createPreset(Defaults.TEAL);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset132() {
    return preset132;
  }
  private static final Colour preset132 = createPreset(Defaults.THISTLE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset133() {
    return preset133;
  }
  private static final Colour preset133 = createPreset(Defaults.TOMATO);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset134() {
    return preset134;
  }
  /**
   * Numbered 134, among the T names after TOMATO, rather than next to WHITE at 139.
   */
  private static final Colour preset134 = createPreset(Defaults.TRANSPARENT_WHITE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset135() {
    return preset135;
  }
  private static final Colour preset135 = createPreset(Defaults.TURQUOISE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset136() {
    return preset136;
  }
  private static final Colour preset136 = createPreset(Defaults.VIOLET);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset137() {
    return preset137;
  }
  private static final Colour preset137 = createPreset(Defaults.WHEAT);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset138() {
    return preset138;
  }
  private static final Colour preset138 = createPreset(Defaults.WHITE_SMOKE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset139() {
    return preset139;
  }
  private static final Colour preset139 = createPreset(Defaults.WHITE);
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset140() {
    return preset140;
  }
  private static final Colour preset140 = createPreset(Defaults.YELLOW_GREEN);
  /**
   * This is the highest number: there is no getPreset142 and no method that takes an index.
   * Reaching every preset means calling each of the 141 getters by name.
   */
  @Nonnull @Attributes(required = true, nullable = false) static final Colour getPreset141() {
    return preset141;
  }
  /**
   * Inserting a new Defaults paint at its sorted place would shift every later number. Every later
   * getter, and every caller of those getters, would then need renaming. Appending the paint after
   * this one, under the next number, leaves the existing getters unchanged.
   */
  private static final Colour preset141 = createPreset(Defaults.YELLOW);
}
