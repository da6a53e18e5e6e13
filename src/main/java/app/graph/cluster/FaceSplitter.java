/*
 * Inserts a new edge into a planar mesh, cutting it into pieces wherever it crosses existing
 * edges. splitFaceWith chooses a path by input: a self-loop is only registered, a null face set
 * inserts the edge whole between two given edges, an empty set searches for one shared face, and
 * otherwise each crossed edge is split in turn. Each split creates a node, a branch up to it and
 * the face that continues beyond it. The pieces are then recorded against the hidden original.
 */
package app.graph.cluster;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Node2;

class FaceSplitter {

    /**
     * mesh holds faces, reverse twins and split records, while edgeFactory is mesh's own graph,
     * used to hide, unhide and create edges, so both must describe the same structure.
     */
    private Diagram mesh;
    private Graph edgeFactory;

    public FaceSplitter(Diagram mesh) {
        this.mesh = mesh;
        edgeFactory = mesh.getGraph();
    }

    /**
     * With null start and stop edges, splitEdgeAcrossFace has to find a shared face by itself when
     * no faces are crossed.
     */
    public ElementSet splitFace(ElementSet currentFaces, Edge newEdge) {
        return splitFaceWith(currentFaces, null, null, newEdge);
    }

    /**
     * Crossing n edges returns n + 1 pieces; for example, crossing two edges yields three new
     * edges, while the self-loop and no-crossing paths return newEdge alone.
     */
    public ElementSet splitFaceWith(ElementSet currentFaces, Edge startEdge, Edge stopEdge, Edge newEdge) {
        // A self-loop is not split, it is only registered.
        if (newEdge.source() == newEdge.target()) {
            edgeFactory.hideEdge(newEdge);
            mesh.setReverse((Edge) null, newEdge);
            mesh.refresh();
            ElementSet newEdges = new ElementSet();
            newEdges.add(newEdge);
            return newEdges;
        }

        try {
            if(currentFaces == null)
                return splitSingleEdge(startEdge, stopEdge, newEdge);

            if (currentFaces.size() == 0) {
                return splitEdgeAcrossFace(startEdge, stopEdge, newEdge);
            }
        } catch (RuntimeException e) {
            throw rethrow(e);
        }

        Node2 startNode = newEdge.source();
        Node2 endNode = newEdge.target();
        // As in the other branches the edge is hidden: its pieces stand for it.
        if (edgeFactory.contains(newEdge)) {
            edgeFactory.hideEdge(newEdge);
        }

        ElementSet newEdges = new ElementSet();

        // opposite is the border edge after which the next piece goes into currentFace; it starts
        // as startEdge and may be null.
        Edge opposite = startEdge;
        PathCandidate currentFace;
        Node2 fromNode = startNode;
        if (startEdge != null) {
            currentFace = mesh.getFace(startEdge);
        } else if (mesh.getFace(currentFaces.first()).contains(fromNode)) {
            currentFace = mesh.getFace(currentFaces.first());
        } else {
            currentFace = mesh.getFace(mesh.getReverse(currentFaces.first()));
        }

        int i = 0;
        Edge[] array = currentFaces.toEdgeArray();
        for (Edge currentEdge : array) {
            // Reversed twins are turned back so splitEdge gets the stored direction; the checks
            // below then match either twin.
            if (mesh.isReversed(currentEdge)) {
                currentEdge = mesh.getReverse(currentEdge);
            }
            Node2 toNode = mesh.splitEdge(currentEdge);

            ElementSet post = new ElementSet(toNode.outEdges(null));
            ElementSet pre = new ElementSet(toNode.inEdges(null));

            // Splitting replaces currentEdge, so any opposite or stopEdge that named it or its
            // reverse is moved to an incoming piece at toNode, or later insertions would name an
            // edge no longer on the face.
            if (currentEdge == opposite) {
                opposite = pre.first();
            } else if (mesh.getReverse(currentEdge) == opposite) {
                opposite = pre.last();
            }

            if (currentEdge == stopEdge) {
                stopEdge = pre.first();
            } else if (mesh.getReverse(currentEdge) == stopEdge) {
                stopEdge = pre.last();
            }

            Edge newBranch = edgeFactory.createEdge(fromNode, toNode);
            newEdges.add(newBranch);

            // la is the look-ahead: the next crossed edge, or stopEdge after the last one.
            Edge la = i == array.length - 1 ? stopEdge
                    : array[i + 1];

            Edge nextShapeEdge = findNextEdge(currentFace, newBranch, opposite, la, post);
            mesh.insertEdge(currentFace, newBranch, opposite, nextShapeEdge);
            // Both are cleared so the search below can find the next face; if no outgoing piece
            // qualifies, the next branch is inserted with a null face.
            currentFace = null;
            opposite = null;
            // Find the face that continues behind the new node.
            EdgeIterator it = post.edges();
            // Each outgoing piece is found on its face border, the iterator is stepped with
            // rewind, and the face is taken when the edge reached is an incoming piece at toNode;
            // that outgoing piece becomes the next opposite.
            while (it.ok() && currentFace == null) {
                Edge currentEdge2 = it.edge();
                PathCandidate border = mesh.getFace(currentEdge2);
                EdgeIterator borderIt = border.iterator();
                while (borderIt.ok()) {
                    if (borderIt.edge() == it.edge()) {
                        break;
                    }
                    borderIt.next();
                }
                borderIt.rewind();
                if (pre.contains(borderIt.edge())) {
                    opposite = it.edge();
                    currentFace = border;
                }
                it.next();
            }

            fromNode = toNode;

            i++;
        }

        // The final piece reaches the original target and is inserted before stopEdge, which may
        // be null.
        Edge lastEdge = edgeFactory.createEdge(fromNode, endNode);
        newEdges.add(lastEdge);

        mesh.insertEdge(currentFace, lastEdge, opposite, stopEdge);

        Edge[] newEdgeArray = new Edge[newEdges.size()];
        // Recording the pieces under newEdge lets the hidden original be traced to its chain.
        mesh.setSplitEdges(newEdge, newEdges.toArray(newEdgeArray));
        mesh.registerPath(newEdge, newEdges, MergeKind.SPLIT);

        return newEdges;
    }

    private Edge findNextEdge(PathCandidate currentFace, Edge newBranch,
                              Edge opposite, Edge la, ElementSet post) {
        // Without a look-ahead, or when the two outgoing pieces border different faces, null is
        // returned and insertEdge gets no explicit next edge.
        if (la == null
                || mesh.getFace(post.first())
                != mesh.getFace(post.last())) {
            return null;
        }

        EdgeIterator currentBorders = currentFace.iterator();
        // The iterator is placed on the border edge ending at the branch source when no opposite
        // is known, otherwise on opposite itself.
        if (opposite == null) {
            while (currentBorders.ok()) {
                Edge edge = currentBorders.edge();
                if (edge.target() == newBranch.source()) {
                    break;
                }
                currentBorders.rewind();
            }
            opposite = currentBorders.edge();
        } else {
            while (currentBorders.ok()) {
                if (currentBorders.edge() == opposite) {
                    break;
                }
                currentBorders.rewind();
            }
        }

        // Walk the border up to the outgoing edges, noting whether the look-ahead edge was passed.
        boolean loopOnStart = false;
        Edge oppositeOpposite = mesh.getReverse(la);
        currentBorders.rewind();
        while (!post.contains(currentBorders.edge())) {
            Edge loopForStart = currentBorders.edge();
            if (loopForStart == la
                    || loopForStart == oppositeOpposite) {
                loopOnStart = true;
            }
            currentBorders.rewind();
        }
        Edge nextShapeEdge = currentBorders.edge();
        // If the walk passed the look-ahead edge or its reverse, the other outgoing piece is used;
        // for example, reaching post.first() yields post.last().
        if (loopOnStart) {
            if (nextShapeEdge == post.first()
                    || mesh.getReverse(nextShapeEdge) == post.first()) {
                nextShapeEdge = post.last();
            } else {
                nextShapeEdge = post.first();
            }
        }
        return nextShapeEdge;
    }

    /**
     * newEdge is hidden like in the other paths but inserted whole between startEdge and stopEdge,
     * with nothing cut.
     */
    protected ElementSet splitSingleEdge(Edge startEdge, Edge stopEdge, Edge newEdge) {
        ElementSet newEdges = new ElementSet();
        edgeFactory.hideEdge(newEdge);

        mesh.insertEdgeBetween(newEdge, startEdge,
                stopEdge);
        newEdges.add(newEdge);

        return newEdges;
    }

    protected ElementSet splitEdgeAcrossFace(Edge startEdge, Edge stopEdge, Edge objectEdge) {
        ElementSet newEdges = new ElementSet();

        Node2 startNode = objectEdge.source();
        Node2 endNode = objectEdge.target();

        edgeFactory.hideEdge(objectEdge);

        Guard guardFaces = new Guard();

        PathCandidate linkboardFace = null;

        // On equal degrees endNode is the origin; only its incoming edges are scanned, and a later
        // match overwrites an earlier one, so the last face found wins.
        if (startEdge == null && stopEdge == null) {
            // Search the faces around the node of lower degree for one that reaches the other node.
            Node2 jumpOrigin = endNode;
            Node2 jumpTarget = startNode;
            if (startNode.degree() < endNode.degree()) {
                jumpOrigin = startNode;
                jumpTarget = endNode;
            }
            for (EdgeIterator it = jumpOrigin.inEdges(null); it.ok(); it.next()) {
                if (it.edge() == objectEdge) {
                    continue;
                }
                guardFaces.add(mesh.getFace(it.edge()));
            }

            for (Cursor2 it2 = guardFaces.cursor(); it2.ok(); it2.next()) {
                EdgeIterator borders = ((PathCandidate) it2.current()).iterator();
                while (borders.ok()) {
                    Edge border = borders.edge();

                    Node2 a = border.target();
                    if (a == jumpTarget) {
                        linkboardFace = mesh.getFace(border);
                    }
                    borders.next();
                }
            }
        } else if (startEdge != null) {
            linkboardFace = mesh.getFace(startEdge);
        } else {
            linkboardFace = mesh.getFace(stopEdge);
        }

        // Unhiding undoes the hide above before failing.
        if (linkboardFace == null) {
            edgeFactory.unhideEdge(objectEdge);
            throw new RuntimeException("No common face found !");
        }

        mesh.insertEdge(linkboardFace, objectEdge,
                startEdge, stopEdge);
        newEdges.add(objectEdge);

        return newEdges;
    }

    /**
     * The argument is returned unchanged, so the caller can write throw rethrow(e) and the same
     * exception propagates.
     */
    private static RuntimeException rethrow(RuntimeException t) {
        return t;
    }

}
