package org.op.tools.db.options;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;

/**
 * Options kept as text under integer ids in one table. Reads come from a cache (a miss reads through
 * to the database; only a value found there is remembered); writes update the cache at once and
 * reach the database on one background writer; waitForFinish waits for the pending writes.
 */
public abstract class OptionsStore {
	private static final String ARRAY_SEPARATOR = "\n";

	private final String table;
	private final String idColumn;
	private final String valueColumn;
	private final Map<Integer, String> cache = new HashMap<Integer, String>();
	private int cacheGeneration = -1;
	private final ExecutorService writer;

	protected OptionsStore(String table, String idColumn, String valueColumn) {
		this.table = table;
		this.idColumn = idColumn;
		this.valueColumn = valueColumn;
		ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "OptionsStore-" + OptionsStore.this.table);
				t.setDaemon(true);
				return t;
			}
		});
		tpe.allowCoreThreadTimeOut(true);
		writer = tpe;
	}

	/** The stored text, or null if the option was never set. */
	public synchronized String getOption(int id) {
		checkGeneration();
		if (cache.containsKey(id)) {
			return cache.get(id);
		}
		String v = readFromDb(id);
		if (v != null) {
			cache.put(id, v);
		}
		return v;
	}

	/** True only for a stored "true" (or "1"). */
	public boolean getOptionBool(int id) {
		String v = getOption(id);
		return v != null && ("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
	}

	/** The stored whole number, 0 if unset or not a number. */
	public int getOptionAsInt(int id) {
		String v = getOption(id);
		if (v == null) {
			return 0;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/** The stored list, or null if the option was never set. */
	public String[] getOptionAsArray(int id) {
		String v = getOption(id);
		if (v == null) {
			return null;
		}
		return v.isEmpty() ? new String[0] : v.split(ARRAY_SEPARATOR, -1);
	}

	public synchronized void setOption(final int id, final String value) {
		checkGeneration();
		cache.put(id, value);
		final int gen = cacheGeneration;
		writer.execute(new Runnable() {
			@Override
			public void run() {
				writeToDb(id, value, gen);
			}
		});
	}

	public void setOption(int id, boolean value) {
		setOption(id, Boolean.toString(value));
	}

	public void setOption(int id, int value) {
		setOption(id, Integer.toString(value));
	}

	/** Stores the entries joined by line breaks (which paths and names do not contain). */
	public void setOption(int id, String[] values) {
		if (values == null) {
			setOption(id, (String) null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(ARRAY_SEPARATOR);
			}
			sb.append(values[i] == null ? "" : values[i]);
		}
		setOption(id, sb.toString());
	}

	/** Stores today's date as "yyyy-MM-dd". */
	public void saveNowAsDefaultDateString(int id) {
		setOption(id, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}

	/** Blocks until every write queued so far has reached the database (or failed). */
	public void waitForFinish() {
		try {
			Future<?> f = writer.submit(new Runnable() {
				@Override
				public void run() {
				}
			});
			f.get();
		} catch (Exception ex) {
			Logger.getLogger().log(ex);
		}
	}

	private void checkGeneration() {
		int g = DbTools.getGeneration();
		if (g != cacheGeneration) {
			cache.clear();
			cacheGeneration = g;
		}
	}

	private String readFromDb(int id) {
		Connection con = DbTools.getConnection();
		if (con == null) {
			return null;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement("SELECT " + valueColumn + " FROM " + table + " WHERE " + idColumn + " = ?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception ex) {
			return null;
		} finally {
			DbTools.close(rs);
			DbTools.close(ps);
		}
	}

	private void writeToDb(int id, String value, int gen) {
		if (gen != DbTools.getGeneration()) {
			return;
		}
		Connection con = DbTools.getConnection();
		if (con == null) {
			Logger.getLogger().log("option " + id + " of " + table + " not saved: no database");
			return;
		}
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("INSERT OR REPLACE INTO " + table + " (" + idColumn + ", " + valueColumn + ") VALUES (?, ?)");
			ps.setInt(1, id);
			ps.setString(2, value);
			ps.executeUpdate();
		} catch (Exception ex) {
			Logger.getLogger().log("option " + id + " of " + table + " not saved: " + ex);
		} finally {
			DbTools.close(ps);
		}
	}
}
