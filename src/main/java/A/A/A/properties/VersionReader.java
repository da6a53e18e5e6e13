package A.A.A.properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the version of the folding format that the data of a GraphML key was written in: the
 * segment after {@code folding/} in the {@code attr.uri} of the data's key, for example "1.1" for
 * {@code .../folding/1.1/PortViewState}.
 */
final class VersionReader
{
    private VersionReader()
    {
    }

    /** @return The version of the data element's key, or null where its key names none. */
    static String readVersion(Node data)
    {
        Document document = data != null ? data.getOwnerDocument() : null;
        if (!(data instanceof Element) || document == null || document.getDocumentElement() == null)
        {
            return null;
        }
        String keyId = ((Element) data).getAttribute("key");
        for (Element key : DomHelper.elementChildren(document.getDocumentElement()))
        {
            String name = key.getLocalName() != null ? key.getLocalName() : key.getNodeName();
            if ("key".equals(name) && keyId.equals(key.getAttribute("id")))
            {
                String uri = key.getAttribute("attr.uri");
                int start = uri.indexOf("/folding/");
                int end = start < 0 ? -1 : uri.indexOf('/', start + "/folding/".length());
                return end < 0 ? null : uri.substring(start + "/folding/".length(), end);
            }
        }
        return null;
    }
}
