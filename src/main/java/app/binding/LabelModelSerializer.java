/*
 * Converts a label placement (Appearance) to and from a nested HashMap of strings, numbers,
 * booleans, lists and maps, with a "ModelName" entry that selects how it is read back. serialize
 * writes that name and then either walks the bean properties through serializeInto, recursing into
 * nested appearances, models, collections and marker styles, or, for composite models, writes
 * every child's parameter plus the active index through serializeParameters. deserialize reads the
 * name back and dispatches through four switch blocks, each building a model, applying its "Model"
 * map with setProperties and asking it for the matching parameter. Point and Insets values travel
 * as text written by the two shared converters with the US locale, so both directions must keep
 * using the same converters. Each public entry point creates one BeanIntrospector and passes it
 * down the whole recursion.
 */
package app.binding;

import A.A.A.properties.BeanIntrospector;
import app.properties.DeserializationException;
import A.A.A.properties.PropertyInfo;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import app.geometry.AnchorLocation;
import app.geometry.PointDConverter;
import app.geometry.Insets;
import app.geometry.BoundsConverter;
import app.geometry.Point;
import app.graph.labeling.AnchoredLabelModelParameter;
import app.graph.labeling.CompositeLabelModelParameter;
import app.graph.labeling.FixedLabelModelParameter;
import app.graph.labeling.ParameterListModel;
import app.graph.labeling.GenericLabelModelParameterPair;
import app.graph.labeling.LabelLocation;
import app.graph.labels.Appearance;
import app.graph.labels.BezierEdgePathLabelModel;
import app.graph.labels.BezierEdgeLabelModel;
import app.graph.labels.CompositeLabelModel;
import app.graph.labels.DescriptorWrapperLabelModel;
import app.graph.labels.EdgePathLabelModel;
import app.graph.labels.EdgeSegmentLabelModel;
import app.graph.labels.EdgeSides;
import app.graph.labels.ExteriorLabelModel;
import app.graph.labels.FreeEdgeLabelModel;
import app.graph.labels.FreeNodeLabelModel;
import app.graph.labels.FreePortLabelModel;
import app.graph.labels.GroupNodeLabelModel;
import app.graph.labels.InsideOutsidePortLabelModel;
import app.graph.labels.NodeLayoutBuilder;
import app.graph.labels.InteriorStretchLabelModel;
import app.graph.labels.LabelCandidateDescriptor;
import app.graph.labels.LabelModel;
import app.graph.labels.ListLabelModel;
import app.graph.labels.MarkerStyle;
import app.graph.labels.NinePositionsEdgeLabelModel;
import app.graph.labels.NodeStripeLabelAdapter;
import app.graph.labels.Painter;
import app.graph.labels.PlaceAlongEdge;
import app.graph.labels.SandwichLabelModel;
import app.graph.labels.SmartEdgeLabelModel;
import app.graph.labels.StretchStripeLabelModel;
import app.graph.labels.StripeLabelModel;
import app.util.Holder;
import app.util.Locales;
import app.util.MapUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Static-only utility; its only state is the two shared converters and the two key constants.
 */
public final class LabelModelSerializer {
  /**
   * deserialize also accepts the lower-case key as a fallback, and GenericLabelModel entries use
   * the presence of either key to tell a full parameter map from a parameter/descriptor pair.
   */
  private static final String MODEL_NAME_KEY = "ModelName";
  private static final String LEGACY_MODEL_NAME_KEY = "modelName";

  /**
   * Shared by serializeEnum, deserializeEnum and setProperties for Point values, and every call
   * passes the US locale so the text does not depend on the default locale.
   */
  private static final PointDConverter ENUM_CONVERTER = new PointDConverter();
  /**
   * Used by serializeInto and deserializeObject for Insets values, also always with the US locale.
   */
  private static final BoundsConverter OBJECT_CONVERTER = new BoundsConverter();

  //prevents instantiation
  private LabelModelSerializer() {
  }

  /**
   * Serializes a parameter to a {@link HashMap}.
   * @param parameter the parameter
   * @return a {@link HashMap} containing the serialized parameter
   * @see #deserialize(HashMap)
   */
  @Nonnull
  public static final HashMap<String, Object> serialize(@Nonnull Appearance parameter) {
    // The new introspector is reused for every nested property and child parameter reached from
    // this one call.
    return serialize(parameter, new BeanIntrospector());
  }

  @Nonnull
  private static HashMap<String, Object> serialize(@Nonnull Appearance appearance, BeanIntrospector beanIntrospector) {
    // ModelName is put first, and the property entries or composite entries are added to the same
    // map afterwards.
    HashMap<String, Object> parameter = new HashMap<String, Object>();

    //save the basic properties of the label model this parameter instantiates
    try {
      String parameterType;
      // The name is taken from the model's class, not from the class of the appearance itself.
      Class<?> parameterClass = appearance.getModel().getClass();
      // A model class whose direct superclass is itself a LabelModel is written under the
      // superclass name, but only while ControlFlags.getGuardToken() is null, so deserialize can match the
      // name against its fixed set of cases.
      if (parameterClass.getSuperclass() != null && LabelModel.class.isAssignableFrom(parameterClass.getSuperclass())
          && ControlFlags.getGuardToken() == null) {
        // For example, an unbound subclass of StripeLabelModel is written as "StripeLabelModel",
        // which the first switch in deserialize recognises.
        parameterType = modelName(parameterClass.getSuperclass());
      } else {
        parameterType = modelName(parameterClass);
      }

      parameter.put(MODEL_NAME_KEY, parameterType);

      // A composite needs the index of its active child and default parameters for the other
      // children, which a plain property walk would not produce, so it takes a separate path.
      if ("CompositeLabelModel".equals(parameterType)) {
        serializeParameters(appearance, parameter, beanIntrospector);
      } else {
        //save the parameters of the parameter
        serializeInto(appearance, parameter, beanIntrospector);
      }
    } catch (RuntimeException e) {
      // wrapException returns its argument, so the same runtime exception propagates unchanged.
      throw (RuntimeException) wrapException(e);
    }

    return parameter;
  }

  /**
   * The name a model is read back under: the name its class is bound to, else its simple name.
   */
  private static String modelName(Class<?> modelClass) {
    // A bound name that is empty falls back to the simple name, so an unbound class Foo is written
    // as "Foo".
    app.properties.Binding binding = modelClass.getAnnotation(app.properties.Binding.class);
    return binding != null && !binding.name().isEmpty() ? binding.name() : modelClass.getSimpleName();
  }

  /**
   * Writes one entry per readable property of the object (or of its converted value), choosing the
   * encoding by the property's declared type and recursing for nested objects.
   */
  private static void serializeInto(Object parameter, HashMap<String, Object> map, BeanIntrospector beanIntrospector) {
    PropertyInfo propertyInfo;
    Type type;
    Class<?> typeClass;
    Object propValue;
    Object propertyValue;
    boolean collectionType;
    String converterKey;

    // When a validator yields a replacement value, properties are read from that value instead,
    // and anchored or fixed parameters also record the "Anchored" flag that the FreeLabelModel
    // case reads back.
    ValueConverter converter = convertValue(parameter, beanIntrospector);
    if (converter != null) {
      if (converter instanceof AnchoredLabelModelParameter) {
        map.put("Anchored", true);
      } else if (converter instanceof FixedLabelModelParameter) {
        map.put("Anchored", false);
      }

      // From here on the loop reads properties of the converted value, not of the original object.
      parameter = converter;
    }

    for (Iterator<PropertyInfo> it = beanIntrospector.getProperties(parameter).iterator(); it.hasNext(); ) {
      propertyInfo = it.next();
      type = propertyInfo.getType();
      // A parameterized type such as List<X> is not a Class, so typeClass is null and only the
      // collection or pass-through branches can apply.
      typeClass = type instanceof Class ? (Class<?>) type : null;
      collectionType = false;
      // Write-only properties are skipped, and read-only ones are skipped unless they are
      // container types; collectionType is only evaluated for readable, non-writable properties,
      // so a writable list keeps collectionType false and is stored as-is further down.
      if (!propertyInfo.isReadable() || !propertyInfo.isWritable() && !(collectionType = isCollectionType(type))) {
        continue;
      }

      converterKey = propertyInfo.getName();
      propValue = propertyInfo.readValue(parameter);
      if (collectionType) {
        // Each element becomes its own map: Appearance elements get a full serialize with
        // ModelName, any other element only its properties; a null or non-Iterable value yields an
        // empty list.
        ArrayList propertyList = new ArrayList();
        propertyValue = propertyList;
        Iterable<?> iterable = propValue instanceof Iterable ? (Iterable<?>) propValue : null;
        if (iterable != null) {
          for (Iterator<?> it2 = iterable.iterator(); it2.hasNext(); ) {
            Object propertySubValue = it2.next();
            boolean parameterContainer = propertySubValue instanceof Appearance;
            HashMap<String, Object> containerMap;
            if (parameterContainer) {
              containerMap = serialize((Appearance) propertySubValue, beanIntrospector);
            } else {
              containerMap = new HashMap<String, Object>();
              serializeInto(propertySubValue, containerMap, beanIntrospector);
            }

            propertyList.add(containerMap);
          }
        }
      } else if (typeClass != null && LabelModel.class.isAssignableFrom(typeClass)) {
        // A nested model is written as a bare property map with no ModelName entry.
        if (propValue == null) {
          propertyValue = null;
        } else {
          propertyValue = new HashMap<String, Object>();
          serializeInto(propValue, (HashMap<String, Object>) propertyValue, beanIntrospector);
        }
      } else {
        Appearance subParameter;
        if (typeClass != null && Appearance.class.isAssignableFrom(typeClass)) {
          if (propValue instanceof Appearance) {
            subParameter = (Appearance) propValue;
          } else {
            subParameter = null;
          }

          // A nested appearance gets its own full map with ModelName; a null value, or one that is
          // not an Appearance, is written as null.
          propertyValue = subParameter != null ? serialize(subParameter, beanIntrospector) : null;
        } else if (typeClass != null && AnchorLocation.class.isAssignableFrom(typeClass)) {
          // The value is cast to Point and written as text by the point converter, the form
          // deserializeEnum parses.
          propertyValue = serializeEnum((Point) propValue);
        } else if (typeClass != null && Insets.class.isAssignableFrom(typeClass)) {
          Insets padding = (Insets) propValue;
          // Written as text so setProperties can parse it back into Insets through
          // deserializeObject.
          propertyValue = OBJECT_CONVERTER.formatValue(padding, Locales.getUsLocale(), null);
        } else if (typeClass != null && MarkerStyle.class.isAssignableFrom(typeClass)) {
          if (propValue == null) {
            propertyValue = null;
          } else {
            // Marker styles are encoded like nested models: a bare property map, or null.
            propertyValue = new HashMap();
            serializeInto(propValue, (HashMap) propertyValue, beanIntrospector);
          }
        } else {
          // Enums, numbers, booleans, strings and writable collections are stored as the same
          // object reference.
          propertyValue = propValue;
        }
      }

      map.put(converterKey, propertyValue);
    }
  }

  static final boolean isCollectionType(Type type) {
    // Delegates to the introspection library's own test for container types.
    return PropertyInfo.isContainerType(type);
  }

  static final Object serializeEnum(@Nonnull Point v) {
    // Inverse of deserializeEnum; both use the same converter and locale.
    return ENUM_CONVERTER.formatValue(v, Locales.getUsLocale(), null);
  }

  /**
   * Returns the validator's createValue result, or null when there is no validator or createValue
   * throws anything, errors included; serializeParameters casts this result for composite
   * appearances without a null check.
   */
  static final ValueConverter convertValue(@Nonnull Object o, @Nonnull BeanIntrospector beanIntrospector) {
    Validator validator = findConverter(o, beanIntrospector);
    if (validator != null) {
      try {
        return validator.createValue(null, o);
      } catch (Throwable e) {
        return null;
      }
    }

    return null;
  }

  /**
   * An object that is itself a Validator is used directly; otherwise the validator from its type
   * info is returned, which may be null.
   */
  private static Validator findConverter(Object o, BeanIntrospector beanIntrospector) {
    Validator validator = o instanceof Validator ? (Validator) o : null;
    if (validator != null) {
      return validator;
    } else {
      return beanIntrospector.getTypeInfo(o.getClass()).getValidator();
    }
  }

  /**
   * Writes "Model" as {"Parameters": list}, plus "Index" and "Parameter". For a composite of three
   * models whose active parameter belongs to the second, the list is [default of model 0, active
   * map, default of model 2], Index is 1, and the same active map object also sits under
   * "Parameter".
   */
  private static void serializeParameters(Appearance parameter, HashMap<String, Object> map, BeanIntrospector beanIntrospector) {
    CompositeLabelModel labelModel = (CompositeLabelModel) parameter.getModel();
    List<LabelModel> labelModels = labelModel.getLabelModels();
    // If the active parameter's model matches none of the children, the index stays 0 and the list
    // holds only default positions.
    int parameterIndex = 0;
    CompositeLabelModelParameter compositeParameter = (CompositeLabelModelParameter) convertValue(parameter, beanIntrospector);
    Appearance realParameter = compositeParameter.getParameter();
    List<HashMap<String, Object>> parameterList = new ArrayList();
    // Serialized once, and the same map object is shared between the list slot and the "Parameter"
    // entry.
    HashMap<String, Object> realParametersMap = serialize(realParameter, beanIntrospector);

    for (int i = 0; i < labelModels.size(); ++i) {
      // Reference comparison, so an equal but distinct model does not match; if the same model
      // appears twice, the last matching index is kept.
      if (realParameter.getModel() == labelModels.get(i)) {
        parameterIndex = i;
        parameterList.add(realParametersMap);
      } else {
        parameterList.add(serialize(labelModels.get(i).createDefaultPosition(), beanIntrospector));
      }
    }

    HashMap<String, Object> parametersMap = new HashMap();
    map.put("Model", parametersMap);
    parametersMap.put("Parameters", parameterList);
    map.put("Index", parameterIndex);
    map.put("Parameter", realParametersMap);
  }

  @Nonnull
  public static final Appearance deserialize(@Nonnull HashMap<String, Object> model) throws DeserializationException {
    // Each call gets its own introspector, shared with the nested calls, just as in serialize.
    return deserialize(model, new BeanIntrospector());
  }

  @Nonnull
  private static Appearance deserialize(@Nonnull HashMap<String, Object> map, BeanIntrospector beanIntrospector) throws DeserializationException {
    try {
      // Prefers "ModelName" and falls back to "modelName"; a missing key throws
      // DeserializationException, a non-String value throws ClassCastException, and a null name
      // makes the switch throw NullPointerException, both wrapped below.
      String parameterType = (String) getValue(map, "ModelName", "modelName");

      // Null when the key is absent or its value is not a HashMap, which is what selects the
      // shared-model paths below.
      HashMap<String, Object> modelMap = getMap(map, "Model");

      //Node, port and stripe label models
      switch (parameterType) {
        case "StretchStripeLabelModel": {
          StretchStripeLabelModel stretchStripeLabelModel;
          // With no "Model" map, the shared default model is used when ControlFlags.getGuardToken() is null.
          // Otherwise a new model is built, and setProperties does nothing with a null map. The
          // same pattern repeats in the cases below.
          if (modelMap == null) {
            stretchStripeLabelModel = (StretchStripeLabelModel) StretchStripeLabelModel.northPosition.getModel();
            if (ControlFlags.getGuardToken() == null) {
              return stretchStripeLabelModel.getPosition((StretchStripeLabelModel.StretchSide) getValue(map, "Position", null));
            }
          }

          stretchStripeLabelModel = new StretchStripeLabelModel();
          setProperties(stretchStripeLabelModel, modelMap, beanIntrospector);
          // getValue requires "Position" to be present, unlike the cases that read it with map.get
          // and may pass null on.
          return stretchStripeLabelModel.getPosition((StretchStripeLabelModel.StretchSide) getValue(map, "Position", null));
        }
        case "StripeLabelModel": {
          StripeLabelModel stripeLabelModel;
          if (modelMap == null) {
            stripeLabelModel = (StripeLabelModel) StripeLabelModel.northPosition.getModel();
            if (ControlFlags.getGuardToken() == null) {
              return stripeLabelModel.getPosition((StripeLabelModel.StripeSide) getValue(map, "Position", null));
            }
          }

          stripeLabelModel = new StripeLabelModel();
          setProperties(stripeLabelModel, modelMap, beanIntrospector);
          return stripeLabelModel.getPosition((StripeLabelModel.StripeSide) getValue(map, "Position", null));
        }
        case "InteriorStretchLabelModel": {
          InteriorStretchLabelModel interiorStretchLabelModel;
          if (modelMap == null) {
            interiorStretchLabelModel = (InteriorStretchLabelModel) InteriorStretchLabelModel.NORTH_PARAMETER.getModel();
            if (ControlFlags.getGuardToken() == null) {
              // map.get passes null on when "Position" is absent instead of throwing.
              return interiorStretchLabelModel.createParameter((InteriorStretchLabelModel.InteriorStretchPosition) map.get("Position"));
            }
          }

          interiorStretchLabelModel = new InteriorStretchLabelModel();
          setProperties(interiorStretchLabelModel, modelMap, beanIntrospector);
          return interiorStretchLabelModel.createParameter((InteriorStretchLabelModel.InteriorStretchPosition) map.get("Position"));
        }
        case "ExteriorLabelModel": {
          ExteriorLabelModel exteriorLabelModel;
          if (modelMap == null) {
            exteriorLabelModel = (ExteriorLabelModel) ExteriorLabelModel.NORTH.getModel();
            if (ControlFlags.getGuardToken() == null) {
              return exteriorLabelModel.getPosition((ExteriorLabelModel.SandwichPosition) map.get("Position"));
            }
          }

          exteriorLabelModel = new ExteriorLabelModel();
          setProperties(exteriorLabelModel, modelMap, beanIntrospector);
          return exteriorLabelModel.getPosition((ExteriorLabelModel.SandwichPosition) map.get("Position"));
        }
        case "InteriorLabelModel": {
          NodeLayoutBuilder interiorLabelModel;
          if (modelMap == null) {
            interiorLabelModel = (NodeLayoutBuilder) NodeLayoutBuilder.center.getModel();
            if (ControlFlags.getGuardToken() == null) {
              return interiorLabelModel.getParameter((NodeLayoutBuilder.InteriorPosition) map.get("Position"));
            }
          }

          interiorLabelModel = new NodeLayoutBuilder();
          setProperties(interiorLabelModel, modelMap, beanIntrospector);
          return interiorLabelModel.getParameter((NodeLayoutBuilder.InteriorPosition) map.get("Position"));
        }
        case "SandwichLabelModel": {
          SandwichLabelModel sandwichLabelModel;
          if (modelMap == null) {
            sandwichLabelModel = (SandwichLabelModel) SandwichLabelModel.north.getModel();
            if (ControlFlags.getGuardToken() == null) {
              // Any position other than NORTH, including a missing one, gives the south parameter;
              // the same rule holds below.
              if (((ExteriorLabelModel.SandwichPosition) map.get("Position")) == ExteriorLabelModel.SandwichPosition.NORTH) {
                return sandwichLabelModel.getNorth();
              } else {
                return sandwichLabelModel.getSouth();
              }
            }
          }

          sandwichLabelModel = new SandwichLabelModel();
          setProperties(sandwichLabelModel, modelMap, beanIntrospector);
          if (((ExteriorLabelModel.SandwichPosition) map.get("Position")) == ExteriorLabelModel.SandwichPosition.NORTH) {
            return sandwichLabelModel.getNorth();
          } else {
            return sandwichLabelModel.getSouth();
          }
        }
        case "InsideOutsidePortLabelModel": {
          // Always builds a new model; "Outside" must be a present Boolean, since unboxing null
          // throws NullPointerException, which is wrapped as DeserializationException.
          InsideOutsidePortLabelModel insideOutsidePortLabelModel = new InsideOutsidePortLabelModel();
          setProperties(insideOutsidePortLabelModel, modelMap, beanIntrospector);
          if ((Boolean) map.get("Outside")) {
            return insideOutsidePortLabelModel.createOutsidePlacement();
          } else {
            return insideOutsidePortLabelModel.createInsidePlacement();
          }
        }
        case "NodeLabelModelStripeLabelModelAdapter": {
          // The wrapped parameter is read recursively, so it carries its own ModelName, and the
          // result is wrapped by the shared adapter instance.
          Appearance parameter = deserialize((HashMap) getValue(map, "WrappedParameter", null), beanIntrospector);
          return NodeStripeLabelAdapter.INSTANCE.wrap(parameter);
        }
      }

      //Edge labels
      switch (parameterType) {
        case "FreeEdgeLabelModel": {
          FreeEdgeLabelModel freeEdgeLabelModel;
          if (modelMap == null) {
            freeEdgeLabelModel = FreeEdgeLabelModel.SHARED_INSTANCE;
            if (ControlFlags.getGuardToken() == null) {
              return freeEdgeLabelModel.createParameter((Double) map.get("Ratio"), (Double) map.get("Distance"), (Double) map.get("Angle"));
            }
          }

          freeEdgeLabelModel = new FreeEdgeLabelModel();
          setProperties(freeEdgeLabelModel, modelMap, beanIntrospector);
          return freeEdgeLabelModel.createParameter((Double) map.get("Ratio"), (Double) map.get("Distance"), (Double) map.get("Angle"));
        }
        case "SmartEdgeLabelModel": {
          SmartEdgeLabelModel smartEdgeLabelModel = new SmartEdgeLabelModel();
          setProperties(smartEdgeLabelModel, modelMap, beanIntrospector);
          // These getters throw DeserializationException on a missing key, while the map.get casts
          // in other cases pass null on or fail on unboxing.
          double ratio = getDouble(map, "SegmentRatio");
          int index = getInt(map, "SegmentIndex");
          double distance = getDouble(map, "Distance");
          // Only FROM_SOURCE gives the forward parameter; any other location, including null, gives
          // the reversed one.
          if (LabelLocation.FROM_SOURCE.equals((LabelLocation) getValue(map, "Location", null))) {
            return smartEdgeLabelModel.createParameter(index, distance, ratio);
          } else {
            return smartEdgeLabelModel.createReversedParameter(index, distance, ratio);
          }
        }
        case "EdgePathLabelModel": {
          EdgePathLabelModel edgePathLabelModel = new EdgePathLabelModel();
          setProperties(edgePathLabelModel, modelMap, beanIntrospector);
          return edgePathLabelModel.createParameter((Double) map.get("SegmentRatio"), (EdgeSides) map.get("SideOfEdge"));
        }
        case "EdgeSegmentLabelModel": {
          EdgeSegmentLabelModel edgeSegmentLabelModel = new EdgeSegmentLabelModel();
          setProperties(edgeSegmentLabelModel, modelMap, beanIntrospector);
          // Unboxing a missing ratio or index throws NullPointerException, which is wrapped below.
          double segmentratio = (Double) map.get("SegmentRatio");
          int segmentIndex = (Integer) map.get("SegmentIndex");
          EdgeSides side = (EdgeSides) map.get("SideOfEdge");
          // A null value makes the switch throw; a value matching none of the three cases leaves
          // the switch and breaks out to the final exception.
          switch ((PlaceAlongEdge) map.get("PlaceAlongEdge")) {
            case AT_SOURCE:
              return edgeSegmentLabelModel.createSideParameterFromSource(segmentIndex, segmentratio, side);
            case AT_CENTER:
              return edgeSegmentLabelModel.createSideParameterFromCenter(segmentratio, side);
            case AT_TARGET:
              return edgeSegmentLabelModel.createSideParameterFromTarget(segmentIndex, segmentratio, side);
          }

          break;
        }
        case "NinePositionsEdgeLabelModel": {
          NinePositionsEdgeLabelModel ninePositionsEdgeLabelModel;
          if (modelMap == null) {
            ninePositionsEdgeLabelModel = NinePositionsEdgeLabelModel.INSTANCE;
            if (ControlFlags.getGuardToken() == null) {
              return ninePositionsEdgeLabelModel.createParameter((NinePositionsEdgeLabelModel.NinePositionsEdgePosition) getValue(map, "Position", null));
            }
          }

          ninePositionsEdgeLabelModel = new NinePositionsEdgeLabelModel();
          setProperties(ninePositionsEdgeLabelModel, modelMap, beanIntrospector);
          return ninePositionsEdgeLabelModel.createParameter((NinePositionsEdgeLabelModel.NinePositionsEdgePosition) getValue(map, "Position", null));
        }
        case "BezierEdgePathLabelModel": {
          BezierEdgePathLabelModel bezierEdgePathLabelModel = new BezierEdgePathLabelModel();
          setProperties(bezierEdgePathLabelModel, modelMap, beanIntrospector);
          return bezierEdgePathLabelModel.createParameter(getDouble(map, "Ratio"), getDouble(map, "Distance"), getBoolean(map, "Absolute"));
        }
        case "BezierEdgeSegmentLabelModel": {
          BezierEdgeLabelModel bezierEdgeSegmentLabelModel = new BezierEdgeLabelModel();
          setProperties(bezierEdgeSegmentLabelModel, modelMap, beanIntrospector);
          double segmentRatio = getDouble(map, "SegmentRatio");
          int segmentIndex = getInt(map, "SegmentIndex");
          double distance = getDouble(map, "Distance");
          // Any value other than AT_SOURCE, including AT_CENTER, builds a target-side parameter; a
          // missing key throws.
          if ((PlaceAlongEdge) getValue(map, "PlaceAlongEdge", (String) null) == PlaceAlongEdge.AT_SOURCE) {
            return bezierEdgeSegmentLabelModel.createSourceParameterWithOffset(segmentIndex, segmentRatio, distance);
          } else {
            return bezierEdgeSegmentLabelModel.createTargetParameterWithOffset(segmentIndex, segmentRatio, distance);
          }
        }
      }

      //Free node and port labels
      switch (parameterType) {
        case "FreeNodeLabelModel":
          // Always uses the shared instance and ignores any "Model" map; the point values are
          // parsed from the strings written by serializeEnum, and a missing angle fails when
          // unboxed.
          return FreeNodeLabelModel.INSTANCE.createAngledParameter(deserializeEnum(map.get("LayoutRatio")),
                                                    deserializeEnum(map.get("LayoutOffset")),
                                                    deserializeEnum(map.get("LabelRatio")),
                                                    deserializeEnum(map.get("LabelOffset")),
                                                    (Double) map.get("Angle"));
        case "FreePortLabelModel":
          return FreePortLabelModel.INSTANCE.createParameter(deserializeEnum(map.get("LocationOffset")),
                                                    deserializeEnum(map.get("LabelRatio")),
                                                    deserializeEnum(map.get("LabelOffset")),
                                                    (Double) map.get("Angle"));
      }

      //Remaining label models
      switch (parameterType) {
        case "FreeLabelModel":
          // Reads the flag serializeInto writes for anchored or fixed converter values: true gives
          // a location placement, false an offset placement, and a missing flag fails on unboxing.
          if ((Boolean) map.get("Anchored")) {
            return Painter.INSTANCE.createLocationPlacement(deserializeEnum(map.get("AnchorLocation")), ((Double) map.get("Angle")));
          } else {
            return Painter.INSTANCE.createOffsetPlacement(deserializeEnum(map.get("AnchorLocation")), ((Double) map.get("Angle")));
          }
        case "GenericLabelModel": {
          ParameterListModel genericLabelModel = new ParameterListModel();
          if (modelMap != null) {
            ArrayList parameters = genericLabelModel.getParameters();

            Iterator<HashMap<String, Object>> it;
            // "Parameters" must exist in the Model map; each entry is either a full parameter map
            // or a pair with "Parameter" and an optional "Descriptor".
            for (it = ((Iterable<HashMap<String, Object>>) getValue(modelMap, "Parameters", null)).iterator(); it.hasNext(); ) {
              HashMap<String, Object> pair = it.next();
              // Without a model name key the entry is read as a pair whose parameter is itself a
              // full map; with one, the entry itself is deserialized and added directly.
              if (!pair.containsKey(MODEL_NAME_KEY) && !pair.containsKey(LEGACY_MODEL_NAME_KEY)) {
                Appearance realParameter = deserialize((HashMap) getValue(pair, "Parameter", null), beanIntrospector);
                HashMap<String, Object> descriptorMap = getMap(pair, "Descriptor");
                LabelCandidateDescriptor descriptor = null;
                if (descriptorMap != null) {
                  descriptor = new LabelCandidateDescriptor();
                  setProperties(descriptor, descriptorMap, beanIntrospector);
                }

                GenericLabelModelParameterPair parameterPair = new GenericLabelModelParameterPair();
                parameterPair.setParameter(realParameter);
                parameterPair.setDescriptor(descriptor);
                parameters.add(parameterPair);
              } else {
                parameters.add(deserialize(pair, beanIntrospector));
              }
            }

            // "Default" is required whenever a Model map exists.
            genericLabelModel.setDefaultIndex(getInt(modelMap, "Default"));
          }

          // Without a Model map the parameter list stays empty before conversion.
          ListLabelModel model = (ListLabelModel) genericLabelModel.convert(null);
          // "Index" selects which entry of the converted model is returned.
          return (Appearance) model.getEntry((Integer) map.get("Index"));
        }
        case "CompositeLabelModel": {
          CompositeLabelModel compositeLabelModel = new CompositeLabelModel();
          CompositeLabelModelParameter compositeLabelModelParameter = new CompositeLabelModelParameter();
          compositeLabelModelParameter.setModel(compositeLabelModel);
          // The active parameter is read first so the slot at realIndex reuses it; its model is
          // then the same instance in the parameter and in the children list, which the reference
          // check in serializeParameters relies on.
          compositeLabelModelParameter.setParameter(deserialize((HashMap) getValue(map, "Parameter", null), beanIntrospector));
          int realIndex = (Integer) map.get("Index");
          if (modelMap != null) {
            // Read with get, so a Model map without "Parameters" makes the size call throw, which
            // is wrapped below.
            ArrayList<HashMap<String, Object>> parameters = (ArrayList) modelMap.get("Parameters");

            for (int i = 0; i < parameters.size(); ++i) {
              Appearance realLabel;
              Appearance deserialized;
              if (i == realIndex) {
                deserialized = compositeLabelModelParameter.getParameter();
              } else {
                deserialized = deserialize(parameters.get(i), beanIntrospector);
              }

              realLabel = deserialized;
              // Only each child's model is kept; the deserialized default parameters themselves
              // are discarded.
              compositeLabelModel.getLabelModels().add(realLabel.getModel());
            }
          }

          return (Appearance) compositeLabelModelParameter.convert(null);
        }
        case "DescriptorWrapperLabelModel": {
          DescriptorWrapperLabelModel descriptorWrapperLabelModel = new DescriptorWrapperLabelModel();
          // The descriptor is read only from the Model map; without one, the wrapper keeps
          // whatever descriptor it starts with.
          HashMap<String, Object> descriptorMap = modelMap != null ? getMap(modelMap, "Descriptor") : null;
          if (descriptorMap != null) {
            LabelCandidateDescriptor descriptor = new LabelCandidateDescriptor();
            setProperties(descriptor, descriptorMap, beanIntrospector);
            descriptorWrapperLabelModel.setDescriptor(descriptor);
          }

          // The inner model comes from the "Parameter" entry, but the returned position is always
          // the wrapper's default one, whatever the inner parameter was.
          descriptorWrapperLabelModel.setInnerModel(deserialize((HashMap) getValue(map, "Parameter", null), beanIntrospector).getModel());
          return descriptorWrapperLabelModel.createDefaultPosition();
        }
        case "GroupNodeLabelModel": {
          GroupNodeLabelModel groupNodeLabelModel = new GroupNodeLabelModel();
          setProperties(groupNodeLabelModel, modelMap, beanIntrospector);
          // True gives the default position, false the alternate one; a missing value fails on
          // unboxing and is wrapped below.
          Boolean placeOnTab = (Boolean) map.get("PlaceOnTab");
          if (placeOnTab) {
            return groupNodeLabelModel.createDefaultPosition();
          } else {
            return groupNodeLabelModel.createAlternateParameter();
          }
        }
        default:
          break;
      }
    } catch (DeserializationException e) {
      // Each recursion level adds its own prefix: a key missing two levels down yields the "could
      // not be deserialized" prefix twice and the trailing sentence twice.
      throw new DeserializationException("Parameter could not be deserialized. " + e.getMessage() + " Only library types are supported.", e);
    } catch (RuntimeException e) {
      // Failed casts, unboxed nulls and null switch values all surface here as a
      // DeserializationException carrying the cause.
      throw new DeserializationException("Parameter could not be deserialized. Only library types are supported.", e);
    }

    // Reached when no case returned a parameter.
    throw new DeserializationException("Parameter could not be deserialized. Only library types are supported.");
  }

  /**
   * Looks up the key, then the alternate key if one is given. With only "modelName" present,
   * getValue(map, "ModelName", "modelName") returns its value; with neither it throws "Key not
   * found: ModelName", naming the primary key.
   */
  static final Object getValue(HashMap<String, Object> map, String key, String legacyKey) throws DeserializationException {
    Holder v = new Holder();
    if (MapUtils.lookup(map, key, v)) {
      return v.value;
    } else if (legacyKey == null || !MapUtils.lookup(map, legacyKey, v)) {
      throw new DeserializationException("Key not found: " + key);
    }

    return v.value;
  }

  static final boolean getBoolean(HashMap<String, Object> map, String key) throws DeserializationException {
    // A missing key throws DeserializationException; a present value of the wrong type throws
    // ClassCastException; the same holds for the two getters below.
    return (Boolean) getValue(map, key, null);
  }

  static final double getDouble(HashMap<String, Object> map, String key) throws DeserializationException {
    return (Double) getValue(map, key, null);
  }

  static final int getInt(HashMap<String, Object> map, String key) throws DeserializationException {
    return (Integer) getValue(map, key, null);
  }

  /**
   * Never throws: an absent key or a value that is not a HashMap, such as another Map type, gives
   * null.
   */
  static final HashMap<String, Object> getMap(HashMap<String, Object> map, String key) {
    Holder v = new Holder();
    if (!MapUtils.lookup(map, key, v)) {
      return null;
    } else {
      return !(v.value instanceof HashMap) ? null : (HashMap) v.value;
    }
  }

  @Nonnull
  static final Point deserializeEnum(Object o) {
    // The value is cast to String first, so a value of any other type throws ClassCastException.
    return ENUM_CONVERTER.parseValue((String) o, Locales.getUsLocale(), null);
  }

  @Nonnull
  private static Insets deserializeObject(Object o) {
    return OBJECT_CONVERTER.parseValue((String) o, Locales.getUsLocale(), null);
  }

  /**
   * A null map does nothing; Point and Insets properties are parsed from their text form, and
   * every other value is passed to writeValue unchanged.
   */
  static final void setProperties(Object parameter, HashMap<String, Object> map, BeanIntrospector beanIntrospector) {
    if (map != null) {
      Iterator iterator = map.entrySet().iterator();
      // Loops over every entry only while ControlFlags.getGuardToken() returns null; otherwise at most one
      // entry is applied. Keys with no matching property are skipped, so unknown keys in the map
      // are ignored rather than rejected.
      do {
        if (!iterator.hasNext()) {
          break;
        }

        Map.Entry entry = (Map.Entry) iterator.next();
        // Keys are matched to properties through the introspector, so the keys written by
        // serializeInto map back to the same property names.
        PropertyInfo propertyInfo = beanIntrospector.findProperty(parameter, (String) entry.getKey());
        if (propertyInfo != null) {
          Type type = propertyInfo.getType();
          if (type instanceof Class && Point.class.isAssignableFrom((Class) type)) {
            propertyInfo.writeValue(parameter, deserializeEnum(entry.getValue()));
          } else if (type instanceof Class && Insets.class.isAssignableFrom((Class) type)) {
            propertyInfo.writeValue(parameter, deserializeObject(entry.getValue()));
          } else {
            propertyInfo.writeValue(parameter, entry.getValue());
          }
        }
      } while (ControlFlags.getGuardToken() == null);
    }
  }

  private static Exception wrapException(Exception e) {
    // Returns the same exception object, so the cast in serialize succeeds for any
    // RuntimeException.
    return e;
  }
}
