/*
 * Reads a port's ViewState markup and transfers the parsed port's state onto the folding view
 * state. parse takes the first significant child of the root, requires it to be a ViewState
 * element, walks its keyed entries (unwrapping GraphMLReference elements), and returns the first
 * entry that parses to a port. write then either applies that port's location parameter and style
 * to an existing target port through applyViewState, or stores it under "PortViewState" in the
 * context's CreationProperties. writeNode records a document version in the version field before
 * delegating, and applyViewState reads it, so that field must be set for the current node before
 * write runs. The nested PortLocationModelProvider is an overlay factory whose parameters hold
 * only a point.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.binding.Endpoint;
import app.binding.Endpoint2;
import app.binding.AbstractOwnedStyle;
import app.binding.FoldingManager;
import app.binding.Lookup;
import app.binding.Node2;
import app.binding.NodeViewState;
import app.diagram.ports.location.Constants;
import app.diagram.ports.location.Overlay;
import app.diagram.ports.location.OverlayFactory;
import app.geometry.Point;
import app.util.Attributes;
import app.util.Strings;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles the <code>ViewState</code> markup for ports. A read view state is either applied to
 * an existing port or stored as <code>PortViewState</code> in the <code>CreationProperties</code>.
 */
class PortViewStateSerializer extends XmlBinding<Endpoint2, Endpoint2> {
    /**
     * Version of the last node passed to writeNode; null when the context has no DocumentReader or
     * the node is not an Element.
     */
    private String version;

    /**
     * Creates a serializer for port view states executed before the owner.
     */
    public PortViewStateSerializer() {
        super(Endpoint2.class, ExecutionPriority.BEFORE_OWNER);
    }

    /**
     * Remembers the version string before delegating to {@link XmlBinding#writeNode(SerializationContext, Node)}.
     */
    @Override
    public void writeNode(SerializationContext context, Node element) throws IOException {
        DocumentReader document = context.lookup(DocumentReader.class);
        // The version is looked up by the element's "key" attribute.
        version = document != null && element instanceof Element ? document.getVersion(((Element) element).getAttribute("key")) : null;
        super.writeNode(context, element);
    }

    /**
     * Applies state encoded by the deserialised {@code source} port, attaching overlays and placements
     * to the corresponding port state of {@code target}.
     */
    protected void applyViewState(FoldingManager model, Endpoint2 target, Endpoint2 source) {
        // The target's owner is cast to Node2, so a port whose owner is not a node throws here.
        NodeViewState portModel = model.getViewState((Node2) target.getOwner());
        int marker = DefaultValue.AttributeType.flagA();
        AbstractOwnedStyle editor = portModel.getStyleFor(target);
        Overlay overlay = source.getLocationParameter();
        OverlayFactory factory = overlay.getModel();
        String legacy = "1.0";
        applyOverlay:
        {
            // The NoOpStep instances count as "no location given", which leads to the fallback at
            // the end of this block.
            if (overlay != NoOpStep.PUBLIC_INSTANCE && factory != NoOpStep.DEFAULT_INSTANCE) {
                // A location-only parameter carries just a point, so it is rebuilt as a parameter
                // of Constants.DEFAULT_MODEL for the view state's node at that same location.
                if (factory == PortLocationModelProvider.INSTANCE && overlay instanceof PortLocationModelProvider.ModelParameter) {
                    PortLocationModelProvider.ModelParameter param = (PortLocationModelProvider.ModelParameter) overlay;
                    overlay = Constants.DEFAULT_MODEL.createParameter(portModel.getNode(), param.location);
                    editor.setOwnerStyle(overlay);
                    if (marker == 0) {
                        break applyOverlay;
                    }
                }

                editor.setOwnerStyle(overlay);
                if (marker == 0) {
                    break applyOverlay;
                }
            }

            // Without a usable source location, the target's own parameter is written, except when
            // the version equals "1.0"; a null version also differs and so takes the fallback.
            if (!legacy.equals(version)) {
                editor.setOwnerStyle(target.getLocationParameter());
            }
        }

        // OffsetAssigner.DEFAULT marks a source without its own style; the target's style is then
        // used, under the same version rule.
        if (source.getStyle() != OffsetAssigner.DEFAULT) {
            editor.setOwner(source.getStyle());
            if (marker == 0) {
                return;
            }
        }

        if (!legacy.equals(version)) {
            editor.setOwner(target.getStyle());
        }
    }

    /**
     * Reads the first port found among the keyed entries of the <code>ViewState</code> element
     * that is the first child of {@code root}.
     */
    @Override
    @Attributes(required = true, nullable = false)
    protected Endpoint2 parse(SerializationContext context, Node root) {
        int marker = DefaultValue.AttributeType.flagA();
        if (DomHelper.childCount(root instanceof Element ? (Element) root : null) == 0) {
            return null;
        }

        Node viewState = DomHelper.firstSignificantChild(root instanceof Element ? (Node) (Element) root : (Node) null);
        // The first significant child must be named ViewState and have children; otherwise there
        // is no port to read.
        if (!Strings.equal(DomHelper.elementLocalName(viewState instanceof Element ? (Element) viewState : null), "ViewState")
            || DomHelper.childCount(viewState instanceof Element ? (Element) viewState : null) == 0) {
            return null;
        }
        for (Node child : DomHelper.childNodesOf(viewState instanceof Element ? (Element) viewState : null)) {
            String key = null;
            Node value = null;
            if (marker != 0) {
                return null;
            }

            Element element = child instanceof Element ? (Element) child : null;
            Attr attr = null;
            if (element != null) {
                // The Key attribute is looked up in the newer markup namespace first, then in the
                // older one.
                attr = DomHelper.getAttributeNS(child, "Key", "http://www.yworks.com/xml/yfiles-common/markup/3.0");
                if (attr == null) {
                    attr = DomHelper.getAttributeNS(child, "Key", "http://www.yworks.com/xml/yfiles-common/markup/2.0");
                }

                if (marker != 0) {
                    attr = null;
                }
            }

            if (attr != null) {
                key = attr.getValue();
                element = child instanceof Element ? (Element) child : null;
                // A GraphMLReference element in either common namespace wraps the real value,
                // which is its first significant child; any other element is itself the value.
                if (element != null
                    && Strings.equal(DomHelper.elementLocalName(element), "GraphMLReference")
                    && (Strings.equal(DomHelper.elementNamespace(element), "http://www.yworks.com/xml/yfiles-common/3.0")
                    || Strings.equal(DomHelper.elementNamespace(element), "http://www.yworks.com/xml/yfiles-common/2.0"))) {
                    value = DomHelper.firstSignificantChild(child instanceof Element ? (Node) (Element) child : (Node) null);
                } else {
                    value = child;
                }
            }

            // Children without a Key attribute, including non-element nodes, end up with a null
            // key and are skipped.
            if (key == null || value == null) {
                continue;
            }

            // The first entry that parses to a non-null port is returned; later entries are not
            // read.
            Endpoint2 port = context.parseNode(Endpoint2.class, value);
            if (port != null) {
                return port;
            }
        }

        return null;
    }

    /**
     * Applies the view state of {@code source} to {@code target} when there is a target, otherwise
     * stores {@code source} as <code>PortViewState</code> in the {@code CreationProperties}.
     */
    @Override
    @Attributes(required = true, nullable = false)
    protected void write(SerializationContext context, Endpoint2 target, Endpoint2 source) {
        int marker = DefaultValue.AttributeType.flagA();
        if (source == null) {
            return;
        }

        if (target != null) {
            // With an existing target, the state goes into the folding view state taken from the
            // VIEW_TREE_KEY property.
            applyViewState(context.getProperty(FoldingKeys.VIEW_TREE_KEY), target, source);
            if (marker == 0) {
                return;
            }
        }

        // Without a target, the parsed port is kept in CreationProperties under "PortViewState".
        context.lookup(CreationProperties.class).put2("PortViewState", source);
    }

    /**
     * Overlay factory that stores only the location of a port without a backing model.
     * Provides conversions between {@link Point} and {@link ModelParameter} instances.
     */
    static final class PortLocationModelProvider implements OverlayFactory {
        /**
         * Singleton; the private constructor allows no other instance, so identity comparisons
         * against INSTANCE hold.
         */
        static final OverlayFactory INSTANCE = new PortLocationModelProvider();

        private PortLocationModelProvider() {
        }

        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> lookupType) {
            return null;
        }

        @Override
        @Nonnull
        public final Point getLocation(Endpoint2 port, Overlay overlay) {
            // The overlay is cast to ModelParameter; any other overlay type throws
            // ClassCastException.
            return ((ModelParameter) overlay).location;
        }

        @Override
        public final Overlay findClosestParameter(Endpoint endpoint, @Nonnull Point location) {
            // The closest parameter is just the given location, whatever the endpoint.
            return new ModelParameter(location);
        }

        @Override
        public final Lookup getAlignment(Endpoint2 port, Overlay overlay) {
            return Lookup.EMPTY;
        }

        static final class ModelParameter implements Overlay {
            /**
             * Point.ORIGIN is only the field initializer; the constructor always overwrites it.
             */
            Point location = Point.ORIGIN;

            public ModelParameter(@Nonnull Point location) {
                this.location = location;
            }

            @Override
            public final ModelParameter clone() {
                // clone returns this instead of a copy, so all holders share one instance and its
                // location field.
                return this;
            }

            @Override
            public final OverlayFactory getModel() {
                return PortLocationModelProvider.INSTANCE;
            }

            @Override
            public final boolean isApplicable(Endpoint port) {
                // Applicable to any port, since it needs nothing but a point.
                return true;
            }
        }
    }
}
