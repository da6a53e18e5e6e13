package app.graph2;

/**
 * Algorithm collection for computing vertex weights in a weighted graph.
 * Reader are represented as <code>double</code> values.
 */
final class WeightCalculator
{
   private WeightCalculator()
   {
   }

   /**
    * Computes a weight for each vertex as the inverse of the sum of its row in the
    * matrix filled from the edge values. A sum of zero gives a weight of infinity.
    * @param graph the graph to consider.
    * @param vertexWeights receives the weight of each vertex, not <code>null</code>.
    * @param mapper the access to edges for distances.
    * @param symmetric true if the graph should be considered undirected, false otherwise.
    */
   static final void computeDistanceWeights(final Graph graph, 
      final NodeMap vertexWeights, final Reader mapper, boolean symmetric)
   {
      // array of each edge weight by index
      double[] eweights = new double[graph.edgeCount()];
      int[] _cond_ = Guard.getGuard();
      EdgeIterator iter = null;

      int i = 0;
      for(iter = graph.edges(); iter.hasMore(); iter.advance())
      {
         // Edge weights are stored in the order graph.edges() yields edges, which fillMatrix is
         // given as eweights.
         eweights[i++] = mapper.readDouble(iter.edge());

         if (_cond_ == null) break;
      }

      int n = graph.nodeCount();
      double[][] weights = new double[n][n];

      Candidate.updateCostMatrix(graph, !symmetric, eweights, weights);

      NodeIterator niter = null;
      // Rows are matched to nodes by position, so graph.nodes() must yield nodes in the row order
      // used by fillMatrix.
      for(niter = graph.nodes(), i = 0; i != n; i++)
      {
         double sum = 0.0D;
         for(int j = 0; j != n; j++)
         {
            sum += weights[i][j];

            if (_cond_ == null) break;
         }

         if (_cond_ == null) return;

         // Invert the sum of the weights computed; a zero sum gives an infinite weight.
         vertexWeights.put(niter.node(), sum == 0.0D ? Double.POSITIVE_INFINITY: 1 / sum);

         niter.advance();
      }
   }

   /**
    * Computes a weight for each vertex as the inverse of the sum of the row
    * filled for it. A sum of zero gives a weight of infinity.
    * @param graph the graph to consider.
    * @param vertexWeights receives the weight of each vertex, not <code>null</code>.
    * @param symmetric true if the graph should be considered undirected, false otherwise.
    */
   static final void computeNormalizedWeights(final Graph graph, final NodeMap vertexWeights,
      boolean symmetric)
   {
      double[] weights = new double[graph.nodeCount()];
      int[] _cond_ = Guard.getGuard();

      int i = 0;
      
      Node2 n0 = null;
      NodeIterator niter = graph.nodes();
      while(niter.hasMore())
      {
         n0 = niter.node();

         double sum = 0.0D;
         // The same array is reused for every node, so fillRow must write all of its entries each
         // time.
         Candidate.distancesFromInto(graph, n0, !symmetric, weights, (Edge[]) null);

         for(i = 0; i != graph.nodeCount(); i++)
         {
            sum += weights[i];

            if (_cond_ == null) break;
         }

         if (_cond_ == null) return;

         // Invert the sum of the weights computed; a zero sum gives an infinite weight.
         vertexWeights.put(n0, sum == 0.0D ? Double.POSITIVE_INFINITY: 1 / sum);

         niter.advance();
      }
   }
}
