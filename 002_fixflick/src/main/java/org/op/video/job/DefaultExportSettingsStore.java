package org.op.video.job;

import org.op.tools.db.OptDbC;
import org.op.tools.db.options.OptionsStore;

/** The default export settings applied to new jobs, stored as numbered options. */
public class DefaultExportSettingsStore extends OptionsStore {

	private static final int OPT_QUALITY = 108;
	private static final DefaultExportSettingsStore INSTANCE = new DefaultExportSettingsStore();

	private DefaultExportSettingsStore() {
		super(OptDbC.T_DEFAULTEXPORTSETTINGS_DES, OptDbC.C_DES_ID, OptDbC.C_DES_VALUE);
	}

	public static DefaultExportSettingsStore getInstance() {
		return INSTANCE;
	}

	/** The quality (108) defaults to 85 while none is stored. */
	@Override
	public int getOptionAsInt(int id) {
		if (id == OPT_QUALITY) {
			String v = getOption(id);
			if (v == null || v.trim().length() == 0) {
				return org.op.video.job.codec.OutputCodec.DEFAULT_QUALITY;
			}
		}
		return super.getOptionAsInt(id);
	}
}
