/*
 * Turns the public boolean instance fields of SettingsCopyChoice into a flat XML string and back,
 * finding the flags by reflection, so a new boolean field is written and read with no change here.
 * getXml emits the flags in the order getFields returns them, and Java gives no fixed order for
 * that. parse looks each child element up by name, so element order does not matter when reading.
 * parseXml passes the root element's children to parse, which can also be called directly with
 * children taken from a larger document.
 */
package org.op.video.job.copypaste;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Writes and reads a SettingsCopyChoice as &lt;choice&gt; with one child element per flag. */
public class SettingsCopyChoiceXml extends BaseXml {

	public static final String ROOT = "choice";

	public SettingsCopyChoiceXml() {
	}

	/** E.g. "&lt;choice&gt;&lt;colorExp&gt;true&lt;/colorExp&gt;...&lt;/choice&gt;". */
	public String getXml(SettingsCopyChoice c) {
		StringBuilder sb = new StringBuilder("<" + ROOT + ">");
		for (Field f : flags()) {
			try {
				// Each flag becomes an element named after the field, holding "true" or "false".
				sb.append('<').append(f.getName()).append('>').append(f.getBoolean(c)).append("</").append(f.getName()).append('>');
			} catch (IllegalAccessException e) {
				// The fields read are public, so access should not fail; if it does, the error is
				// rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}
		return sb.append("</" + ROOT + ">").toString();
	}

	/** Parses a whole &lt;choice&gt; element; missing flags stay false. */
	public SettingsCopyChoice parseXml(String xml) {
		// Null or blank input gives an all-false choice without parsing anything.
		if (xml == null || xml.trim().length() == 0) {
			return new SettingsCopyChoice();
		}
		Document d = parseDocument(xml);
		// Only direct children of the root are read, and the root's own name is not checked:
		// "<x><sharp>true</sharp></x>" still sets sharp.
		return parse(d.getDocumentElement().getChildNodes());
	}

	/** Reads the flags from the children of &lt;choice&gt;. */
	public SettingsCopyChoice parse(NodeList children) {
		SettingsCopyChoice c = new SettingsCopyChoice();
		if (children == null) {
			return c;
		}
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			// Text and comment nodes between the elements are skipped.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			try {
				Field f = SettingsCopyChoice.class.getField(n.getNodeName());
				// This is the same test flags() applies, so a public field that is not a boolean
				// instance field is never set, even if an element carries its name.
				if (f.getType() == boolean.class && !Modifier.isStatic(f.getModifiers())) {
					// Boolean.parseBoolean gives true only for "true", in any case; "1" or "yes"
					// give false.
					f.setBoolean(c, Boolean.parseBoolean(n.getTextContent().trim()));
				}
			} catch (NoSuchFieldException e) {
				// unknown flag from a newer or older version: ignored
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return c;
	}

	/**
	 * getFields includes inherited public fields; the filter keeps only non-static boolean ones.
	 */
	private static List<Field> flags() {
		List<Field> l = new ArrayList<Field>();
		for (Field f : SettingsCopyChoice.class.getFields()) {
			if (f.getType() == boolean.class && !Modifier.isStatic(f.getModifiers())) {
				l.add(f);
			}
		}
		return l;
	}
}
