/*
 * Holds a stripe side and an optional label model as bound properties and, in convert, turns them
 * into the position a StripeLabelModel gives for that side. The two-argument constructor and
 * convert work as a pair. The constructor stores the model of StripeLabelModel.northPosition as
 * null, and convert maps null back to that same model.
 */
package app.graph.labeling;

import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.util.Marker;
import app.binding.Lookup;
import app.graph.labels.LabelModel;
import app.graph.labels.StripeLabelModel;
import app.graph.labels.StripeLabelModel.StripeSide;
import A.A.A.properties.ValueConverter;

import javax.annotation.Nonnull;

@Deprecated
@Binding(
   name = "StripeLabelModelParameter"
)
@Marker
@Attributes(
   nullable = false,
   required = true)
public class StripeLabelModelParameter extends ValueConverter {
	   @Marker
	public StripeLabelModelParameter() {
	}

	   @Marker
	public StripeLabelModelParameter( @Nonnull StripeSide position ) {
      this.position = position;
   }

	   @Marker
	public StripeLabelModelParameter( @Nonnull StripeLabelModel.StripeSide position, LabelModel model ) {
      this.position = position;
      // The comparison is by reference, so only the very instance returned by
      // northPosition.getModel() becomes null; a setModel call with that instance stores it
      // unchanged, and convert gives the same result.
      this.model = model == StripeLabelModel.northPosition.getModel() ? null : model;
   }

	   @Binding( name = "Position" )
	   @Attributes( nullable = false, required = true )
	   @Marker
	public final @Nonnull
   StripeSide getPosition() {
      return this.position;
   }

	   @Binding( name = "Position" )
	   @Attributes( nullable = false, required = true )
	   @Marker
	public final void setPosition( @Nonnull StripeSide value ) {
      this.position = value;
   }

	   @DefaultValue( type = DefaultValue.AttributeType.NULL )
	   @Binding( name = "Model" )
	   @Attributes( nullable = false, required = true )
	   @Marker
   public  final LabelModel getModel() {
      return this.model;
   }

	   @DefaultValue( type = DefaultValue.AttributeType.NULL )
	   @Binding( name = "Model" )
	   @Attributes( nullable = false, required = true )
	   @Marker
	public final void setModel( LabelModel value ) {
      this.model = value;
   }

   @Override
	@Marker
	public Object convert( Lookup context ) {
      // Falls back for a null model and for any LabelModel that is not a StripeLabelModel.
      // Example: with no setter called, this returns the northPosition model's
      // getPosition(StripeSide.NORTH).
      StripeLabelModel m = this.model instanceof StripeLabelModel ? ( StripeLabelModel )this.model : (StripeLabelModel)StripeLabelModel.northPosition.getModel();
      return m.getPosition( this.position );
   }

   /**
    * Starts at NORTH, so convert has a side even when only the no-argument constructor ran.
    */
   private StripeSide position = StripeSide.NORTH;
   private LabelModel model;
}
