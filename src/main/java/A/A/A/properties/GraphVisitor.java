/*
 * Declares one callback per GraphML element, attribute or data key name, and each callback
 * receives a change listener for GraphEvent values. Method names correspond to GraphMLTags
 * constants, e.g. visitSourcePort and SOURCE_PORT. Some names also have a second Data variant,
 * such as visitNodeStyle and visitNodeStyleData. An implementation must supply every callback.
 */
package A.A.A.properties;

import app.util.ChangeListener;

import javax.annotation.Nonnull;

public interface GraphVisitor
{
	void visitNodeGeometry(@Nonnull ChangeListener<GraphEvent> node);
	void visitNodeStyle(@Nonnull ChangeListener<GraphEvent> node);
	void visitNode(@Nonnull ChangeListener<GraphEvent> node);
	void visitPortStyle(@Nonnull ChangeListener<GraphEvent> node);
	void visitKey(@Nonnull ChangeListener<GraphEvent> node);
	void visitEdgeLabels(@Nonnull ChangeListener<GraphEvent> node);
	void visitTargetPort(@Nonnull ChangeListener<GraphEvent> node);
	void visitGraph(@Nonnull ChangeListener<GraphEvent> node);
	void visitName(@Nonnull ChangeListener<GraphEvent> node);
	void visitNodeStyleData(@Nonnull ChangeListener<GraphEvent> node);
	void visitGraphSettings(@Nonnull ChangeListener<GraphEvent> node);
	void visitSource(@Nonnull ChangeListener<GraphEvent> node);
	void visitData(@Nonnull ChangeListener<GraphEvent> node);
	void visitPort(@Nonnull ChangeListener<GraphEvent> node);
	void visitId(@Nonnull ChangeListener<GraphEvent> node);
	void visitSourcePort(@Nonnull ChangeListener<GraphEvent> node);
	void visitAttrType(@Nonnull ChangeListener<GraphEvent> node);
	void visitEdgeStyle(@Nonnull ChangeListener<GraphEvent> node);
	void visitKeyMetadata(@Nonnull ChangeListener<GraphEvent> node);
	void visitEdgeReference(@Nonnull ChangeListener<GraphEvent> node);
	void visitNodeGeometryData(@Nonnull ChangeListener<GraphEvent> node);
	void visitAttrName(@Nonnull ChangeListener<GraphEvent> node);
	void visitFor(@Nonnull ChangeListener<GraphEvent> node);
	void visitUserTags(@Nonnull ChangeListener<GraphEvent> node);
	void visitEdge(@Nonnull ChangeListener<GraphEvent> node);
	void visitNodeLabels(@Nonnull ChangeListener<GraphEvent> node);
	void visitTarget(@Nonnull ChangeListener<GraphEvent> node);
	void visitPortLabels(@Nonnull ChangeListener<GraphEvent> node);
	void visitDefault(@Nonnull ChangeListener<GraphEvent> node);
	void visitEdgeLabelsData(@Nonnull ChangeListener<GraphEvent> node);
	void visitEdgeGeometry(@Nonnull ChangeListener<GraphEvent> node);
	void visitPortLocation(@Nonnull ChangeListener<GraphEvent> node);
}
