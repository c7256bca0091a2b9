package org.op.tools.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The languages a face offers. */
public class AppLanguages {
	private final List<AppLanguage> list;

	public AppLanguages(List<AppLanguage> list) {
		this.list = Collections.unmodifiableList(new ArrayList<AppLanguage>(list));
	}

	public List<AppLanguage> getList() {
		return list;
	}

	/** The language of that locale code, or null. */
	public AppLanguage getByLoc(String locale) {
		for (AppLanguage l : list) {
			if (l.locale.equals(locale)) {
				return l;
			}
		}
		return null;
	}

	/** The language of that shown name, or null. */
	public AppLanguage getByName(String dispName) {
		for (AppLanguage l : list) {
			if (l.dispName.equals(dispName)) {
				return l;
			}
		}
		return null;
	}
}
