package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

/** Other remembered data (file lists, XML of settings, hint flags). */
public class MiscDataStore extends OptionsStore {
	private static final MiscDataStore INSTANCE = new MiscDataStore();

	private MiscDataStore() {
		super(OptDbC.T_MISCDATA_MD, OptDbC.C_MD_ID, OptDbC.C_MD_VALUE);
	}

	public static MiscDataStore getInstance() {
		return INSTANCE;
	}
}
