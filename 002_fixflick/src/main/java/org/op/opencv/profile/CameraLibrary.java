/*
 * Keeps a single shared list of camera profiles. Built-in profiles are read once from a class-path
 * XML file when the instance is created, and user profiles are replaced as a whole through
 * setCamsUser. A set of switched-off display names is loaded lazily from the options store and
 * written back after each change. Lookups search user cameras before built-ins, and the
 * state-changing methods notify their observer lists only after leaving the lock.
 */
package org.op.opencv.profile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.observers.Delegs;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The camera profiles: built-in ones from cameras.xml (each can be switched off) plus the user's calibrations. */
public class CameraLibrary {

	/** AppOptionsStore id holding the display names of the switched-off built-in cameras. */
	public static final int OPTION_DISABLED_CAMS = 4100;

	/**
	 * When this resource is missing, loadBuiltIn returns early and the library has no built-in
	 * cameras.
	 */
	private static final String RESOURCE = "/org/op/opencv/profile/cameras.xml";
	private static CameraLibrary instance;

	/**
	 * Copy-on-write lists let observers be added or removed while fire is iterating, which can
	 * happen because fire runs outside the lock.
	 */
	public final List<Delegs.VoidObserver> observersEnabledCamerasChanged = new CopyOnWriteArrayList<Delegs.VoidObserver>();
	public final List<Delegs.VoidObserver> observersUserCamerasListChanged = new CopyOnWriteArrayList<Delegs.VoidObserver>();

	private final List<Camera> camsBuiltIn = new ArrayList<Camera>();
	private final List<Camera> camsUser = new ArrayList<Camera>();
	/**
	 * Stays null until the first getDisabled call loads it; saveDisabled relies on that call
	 * having happened first.
	 */
	private Set<String> disabled = null;

	public static synchronized CameraLibrary getInstance() {
		if (instance == null) {
			instance = new CameraLibrary();
		}
		return instance;
	}

	private CameraLibrary() {
		loadBuiltIn();
	}

	private void loadBuiltIn() {
		InputStream is = CameraLibrary.class.getResourceAsStream(RESOURCE);
		if (is == null) {
			return;
		}
		try {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			// Finds calibration elements at any depth under the root, in document order.
			NodeList nl = dom.getDocumentElement().getElementsByTagName("calibration");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				HashMap<String, Double> v = new HashMap<String, Double>();
				parseCalibrationNode(e, v);
				String id = e.getAttribute("id");
				// The id serves as both camera id and display name. An absent lens or group
				// attribute yields "". A parse error partway through keeps the cameras added so
				// far.
				camsBuiltIn.add(new Camera(id, e.getAttribute("lens"), id, e.getAttribute("group"), new CalibData(v), true));
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
	}

	/** Reads the children w, h, fx, fy, cx, cy, k1, k2, p1, p2, k3 of a calibration node as doubles into out. */
	public void parseCalibrationNode(Node calibration, HashMap<String, Double> out) {
		if (calibration == null) {
			return;
		}
		NodeList children = calibration.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			// Skips text, whitespace and comment children. A repeated element name overwrites the
			// earlier value, and an unparsable value is logged and left out.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			try {
				out.put(n.getNodeName(), Double.parseDouble(n.getTextContent().trim()));
			} catch (NumberFormatException ex) {
				JavaApplication.log(ex);
			}
		}
	}

	public List<String> getCameraDisplayNamesSorted(boolean builtInOnly, boolean enabledOnly) {
		return getCameraDisplayNamesSorted(null, builtInOnly, enabledOnly);
	}

	/** A new, modifiable list of display names, sorted case-insensitively and filtered by the flags and the checker. */
	public synchronized List<String> getCameraDisplayNamesSorted(ICamNameValidChecker checker, boolean builtInOnly,
			boolean enabledOnly) {
		List<String> names = new ArrayList<String>();
		for (Camera c : getAll()) {
			if (builtInOnly && !c.isBuiltIn()) {
				continue;
			}
			if (enabledOnly && !isEnabled(c.getDisplayName())) {
				continue;
			}
			if (checker != null && !checker.isValid(c.getDisplayName())) {
				continue;
			}
			// Names are deduplicated, so a user camera that shares a built-in's display name is
			// listed once.
			if (!names.contains(c.getDisplayName())) {
				names.add(c.getDisplayName());
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/** The camera of a list entry; the entry of the clip's own camera carries the label "reccamera" after its name. */
	public synchronized Camera getCameraByDisplayName(String displayName) {
		if (displayName == null) {
			return null;
		}
		for (Camera c : getAll()) {
			if (c.getDisplayName().equals(displayName)) {
				return c;
			}
		}
		// For a name such as "X" followed by the suffix, the recursion looks up "X". It always
		// ends, because a non-empty suffix shortens the string on each step.
		String suffix = JavaApplication.getLabel("reccamera");
		if (suffix != null && !suffix.isEmpty() && displayName.endsWith(suffix)) {
			return getCameraByDisplayName(displayName.substring(0, displayName.length() - suffix.length()));
		}
		return null;
	}

	/** The camera whose id matches (ignoring case); an empty or null lens matches any lens. */
	public synchronized Camera getCamera(String camera, String lens) {
		if (camera == null) {
			return null;
		}
		for (Camera c : getAll()) {
			// Only the argument is trimmed, not the stored ids. The first match in getAll order
			// wins, so a user camera comes before a built-in one.
			if (c.getCamera().equalsIgnoreCase(camera.trim())
					&& (lens == null || lens.isEmpty() || c.getLens().equalsIgnoreCase(lens))) {
				return c;
			}
		}
		return null;
	}

	public synchronized boolean isEnabled(String displayName) {
		Camera c = getCameraByDisplayName(displayName);
		if (c == null) {
			return false;
		}
		// User cameras are always enabled, and a name matching no camera counts as disabled.
		// Because the lookup prefers user cameras, a built-in that shares a user camera's name
		// reports enabled.
		return !c.isBuiltIn() || !getDisabled().contains(displayName);
	}

	public void enableCam(String displayName, Boolean enable) {
		synchronized (this) {
			// A null enable counts as false and switches the camera off.
			if (enable != null && enable.booleanValue()) {
				getDisabled().remove(displayName);
			} else {
				getDisabled().add(displayName);
			}
			saveDisabled();
		}
		fire(observersEnabledCamerasChanged);
	}

	public void enableAllBuiltInCams(boolean enable) {
		synchronized (this) {
			Set<String> d = getDisabled();
			d.clear();
			// Enabling clears the whole set, including names that are not built-in; disabling
			// fills it with every built-in display name.
			if (!enable) {
				for (Camera c : camsBuiltIn) {
					d.add(c.getDisplayName());
				}
			}
			saveDisabled();
		}
		fire(observersEnabledCamerasChanged);
	}

	public void setCamsUser(List<Camera> cams) {
		synchronized (this) {
			camsUser.clear();
			if (cams != null) {
				camsUser.addAll(cams);
			}
		}
		fire(observersUserCamerasListChanged);
	}

	private List<Camera> getAll() {
		// User cameras come first, which gives them precedence in every lookup.
		List<Camera> all = new ArrayList<Camera>(camsUser);
		all.addAll(camsBuiltIn);
		return all;
	}

	private Set<String> getDisabled() {
		if (disabled == null) {
			disabled = new HashSet<String>();
			try {
				// On a load failure the set stays empty but non-null, so no later call retries the
				// load.
				String[] arr = AppOptionsStore.getInstance().getOptionAsArray(OPTION_DISABLED_CAMS);
				if (arr != null) {
					disabled.addAll(Arrays.asList(arr));
				}
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
		return disabled;
	}

	private void saveDisabled() {
		try {
			// Writes the whole set each time rather than only the changed name.
			AppOptionsStore.getInstance().setOption(OPTION_DISABLED_CAMS, disabled.toArray(new String[0]));
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	private void fire(List<Delegs.VoidObserver> observers) {
		// An exception from one observer is logged, and the remaining observers still run.
		for (Delegs.VoidObserver o : observers) {
			try {
				o.invoke();
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
	}
}
