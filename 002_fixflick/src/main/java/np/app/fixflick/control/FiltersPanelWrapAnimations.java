package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.op.tools.fx.animate.FxAnimations;

/**
 * Keeps state between calls, so each selected/unselected pane pair needs its own instance.
 */
public class FiltersPanelWrapAnimations {
	
	// Index in the unselected pane of the button that was last moved to the
	// selected pane; the button is put back there when it gets unselected.
	int indexForRemovedButton = 0;

	/**
	 * Button sizes in pixels: 80 x 50 when selected, 56 x 35 when unselected.
	 */
	private static final double FWSEL = 80;
	private static final double FHSEL = 50;
	private static final double FWUNSEL = 56;
	private static final double FHUNSEL = 35;


	/**
	 * Moves btnSelected from the unselected pane to the selected pane and moves the
	 * previously selected button back to the unselected pane at its former index.
	 * Both buttons are faded out before the move and faded in afterwards.
	 * 
	 * @param pSelected a root pane having at most one button 
	 * @param btnSelected the button to be selected 
	 * @param pUnselected pane containing the unselected buttons
	 */
	public void setSelectedButton(final VBox pSelected, final Button btnSelected, final FlowPane pUnselected) {
		
		// make sure not already selected
		if (!pSelected.getChildren().contains(btnSelected)) {
			
			// button to unselect
			Button btnUnselect = null;
			if (pSelected.getChildren().size() > 0) {
				btnUnselect = (Button) pSelected.getChildren().get(0);
			}

			// btnUnselect is null when nothing was selected yet, so the array may hold a null
			// entry.
			final Node[] cArr = new Node[] { btnSelected, btnUnselect };
			final Button btnUn2 = btnUnselect;
			// Both buttons fade to 0; the move happens only in the finish callback, then both fade
			// back to 1.
			FxAnimations.animateOpacity(cArr, new double[] { 0, 0 }, 
					// finish
					new Runnable() {

						@Override
						public void run() {
							if (null != btnUn2) {
				
								// restore unselected size
								btnUn2.setPrefWidth(FWUNSEL);
								btnUn2.setPrefHeight(FHUNSEL);
								
								pSelected.getChildren().remove(btnUn2);
								// A stored index of -1 means the button is not put back into the
								// unselected pane.
								if (!pUnselected.getChildren().contains(btnUn2)
										&& (indexForRemovedButton >= 0)) {
									pUnselected.getChildren().add(indexForRemovedButton, btnUn2);
								}
							}
				
							// select button btnSelected.
							// remove it from its parent - which is a FlowPane.
							indexForRemovedButton = pUnselected.getChildren().indexOf(btnSelected);
							// The index is taken before removal so the button can return to the
							// same slot; it is -1 if btnSelected was not in pUnselected.
							pUnselected.getChildren().remove(btnSelected);
							if (!pSelected.getChildren().contains(btnSelected)) {
								pSelected.getChildren().add(btnSelected);
							}
							btnSelected.setPrefWidth(FWSEL);
							btnSelected.setPrefHeight(FHSEL);
							
							// show buttons again
							FxAnimations.animateOpacity(
									cArr,
									new double [] { 1, 1 }, 
									null);
						}
					});
		}
	}
}
