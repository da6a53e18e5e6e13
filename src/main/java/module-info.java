/**
 * Declares the module, its requirements on the base, XML, desktop and data-transfer platform
 * modules, and the packages other modules may read; packages not listed as exported, such as
 * A.A.A.properties, are not accessible from outside.
 */
module com.yworks.yfiles.complete {
	requires java.base;
	requires java.xml;
	requires java.desktop;
	requires java.datatransfer;
	exports app.geometry;
	exports app.graph2;
	exports app.graph.layout.options;
	exports app.binding;
	exports app.flow;
	exports app.binding2;
	exports app.bus.routing;
	exports app.graph.style.node;
	exports app.bus.routing.penalty;
	exports layout.routing;
	exports app.graph.labeling;
	exports app.layout3;
	exports app.util;
	exports app.curve;
	exports app.layout.table;
	exports app.filter;
	exports app.layout;
	exports app.geometry.solver;
	exports app.layout.common;
	exports app.graph.labels;
	exports app.cache.index;
	exports app.view.input;
	exports app.view;
	exports app.graph;
	exports app.binding.support;
	exports app.layout2;
	exports app.graph.cluster;
	exports app.properties;
}
