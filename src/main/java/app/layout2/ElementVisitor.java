/*
 * Declares one callback per kind of layout element (context, cell, element list and graph) plus
 * finish.
 */
package app.layout2;

import java.util.List;

interface ElementVisitor {
	void visitContext(LayoutContext ctx);
	void visitCell(NodeVisitor cell);
	void visitList(List<Object> elements);
	void visitGraph(Anchor g);
	void finish();
}
