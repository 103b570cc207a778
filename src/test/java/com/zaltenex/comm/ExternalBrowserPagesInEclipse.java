/*
 * Starts the plugin's internal web server once for the class and then checks what it serves,
 * asking over plain HTTP and a JDK websocket client as a browser would. The pages checked are the
 * apps index, the panel JSON, the VSViewer start data, the tooltip preview, not-found targets and
 * refused websocket handshakes. The @BeforeAll method stores the listening port in a static field
 * that each test and the get helper read, so it must run before them. get asserts the status and
 * returns the body as UTF-8 text.
 */
package com.zaltenex.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zaltenex.Activator;
import com.zaltenex.project.ProjectManager;

/** The internal web server's pages and websocket endpoints, asked over HTTP as a browser asks. */
class ExternalBrowserPagesInEclipse
{
	/**
	 * Unsecure port of the running server, set once by webServer; it stays 0 until then.
	 */
	private static int port;

	@BeforeAll
	static void webServer()
	{
		Activator activator = Activator.waitForStart();
		if (Activator.getInternalWebServerUnsecurePort() <= 0) {
			// Any free port: other workbenches on this machine may hold the default one.
			com.zaltenex.webserver.Preference.getInstance().port = 0;
		}
		activator.startWebServer();
		activator.waitForWebServer();
		// Read only after waitForWebServer returns; if no positive port is reported, the assertion
		// below fails the whole class.
		port = Activator.getInternalWebServerUnsecurePort();
		assertTrue(port > 0, "the internal web server is not listening");
	}

	@Test
	void appsIndexPageIsFilledIn() throws Exception
	{
		String page = get("/apps", 200);
		assertTrue(page.contains("<title>zalteNex &ndash; "), page);
		// None of these placeholder markers may be left in the served page; the page itself is the
		// failure message.
		assertTrue(!page.contains("%OPEN%") && !page.contains("%ANY%") && !page.contains("%%DEVEL%%"), page);
	}

	@Test
	void panelsAndPanelJson() throws Exception
	{
		JSONObject panels = new JSONObject(get("/iizi/iiziRun/panels.json?all=true", 200));
		assertEquals("zalteNex", panels.getString("program"));
		assertEquals("*", panels.getJSONArray("panels").getJSONObject(0).getString("ref"));
		// A panel reference that resolves to nothing still answers 200, and the error is carried
		// in the JSON body rather than in the status.
		JSONObject missing = new JSONObject(get("/iizi/iiziRun/panel.json?panel=nomodule:/panel/none", 200));
		assertEquals("Panel reference \"nomodule:/panel/none\" is not found.", missing.getString("error"));
	}

	/** The VSViewer's start asks for the loaded projects and their panels. */
	@Test
	void vsViewerInitJsonListsTheProjects() throws Exception
	{
		JSONObject init = new JSONObject(get("/iizi/VSViewer/init.json", 200));
		assertEquals(1, init.getInt("type"));
		// One entry in projects for each module model loaded in this workbench.
		assertEquals(ProjectManager.getInstance().getLoadedModuleModels().length, init.getJSONArray("projects").length(), init.toString());
		assertTrue(init.optJSONArray("vss") != null, init.toString());
	}

	@Test
	void tooltipPreviewServesTheLastPreview() throws Exception
	{
		// The returned URL points at this server's port, and the GET below receives exactly the
		// stored HTML.
		String url = ExternalBrowserPagesImpl.setTooltipPreview("<b>preview</b>");
		assertEquals("http://localhost:" + port + "/$tooltip-preview$", url);
		assertEquals("<b>preview</b>", get("/$tooltip-preview$", 200));
	}

	/** iiziServer's pages are refused, unknown targets are not found. */
	@Test
	void otherTargetsAreNotFound() throws Exception
	{
		get("/iiziApp.html", 404);
		get("/no/such/file.html", 404);
	}

	/** A designer websocket is only taken with its request parameters; an unknown reconnection is refused. */
	@Test
	void designerWebsocketRefusesUnknownSessions()
	{
		HttpClient client = HttpClient.newHttpClient();
		for (String path : new String[] { "/iizi/zalteNex.ws", "/iizi/zalteNex.ws?reconnect=nobody&serial=1" }) {
			// Each handshake must fail: the future completes exceptionally, so get wraps the cause
			// in ExecutionException within the 20 second limit.
			ExecutionException e = assertThrows(ExecutionException.class, () -> client.newWebSocketBuilder()
					.buildAsync(URI.create("ws://localhost:" + port + path), new WebSocket.Listener() {
					}).get(20, TimeUnit.SECONDS));
			assertTrue(e.getCause() instanceof java.net.http.WebSocketHandshakeException, String.valueOf(e.getCause()));
		}
	}

	/**
	 * Asserts the status for the path, using the path as the failure message, and returns the body
	 * as UTF-8 text, or "" when there is no stream.
	 */
	private static String get(String path, int expectedStatus) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)URI.create("http://localhost:" + port + path).toURL().openConnection();
		try {
			assertEquals(expectedStatus, c.getResponseCode(), path);
			// From status 400 up, the body is only on the error stream; getInputStream throws
			// IOException for those statuses.
			try (InputStream in = expectedStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
				// getErrorStream can return null when no body was sent, hence the empty-string
				// fallback.
				return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
			}
		} finally {
			// Disconnects in finally, so a failed status assertion still releases the connection.
			c.disconnect();
		}
	}
}
