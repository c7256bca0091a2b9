package org.op.tools.fx;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.text.Font;

import org.op.tools.app.JavaApplication;

/** The installed font families, read once in the background. */
public class FxFontTools {
	private static final ObservableList<String> FONTS = FXCollections.observableArrayList();
	private static boolean started = false;

	/** Starts reading the font families on a worker; the list returned by getFonts fills when done. */
	public static synchronized void beginLoadFonts() {
		if (started) {
			return;
		}
		started = true;
		FxTools.runInWorker(new Runnable() {
			@Override
			public void run() {
				try {
					final List<String> fam = Font.getFamilies();
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							FONTS.setAll(fam);
						}
					});
				} catch (Exception ex) {
					JavaApplication.log(ex);
				}
			}
		});
	}

	/** The font family names (filled once loading is done; starts the loading if needed). */
	public static ObservableList<String> getFonts() {
		beginLoadFonts();
		return FONTS;
	}
}
