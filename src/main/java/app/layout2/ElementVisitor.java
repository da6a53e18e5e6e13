package app.layout2;

import java.util.List;

/**
 * Callback set for a walk over layout elements; finish is the last call made.
 */
interface ElementVisitor {
	void visitContext(HandleSource ctx);
	void visitCell(Cell cell);
	void visitList(List<Object> elements);
	void visitGraph(LayoutGraph g);
	void finish();
}
