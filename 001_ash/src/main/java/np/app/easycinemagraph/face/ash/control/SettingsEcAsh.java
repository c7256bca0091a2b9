/*
 * Uses SettingsAsh unchanged and adds no members.
 */
package np.app.easycinemagraph.face.ash.control;

import np.app.videoimprove.face.ash.control.SettingsAsh;

public class SettingsEcAsh extends SettingsAsh {

}
