package A.A.A.properties;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ModeCodesTest {

  @Test
  void codesMapBackToEveryConstantAndUnknownCodesFail() {
    for (Mode2 mode : Mode2.values()) {
      assertSame(mode, Mode2.fromCode(mode.getCode()));
    }
    for (AccessMode mode : AccessMode.values()) {
      assertSame(mode, AccessMode.fromValue(mode.getValue()));
    }
    assertThrows(IllegalArgumentException.class, () -> Mode2.fromCode(3));
    assertThrows(IllegalArgumentException.class, () -> AccessMode.fromValue(-1));
  }
}
