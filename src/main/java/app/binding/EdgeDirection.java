package app.binding;

/**
 * Which edges at a node or port a query yields: the incoming ones, the outgoing ones or both.
 */
public enum EdgeDirection {
  INCOMING,
  OUTGOING,
  /**
   * EditorHost.portKeyFor uses ALL to find a port's edge whichever end the port is.
   */
  ALL
}
