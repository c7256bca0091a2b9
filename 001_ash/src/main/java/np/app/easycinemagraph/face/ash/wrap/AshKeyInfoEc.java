/*
 * Supplies the fixed key id, version and secret strings through IAppCustomKeyInfo.
 */
package np.app.easycinemagraph.face.ash.wrap;

import org.op.tools.app.IAppCustomKeyInfo;

public class AshKeyInfoEc implements IAppCustomKeyInfo {

	public String getKeyId() { 		return "CG01"; 	}
	public String getKeyVersion() { 		return "A"; 	}
	public String getKeySecret() { 		return "KEY_SECRET_PLACEHOLDER"; 	}
	
}
