package A.A.A.properties;

import app.util.ChangeListener;

import javax.annotation.Nonnull;

/**
 * There is one callback per element or attribute kind, mostly mirroring the names in GraphMLTags.
 * None has a default, so implementations must provide all of them. The argument is named node for
 * every kind and must not be null.
 */
public interface GraphVisitor
{
	void visitNodeGeometry(@Nonnull ChangeListener<ElementEvent> node);
	void visitNodeStyle(@Nonnull ChangeListener<ElementEvent> node);
	void visitNode(@Nonnull ChangeListener<ElementEvent> node);
	void visitPortStyle(@Nonnull ChangeListener<ElementEvent> node);
	void visitKey(@Nonnull ChangeListener<ElementEvent> node);
	void visitEdgeLabels(@Nonnull ChangeListener<ElementEvent> node);
	void visitTargetPort(@Nonnull ChangeListener<ElementEvent> node);
	void visitGraph(@Nonnull ChangeListener<ElementEvent> node);
	void visitName(@Nonnull ChangeListener<ElementEvent> node);
	void visitNodeStyleData(@Nonnull ChangeListener<ElementEvent> node);
	void visitGraphSettings(@Nonnull ChangeListener<ElementEvent> node);
	void visitSource(@Nonnull ChangeListener<ElementEvent> node);
	void visitData(@Nonnull ChangeListener<ElementEvent> node);
	void visitPort(@Nonnull ChangeListener<ElementEvent> node);
	void visitId(@Nonnull ChangeListener<ElementEvent> node);
	void visitSourcePort(@Nonnull ChangeListener<ElementEvent> node);
	void visitAttrType(@Nonnull ChangeListener<ElementEvent> node);
	void visitEdgeStyle(@Nonnull ChangeListener<ElementEvent> node);
	void visitKeyMetadata(@Nonnull ChangeListener<ElementEvent> node);
	void visitEdgeReference(@Nonnull ChangeListener<ElementEvent> node);
	void visitNodeGeometryData(@Nonnull ChangeListener<ElementEvent> node);
	void visitAttrName(@Nonnull ChangeListener<ElementEvent> node);
	void visitFor(@Nonnull ChangeListener<ElementEvent> node);
	void visitUserTags(@Nonnull ChangeListener<ElementEvent> node);
	void visitEdge(@Nonnull ChangeListener<ElementEvent> node);
	void visitNodeLabels(@Nonnull ChangeListener<ElementEvent> node);
	void visitTarget(@Nonnull ChangeListener<ElementEvent> node);
	void visitPortLabels(@Nonnull ChangeListener<ElementEvent> node);
	void visitDefault(@Nonnull ChangeListener<ElementEvent> node);
	void visitEdgeLabelsData(@Nonnull ChangeListener<ElementEvent> node);
	void visitEdgeGeometry(@Nonnull ChangeListener<ElementEvent> node);
	void visitPortLocation(@Nonnull ChangeListener<ElementEvent> node);
}
