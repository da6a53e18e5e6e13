/*
 * Walks items through the normal writing path without producing output, because its element writer
 * is a NoOpGraphMLWriter. The pass property is set to 1, and each item reached is registered with
 * the GraphMLWriterRef given to the constructor. A child context records the item currently being
 * written, so nested writes of that same item pass straight through. Items that the graph writer
 * reports as duplicates are not written again.
 */
package A.A.A.properties;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;

final class GraphMLItemSerializer extends GraphMLWriterBase {
   @Nonnull
   private static final TypedKey<Object> seenItemKey = new TypedKey<>(Object.class, "yWorks.yFiles.GraphML.Writer.SerializationProperties.SeenItem", null);
   @Nonnull
   private final GraphMLWriterRef graphWriter;

   public GraphMLItemSerializer(@Nonnull ViewContext context, @Nonnull GraphMLWriterRef graphWriter) {
      super(context);
      this.setProperty(WriterProperties.pass, Integer.valueOf(1));
      this.setProperty(WriterProperties.currentKeyScope, ElementKind2.GRAPHML);
      this.putInstance(PropertyAccessor.class, graphWriter);
      this.graphWriter = graphWriter;
      this.setElementType(new NoOpGraphMLWriter());
   }

   @Override
   public void writeItem(Type type, ViewContext context, Object item) throws WriteException {
      if(item != null) {
         WriterProperties.ObjectPair objectPair = context.lookupKey(WriterProperties.wrappedObject);
         Object target = item;
         // a wrapper around the item: track the wrapped object instead
         if(objectPair != null && objectPair.getSecond() != null && objectPair.getSecond() == item) {
            target = objectPair.getFirst();
            this.graphWriter.registerWrapper(context, target, objectPair.getSecond());
         }

         // This is a re-entrant write of the item already recorded in this context. It is written
         // through without being registered a second time.
         if(context.lookupKey(seenItemKey) == target) {
            super.writeItem(type, context, item);
         } else if(target != null && this.graphWriter.registerItem(context, target) != RegistrationResult.DUPLICATE) {
            GraphMLWriterBase localContext = new GraphMLWriterBase(context);
            localContext.setProperty(seenItemKey, target);
            super.writeItem(type, localContext, item);
         }
      } else {
         super.writeItem(type, context, item);
      }

   }
}
