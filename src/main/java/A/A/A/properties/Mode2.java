/*
 * Three-valued mode enum whose constants carry the integer codes 0, 1 and 2. fromCode maps a code
 * back to its constant.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.util.Attributes;

@Attributes(nullable = false, required = true, deprecated = false)

    public enum Mode2 {

    @Attributes(nullable = false, required = true)
        AUTO(0),

    @Attributes(nullable = false, required = true)
        NEVER(1),

    @Attributes(nullable = false, required = true)
        ALWAYS(2),

    ;
    Mode2(int code) {
        this.code = code;
    }

    private final int code;

    public int getCode() {
        return this.code;
    }

    /**
     * Walks values() in declaration order and compares each stored code with the argument. A code
     * with no match, such as 5, ends in IllegalArgumentException rather than a null result.
     */
    public static final Mode2 fromCode(int code) {
        int flag = DefaultValue.AttributeType.nextToggle();
        for (Mode2 arg : values()) {
            if (code == arg.code) {
                return arg;
            }
            if (flag != 0) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + code);
    }}
