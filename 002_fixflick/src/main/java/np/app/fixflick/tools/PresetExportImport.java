/*
 * Writes presets to a user-chosen XML file and reads them back from a file or an XML string.
 * Export builds the XML by string concatenation in getXml and saves it. Import parses with a DOM
 * builder and turns each preset element into a Preset through parsePresetNode, which combines the
 * name and group text, a Job rebuilt from the job element and a copy choice from the choice
 * element. Presets read from a file are renamed where their names clash with known ones.
 */
package np.app.fixflick.tools;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.BaseXml;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetCategory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PresetExportImport extends BaseXml {

	private static final String S_PRESET = "preset";
	private static final String S_PRESETS = "presets";
	private static final String S_NAME = "name";
	private static final String S_GROUP = "group";

	public void exportPreset(Preset p) {
		List<Preset> pl = new ArrayList<Preset>();
		pl.add(p);
		exportPresets(pl);
	}

	public void exportPresets(List<Preset> ps) {
		try {
			final String xml = getXml(ps);

			// get output file name
			FileChooser fc = FileChooserManager.createFileChooser("xml");
			final File f = fc.showSaveDialog(FxApp.getApp().getMainStage());
			if (f != null) {
				// Any existing file is removed first, so the saved XML replaces it entirely.
				f.delete();
				FileChooserManager.saveOpenedDir(f, 76);
				FileTools.saveStringToFile(f, xml);
			}

		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	private SettingsCopyChoice getChoice(Node node) {
		Node choiceNode = getChildNode(node, "choice");
		SettingsCopyChoiceXml sccx = new SettingsCopyChoiceXml();
		return sccx.parse(choiceNode.getChildNodes());
	}

	private Job getJob(Node node) {
		// get job element
		Node nj = getChildNode(node, "job");

		// get job
		Job j = JobFactory.getInstance().getJobDummy();
		j.getInputFile().setIsImage(false);
		JobXml jx = new JobXml();
		jx.parseXml(j, nj.getChildNodes(), false);
		return j;
	}

	/**
	 * Each preset becomes its name element, then its job XML, then its copy-choice XML, then its
	 * group element. An empty list gives "<presets></presets>".
	 */
	private String getXml(List<Preset> ps) {
		StringBuilder sb = new StringBuilder();
		sb.append("<" + S_PRESETS + ">");
		for (Preset p : ps) {
			sb.append("<" + S_PRESET + ">");
			sb.append("<" + S_NAME + ">" + StringTools.escapeXml(p.getName()) + "</" + S_NAME + ">");
			sb.append(p.getJobXml());
			sb.append(p.getCopyChoiceXml());
			sb.append("<" + S_GROUP + ">" + StringTools.escapeXml(p.getGroup()) + "</" + S_GROUP + ">");
			sb.append("</" + S_PRESET + ">");
		}
		sb.append("</" + S_PRESETS + ">");
		return sb.toString();
	}

	/**
	 * Root children may be cat elements or top-level preset elements. Each cat has title and
	 * updated attributes that become the category of its preset children. Top-level presets are
	 * what getXml writes, and the root element's own name is not checked. Other children, such as
	 * whitespace text, are skipped.
	 */
	protected List<Preset> importPresets(String xml) {
		List<Preset> list = new ArrayList<Preset>();

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputStream is = StringTools.getInputStream(xml);
			Document dom = db.parse(is);

			Element docEl = dom.getDocumentElement();
			NodeList catChildren = docEl.getChildNodes();

			for (int cc = 0; cc < catChildren.getLength(); cc++) {
				Node catChild = catChildren.item(cc);
				String catChildName = catChild.getNodeName();

				if (catChildName.equals("cat")) {
					String catTitle = catChild.getAttributes().getNamedItem("title").getTextContent();
					String catUpdate = catChild.getAttributes().getNamedItem("updated").getTextContent();
					PresetCategory pcat = new PresetCategory(catTitle, catUpdate);

					NodeList presetChildren = catChild.getChildNodes();
					for (int pc = 0; pc < presetChildren.getLength(); pc++) {
						Node child = presetChildren.item(pc);
						if (child.getNodeName().equals(S_PRESET)) {
							Preset p = parsePresetNode(child);
							if (p != null) {
								p.setCat(pcat);
								list.add(p);
							}
						}
					}
				} else if (catChildName.equals(S_PRESET)) {
					Preset p = parsePresetNode(catChild);
					if (p != null) {
						list.add(p);
					}
				}
			}

		} catch (Exception ex) {
			// A parse error is logged, and any presets read before it are still sorted and
			// returned.
			JavaApplication.log(ex);
		}

		Preset.sort(list);

		return list;
	}

	public List<Preset> importPresetsFromFile(List<Preset> knownPresets) {
		List<Preset> list = new ArrayList<Preset>();

		try {
			FileChooser fc = FileChooserManager.createFileChooser("xml");
			File f = fc.showOpenDialog(FxApp.getApp().getMainStage());

			if (f != null) {
				FileChooserManager.saveOpenedDir(f, 76);
				String xml = FileTools.readFileAsString(f.getAbsolutePath());

				list.addAll(importPresets(xml));
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}

		// This also runs when the dialog was cancelled or parsing failed; an empty list then needs
		// no renaming.
		makeUniqueNames(knownPresets, list);

		return list;
	}

	/**
	 * Compares each new preset against every known and new preset other than itself. On a name
	 * match it appends a space and the preset's identity hash code, so a second "Web" becomes "Web
	 * " followed by that number.
	 */
	private void makeUniqueNames(List<Preset> knownPresets, List<Preset> newPresets) {
		// make unique names
		List<Preset> allPresets = new ArrayList<Preset>();
		allPresets.addAll(knownPresets);
		allPresets.addAll(newPresets);

		for (Preset np : newPresets) {
			for (Preset kp : allPresets) {
				if (np != kp && np.getName().equals(kp.getName())) {
					np.setName(np.getName() + " " + System.identityHashCode(np));
				}
			}
		}
	}

	/**
	 * Returns null for any node not named preset. Otherwise name and group come from child text,
	 * and the job and copy choice come from their child elements.
	 */
	private Preset parsePresetNode(Node node) {
		String nodename = node.getNodeName();
		if (nodename.equals(S_PRESET)) {
			String name = getChildNodeValueString(node, S_NAME);
			String group = getChildNodeValueString(node, S_GROUP);
			SettingsCopyChoice scc = getChoice(node);
			Job j = getJob(node);
			return new Preset(name, group, j, scc);
		}

		return null;
	}
}
