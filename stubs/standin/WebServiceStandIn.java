// Stand-in for the maker's web services, which can't be had here: the new-version check (property
// "checknewversion"), the contact form ("urlcontactus") and the camera profile submit ("urlsubmitcam").
// Start: java stubs/standin/WebServiceStandIn.java VERSION [PORT]
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A local web server: GET /version answers the version it was given, POST /contact prints the form and answers "ok",
 * POST /submitcam appends the form's fields, one a line, to the file SUBMIT_FILE in the working folder and answers "ok".
 */
public class WebServiceStandIn {
	public static final int DEFAULT_PORT = 18765;
	public static final String SUBMIT_FILE = "submitcam-received.txt";

	private final HttpServer server;

	/** Starts serving on 127.0.0.1 (port 0: any free port). */
	public WebServiceStandIn(int port, final String version) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/version", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, 200, version);
			}
		});
		server.createContext("/contact", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				if (!"POST".equals(ex.getRequestMethod())) {
					answer(ex, 405, "POST only");
					return;
				}
				String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("contact: " + URLDecoder.decode(form, StandardCharsets.UTF_8));
				answer(ex, 200, "ok");
			}
		});
		server.createContext("/submitcam", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				if (!"POST".equals(ex.getRequestMethod())) {
					answer(ex, 405, "POST only");
					return;
				}
				StringBuilder form = new StringBuilder();
				for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					form.append(URLDecoder.decode(field, StandardCharsets.UTF_8)).append('\n');
				}
				File f = new File(SUBMIT_FILE).getAbsoluteFile();
				synchronized (WebServiceStandIn.class) {
					OutputStream os = new FileOutputStream(f, true);
					os.write(form.toString().getBytes(StandardCharsets.UTF_8));
					os.close();
				}
				System.out.println("submitcam: stored in " + f);
				answer(ex, 200, "ok");
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: WebServiceStandIn VERSION [PORT]");
			System.exit(2);
		}
		WebServiceStandIn s = new WebServiceStandIn(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT, args[0]);
		System.out.println("version " + args[0] + " at http://127.0.0.1:" + s.getPort() + "/version, contact form at /contact, camera submit at /submitcam");
	}
}
