/*
 * A flag-style set of member-scan options built on Combiner. DEFAULT has code 0 and the other
 * named constants sit at the powers of two from 2 to 64. forCode maps a code to its named
 * constant, and fromName finds a constant by its name ignoring case.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.util.Combiner;

final class ScanOptions extends Combiner<ScanOptions> {

    @Override
    protected final ScanOptions[] getValues() {
        return VALUES;
    }

    private ScanOptions(int code, String name) {
        super(code, name);
    }

    @Override
    protected final ScanOptions byValue(int index) {
        return forCode(index);
    }

    /**
     * A code with no named constant, such as 6, gets a new instance with a null name on every call
     * instead of a shared constant.
     */
    public static final ScanOptions forCode(int code) {
        switch (code) {
            case 0:
                return DEFAULT;
            case 2:
                return DECLARED_ONLY;
            case 4:
                return INSTANCE;
            case 8:
                return STATIC;
            case 16:
                return PUBLIC;
            case 32:
                return NON_PUBLIC;
            case 64:
                return FLATTEN_HIERARCHY;
            default:
                return new ScanOptions(code, null);
        }
    }

    /**
     * Compares each constant's toString with the given name, ignoring case. An unknown name
     * returns null instead of throwing.
     */
    public static final ScanOptions fromName(String name) {
        int flag = DefaultValue.AttributeType.nextFlag();
        ScanOptions[] options = VALUES;
        int count = options.length;
        int index = 0;
        while (true) {
            if (index >= count) {
                break;
            }
            ScanOptions option = options[index];
            if (option.toString().compareToIgnoreCase(name) == 0) {
                return option;
            }
            index++;
            if (flag != 0) {
                return null;
            }
        }
        return null;
    }

    public static final ScanOptions DEFAULT = new ScanOptions(0, "DEFAULT");
    public static final ScanOptions DECLARED_ONLY = new ScanOptions(2, "DECLARED_ONLY");
    public static final ScanOptions INSTANCE = new ScanOptions(4, "INSTANCE");
    public static final ScanOptions STATIC = new ScanOptions(8, "STATIC");
    public static final ScanOptions PUBLIC = new ScanOptions(16, "PUBLIC");
    public static final ScanOptions NON_PUBLIC = new ScanOptions(32, "NON_PUBLIC");
    public static final ScanOptions FLATTEN_HIERARCHY = new ScanOptions(64, "FLATTEN_HIERARCHY");
    /**
     * VALUES is declared after the constants, so static initialisation fills it with instances
     * that are already built. Moving it above them would leave null entries.
     */
    private static final ScanOptions[] VALUES = {DEFAULT, DECLARED_ONLY, INSTANCE, STATIC, PUBLIC, NON_PUBLIC, FLATTEN_HIERARCHY};
}
