/*
 * Finds out lazily whether XmlOutput, read back by the platform DOM parser, yields more than one
 * child node under a root element that holds a single text string. It writes a tiny document to
 * memory, parses it, and caches the answer in the shared INSTANCE.
 */
package A.A.A.properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

class XmlRootProbe
{
	static final XmlRootProbe INSTANCE = new XmlRootProbe();

	boolean checked = false;
	boolean hasMultipleRoots = false;

	private XmlRootProbe()
	{
	}
	boolean isMultiRoot()
	{
		if (!this.checked)
		{
			this.hasMultipleRoots = this.computeMultipleRoots();
			this.checked = true;
		}
		return this.hasMultipleRoots;
	}

	private boolean computeMultipleRoots()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		XmlOutput xout = new XmlOutput(output, "UTF-8", true);
		xout.writeStartDocument();
		xout.writeUnprefixedStartElement("root", null);
		xout.writeText("Text");
		xout.writeEndElement();
		xout.writeEndDocument();
		try { xout.close(); }catch(IOException ie) { /* ignore close exception */ }

		ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document text = builder.parse(input);
			// A child count above one, e.g. the text arriving as several nodes, yields true, and
			// any builder or parse exception yields true as well.
			return text.getDocumentElement().getChildNodes().getLength() > 1;
		}
		catch(Exception ie)
		{
			return true;
		}
	}
}
