package org.op.tools.threading;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Keeps the child processes the program starts so that they can be killed at the end. */
public class ProcessTools {
	private static final Set<Process> PROCESSES = new LinkedHashSet<Process>();

	public static void register(Process p) {
		if (p != null) {
			synchronized (PROCESSES) {
				PROCESSES.add(p);
			}
		}
	}

	public static void unregister(Process p) {
		synchronized (PROCESSES) {
			PROCESSES.remove(p);
		}
	}

	/** Kills every registered process that still runs, with its descendants. */
	public static void terminateForcibly() {
		List<Process> list;
		synchronized (PROCESSES) {
			list = new ArrayList<Process>(PROCESSES);
			PROCESSES.clear();
		}
		for (Process p : list) {
			try {
				Iterator<ProcessHandle> it = p.descendants().iterator();
				while (it.hasNext()) {
					it.next().destroyForcibly();
				}
				p.destroyForcibly();
			} catch (Exception ex) {
			}
		}
	}
}
