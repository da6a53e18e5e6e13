/*
 * Checks that label layout parameters survive a trip through LabelModelSerializer. A parameter is
 * written to a string-keyed map and read back into a parameter whose model has the same class. The
 * result is then written again, and that map must equal the first. The first test also covers a
 * preset stripe position and an unknown model name. The second loops over parameters from models
 * with insets, edge sides or a list of entries.
 */
package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.geometry.Insets;
import app.graph.labels.Appearance;
import app.graph.labels.EdgePathLabelModel;
import app.graph.labels.EdgeSides;
import app.graph.labels.ExteriorLabelModel;
import app.graph.labels.ListLabelModel;
import app.graph.labels.NodeLayoutBuilder;
import app.graph.labels.StretchStripeLabelModel;
import java.util.HashMap;
import org.junit.jupiter.api.Test;

class LabelModelSerializerTest {

    @Test
    void aLabelParameterIsWrittenToAMapAndReadBack() throws Exception {
        final Appearance north = StretchStripeLabelModel.northPosition;
        final HashMap<String, Object> map = LabelModelSerializer.serialize(north);
        // The map names its model under the "ModelName" key, and the test expects the simple name
        // StretchStripeLabelModel for the preset north position.
        assertEquals("StretchStripeLabelModel", map.get("ModelName"));
        final Appearance back = LabelModelSerializer.deserialize(map);
        assertSame(north.getModel().getClass(), back.getModel().getClass());
        // Comparing the second map with the first checks that reading dropped no entry, which
        // comparing model classes alone would miss.
        assertEquals(map, LabelModelSerializer.serialize(back));

        final HashMap<String, Object> unknown = new HashMap<>();
        unknown.put("ModelName", "NoSuchLabelModel");
        // A name no model is bound to must fail when read; the test accepts any exception type
        // here.
        assertThrows(Exception.class, () -> LabelModelSerializer.deserialize(unknown));
    }

    /**
     * A model's insets and edge sides declare their defaults, which are read when its properties
     * are written; a model is read back under the name its class is bound to.
     */
    @Test
    void parametersOfModelsWithInsetsSidesOrBoundNamesReadBack() throws Exception {
        final ExteriorLabelModel exterior = new ExteriorLabelModel();
        exterior.setInsets(new Insets(1, 2, 3, 4));
        final NodeLayoutBuilder interior = new NodeLayoutBuilder();
        interior.setInsets(new Insets(1, 2, 3, 4));
        // Each of the four parameters carries state beyond its model name: set insets, a ratio of
        // 0.25 with an edge side, or a list model with an added entry. The round trip has to keep
        // those properties for the maps to match.
        for (Appearance parameter : new Appearance[] {exterior.getPosition(ExteriorLabelModel.SandwichPosition.SOUTH_EAST),
            interior.getParameter(NodeLayoutBuilder.InteriorPosition.WEST),
            new EdgePathLabelModel().createParameter(0.25, EdgeSides.LEFT_OF_EDGE),
            new ListLabelModel(ExteriorLabelModel.NORTH).addEntry(ExteriorLabelModel.SOUTH)}) {
            final HashMap<String, Object> map = LabelModelSerializer.serialize(parameter);
            final Appearance back = LabelModelSerializer.deserialize(map);
            assertSame(parameter.getModel().getClass(), back.getModel().getClass());
            assertEquals(map, LabelModelSerializer.serialize(back));
        }
    }
}
