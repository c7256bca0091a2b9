package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

/** The program's own options (licence key, folders, counters, flags). */
public class AppOptionsStore extends OptionsStore {
	private static final AppOptionsStore INSTANCE = new AppOptionsStore();

	private AppOptionsStore() {
		super(OptDbC.T_APPOPTIONS_AO, OptDbC.C_AO_ID, OptDbC.C_AO_VALUE);
	}

	public static AppOptionsStore getInstance() {
		return INSTANCE;
	}
}
