/*
 * Records each request (method, URI, headers and body) and hands it to answer(), which each test
 * defines. Tests read the requests back in arrival order and open the gate to let waiting answers
 * go on. Binding port 0 lets the system pick a free port, which host() and url() read back.
 */
package com.ellaza.android.net;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 for the network tests: it answers each request with what answer() gives. */
public abstract class TestServer implements AutoCloseable {

	/** One request as it arrived. */
	public static final class Request {
		public String method;
		public String path;
		public Headers headers;
		public byte[] body;
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	/** Released by a test to let requests that wait for it go on. */
	public final CountDownLatch gate = new CountDownLatch(1);
	private final HttpServer server;

	public TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool runs each exchange on its own thread, so a request waiting on the gate
		// does not hold up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			Request r = new Request();
			r.method = exchange.getRequestMethod();
			r.path = exchange.getRequestURI().toString();
			r.headers = exchange.getRequestHeaders();
			try (InputStream in = exchange.getRequestBody()) {
				r.body = in.readAllBytes();
			}
			// Recorded before answering, so a test can see a request that is still waiting on the
			// gate.
			requests.add(r);
			try {
				answer(r, exchange);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		server.start();
	}

	/** Sends the answer to the request. */
	protected abstract void answer(Request request, HttpExchange exchange) throws IOException, InterruptedException;

	protected static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		// HttpServer takes -1 as no response body, while 0 would mean a chunked body of any
		// length.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public String url(String path) {
		return "http://" + host() + path;
	}

	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		// Opening the gate first lets waiting answers finish; stop(0) then stops the server
		// without a delay.
		gate.countDown();
		server.stop(0);
	}
}
