/*
 * Table and column names shared by the option stores, which pass them to OptionsStore to build
 * SELECT and INSERT OR REPLACE statements. Each table maps an integer id column to a text value
 * column.
 */
package org.op.tools.db;

/** Table and column names of the option stores. */
public class OptDbC {
	public static final String T_APPOPTIONS_AO = "appoptions";
	public static final String C_AO_ID = "ao_id";
	public static final String C_AO_VALUE = "ao_value";

	public static final String T_UIOPTIONS_UO = "uioptions";
	public static final String C_UO_ID = "uo_id";
	public static final String C_UO_VALUE = "uo_value";

	public static final String T_MISCDATA_MD = "miscdata";
	public static final String C_MD_ID = "md_id";
	public static final String C_MD_VALUE = "md_value";

	public static final String T_DEFAULTEXPORTSETTINGS_DES = "defaultexportsettings";
	public static final String C_DES_ID = "des_id";
	public static final String C_DES_VALUE = "des_value";
}
