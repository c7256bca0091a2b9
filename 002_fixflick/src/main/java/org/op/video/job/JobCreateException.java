package org.op.video.job;

/** Thrown when a file cannot be opened as a job; getMsg names the file and the reason. */
public class JobCreateException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String msg;

	public JobCreateException(String path, String reason) {
		super(path + ": " + reason);
		this.msg = path + " (" + reason + ")";
	}

	public JobCreateException(String path, String reason, Throwable cause) {
		super(path + ": " + reason, cause);
		this.msg = path + " (" + reason + ")";
	}

	public String getMsg() {
		return msg;
	}
}
