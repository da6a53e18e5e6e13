/*
 * Turns a table description into a ShapeNodeData. convert seeds the data with offset insets and
 * any row and column defaults. layoutColumns and layoutRows then walk the configured column and
 * row trees depth first, adding a builder or row under its parent for each visited entry. Both
 * walks read their size fallbacks back from the ShapeNodeData, so the defaults must be stored
 * before they start. For every column or row it adds, applyColumnCells then adds labels from that
 * entry's items, filling in a view, appearance and size wherever an item leaves them at their
 * default values.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.DefaultValue;
import app.util.Obfuscation;
import app.binding.ElementProperties;
import app.binding.LabelBuilder;
import app.binding.Binding;
import app.binding.LabelNode;
import app.binding.Lookup;
import app.binding.Container2;
import app.binding.ShapeNodeData;
import app.binding.TableLayouts;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.graph.style.node.TableOptions;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.SizeD;
import A.A.A.properties.AccessMode;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * This class converts a list of elements, one for {@link Container2 each row}
 * and one for {@link LabelBuilder each column} into a {@link ShapeNodeData}.
 */
@app.properties.Binding(name = "Table")
@Marker
@Deprecated
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
@ConverterMarker
public class TableLayout extends ValueConverter {
    /**
     * Live collections with no setters: callers and the binding layer fill them through getRows
     * and getColumns, and the walks pass each entry's position in iteration order.
     */
    private final Collection<Container2> rows = new ArrayList<>();
    private final Collection<LabelBuilder> columns = new ArrayList<>();
    /**
     * Starts at Point.ORIGIN, matching the 0,0 default value declared on its accessors.
     */
    private Point relativeLocation = Point.ORIGIN;
    private Insets insets = new Insets();
    /**
     * Both defaults stay null until set, and convert passes only non-null ones on to the
     * ShapeNodeData.
     */
    private ElementProperties rowDefaults;
    private ElementProperties columnDefaults;

    /**
     * Returns the sequence of rows of this table in their order of appearance.
     */
    @app.properties.Binding(name = "Rows")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final Collection<Container2> getRows() {
        // Returns the field itself, so entries the caller adds are seen by the next convert call.
        return rows;
    }

    /**
     * Returns the sequence of columns of this table in their order of appearance.
     */
    @app.properties.Binding(name = "Columns")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final Collection<LabelBuilder> getColumns() {
        return columns;
    }

    /**
     * Returns the insets for this table.
     */
    @DefaultValue(stringValue = "0", classValue = Insets.class)
    @app.properties.Binding(name = "Insets")
    @Nonnull
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final Insets getInsets() {
        return insets;
    }

    /**
     * Sets the insets for this table.
     */
    @DefaultValue(stringValue = "0", classValue = Insets.class)
    @app.properties.Binding(name = "Insets")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final void setInsets(@Nonnull Insets value) {
        // Must not be null, because convert calls add on this value without a check.
        insets = value;
    }

    /**
     * Returns the relative location of the table.
     * This offset is added to the insets when the table is converted.
     */
    @DefaultValue(stringValue = "0,0", classValue = Point.class)
    @app.properties.Binding(name = "RelativeLocation")
    @Nonnull
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final Point getRelativeLocation() {
        return relativeLocation;
    }

    /**
     * Sets the relative location of the table.
     */
    @DefaultValue(stringValue = "0,0", classValue = Point.class)
    @app.properties.Binding(name = "RelativeLocation")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final void setRelativeLocation(@Nonnull Point value) {
        // Must not be null, because convert reads its x and y directly.
        relativeLocation = value;
    }

    /**
     * Returns the defaults for the rows.
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @app.properties.Binding(name = "RowDefaults")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final ElementProperties getRowDefaults() {
        return rowDefaults;
    }

    /**
     * Sets the defaults for the rows.
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @app.properties.Binding(name = "RowDefaults")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final void setRowDefaults(ElementProperties value) {
        rowDefaults = value;
    }

    /**
     * Returns the defaults for the columns.
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @app.properties.Binding(name = "ColumnDefaults")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final ElementProperties getColumnDefaults() {
        return columnDefaults;
    }

    /**
     * Sets the defaults for the columns.
     */
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @app.properties.Binding(name = "ColumnDefaults")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final void setColumnDefaults(ElementProperties value) {
        columnDefaults = value;
    }


    @Override
    @ConverterMarker
    public Object convert(Lookup xmlMappingContext) {
        // A fresh ShapeNodeData is built on every call, so repeated conversions do not share
        // results.
        ShapeNodeData shapeNodeData = new ShapeNodeData();

        // The relative location shifts the table through its insets. With location (5, 3), the
        // table insets get Insets.create(5, 3, 0, 0) added, so only the first two components
        // change.
        shapeNodeData.setInsets(getInsets().add(Insets.create(getRelativeLocation().x, getRelativeLocation().y, 0.0, 0.0)));

        // Stored before the layout walks, because layoutColumns and layoutRows read their size
        // fallbacks from getLabelProperties and getNodeProperties rather than from these fields.
        if (getRowDefaults() != null) {
            shapeNodeData.setNodeProperties(getRowDefaults());
        }
        if (getColumnDefaults() != null) {
            shapeNodeData.setLabelProperties(getColumnDefaults());
        }
        // Top-level columns attach under the data's own label builder and top-level rows under its
        // container. Nested entries attach under the builder or row created for their parent.
        layoutColumns(shapeNodeData, shapeNodeData.getLabelBuilder(), getColumns());
        layoutRows(shapeNodeData, shapeNodeData.getContainer(), getRows());

        return shapeNodeData;
    }

    /**
     * Depth-first walk: an entry is added under parent together with its position among its
     * siblings. Its children are then walked with the new builder as their parent, and only after
     * that are its own cells added.
     */
    private void layoutColumns(ShapeNodeData shapeNodeData, LabelBuilder parent, Iterable<LabelBuilder> columns) {
        // Sibling position counter, local to this call, so the children of a column start again at
        // 0.
        int cnt = 0;
        // loop guard flag, read once before iterating
        boolean stopAfterFirst = LabelLocation.isInitialized();
        for (LabelBuilder labelBuilder : columns) {
            ElementProperties columnDefaults = shapeNodeData.getLabelProperties();
            // A non-negative height or width on the entry wins, and zero counts as set. A negative
            // value falls back to the column defaults: with height -1 and width 80, the builder
            // gets size 80 and the defaults' minimum size.
            double minimumSize = labelBuilder.getHeight() >= 0
                ? labelBuilder.getHeight()
                : columnDefaults.getMinimumSize();
            double size = labelBuilder.getWidth() >= 0
                ? labelBuilder.getWidth()
                : columnDefaults.getSize();
            TableOptions options = labelBuilder.getStyle();
            LabelBuilder column = shapeNodeData.addBuilder(
                parent,
                size,
                minimumSize,
                labelBuilder.getLayout(),
                options,
                labelBuilder.getValue(),
                cnt++);
            layoutColumns(shapeNodeData, column, labelBuilder.getChildren());
            applyColumnCells(shapeNodeData, labelBuilder, column);
            if (stopAfterFirst) {
                break;
            }
        }
    }

    /**
     * Adds labels to column from the items of the given row or column entry, passing each item's
     * name and value through. Rows use the same routine, since both Container2 and LabelBuilder
     * are passed here as LabelNode.
     */
    private void applyColumnCells(ShapeNodeData shapeNodeData, LabelNode labelBuilder, LabelNode column) {
        boolean continueLoop = LabelLocation.isNotInitialized();
        for (Binding binding : labelBuilder.getItems()) {
            // make sure we always have a NodeView
            NodeView nodeView = binding.getStyle() != DefaultValues.INSTANCE
                ? binding.getStyle()
                : TableLayouts.getNodeView(shapeNodeData, column);
            // make sure we always have an Appearance
            Appearance appearance = binding.getLayoutParameter() != DefaultValues.CENTER_ALIGNMENT
                ? binding.getLayoutParameter()
                : TableLayouts.getAppearance(shapeNodeData, column);
            // An item whose preferred size equals SizeD.EMPTY gets a size computed by
            // TableLayouts.addLabel from the chosen view, appearance, name and value. Any other
            // preferred size is used as given.
            SizeD size = SizeD.areEqual(binding.getPreferredSize(), SizeD.EMPTY)
                ? TableLayouts.addLabel(
                shapeNodeData,
                column,
                nodeView,
                appearance,
                binding.getName(),
                binding.getValue())
                : binding.getPreferredSize();
            // The label is added with the resolved view, appearance and size, so the DefaultValues
            // sentinel objects are replaced before reaching the ShapeNodeData.
            shapeNodeData.addLabel(
                column,
                binding.getName(),
                appearance,
                nodeView,
                size,
                binding.getValue());
            if (!continueLoop) {
                break;
            }
        }
    }

    /**
     * Rows follow the same pattern as layoutColumns. The row entry's height and width fall back to
     * the row defaults held by the ShapeNodeData, a per-call sibling counter gives each row its
     * position, and nested rows are added before the row's own cells.
     */
    private void layoutRows(ShapeNodeData shapeNodeData, Container2 parent, Iterable<Container2> rows) {
        int cnt = 0;
        boolean continueLoop = LabelLocation.isNotInitialized();
        for (Container2 rowLabelBuilder : rows) {
            ElementProperties rowDefaults = shapeNodeData.getNodeProperties();
            double minimumSize = rowLabelBuilder.getHeight() >= 0
                ? rowLabelBuilder.getHeight()
                : rowDefaults.getMinimumSize();
            double size = rowLabelBuilder.getWidth() >= 0
                ? rowLabelBuilder.getWidth()
                : rowDefaults.getSize();
            TableOptions options = rowLabelBuilder.getStyle();
            Container2 row = shapeNodeData.addRow(
                parent,
                size,
                minimumSize,
                rowLabelBuilder.getLayout(),
                options,
                rowLabelBuilder.getValue(),
                cnt++);
            layoutRows(shapeNodeData, row, rowLabelBuilder.getChildren());
            applyColumnCells(shapeNodeData, rowLabelBuilder, row);
            if (!continueLoop) {
                break;
            }
        }
    }
}
