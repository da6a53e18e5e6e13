/*
 * Declares a single factory method that builds a Region for a node, given the OrthogonalRouter it
 * is used with.
 */
package A.A.A.C.I;

import app.graph2.Node2;

interface RealizerFactory {
   Region createRealizer(Node2 node, OrthogonalRouter router);
}
