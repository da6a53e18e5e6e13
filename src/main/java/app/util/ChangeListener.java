package app.util;

/**
 * <p>Provides signature to add a listener to a changeable item</p>
 * @param <T> The event content type
 */
public interface ChangeListener<T extends EventArgs> {

	/**
	 * <p>Called by the changeable item if it is affected by a change</p>
	 * @param sender The item that raised the event
	 * @param args The arguments of the change
	 */
	void onChanged(Object sender,final T args);
	
	/**
	 * <p>Combines listeners of the same change type</p>
	 * <p>Treated as a single listener by the change type</p>
	 * @param <T> The listener chain type
	 */
	@Marker
	final class ListenerChain<T extends EventArgs> extends ArrayUtil<ListenerChain<T>,ChangeListener<T>> implements ChangeListener<T> {

		@Override
		@Marker
		public void onChanged(final Object sender,final T args) {

			invokeAll(new Object[]{sender,args});
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected Object invoke(final ChangeListener<T> action,final Object... args){
			
			// Arguments arrive in the order sender, args, as packed by onChanged.
			action.onChanged(args[0],(T)args[1]);		
			return null;		
		}

		@Override
		@SuppressWarnings("unchecked")
		protected ListenerChain<T>[] newChainArray(final int size) {
	
			return new ListenerChain[size];
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected ChangeListener<T>[] newListenerArray(final int size) {

			return new ChangeListener[size];
		}
		
		@Override
		protected ListenerChain<T> wrap(final ListenerChain<T>[] chains) {

			return new ListenerChain<>(chains);
		}
		
		private ListenerChain(final ListenerChain<T>[] chains){
			
			super(chains);
		}
		
		public ListenerChain(final Object lock,final Object monitor,final ChangeListener<T> listener){
			
			super(lock, monitor, listener);
		}
		
		@Marker
		public static<T extends EventArgs> ListenerChain<T> of(final ChangeListener<T> changeListener) {

			// Chains and null are returned as they are, so a chain is never wrapped twice.
			if ((changeListener instanceof ListenerChain) || changeListener == null) {

				return (ListenerChain<T>) changeListener;
			}

			// The listener itself is passed as the lock argument and null as the monitor.
			return new ListenerChain<T>(changeListener, null, changeListener);
		}

	}
}
