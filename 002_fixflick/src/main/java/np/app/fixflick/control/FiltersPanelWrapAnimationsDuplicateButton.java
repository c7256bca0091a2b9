/*
 * Moves buttons between a VBox that holds the selected button and a FlowPane of unselected ones,
 * in two opacity animation passes. When a new button is picked, the button currently in the VBox
 * (if any) is resized to the small size and put back in the FlowPane where the shadow placeholder
 * stood. The picked button then leaves the FlowPane, a disabled shadow copy takes its slot, and
 * the button is enlarged in the VBox. isWorking rejects new calls until the second pass's
 * callback, and indexForRemovedButton carries the shadow's slot from one swap to the next.
 */
package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.op.tools.fx.animate.FxAnimations;

public class FiltersPanelWrapAnimationsDuplicateButton {
	/**
	 * FlowPane slot of the current shadow, where the selected button came from. It starts at 0 and
	 * becomes -1 when the picked button was not in the FlowPane, which stops both the later
	 * reinsertion and the shadow placement.
	 */
	int indexForRemovedButton = 0;
	/**
	 * Preferred size for the button in the VBox; the pair below sizes FlowPane buttons and the
	 * shadow.
	 */
	private final static double FWSEL = 80;
	private final static double FHSEL = 50;

	private final static double FWUNSEL = 56;
	private final static double FHUNSEL = 35;

	/**
	 * One placeholder reused on every swap; removing it before each add keeps at most one copy in
	 * the FlowPane.
	 */
	Button shadow = new Button();
	private final static double OPACITY_SHADOW = 0.66;
	/**
	 * Set true before the first animation and cleared only in the second animation's callback.
	 */
	volatile boolean isWorking = false;

	public Button getShadow() {
		return shadow;
	}

	public boolean isWorking() {
		return isWorking;
	}

	/**
	 * @param pSelected
	 *            The container for the selected button
	 * @param btnSelected
	 *            A button to show in its place is the wrap panels
	 */
	public synchronized void setSelectedButton(final VBox pSelected, final Button btnSelected, final FlowPane pUnselected) {
		// Calls made during a swap are dropped, not queued.
		if (isWorking)
			return;
		// Picking the button already in the VBox does nothing.
		if (!pSelected.getChildren().contains(btnSelected)) {
			isWorking = true;
			// Remove the one in the selected p and add to pWrap
			Button btnUnselect = null;
			if (pSelected.getChildren().size() > 0) {
				// Only the first child is taken and cast, so the VBox is expected to hold a single
				// Button.
				btnUnselect = (Button) pSelected.getChildren().get(0);
			}
			final Button btnUnselectCopy = btnUnselect;
			Node[] nodes = new Node[] { btnSelected, btnUnselectCopy };
			// Parallel arrays: the picked button dims to the shadow opacity while the outgoing one
			// fades to 0.
			FxAnimations.animateOpacity(nodes, new double[] {
					OPACITY_SHADOW, 0.0 }, new Runnable() {
				public void run() {
					if (null != btnUnselectCopy) {
						btnUnselectCopy.setPrefWidth(FWUNSEL);
						btnUnselectCopy.setPrefHeight(FHUNSEL);
						pSelected.getChildren().clear();
						// Add it to the horizontal
						if (!pUnselected.getChildren().contains(btnUnselectCopy)
								&& indexForRemovedButton >= 0) {
							// The shadow is removed before inserting, so the saved index points
							// into the list without it; a shadow at slot 2 puts the old button
							// back at slot 2.
							pUnselected.getChildren().remove(shadow);
							btnUnselectCopy.setOpacity(OPACITY_SHADOW);
							pUnselected.getChildren().add(
									indexForRemovedButton, btnUnselectCopy);
						}
					}
					// show a disabled copy in the original button's place
					updateShadowButton(btnSelected);
					
					// The slot is read before removal; a picked button at slot 3 gets the shadow
					// at slot 3.
					indexForRemovedButton = pUnselected.getChildren().indexOf(
							btnSelected);
					pUnselected.getChildren().remove(btnSelected);
					pUnselected.getChildren().remove(shadow);
					if (indexForRemovedButton >= 0)
						pUnselected.getChildren().add(indexForRemovedButton, shadow);

					if (!pSelected.getChildren().contains(btnSelected))
						pSelected.getChildren().add(btnSelected);
					btnSelected.setPrefWidth(FWSEL);
					btnSelected.setPrefHeight(FHSEL);

					// Second pass brings both buttons to full opacity; only its callback ends the
					// swap.
					FxAnimations.animateOpacity(new Node[] {
							btnUnselectCopy, btnSelected }, new double[] { 1.0,
							1.0 }, new Runnable() {
						public void run() {
							isWorking = false;
						}
					});
				}
			});

		}
	}
	private void updateShadowButton(Button btnSelected) {
		shadow.setText(btnSelected.getText());
		shadow.setPrefWidth(FWUNSEL);
		shadow.setPrefHeight(FHUNSEL);
		// Clearing first keeps style classes from an earlier selected button from building up on
		// the shadow.
		shadow.getStyleClass().clear();
		shadow.getStyleClass().addAll(btnSelected.getStyleClass());
		shadow.setId(btnSelected.getId());
		shadow.setOpacity(OPACITY_SHADOW);
		shadow.setDisable(true);
		shadow.setAlignment(btnSelected.getAlignment());				
		shadow.setTextAlignment(btnSelected.getTextAlignment());				
		shadow.setWrapText(btnSelected.isWrapText());				
		
	}

}
