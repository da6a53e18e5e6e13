package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/**
 * The licence check refuses without a key, and it does so without throwing.
 */
class LicenseCheckTest {

    @Test
    void withoutAKeyTheCheckRefuses() {
        LicenseCheck.LicenseResult result = LicenseCheck.getResult();

        assertNotNull(result);
        assertEquals(LicenseCheck.Status.INVALID, result.getStatus());
    }
}
