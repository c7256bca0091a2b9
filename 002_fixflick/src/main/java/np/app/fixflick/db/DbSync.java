/*
 * A single-permit semaphore serializes database writers. Callers pair acquireWriter with
 * releaseWriter, and an interrupted wait is logged rather than thrown.
 */
package np.app.fixflick.db;

import java.util.concurrent.Semaphore;

import org.op.tools.app.JavaApplication;

public class DbSync {

	public static void acquireWriter() {
		try {
			semWriter.acquire();
		} catch (InterruptedException e) {
			JavaApplication.log(e);
		}
	}

	public static void releaseWriter() {
		semWriter.release();
	}
	private static Semaphore semWriter = new Semaphore(1);
}
