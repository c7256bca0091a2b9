package org.op.tools.app;

import java.util.List;

/** Which features a face switches on, and the output formats it offers. */
public interface IAppFeatures {

	boolean hasFeature(String featureId);

	List<String> getPhotoCodecs();

	List<String> getVideoCodecs();
}
