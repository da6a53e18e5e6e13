package app.graph.cluster;

import app.graph2.Graph;
import app.graph2.Node2;

import java.util.Iterator;

abstract class TraversalBase {
	Graph network;

	/**
	 * Creates an instance without a network.
	 */
	TraversalBase() {

	}

	/**
	 * Creates an instance operating on the given network.
	 * 
	 * @param network the network to use
	 */
	TraversalBase(Graph network) {
		setNetwork(network);
	}

	/**
	 * Sets the network to operate on.
	 * 
	 * @param network the network to use
	 */
	void setNetwork(Graph network) {
		this.network = network;
		// Runs on every setNetwork, including from the constructor, where subclass fields are not
		// yet initialized.
		onNetworkSet();
	}

	/**
	 * Notifies subclasses that the network attribute was changed.
	 */
	protected abstract void onNetworkSet();

	/**
	 * Returns an iterator starting at the given node.
	 * 
	 * @param root the start node
	 * @return an iterator starting at the given node
	 */
	abstract Iterator iterateFrom(Node2 root);

	/**
	 * Returns an iterator over the whole network.
	 * 
	 * @return the iterator
	 */
	abstract Iterator iterateAll();
}
