package org.op.tools.app;

/** Key data a face hands to its app wrap. */
public interface IAppCustomKeyInfo {

	String getKeyId();

	String getKeyVersion();

	String getKeySecret();
}
