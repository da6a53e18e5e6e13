package app.view.input;

import app.properties.DefaultValue;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.Lookup;
import app.util.CollectionUtils;

/**
 * Description: Factory class for creating {@link Handle}s for an element.
 *
 * 
 */
public class CompositeQuery implements HoverProviderFactory, SelectionFactory {
	private boolean includeSelf;
	private boolean matchSubtree;
	private boolean matchParent;
	private double weight;
	private PreviewMode kind = PreviewMode.NONE;

		/**
		 * @return the includeSelf
		 */
		public final boolean isIncludeSelf() {
			return this.includeSelf;
		}

		/**
		 * @param includeSelf the includeSelf to set
		 */
		public final void setIncludeSelf(boolean includeSelf) {
			this.includeSelf = includeSelf;
		}

		/**
		 * @return the matchSubtree
		 */
		@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
		public final boolean isMatchSubtree() {
			return this.matchSubtree;
		}

		/**
		 * @param matchSubtree the matchSubtree to set
		 */
		@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
		public final void setMatchSubtree(boolean matchSubtree) {
			this.matchSubtree = matchSubtree;
		}

		/**
		 * @return the matchParent
		 */
		@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
		public final boolean isMatchParent() {
			return this.matchParent;
		}

		/**
		 * @param matchParent the matchParent to set
		 */
		@DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
		public final void setMatchParent(boolean matchParent) {
			this.matchParent = matchParent;
		}
	
	/**
	 * @return the weight
	 */
	public final double getWeight() {
		return this.weight;
	}

	/**
	 * @param weight the weight to set
	 */
	public final void setWeight(double weight) {
		this.weight = weight;
	}
	
	/**
	 * @return the kind
	 */
	@DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = PreviewMode.class, stringValue = "DUMMY")
	@Nonnull
	public final PreviewMode getKind() {
		return this.kind;
	}

	/**
	 * @param kind the kind to set
	 */
	@DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = PreviewMode.class, stringValue = "DUMMY")
	public final void setKind(
			@Nonnull PreviewMode
			kind) {
		this.kind = kind;
	}
	
	/**
	 * Optional graph; if null, it is looked up from the context.
	 */
	@Nullable
	protected final Graph context;
	/**
	 * The element the handles are created for.
	 */
	@Nonnull
	protected final Component2 root;
	
	/**
	 * Constructor defaults: includeSelf, matchSubtree and matchParent true, weight 50, kind DUMMY.
	 * The DUMMY kind replaces the field's NONE and matches the annotation's defaultValue.
	 */
	public CompositeQuery(@Nullable Graph context, @Nonnull Component2 root) {
		super();
		this.context = context;
		this.root = root;
		
		this.setIncludeSelf(true);
		this.setWeight(50);
		this.setKind(PreviewMode.DUMMY);
		this.setMatchSubtree(true);
		this.setMatchParent(true);
	}

	@Override
	public Iterable<Handle> getHandles(@Nonnull ToolContext lookup) {
		// An explicit graph takes precedence; otherwise it is found from the context and may be
		// null.
		Graph graph = this.context != null ? this.context : ControlFlags.findGraph(lookup);
		
		// Sized for the usual pair of source and target handles; handles supplied by the style
		// come first.
		Collection<Handle> result = new ArrayList<Handle>(2);
		// try to collect base style handles
		Lookup style = this.root.getSettings().getStyleProvider().handleSelect(this.root, this.root.getSettings());
		HoverProviderFactory explicitResult = style.lookup(HoverProviderFactory.class);
		if(explicitResult != null) {
			CollectionUtils.addAll(result, explicitResult.getHandles(lookup));
		}
		
		// add predefined handles to the collection
		Handle source = this.createStep(graph, this.root, true);
		if(source != null)
			result.add(source);
		
		Handle target = this.createStep(graph, this.root, false);
		if(target != null)
			result.add(target);
		
		return result;
	}

	/**
	 * Creates a handle configured with this factory's settings.
	 * 
	 * @param scope The graph, may be null.
	 * @param owner Target element.
	 * @param source Whether the handle is created for the source side.
	 * @return A configured handle.
	 */
	@Nullable
	protected Handle createStep(@Nullable Graph scope, @Nonnull Component2 owner, boolean source) {
		EdgeEndHandle result = new EdgeEndHandle(scope, owner, source);
		result.setIncludeSelf(this.isIncludeSelf());
		result.setWeight(this.getWeight());
		result.setKind(this.getKind());
		result.setMatchSubtree(this.isMatchSubtree());
		result.setMatchParent(this.isMatchParent());
		return result;
	}

	@Override
	public final Handle createSelection(@Nonnull ToolContext lookup, @Nonnull Component2 owner, boolean primaryOrSecondary) {
		// primaryOrSecondary is passed through as the source flag: true gives the source-side
		// handle.
		return this.createStep(this.context != null ? this.context : ControlFlags.findGraph(lookup), owner, primaryOrSecondary);
	}
}
