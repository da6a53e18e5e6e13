/*
 * Places the nodes of a tree in top-down levels, with each parent centered over its children.
 * doLayout checks that the graph is a tree, picks the root, turns edges away from it, sorts each
 * node's children with the comparator, then runs computeContours, assignPositions and placeNodes
 * in that order before turning the edges back. computeContours builds a SubtreeLayout per node
 * bottom-up in the subtreeLayouts map, holding each node's x offset from its parent.
 * assignPositions reads those offsets top-down to set x, and placeNodes keeps x, sets y per level,
 * then sets edge ports and bend points by style and alignment.
 */
package app.graph.layout.options;

import app.graph2.TypeKey;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Factory;
import app.graph2.Graphs;
import app.graph2.Guard;
import app.graph2.LayoutException;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.layout.AbstractLayout;
import app.layout.Graph;
import app.layout.NodeBounds;

import java.util.Comparator;

class TreeLayouter2 extends AbstractLayout {
   private RootedTree rootedTree;
   private Graph graph;
   /**
    * Minimum horizontal gap that computeContours leaves between facing contour nodes of
    * neighboring subtrees.
    */
   private double siblingDistance = 20.0D;
   /**
    * Vertical gap between the bottom of one level's band and the top of the next; it also fixes
    * the height of the bend points for alignment 1.
    */
   private double levelDistance = 40.0D;
   /**
    * Sorts each node's child list before layout, and that list order becomes the left-to-right
    * order of children; null leaves the graph's order as it is.
    */
   private Comparator<Object> comparator;
   /**
    * Maps each node to its SubtreeLayout; computeContours fills it, assignPositions reads it, and
    * doLayout disposes it at the end.
    */
   private NodeMap subtreeLayouts;
   /**
    * placeNodes adds bend points only for value 1 (ALIGN_CENTER); other values add none.
    */
   private int alignment = 0;
   /**
    * placeNodes sets edge ports for value 1 and spreads source ports for value 2; value 0 leaves
    * ports untouched.
    */
   private int layoutStyle = 0;
   public static final int ALIGN_TOP = 0;
   public static final int ALIGN_CENTER = 1;
   public static final int ALIGN_BOTTOM = 2;
   public static final int STYLE_NONE = 0;
   public static final int STYLE_RANKED = 1;
   /**
    * Option key whose marked node becomes the root; the static block resolves it from
    * Layout.ROOT_NODE_OPTION.
    */
   public static final TypeKey<Boolean> ROOT_KEY;

   public TreeLayouter2() {
      this.comparator = new NodeComparator();
   }

   public Comparator<Object> getComparator() {
      return this.comparator;
   }

   public void setComparator(Comparator<Object> comparator) {
      this.comparator = comparator;
   }

   public int getLayoutStyle() {
      return this.layoutStyle;
   }

   public void setLayoutStyle(int layoutStyle) {
      this.layoutStyle = layoutStyle;
   }

   public int getAlignment() {
      return this.alignment;
   }

   public void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   public double getSiblingDistance() {
      return this.siblingDistance;
   }

   public void setSiblingDistance(double siblingDistance) {
      this.siblingDistance = siblingDistance;
   }

   public double getLevelDistance() {
      return this.levelDistance;
   }

   public void setLevelDistance(double levelDistance) {
      this.levelDistance = levelDistance;
   }

   @Override
   public void doLayout(Graph graph) {
      boolean strictMode = AbstractLayouter.isStrictMode();

      try {
         // A graph that is not a tree is rejected before anything is changed.
         if(!Graphs.isTree(graph)) {
            throw new LayoutException("Graph is not a tree");
         }
      } catch (LayoutException e) {
         throw toException(e);
      }

      // A node marked through ROOT_KEY wins; otherwise Graphs.findSourceNode supplies the root.
      Node2 rootNode = GraphUtils.findNodeAt(graph, ROOT_KEY);
      if(rootNode == null) {
         rootNode = Graphs.findSourceNode(graph);
      }

      try {
         // An OrderComparator is handed the root through resolveAmbiguous before any child list is
         // sorted with it.
         if(this.comparator instanceof OrderComparator) {
            ((OrderComparator)this.comparator).resolveAmbiguous(rootNode);
         }
      } catch (LayoutException e) {
         throw toException(e);
      }

      // The edges that point toward the root are turned away from it for the layout; they are
      // turned back once positions are set.
      ElementSet rootEdges = Graphs.directTree(graph, rootNode);

      try {
         this.graph = graph;
         // The root is passed in, so RootedTree does not search for one.
         this.rootedTree = new RootedTree(graph, rootNode);
         app.layout.GraphUtils.resetPaths(graph, true);
         this.subtreeLayouts = graph.createNodeMap();
         // An empty graph skips all four placement steps.
         if(!graph.isEmpty()) {
            // Order matters: children are sorted before contours are merged in list order,
            // contours exist before assignPositions reads their offsets, and placeNodes relies on
            // the x values just set, changing only y.
            this.applyNodeComparator();
            this.computeContours(rootNode);
            this.assignPositions(this.rootedTree);
            this.placeNodes(this.rootedTree);
         }
      } catch (LayoutException e) {
         throw toException(e);
      }

      while(!rootEdges.isEmpty()) {
         Edge edge = rootEdges.head2();

         try {
            // The route is cleared before the edge is turned back.
            graph.getPointList(edge).clear();
            // Each edge that directTree turned is reversed back, so the graph keeps its own edge
            // directions after layout.
            graph.reverseEdge(edge);
            if(strictMode) {
               return;
            }
         } catch (LayoutException e) {
            throw toException(e);
         }
      }

      // Frees the per-node SubtreeLayout map once no positions are derived from it.
      graph.disposeNodeMap(this.subtreeLayouts);
   }

   /**
    * Sorts every node's primary child list with the comparator; computeContours, assignPositions
    * and collectLevels all walk children in this order, so the sort fixes the left-to-right order.
    */
   private void applyNodeComparator() {
      boolean lenient = AbstractLayouter.isLenient();
      if(this.comparator != null) {
         NodeIterator iter = this.graph.nodes();

         do {
            if(!iter.hasMore()) {
               return;
            }

            iter.current2().sortPrimary(this.comparator);
            iter.advance();
         } while(lenient);
      }

   }

   /**
    * Stores in widths[layer] the largest getHeight value among nodes at that depth below node,
    * recursing through the children; widths needs a slot for every depth reached, or the indexing
    * throws.
    */
   private void computeLevelWidths(double[] widths, int layer, Node2 node) {
      widths[layer] = Math.max(widths[layer], this.graph.getHeight(node));
      boolean lenient = AbstractLayouter.isLenient();
      NodeIterator iter = node.primaryCursorView();

      do {
         if(!iter.hasMore()) {
            return;
         }

         this.computeLevelWidths(widths, layer + 1, iter.current2());
         iter.advance();
      } while(lenient);

   }

   /**
    * Sets y only, level by level, and keeps each node's x; bands are stacked from y = 0 downward
    * with levelDistance between them, and each node is centered vertically in its band.
    */
   private void placeNodes(RootedTree tree) {
      Guard[] levels = this.collectLevels(tree);
      boolean strictMode = AbstractLayouter.isStrictMode();
      double[] levelHeights = new double[levels.length];
      int i = 0;
      double start;

      // height of each level is the height of its tallest node
      while(true) {
         if(i < levels.length) {
            Guard level = levels[i];
            start = 0.0D;
            if(strictMode) {
               break;
            }

            double maxHeight = start;
            Cursor2 cursor = level.cursor();

            while(true) {
               if(cursor.hasMore()) {
                  Node2 node = (Node2)cursor.current();
                  maxHeight = Math.max(maxHeight, this.graph.getHeight(node));

                  try {
                     cursor.advance();
                     if(strictMode) {
                        break;
                     }

                     if(!strictMode) {
                        continue;
                     }
                  } catch (LayoutException e) {
                     throw toException(e);
                  }
               }

               levelHeights[i] = maxHeight;
               ++i;
               break;
            }

            if(!strictMode) {
               continue;
            }
         }

         // Starts one gap above zero, so the first step puts the top of level 0's band exactly at
         // 0.
         start = -this.levelDistance;
         break;
      }

      double y = start;
      int j = 0;
      int value;

      placement:
      while(true) {
         styled: {
            unranked: {
               if(j < levels.length) {
                  // y becomes the bottom of band j: heights 30 and 20 with levelDistance 40 center
                  // level 0 at 15 (band 0 to 30) and level 1 at 80 (band 70 to 90).
                  y += this.levelDistance + levelHeights[j];
                  Guard level = levels[j];
                  if(strictMode) {
                     break unranked;
                  }

                  Cursor2 cursor = level.cursor();

                  while(true) {
                     if(cursor.hasMore()) {
                        Node2 node = (Node2)cursor.current();

                        try {
                           // Keeps the x set by assignPositions and centers the node in its band.
                           this.graph.setCenter(node, this.graph.getCenterX(node), y - levelHeights[j] / 2.0D);
                           cursor.advance();
                           if(strictMode) {
                              break;
                           }

                           if(!strictMode) {
                              continue;
                           }
                        } catch (LayoutException e) {
                           throw toException(e);
                        }
                     }

                     ++j;
                     break;
                  }

                  if(!strictMode) {
                     continue;
                  }
               }

               // Style 1 puts each source port half the source's height toward larger y and each
               // target port half the target's height toward smaller y; since edges point away
               // from the root during layout, these are the facing sides of parent and child.
               if(this.layoutStyle == 1) {
                  EdgeIterator edges = this.graph.edges();

                  while(edges.hasMore()) {
                     Edge edge = edges.currentEdge();
                     NodeBounds sourceBounds = this.graph.getNodeBounds(edge.getSource());
                     this.graph.setSourceOffset(edge, new Point(0.0D, sourceBounds.getHeight() / 2.0D));
                     NodeBounds targetBounds = this.graph.getNodeBounds(edge.getTarget());

                     try {
                        this.graph.setTargetOffset(edge, new Point(0.0D, -targetBounds.getHeight() / 2.0D));
                        edges.advance();
                        if(!strictMode) {
                           continue;
                        }

                        break;
                     } catch (LayoutException e) {
                        throw toException(e);
                     }
                  }

                  break styled;
               }
            }

            // Leaves have getSize 0 and are skipped, which also keeps the per-edge slot width from
            // dividing by zero.
            if(this.layoutStyle == 2) {
               NodeIterator nodes = this.graph.nodes();

               nodeLoop:
               do {
                  if(!nodes.hasMore()) {
                     break;
                  }

                  Node2 node = nodes.current2();

                  offsets: {
                     try {
                        value = node.getSize();
                        if(strictMode) {
                           break placement;
                        }

                        if(value <= 0) {
                           break offsets;
                        }
                     } catch (LayoutException e) {
                        throw toException(e);
                     }

                     // spread the outgoing edges evenly over the node's width
                     double x = this.graph.getWidth(node) / node.getSize();
                     // Each edge gets a slot x wide and sits at the slot's middle: width 60 with
                     // three edges gives x = 20 and source offsets -20, 0 and 20.
                     double ixDelta = x / 2.0D;
                     double offset = -this.graph.getWidth(node) / 2.0D + ixDelta;
                     Edge e1 = node.getHead();

                     while(e1 != null) {
                        this.graph.setSourceOffset(e1, new Point(offset, this.graph.getHeight(node) / 2.0D));
                        // Target ends stay at the middle of the child's side that faces the
                        // parent.
                        this.graph.setTargetOffset(e1, new Point(0.0D, -this.graph.getHeight(e1.getTarget()) / 2.0D));
                        offset += x;
                        e1 = e1.nextOutEdge();

                        try {
                           if(strictMode) {
                              continue nodeLoop;
                           }

                           if(strictMode) {
                              break;
                           }
                        } catch (LayoutException e) {
                           throw toException(e);
                        }
                     }
                  }

                  nodes.advance();
               } while(!strictMode);
            }
         }

         value = this.alignment;
         break;
      }

      // Alignment 1 routes the edges of any node with more than one child through two bend points
      // at a shared height, so sibling edges share one horizontal run.
      if(value == 1) {
         // Level 0's band starts at 0, so its height is also its bottom y.
         double levelBottom = levelHeights[0];
         int level = 0;

         levelLoop:
         while(true) {
            int count = level;
            int limit = levels.length - 1;

            while(count < limit) {
               Guard nodes = levels[level];
               // bendY is the top of the next level's band.
               double bendY = levelBottom + this.levelDistance;
               Cursor2 cursor = nodes.cursor();

               while(true) {
                  if(cursor.hasMore()) {
                     Node2 node = (Node2)cursor.current();
                     count = node.getSize();
                     limit = 1;
                     if(strictMode) {
                        break;
                     }

                     bends: {
                        // A node with a single child keeps a straight edge.
                        if(count > limit) {
                           EdgeIterator edges = node.backwardCursorFrom((Edge)null);

                           while(edges.hasMore()) {
                              Guard bendPoints = this.graph.getBendPointChain(edges.currentEdge());

                              try {
                                 // Both bends lie levelDistance / 2.5 above the next band, which
                                 // is 0.6 times levelDistance below this band (24 below for a
                                 // distance of 40); the first bend keeps the source point's x and
                                 // the second the target point's x.
                                 bendPoints.add(new Point(this.graph.getSourcePoint(edges.currentEdge()).getX(), bendY - this.levelDistance / 2.5D));
                                 bendPoints.add(new Point(this.graph.getTargetPoint(edges.currentEdge()).getX(), bendY - this.levelDistance / 2.5D));
                                 this.graph.setBendPoints(edges.currentEdge(), bendPoints);
                                 edges.advance();
                                 if(strictMode) {
                                    break bends;
                                 }

                                 if(strictMode) {
                                    break;
                                 }
                              } catch (LayoutException e) {
                                 throw toException(e);
                              }
                           }
                        }

                        cursor.advance();
                     }

                     if(!strictMode) {
                        continue;
                     }
                  }

                  // Advances to the bottom of the next band, matching the stacking used for y.
                  levelBottom = bendY + levelHeights[level + 1];
                  ++level;
                  if(strictMode) {
                     return;
                  }

                  continue levelLoop;
               }
            }

            return;
         }
      }

   }

   /**
    * Groups nodes by depth into one Guard per level, sized by the tree's height so that the
    * deepest rank fits. The walk uses the Guard as a stack, so it is depth-first; each child's
    * rank is its parent's plus one, which yields correct levels whatever the visiting order, and
    * placeNodes does not depend on order within a level.
    */
   private Guard[] collectLevels(RootedTree t) {
      Guard[] levels = new Guard[t.height()];
      boolean strictMode = AbstractLayouter.isStrictMode();

      int m;
      for(m = 0; m < levels.length; ++m) {
         levels[m] = new Guard();
         if(strictMode) {
            break;
         }
      }

      NodeMap ranks = Factory.createSourceReadable();
      Node2 next = t.getRoot();
      m = 0;
      ranks.set(next, m);
      levels[0].addLast(next);
      Guard queue = new Guard();
      queue.pushFirst(next);

      while(true) {
         while(!queue.isEmpty()) {
            next = (Node2)queue.pollFirst();
            int currentRank = ranks.readInt(next);
            if(currentRank > m) {
               m = currentRank;
            }

            NodeIterator iter = next.primaryCursorView();

            while(true) {
               if(iter.hasMore()) {
                  Node2 succ = iter.current2();
                  int childRank = currentRank + 1;
                  ranks.set(succ, childRank);
                  levels[childRank].addLast(succ);
                  queue.pushFirst(succ);
                  iter.advance();
                  if(strictMode) {
                     break;
                  }

                  if(!strictMode) {
                     continue;
                  }
               }

               if(strictMode) {
                  return levels;
               }
               break;
            }
         }

         return levels;
      }
   }

   /**
    * Sets x top-down: the root goes to 0 and each child to its parent's x plus the offset in its
    * SubtreeLayout, so a parent at 0 with child offsets -25 and 25 puts them at -25 and 25. A node
    * is pushed only after its own x is set, so every parent is placed before its children read it.
    * Needs graph and subtreeLayouts from doLayout and a layout for every non-root node; the root's
    * own offset is not read.
    */
   public void assignPositions(RootedTree t) {
      Guard queue = new Guard();
      boolean lenient = AbstractLayouter.isLenient();
      Node2 root = t.getRoot();

      try {
         if(root != null) {
            queue.pushFirst(root);
            // Keeps the root's y; placeNodes sets y later.
            this.graph.setCenter(root, 0.0D, this.graph.getCenterY(root));
         }
      } catch (LayoutException e) {
         throw toException(e);
      }

      while(!queue.isEmpty()) {
         Node2 parent = (Node2)queue.pollFirst();
         NodeIterator iter = parent.primaryCursorView();

         while(true) {
            if(iter.hasMore()) {
               Node2 next = iter.current2();
               SubtreeLayout info = (SubtreeLayout)this.subtreeLayouts.read(next);
               this.graph.setCenter(next, this.graph.getCenterX(parent) + info.offset, this.graph.getCenterY(next));
               queue.pushFirst(next);
               iter.advance();
               if(!lenient) {
                  break;
               }

               if(lenient) {
                  continue;
               }
            }

            if(!lenient) {
               return;
            }
            break;
         }
      }
   }

   /**
    * Builds each node's SubtreeLayout with an explicit stack and a visited map: an unvisited node
    * on top gets its children pushed above it and is marked visited, and it is only merged when it
    * comes to the top again.
    */
   private void computeContours(Node2 root) {
      boolean strictMode = AbstractLayouter.isStrictMode();
      Guard Q = new Guard();

      try {
         if(root != null) {
            Q.add(root);
         }
      } catch (LayoutException e) {
         throw toException(e);
      }

      NodeMap visited = Factory.createSourceReadable();

      // post-order walk: a node is merged once its children have been handled
      while(true) {
         boolean empty = Q.isEmpty();

         queueLoop:
         while(true) {
            if(!empty) {
               Node2 node = (Node2)Q.peekFirst();

               handled: {
                  expand: {
                     merge: {
                        try {
                           if(!visited.readBoolean(node)) {
                              break expand;
                           }

                           // A visited node is finished here: it is popped, and a leaf gets a
                           // single-segment layout from its own width.
                           Q.pollFirst();
                           if(!this.rootedTree.isLeaf(node)) {
                              break merge;
                           }
                        } catch (LayoutException e) {
                           throw toException(e);
                        }

                        try {
                           this.subtreeLayouts.set(node, new TreeLayouter2.SubtreeLayout(this, node));
                           if(strictMode) {
                              break merge;
                           }

                           break handled;
                        } catch (LayoutException e) {
                           throw toException(e);
                        }
                     }

                     // The merged layout starts from the first child's contour Guards themselves,
                     // not copies, so extending the merged contours also changes that child's; the
                     // frame's origin is the first child, and later children get offsets relative
                     // to it.
                     NodeList2 children = new NodeList2(node.primaryCursorView());
                     TreeLayouter2.SubtreeLayout firstLayout = (TreeLayouter2.SubtreeLayout)this.subtreeLayouts.read(children.first());
                     TreeLayouter2.SubtreeLayout merged = new TreeLayouter2.SubtreeLayout(this, firstLayout.leftContour, firstLayout.rightContour, 0.0D);

                     singleChild: {
                        try {
                           // A single child sits directly below the parent with offset 0; only the
                           // parent's segment is prepended to both contours.
                           if(children.size() == 1) {
                              merged.leftContour.addFirst(new TreeLayouter2.ContourSegment(this.graph.getWidth(node) / 2.0D, 0.0D));
                              merged.rightContour.addFirst(new TreeLayouter2.ContourSegment(this.graph.getWidth(node) / 2.0D, 0.0D));
                              this.subtreeLayouts.set(node, merged);
                              if(!strictMode) {
                                 break singleChild;
                              }
                           }
                        } catch (LayoutException e) {
                           throw toException(e);
                        }

                        Node2 firstChild = children.first();
                        TreeLayouter2.SubtreeLayout childLayout = (TreeLayouter2.SubtreeLayout)this.subtreeLayouts.read(firstChild);
                        NodeIterator childIter = children.iterator4();

                        childLoop:
                        while(true) {
                           boolean more = childIter.hasMore();

                           siblingLoop:
                           while(true) {
                              if(more) {
                                 Node2 child = childIter.current2();
                                 // The first child defines the frame and needs no offset.
                                 empty = child.equals(children.first());
                                 if(strictMode) {
                                    continue queueLoop;
                                 }

                                 if(!empty) {
                                    childLayout = (TreeLayouter2.SubtreeLayout)this.subtreeLayouts.read(child);
                                    Cursor2 rCursor = merged.rightContour.cursor();
                                    Cursor2 lCursor = childLayout.leftContour.cursor();
                                    // Starts high, so the first compared depth sets it.
                                    double minDistance = 2.147483647E9D;
                                    double yr = 0.0D;
                                    double yl = 0.0D;

                                    // smallest gap between the merged right contour and the child's left contour
                                    while(rCursor.hasMore()) {
                                       more = lCursor.hasMore();
                                       if(strictMode) {
                                          continue siblingLoop;
                                       }

                                       if(!more) {
                                          break;
                                       }

                                       TreeLayouter2.ContourSegment right = (TreeLayouter2.ContourSegment)rCursor.current();
                                       rCursor.advance();
                                       TreeLayouter2.ContourSegment left = (TreeLayouter2.ContourSegment)lCursor.current();
                                       lCursor.advance();
                                       // yr and yl are the running x positions of the two contours
                                       // at the current depth, each the sum of the segment offsets
                                       // so far, with the child taken at offset 0.
                                       yr += right.offset;
                                       yl += left.offset;
                                       // Center distance minus both half widths gives the free
                                       // space between the two nodes at this depth; a negative
                                       // value means they overlap.
                                       minDistance = Math.min(minDistance, yl - yr - right.halfWidth - left.halfWidth);
                                       if(strictMode) {
                                          break;
                                       }
                                    }

                                    // Moves the child so the tightest gap equals siblingDistance:
                                    // two leaves 30 wide give 0 - 0 - 15 - 15 = -30, so with
                                    // distance 20 the child's offset is 50 and their edges are 20
                                    // apart.
                                    childLayout.offset = this.siblingDistance - minDistance;
                                    double shiftedYl = yl + childLayout.offset;
                                    TreeLayouter2.ContourSegment head = (TreeLayouter2.ContourSegment)childLayout.rightContour.peekFirstValue();

                                    adopt: {
                                       extended: {
                                          extendRight: {
                                             try {
                                                // The head of the child's right contour now holds
                                                // its offset, so that contour, which becomes the
                                                // merged right contour, is expressed in the merged
                                                // frame.
                                                head.offset = childLayout.offset;
                                                if(!rCursor.hasMore() || lCursor.hasMore()) {
                                                   break extendRight;
                                                }
                                             } catch (LayoutException e) {
                                                throw toException(e);
                                             }

                                             // the merged side reaches deeper: carry its right contour over to the child
                                             double delta = yr - this.totalOffset(childLayout.rightContour);

                                             // The first carried segment's offset is re-based from
                                             // the merged right contour's position yr to the end
                                             // of the child's right contour given by totalOffset;
                                             // later segments keep their relative offsets.
                                             while(rCursor.hasMore()) {
                                                TreeLayouter2.ContourSegment segment = (TreeLayouter2.ContourSegment)rCursor.current();
                                                rCursor.advance();
                                                childLayout.rightContour.addLast(new TreeLayouter2.ContourSegment(segment.halfWidth, segment.offset + delta));
                                                delta = 0.0D;

                                                try {
                                                   if(strictMode) {
                                                      break adopt;
                                                   }

                                                   if(!strictMode) {
                                                      continue;
                                                   }
                                                } catch (LayoutException e) {
                                                   throw toException(e);
                                                }

                                                break;
                                             }

                                             try {
                                                if(!strictMode) {
                                                   break extended;
                                                }
                                             } catch (LayoutException e) {
                                                throw toException(e);
                                             }
                                          }

                                          // Reached only when the merged right contour is
                                          // exhausted; equal depths need no extension.
                                          try {
                                             if(rCursor.hasMore()) {
                                                break extended;
                                             }

                                             if(!lCursor.hasMore()) {
                                                break extended;
                                             }
                                          } catch (LayoutException e) {
                                             throw toException(e);
                                          }

                                          // the child reaches deeper: extend the merged left contour
                                          double delta = shiftedYl - this.totalOffset(merged.leftContour);

                                          // shiftedYl is the child's deepest left-contour position
                                          // in the merged frame; subtracting the end of the merged
                                          // left contour re-bases only the first appended segment.
                                          while(true) {
                                             if(!lCursor.hasMore()) {
                                                break;
                                             }

                                             TreeLayouter2.ContourSegment segment = (TreeLayouter2.ContourSegment)lCursor.current();
                                             lCursor.advance();
                                             merged.leftContour.addLast(new TreeLayouter2.ContourSegment(segment.halfWidth, segment.offset + delta));
                                             delta = 0.0D;

                                             try {
                                                if(strictMode) {
                                                   break adopt;
                                                }

                                                if(strictMode) {
                                                   break;
                                                }
                                             } catch (LayoutException e) {
                                                throw toException(e);
                                             }
                                          }
                                       }

                                       // The newest child's right contour becomes the merged right
                                       // contour.
                                       merged.rightContour = childLayout.rightContour;
                                    }

                                    // Stored after each child, so the node's entry is complete
                                    // once the last child is merged.
                                    this.subtreeLayouts.set(node, merged);
                                 }

                                 childIter.advance();
                                 if(!strictMode) {
                                    break;
                                 }
                              }

                              // center the children below the parent
                              double shift = -childLayout.offset / 2.0D;
                              // The shift is minus half the last child's offset: offsets 0, 50 and
                              // 100 become -50, 0 and 50. Each child's offset and both of its
                              // contour heads move, so the merged contours, whose heads belong to
                              // the first and last children, move with them.
                              NodeIterator shiftIter = children.iterator4();

                              while(true) {
                                 if(shiftIter.hasMore()) {
                                    Node2 child = shiftIter.current2();
                                    TreeLayouter2.SubtreeLayout layout = (TreeLayouter2.SubtreeLayout)this.subtreeLayouts.read(child);
                                    layout.offset += shift;
                                    ((TreeLayouter2.ContourSegment)layout.rightContour.peekFirstValue()).offset += shift;
                                    TreeLayouter2.ContourSegment leftHead = (TreeLayouter2.ContourSegment)layout.leftContour.peekFirstValue();

                                    try {
                                       leftHead.offset += shift;
                                       shiftIter.advance();
                                       if(strictMode) {
                                          break;
                                       }

                                       if(!strictMode) {
                                          continue;
                                       }
                                    } catch (LayoutException e) {
                                       throw toException(e);
                                    }
                                 }

                                 // The parent's own segment sits at offset 0 in its frame, above
                                 // the centered children.
                                 merged.leftContour.addFirst(new TreeLayouter2.ContourSegment(this.graph.getWidth(node) / 2.0D, 0.0D));
                                 break;
                              }

                              merged.rightContour.addFirst(new TreeLayouter2.ContourSegment(this.graph.getWidth(node) / 2.0D, 0.0D));
                              break childLoop;
                           }
                        }
                     }

                     if(!strictMode) {
                        break handled;
                     }
                  }

                  Node2 top = (Node2)Q.peekFirst();
                  NodeIterator succ = top.primaryCursorView();

                  while(true) {
                     if(succ.hasMore()) {
                        Node2 child = succ.current2();

                        try {
                           Q.pushFirst(child);
                           succ.advance();
                           if(strictMode) {
                              break;
                           }

                           if(!strictMode) {
                              continue;
                           }
                        } catch (LayoutException e) {
                           throw toException(e);
                        }
                     }

                     visited.set(top, true);
                     break;
                  }
               }

               if(!strictMode) {
                  break;
               }
            }

            return;
         }
      }
   }

   /**
    * Sums the offsets of a contour's segments, which gives the x of its deepest node relative to
    * the contour's frame.
    */
   private double totalOffset(Guard contour) {
      double sum = 0.0D;
      boolean lenient = AbstractLayouter.isLenient();
      Cursor2 iter = contour.cursor();

      double result;
      do {
         if(!iter.hasMore()) {
            result = sum;
            return result;
         }

         sum += ((TreeLayouter2.ContourSegment)iter.current()).offset;
         result = sum;
         iter.advance();
      } while(lenient);

      return result;
   }

   /**
    * Returns the exception as given; callers throw the result.
    */
   private static LayoutException toException(LayoutException e) {
      return e;
   }

   static {
      ROOT_KEY = Layout.ROOT_NODE_OPTION;
   }

   /**
    * Per-node result of computeContours: offset is the node's x relative to its parent's x, and
    * the two Guards hold one ContourSegment per depth from this node down, for the leftmost and
    * the rightmost nodes.
    */
   static class SubtreeLayout {
      double offset;
      Guard rightContour;
      Guard leftContour;
      private final TreeLayouter2 owner;

      SubtreeLayout(TreeLayouter2 owner) {
         this(owner, new Guard(), new Guard(), 0.0D);
      }

      /**
       * A leaf's contours are one segment each, half its width at offset 0; widths come from
       * owner.graph, so graph must be set first.
       */
      SubtreeLayout(TreeLayouter2 owner, Node2 node) {
         this(owner);
         TreeLayouter2.ContourSegment cs = new TreeLayouter2.ContourSegment(owner.graph.getWidth(node) / 2.0D, 0.0D);
         this.leftContour.addFirst(cs);
         // A separate segment object for the right side keeps the two heads independent, so the
         // centering step in computeContours, which shifts both heads, moves each by the shift
         // exactly once.
         cs = new TreeLayouter2.ContourSegment(owner.graph.getWidth(node) / 2.0D, 0.0D);
         this.rightContour.addFirst(cs);
      }

      /**
       * Keeps the Guards it is given without copying them.
       */
      SubtreeLayout(TreeLayouter2 owner, Guard leftContour, Guard rightContour, double offset) {
         this.owner = owner;
         this.leftContour = leftContour;
         this.rightContour = rightContour;
         this.offset = offset;
      }

      @Override
      public String toString() {
         return "offset=" + this.offset;
      }
   }

   /**
    * One depth of a contour: halfWidth is half the width of the outermost node there, and offset
    * is its x change from the segment above, so summing offsets gives x in the subtree's frame.
    */
   static class ContourSegment {
      double halfWidth;
      double offset;

      ContourSegment(double halfWidth, double offset) {
         this.halfWidth = halfWidth;
         this.offset = offset;
      }

      @Override
      public String toString() {
         return "{offset:" + this.offset + " hw:" + this.halfWidth + "}";
      }
   }
}
