package app.graph.style.node;

import app.view.Painter;
import app.view.RenderGroup;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The tiles of a drop shadow: image painters drawn as one group, and the layout (one tile, a
 * column of three, a row of three or nine) they were cut for, so that a later update can move
 * them instead of cutting them again.
 */
class ArrowSettings extends RenderGroup {

    /**
     * Null until the first paint sets it. The tiles are the group's children, so this layout and
     * the child list describe the same painters.
     */
    @Nullable
    private HandleSet alignment;

    final void addImage(ImagePainter image) {
        addChild(image);
    }

    final List<Painter> getImages() {
        return getChildren();
    }

    /**
     * The layout of the tiles, or {@code null} before the first paint.
     */
    @Nullable
    final HandleSet getAlignment() {
        return alignment;
    }

    final void setAlignment(@Nullable HandleSet alignment) {
        this.alignment = alignment;
    }
}
