package com.b2.sqlcdsn;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web app from src/main/webapp in an embedded Jetty, once, and drives the servlet over
 * HTTP as a browser would: BASIC sign-in, the session cookie kept.
 */
class Browser {
	static final String URL;

	static {
		try {
			// Port 0 lets the system pick a free port, and the port is read back after start, so
			// the tests never clash with a server already listening.
			Server server = new Server(0);
			WebAppContext app = new WebAppContext("src/main/webapp", "/");
			// Parent-first loading gives the webapp the same classes as the tests, and so the same
			// static state, which the tests inspect directly.
			app.setParentLoaderPriority(true);
			server.setHandler(app);
			server.start();
			URL = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/sqlcdsn";
		}
		catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The cookie manager keeps the session cookie between posts, so each Browser is one session;
	 * the multi-page jobs depend on this.
	 */
	HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	String authorization;
	HttpResponse<String> response;

	Browser(String user, String password) {
		if (user != null) {
			authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		}
	}

	Browser() {
		this("admin", "secret");
	}

	int status() {
		return response.statusCode();
	}

	/** Posts the form fields given as name, value, name, value ... and returns the page. */
	String post(String... fields) throws Exception {
		StringBuffer form = new StringBuffer();
		// Fields come in name/value pairs: an odd count throws ArrayIndexOutOfBoundsException, and
		// no fields posts an empty body.
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(URL))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
		return response.body();
	}

	/** Posts the form, then follows the progress page until it gives way to another page. */
	String job(String... fields) throws Exception {
		String page = post(fields);
		// Polls every 50 ms while the page carries a Refresh header, at most 200 times (about 10
		// s); after that the last progress page is returned.
		for (int i = 0; i < 200 && response.headers().firstValue("Refresh").isPresent(); i++) {
			Thread.sleep(50);
			page = post("pgid", "GetProgress");
		}
		return page;
	}
}
