package app.graph.labeling;

import app.binding.Lookup;
import app.graph.labels.LabelModel;
import app.graph.labels.StripeLabelModel;
import app.graph.labels.StripeLabelModel.StripeSide;
import app.properties.BLD;
import app.properties.BOMConverter;
import app.properties.DefaultValue;
import A.A.A.properties.ValueConverter;
import app.util.Constraints;
import app.util.Marker;

import javax.annotation.Nonnull;

/**
 * Serializable form of a stripe label position: a side plus an optional model, which convert turns
 * into a live parameter of that model.
 */
@Deprecated
@BLD(
   id = "StripeLabelModelParameter"
)
@Marker
@Constraints(
   nullable = false,
   required = true,
   fixedContent = false
)
@BOMConverter
public class StripeLabelModelParameter extends ValueConverter {
	   @BOMConverter
	public StripeLabelModelParameter() {
	}

	   @BOMConverter
	public StripeLabelModelParameter( @Nonnull StripeSide position ) {
      this.position = position;
   }

	   @BOMConverter
	public StripeLabelModelParameter( @Nonnull StripeLabelModel.StripeSide position, LabelModel model ) {
      this.position = position;
      // The default north model is stored as null, so passing it and passing no model leave the
      // same state; convert falls back to that default either way.
      this.model = model == StripeLabelModel.northPosition.getDefault() ? null : model;
   }

	   @BLD( id = "Position" )
	   @Constraints( nullable = false, required = true )
	   @BOMConverter
	public final @Nonnull
   StripeSide getPosition() {
      return this.position;
   }

	   @BLD( id = "Position" )
	   @Constraints( nullable = false, required = true )
	   @BOMConverter
	public final void setPosition( @Nonnull StripeSide value ) {
      this.position = value;
   }

	   @DefaultValue( type = DefaultValue.ValueType.NULL )
	   @BLD( id = "Model" )
	   @Constraints( nullable = false, required = true )
	   @BOMConverter
   public  final LabelModel getModel() {
      return this.model;
   }

	   @DefaultValue( type = DefaultValue.ValueType.NULL )
	   @BLD( id = "Model" )
	   @Constraints( nullable = false, required = true )
	   @BOMConverter
	public final void setModel( LabelModel value ) {
      this.model = value;
   }

   @Override
	@BOMConverter
	public Object convert( Lookup context ) {
      // Any model that is not a StripeLabelModel, including null, is replaced by the default model
      // of northPosition.
      StripeLabelModel m = this.model instanceof StripeLabelModel ? ( StripeLabelModel )this.model : (StripeLabelModel)StripeLabelModel.northPosition.getDefault();
      return m.getPosition( this.position );
   }

   /**
    * NORTH is the side used when no position is ever set.
    */
   private StripeSide position = StripeSide.NORTH;
   private LabelModel model;
}
