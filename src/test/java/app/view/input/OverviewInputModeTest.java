/*
 * Checks that a newly built OverviewInputMode lists exactly thirteen available commands, so adding
 * or removing a command changes this count.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OverviewInputModeTest {

    @Test
    void theOverviewOffersEveryOneOfItsCommands() {
        final OverviewInputMode mode = new OverviewInputMode();
        assertEquals(13, mode.getAvailableCommands().size());
    }
}
