/*
 * Collects ordering constraints between graph items, both explicit pairs and an optional per-item
 * sort key, and turns them into an entry table that is bound on the layout output. Pairs are
 * queued by the add methods, and the key mapper is created lazily by any key setter. configure
 * applies the pairs to the table. If a key mapper exists, it then sorts all nodes and edges by key
 * and links each item to every item of the next lower key group.
 */
package app.layout.routing;

import app.binding.Component2;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Sorting;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;
import layout.routing.Anchor;
import layout.routing.EntryTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SequenceConstraintData extends Bindings
{
	/**
	 * Queued pairs in insertion order; a null first marks a pair from addEnd and a null second a
	 * pair from addStart.
	 */
	private final ArrayList<NodePair> pairs = new ArrayList<NodePair>();
	/**
	 * Stays null until a key setter or getKeyMapper runs; once it is set, configure runs even with
	 * no pairs queued.
	 */
	private CapacityMap<EditableItem, Comparable> keyMapper;
	
	
	/**
	 * The second argument becomes the pair's first item and the first argument its second, the
	 * reverse of add.
	 */
	public final void addReversed(@Nonnull EditableItem other, @Nonnull EditableItem first)
	{
		this.pairs.add(new NodePair(first, other));
	}
	
	
	public final void add(@Nonnull EditableItem first, @Nonnull EditableItem other)
	{
		this.pairs.add(new NodePair(first, other));
	}
	
	
	public final void addStart(@Nonnull EditableItem first)
	{
		this.pairs.add(new NodePair(first, null));
	}
	
	public final void addEnd(@Nonnull EditableItem other)
	{
		this.pairs.add(new NodePair(null, other));
	}
	
	
	public final void clear()
	{
		this.pairs.clear();
	}
	
	
	@Nonnull
	public final CapacityMap<EditableItem,Comparable> getKeyMapper()
	{
		CapacityMap<EditableItem,Comparable> mapper;
		// Created once with Comparable.class and cached, so every key setter below configures the
		// same mapper.
		if (this.keyMapper != null) mapper = this.keyMapper;
		else
		{
			mapper = new CapacityMap<EditableItem, Comparable>(Comparable.class);
			this.keyMapper = mapper;
		}
		return mapper;
	}
	
	
	public final void setKeyMapper(@Nonnull CapacityMap<EditableItem,Comparable> mapper)
	{
		this.keyMapper = mapper;
	}
	

	public final void setKeyFunction(@Nullable Function<EditableItem,? extends Comparable> function)
	{
		// Like the setters below, this goes through getKeyMapper, so even a null function creates
		// the mapper and enables the key pass in configure.
		this.getKeyMapper().setFunction((Function<EditableItem,Comparable>) function);
	}
	
	
	public final void setKeyAccess(@Nonnull KeyValueAccess<EditableItem,? extends Comparable> access)
	{
		this.getKeyMapper().setMapper((KeyValueAccess<EditableItem,Comparable>) access);
	}
	
	
	public final void setDefaultKey(@Nullable Comparable defaultKey)
	{
		this.getKeyMapper().setValue(defaultKey);
	}
	
	
	public final void setKeyMap(@Nullable Map<EditableItem,? extends Comparable> map)
	{
		this.getKeyMapper().setMap((Map<EditableItem, Comparable>) map);
	}
	
	
	
	@Override
	@Deprecated
	@Marker
	protected void configure(Output output, Layouter layouter, NodeCopier copier) 
	{
				// runtime flag that gates the control flow below
				boolean flag = app.layout.Graph.getKey() != null;
				
				// With no pairs and no key mapper, nothing is bound on the output.
				if (this.pairs.size()>0 || this.keyMapper!=null )
				{
								// A layouter that is not an Anchor is replaced by a fresh Anchor,
								// whose table is used instead.
								Layouter layout = layouter instanceof Anchor ? (Anchor) layouter : new Anchor();

								EntryTable cursor 	=  ((Anchor) layout).getNodeLayout(null);
								// With flag set, a pair without a second item removes its first
								// item's entry, a pair without a first item only checks its second
								// item, and any other pair adds an entry from first to second;
								// with flag clear the loop stops after the first pair.
								for (NodePair item : this.pairs) 
								{
												if ( item.getSecond() == null )
												{
															cursor.removeEntry(item.getFirst());
															if (flag == true) continue;
												}
												if ( item.getFirst() == null)
												{
															cursor.containsEntry(item.getSecond());
															if (flag ==true) continue;
															cursor.addEntry(item.getFirst(), item.getSecond());
												}
												else cursor.addEntry(item.getFirst(), item.getSecond());
												if (flag == false) break;
								}
										
											Graph graph =  output.getGraph();
											// Sizes the array that the two loops below fill with
											// every node followed by every edge.
											int itemCount = graph.getNodes().size() + graph.getEdges().size();
			
										if (this.keyMapper != null && itemCount > 0 )
										{
											KeyValueAccess<EditableItem,Comparable> lookup = this.keyMapper.toMapper();
											EditableItem[] items = new EditableItem[itemCount];
	
											int counter = 0;
											Iterator iterator;
											iterator = graph.getNodes().iterator();
											while (true)
											{
												if (iterator.hasNext())
												{
													Node2 node = (Node2) iterator.next();
													items[counter] = node;
													counter+=1;
													if (flag == false) break;
													continue;
												}
												iterator = graph.getEdges().iterator();
												break;
											}

											while (true)
											{
												if (iterator.hasNext())
												{
													Component2 edge = (Component2) iterator.next();
													items[counter]=edge;
													counter=counter+1;
													if (flag == false) break;
													continue;
												}
												// KeyComparator puts items with null keys last, so
												// the walk below can stop at the first null key.
												Sorting.sortArrayWith(items, new KeyComparator(lookup));
												counter =0;
												break;
											}

											EditableItem current = null;
											Comparable currentKey = null;
											Comparable previousKey = null;
								
											java.util.ArrayList<EditableItem> previous = new java.util.ArrayList<EditableItem>();
											java.util.ArrayList<EditableItem> currentGroup = new java.util.ArrayList<EditableItem>();

											// Walks the sorted items keeping two groups: each
											// strictly larger key turns the current group into the
											// previous one and starts a new group, and every item
											// gets an entry from each item of the previous group.
											// Example: keys A=1, B=1, C=2, D=3 give entries A→C,
											// B→C and C→D, with none between A and B and none into
											// A or B.
											keys:
											while (counter < items.length)
											{
										
												current = items[counter];
												
												counter+=1;
												currentKey = lookup.get(current);
												// A clear flag returns here, so the table is not
												// bound.
												if (flag ==false) return;
												
												if (currentKey == null) break;
												
												if (previousKey != null && currentKey.compareTo(previousKey)>0)
												{
													previous=currentGroup;
													currentGroup =new java.util.ArrayList<EditableItem>();
												}
											
												previousKey =currentKey;
												currentGroup.add(current);
											
												for (EditableItem prevNode : previous)
													{
														cursor.addEntry(prevNode, current);
														if (flag ==false) continue keys;
														if (flag ==false) break;
													}
												
												if (flag ==false) break;
				
										}//WHILE
											
										}//IF (this.keyMapper != null && itemCount > 0)
					// Bound whether or not the key pass ran, so pairs alone still produce a
					// constraint table.
					bindValue(output, Anchor.sequenceConstraintsMementoKey, cursor.read());

								
				}
		
	}
			
		
	
	
/* End of the sequential configurator method	*/

		    
		
	
	//################################################## - PRIVATES   ##################################################

    private static/*INTERNAL*/ class KeyComparator implements Comparator<Object>
    {
        private final KeyValueAccess<EditableItem,Comparable> keyLookup;


        @Override
        public final int compare(Object a, Object b)
        {
            // Objects that are not EditableItem are looked up with a null item.
            Comparable cmpA = this.keyLookup.get(a instanceof EditableItem ? (EditableItem) a : null);
            Comparable cmpB = this.keyLookup.get(b instanceof EditableItem ? (EditableItem) b : null);
            // Two null keys compare equal, and a single null key sorts after any non-null key.
            if (cmpA == null && cmpB == null) return 0;
            else if (cmpA == null) return 1;
            else if (cmpB == null) return -1;
            return cmpA.compareTo(cmpB);
        }


        
        /**
        * Constructs an instance
        * @param key
        */
        public KeyComparator(KeyValueAccess<EditableItem,Comparable> key)
        {
            super();
            this.keyLookup = key;
        }
    }
    
    
    
    
    //################################################## - PRIVATES   ##################################################

    private static/*INTERNAL*/ class NodePair
    {
       /**
        * Set only through the constructor, since the setters are private.
        */
       private EditableItem first;

        public final EditableItem getFirst()
        {
            return this.first;
        }


        private final void setFirst(EditableItem value)
        {
            this.first = value;
        }


       private EditableItem second;


        public final EditableItem getSecond()
        {
            return this.second;
        }


        private final void setSecond(EditableItem value)
        {
            this.second = value;
        }



        public NodePair(EditableItem first, EditableItem second)
        {
            super();
            this.setFirst(first);
            this.setSecond(second);
        }
    }
}
