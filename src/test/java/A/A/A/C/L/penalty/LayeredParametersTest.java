/*
 * Checks that LayeredParameters reads each weight from its base CostWeights until that weight is
 * set on the layered object itself, and that copy() keeps the same split between set and inherited
 * weights.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LayeredParametersTest {

  @Test
  void readsTheDelegateUntilAValueIsSetHere() {
    CostWeights base = new CostWeights();
    LayeredParameters layered = new LayeredParameters(base);
    base.setHeadingWeight(8.0);
    base.setLengthWeight(5.0);
    assertEquals(8.0, layered.getHeadingWeight());
    assertEquals(5.0, layered.getLengthWeight());

    // Once 1.5 is set here, it wins over later changes to the base, while the length weight still
    // follows the base.
    layered.setHeadingWeight(1.5);
    base.setHeadingWeight(9.0);
    assertEquals(1.5, layered.getHeadingWeight());
    assertEquals(5.0, layered.getLengthWeight());
  }

  @Test
  void aCopyKeepsTheValueSetHereAndFollowsTheDelegateForTheRest() {
    CostWeights base = new CostWeights();
    LayeredParameters layered = new LayeredParameters(base);
    layered.setHeadingWeight(1.5);

    // After the copy is taken, base changes still show through for the length weight, but not for
    // the heading weight set before.
    CostWeights copy = layered.copy();
    base.setHeadingWeight(9.0);
    base.setLengthWeight(5.0);

    assertEquals(1.5, copy.getHeadingWeight());
    assertEquals(5.0, copy.getLengthWeight());
  }
}
