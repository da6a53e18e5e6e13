package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph.labels.Appearance;
import app.graph.labels.StretchStripeLabelModel;
import java.util.HashMap;
import org.junit.jupiter.api.Test;

class LabelModelSerializerTest {

    @Test
    void aLabelParameterIsWrittenToAMapAndReadBack() throws Exception {
        final Appearance north = StretchStripeLabelModel.northPosition;
        final HashMap<String, Object> map = LabelModelSerializer.serialize(north);
        assertEquals("StretchStripeLabelModel", map.get("ModelName"));
        final Appearance back = LabelModelSerializer.deserialize(map);
        assertSame(north.getModel().getClass(), back.getModel().getClass());
        assertEquals(map, LabelModelSerializer.serialize(back));

        final HashMap<String, Object> unknown = new HashMap<>();
        unknown.put("ModelName", "NoSuchLabelModel");
        assertThrows(Exception.class, () -> LabelModelSerializer.deserialize(unknown));
    }
}
