/*
 * Checks that DataBaseInitializer creates a database file in a new subfolder and raises it to
 * DbC.DB_VERSION. It also checks that values written through the three option stores survive
 * switching the database file away and back.
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.db.options.UiOptionsStore;

import np.app.fixflick.TestApp;

class DataBaseInitializerTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void app() {
		// Only the app and OpenCV are set up once; each test uses its own database file in its own
		// temporary folder.
		TestApp.ensure();
	}

	@Test
	void createsTheFileAndUpgradesItToTheCurrentVersion() throws Exception {
		// The data subfolder does not exist yet, yet the file must exist and be non-empty after
		// initialization.
		String file = dir.resolve("data/app.db").toString();
		DbTools.setDbFilePath(file);
		assertTrue(new DataBaseInitializer().initializeDatabase());
		assertTrue(new File(file).length() > 0);
		// Option 1 of the app options holds the version as text.
		assertEquals(Integer.toString(DbC.DB_VERSION), AppOptionsStore.getInstance().getOption(1));
		// the tables of the last upgrade steps are there
		for (String table : new String[] { DbC.T_SETTINGS_S, DbC.T_PRESETS_P, DbC.T_VIDEOTNS_VT }) {
			// Each table must exist and be empty; the query throws if a table is missing.
			ResultSet rs = DbTools.getConnection().createStatement().executeQuery("SELECT count(*) FROM " + table);
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void optionStoresKeepValuesAcrossAReopen() {
		String file = TestApp.useDb(dir.resolve("opts.db"));
		AppOptionsStore.getInstance().setOption(570, 3);
		AppOptionsStore.getInstance().setOption(79, true);
		MiscDataStore.getInstance().setOption(12300, new String[] { "/a/b.mp4", "/c d/e.mov" });
		UiOptionsStore.getInstance().setOption(7, "x");
		// waitForFinish is called on each store before the switch, so the pending writes are done
		// first.
		AppOptionsStore.getInstance().waitForFinish();
		MiscDataStore.getInstance().waitForFinish();
		UiOptionsStore.getInstance().waitForFinish();

		// Switching to another file and back makes the reads below come from the reopened file.
		DbTools.setDbFilePath(dir.resolve("other.db").toString());
		DbTools.setDbFilePath(file);

		assertEquals(3, AppOptionsStore.getInstance().getOptionAsInt(570));
		assertTrue(AppOptionsStore.getInstance().getOptionBool(79));
		assertEquals("/c d/e.mov", MiscDataStore.getInstance().getOptionAsArray(12300)[1]);
		assertEquals("x", UiOptionsStore.getInstance().getOption(7));
	}
}
