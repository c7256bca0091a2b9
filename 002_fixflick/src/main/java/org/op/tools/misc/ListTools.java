package org.op.tools.misc;

import java.util.List;

/** Small helpers for lists. */
public class ListTools {

	public static boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}
}
