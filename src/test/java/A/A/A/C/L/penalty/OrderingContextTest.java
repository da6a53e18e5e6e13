/*
 * Checks how OrderingContext.orderLanes places the segments of a channel. Overlapping segments get
 * positions at least 10 apart inside their ranges, and a lone segment sits in the middle of its
 * range. The channel is sorted by range. Grouped segments share one position, while each of them
 * is still counted and listed.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.layout.Alignment;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class OrderingContextTest {

  /**
   * Builds a rightward lane over the range [min, max] with the given length; its other two
   * intervals are fixed at [0, 0] and [50, 50].
   */
  private static LaneBundle segment(double min, double max, double length) {
    LaneBundle lane = new LaneBundle(null, 0, Alignment.RIGHT, new Interval(min, max),
        new Interval(0, 0), new Interval(50, 50), null);
    lane.setLength(length);
    return lane;
  }

  @Test
  void overlappingSegmentsOfAChannelGetPlacesApartInsideTheirRanges() {
    LaneBundle a = segment(0, 30, 10);
    LaneBundle b = segment(0, 30, 10);
    LaneBundle alone = segment(100, 120, 10);
    Container2 channel = new Container2(Arrays.asList(alone, b, a));
    new OrderingContext(null, null).orderLanes(channel);
    double pa = channel.getPosition(a);
    double pb = channel.getPosition(b);
    assertTrue(pa >= 0 && pa <= 30 && pb >= 0 && pb <= 30);
    // a and b share the range [0, 30], so both must land inside it at least 10 apart.
    assertTrue(Math.abs(pa - pb) >= 10, pa + " " + pb);
    // a lone segment is centred in its range
    assertEquals(110, channel.getPosition(alone));
    // the channel is ordered by range
    assertEquals(alone, channel.getLane(2));
  }

  @Test
  void groupedSegmentsShareTheirRepresentativesPlaceAndComeBackOnceEach() {
    LaneBundle a = segment(0, 30, 10);
    LaneBundle b = segment(0, 30, 10);
    LaneBundle c = segment(0, 30, 10);
    EdgeGroup group = new EdgeGroup(new Interval(0, 30), new java.util.ArrayList<Object>(Arrays.asList(a, b)));
    // buildGroup is called on the group before a and b are linked to it.
    group.buildGroup();
    a.setGroup(group);
    b.setGroup(group);
    Container2 channel = new Container2(Arrays.asList(a, b, c));
    new OrderingContext(null, null).orderLanes(channel);
    assertEquals(channel.getPosition(a), channel.getPosition(b));
    assertTrue(Math.abs(channel.getPosition(a) - channel.getPosition(c)) >= 10);
    // The channel still counts three lanes and lists a, b and c, even though a and b share one
    // place.
    assertEquals(3, channel.laneCount());
    assertTrue(channel.getPathList().containsAll(Arrays.asList(a, b, c)));
  }
}
