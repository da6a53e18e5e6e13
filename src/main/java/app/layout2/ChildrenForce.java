package app.layout2;

import java.util.List;

/**
 * Renders each child holder and appends its result to values; the shared builder is cleared before
 * every child so no output leaks from one child to the next.
 */
abstract class ChildrenForce implements RendererHolder {
    @Override
    public Listener render(Side2 node, HandleSource src, ConversionContext values) {
        List entries = children(node, src);
        // A null or empty child list returns values unchanged.
        if (entries == null || entries.isEmpty()) return values;
        ConversionContext append = new ContextBuilder();
        for (int i = 0; i < entries.size(); i++) {
            RendererHolder sc = (RendererHolder)entries.get(i);
            append.clear();
            values.append(sc.render(node, src, append));
        }
        return values;
    }  // end of render()


    protected abstract List<Object> children(Side2 n, HandleSource src);
}
