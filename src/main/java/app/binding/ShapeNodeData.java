/*
 * Keeps a node's table: two root stripes own the top-level rows and columns, and the rows and
 * columns added later nest under them or under each other. Every edit of stripes or labels goes
 * through this class, which first checks that the item belongs to this table, leaves label work to
 * the LabelBinder found through the stripe's lookup, then advances the shared Options stamp and
 * notifies that event's listeners from a copy of their list. Lookups of stripes and labels run
 * through one of three Registry chains picked by the item's kind and fall back to what the item
 * answers by itself. The table's size is summed again from its stripes on every call of
 * getPointView.
 */
package app.binding;

import app.geometry.Accumulator;
import app.geometry.Insets;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;
import app.graph.style.node.TableOptions;
import app.graph.style.node.VoidStripeStyle;
import app.util.ChangeListener;
import app.util.Errors;
import app.util.ItemEvent;
import app.util.ListEnumerable;
import app.util.QueryIterable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The table of a node: a tree of rows (the children of the root row) and a tree of columns (the
 * children of the root column). Every stripe has a size, a minimum size, a padding, a style, a tag
 * and labels; stripes lay themselves out from the table's layout and insets.
 */
public class ShapeNodeData implements GraphContext, ConverterRegistry
{
  /**
   * The inner lookup of a stripe or of a stripe label: what the item answers by itself, below the
   * table's lookup chain.
   */
  public interface CapabilityProvider
  {
    /**
     * Called by the table's lookup only after its chain answered null, so what the item answers
     * here never overrides a decoration.
     */
    Object getCapability( Class type );
  }

  /**
   * The two root stripes of a table. They have no parent, no labels and no size of their own, and
   * give the table to their descendants as their lookup.
   */
  public abstract static class RootItem implements LabelNode, CapabilityProvider
  {
    /**
     * Because getLookup returns this table, a root passes the table's checkStripe and can be the
     * parent of new stripes and the owner of labels.
     */
    final ShapeNodeData table;
    private Object tag;

    RootItem( ShapeNodeData table )
    {
      this.table = table;
    }

    @Override
    @Nonnull
    public final Insets getLayout()
    {
      return Insets.EMPTY;
    }

    @Override
    @Nonnull
    public final PointView getInsets()
    {
      // Recomputed on each call, so a root's box follows the table's current stripe sizes and
      // insets.
      return table.getPointView();
    }

    @Override
    @Nonnull
    public final TableOptions getStyle()
    {
      return VoidStripeStyle.INSTANCE;
    }

    @Override
    public final double getWidth()
    {
      return 0;
    }

    @Override
    public final double getHeight()
    {
      return 0;
    }

    @Override
    public final GraphContext getLookup()
    {
      return table;
    }

    @Override
    public final ListEnumerable<Binding> getItems()
    {
      return ListEnumerable.EMPTY;
    }

    @Override
    public final Object getValue()
    {
      return tag;
    }

    @Override
    public final void setValue( Object value )
    {
      this.tag = value;
    }

    @Override
    public final <TLookup> TLookup lookup( Class<TLookup> type )
    {
      // Goes through the table's two-argument lookup with this root as the item, so the row or
      // column chain answers first and getCapability answers last.
      return (TLookup) table.lookup( this, type );
    }

    @Override
    public final Object getCapability( Class type )
    {
      // Answers only itself, for a type this root implements, such as Container2 for the root row;
      // any other type gives null.
      return type.isInstance( this ) ? this : null;
    }
  }

  static final class RootRow extends RootItem implements Container2
  {
    /**
     * Filled and emptied only by the table's insertRow and removeFromParent; getChildren hands out
     * childrenView, which is made over this list.
     */
    private final List<Container2> children = new ArrayList<>();
    private final ListEnumerable<Container2> childrenView = ListEnumerable.from( children );

    RootRow( ShapeNodeData table )
    {
      super( table );
    }

    @Override
    public final Container2 getParent()
    {
      return null;
    }

    @Override
    @Nonnull
    public final QueryIterable<Container2> getChildren()
    {
      return childrenView;
    }
  }

  static final class RootColumn extends RootItem implements LabelBuilder
  {
    /**
     * Changed only by the table's insertColumn and removeFromParent, as for the root row.
     */
    private final List<LabelBuilder> children = new ArrayList<>();
    private final ListEnumerable<LabelBuilder> childrenView = ListEnumerable.from( children );

    RootColumn( ShapeNodeData table )
    {
      super( table );
    }

    @Override
    public final LabelBuilder getParent()
    {
      return null;
    }

    @Override
    @Nonnull
    public final QueryIterable<LabelBuilder> getChildren()
    {
      return childrenView;
    }
  }

  /**
   * Padding around all stripes; getPointView adds it to the summed column widths and row heights.
   */
  private Insets insets = new Insets();
  /**
   * A single accumulator that every getPointView call overwrites and returns, so all callers share
   * one instance.
   */
  private final Accumulator layout = new Accumulator();
  /**
   * Read when a row is added and for the labels of rows; replacing it affects only stripes and
   * labels that are added later.
   */
  private ElementProperties rowDefaults = new StripeDefaults();
  /**
   * Read when a column is added and for the labels of any stripe that is not a row.
   */
  private ElementProperties columnDefaults = new StripeDefaults();
  private final RootRow rootRow = new RootRow( this );
  private final RootColumn rootColumn = new RootColumn( this );
  /**
   * Advanced once by changed() in each edit and handed out by lookup(Options.class).
   */
  private final Options options = new Options();
  /**
   * One chain each for rows, columns and labels; lookup picks one by the item's kind, and register
   * and unregister change the chain that chainOf picks.
   */
  private final Registry rowLookup = new Registry();
  private final Registry columnLookup = new Registry();
  private final Registry labelLookup = new Registry();

  /**
   * Each list is copied before it is notified, so a listener may add or remove listeners during a
   * notification without changing who hears that event.
   */
  private final List<ChangeListener<ItemEvent<Binding>>> labelAddedListeners = new ArrayList<>();
  private final List<ChangeListener<TypedEntry>> labelRemovedListeners = new ArrayList<>();
  private final List<ChangeListener<ItemEvent<Binding>>> labelChangedListeners = new ArrayList<>();
  private final List<ChangeListener<ItemEvent<LabelNode>>> stripeCreatedListeners = new ArrayList<>();
  private final List<ChangeListener<NodeEntry>> stripeRemovedListeners = new ArrayList<>();
  private final List<ChangeListener<NodeEntry>> stripeChangedListeners = new ArrayList<>();

  /**
   * An empty table; its stripes get their defaults from the row and column defaults.
   */
  public ShapeNodeData()
  {
    // The stripes' own lookup: copier, handle and policy factory of each stripe.
    rowLookup.push( new UnitTypeBinder() );
    columnLookup.push( new UnitTypeBinder() );
    // Then the style's lookup, hit tests, bounds and size of rows and of columns.
    rowLookup.push( new ContextLookup() );
    // Columns get LabelContextLookup where rows get ContextLookup; nothing is pushed onto the
    // label chain here.
    columnLookup.push( new LabelContextLookup() );
  }

  /**
   * The lookup of a stripe or stripe label: the table's lookup chain for its kind first (with the
   * decorations registered for that kind), then what the item answers by itself.
   */
  public Object lookup( @Nonnull Object item, @Nonnull Class type )
  {
    // A Container2 uses the row chain and a LabelBuilder the column chain; anything else, labels
    // included, goes to the label chain.
    Registry chain = item instanceof Container2 ? rowLookup : item instanceof LabelBuilder ? columnLookup : labelLookup;
    Object result = chain.resolve( item, type );
    // The item itself answers only when the chain gives null, so a chain answer wins even for a
    // type the item implements.
    if (result == null && item instanceof CapabilityProvider) {
      result = ((CapabilityProvider) item).getCapability( type );
    }
    return result;
  }

  @Override
  public <TLookup> TLookup lookup( Class<TLookup> type )
  {
    // Stripes and labels of this table are looked up through the two-argument lookup; this one
    // answers only the stamp and the table's own types.
    if (type == Options.class) return (TLookup) options;
    return type.isInstance( this ) ? (TLookup) this : null;
  }

  /**
   * Rows, columns and labels of this table can be decorated.
   */
  @Override
  public final boolean hasConverter( @Nonnull Class converterType )
  {
    // These are the same three kinds that chainOf accepts, so register and unregister throw for
    // any type this method denies.
    return converterType == Container2.class || converterType == LabelBuilder.class || converterType == Binding.class;
  }

  @Override
  public final void register( @Nonnull Class converterType, @Nonnull Registration binding )
  {
    // For example, register(Binding.class, link) changes the lookup of every label in this table.
    chainOf( converterType ).push( binding );
  }

  @Override
  public final void unregister( @Nonnull Class converterType, @Nonnull Registration binding )
  {
    chainOf( converterType ).remove( binding );
  }

  private Registry chainOf( Class type )
  {
    if (type == Container2.class) return rowLookup;
    if (type == LabelBuilder.class) return columnLookup;
    if (type == Binding.class) return labelLookup;
    throw new IllegalArgumentException( "Cannot decorate type " + type );
  }

  @Override
  @Nonnull
  public Insets getInsets()
  {
    return insets;
  }

  @Override
  public void setInsets( @Nonnull Insets insets )
  {
    this.insets = insets;
    // The stamp advances, but no stripe listener is told about the new insets.
    changed();
  }

  /**
   * The table's box at the origin: the insets around the columns' total width and the rows' total
   * height.
   */
  @Override
  @Nonnull
  public PointView getPointView()
  {
    // For example, top-level columns with totals of 40 and 60 and insets whose width is 10 give a
    // table width of 110; heights are summed over the rows the same way.
    double width = 0;
    for (LabelBuilder column : rootColumn.getChildren()) {
      width += TreeUtil.getTotalNodeSize( column );
    }
    double height = 0;
    for (Container2 row : rootRow.getChildren()) {
      height += TreeUtil.getTotalPortSize( row );
    }
    // Only top-level stripes are summed, through TreeUtil's totals, so nested stripes count
    // through their top-level ancestors.
    layout.setWidth( width + insets.getWidth() );
    layout.setHeight( height + insets.getHeight() );
    return layout;
  }

  @Override
  @Nonnull
  public ElementProperties getNodeProperties()
  {
    return rowDefaults;
  }

  @Override
  public void setNodeProperties( @Nonnull ElementProperties templateNode )
  {
    this.rowDefaults = templateNode;
  }

  @Override
  @Nonnull
  public ElementProperties getLabelProperties()
  {
    return columnDefaults;
  }

  @Override
  public void setLabelProperties( @Nonnull ElementProperties templateLabel )
  {
    this.columnDefaults = templateLabel;
  }

  @Override
  @Nonnull
  public Container2 getContainer()
  {
    return rootRow;
  }

  @Override
  @Nonnull
  public LabelBuilder getLabelBuilder()
  {
    return rootColumn;
  }

  //region labels

  @Override
  @Nonnull
  public Binding addLabel( @Nonnull LabelNode parent, @Nonnull String text, @Nullable Appearance appearance, @Nullable NodeView parts, @Nullable SizeD size, @Nullable Object tag )
  {
    // The parent may be a root stripe or a nested stripe, as long as its lookup is this table.
    checkStripe( parent, "parent" );
    // Labels of a row take the row defaults; labels of any other stripe take the column defaults.
    StyleRules defaults = defaultsOf( parent ).getLabels();
    // A given appearance or style is used as it is; otherwise the defaults supply one, either
    // shared or copied as they are set up.
    Appearance parameter = appearance != null ? appearance : defaults.createLayoutParameter( parent );
    NodeView style = parts != null ? parts : defaults.createStyle( parent );
    // With no size given, the label starts at SizeD.EMPTY so that it exists before its style
    // measures it.
    Binding label = binderOf( parent ).createLabel( parameter, style, text, size != null ? size : SizeD.EMPTY, tag );
    // Without a size the label takes the size its style measures for it.
    if (size == null) {
      // The same binder sets the measured size, so the label's own binder stays the only one that
      // writes to it.
      binderOf( parent ).setPreferredSize( label, style.getArrowHead().measure( label, style ) );
    }
    // The stamp advances before the listeners run, so a listener already sees the new stamp.
    changed();
    ItemEvent<Binding> event = new ItemEvent<>( label );
    for (ChangeListener<ItemEvent<Binding>> listener : new ArrayList<>( labelAddedListeners )) {
      listener.onChanged( this, event );
    }
    return label;
  }

  @Override
  public void setLabelText( @Nonnull Binding label, @Nonnull String text )
  {
    // ownerOf throws unless the label's owner is a stripe of this table, and that owner's binder
    // applies the text.
    binderOf( ownerOf( label ) ).setText( label, text );
    labelChanged( label );
  }

  @Override
  public void removeLabel( @Nonnull Binding label )
  {
    LabelNode owner = ownerOf( label );
    // The owner is read before unbinding, so the removal event can still name it.
    binderOf( owner ).unbindLabel( label );
    changed();
    TypedEntry event = new TypedEntry( label, owner );
    for (ChangeListener<TypedEntry> listener : new ArrayList<>( labelRemovedListeners )) {
      listener.onChanged( this, event );
    }
  }

  @Override
  public void setLabelSize( @Nonnull Binding label, @Nonnull SizeD size )
  {
    binderOf( ownerOf( label ) ).setPreferredSize( label, size );
    labelChanged( label );
  }

  @Override
  public void setLabelAppearance( @Nonnull Binding label, @Nonnull Appearance appearance )
  {
    binderOf( ownerOf( label ) ).setModelParameter( label, appearance );
    labelChanged( label );
  }

  @Override
  public void setLabelStyle( @Nonnull Binding label, @Nonnull NodeView style )
  {
    binderOf( ownerOf( label ) ).setStyle( label, style );
    labelChanged( label );
  }

  @Override
  public void addLabelListener( @Nonnull ChangeListener<ItemEvent<Binding>> listener )
  {
    // Duplicates are kept, so a listener added twice hears each event twice, and one remove takes
    // off only one of its entries.
    labelAddedListeners.add( listener );
  }

  @Override
  public void removeLabelListener( @Nonnull ChangeListener<ItemEvent<Binding>> listener )
  {
    labelAddedListeners.remove( listener );
  }

  @Override
  public void addEntryListener( @Nonnull ChangeListener<TypedEntry> listener )
  {
    // These listeners hear of removed labels; the event carries the label and the owner it had.
    labelRemovedListeners.add( listener );
  }

  @Override
  public void removeEntryListener( @Nonnull ChangeListener<TypedEntry> listener )
  {
    labelRemovedListeners.remove( listener );
  }

  @Override
  public void addLabelChangeListener( @Nonnull ChangeListener<ItemEvent<Binding>> listener )
  {
    labelChangedListeners.add( listener );
  }

  @Override
  public void removeLabelChangeListener( @Nonnull ChangeListener<ItemEvent<Binding>> listener )
  {
    labelChangedListeners.remove( listener );
  }

  //endregion

  //region stripes

  /**
   * A new row under parent (the root row for null) at index (appended for a negative index); a
   * negative size or minimum size, and a null padding or style, take the row defaults.
   */
  @Override
  @Nonnull
  public Container2 addRow( @Nullable Container2 parent, double position, double size, @Nullable Insets margins, @Nullable TableOptions style, @Nullable Object tag, int flags )
  {
    // A null parent stands for the root row, which passes checkStripe because its lookup is this
    // table.
    Container2 owner = parent != null ? parent : rootRow;
    checkStripe( owner, "parent" );
    GroupNode row = new GroupNode();
    // position becomes the row's width and size its minimum size, and each takes the default when
    // it is negative.
    initStripe( row, rowDefaults, position, size, margins, style, tag );
    // flags serves as the insertion index among the parent's children.
    insertRow( owner, row, flags );
    // Listeners are told only after the row is in place, so they can already find it under its
    // parent.
    return stripeCreated( row );
  }

  /**
   * A new column under parent (the root column for null), as addRow does for rows, with the column
   * defaults.
   */
  @Override
  @Nonnull
  public LabelBuilder addBuilder( @Nullable LabelBuilder parent, double position, double offset, @Nullable Insets margins, @Nullable TableOptions style, @Nullable Object tag, int flags )
  {
    LabelBuilder owner = parent != null ? parent : rootColumn;
    checkStripe( owner, "parent" );
    CompositeElement column = new CompositeElement();
    // position and offset become the column's width and minimum size, with the defaults taken for
    // negative values as in addRow.
    initStripe( column, columnDefaults, position, offset, margins, style, tag );
    insertColumn( owner, column, flags );
    return stripeCreated( column );
  }

  @Override
  public void addCellListener( @Nonnull ChangeListener<ItemEvent<LabelNode>> listener )
  {
    // These listeners hear of new rows and columns; addNodeListener takes listeners for removed
    // stripes and addEdgeListener for changed ones.
    stripeCreatedListeners.add( listener );
  }

  @Override
  public void removeCellListener( @Nonnull ChangeListener<ItemEvent<LabelNode>> listener )
  {
    stripeCreatedListeners.remove( listener );
  }

  @Override
  public void addNodeListener( @Nonnull ChangeListener<NodeEntry> listener )
  {
    stripeRemovedListeners.add( listener );
  }

  @Override
  public void removeNodeListener( @Nonnull ChangeListener<NodeEntry> listener )
  {
    stripeRemovedListeners.remove( listener );
  }

  @Override
  public void setCellWidth( @Nonnull LabelNode cell, double width )
  {
    // stripeOf throws for a root stripe or a stripe of another table before anything is set.
    stripeOf( cell ).setWidth( width );
    stripeChanged( cell );
  }

  @Override
  public void setCellHeight( @Nonnull LabelNode cell, double height )
  {
    stripeOf( cell ).setHeight( height );
    stripeChanged( cell );
  }

  @Override
  public void setCellInsets( @Nonnull LabelNode cell, @Nonnull Insets margins )
  {
    stripeOf( cell ).setLayout( margins );
    stripeChanged( cell );
  }

  @Override
  public void setCellOptions( @Nonnull LabelNode cell, @Nonnull TableOptions option )
  {
    stripeOf( cell ).setStyle( option );
    stripeChanged( cell );
  }

  @Override
  public void addEdgeListener( @Nonnull ChangeListener<NodeEntry> listener )
  {
    stripeChangedListeners.add( listener );
  }

  @Override
  public void removeEdgeListener( @Nonnull ChangeListener<NodeEntry> listener )
  {
    stripeChangedListeners.remove( listener );
  }

  /**
   * Moves target under source at the index (appended for a negative one). A row can't go under
   * itself or one of its descendants.
   */
  @Override
  public void linkRows( @Nonnull Container2 source, @Nonnull Container2 target, int flags )
  {
    // source may be the root row; checkMove walks up from source and throws if it meets target,
    // which rules out moving a row below itself or below one of its descendants.
    checkStripe( source, "owner" );
    checkMove( source, stripeOf( target ) );
    // The row is detached first, so the index counts the new parent's children without the row
    // being moved.
    removeFromParent( target );
    insertRow( source, (GroupNode) target, flags );
    // The event is built after the move, so it names the row's new parent.
    stripeChanged( target );
  }

  @Override
  public void linkBuilders( @Nonnull LabelBuilder parent, @Nonnull LabelBuilder child, int flags )
  {
    checkStripe( parent, "owner" );
    checkMove( parent, stripeOf( child ) );
    removeFromParent( child );
    insertColumn( parent, (CompositeElement) child, flags );
    stripeChanged( child );
  }

  /**
   * Removes the stripe with its descendants; the root stripes can't be removed.
   */
  @Override
  public void removeCell( @Nonnull LabelNode cell )
  {
    // Called only for its check, which throws for a root stripe or a stripe of another table.
    stripeOf( cell );
    // Read before detaching, because detaching a top-level stripe clears its parent.
    LabelNode parent = TreeUtil.getParent( cell );
    removeFromParent( cell );
    changed();
    // Only the stripe is detached; its descendants stay under it, and one event is sent for the
    // whole subtree.
    NodeEntry event = new NodeEntry( cell, parent, this );
    for (ChangeListener<NodeEntry> listener : new ArrayList<>( stripeRemovedListeners )) {
      listener.onChanged( this, event );
    }
  }

  //endregion

  private void initStripe( AbstractLabel stripe, ElementProperties defaults, double size, double minimumSize, Insets margins, TableOptions style, Object tag )
  {
    // Only a negative value takes the default, and zero is kept: a size of 0 gives width 0, while
    // -1 gives defaults.getSize().
    stripe.setWidth( size >= 0 ? size : defaults.getSize() );
    stripe.setHeight( minimumSize >= 0 ? minimumSize : defaults.getMinimumSize() );
    stripe.setLayout( margins != null ? margins : defaults.getInsets() );
    stripe.setStyle( style != null ? style : defaults.getDefaultStyle() );
    // The tag has no default and stays null when none is given.
    stripe.setValue( tag );
  }

  private void insertRow( Container2 owner, GroupNode row, int index )
  {
    if (owner == rootRow) {
      row.setParent( rootRow );
      // An index below zero or past the end appends: with 3 children, index 7 or -1 inserts at 3,
      // while index 1 inserts before the second child.
      rootRow.children.add( index < 0 || index > rootRow.children.size() ? rootRow.children.size() : index, row );
    } else {
      // A non-root owner is cast to GroupNode, the class that addRow creates rows from.
      GroupNode parent = (GroupNode) owner;
      // getChildren gives only an iterable, so the children are counted by walking them.
      int size = sizeOf( parent.getChildren() );
      parent.insertChild( row, index < 0 || index > size ? size : index );
    }
  }

  private void insertColumn( LabelBuilder owner, CompositeElement column, int index )
  {
    if (owner == rootColumn) {
      column.setParent( rootColumn );
      // The same clamping as for rows: an index out of range appends the column.
      rootColumn.children.add( index < 0 || index > rootColumn.children.size() ? rootColumn.children.size() : index, column );
    } else {
      CompositeElement parent = (CompositeElement) owner;
      int size = sizeOf( parent.getChildren() );
      parent.insertChild( column, index < 0 || index > size ? size : index );
    }
  }

  private static int sizeOf( Iterable<?> items )
  {
    int size = 0;
    for (Object item : items) {
      size++;
    }
    return size;
  }

  private void removeFromParent( LabelNode stripe )
  {
    // Rows and columns are told apart by class, so anything that is not a GroupNode is cast to
    // CompositeElement.
    if (stripe instanceof GroupNode) {
      GroupNode row = (GroupNode) stripe;
      // A top-level row sits in the root's own list, so it is removed there and its parent cleared
      // here, while a nested row is removed through its parent's removeChild.
      if (row.getParent() == rootRow) {
        rootRow.children.remove( row );
        row.setParent( null );
      } else if (row.getParent() != null) {
        ((GroupNode) row.getParent()).removeChild( row );
      }
    } else {
      CompositeElement column = (CompositeElement) stripe;
      if (column.getParent() == rootColumn) {
        rootColumn.children.remove( column );
        column.setParent( null );
      } else if (column.getParent() != null) {
        ((CompositeElement) column.getParent()).removeChild( column );
      }
    }
  }

  private void checkMove( LabelNode owner, AbstractLabel stripe )
  {
    // For example, moving row A under its child B starts at B, then reaches A as B's parent and
    // throws; the walk ends at a root, whose parent is null.
    for (LabelNode current = owner; current != null; current = TreeUtil.getParent( current )) {
      if (current == stripe) {
        throw Errors.invalidArgument( "A stripe can't be moved below itself.", "owner" );
      }
    }
  }

  /**
   * A stripe of this table that is not a root stripe.
   */
  private AbstractLabel stripeOf( LabelNode cell )
  {
    // A root fails here because it is not an AbstractLabel, and a stripe of another table fails
    // the lookup test.
    if (!(cell instanceof AbstractLabel) || cell.getLookup() != this) {
      throw Errors.invalidArgument( "The stripe does not belong to this table.", "stripe" );
    }
    return (AbstractLabel) cell;
  }

  private void checkStripe( LabelNode stripe, String name )
  {
    // Unlike stripeOf, this lets a root stripe through, so it fits parents of new stripes and
    // labels.
    if (stripe == null || stripe.getLookup() != this) {
      throw Errors.invalidArgument( "The stripe does not belong to this table.", name );
    }
  }

  private ElementProperties defaultsOf( LabelNode stripe )
  {
    // Any stripe that is not a row, columns included, uses the column defaults.
    return stripe instanceof Container2 ? rowDefaults : columnDefaults;
  }

  private LabelNode ownerOf( Binding label )
  {
    // The owner may be any stripe of this table, root stripes included.
    ItemCollectionProvider owner = label.getOwner();
    if (!(owner instanceof LabelNode) || ((LabelNode) owner).getLookup() != this) {
      throw Errors.invalidArgument( "The label does not belong to this table.", "label" );
    }
    return (LabelNode) owner;
  }

  private LabelBinder binderOf( LabelNode stripe )
  {
    // The binder comes from the stripe's lookup, so a link registered on the row or column chain
    // can supply it.
    LabelBinder binder = stripe.lookup( LabelBinder.class );
    if (binder == null) {
      throw Errors.invalidArgument( "The stripe can't hold labels.", "stripe" );
    }
    return binder;
  }

  /**
   * Generic so that addRow and addBuilder get back their own stripe type without a cast.
   */
  private <T extends LabelNode> T stripeCreated( T stripe )
  {
    changed();
    ItemEvent<LabelNode> event = new ItemEvent<>( stripe );
    for (ChangeListener<ItemEvent<LabelNode>> listener : new ArrayList<>( stripeCreatedListeners )) {
      listener.onChanged( this, event );
    }
    return stripe;
  }

  private void stripeChanged( LabelNode stripe )
  {
    changed();
    // The parent is read after the change, so after a move the event names the new parent.
    NodeEntry event = new NodeEntry( stripe, TreeUtil.getParent( stripe ), this );
    for (ChangeListener<NodeEntry> listener : new ArrayList<>( stripeChangedListeners )) {
      listener.onChanged( this, event );
    }
  }

  private void labelChanged( Binding label )
  {
    changed();
    ItemEvent<Binding> event = new ItemEvent<>( label );
    for (ChangeListener<ItemEvent<Binding>> listener : new ArrayList<>( labelChangedListeners )) {
      listener.onChanged( this, event );
    }
  }

  private void changed()
  {
    // Runs in every edit, including setInsets, before any listener of that edit is notified.
    options.advance();
  }
}
