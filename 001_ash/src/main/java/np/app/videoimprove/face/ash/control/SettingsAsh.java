package np.app.videoimprove.face.ash.control;

import np.app.fixflick.control.Settings;

/** The settings dialog of the ash faces. */
public class SettingsAsh extends Settings {

}
