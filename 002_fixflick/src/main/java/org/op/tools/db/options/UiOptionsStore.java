/*
 * The single shared option store over the uioptions table; reads are cached, and writes go through
 * its own background writer thread.
 */
package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

/** Remembered states of UI controls. */
public class UiOptionsStore extends OptionsStore {
	private static final UiOptionsStore INSTANCE = new UiOptionsStore();

	private UiOptionsStore() {
		super(OptDbC.T_UIOPTIONS_UO, OptDbC.C_UO_ID, OptDbC.C_UO_VALUE);
	}

	public static UiOptionsStore getInstance() {
		return INSTANCE;
	}
}
