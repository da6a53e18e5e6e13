/*
 * Holds package-visible constants, most of them computed at class initialization by passing
 * literal text through shiftChars. shiftChars moves each digit and letter one step forward with
 * wraparound and leaves every other character alone. Four constants skip the transform: two
 * strings and two doubles are stored as written. One more is built from null and stays null.
 * Readers of the shifted fields see only the transformed text, never the literal.
 */
package app.view;

final class StringResources
{
    /**
     * Private constructor: only the static fields are used.
     */
    private StringResources()
    { }

    /**
     * Each shifted constant is computed when the class is initialized, so the first access to any
     * field pays for all of them. None of them is a compile-time constant.
     */
    static final String TEXT_01 = shiftChars("Hmuzkhc khbdmrd udqrhnm.");

    static final String TEXT_02 = shiftChars("Khbdmrd czsz hr hmuzkhc. Hs vzr oqnazakx lnchehdc.");

    static final String TEXT_03 = shiftChars("Z qdftkzq khbdmrd bzmmns ad trdc vhsg zm duzktzshnm khaqzqx.");

    static final String TEXT_04 = shiftChars("Zm duzktzshnm khbdmrd bzmmns ad trdc vhsg z mnm-duzktzshnm khaqzqx.");

    static final String TEXT_05 = shiftChars("tmkhlhsdc");

    static final String TEXT_06 = shiftChars("mn dwohqzshnm czsd");

    static final String TEXT_07 = shiftChars("Sghr khbdmrd hr mns uzkhc enq xEhkdr enq Izuz (Rvhmf)");

    static final String TEXT_08 = shiftChars("Khbdmrd hr uzkhc.");

    static final String TEXT_09 = shiftChars("Hmuzkhc khbdmrd enqlzs.");

    static final String TEXT_10 = shiftChars("Hmuzkhc zrrdlakx rhfmzstqd enq sghr khbdmrd");

    static final String TEXT_11 = shiftChars("Mn khbdmrd czsz entmc!");

    static final String TEXT_12 = shiftChars("Sghr khbdmrd cndr mns zkknv NtsNeAqnvrdq rdrrhnmr.");

    static final String TEXT_13 = shiftChars("Sghr khbdmrd cndr mns zkknv ehkdrxrsdl rdrrhnmr.");

    static final String TEXT_14 = shiftChars("Xntq khbdmrd hr mns uzkhc enq sgd cnlzhm {9}. Zkknvdc cnlzhm(r): {0}.");

    static final String TEXT_15 = shiftChars("Sghr khbdmrd cndr mns zkknv bnmmdbshnmr eqnl knbzkgnrs");

    static final String TEXT_16 = shiftChars("xEhkdr enq Izuz (Rvhmf) {9} Cdudknodq Khbdmrd");

    static final String TEXT_17 = shiftChars("Xntq xEhkdr enq Izuz (Rvhmf) khbdmrd gzr dwohqdc.");

    static final String TEXT_18 = shiftChars("Khbdmrd hr uzkhc. {9} {0} qdlzhmhmf.");

    static final String TEXT_19 = shiftChars("Khbdmrd hr mns uzkhc enq sghr udqrhnm ne xEhkdr enq Izuz (Rvhmf).");

    static final String TEXT_20 = shiftChars("Khbdmrd hr mns uzkhc enq sghr udqrhnm ne xEhkdr enq Izuz (Rvhmf). Rtarbqhoshnm dwohqdc");

    static final String TEXT_21 = shiftChars("nnaZkknvdc");

    static final String TEXT_22 = shiftChars("knbzkgnrs");

    static final String TEXT_23 = shiftChars("ehkdRxrsdlZkknvdc");

    static final String TEXT_24 = shiftChars("xEhkdr enq Izuz (Rvhmf)");

    static final String TEXT_25 = shiftChars("xEhkdr enq Izuz");

    static final String TEXT_26 = shiftChars("cnlzhmr");

    static final String TEXT_27 = shiftChars("cnlzhm");

    static final String TEXT_28 = shiftChars("khbdmrd");

    static final String TEXT_29 = shiftChars("chrsqhatshnm");

    static final String TEXT_30 = shiftChars("jdx");

    static final String TEXT_31 = shiftChars("oqnctbs");

    static final String TEXT_32 = shiftChars("vzsdqlzqj");

    static final String TEXT_33 = shiftChars("dwohqdr");

    static final String TEXT_34 = shiftChars("czxr");

    static final String TEXT_35 = shiftChars("czx");

    static final String TEXT_36 = shiftChars("udqrhnm");

    static final String TEXT_37 = shiftChars("czsd");

    static final String TEXT_38 = shiftChars("rtarbqhoshnm");

    static final String TEXT_39 = shiftChars("sxod");

    static final String TEXT_40 = shiftChars("ozbjzfd");

    static final String TEXT_41 = shiftChars("khbdmrdehkdudqrhnm");

    static final String TEXT_42 = shiftChars("otakhbJdxSnjdm");

    static final String TEXT_43 = shiftChars("rhmfkdcdudknodq");

    static final String TEXT_44 = shiftChars("oqnidbs");

    static final String TEXT_45 = shiftChars("oqnlnshnm");

    static final String TEXT_46 = shiftChars("duzk");

    static final String TEXT_47 = shiftChars("rhsd");

    /**
     * Same literal as TEXT_29, so both fields hold equal strings.
     */
    static final String TEXT_48 = shiftChars("chrsqhatshnm");

    static final String TEXT_49 = shiftChars("khbdmrd-dwohqzshnm-czsd");

    static final String TEXT_50 = shiftChars("khbdmrd-czxr-qdlzhmhmf");

    static final String TEXT_51 = shiftChars("gsso://ja.xvnqjr.bnl/khbdmrdEzhktqd.gslk");

    static final String TEXT_52 = shiftChars("bnl.xvnqjr.xehkdr.izuz.cdudknoldmskhbdmrd.wlk");

    static final String TEXT_53 = shiftChars("bnl.xvnqjr.xehkdr.izuz.khbdmrd.wlk");

    static final String TEXT_54 = shiftChars("sgqnv mdv Dqqnq(\"{9}\");");

    static final String TEXT_55 = shiftChars("xVnqjr_JmnvkdcfdAzrd");

    static final String TEXT_56 = shiftChars("Uhqstzk_Qnns");

    static final String TEXT_57 = shiftChars("KhmjAtssnm");

    static final String TEXT_58 = shiftChars("BzmbdkAtssnm");

    static final String TEXT_59 = shiftChars("Gdzcdq");

    static final String TEXT_60 = shiftChars("Lnqd Hmenqlzshnm...");

    static final String TEXT_61 = shiftChars("Bzmbdk");

    static final String TEXT_62 = shiftChars("Khbdmrd Oqnakdl");

    static final String TEXT_63 = shiftChars("Sgdqd hr z oqnakdl vhsg sgd khbdmrd enq xEhkdr VOE: {9} xEhkdr etmbshnmzkhsx mns zuzhkzakd.");

    static final String TEXT_64 = shiftChars("Sdws0");

    /**
     * Not passed through shiftChars: the literal is the stored value, and as a compile-time
     * constant it can be inlined into callers.
     */
    static final String TEXT_65 = "agdjAEIbnnaeabmfaudfm_~+*+~_%57)%4123(30*###";

    /**
     * A long run of decimal digits kept as text and not shifted.
     */
    static final String TEXT_66 = "103941711693688048219079276766407487056767221733927537678925251602111997481186675015837581463260605070402816563896590401012186441472814368116015746826949549699148584086308729728059035562290693380374540685362715907971592689848945789970123655288526575306871867571764637153394465484011101238679628507083543649309";

    /**
     * A plain double constant; TEXT_69 below is handled the same way.
     */
    static final double TEXT_67 = 1.0;

    /**
     * Digits shift and the dot is kept, so the stored text differs from the literal.
     */
    static final String TEXT_68 = shiftChars("2.5");

    static final double TEXT_69 = 3.6;

    /**
     * shiftChars returns null for null input, so this field is null.
     */
    static final String TEXT_70 = shiftChars(null);

    static final String TEXT_71 = shiftChars("bnlokdsd");

    /**
     * Only the digits change; the slashes are copied unchanged.
     */
    static final String TEXT_72 = shiftChars("01/93/1912");

    static final String TEXT_73 = shiftChars("xEhkdr Khbdmrd Dqqnq");

    static final String TEXT_74 = shiftChars("Sgdqd hr z oqnakdl vhsg sgd khbdmrd enq xEhkdr enq Izuz (Rvhmf):");

    static final String TEXT_75 = shiftChars("xEhkdr etmbshnmzkhsx mns zuzhkzakd.");

    /**
     * Shifts every digit and letter one place forward, wrapping '9' to '0', 'Z' to 'A' and 'z' to 'a'.
     */
    private static String shiftChars(String text)
    {
        // Null passes through as null instead of throwing.
        if (text == null) { return null; }

        // Capacity is the input length, because exactly one character is written for each input
        // character.
        final var target = new StringBuilder(text.length());
        // Characters outside 0-9, A-Z and a-z, such as spaces, punctuation and non-ASCII letters,
        // fall to the last branch and are copied unchanged.
        for (char ch : text.toCharArray())
        {
            // Each wrap case is tested before its range because the ranges stop one short of '9',
            // 'Z' and 'z'; for example, a9Z becomes b0A.
            if (ch == '9') { target.append('0'); }
            else if (ch >= '0' && ch < '9') { target.append((char) (ch + 1)); }
            else if (ch == 'Z') { target.append('A'); }
            else if (ch == 'z') { target.append('a'); }
            else if (ch >= 'A' && ch < 'Z') { target.append((char) (ch + 1)); }
            else if (ch >= 'a' && ch < 'z') { target.append((char) (ch + 1)); }
            else { target.append(ch); }
        }
        return target.toString();
    }
}
