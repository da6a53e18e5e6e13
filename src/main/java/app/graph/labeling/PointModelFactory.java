package app.graph.labeling;

import app.util.Marker;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.FilterResult;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;
import A.A.A.properties.WriterProperties;
import app.binding.GraphElementType;
import app.binding.GraphNode;
import app.binding.RenderState;
import app.geometry.AnchorLocation;
import app.geometry.Point;

/**
 * A factory that creates a {@link PointModel} from a {@link GraphNode} or a {@link RenderState}.
 *
 * @see PointModel
 * @see #accepts(ViewContext, Object)
 * @see #createValue(ViewContext, Object)
 */
@Deprecated
@Marker
@ConverterMarker
public final class PointModelFactory implements Validator {

  @Override
  @ConverterMarker
  public final boolean accepts(ViewContext context, Object item) {
    // createValue casts without further checks, so it must only be called for items accepted here.
    return item instanceof GraphNode || item instanceof RenderState;
  }

  @Override
  @ConverterMarker
  public final ValueConverter createValue(ViewContext context, Object item) {
    PointModel model = new PointModel();
    AnchorLocation location;
    Object tag;
    if (item instanceof GraphNode) {
      // For a GraphNode the location comes from getLocation and the tag from getUserData.
      location = ((GraphNode) item).getLocation();
      tag = ((GraphNode) item).getValue();
    } else {
      location = ((RenderState) item).getLocation();
      tag = ((RenderState) item).getValue();
    }

    model.setLocation(new Point(location));
    // This is the same disable rule as PointModel.convert, but it reads the property from the view
    // context.
    boolean isDisabled = GraphElementType.BEND.equals(context.lookupKey(WriterProperties.disableUserTags).and(GraphElementType.BEND));
    // NOT_SET and null keep the model's NOT_SET default; the NULL marker becomes an actual null
    // tag.
    if (!isDisabled && tag != FilterResult.NOT_SET && tag != null) {
      if (tag == FilterResult.NULL) {
        model.setTag(null);
      } else {
        model.setTag(tag);
      }
    }

    return model;
  }
}
