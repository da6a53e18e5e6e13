/*
 * Converts a ShapeNodeData into a TableLayout. accepts admits only ShapeNodeData values.
 * createValue copies into a fresh layout the shape's insets, its column and row children and, only
 * when the context's stripe-defaults flag is set, its row and column defaults.
 */
package app.binding;

import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import A.A.A.properties.Validator;
import A.A.A.properties.WriterProperties;
import app.graph.labeling.TableLayout;
import app.util.Marker;
import java.util.Iterator;

@Deprecated
@Marker
public class Fill implements Validator {
	@Override
	public final boolean accepts(ViewContext key, Object error) {
		return error instanceof ShapeNodeData;
	}

	@Override
	public final ValueConverter createValue(ViewContext data, Object annotation) {
		ShapeNodeData shape;

		// Any other annotation, null included, fails the instanceof test and is rejected here.
		if ((shape = annotation instanceof ShapeNodeData ? (ShapeNodeData) annotation : null) == null) {
			throw new IllegalArgumentException();
		}

		TableLayout layout;
		ElementProperties columnDefaults;
		LabelBuilder column;
		Container2 row;

		boolean fillStripes = data.lookupKey(WriterProperties.writeStripeDefaults).booleanValue();
		layout = new TableLayout();
		{
			layout.setInsets(shape.getInsets());
			// When the flag is false, both defaults are set to null.
			columnDefaults = fillStripes ? shape.getNodeProperties() : null;
			layout.setRowDefaults(columnDefaults);
			columnDefaults = fillStripes ? shape.getLabelProperties() : null;
			layout.setColumnDefaults(columnDefaults);
			Iterator<LabelBuilder> columns = shape.getLabelBuilder().getChildren().iterator();

			// Columns and rows are appended in the order the source children iterate.
			while (columns.hasNext()) {
				column = columns.next();
				layout.getColumns().add(column);
			}

			Iterator<Container2> rows = shape.getContainer().getChildren().iterator();

			while (rows.hasNext()) {
				row = rows.next();
				layout.getRows().add(row);
			}
		}
		return layout;
	}
}
