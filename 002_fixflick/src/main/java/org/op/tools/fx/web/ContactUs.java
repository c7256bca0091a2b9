/*
 * Lets the user send a short message to the address the application configures under URL_ID.
 * contact checks that address and shows an input dialog with an e-mail field and a message field.
 * On OK it hands the text to send on a worker, and a second runnable then reports success or
 * failure in a dialog. send builds a form POST through HttpRequestHelper and closes the client
 * afterwards.
 */
package org.op.tools.fx.web;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.Stage;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.web.HttpRequestHelper;

/** A small contact form (e-mail address and message) posted to the app's contact address ("urlcontactus"). */
public class ContactUs {
	public static final String URL_ID = "urlcontactus";
	private static final String TITLE = "Contact";
	private static final String LBL_MAIL = "Your e-mail address";
	private static final String LBL_MSG = "Message";
	private static final int MAX_LEN = 4000;

	/** Shows the form over owner (the focused window); a filled-in message is sent on a worker. */
	public void contact(Stage owner) {
		if (owner != null && owner.isShowing()) {
			owner.requestFocus();
		}
		JavaApplication app = JavaApplication.getApp();
		final String url = app == null ? null : app.getString(URL_ID);
		// Without a running app or a non-blank address no dialog is shown; the case is only
		// logged.
		if (url == null || url.trim().isEmpty()) {
			JavaApplication.log("no contact address (" + URL_ID + ")");
			return;
		}
		List<InputDescriptor> in = new ArrayList<InputDescriptor>();
		in.add(new InputDescriptor(0, LBL_MAIL, true, "", true));
		in.add(new InputDescriptor(1, LBL_MSG, true, "", false));
		FxDialogs.input(TITLE, in, new InputDialogOkHandler() {
			@Override
			public void handleOkResponse(HashMap<String, String> responses) {
				// Responses are looked up by label, so LBL_MAIL and LBL_MSG must stay equal to the
				// labels given to the descriptors.
				final String mail = responses.get(LBL_MAIL);
				final String msg = responses.get(LBL_MSG);
				// A blank message sends nothing and shows no dialog; an empty e-mail address is
				// still allowed.
				if (msg == null || msg.trim().isEmpty()) {
					return;
				}
				// The result is shared through a one-element array because anonymous classes can
				// only capture effectively final locals; the second runnable reads it to choose
				// the message.
				final boolean[] sent = { false };
				FxTools.runInWorker(new Runnable() {
					@Override
					public void run() {
						sent[0] = send(url.trim(), mail, msg);
					}
				}, new Runnable() {
					@Override
					public void run() {
						if (sent[0]) {
							FxDialogs.info(TITLE, "Thank you, your message was sent.");
						} else {
							FxDialogs.error(TITLE, "The message could not be sent. Please try again later.");
						}
					}
				});
			}
		}, MAX_LEN);
	}

	private static boolean send(String url, String mail, String msg) {
		HttpRequestHelper rh = new HttpRequestHelper();
		HttpClient client = rh.getClient();
		try {
			HttpPost post = (HttpPost) rh.GetRequest(url, true);
			HashMap<String, String> params = new HashMap<String, String>();
			// A null e-mail becomes an empty parameter, the message is sent untrimmed, and the
			// app's version text is added only when an app instance exists.
			params.put("email", mail == null ? "" : mail.trim());
			params.put("msg", msg);
			JavaApplication app = JavaApplication.getApp();
			if (app != null) {
				params.put("app", app.getFullVersionInfo());
			}
			rh.setPostParams(post, params);
			// Success means only that executeRequest returned non-null; an exception while
			// building or running the request leaves send after the finally block runs.
			return rh.executeRequest(client, post) != null;
		} finally {
			// The client is closed only if it implements Closeable; a failing close is logged and
			// does not change the result.
			if (client instanceof Closeable) {
				try {
					((Closeable) client).close();
				} catch (Exception ex) {
					JavaApplication.log(ex);
				}
			}
		}
	}
}
