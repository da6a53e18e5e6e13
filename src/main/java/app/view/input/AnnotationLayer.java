package app.view.input;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Adds annotations straight into the collection handed in, so the caller sees every addition.
 */
public class AnnotationLayer extends ContextHolder {
    private final Collection<Candidate> annotations;

    /**
     *
     * @param toolContext the tool context
     * @param collection  the collection receiving the annotations
     */
    public AnnotationLayer(@Nonnull ToolContext toolContext,
                           @Nonnull Collection<Candidate> collection) {
        super(toolContext);
        annotations = collection;
    }

    /**
     * Adds a new annotation to the group.
     *
     * @param annotation the annotation to add
     */
    public final void addAnnotation(@Nonnull BaseItem annotation) {
        annotations.add(annotation);
    }
}
