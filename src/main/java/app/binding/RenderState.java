package app.binding;

import app.geometry.AnchorLocation;

/**
 * A bend of an edge's state in a folded view: where it stands and its tag.
 */
public interface RenderState
{
  AnchorLocation getLocation();

  Object getValue();
}
