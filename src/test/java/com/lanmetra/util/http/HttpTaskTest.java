/*
 * Runs HttpTask against a JDK HttpServer bound to a free loopback port. The /feed handler records
 * the method, Content-Type and sap-session-id of each request and answers 201 with a fixed body
 * and an Etag header. Recorder stores whatever the callbacks receive, and waitFor keeps idling the
 * main looper until a final callback arrives or ten seconds pass. One test checks a POST with
 * options and a global header end to end; the other points at a port with no listener.
 */
package com.lanmetra.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanmetra.util.NetworkUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpTask against a server on 127.0.0.1: what the request carries (NetworkUtil's global headers,
 * the options) and what the callback gets, on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

	/**
	 * These fields are set on the server's thread and read by the test only after waitFor returns.
	 */
	private HttpServer server;
	private String requestMethod;
	private String requestContentType;
	private String requestSessionId;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", exchange -> {
			requestMethod = exchange.getRequestMethod();
			requestContentType = exchange.getRequestHeaders().getFirst("Content-Type");
			requestSessionId = exchange.getRequestHeaders().getFirst("sap-session-id");
			byte[] body = "hello feed".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Etag", "v1");
			// A status other than 200 shows that the callback gets the server's actual code.
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Only the byte-array callback and onFailure set done; onResponse(String) does not, so the
	 * body is read after the byte-array callback ends the wait.
	 */
	private static class Recorder extends HttpCallback {
		byte[] data;
		int status;
		Map<String, String> headers;
		String body;
		Exception failure;
		boolean done;

		@Override
		public void onResponse(byte[] data, int statusCode, Map<String, String> headers) {
			this.data = data;
			this.status = statusCode;
			this.headers = headers;
			done = true;
		}

		@Override
		public void onResponse(String body) {
			this.body = body;
		}

		@Override
		public void onFailure(Exception e) {
			failure = e;
			done = true;
		}
	}

	/**
	 * Callbacks reach the main looper, which must be idled here for them to run; on a timeout this
	 * returns quietly and the asserts fail.
	 */
	private static void waitFor(Recorder recorder) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!recorder.done && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void bodyStatusAndHeadersReachTheCallback() throws Exception {
		HttpOptions options = new HttpOptions();
		options.method = "POST";
		options.contentType = "application/json";
		options.body = "{}".getBytes("UTF-8");
		// A header set through NetworkUtil must appear on the request even though the options do
		// not name it.
		NetworkUtil.setHeader(new BasicHeader("sap-session-id", "s1"));
		Recorder recorder = new Recorder();

		new HttpTask(recorder).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/feed", null, options);
		waitFor(recorder);

		assertEquals(201, recorder.status);
		assertEquals("hello feed", new String(recorder.data, "UTF-8"));
		assertEquals("hello feed", recorder.body);
		assertEquals("v1", recorder.headers.get("Etag"));
		assertEquals("POST", requestMethod);
		assertEquals("application/json", requestContentType);
		assertEquals("s1", requestSessionId);
		assertNull(recorder.failure);
	}

	@Test
	public void refusedConnectionReachesTheFailureCallback() throws Exception {
		int port;
		// Binding to port 0 and then closing the socket leaves a port with no listener, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		Recorder recorder = new Recorder();

		new HttpTask(recorder).request("http://127.0.0.1:" + port + "/feed", null, null);
		waitFor(recorder);

		assertNotNull(recorder.failure);
		// On failure, no response data is delivered.
		assertNull(recorder.data);
	}
}
