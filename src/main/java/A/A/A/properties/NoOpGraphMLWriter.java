/*
 * A DomStreamWriter that discards everything. Each chaining method returns this and writes
 * nothing, and flush and endDocument do nothing. A writing pass can therefore run its full control
 * flow without emitting output. GraphMLItemSerializer installs it as its element writer for its
 * registration pass.
 */
package A.A.A.properties;

import org.w3c.dom.Document;

final class NoOpGraphMLWriter extends DomStreamWriter {
   @Override
   public GraphMLWriterChain startDocument() {
      return this;
   }

   @Override
   public void flush() {
   }

   @Override
   public GraphMLWriterChain writeText(String text) {
      return this;
   }

   @Override
   public GraphMLWriterChain writeComment(String text) {
      return this;
   }

   @Override
   public void endDocument() {
   }

   /**
    * The package-private raw hooks are empty as well, so no element, attribute or tag-closing
    * output reaches any stream.
    */
   @Override
   void startElementRaw(String prefix, String localName, String namespace) {
   }

   @Override
   void writeAttributeRaw(String localName, String value) {
   }

   @Override
   void writeRawAttribute(String prefix, String localName, String namespace, String value) {
   }

   @Override
   void closeStartTag() {
   }

   @Override
   public GraphMLWriterChain writeDocument(Document document) {
      return this;
   }

   @Override
   public GraphMLWriterChain writeProcessingInstruction(String name, String content) {
      return this;
   }

   @Override
   public GraphMLWriterChain writeCData(String text) {
      return this;
   }
}
