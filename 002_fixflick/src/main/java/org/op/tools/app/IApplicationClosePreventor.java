package org.op.tools.app;

/** Something that must finish its pending work before the program ends. */
public interface IApplicationClosePreventor {

	void waitForFinish();
}
