/*
 * Holds a named on/off entry as JavaFX properties, so cells and check boxes can bind to the name
 * and the state; toString returns the name, which is what a list shows for the item.
 */
package np.app.fixflick.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ProfileListItem {

	private final StringProperty name = new SimpleStringProperty();
	private final BooleanProperty on = new SimpleBooleanProperty();

	public ProfileListItem(String name, boolean on) {
		setName(name);
		setOn(on);
	}

	public final String getName() {
		return nameProperty().get();
	}

	public final boolean isOn() {
		return onProperty().get();
	}

	public final StringProperty nameProperty() {
		return name;
	}

	public final BooleanProperty onProperty() {
		return on;
	}

	public final void setName(String name) {
		nameProperty().set(name);
	}

	public final void setOn(boolean on) {
		onProperty().set(on);
	}

	@Override
	public String toString() {
		return getName();
	}
}
