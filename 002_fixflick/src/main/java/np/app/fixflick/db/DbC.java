/*
 * Names the five tables of the schema (settings, calibs, presets, images, videotns) and their
 * columns. Each table constant ends with a letter code, and every column of that table starts with
 * the same code, as in T_SETTINGS_S with C_S_ID and s_id. SQL built from these constants therefore
 * keeps table and column names consistent.
 */
package np.app.fixflick.db;

/** Table and column names of the app's SQLite schema and its version. */
public class DbC {

	/**
	 * This is the version of the schema described by the names below, so it belongs next to any
	 * change of a table or column here.
	 */
	public static final int DB_VERSION = 15;

	public static final String T_SETTINGS_S = "settings";
	public static final String C_S_ID = "s_id";
	public static final String C_S_FILENAME = "s_filename";
	public static final String C_S_FILESIZE = "s_filesize";
	public static final String C_S_XML = "s_xml";
	public static final String C_S_DATA = "s_data";
	public static final String C_S_THUMB = "s_thumb";
	public static final String C_S_FILEPATH = "s_filepath";
	public static final String C_S_TYPE = "s_type";
	public static final String C_S_LASTSAVE = "s_lastsave";
	public static final String C_S_DATA_ADDITIONAL = "s_data_additional";
	public static final String C_S_META_TXT = "s_meta_txt";
	public static final String C_S_META_THUMB = "s_meta_thumb";
	public static final String C_S_META_THUMB_ORIGW = "s_meta_thumb_origw";
	public static final String C_S_META_THUMB_ORIGH = "s_meta_thumb_origh";

	public static final String T_CALIBS_C = "calibs";
	public static final String C_C_ID = "c_id";
	public static final String C_C_NAME = "c_name";
	public static final String C_C_XML = "c_xml";

	public static final String T_PRESETS_P = "presets";
	public static final String C_P_ID = "p_id";
	public static final String C_P_NAME = "p_name";
	/**
	 * Presets keep two separate XML columns, p_xml_choice and p_xml_job, beside their name and
	 * group.
	 */
	public static final String C_P_XML_CHOICE = "p_xml_choice";
	public static final String C_P_XML_JOB = "p_xml_job";
	public static final String C_P_GROUP = "p_group";

	public static final String T_IMAGES_I = "images";
	public static final String C_I_ID = "i_id";
	public static final String C_I_NAME = "i_name";
	public static final String C_I_TYPE = "i_type";
	public static final String C_I_FORMAT = "i_format";
	public static final String C_I_DATA = "i_data";

	public static final String T_VIDEOTNS_VT = "videotns";
	public static final String C_VT_ID = "vt_id";
	public static final String C_VT_INDEX = "vt_index";
	/**
	 * The name is the settings key column s_id placed under the vt_ prefix.
	 */
	public static final String C_VT_S_ID = "vt_s_id";
	public static final String C_VT_DATA = "vt_data";

}
