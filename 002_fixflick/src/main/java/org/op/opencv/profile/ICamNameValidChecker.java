package org.op.opencv.profile;

/** Decides whether a camera (by display name) may be listed. */
public interface ICamNameValidChecker {
	boolean isValid(String displayName);
}
