/*
 * Holds an edge with its start and end port attributes plus an offset and a size. A set override
 * wins over the stored port in the getters. copy() carries the effective ports, offset and size
 * into a new pair whose overrides start empty.
 */
package app.geometry.solver;

import app.graph2.Edge;
import app.layout.Attribute;

class NodePortPair {
	
	private Edge node;
	private Attribute startPort;
	private Attribute endPort;
	private Attribute startOverride;
	private Attribute endOverride;
	private double offset;
	private double size;
	
	NodePortPair(Edge node, Attribute startPort, Attribute endPort) {
		this.node = node;
		this.startPort = startPort;
		this.endPort = endPort;
	}
	
	Edge getNode() {
		return node;
	}
	
	Attribute getStartPort() {
		return startOverride != null ? startOverride : startPort;
	}
	
	Attribute getEndPort() {
		return endOverride != null ? endOverride : endPort;
	}
	
	void setStartPort(Attribute value) {
		startPort = value;
	}
	
	void setEndPort(Attribute value) {
		endPort = value;
	}
	
	void setStartOverride(Attribute value) {
		startOverride = value;
	}
	
	void setEndOverride(Attribute value) {
		endOverride = value;
	}
	
	double getOffset() {
		return offset;
	}
	
	void setOffset(double value) {
		offset = value;
	}
	
	double getSize() {
		return size;
	}
	
	void setSize(double value) {
		size = value;
	}
	
	/**
	 * Replaces only one side's port with a new Attribute of the same x, y, direction and cost: the
	 * start when copySource is true, else the end. A null port is left null.
	 */
	void copyPorts(boolean copySource) {
		if (copySource && startPort != null) {
			startPort = copyOf(startPort);
		}
		if (!copySource && endPort != null) {
			endPort = copyOf(endPort);
		}
	}
	
	private Attribute copyOf(Attribute port) {
		return Attribute.of(port.getX(), port.getY(), port.getDirection(), port.getCost());
	}
	
	NodePortPair copy() {
		// Overrides are folded into the new pair's base ports.
		NodePortPair result = new NodePortPair(getNode(), getStartPort(), getEndPort());
		result.setOffset(getOffset());
		result.setSize(getSize());
		return result;
	}
}
