/*
 * Stores user camera calibrations in a database table as one XML text per named camera and mirrors
 * them into the shared CameraLibrary. Saving turns CalibData into XML with getXml and inserts a
 * row, and deleting removes rows by name. After either, updateCameraLibrary reloads every row
 * through loadCameras, which parses each XML back into a Camera. Writes hold the DbSync writer
 * lock while they run.
 */
package np.app.fixflick.usercalib;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import np.app.fixflick.db.DbC;
import np.app.fixflick.db.DbSync;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.tools.misc.StringTools;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UserCameras {

	private void deleteCamera(String name) {
		try {
			DbSync.acquireWriter();
			Connection conn = DbTools.getConnection();
			Statement command = conn.createStatement();
			try {
				// Single quotes are doubled so the name stays inside the SQL string literal, e.g.
				// Cam'A becomes Cam''A.
				String sql = "DELETE FROM "
						+ DbC.T_CALIBS_C
						+ " WHERE "
						+ DbC.C_C_NAME
						+ "='"
						+ name.replace("'",
								"''") + "';";
				command.execute(sql);
			} finally {
				DbTools.close(command);
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		} finally {
			DbSync.releaseWriter();
		}
	}

	public void deleteCameras(List<String> names) {
		for (String n : names) {
			deleteCamera(n);
		}

		// The library is refreshed once after all deletions rather than once per name.
		updateCameraLibrary();
	}

	public String getXml(String name, CalibData calibData) {
		// Size is rounded to whole pixels, e.g. a width of 1919.6 gives 1920.
		int w = (int) Math.round(calibData.calibSize.width);
		int h = (int) Math.round(calibData.calibSize.height);
		// Focal lengths and principal point come from the OpenCV-style 3x3 camera matrix: fx and
		// fy sit on its diagonal, cx and cy in its third column.
		double fx = calibData.camera.get(0, 0)[0];
		double fy = calibData.camera.get(1, 1)[0];
		double cx = calibData.camera.get(0, 2)[0];
		double cy = calibData.camera.get(1, 2)[0];

		double k1 = calibData.distortionCoeffs.get(0, 0)[0];
		double k2 = calibData.distortionCoeffs.get(1, 0)[0];
		// Distortion coefficients follow the k1, k2, p1, p2, k3 row order. k1 and k2 are always
		// read, and missing later rows default to 0, so a four-row vector yields k3 = 0.
		double p1 = 0;
		if (calibData.distortionCoeffs.rows() >= 3) {
			p1 = calibData.distortionCoeffs.get(2, 0)[0];
		}
		double p2 = 0;
		if (calibData.distortionCoeffs.rows() >= 4) {
			p2 = calibData.distortionCoeffs.get(3, 0)[0];
		}
		double k3 = 0;
		if (calibData.distortionCoeffs.rows() >= 5) {
			k3 = calibData.distortionCoeffs.get(4, 0)[0];
		}

		String xml = "<root><calibration id=\"" + StringTools.escapeXml(name) + "\"><w>" + w + "</w><h>" + h + "</h><fx>"
				+ fx + "</fx><fy>" + fy + "</fy><cx>" + cx + "</cx><cy>" + cy
				+ "</cy><k1>" + k1 + "</k1><k2>" + k2 + "</k2><p1>" + p1 + "</p1><p2>" + p2
				+ "</p2><k3>" + k3 + "</k3></calibration></root>";
		return xml;
	}

	public List<String> loadCameraNames() {
		List<String> camNames = new ArrayList<String>();
		
		List<Camera> cameras = loadCameras();
		for (Camera c : cameras) {
			camNames.add(c.getCamera());
		}
		
		return camNames;
	}
	
	public List<Camera> loadCameras() {
		List<Camera> cameras = new ArrayList<Camera>();
		Connection conn = DbTools.getConnection();
		if (conn == null) {
			// A missing connection is logged and yields an empty list.
			Logger.getLogger().log("loadCameras() -> connection==NULL");
			return cameras;
		}

		Statement command = null;
		try {
			command = conn.createStatement();
			String sql = "SELECT * FROM " + DbC.T_CALIBS_C;
			ResultSet rs = command.executeQuery(sql);

			try {
				while (rs.next()) {
					// Each row is parsed inside its own try, so a malformed XML text is logged and
					// skipped while the other rows still load.
					try {
						// Columns are read by position: the second holds the camera name, the
						// third its calibration XML.
						String name = rs.getString(2);
						String xml = rs.getString(3);

						StringReader xmlReader
								= new StringReader(xml);
						Document dom = DocumentBuilderFactory.newInstance()
								.newDocumentBuilder()
								.parse(new InputSource(xmlReader));
						// Only the first calibration element is read.
						Node calibrations = dom.getDocumentElement()
								.getElementsByTagName("calibration")
								.item(0);

						HashMap<String, Double> calibValues = new HashMap<String, Double>();
						CameraLibrary.getInstance().parseCalibrationNode(calibrations,
								calibValues);

						CalibData cd = new CalibData(calibValues);
						// The name is passed in two argument positions, and the size comes from
						// the parsed w and h values.
						Camera c = new Camera(name, "", new Size(calibValues.get("w"), calibValues.get("h")),
								1.0, name, "", cd);
						cameras.add(c);
					} catch (Exception ex) {
						JavaApplication.log(ex);
					}
				}
			} finally {
				DbTools.close(rs);
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		} finally {
			DbTools.close(command);
		}

		return cameras;
	}

	public void saveCamera(String name, CalibData calibData) {
		try {
			String xml = getXml(name, calibData);
			saveCamera(name, xml);

			// Reloading after the insert keeps CameraLibrary's user cameras matching the table.
			updateCameraLibrary();
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	private void saveCamera(String name, String xml) {
		try {
			DbSync.acquireWriter();
			Connection conn = DbTools.getConnection();
			Statement command = conn.createStatement();
			try {
				String sql = "INSERT INTO "
						+ DbC.T_CALIBS_C
						+ " ( "
						+ DbC.C_C_NAME
						+ ", "
						+ DbC.C_C_XML
						+ " )" 
						+ " VALUES ('"
						+ name.replace("'", "''")
						+ "','"
						+ xml.replace("'", "''")
						+ "')";
				command.execute(sql);
			} finally {
				DbTools.close(command);
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		} finally {
			DbSync.releaseWriter();
		}
	}

	private void updateCameraLibrary() {
		// load cameras from sqlite and update camera library
		CameraLibrary.getInstance().setCamsUser(loadCameras());
	}
}
