/*
 * Declares a layer-indexed container of Branch entries addressed by integer position, which can
 * add entries by LayoutKey, remove them and copy itself.
 */
package layout.routing;

import javax.annotation.Nonnull;

public interface EdgeSection {

    public int getLayerIndex();

    public Branch getNode(
            int i
    );

    public Branch addNode(
            @Nonnull LayoutKey key,
            int i
    );

    public void removeNode(
            int i
    );

    public EdgeSection copyLayer();

}
