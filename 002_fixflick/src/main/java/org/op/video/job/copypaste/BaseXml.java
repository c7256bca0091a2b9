package org.op.video.job.copypaste;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.op.tools.misc.StringTools;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** DOM helpers shared by the XML readers and writers of job settings. */
public class BaseXml {

	public BaseXml() {
	}

	/** The first child element with that name, or null. */
	protected Node getChildNode(Node parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return n;
			}
		}
		return null;
	}

	/** The text of the first child element with that name, or null when there is none. */
	protected String getChildNodeValueString(Node parent, String name) {
		Node n = getChildNode(parent, name);
		return n == null ? null : n.getTextContent();
	}

	/** Parses a whole document without DTDs or external entities. */
	protected Document parseDocument(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot parse XML: " + e.getMessage(), e);
		}
	}

	/** The attributes of an element as a name to value map. */
	protected LinkedHashMap<String, String> getAttributes(Node n) {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		if (n instanceof Element) {
			NamedNodeMap a = n.getAttributes();
			for (int i = 0; i < a.getLength(); i++) {
				m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
			}
		}
		return m;
	}

	/** Appends name="value" (escaped) with a leading space. */
	protected static void attr(StringBuilder sb, String name, Object value) {
		sb.append(' ').append(name).append("=\"").append(StringTools.escapeXml(value == null ? "" : value.toString())).append('"');
	}
}
