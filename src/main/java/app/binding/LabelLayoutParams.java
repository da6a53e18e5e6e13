package app.binding;

import app.util.ItemEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event data that carries two endpoints and their parameters for an item.
 * Missing endpoints fall back to the item's head and tail, missing parameters to the endpoints' defaults.
 */
public final class LabelLayoutParams extends ItemEvent<Component2> {

  /**
   * Gets the first endpoint.
   *
   */
  @Nonnull
  public final Endpoint2 getHorizontalModel()
  {

    return this.horizontalModel;
  }

  private final Endpoint2 horizontalModel;

  /**
   * Gets the parameters of the first endpoint.
   *
   */
  @Nonnull
  public final Endpoint getHorizontalParams()
  {

    return this.horizontalParams;
  }

  private final Endpoint horizontalParams;

  /**
   * Gets the second endpoint.
   *
   */
  @Nonnull
  public final Endpoint2 getVerticalModel()
  {

    return this.verticalModel;
  }

  private final Endpoint2 verticalModel;

  /**
   * Gets the parameters of the second endpoint.
   *
   */
  @Nonnull
  public final Endpoint getVerticalParams()
  {

    return this.verticalParams;
  }

  private final Endpoint verticalParams;

  /**
   * Creates a new instance of this class for the given item and endpoints.
   * @param item The item.
   * @param horizontalModel The first endpoint, or null to use the item's head.
   * @param verticalModel The second endpoint, or null to use the item's tail.
   */
  public LabelLayoutParams(@Nonnull Component2 item, @Nullable Endpoint2 horizontalModel, @Nullable Endpoint2 verticalModel)
  {

    // Parameters are passed as null, so they come from the resolved endpoints' defaults.
    this(item, horizontalModel, verticalModel, null, null);
  }

  /**
   * Creates a new instance of this class for the given item, using its head and tail.
   * @param item The item.
   */
  public LabelLayoutParams(@Nonnull Component2 item)
  {

    this(item, null, null, null, null);
  }

  /**
   * Creates a new instance of this class for the given item, endpoints and parameters.
   * @param item The item.
   * @param horizontalModel The first endpoint, or null to use the item's head.
   * @param verticalModel The second endpoint, or null to use the item's tail.
   * @param horizontalParams The parameters of the first endpoint, or null to use its defaults.
   * @param verticalParams The parameters of the second endpoint, or null to use its defaults.
   */
  public LabelLayoutParams(
      @Nonnull Component2 item,
      @Nullable Endpoint2 horizontalModel,
      @Nullable Endpoint2 verticalModel,
      @Nullable Endpoint horizontalParams,
      @Nullable Endpoint verticalParams)
  {

    // Endpoints are resolved before parameters, because default parameters are read from the
    // resolved endpoints.
    super(item);
    this.horizontalModel = horizontalModel != null ? horizontalModel : item.getHead();
    this.verticalModel = verticalModel != null ? verticalModel : item.getTail();
    this.horizontalParams = horizontalParams != null ? horizontalParams : this.horizontalModel.getOwner();
    this.verticalParams = verticalParams != null ? verticalParams : this.verticalModel.getOwner();
  }
}
