package app.bus.routing;

import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Attribute;
import app.layout.Block;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.NodeBounds;
import app.layout.Rectangle2;

/**
 * Chain link that routes orthogonal connectors between node bounds.
 */
public class ConnectorRouter extends ChainLink {

    /**
     * Must be non-null for source sides 4, 2 and 8, where its coordinates are read. Any other side
     * stores it as is.
     */
    private Point anchorPoint;
    /**
     * When set, detour limits are snapped to the grid before being passed to hasMinGaps.
     */
    private boolean avoidObstacles;
    /**
     * Clearance kept between route legs and node edges, in the same units as the bounds.
     */
    private double minDistance = 10.0;
    private Point gridOffset;

    /**
     * Builds an orthogonal route between two nodes' attachments and returns its points in the
     * original orientation. The bounds and anchors are first turned so the source side takes one
     * fixed orientation. Every leg is then laid out in that frame, and each point is turned back
     * at the end. Both attachments need an owner, and anchorPoint must be set whenever the source
     * side is 4, 2 or 8.
     */
    private Guard routeBetween(Graph graph, Node2 from, Node2 to,
            Attribute fromAttachment, Attribute toAttachment) {
        Guard route = new Guard();

        NodeBounds sourceBounds = graph.getBounds(from);
        NodeBounds targetBounds = graph.getBounds(to);

        int sourceSide = fromAttachment.getOwner().getSide();
        int targetSide = toAttachment.getOwner().getSide();

        // The scene is rotated so that every source side is routed the same way;
        // the finished route is rotated back at the end
        double m00 = 1.0, m01 = 0.0, m10 = 0.0, m11 = 1.0;

        // Any other source side keeps the identity matrix. Each case turns a rectangle by moving
        // its far corner. For side 4, x spans [y, y + h] and y spans [-(x + w), -x], so a 20 by 10
        // box at (0, 0) becomes a 10 by 20 box at (0, -20). Width and height swap only on the
        // quarter turns, 4 and 8.
        switch (sourceSide) {
            case 4:
                m00 = 0; m01 = -1; m10 = 1; m11 = 0;
                sourceBounds = new Rectangle2(sourceBounds.getY(), -(sourceBounds.getX() + sourceBounds.getWidth()),
                        sourceBounds.getHeight(), sourceBounds.getWidth());
                targetBounds = new Rectangle2(targetBounds.getY(), -(targetBounds.getX() + targetBounds.getWidth()),
                        targetBounds.getHeight(), targetBounds.getWidth());
                // The grid offset goes through the same map as the bounds, so grid positions stay
                // aligned with the turned scene. It is kept in a field, so each call replaces the
                // value left by the previous one.
                this.gridOffset = new Point(anchorPoint.getY(), -anchorPoint.getX());
                // The target side is re-expressed in the turned frame. The inner switches below
                // handle only the single flags 1, 2, 4 and 8, and any other value skips them.
                targetSide = rotateFlags(targetSide, (byte) 2);
                break;

            case 2:
                m00 = -1; m01 = 0; m10 = 0; m11 = -1;
                sourceBounds = new Rectangle2(-(sourceBounds.getX() + sourceBounds.getWidth()),
                        -(sourceBounds.getY() + sourceBounds.getHeight()),
                        sourceBounds.getWidth(), sourceBounds.getHeight());
                targetBounds = new Rectangle2(-(targetBounds.getX() + targetBounds.getWidth()),
                        -(targetBounds.getY() + targetBounds.getHeight()),
                        targetBounds.getWidth(), targetBounds.getHeight());
                this.gridOffset = new Point(-anchorPoint.getX(), -anchorPoint.getY());
                targetSide = rotateFlags(targetSide, (byte) 1);
                break;

            case 8:
                m00 = 0; m01 = 1; m10 = -1; m11 = 0;
                sourceBounds = new Rectangle2(-(sourceBounds.getY() + sourceBounds.getHeight()),
                        sourceBounds.getX(),
                        sourceBounds.getHeight(), sourceBounds.getWidth());
                targetBounds = new Rectangle2(-(targetBounds.getY() + targetBounds.getHeight()),
                        targetBounds.getX(),
                        targetBounds.getHeight(), targetBounds.getWidth());
                this.gridOffset = new Point(-anchorPoint.getY(), anchorPoint.getX());
                targetSide = rotateFlags(targetSide, (byte) 0);
                break;

            default:
                // With no turn, the field holds the same object as anchorPoint.
                this.gridOffset = anchorPoint;
                break;
        }

        // Undefined anchors are placed by the router, defined ones are rotated with the scene
        Attribute fromAnchor;
        if (!fromAttachment.isDefined()) {
            // After the turn every source sits on the same side, so a fixed side is passed instead
            // of the original one.
            fromAnchor = adjustPoint(fromAttachment, sourceBounds, Block.DEFAULT.getSide());
        } else {
            double anchorX = fromAttachment.getX();
            double anchorY = fromAttachment.getY();
            // Defined anchors are offsets from the node center, so only the turn applies, with no
            // translation. With source side 4, an anchor of (3, 0) becomes (0, -3).
            double newX = anchorX * m00 + anchorY * m10;
            double newY = anchorX * m01 + anchorY * m11;
            fromAnchor = Attribute.create(newX, newY, fromAttachment.getOwner(), fromAttachment.getDirection());
        }

        Attribute toAnchor;
        if (!toAttachment.isDefined()) {
            toAnchor = adjustPoint(toAttachment, targetBounds, targetSide);
        } else {
            double anchorX = toAttachment.getX();
            double anchorY = toAttachment.getY();
            double newX = anchorX * m00 + anchorY * m10;
            double newY = anchorX * m01 + anchorY * m11;
            toAnchor = Attribute.create(newX, newY, toAttachment.getOwner(), toAttachment.getDirection());
        }

        byte connectorDirection;
        // Reference comparison: two distinct nodes with equal bounds still go through sideBetween.
        if (from == to) {
            // Self loop
            connectorDirection = 8;
        } else {
            // Computed from the turned bounds, so the result describes the target's position
            // relative to the already turned source.
            connectorDirection = sideBetween(sourceBounds, targetBounds);
        }

        double sourceX = sourceBounds.getX();
        double sourceY = sourceBounds.getY();
        double targetX = targetBounds.getX();
        double targetY = targetBounds.getY();

        double sourceHeight = sourceBounds.getHeight();
        double sourceWidth = sourceBounds.getWidth();
        double targetHeight = targetBounds.getHeight();
        double targetWidth = targetBounds.getWidth();

        double sourceCenterX = sourceX + 0.5 * sourceWidth;
        double sourceCenterY = sourceY + 0.5 * sourceHeight;
        double targetCenterX = targetX + 0.5 * targetWidth;
        double targetCenterY = targetY + 0.5 * targetHeight;

        // Anchors are offsets from the node centers
        double fromX = sourceCenterX + fromAnchor.getX();
        double fromY = sourceCenterY + fromAnchor.getY();
        double toX = targetCenterX + toAnchor.getX();
        double toY = targetCenterY + toAnchor.getY();

        // Every later leg is measured from the route's current end through lastX and lastY, so the
        // legs must be added in the order written.
        route.add(new Point(fromX, fromY));

        // Throughout, the arithmetic treats down as decreasing y and up as increasing y: a down
        // leg of fromY - toY ends on toY. The third argument is true on legs that end a clearance
        // past an edge, and false on legs that end on a target coordinate or a midpoint. A
        // direction outside 0 to 8 leaves only the start point.
        switch (connectorDirection) {
            case 0: {
                double rightGap = sourceX + sourceWidth - fromX;
                double targetRightGap = targetX + targetWidth - fromX;
                double toOffset = toX - fromX;
                double sourceBottom = sourceY + sourceHeight;
                double targetTop = targetY;
                double limit;
                if (this.avoidObstacles) {
                    // The limit is the line a detour past the source's far edge would follow; it
                    // is snapped only when obstacle avoidance is on. It is passed with the two
                    // facing edges to hasMinGaps to choose between the tight and the wide detour.
                    limit = snapToGrid(sourceY + sourceHeight + minDistance, true, true);
                } else {
                    limit = sourceY + sourceHeight + minDistance;
                }

                switch (targetSide) {
                    case 1:
                        // Ends at sourceY - minDistance, clearing the source edge by minDistance
                        // before the first horizontal leg.
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (toOffset > rightGap + minDistance) {
                            extendRight(route, toOffset, false);
                            extendUp(route, toY - lastY(route), false);
                        } else {
                            extendRight(route, rightGap + minDistance, true);
                            if (hasMinGaps(sourceBottom, targetTop, limit)) {
                                extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            } else {
                                // Runs along the middle of the gap between the source's far edge
                                // and targetY. With a source edge at 40 and targetY 60, the leg
                                // ends at y 50.
                                extendUp(route, sourceY + sourceHeight + 0.5 * (targetY - (sourceY + sourceHeight))
                                        - lastY(route), false);
                            }
                            extendLeft(route, lastX(route) - toX, false);
                            extendUp(route, toY - lastY(route), false);
                        }
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (targetRightGap > rightGap) {
                            extendRight(route, targetRightGap + minDistance, true);
                        } else {
                            extendRight(route, rightGap + minDistance, true);
                        }
                        extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                        extendLeft(route, lastX(route) - toX, false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        // Taking the larger right gap clears both nodes' right edges by
                        // minDistance.
                        extendRight(route, Math.max(targetRightGap, rightGap) + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (targetRightGap > rightGap) {
                            extendRight(route, targetRightGap + minDistance, true);
                        } else {
                            extendRight(route, rightGap + minDistance, true);
                        }
                        extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                        extendLeft(route, lastX(route) - targetX + minDistance, true);
                        extendDown(route, lastY(route) - toY, false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            case 1: {
                boolean leftOfTarget = fromX < targetX;
                boolean rightOfTarget = fromX > targetX + targetWidth;

                switch (targetSide) {
                    case 1:
                        if (leftOfTarget) {
                            // Clears targetY rather than sourceY by minDistance.
                            extendDown(route, fromY - targetY + minDistance, true);
                            extendRight(route, toX - fromX, false);
                        } else if (rightOfTarget) {
                            extendDown(route, fromY - targetY + minDistance, true);
                            extendLeft(route, fromX - toX, false);
                        } else {
                            extendDown(route, fromY - sourceY + minDistance, true);
                            extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                            extendDown(route, sourceY - targetY, true);
                            extendLeft(route, lastX(route) - toX, false);
                        }
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2: {
                        // Horizontal overlap of both nodes
                        double overlapStart = sourceX;
                        if (targetX > sourceX) {
                            overlapStart = targetX;
                        }
                        double overlapEnd = targetX + targetWidth;
                        if (sourceX + sourceWidth < targetX + targetWidth) {
                            overlapEnd = sourceX + sourceWidth;
                        }
                        double overlapMiddle = overlapStart + 0.5 * (overlapEnd - overlapStart);

                        if (fromAttachment.isDefined() && toAttachment.isDefined()) {
                            // The 0.001 tolerance treats nearly equal x values as aligned, so a
                            // single straight leg is used instead of a tiny jog.
                            if (Math.abs(fromX - toX) < 0.001) {
                                extendDown(route, fromY - toY, false);
                            } else {
                                extendDown(route, fromY - sourceY + minDistance, true);
                                extendRight(route, toX - fromX, false);
                                extendDown(route, lastY(route) - toY, false);
                            }
                        } else if (fromAttachment.isDefined()) {
                            if (fromX >= overlapStart && fromX <= overlapEnd) {
                                extendDown(route, fromY - toY, false);
                            } else {
                                extendDown(route, fromY - sourceY + minDistance, true);
                                extendRight(route, overlapMiddle - fromX, false);
                                extendDown(route, sourceY - toY - minDistance, false);
                            }
                        } else if (toAttachment.isDefined()) {
                            if (toX >= overlapStart && toX <= overlapEnd) {
                                // Restarts the route on the source edge directly in line with the
                                // target anchor, dropping the computed start point so the
                                // connector is one straight leg.
                                route.clear();
                                route.add(new Point(toX, sourceY));
                                extendDown(route, fromY - toY, false);
                            } else {
                                extendDown(route, fromY - sourceY + minDistance, true);
                                extendRight(route, toX - fromX, false);
                                extendDown(route, sourceY - toY - minDistance, false);
                            }
                        } else {
                            // With neither anchor defined, the connector becomes one straight leg
                            // through the middle of the overlap. It runs from the source edge to
                            // the target edge at targetY + targetHeight.
                            route.clear();
                            route.add(new Point(overlapMiddle, sourceY));
                            extendDown(route, sourceY - (targetY + targetHeight), false);
                        }
                        break;
                    }
                    case 4:
                        if (rightOfTarget) {
                            extendDown(route, fromY - toY, false);
                            extendLeft(route, fromX - toX, false);
                        } else {
                            extendDown(route, fromY - sourceY + minDistance, true);
                            extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                            extendLeft(route, lastX(route) - toX, false);
                        }
                        break;
                    case 8:
                        if (leftOfTarget) {
                            extendDown(route, fromY - toY, false);
                            extendRight(route, toX - fromX, false);
                        } else {
                            extendDown(route, fromY - sourceY + minDistance, true);
                            extendLeft(route, fromX - targetX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                            extendRight(route, toX - lastX(route), false);
                        }
                        break;
                }
                break;
            }

            case 4: {
                double sourceRight = sourceX + sourceWidth;
                double targetLeft = targetX;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceX + sourceWidth + minDistance, true, true);
                } else {
                    limit = sourceX + sourceWidth + minDistance;
                }

                switch (targetSide) {
                    case 1:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        extendRight(route, toX - fromX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(sourceRight, targetLeft, limit)) {
                            extendRight(route, sourceX + sourceWidth + minDistance - fromX, true);
                            extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                            extendRight(route, toX - lastX(route), false);
                        } else {
                            extendRight(route, targetX + targetWidth + minDistance - fromX, true);
                            extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                            extendLeft(route, lastX(route) - toX, false);
                        }
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(sourceRight, targetLeft, limit)) {
                            extendRight(route, sourceX + sourceWidth + minDistance - fromX, true);
                        } else {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                        }
                        extendUp(route, toY - lastY(route), false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            case 5: {
                double targetRight = targetX + targetWidth;
                double sourceLeft = sourceX;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceX - minDistance, false, true);
                } else {
                    limit = sourceX - minDistance;
                }

                switch (targetSide) {
                    case 1:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        extendLeft(route, fromX - toX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetRight, sourceLeft, limit)) {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                        } else {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                        }
                        extendUp(route, minDistance + targetY + targetHeight - lastY(route), true);
                        extendLeft(route, lastX(route) - toX, false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetRight, sourceLeft, limit)) {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                        } else {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                        }
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        extendLeft(route, fromX - targetX + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            case 7: {
                double targetBottom = targetY + targetHeight;
                double sourceTop = sourceY;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceY - minDistance, false, false);
                } else {
                    limit = sourceY - minDistance;
                }

                switch (targetSide) {
                    case 1:
                        extendDown(route, fromY - targetY + minDistance, true);
                        extendLeft(route, fromX - toX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetBottom, sourceTop, limit)) {
                            extendLeft(route, fromX - toX, false);
                            extendDown(route, lastY(route) - toY, false);
                        } else {
                            extendRight(route, sourceX + sourceWidth + minDistance - lastX(route), true);
                            extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            extendLeft(route, lastX(route) - toX, false);
                            extendDown(route, lastY(route) - toY, false);
                        }
                        break;
                    case 4:
                        extendDown(route, fromY - toY, false);
                        extendLeft(route, fromX - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetBottom, sourceTop, limit)) {
                            extendLeft(route, fromX - targetX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                        } else {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                            extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            extendLeft(route, lastX(route) - targetX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                        }
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            case 6: {
                double targetBottom = targetY + targetHeight;
                double sourceTop = sourceY;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceY - minDistance, false, false);
                } else {
                    limit = sourceY - minDistance;
                }

                switch (targetSide) {
                    case 1:
                        extendDown(route, fromY - targetY + minDistance, true);
                        extendRight(route, toX - fromX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetBottom, sourceTop, limit)) {
                            extendRight(route, toX - fromX, false);
                            extendDown(route, lastY(route) - toY, false);
                        } else {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                            extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            extendRight(route, toX - lastX(route), false);
                            extendDown(route, lastY(route) - toY, false);
                        }
                        break;
                    case 4:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetBottom, sourceTop, limit)) {
                            extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                            extendDown(route, lastY(route) - toY, false);
                        } else {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                            extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            extendRight(route, targetX + targetWidth + minDistance - lastX(route), true);
                            extendDown(route, lastY(route) - toY, false);
                        }
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendDown(route, fromY - toY, false);
                        extendRight(route, toX - fromX, false);
                        break;
                }
                break;
            }

            case 2: {
                double sourceDepth = fromY - sourceY;
                double targetDepth = fromY - targetY;
                double toDepth = fromY - toY;
                double sourceRight = sourceX + sourceWidth;
                double targetLeft = targetX;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceX + sourceWidth + minDistance, true, true);
                } else {
                    limit = sourceX + sourceWidth + minDistance;
                }

                switch (targetSide) {
                    case 1:
                        // sourceDepth > targetDepth means sourceY < targetY. The first leg goes to
                        // whichever edge lies farther down, so it clears both nodes.
                        if (sourceDepth > targetDepth) {
                            extendDown(route, fromY - sourceY + minDistance, true);
                        } else {
                            extendDown(route, fromY - targetY + minDistance, true);
                        }
                        extendRight(route, toX - fromX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(sourceRight, targetLeft, limit)) {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                            extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                        } else {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                            // Compares the source's far edge plus minDistance with the target's
                            // far edge. When the source value is greater, the route climbs to it;
                            // otherwise it climbs to minDistance above the target.
                            if (sourceY + sourceHeight + minDistance > targetY + targetHeight) {
                                extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            } else {
                                extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                            }
                        }
                        extendRight(route, toX - lastX(route), false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        if (sourceDepth > targetDepth) {
                            extendDown(route, fromY - sourceY + minDistance, true);
                        } else {
                            extendDown(route, fromY - targetY + minDistance, true);
                        }
                        extendRight(route, targetX + targetWidth - fromX + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        // Checks whether the target point lies at least minDistance beyond the
                        // source edge. If it does, two legs reach it directly; otherwise the route
                        // first clears the source and then detours.
                        if (toDepth >= sourceDepth + minDistance) {
                            extendDown(route, toDepth, false);
                            extendRight(route, toX - fromX, false);
                        } else {
                            extendDown(route, sourceDepth + minDistance, true);
                            if (hasMinGaps(sourceRight, targetLeft, limit)) {
                                extendRight(route, sourceX + sourceWidth + minDistance - lastX(route), true);
                            } else {
                                // Ends halfway between the source's right edge and targetX. With a
                                // source right edge of 100 and targetX 140, the leg ends at x 120.
                                extendRight(route, targetX - 0.5 * (targetX - (sourceX + sourceWidth)) - lastX(route),
                                        false);
                            }
                            extendUp(route, toY - lastY(route), false);
                            extendRight(route, toX - lastX(route), false);
                        }
                        break;
                }
                break;
            }

            case 3: {
                double sourceDepth = fromY - sourceY;
                double targetDepth = fromY - targetY;
                double toDepth = fromY - toY;
                double targetRight = targetX + targetWidth;
                double sourceLeft = sourceX;
                double limit;
                if (this.avoidObstacles) {
                    limit = snapToGrid(sourceX - minDistance, false, true);
                } else {
                    limit = sourceX - minDistance;
                }

                switch (targetSide) {
                    case 1:
                        if (sourceDepth > targetDepth) {
                            extendDown(route, fromY - sourceY + minDistance, true);
                        } else {
                            extendDown(route, fromY - targetY + minDistance, true);
                        }
                        extendLeft(route, fromX - toX, false);
                        extendUp(route, toY - lastY(route), false);
                        break;
                    case 2:
                        extendDown(route, fromY - sourceY + minDistance, true);
                        if (hasMinGaps(targetRight, sourceLeft, limit)) {
                            extendLeft(route, fromX - sourceX + minDistance, true);
                            extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                        } else {
                            extendRight(route, sourceX + sourceWidth - fromX + minDistance, true);
                            if (sourceY + sourceHeight + minDistance > targetY + targetHeight) {
                                extendUp(route, sourceY + sourceHeight + minDistance - lastY(route), true);
                            } else {
                                extendUp(route, targetY + targetHeight + minDistance - lastY(route), true);
                            }
                        }
                        extendLeft(route, lastX(route) - toX, false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        if (toDepth >= sourceDepth + minDistance) {
                            extendDown(route, toDepth, false);
                            extendLeft(route, fromX - toX, false);
                        } else {
                            extendDown(route, sourceDepth + minDistance, true);
                            if (hasMinGaps(targetRight, sourceLeft, limit)) {
                                extendLeft(route, fromX - sourceX + minDistance, true);
                            } else {
                                // Ends halfway between the target's right edge and sourceX. With a
                                // target right edge of 60 and sourceX 100, the leg ends at x 80.
                                extendLeft(route, fromX - (targetX + targetWidth)
                                        - 0.5 * (sourceX - (targetX + targetWidth)), false);
                            }
                            extendUp(route, toY - lastY(route), false);
                            extendLeft(route, lastX(route) - toX, false);
                        }
                        break;
                    case 8:
                        if (sourceDepth > targetDepth) {
                            extendDown(route, fromY - sourceY + minDistance, true);
                        } else {
                            extendDown(route, fromY - targetY + minDistance, true);
                        }
                        extendLeft(route, fromX - targetX + minDistance, true);
                        extendUp(route, toY - lastY(route), false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }

            case 8: {
                // Self loop around the node
                double loopOffset = Math.min(sourceHeight, sourceWidth) / 2.0;
                extendDown(route, fromY - sourceY + loopOffset, true);

                switch (targetSide) {
                    case 1: {
                        double horizontalOffset = fromX - toX;
                        // With aligned anchors this would add a zero-length leg. The other branch
                        // instead ends the leg one unit right of the source's left edge, at
                        // sourceX + 1.
                        if (horizontalOffset != 0.0) {
                            extendLeft(route, horizontalOffset, false);
                        } else {
                            extendLeft(route, fromX - sourceX - 1.0, false);
                        }
                        extendUp(route, toY - lastY(route), false);
                        break;
                    }
                    case 2:
                        extendLeft(route, fromX - sourceX + loopOffset, true);
                        extendUp(route, sourceY + sourceHeight + loopOffset - lastY(route), true);
                        extendRight(route, toX - lastX(route), false);
                        extendDown(route, lastY(route) - toY, false);
                        break;
                    case 4:
                        extendRight(route, sourceX + sourceWidth - fromX + loopOffset, true);
                        extendUp(route, toY - lastY(route), false);
                        extendLeft(route, lastX(route) - toX, false);
                        break;
                    case 8:
                        extendLeft(route, fromX - sourceX + loopOffset, true);
                        extendUp(route, toY - lastY(route), false);
                        extendRight(route, toX - lastX(route), false);
                        break;
                }
                break;
            }
        }

        // Rotate the route back into the original orientation
        ListNode node = route.head();
        // The back rotation uses the transpose of the forward matrix, which for these quarter and
        // half turns is its inverse. For source side 4 the forward map is (x, y) to (y, -x) and
        // the back map is (x, y) to (-y, x), so (5, 2) goes to (2, -5) and returns to (5, 2). This
        // must run after the last leg, because every leg length is computed in the turned frame.
        while (node != null) {
            Point point = (Point) node.getValue();
            double x = point.x;
            double y = point.y;

            double newX = x * m00 + y * m01;
            double newY = x * m10 + y * m11;

            // Each value is replaced by a new Point rather than changed in place, so the old Point
            // objects keep their coordinates.
            node.setValue(new Point(newX, newY));
            node = node.getPrev();
        }

        return route;
    }
}
