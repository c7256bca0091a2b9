package org.op.tools.threading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Named thread pools of daemon threads, shut down together at the end of the program. */
public class NpThreadPool {
	private static final NpThreadPool INSTANCE = new NpThreadPool();

	private final Map<String, ExecutorService> named = new HashMap<String, ExecutorService>();
	private final List<ExecutorService> all = new ArrayList<ExecutorService>();

	public static NpThreadPool getInstance() {
		return INSTANCE;
	}

	/** The pool of that name, created with the given number of threads on first use. */
	public ExecutorService getExecutor(String name, int threads) {
		return getExecutor(name, threads, false);
	}

	/** With alwaysNew, a new pool is made on every call (for tasks that each loop until their owner ends). */
	public synchronized ExecutorService getExecutor(String name, int threads, boolean alwaysNew) {
		ExecutorService es = alwaysNew ? null : named.get(name);
		if (es == null || es.isShutdown()) {
			int n = Math.max(1, threads);
			ThreadPoolExecutor tpe = new ThreadPoolExecutor(n, n, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DaemonFactory(name));
			tpe.allowCoreThreadTimeOut(true);
			es = tpe;
			all.add(es);
			if (!alwaysNew) {
				named.put(name, es);
			}
		}
		return es;
	}

	/** Interrupts running tasks and stops every pool. */
	public synchronized void shutdownNow() {
		for (ExecutorService es : all) {
			es.shutdownNow();
		}
		all.clear();
		named.clear();
	}

	private static class DaemonFactory implements ThreadFactory {
		private final String name;
		private final AtomicInteger count = new AtomicInteger();

		DaemonFactory(String name) {
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	}
}
