/*
 * getXml builds the XML by hand, with every attribute value escaped by attr, and parseXml parses
 * it through parseDocument and dispatches on each child element's name. Reading runs between
 * job.beginUpdate and job.endUpdate, so listeners see at most one change for a whole document.
 * Every number, flag and colour goes through private converters that fall back to the current
 * value when the attribute is missing or unreadable, which is how partial XML leaves the rest of
 * the job as it was.
 */
package org.op.video.job.copypaste;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.op.tools.misc.StringTools;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartText;
import org.op.video.job.jobparts.JobParts;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a job's settings as &lt;job&gt; XML (interlace, player frame, every part, output
 * settings, cut sections with their own parts) and reads them back. Missing values keep the
 * current ones, so older XML still parses.
 */
public class JobXml extends BaseXml {

	public static final String ROOT = "job";

	public JobXml() {
	}

	public String getXml(Job job) {
		StringBuilder sb = new StringBuilder();
		sb.append("<" + ROOT + ">");
		sb.append("<interlaced>").append(job.isInterlaced()).append("</interlaced>");
		sb.append("<player");
		// Read back at the player branch of parseXml, with the current frame kept when the
		// attribute is missing or not a number.
		attr(sb, "frame", job.getPlayerCurrentFrame());
		sb.append("/>");
		appendParts(sb, job.getJobParts());
		appendOutput(sb, job.getOutputSettings());
		sb.append("<sections>");
		// Each section carries its own parts element; parseSections empties the job's section list
		// and rebuilds it from these in document order.
		for (CutSection cs : job.getCutSections().getList()) {
			sb.append("<s");
			attr(sb, "start", cs.getStartFrame());
			attr(sb, "end", cs.getEndFrame());
			attr(sb, "enabled", cs.isEnabled());
			attr(sb, "merge", cs.isMergeOwnJobPartsWithJob());
			sb.append('>');
			appendParts(sb, cs.getJobParts());
			sb.append("</s>");
		}
		sb.append("</sections>");
		sb.append("</" + ROOT + ">");
		return sb.toString();
	}

	/** The single &lt;output&gt; element of the settings (of the job's settings when os is null). */
	public String getXml(Job job, OutputSettings os) {
		StringBuilder sb = new StringBuilder();
		// A null os falls back to the job's own settings, so callers without a separate settings
		// object get the same element that getXml(job) embeds.
		appendOutput(sb, os != null ? os : job.getOutputSettings());
		return sb.toString();
	}

	private void appendParts(StringBuilder sb, JobParts parts) {
		sb.append("<parts>");
		// The part's XML name becomes the element name and its value map becomes the attributes;
		// parseParts finds the part again by that name. Only text parts get child elements (their
		// overlays), all others are self-closing.
		for (JobPart p : parts.getParts()) {
			sb.append('<').append(p.getXmlName());
			for (Map.Entry<String, String> e : p.getValues().entrySet()) {
				attr(sb, e.getKey(), e.getValue());
			}
			if (p instanceof JobPartText) {
				sb.append('>');
				for (TextOverlay t : ((JobPartText) p).getTextList().toArray(new TextOverlay[0])) {
					appendOverlay(sb, t);
				}
				sb.append("</").append(p.getXmlName()).append('>');
			} else {
				sb.append("/>");
			}
		}
		sb.append("</parts>");
	}

	private void appendOverlay(StringBuilder sb, TextOverlay t) {
		FormattedText f = t.getText();
		sb.append("<overlay");
		attr(sb, "start", t.getStartFrame());
		attr(sb, "end", t.getEndFrame());
		Font font = f.getFont();
		// Font attributes are written only when a font is set; on reading, the font is rebuilt
		// only when the font attribute exists, so an overlay without one keeps its default font.
		if (font != null) {
			attr(sb, "font", font.getName());
			attr(sb, "style", font.getStyle());
			attr(sb, "size", font.getSize2D());
		}
		// Written as eight hex digits of getRGB, alpha first; opaque red becomes "#ffff0000".
		// toColor accepts only this nine-character form.
		attr(sb, "color", color(f.getColorText()));
		attr(sb, "stroke", f.isStroke());
		attr(sb, "strokeColor", color(f.getColorStroke()));
		attr(sb, "h", f.gethAlign());
		attr(sb, "v", f.getvAlign());
		// The text goes in the element content rather than an attribute and is read back with
		// getTextContent.
		sb.append('>').append(StringTools.escapeXml(f.getText())).append("</overlay>");
	}

	private void appendOutput(StringBuilder sb, OutputSettings os) {
		sb.append("<output");
		OutputCodec c = os.getOutCodec();
		// The codec is stored by display name, or empty when none is set; parseOutputSettings
		// ignores names that OutputCodec.isKnown rejects.
		attr(sb, "codec", c == null ? "" : c.getDisplayName());
		attr(sb, "quality", os.getQuality());
		attr(sb, "w", os.getOutWidth());
		attr(sb, "h", os.getOutHeight());
		attr(sb, "keepAspect", os.isKeepAspectRatio());
		attr(sb, "fps", os.getOutFps());
		attr(sb, "imgDur", os.getImageOutputAsVideoDurationS());
		attr(sb, "removeAudio", os.isRemoveAudio());
		attr(sb, "volume", os.getAudioVolume());
		attr(sb, "music", os.getMusicStream());
		attr(sb, "loop", os.getLoopCount());
		attr(sb, "delay", os.getFinalDelayMs());
		attr(sb, "sectInd", os.isExportSectionsIndividually());
		attr(sb, "folder", os.getOutputFolder());
		attr(sb, "explicit", os.getExplicitOutputFile());
		sb.append('>');
		OutputMeta m = os.getMeta();
		sb.append("<meta");
		attr(sb, "enabled", m.isEnabled());
		attr(sb, "title", m.getTitle());
		attr(sb, "artist", m.getArtist());
		attr(sb, "comment", m.getComment());
		attr(sb, "copyright", m.getCopyright());
		sb.append("/>");
		sb.append("<codecs>");
		// Every codec in the list is written with its own quality, so per-format quality choices
		// survive a round trip.
		for (OutputCodec oc : os.getOutCodecs()) {
			sb.append("<c");
			attr(sb, "name", oc.getDisplayName());
			attr(sb, "q", oc.getQuality());
			sb.append("/>");
		}
		sb.append("</codecs>");
		sb.append("</output>");
	}

	/** Parses a whole &lt;job&gt; document into the job; notify reports one change afterwards. */
	public void parseXml(Job job, String xml, boolean notify) {
		// Null or blank input returns before beginUpdate, so the job is untouched and no change is
		// reported.
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		Document d = parseDocument(xml);
		parseXml(job, d.getDocumentElement().getChildNodes(), notify);
	}

	/** Reads the children of a &lt;job&gt; element into the job; notify reports one change afterwards. */
	public void parseXml(Job job, NodeList children, boolean notify) {
		// endUpdate sits in finally so the update bracket is closed even when a setter throws;
		// notify decides whether the single change is reported.
		job.beginUpdate();
		try {
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				// Text and whitespace nodes between elements are skipped, and element names not
				// matched below are ignored.
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				String name = n.getNodeName();
				if ("interlaced".equals(name)) {
					// Boolean.parseBoolean gives true only for "true" in any letter case, so any
					// other text turns interlacing off.
					job.setInterlaced(Boolean.parseBoolean(n.getTextContent().trim()));
				} else if ("player".equals(name)) {
					job.setPlayerCurrentFrame(toInt(getAttributes(n).get("frame"), job.getPlayerCurrentFrame()));
				} else if ("parts".equals(name)) {
					parseParts(n, job.getJobParts());
				} else if ("output".equals(name)) {
					parseOutputSettings(n, job.getOutputSettings());
				} else if ("sections".equals(name)) {
					parseSections(n, job);
				}
			}
		} finally {
			job.endUpdate(notify);
		}
	}

	private void parseSections(Node sections, Job job) {
		// The list is cleared first, so an empty sections element removes every section; when the
		// element is missing entirely, existing sections stay.
		job.getCutSections().clear();
		for (Node s = sections.getFirstChild(); s != null; s = s.getNextSibling()) {
			if (s.getNodeType() != Node.ELEMENT_NODE || !"s".equals(s.getNodeName())) {
				continue;
			}
			Map<String, String> a = getAttributes(s);
			CutSection cs = new CutSection(job);
			cs.setStartFrame(toInt(a.get("start"), cs.getStartFrame()));
			cs.setEndFrame(toInt(a.get("end"), cs.getEndFrame()));
			// Missing flags default to an enabled section that does not merge its parts with the
			// job's.
			cs.setEnabled(toBool(a.get("enabled"), true));
			cs.setMergeOwnJobPartsWithJob(toBool(a.get("merge"), false));
			Node parts = getChildNode(s, "parts");
			if (parts != null) {
				parseParts(parts, cs.getJobParts());
			}
			job.getCutSections().add(cs);
		}
	}

	private void parseParts(Node partsNode, JobParts parts) {
		for (Node n = partsNode.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Parts are looked up by element name; unknown names are skipped, and parts not
			// present in the XML keep their current settings.
			JobPart p = parts.getPart(n.getNodeName());
			if (p == null) {
				continue;
			}
			p.setValues(getAttributes(n));
			if (p instanceof JobPartText) {
				parseOverlays(n, (JobPartText) p);
			}
		}
	}

	private void parseOverlays(Node textNode, JobPartText p) {
		// Existing overlays are dropped before reading, so a text part's overlays are replaced as
		// a whole, not merged.
		p.clear();
		for (Node n = textNode.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !"overlay".equals(n.getNodeName())) {
				continue;
			}
			LinkedHashMap<String, String> a = getAttributes(n);
			TextOverlay t = new TextOverlay(p.getJob());
			t.setStartFrame(toInt(a.get("start"), t.getStartFrame()));
			t.setEndFrame(toInt(a.get("end"), t.getEndFrame()));
			FormattedText f = t.getText();
			f.setText(n.getTextContent());
			if (a.get("font") != null) {
				// The font is created at size 1 and then resized with deriveFont(float), which
				// keeps fractional sizes such as "13.5" that the int constructor cannot take; a
				// missing size gives 12.
				Font font = new Font(a.get("font"), toInt(a.get("style"), Font.PLAIN), 1);
				f.setFont(font.deriveFont(toFloat(a.get("size"), 12)));
			}
			// A missing or malformed colour yields null from toColor, and the overlay's current
			// colour stays.
			Color ct = toColor(a.get("color"));
			if (ct != null) {
				f.setColorText(ct);
			}
			Color cs = toColor(a.get("strokeColor"));
			if (cs != null) {
				f.setColorStroke(cs);
			}
			f.setStroke(toBool(a.get("stroke"), f.isStroke()));
			f.sethAlign(toInt(a.get("h"), f.gethAlign()));
			f.setvAlign(toInt(a.get("v"), f.getvAlign()));
			p.add(t);
		}
	}

	/** Reads an &lt;output&gt; element into the settings. */
	public void parseOutputSettings(Node n, OutputSettings os) {
		Map<String, String> a = getAttributes(n);
		String codec = a.get("codec");
		if (codec != null && OutputCodec.isKnown(codec)) {
			os.setOutCodec(OutputCodec.getCodec(codec));
		}
		// Quality is set only when present, so a missing attribute never triggers setQuality with
		// the current value.
		if (a.get("quality") != null) {
			os.setQuality(toInt(a.get("quality"), os.getQuality()));
		}
		Node codecs = getChildNode(n, "codecs");
		if (codecs != null) {
			List<OutputCodec> list = new ArrayList<OutputCodec>();
			for (Node c = codecs.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE && "c".equals(c.getNodeName())) {
					Map<String, String> ca = getAttributes(c);
					OutputCodec oc = OutputCodec.getCodec(ca.get("name"));
					oc.setQuality(toInt(ca.get("q"), oc.getQuality()));
					list.add(oc);
				}
			}
			// The codec list is replaced only when at least one c element was read; an empty
			// codecs element keeps the current list.
			if (!list.isEmpty()) {
				os.getOutCodecs().clear();
				os.getOutCodecs().addAll(list);
			}
		}
		// The saved flag is read first, aspect locking is switched off while width and height are
		// applied, and only then is the saved flag restored.
		boolean keep = toBool(a.get("keepAspect"), os.isKeepAspectRatio());
		os.setKeepAspectRatio(false);
		os.setOutSize(toInt(a.get("w"), os.getOutWidth()), toInt(a.get("h"), os.getOutHeight()));
		os.setKeepAspectRatio(keep);
		os.setOutFps(toDouble(a.get("fps"), os.getOutFps()));
		os.setImageOutputAsVideoDurationS(toDouble(a.get("imgDur"), os.getImageOutputAsVideoDurationS()));
		os.setRemoveAudio(toBool(a.get("removeAudio"), os.isRemoveAudio()));
		os.setAudioVolume(toDouble(a.get("volume"), os.getAudioVolume()));
		// containsKey, not a null test, so an empty music attribute is passed on as the empty
		// string while a missing one keeps the current stream.
		if (a.containsKey("music")) {
			os.setMusicStream(a.get("music"));
		}
		os.setLoopCount(toInt(a.get("loop"), os.getLoopCount()));
		os.setFinalDelayMs(toInt(a.get("delay"), os.getFinalDelayMs()));
		os.setCutSectionsExportIndividually(toBool(a.get("sectInd"), os.isExportSectionsIndividually()));
		// Here an empty attribute becomes null, clearing the folder or explicit file, whereas a
		// missing attribute leaves it unchanged.
		if (a.containsKey("folder")) {
			os.setOutputFolder(emptyToNull(a.get("folder")));
		}
		if (a.containsKey("explicit")) {
			os.setExplicitOutputFile(emptyToNull(a.get("explicit")));
		}
		Node mn = getChildNode(n, "meta");
		if (mn != null) {
			Map<String, String> ma = getAttributes(mn);
			OutputMeta m = os.getMeta();
			m.setEnabled(toBool(ma.get("enabled"), m.isEnabled()));
			// containsKey lets an empty attribute clear a field; only a missing attribute keeps
			// the current text.
			m.setTitle(ma.containsKey("title") ? ma.get("title") : m.getTitle());
			m.setArtist(ma.containsKey("artist") ? ma.get("artist") : m.getArtist());
			m.setComment(ma.containsKey("comment") ? ma.get("comment") : m.getComment());
			m.setCopyright(ma.containsKey("copyright") ? ma.get("copyright") : m.getCopyright());
		}
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	private static String color(Color c) {
		// %08x prints the int's full 32 bits, so a negative getRGB with alpha 0xff still gives
		// eight digits, e.g. 0xffff0000 as "ffff0000".
		return c == null ? "" : String.format("#%08x", c.getRGB());
	}

	private static Color toColor(String s) {
		if (s == null || s.length() != 9 || !s.startsWith("#")) {
			return null;
		}
		try {
			// Parsed as long because eight hex digits can exceed the int range; the cast keeps the
			// low 32 bits, e.g. "ffff0000" gives 4294901760 and then -65536, opaque red with alpha
			// kept.
			return new Color((int) Long.parseLong(s.substring(1), 16), true);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int toInt(String s, int def) {
		if (s == null || s.length() == 0) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return (int) Math.round(toDouble(s, def));
		}
	}

	private static double toDouble(String s, double def) {
		if (s == null || s.length() == 0) {
			return def;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static float toFloat(String s, float def) {
		return (float) toDouble(s, def);
	}

	private static boolean toBool(String s, boolean def) {
		// Missing or empty gives def; otherwise only "true" in any letter case is true, so "yes"
		// or "1" read as false.
		return s == null || s.length() == 0 ? def : Boolean.parseBoolean(s.trim());
	}
}
