package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Rect;
import app.layout.GroupingDataKeys;
import app.layout.Keys;
import app.layout.LayeredGraphImpl;
import app.layout.PointList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class FillAreaLayoutTest {

  /** Two nodes on either side of a freed area close it up to the spacing, inside the area. */
  @Test
  void nodesMoveIntoTheFreedArea() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 left = g.createNode();
    g.setSize(left, 30, 30);
    g.setLocation(left, -40, 0);
    Node2 right = g.createNode();
    g.setSize(right, 30, 30);
    g.setLocation(right, 150, 0);
    g.createEdge(left, right);

    FillAreaLayout layout = new FillAreaLayout();
    Rect area = new Rect(0, 0, 100, 30);
    layout.setBounds(area);
    layout.layout(g);

    // The gap between left's right side (x + 30) and right's left side is 10.
    assertEquals(10, g.getX(right) - g.getX(left) - 30, 1e-9);
    assertTrue(Rect.intersects(area, g.getBounds(left)) && Rect.intersects(area, g.getBounds(right)));
  }

  /** With its time used up a run moves no node into the area (it may only center the graph). */
  @Test
  void aRunWithoutTimeLeftClosesNothing() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 left = g.createNode();
    g.setSize(left, 30, 30);
    g.setLocation(left, -40, 0);
    Node2 right = g.createNode();
    g.setSize(right, 30, 30);
    g.setLocation(right, 150, 0);

    FillAreaLayout layout = new FillAreaLayout();
    layout.setBounds(new Rect(0, 0, 100, 30));
    // A timeout of 0 leaves the run no time.
    layout.setTimeout(0);
    layout.layout(g);

    // The gap stays 150 - (-40) = 190.
    assertEquals(190, g.getX(right) - g.getX(left), 1e-9);
  }

  /**
   * In a grouped graph a group moves as a whole, an edge from its member keeps that end, and the
   * graph keeps its port constraints.
   */
  @Test
  void aGroupMovesWithItsMember() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    g.setSize(group, 60, 40);
    g.setLocation(group, -80, 0);
    Node2 member = g.createNode();
    g.setSize(member, 20, 20);
    g.setLocation(member, -70, 10);
    Node2 other = g.createNode();
    g.setSize(other, 30, 30);
    g.setLocation(other, 150, 5);
    g.createEdge(member, other);
    group(g, group, member);
    EdgeMap ports = g.createEdgeMap();
    // An empty map is registered so that the check can tell the very same provider comes back.
    g.addDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY, ports);

    FillAreaLayout layout = new FillAreaLayout();
    layout.setBounds(new Rect(0, 0, 100, 40));
    layout.layout(g);

    // The member keeps its offset -70 - (-80) = 10 inside the group.
    assertEquals(10, g.getX(member) - g.getX(group), 1e-9);
    // The other node ends 10 right of the 60-wide group.
    assertEquals(10, g.getX(other) - g.getX(group) - 60, 1e-9);
    // The edge still starts at the member, not at the group.
    assertEquals(member, g.firstEdge().source());
    Point end = g.getSourcePoint(g.firstEdge());
    assertTrue(g.getBounds(member).containsPointOf(end));
    assertSame(ports, g.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY));
  }

  /**
   * An edge from a closed group's member to a node outside, whose ends do not line up, gets its
   * ends back and no bend at its target (the trimmed route was set as bends, target included);
   * one to a node that lies on the group is rerouted (the router read the ends' fresh group ids
   * as port candidates and threw).
   */
  @Test
  void edgesFromAClosedGroupKeepTheirEnds() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    g.setSize(group, 60, 60);
    g.setLocation(group, -100, 0);
    Node2 member = g.createNode();
    g.setSize(member, 30, 30);
    g.setLocation(member, -85, 15);
    Node2 outside = g.createNode();
    g.setSize(outside, 30, 30);
    g.setLocation(outside, -140, 40);
    Node2 onGroup = g.createNode();
    g.setSize(onGroup, 15, 15);
    // This node spans x -50..-35, across the group's right side at -40.
    g.setLocation(onGroup, -50, 40);
    g.createEdge(member, outside);
    g.createEdge(member, onGroup);
    group(g, group, member);

    FillAreaLayout layout = new FillAreaLayout();
    layout.setBounds(new Rect(0, 0, 100, 60));
    layout.layout(g);

    // Every end point lies in the bounds of its own node.
    for (Edge edge : g.getEdgeArray()) {
      assertTrue(g.getBounds(edge.source()).containsPointOf(g.getSourcePoint(edge)));
      assertTrue(g.getBounds(edge.target()).containsPointOf(g.getTargetPoint(edge)));
    }
    // The edge to the outside node is picked by its target, not by the order of creation.
    Edge toOutside = g.firstEdge().target() == outside ? g.firstEdge() : g.lastEdge();
    PointList bends = g.getPadding((Object) toOutside);
    for (int i = 0; i < bends.getCount(); i++) {
      // No bend may coincide with the target end.
      assertNotEquals(g.getTargetPoint(toOutside), bends.getPoint(i));
    }
  }

  /** Bends that an edge from a closed group's member had inside the group come back in their order. */
  @Test
  void bendsInsideAClosedGroupKeepTheirOrder() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 group = g.createNode();
    g.setSize(group, 60, 60);
    g.setLocation(group, -80, 0);
    Node2 member = g.createNode();
    g.setSize(member, 20, 20);
    g.setLocation(member, -70, 10);
    Node2 other = g.createNode();
    g.setSize(other, 30, 30);
    g.setLocation(other, 150, 5);
    Edge edge = g.createEdge(member, other);
    // down from the member, then right out of the group
    PointList path = g.getPadding((Object) edge);
    // (-60, 20) is the centre of the member at (-70, 10); the next bend is 30 straight below it.
    path.addPoint(-60, 20);
    path.addPoint(-60, 50);
    path.addPoint(-30, 50);
    path.addPoint(100, 50);
    // Grouping comes after the bends are set, so they exist when the group closes.
    group(g, group, member);

    FillAreaLayout layout = new FillAreaLayout();
    layout.setBounds(new Rect(0, 0, 100, 60));
    layout.layout(g);

    Point at = g.getLocation(member);
    List<Point> bends = new ArrayList<>();
    for (int i = 0; i < path.getCount(); i++) {
      bends.add(path.getPoint(i));
    }
    // After the move, the bends are looked up at the same offsets from the member, (10, 10) and
    // (10, 40).
    int down = bends.indexOf(new Point(at.getX() + 10, at.getY() + 10));
    int right = bends.indexOf(new Point(at.getX() + 10, at.getY() + 40));
    assertTrue(down >= 0 && down < right, bends.toString());
  }

  /** Makes member the only child of the group node group. */
  private static void group(LayeredGraphImpl g, Node2 group, Node2 member) {
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap groups = g.createNodeMap();
    for (Node2 n : g.getNodeArray()) {
      // Each node's id is the node itself; only the member gets a parent.
      ids.set(n, n);
    }
    parents.set(member, group);
    groups.set(group, true);
    g.addDataProvider(GroupingDataKeys.NODE_ID_KEY, ids);
    g.addDataProvider(GroupingDataKeys.PARENT_NODE_ID_KEY, parents);
    g.addDataProvider(GroupingDataKeys.GROUP_KEY, groups);
  }

  /** Without items the collected bounds are empty, and a run on them leaves the graph alone. */
  @Test
  void emptyCollectedBoundsLeaveTheGraph() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 node = g.createNode();
    g.setLocation(node, 150, 0);
    FillAreaLayout layout = new FillAreaLayout();
    // Collecting from no items leaves bounds with negative width.
    BoundsCollector.collect(layout, Collections.emptyList());
    layout.layout(g);
    assertTrue(layout.getBounds().getWidth() < 0);
    // With such bounds the node stays at x 150.
    assertEquals(150, g.getX(node));
  }

  /** With the connected strategy a component moves as one: its nodes keep their relative places. */
  @Test
  void aConnectedComponentMovesAsOne() {
    LayeredGraphImpl g = new LayeredGraphImpl();
    Node2 first = g.createNode();
    g.setSize(first, 30, 30);
    g.setLocation(first, -100, 0);
    Node2 second = g.createNode();
    g.setSize(second, 30, 30);
    g.setLocation(second, -40, 40);
    Node2 other = g.createNode();
    g.setSize(other, 30, 30);
    g.setLocation(other, 150, 0);
    g.createEdge(first, second);

    FillAreaLayout layout = new FillAreaLayout();
    // With this strategy, first and second move as one component.
    layout.setComponentStrategy(LinkMode.CONNECTED);
    layout.setBounds(new Rect(0, 0, 100, 80));
    layout.layout(g);

    // The offsets 60 and 40 between first and second are kept.
    assertEquals(60, g.getX(second) - g.getX(first), 1e-9);
    assertEquals(40, g.getY(second) - g.getY(first), 1e-9);
    // The unconnected node moves in toward the area.
    assertTrue(g.getX(other) < 150);
  }
}
