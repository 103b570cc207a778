/*
 * Runs the editor's translation engine inside the started plug-in against a fake Google Translate
 * HTTP server on this machine, then checks what the engine sends and what it returns. Before each
 * test, a new loopback server on a free port is started and the service address preference is
 * pointed at it. A virtual thread serves one connection at a time and records each request line
 * with its body. Each test sets the API key, or leaves it out, before calling
 * EditorTranslationEngine.initialize(), so the store has to be filled before that call.
 */
package com.zaltenex.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.galvedor.text.KString;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationEngine;
import com.zaltenex.Activator;
import com.zaltenex.translate.google.GoogleTranslate;

/**
 * The editor's translation engine, with Google Translate pointed (by its address setting) at
 * a small HTTP server on this machine that knows English and Swedish.
 */
class EditorTranslationEngineInEclipse
{
	private static final String PREFIX = "com.zaltenex.translate.google.";

	private ServerSocket server;
	/**
	 * Written by the server thread and read by the test thread, hence a concurrent list; each
	 * entry is the request line, a space, and the body.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private IPreferenceStore store;

	@BeforeEach
	void start() throws Exception
	{
		assertNotNull(Activator.waitForStart());
		store = Activator.getInstance().getPreferenceStore();
		// Port 0 lets the system choose a free port. Binding to loopback keeps the server
		// reachable only from this machine.
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// Loops until stop() closes the socket; accept then throws, the catch swallows it, and the
		// loop condition ends the thread.
		Thread.ofVirtual().start(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					answer(s);
				} catch (Exception e) {
					// closed
				}
			}
		});
		store.setValue("com.zaltenex.translators.translationStart", true);
		store.setValue(EditorTranslationEngine.TRANSLATORS_KEY, GoogleTranslate.class.getName());
		// The address includes /v2, so requests arrive as /v2/languages and /v2?key=..., the paths
		// the tests assert.
		store.setValue(PREFIX + "address", "http://127.0.0.1:" + server.getLocalPort() + "/v2");
	}

	@AfterEach
	void stop() throws Exception
	{
		server.close();
		// Clears the key so the next test, which expects none, starts without one.
		store.setValue(PREFIX + "apiKey", "");
		store.setValue(PREFIX + "address", "");
	}

	private void answer(Socket s) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		String request = in.readLine();
		int length = 0;
		// Reads header lines up to the blank line; a request without Content-Length is treated as
		// having an empty body.
		for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
			if (line.toLowerCase().startsWith("content-length:")) {
				// 15 is the length of "content-length:".
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		char[] body = new char[length];
		// read may return fewer chars than asked, so this loops until length chars have arrived.
		for (int n = 0; n < length;) {
			n += in.read(body, n, length - n);
		}
		requests.add(request + " " + new String(body));
		String json = request.contains("/languages")
				? "{\"data\":{\"languages\":[{\"language\":\"en\"},{\"language\":\"sv\"}]}}"
				: "{\"data\":{\"translations\":[{\"translatedText\":\"Hej v\\u00e4rlden\"}]}}";
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		OutputStream out = s.getOutputStream();
		// Connection: close with an exact Content-Length tells the client where the body ends; the
		// socket closes when the try-with-resources in start() exits.
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	@Test
	void translatesThroughTheConfiguredService() throws Exception
	{
		store.setValue(PREFIX + "apiKey", "test-key");
		EditorTranslationEngine.initialize();
		TranslationEngine engine = TranslationEngine.getInstance();
		// Null means ready; the test without a key expects a non-null state.
		assertNull(engine.getReadyState());
		// initialize() queries the languages first, passing the key in the query string.
		assertTrue(requests.get(0).startsWith("GET /v2/languages?key=test-key "), requests.toString());
		assertTrue(engine.canTranslate("en", "sv"));
		assertTrue(engine.canTranslate("en", "sv-FI"), "a regional code falls back to its language");
		assertFalse(engine.canTranslate("en", "de"), "the service does not list German");

		CompletableFuture<Translation> reply = new CompletableFuture<>();
		// True means the request was accepted; the result arrives later through the callback, so
		// the test waits up to 30 seconds.
		assertTrue(engine.translate(KString.newPlainKString("Hello world"), "en", "sv", reply::complete));
		Translation translation = reply.get(30, TimeUnit.SECONDS);
		assertTrue(translation.success, String.valueOf(translation.error));
		assertEquals("Hej v\u00e4rlden", translation.translatedText);
		String post = requests.get(requests.size() - 1);
		assertTrue(post.startsWith("POST /v2?key=test-key ") && post.contains("\"target\":\"sv\"") && post.contains("Hello world"), post);
	}

	@Test
	void withoutAKeyTheEngineIsNotReadyAndCallsNothing() throws Exception
	{
		EditorTranslationEngine.initialize();
		TranslationEngine engine = TranslationEngine.getInstance();
		assertNotNull(engine.getReadyState());
		assertFalse(engine.canTranslate("en", "sv"));
		assertFalse(engine.translate(KString.newPlainKString("Hello"), "en", "sv", t -> {}));
		// Without a key, not even the language query is sent.
		assertTrue(requests.isEmpty(), requests.toString());
	}
}
