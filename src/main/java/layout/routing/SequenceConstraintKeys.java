package layout.routing;

import app.graph2.TypeKey;

import javax.annotation.Nonnull;

/**
 * Util class that provides some keys needed in this pack. 
 */
class SequenceConstraintKeys
{

  /**
   * DataProvider key for the additional Id2Node information.
   */
  @Nonnull
  final static TypeKey<Object> ID2NODE_DP_KEY = 
      new TypeKey<Object>(Object.class, SequenceConstraintKeys.class,"GraphBasedSequenceConstraintKeys", "Id2NodeDpKey");

  /**
   * DataProvider key for the additional HeadTail information.
   */
  @Nonnull
  final static TypeKey<Object> HEAD_TAIL_DP_KEY = 
      new TypeKey<Object>(Object.class, SequenceConstraintKeys.class,"GraphBasedSequenceConstraintKeys", "HeadTailDpKey");

}
