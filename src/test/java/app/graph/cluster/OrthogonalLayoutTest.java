package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.layout.GroupingDataKeys;
import app.layout.LayeredGraphImpl;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The orthogonal layout as the library runs it. */
class OrthogonalLayoutTest {

  @Test
  void k4GetsAxisParallelRoutesAndNodesApart() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (int i = 0; i < 4; i++) {
      for (int j = i + 1; j < 4; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    new OrthogonalLayout().layout(g);
    assertOrthogonalAndApart(g);
  }

  @ParameterizedTest
  @EnumSource(LayoutStyle.class)
  void k33AndAWheelGetAxisParallelRoutesAndNodesApartInEachStyle(LayoutStyle style) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 3; j < 6; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    OrthogonalLayout layout = new OrthogonalLayout();
    layout.setLayoutStyle(style);
    layout.layout(g);
    assertOrthogonalAndApart(g);

    // the hub has five edges: MIXED and FIXED_MIXED fan them out from its centre to its ports
    if (style != LayoutStyle.MIXED && style != LayoutStyle.FIXED_MIXED) {
      LayeredGraphImpl wheel = graph("0-1 0-2 0-3 0-4 0-5 1-2 2-3 3-4 4-5 5-1");
      layout.layout(wheel);
      assertOrthogonalAndApart(wheel);
    }
  }

  @Test
  void aGridWithADiagonalGivesItsNodeOfFiveEdgesAPlace() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[9];
    for (int i = 0; i < 9; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (int i = 0; i < 9; i++) {
      if (i % 3 < 2) {
        g.createEdge(v[i], v[i + 1]);
      }
      if (i < 6) {
        g.createEdge(v[i], v[i + 3]);
      }
    }
    g.createEdge(v[0], v[4]);
    new OrthogonalLayout().layout(g);
    assertOrthogonalAndApart(g);
  }

  @Test
  void aPathInTheStraightChainStyleRunsInOneLineWithoutBends() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[8];
    for (int i = 0; i < 8; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      if (i > 0) {
        g.createEdge(v[i - 1], v[i]);
      }
    }
    OrthogonalLayout layout = new OrthogonalLayout();
    layout.setChainStyle(EdgeStyle.STRAIGHT);
    layout.layout(g);
    assertOrthogonalAndApart(g);
    boolean column = true;
    boolean row = true;
    for (Node2 n : v) {
      column &= g.getCenterX(n) == g.getCenterX(v[0]);
      row &= g.getCenterY(n) == g.getCenterY(v[0]);
    }
    assertTrue(column || row, "the path turns");
    for (Edge e : g.getEdgeArray()) {
      assertEquals(0, g.getBendPointList(e).size(), "bends on " + e);
    }
  }

  @Test
  void aCycleWithBendsAtCornersRunsStraightThroughItsNodesRoundFourBends() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[8];
    for (int i = 0; i < 8; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (int i = 0; i < 8; i++) {
      g.createEdge(v[i], v[(i + 1) % 8]);
    }
    OrthogonalLayout layout = new OrthogonalLayout();
    layout.setCycleStyle(Source.CIRCULAR_WITH_BENDS_AT_CORNERS);
    layout.layout(g);
    assertOrthogonalAndApart(g);
    List<Point> bends = new ArrayList<>();
    for (Edge e : g.getEdgeArray()) {
      bends.addAll(java.util.Arrays.asList(g.getBendPointList(e).toArray()));
    }
    assertEquals(4, bends.size());
    double left = bends.stream().mapToDouble(Point::getX).min().getAsDouble();
    double right = bends.stream().mapToDouble(Point::getX).max().getAsDouble();
    double top = bends.stream().mapToDouble(Point::getY).min().getAsDouble();
    double bottom = bends.stream().mapToDouble(Point::getY).max().getAsDouble();
    for (Node2 n : v) {
      double x = g.getCenterX(n);
      double y = g.getCenterY(n);
      assertTrue((x == left || x == right) && y > top && y < bottom || (y == top || y == bottom) && x > left && x < right,
          "not within a side: " + n);
    }
  }

  @ParameterizedTest
  @CsvSource({"false, false", "true, false", "false, true", "true, true"})
  void aGroupEnclosesItsChildrenWithinItsInsets(boolean edgeAtGroup, boolean edgeLeavingGroup) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2[] v = new Node2[5];
    for (int i = 0; i < 5; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    g.createEdge(v[0], v[1]);
    if (edgeAtGroup) {
      g.createEdge(group, v[2]);
    }
    g.createEdge(v[2], v[3]);
    Edge leaving = edgeLeavingGroup ? g.createEdge(v[1], v[2]) : null;
    addGroup(g, group, List.of(v[0], v[1], v[4]));
    new OrthogonalLayout().layout(g);

    // the children: two joined by an edge and one alone
    Node2[] children = {v[0], v[1], v[4]};
    double left = Double.MAX_VALUE;
    double top = Double.MAX_VALUE;
    double right = -Double.MAX_VALUE;
    double bottom = -Double.MAX_VALUE;
    for (Node2 a : children) {
      left = Math.min(left, g.getX(a));
      top = Math.min(top, g.getY(a));
      right = Math.max(right, g.getX(a) + 30);
      bottom = Math.max(bottom, g.getY(a) + 30);
      for (Node2 b : children) {
        assertTrue(a == b || Math.abs(g.getX(a) - g.getX(b)) >= 30 || Math.abs(g.getY(a) - g.getY(b)) >= 30,
            "children overlap");
      }
    }
    if (leaving == null) {
      assertEquals(List.of(left - 10, top - 10, right - left + 20, bottom - top + 20),
          List.of(g.getX(group), g.getY(group), g.getWidth(group), g.getHeight(group)));
    } else {
      // boxed round its border, which lies outside the children's box with the insets
      assertTrue(g.getX(group) <= left - 10 && g.getY(group) <= top - 10 && g.getX(group) + g.getWidth(group) >= right + 10
          && g.getY(group) + g.getHeight(group) >= bottom + 10, "box round the children");
      left = g.getX(group) + 10;
      top = g.getY(group) + 10;
      right = g.getX(group) + g.getWidth(group) - 10;
      bottom = g.getY(group) + g.getHeight(group) - 10;
      // from the child across the border to the node outside, each segment axis-parallel and none along the border
      List<Point> route = new ArrayList<>(List.of(g.getBendPointList(leaving).toArray()));
      route.add(0, g.getSourcePoint(leaving));
      route.add(g.getTargetPoint(leaving));
      assertTrue(isOn(g, v[1], route.get(0)) && isOn(g, v[2], route.get(route.size() - 1)), "ends of the leaving edge");
      for (int i = 1; i < route.size(); i++) {
        Point p = route.get(i - 1);
        Point q = route.get(i);
        assertTrue(p.getX() == q.getX() && p.getX() != left - 10 && p.getX() != right + 10
            || p.getY() == q.getY() && p.getY() != top - 10 && p.getY() != bottom + 10, "segment " + p + " " + q);
      }
    }
    for (Node2 a : children) {
      g.removeNode(a);
    }
    assertOrthogonalAndApart(g);
  }

  @Test
  void aGroupThatEdgesLeaveKeepsOtherNodesOutOfItsBoxAndItsOwnEdgeOrthogonal() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2[] v = new Node2[7];
    for (int i = 0; i < 7; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // the children 0, 1 and 2; four edges leave the group, and one meets it
    int[][] edges = {{0, 1}, {1, 2}, {0, 3}, {2, 4}, {1, 5}, {5, 6}, {1, 6}};
    for (int[] e : edges) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    g.createEdge(group, v[6]);
    addGroup(g, group, List.of(v[0], v[1], v[2]));
    new OrthogonalLayout().layout(g);

    for (int i = 0; i < 3; i++) {
      g.removeNode(v[i]);
    }
    assertOrthogonalAndApart(g);
  }

  @Test
  void aGroupWhoseLeavingEdgesStartOnBothSidesOfACycleOfItsChildrenKeepsTheOtherNodesOutOfItsBox() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2[] v = new Node2[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // the children 1, 2 and 4 form a cycle, which the embedding could put the edge from 0 (tied to
    // the cycle by the run) to 5 inside of, while the edge from 2 to 3 leaves it outside
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[3]);
    g.createEdge(v[2], v[4]);
    g.createEdge(v[0], v[5]);
    g.createEdge(v[4], v[1]);
    addGroup(g, group, List.of(v[0], v[1], v[2], v[4]));
    new OrthogonalLayout().layout(g);

    assertTrue(apart(g, group, v[3]) && apart(g, group, v[5]), "outside node in the box");
  }

  @Test
  void aGroupThatEdgesLeaveHoldsTheBoxesOfTheGroupsInsideItWithinItsInsets() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode(), g.createNode()};
    Node2[] v = new Node2[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // three groups, each inside the one before; the edge from 2 to 3 leaves all of them
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[2]);
    g.createEdge(v[2], v[3]);
    addGroups(g, Map.of(v[0], group[0], group[1], group[0], v[1], group[1], group[2], group[1], v[2], group[2]));
    new OrthogonalLayout().layout(g);

    for (int i = 0; i < 2; i++) {
      Node2 outer = group[i];
      Node2 inner = group[i + 1];
      assertTrue(g.getX(inner) >= g.getX(outer) + 10 && g.getY(inner) >= g.getY(outer) + 10
          && g.getX(inner) + g.getWidth(inner) <= g.getX(outer) + g.getWidth(outer) - 10
          && g.getY(inner) + g.getHeight(inner) <= g.getY(outer) + g.getHeight(outer) - 10, "box of group " + (i + 1));
    }
  }

  @Test
  void twoGroupsThatEdgesRunBetweenKeepEachOthersNodesOutOfTheirBoxes() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode()};
    Node2[] v = new Node2[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // a path whose ends lie in the first group and whose middle in the second: the edges from one
    // group to the other cross both borders
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[3]);
    addGroups(g, Map.of(v[0], group[0], v[3], group[0], v[1], group[1], v[2], group[1]));
    new OrthogonalLayout().layout(g);

    Node2[][] outside = {{group[1], v[1], v[2]}, {group[0], v[0], v[3]}};
    for (int i = 0; i < 2; i++) {
      for (Node2 n : outside[i]) {
        assertTrue(apart(g, group[i], n), "in the box of group " + i);
      }
    }
  }

  @Test
  void twoGroupsJoinedByTheirOwnEdgeAndByTheirChildrensEdgeEachHoldTheirChildAlone() {
    // every edge leaving one group ends in the other, so neither group node reaches a node outside
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode()};
    Node2[] v = {g.createNode(), g.createNode()};
    for (Node2 n : v) {
      g.setSize(n, 30, 30);
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(group[0], group[1]);
    addGroups(g, Map.of(v[0], group[0], v[1], group[1]));
    new OrthogonalLayout().layout(g);

    for (int i = 0; i < 2; i++) {
      assertTrue(!apart(g, group[i], v[i]) && apart(g, group[i], v[1 - i]) && apart(g, group[i], group[1 - i]), "box of group " + i);
    }
  }

  @Test
  void anEdgeBetweenTwoGroupsRunsOrthogonallyFromBoxToBox() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode()};
    Node2[] v = new Node2[3];
    for (int i = 0; i < 3; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // each group's child has an edge to 2 outside both
    g.createEdge(v[0], v[2]);
    g.createEdge(v[1], v[2]);
    Edge edge = g.createEdge(group[0], group[1]);
    addGroups(g, Map.of(v[0], group[0], v[1], group[1]));
    new OrthogonalLayout().layout(g);

    List<Point> route = new ArrayList<>(List.of(g.getBendPointList(edge).toArray()));
    route.add(0, g.getSourcePoint(edge));
    route.add(g.getTargetPoint(edge));
    assertTrue(isOn(g, group[0], route.get(0)) && isOn(g, group[1], route.get(route.size() - 1)), "ends " + route);
    for (int i = 1; i < route.size(); i++) {
      assertTrue(route.get(i - 1).getX() == route.get(i).getX() || route.get(i - 1).getY() == route.get(i).getY(), "segment " + i);
    }
  }

  @Test
  void aTieThatLeavesAnInnerGroupLetsTheRunRouteItsHelperNode() {
    // the outer group's children fall into parts, and the tie to the inner group's lone child 6
    // leaves the inner group at a helper node of its own
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode()};
    Node2[] v = new Node2[7];
    for (int i = 0; i < 7; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (String e : "0-1 0-2 2-3 0-4 4-5 3-1 4-3".split(" ")) {
      g.createEdge(v[Integer.parseInt(e.split("-")[0])], v[Integer.parseInt(e.split("-")[1])]);
    }
    addGroups(g, Map.of(group[1], group[0], v[1], group[0], v[5], group[0], v[2], group[1], v[6], group[1]));
    new OrthogonalLayout().layout(g);

    assertTrue(g.getX(group[1]) >= g.getX(group[0]) + 10 && g.getY(group[1]) >= g.getY(group[0]) + 10
        && g.getX(group[1]) + g.getWidth(group[1]) <= g.getX(group[0]) + g.getWidth(group[0]) - 10
        && g.getY(group[1]) + g.getHeight(group[1]) <= g.getY(group[0]) + g.getHeight(group[0]) - 10, "inner box within the outer insets");
  }

  @Test
  void nestedGroupsJoinedByAnEdgeKeepOtherNodesOutOfTheirBoxes() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode()};
    Node2[] v = new Node2[5];
    for (int i = 0; i < 5; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // the second group, with 1 and 2, lies in the first one beside 0; 3 and 4 lie outside both
    g.createEdge(v[0], v[1]);
    g.createEdge(v[0], v[3]);
    g.createEdge(v[1], v[4]);
    addGroups(g, Map.of(v[0], group[0], group[1], group[0], v[1], group[1], v[2], group[1]));
    new OrthogonalLayout().layout(g);

    for (Node2 box : group) {
      assertTrue(apart(g, box, v[3]) && apart(g, box, v[4]), "outside node in the box");
    }
  }

  @Test
  void anOutsideNodeOnAPathBetweenTheChildrenOfAnInnerGroupStaysOutOfBothBoxes() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode()};
    Node2[] v = new Node2[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // the path 0-1-2-3: 0 lies in the outer group, 1 and 3 in the inner one, 2 outside both, so
    // that the run takes a face between the two borders for the outer face where it can
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[3]);
    addGroups(g, Map.of(v[0], group[0], group[1], group[0], v[1], group[1], v[3], group[1]));
    new OrthogonalLayout().layout(g);

    for (Node2 box : group) {
      assertTrue(apart(g, box, v[2]), "outside node in the box");
    }
  }

  @Test
  void childrenOfAnOuterGroupThatNoEdgeJoinsStayOutOfTheInnerGroupsBox() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode()};
    Node2[] v = new Node2[8];
    for (int i = 0; i < 8; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // 0, 2 and 7 lie in the inner group, 1 and 6 beside it in the outer one, 3 to 5 outside both:
    // the run ties the outer group's children, which no edge joins, also to a child of the inner one
    g.createEdge(v[1], v[3]);
    g.createEdge(v[2], v[4]);
    g.createEdge(v[4], v[5]);
    g.createEdge(v[5], v[7]);
    addGroups(g, Map.of(v[1], group[0], v[6], group[0], group[1], group[0], v[0], group[1], v[2], group[1], v[7], group[1]));
    new OrthogonalLayout().layout(g);

    for (Node2 n : List.of(v[1], v[3], v[4], v[5], v[6])) {
      assertTrue(apart(g, group[1], n), "node beside the inner group in its box");
    }
  }

  @Test
  void anInnerGroupWhoseOwnEdgeLeavesTheOuterGroupLeavesTheOuterGroupItsBorder() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode()};
    Node2[] v = new Node2[8];
    for (int i = 0; i < 8; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // 1 and 5 lie in the inner group, 0 and 6 beside it in the outer one, the rest outside both; the
    // inner group's own edge runs to 7, which its children reach only across the outer border
    g.createEdge(v[1], v[4]);
    g.createEdge(v[2], v[5]);
    g.createEdge(v[5], v[6]);
    g.createEdge(group[1], v[7]);
    addGroups(g, Map.of(v[6], group[0], v[5], group[1], v[1], group[1], v[0], group[0], group[1], group[0]));
    new OrthogonalLayout().layout(g);

    for (Node2 box : group) {
      for (Node2 n : List.of(v[2], v[3], v[4], v[7])) {
        assertTrue(apart(g, box, n), "outside node in the box");
      }
    }
  }

  @Test
  void anInnerGroupWithAnEdgeOfItsOwnLeavesTheOuterGroupItsBorder() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] group = {g.createNode(), g.createNode()};
    Node2[] v = new Node2[4];
    for (int i = 0; i < 4; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // the inner group, with 1, has an edge to 0 beside it in the outer group; 2 and 3 lie outside both
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[0], v[3]);
    g.createEdge(v[0], group[1]);
    addGroups(g, Map.of(v[0], group[0], group[1], group[0], v[1], group[1]));
    new OrthogonalLayout().layout(g);

    for (Node2 box : group) {
      assertTrue(apart(g, box, v[2]) && apart(g, box, v[3]), "outside node in the box");
    }
  }

  @Test
  void aGroupWhoseOwnEdgeMeetsNoNodeItsChildReachesKeepsTheOtherNodesOutOfItsBox() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2[] v = new Node2[3];
    for (int i = 0; i < 3; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[2], group);
    addGroup(g, group, List.of(v[0]));
    new OrthogonalLayout().layout(g);

    g.removeNode(v[0]);
    assertOrthogonalAndApart(g);
  }

  @Test
  void aGroupWhoseOnlyEdgeRunsToItsChildEnclosesItAndRoutesTheEdgeOrthogonally() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2 child = g.createNode();
    g.setSize(child, 30, 30);
    Edge edge = g.createEdge(child, group);
    addGroup(g, group, List.of(child));
    new OrthogonalLayout().layout(g);

    assertTrue(g.getX(child) >= g.getX(group) + 10 && g.getY(child) >= g.getY(group) + 10
        && g.getX(child) + 30 <= g.getX(group) + g.getWidth(group) - 10
        && g.getY(child) + 30 <= g.getY(group) + g.getHeight(group) - 10, "child within the insets");
    List<Point> route = new ArrayList<>(List.of(g.getBendPointList(edge).toArray()));
    route.add(0, g.getSourcePoint(edge));
    route.add(g.getTargetPoint(edge));
    for (int i = 1; i < route.size(); i++) {
      assertTrue(route.get(i - 1).getX() == route.get(i).getX() || route.get(i - 1).getY() == route.get(i).getY(), "segment " + i);
    }
  }

  @Test
  void aGroupWhoseFaceIsLeftAsARectangleOfPartsOfEdgesKeepsItsChildrenApart() {
    // the rectangulation of the face round 0, 7, 8, 5, 4 and 3 left a rectangle whose sides were
    // parts of edges: nothing gave it a height, and 4 and 7 met
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[9];
    for (int i = 0; i < 9; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (String e : "0-1 1-2 1-3 3-4 4-5 3-6 0-7 5-8".split(" ")) {
      g.createEdge(v[Integer.parseInt(e.split("-")[0])], v[Integer.parseInt(e.split("-")[1])]);
    }
    Node2 group = g.createNode();
    addGroup(g, group, List.of(v[0], v[1], v[3], v[4], v[7], v[8]));
    new OrthogonalLayout().layout(g);

    g.removeNode(group);
    assertOrthogonalAndApart(g);
  }

  @Test
  void aNodeWhoseFourEdgesEnterAGroupGivesEachItsOwnSide() {
    // the group's border bends only at a high cost, so the shape gave two of 0's edges one side
    // of it with a bend next to it, which the compaction does not keep apart: one ran slanted
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[5];
    for (int i = 0; i < 5; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (int i = 1; i < 5; i++) {
      g.createEdge(v[0], v[i]);
    }
    g.createEdge(v[1], v[2]);
    Node2 group = g.createNode();
    addGroup(g, group, List.of(v[1], v[2], v[3], v[4]));
    new OrthogonalLayout().layout(g);

    g.removeNode(group);
    assertOrthogonalAndApart(g);
  }

  @Test
  void anEdgeFromAGroupToItsOwnChildRunsFromTheBoxBorderInsideTheBox() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2[] v = new Node2[3];
    for (int i = 0; i < 3; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    Edge edge = g.createEdge(group, v[0]);
    addGroup(g, group, List.of(v[0], v[1]));
    new OrthogonalLayout().layout(g);

    // the edge ran out of the box and back in across the border
    double left = g.getX(group);
    double top = g.getY(group);
    double right = left + g.getWidth(group);
    double bottom = top + g.getHeight(group);
    List<Point> route = new ArrayList<>(List.of(g.getBendPointList(edge).toArray()));
    route.add(0, g.getSourcePoint(edge));
    route.add(g.getTargetPoint(edge));
    Point start = route.get(0);
    assertTrue(start.getX() == left || start.getX() == right || start.getY() == top || start.getY() == bottom, "start " + start);
    for (int i = 1; i < route.size(); i++) {
      Point p = route.get(i);
      assertTrue(p.getX() >= left && p.getX() <= right && p.getY() >= top && p.getY() <= bottom, "point " + p);
      assertTrue(route.get(i - 1).getX() == p.getX() || route.get(i - 1).getY() == p.getY(), "segment " + i);
    }
  }

  @Test
  void aTieAcrossAnEdgeLeavesNoNodeOfTheRunInTheGraph() {
    // no two children of the group share an edge, and one of the ties that join them crossed an
    // edge: the node the run made there stayed in the graph
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[9];
    for (int i = 0; i < 9; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (String e : "0-1 2-3 2-4 4-5 1-7 3-8 4-7".split(" ")) {
      g.createEdge(v[Integer.parseInt(e.split("-")[0])], v[Integer.parseInt(e.split("-")[1])]);
    }
    addGroup(g, g.createNode(), List.of(v[0], v[2], v[5], v[6], v[7], v[8]));
    new OrthogonalLayout().layout(g);

    assertEquals(10, g.nodeCount());
  }

  @Test
  void aGroupNodeWhoseEdgesToItsChildrenLieApartRoundItStillGetsABorder() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2[] v = new Node2[7];
    for (int i = 0; i < 7; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // the children 0, 1 and 6, where 6 meets 0 and 1 only through the group node; 3 joins 0 to the group node
    for (String e : "0-1 1-2 0-3 0-4 5-6".split(" ")) {
      g.createEdge(v[Integer.parseInt(e.split("-")[0])], v[Integer.parseInt(e.split("-")[1])]);
    }
    g.createEdge(v[3], group);
    g.createEdge(group, v[1]);
    g.createEdge(v[6], group);
    addGroup(g, group, List.of(v[0], v[1], v[6]));
    new OrthogonalLayout().layout(g);

    for (int i : new int[] {0, 1, 6}) {
      g.removeNode(v[i]);
    }
    assertOrthogonalAndApart(g);
  }

  @Test
  void anOutsidePartHangingOnOneChildOfAGroupStaysOutOfItsBox() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    Node2[] v = new Node2[8];
    for (int i = 0; i < 8; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    // the children 0, 1, 3 and 6; the outside leaf 2 hangs on 0 alone
    for (String e : "0-1 0-2 1-3 3-4 1-5 4-6 5-7 0-3 5-6".split(" ")) {
      g.createEdge(v[Integer.parseInt(e.split("-")[0])], v[Integer.parseInt(e.split("-")[1])]);
    }
    g.createEdge(group, v[7]);
    addGroup(g, group, List.of(v[0], v[1], v[3], v[6]));
    new OrthogonalLayout().layout(g);

    for (int i : new int[] {0, 1, 3, 6}) {
      g.removeNode(v[i]);
    }
    assertOrthogonalAndApart(g);
  }

  @Test
  void aGroupWhoseChildHasALeafKeepsTheNodeBeyondItsBorderOutOfItsBox() {
    // the rectangulation took the turn round the leaf 5 for a step along the edge, and the
    // constraint of the cut from it joined two rows in the matrix of the columns, which drops it:
    // the children ran out past the border and the box took in 4
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[6];
    for (int i = 0; i < 6; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (String e : "0-1 1-2 2-3 3-4 2-5".split(" ")) {
      g.createEdge(v[Integer.parseInt(e.split("-")[0])], v[Integer.parseInt(e.split("-")[1])]);
    }
    Node2 group = g.createNode();
    addGroup(g, group, List.of(v[0], v[1], v[2], v[3], v[5]));
    new OrthogonalLayout().layout(g);

    assertTrue(apart(g, group, v[4]), "outside node in the box");
  }

  @Test
  void aGroupNodeHangingOnAnotherGroupsChildGetsItsEdgeOrthogonalToItsBox() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[10];
    for (int i = 0; i < 10; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], i < 2 ? 60 : 30, i < 2 ? 40 : 30);
    }
    // the group node 0 hangs on 9, which hangs on 8, a child of the group 1
    for (String e : "2-3 3-4 4-5 4-6 6-7 7-8 8-9 4-2 9-0 7-2".split(" ")) {
      g.createEdge(v[Integer.parseInt(e.split("-")[0])], v[Integer.parseInt(e.split("-")[1])]);
    }
    addGroups(g, Map.of(v[5], v[0], v[2], v[0], v[8], v[1], v[7], v[1], v[3], v[1]));
    new OrthogonalLayout().layout(g);

    for (int i : new int[] {2, 3, 5, 7, 8}) {
      g.removeNode(v[i]);
    }
    assertOrthogonalAndApart(g);
  }

  @Test
  void twoRunsOfEdgesThatMeetAtAZeroCornerKeepOneColumn() {
    // 1 has five edges: 0-1 and 1-5 leave it south side by side, so 0 lay in a column of its own
    // and 0-1 ran slanted
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2[] v = new Node2[7];
    for (int i = 0; i < 7; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    for (String e : "0-1 1-2 1-3 1-4 2-5 4-6 0-5 1-5 5-3 5-4".split(" ")) {
      g.createEdge(v[Integer.parseInt(e.split("-")[0])], v[Integer.parseInt(e.split("-")[1])]);
    }
    new OrthogonalLayout().layout(g);

    assertOrthogonalAndApart(g);
  }

  @Test
  void aGroupedGraphWhoseShapeClosesARunOfEdgesOnItselfIsLaidOutInTime() {
    // the distance matrix's cluster walk went round such a run for ever; whether the shape has one
    // depends on the order of the nodes and on hash order, so several orders are laid out
    List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6, 7));
    Random random = new Random(1);
    for (int k = 0; k < 16; k++) {
      LayeredGraphImpl g = new LayeredGraphImpl();
      Node2 group = g.createNode();
      Node2[] v = new Node2[8];
      for (int i : order) {
        v[i] = g.createNode();
        g.setSize(v[i], 30, 30);
      }
      for (String e : "0-1 1-2 0-3 0-4 4-5 4-6 0-7 3-5 2-5 3-4 3-7 1-5 6-7 2-6".split(" ")) {
        g.createEdge(v[Integer.parseInt(e.split("-")[0])], v[Integer.parseInt(e.split("-")[1])]);
      }
      g.createEdge(group, v[2]);
      addGroup(g, group, List.of(v[5], v[6]));
      assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new OrthogonalLayout().layout(g), "order " + order);
      Collections.shuffle(order, random);
    }
  }

  /** Makes the node a group of the given children, with insets 10. */
  private static void addGroup(LayeredGraphImpl g, Node2 group, List<Node2> children) {
    Map<Node2, Node2> parents = new HashMap<>();
    children.forEach(child -> parents.put(child, group));
    addGroups(g, parents);
  }

  /** Makes each node of the map a child of the group it maps to, with insets 10. */
  private static void addGroups(LayeredGraphImpl g, Map<Node2, Node2> parents) {
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, new DefaultReader() {
      @Override
      public boolean readBoolean(Object node) {
        return parents.containsValue(node);
      }
    });
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return node;
      }
    });
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return parents.get(node);
      }
    });
    g.addDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY, new DefaultReader() {
      @Override
      public Object read(Object node) {
        return new NodeSpacing(10, 10, 10, 10);
      }
    });
  }

  /** No two nodes overlap, each route runs axis-parallel from its source's box to its target's. */
  private static void assertOrthogonalAndApart(LayeredGraphImpl g) {
    for (Node2 a : g.getNodeArray()) {
      for (Node2 b : g.getNodeArray()) {
        assertTrue(a == b || apart(g, a, b), "nodes overlap");
      }
    }
    for (Edge e : g.getEdgeArray()) {
      List<Point> route = new ArrayList<>();
      route.add(g.getSourcePoint(e));
      for (Point p : g.getBendPointList(e).toArray()) {
        route.add(p);
      }
      route.add(g.getTargetPoint(e));
      assertTrue(isOn(g, e.source(), route.get(0)) && isOn(g, e.target(), route.get(route.size() - 1)), "ends of " + e);
      for (int i = 1; i < route.size(); i++) {
        Point p = route.get(i - 1);
        Point q = route.get(i);
        assertTrue(p.getX() == q.getX() || p.getY() == q.getY(), "segment " + p + " " + q + " of " + e);
      }
    }
  }

  private static boolean apart(LayeredGraphImpl g, Node2 a, Node2 b) {
    return Math.abs(g.getCenterX(a) - g.getCenterX(b)) >= (g.getWidth(a) + g.getWidth(b)) / 2
        || Math.abs(g.getCenterY(a) - g.getCenterY(b)) >= (g.getHeight(a) + g.getHeight(b)) / 2;
  }

  private static boolean isOn(LayeredGraphImpl g, Node2 n, Point p) {
    return Math.abs(p.getX() - g.getCenterX(n)) <= g.getWidth(n) / 2 && Math.abs(p.getY() - g.getCenterY(n)) <= g.getHeight(n) / 2;
  }

  @ParameterizedTest
  @ValueSource(strings = {
      // a tree with leaves on both sides of its path
      "0-1 1-2 1-3 3-4 4-5 5-6 5-7",
      // a tree whose faces' rectangulation merges a run of corners after another one
      "0-1 1-2 2-3 3-4 3-5 0-6 4-7 5-8"})
  void aGraphWhoseNodesHaveAtMostFourEdgesGetsItsNodesApart(String edges) {
    LayeredGraphImpl g = graph(edges);
    new OrthogonalLayout().layout(g);

    assertOrthogonalAndApart(g);
  }

  @ParameterizedTest
  @ValueSource(strings = {
      // ordered by degree alone, node 5 lost its one edge to the planar subgraph: "no face path"
      "0-1 0-2 0-3 2-4 3-5 1-6 4-7 3-8 4-9 0-10 4-11 6-9 6-10 4-8 3-7 2-11 1-7 1-8 10-11",
      // the two pages kept nodes 5, 7 and 10 apart from the rest, so edge 0-5 found no face path
      "0-1 0-2 2-3 3-4 0-5 3-6 5-7 4-8 1-9 7-10 8-11 11-4 4-0 3-1 2-8 2-6 11-9 11-1 10-5",
      // the self-loop 4-4 kept with edges between its two ends round node 4: no planar embedding
      "4-0 6-1 9-1 3-7 5-6 0-1 2-1 3-6 4-4 7-5 8-9 2-3 8-7 5-9 5-1 2-5 7-4"})
  void aGraphWhosePlanarSubgraphLeftANodeOrAPartApartOrHeldASelfLoopIsLaidOut(String edges) {
    LayeredGraphImpl g = graph(edges);
    new OrthogonalLayout().layout(g);

    assertOrthogonalAndApart(g);
    assertNoRouteThroughANode(g);
  }

  @ParameterizedTest
  @EnumSource(value = LayoutStyle.class, names = {"NORMAL", "UNIFORM"})
  void aNodeOfFourEdgesGivesEachItsOwnSideSoNoneRunsThroughAnotherNode(LayoutStyle style) {
    // without one edge a side, the edge 0-3 left node 0 on the side of 0-2 and ran through node 2
    LayeredGraphImpl g = graph("0-1 0-2 0-3 1-4 1-5 4-6 6-7 2-8 3-9 4-10 6-11 11-3 0-10 10-5 1-3 8-11 7-10 6-5 7-5");
    OrthogonalLayout layout = new OrthogonalLayout();
    layout.setLayoutStyle(style);
    layout.layout(g);

    assertOrthogonalAndApart(g);
    assertNoRouteThroughANode(g);
  }

  @ParameterizedTest
  @EnumSource(value = LayoutStyle.class, names = {"NORMAL", "UNIFORM"})
  void theSixEdgesOfAStarsNodeShareNoSegment(LayoutStyle style) {
    // node 0 had two edges leave each of two sides, on one line up to the nearer end
    LayeredGraphImpl g = graph("0-1 0-2 0-3 0-4 0-5 0-6");
    OrthogonalLayout layout = new OrthogonalLayout();
    layout.setLayoutStyle(style);
    layout.layout(g);

    assertOrthogonalAndApart(g);
    List<Point[]> segments = new ArrayList<>();
    for (Edge e : g.getEdgeArray()) {
      List<Point> route = new ArrayList<>(List.of(g.getBendPointList(e).toArray()));
      route.add(0, g.getSourcePoint(e));
      route.add(g.getTargetPoint(e));
      List<Point[]> own = new ArrayList<>();
      for (int i = 1; i < route.size(); i++) {
        Point p = route.get(i - 1);
        Point q = route.get(i);
        for (Point[] s : segments) {
          boolean column = p.getX() == q.getX() && s[0].getX() == s[1].getX() && p.getX() == s[0].getX();
          boolean row = p.getY() == q.getY() && s[0].getY() == s[1].getY() && p.getY() == s[0].getY();
          assertTrue(!column || Math.max(Math.min(p.getY(), q.getY()), Math.min(s[0].getY(), s[1].getY()))
              >= Math.min(Math.max(p.getY(), q.getY()), Math.max(s[0].getY(), s[1].getY())), e + " runs on another edge");
          assertTrue(!row || Math.max(Math.min(p.getX(), q.getX()), Math.min(s[0].getX(), s[1].getX()))
              >= Math.min(Math.max(p.getX(), q.getX()), Math.max(s[0].getX(), s[1].getX())), e + " runs on another edge");
        }
        own.add(new Point[] {p, q});
      }
      segments.addAll(own);
    }
  }

  /** A graph of 30 by 30 nodes with the edges given as "source-target" node indices. */
  private static LayeredGraphImpl graph(String edges) {
    LayeredGraphImpl g = new LayeredGraphImpl();
    List<Node2> v = new ArrayList<>();
    for (String e : edges.split(" ")) {
      while (v.size() <= Math.max(Integer.parseInt(e.split("-")[0]), Integer.parseInt(e.split("-")[1]))) {
        v.add(g.createNode());
        g.setSize(v.get(v.size() - 1), 30, 30);
      }
    }
    for (String e : edges.split(" ")) {
      g.createEdge(v.get(Integer.parseInt(e.split("-")[0])), v.get(Integer.parseInt(e.split("-")[1])));
    }
    return g;
  }

  /** No segment of a route passes through the box of a node other than its edge's ends. */
  private static void assertNoRouteThroughANode(LayeredGraphImpl g) {
    for (Edge e : g.getEdgeArray()) {
      List<Point> route = new ArrayList<>(List.of(g.getBendPointList(e).toArray()));
      route.add(0, g.getSourcePoint(e));
      route.add(g.getTargetPoint(e));
      for (int i = 1; i < route.size(); i++) {
        Point p = route.get(i - 1);
        Point q = route.get(i);
        for (Node2 n : g.getNodeArray()) {
          assertTrue(n == e.source() || n == e.target() || Math.max(p.getX(), q.getX()) <= g.getX(n)
              || Math.min(p.getX(), q.getX()) >= g.getX(n) + g.getWidth(n) || Math.max(p.getY(), q.getY()) <= g.getY(n)
              || Math.min(p.getY(), q.getY()) >= g.getY(n) + g.getHeight(n), e + " runs through " + n);
        }
      }
    }
  }
}
