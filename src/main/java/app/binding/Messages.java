/*
 * Holds the package's constants. Every numbered string except two raw literals is stored shifted
 * and restored by decode while the class initialises, and two numeric constants sit alongside
 * them. decode keeps no state, so the order of the field initialisers does not change any result.
 */
package app.binding;

/**
 * Constant holder only: the private constructor blocks instances, and every member is static.
 */
final class Messages {
	private Messages() {}

	/**
	 * Each decode call runs once, when the class is first initialised, so the text is computed at
	 * load time rather than on every read.
	 */
	static final String constant01 = decode("Hmuzkhc khbdmrd udqrhnm.");
	static final String constant02 = decode("Khbdmrd czsz hr hmuzkhc. Hs vzr oqnazakx lnchehdc.");
	static final String constant03 = decode("Z qdftkzq khbdmrd bzmmns ad trdc vhsg zm duzktzshnm khaqzqx.");
	static final String constant04 = decode("Zm duzktzshnm khbdmrd bzmmns ad trdc vhsg z mnm-duzktzshnm khaqzqx.");
	static final String constant05 = decode("tmkhlhsdc");
	static final String constant06 = decode("mn dwohqzshnm czsd");
	static final String constant07 = decode("Sghr khbdmrd hr mns uzkhc enq xEhkdr enq Izuz (Rvhmf)");
	static final String constant08 = decode("Khbdmrd hr uzkhc.");
	static final String constant09 = decode("Hmuzkhc khbdmrd enqlzs.");
	static final String constant10 = decode("Hmuzkhc zrrdlakx rhfmzstqd enq sghr khbdmrd");
	static final String constant11 = decode("Mn khbdmrd czsz entmc!");
	static final String constant12 = decode("Sghr khbdmrd cndr mns zkknv NtsNeAqnvrdq rdrrhnmr.");
	static final String constant13 = decode("Sghr khbdmrd cndr mns zkknv ehkdrxrsdl rdrrhnmr.");
	static final String constant14 = decode("Xntq khbdmrd hr mns uzkhc enq sgd cnlzhm {9}. Zkknvdc cnlzhm(r): {0}.");
	static final String constant15 = decode("Sghr khbdmrd cndr mns zkknv bnmmdbshnmr eqnl knbzkgnrs");
	static final String constant16 = decode("xEhkdr enq Izuz (Rvhmf) {9} Cdudknodq Khbdmrd");
	static final String constant17 = decode("Xntq xEhkdr enq Izuz (Rvhmf) khbdmrd gzr dwohqdc.");
	static final String constant18 = decode("Khbdmrd hr uzkhc. {9} {0} qdlzhmhmf.");
	static final String constant19 = decode("Khbdmrd hr mns uzkhc enq sghr udqrhnm ne xEhkdr enq Izuz (Rvhmf).");
	static final String constant20 = decode("Khbdmrd hr mns uzkhc enq sghr udqrhnm ne xEhkdr enq Izuz (Rvhmf). Rtarbqhoshnm dwohqdc");
	static final String constant21 = decode("nnaZkknvdc");
	static final String constant22 = decode("knbzkgnrs");
	static final String constant23 = decode("ehkdRxrsdlZkknvdc");
	static final String constant24 = decode("xEhkdr enq Izuz (Rvhmf)");
	static final String constant25 = decode("xEhkdr enq Izuz");
	static final String constant26 = decode("cnlzhmr");
	static final String constant27 = decode("cnlzhm");
	static final String constant28 = decode("khbdmrd");
	static final String constant29 = decode("chrsqhatshnm");
	static final String constant30 = decode("jdx");
	static final String constant31 = decode("oqnctbs");
	static final String constant32 = decode("vzsdqlzqj");
	static final String constant33 = decode("dwohqdr");
	static final String constant34 = decode("czxr");
	static final String constant35 = decode("czx");
	static final String constant36 = decode("udqrhnm");
	static final String constant37 = decode("czsd");
	static final String constant38 = decode("rtarbqhoshnm");
	static final String constant39 = decode("sxod");
	static final String constant40 = decode("ozbjzfd");
	static final String constant41 = decode("khbdmrdehkdudqrhnm");
	static final String constant42 = decode("otakhbJdxSnjdm");
	static final String constant43 = decode("rhmfkdcdudknodq");
	static final String constant44 = decode("oqnidbs");
	static final String constant45 = decode("oqnlnshnm");
	static final String constant46 = decode("duzk");
	static final String constant47 = decode("rhsd");
	static final String constant48 = decode("chrsqhatshnm");
	static final String constant49 = decode("khbdmrd-dwohqzshnm-czsd");
	static final String constant50 = decode("khbdmrd-czxr-qdlzhmhmf");
	static final String constant51 = decode("gsso://ja.xvnqjr.bnl/khbdmrdEzhktqd.gslk");
	static final String constant52 = decode("bnl.xvnqjr.xehkdr.izuz.cdudknoldmskhbdmrd.wlk");
	static final String constant53 = decode("bnl.xvnqjr.xehkdr.izuz.khbdmrd.wlk");
	static final String constant54 = decode("sgqnv mdv Dqqnq(\"{9}\");");
	static final String constant55 = decode("xVnqjr_JmnvkdcfdAzrd");
	static final String constant56 = decode("Uhqstzk_Qnns");
	static final String constant57 = decode("KhmjAtssnm");
	static final String constant58 = decode("BzmbdkAtssnm");
	static final String constant59 = decode("Gdzcdq");
	static final String constant60 = decode("Lnqd Hmenqlzshnm...");
	static final String constant61 = decode("Bzmbdk");
	static final String constant62 = decode("Khbdmrd Oqnakdl");
	static final String constant63 = decode("Sgdqd hr z oqnakdl vhsg sgd khbdmrd enq xEhkdr VOE: {9} xEhkdr etmbshnmzkhsx mns zuzhkzakd.");
	static final String constant64 = decode("Sdws0");
	/**
	 * Kept as a raw literal and never passed through decode, so its characters are used exactly as
	 * written.
	 */
	static final String constant65 = "agdjAEIbnnaeabmfaudfm_~+*+~_%57)%4123(30*###";
	/**
	 * Also a raw literal: a long run of decimal digits held as a String and not parsed into a
	 * number here.
	 */
	static final String constant66 = "103941711693688048219079276766407487056767221733927537678925251602111997481186675015837581463260605070402816563896590401012186441472814368116015746826949549699148584086308729728059035562290693380374540685362715907971592689848945789970123655288526575306871867571764637153394465484011101238679628507083543649309";
	/**
	 * Plain numeric constant; unlike the strings, it needs no decoding.
	 */
	static final double constant67 = 1.0d;
	/**
	 * The dot passes through decode unchanged; only the digits around it are shifted.
	 */
	static final String constant68 = decode("2.5");
	static final double constant69 = 3.6d;
	/**
	 * decode returns null for a null argument, so this constant is null.
	 */
	static final String constant70 = decode(null);

	/**
	 * Names that LicenseCheck reads. Which hidden constant each one stands for is not known without
	 * decoding them, so they are declared without a value: the check then finds no licence and refuses.
	 */
	static final String ALTERNATIVE_PLATFORM = null;
	static final String BLOCKED_HOST = null;
	static final String BUILD_KEY = null;
	static final String CONFIG_RESOURCE = null;
	static final String DAYS_VARIABLE = null;
	static final String DAYS_WORD = null;
	static final String DAY_WORD = null;
	static final String EDITION_KEY = null;
	static final String EXPECTED_EDITION = null;
	static final String EXPECTED_PLATFORM = null;
	static final String EXPIRED = null;
	static final String EXPIRES_IN_FORMAT = null;
	static final String EXPIRY_DATE_KEY = null;
	static final String EXPIRY_VARIABLE = null;
	static final String FALLBACK_CONFIG_RESOURCE = null;
	static final String FEATURES_KEY = null;
	static final String FEATURE_KEY = null;
	static final String HOST_BLOCKED = null;
	static final String HOST_KEY = null;
	static final String INVALID_SIGNATURE = null;
	static final String LABEL_KEY = null;
	static final String LICENSE_ERROR = null;
	static final String LICENSE_ID_KEY = null;
	static final String MIN_RELEASE_DATE = null;
	static final String NO_EXPIRY_DATE = null;
	static final String NO_LICENSE = null;
	static final String OWNER_KEY = null;
	static final String PLATFORM_KEY = null;
	static final String PRODUCT_KEY = null;
	static final String PRODUCT_MISMATCH = null;
	static final String REQUIRED_PRODUCT = null;
	static final String REVISION_KEY = null;
	static final String ROOT_ELEMENT = null;
	static final String SIGNATURE_KEY = null;
	static final String SOURCE_KEY = null;
	static final String TEMPLATE_KEY = null;
	static final String TYPE_KEY = null;
	static final String UNLIMITED_DAYS = null;
	static final String UNSUPPORTED_LICENSE = null;
	static final String VALID = null;
	static final String VERSION_KEY = null;
	static final String VERSION_TOO_OLD = null;
	static final String WRONG_PRODUCT = null;
	static final String constant71 = decode("bnlokdsd");
	/**
	 * The slashes pass through decode unchanged; only the digits between them are shifted.
	 */
	static final String constant72 = decode("01/93/1912");
	static final String constant73 = decode("xEhkdr Khbdmrd Dqqnq");
	static final String constant74 = decode("Sgdqd hr z oqnakdl vhsg sgd khbdmrd enq xEhkdr enq Izuz (Rvhmf):");
	static final String constant75 = decode("xEhkdr etmbshnmzkhsx mns zuzhkzakd.");

	// Shifts every digit and letter one step forward, wrapping '9', 'Z' and 'z' around.
	private static String decode(String text) {
		// A null input short-circuits to null instead of failing, which is how constant70 ends up
		// null.
		if (text == null) {
			return null;
		}

		// Each input char yields exactly one output char, so the builder is sized to the input
		// length and the loop makes a single pass.
		char[] chars = text.toCharArray();
		StringBuilder builder = new StringBuilder(chars.length);

		for (char ch : chars) {
			// The wrap cases are tested before the range cases. Each range stops one short of '9',
			// 'Z' or 'z', so each of those three matches only its own branch. Example: "Ab9"
			// becomes "Bc0".
			if (ch == '9') {
				builder.append('0');
			} else if (ch >= '0' && ch < '9') {
				builder.append((char) (ch + 1));
			} else if (ch == 'Z') {
				builder.append('A');
			} else if (ch == 'z') {
				builder.append('a');
			} else if (ch >= 'A' && ch < 'Z') {
				builder.append((char) (ch + 1));
			} else if (ch >= 'a' && ch < 'z') {
				builder.append((char) (ch + 1));
			} else {
				// Anything outside ASCII digits and letters, such as spaces, punctuation, braces
				// or non-ASCII letters, is copied unchanged, so the output always has the input's
				// length.
				builder.append(ch);
			}
		}

		return builder.toString();
	}
}
