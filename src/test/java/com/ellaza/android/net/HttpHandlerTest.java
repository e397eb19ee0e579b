/*
 * Runs HttpHandler against a local TestServer under Robolectric. Each listener call is stored as
 * {code, status, data} in responses, and the server keeps every request in arrival order, so tests
 * assert on indexes into both lists. Requests run on background threads, so their answers are
 * awaited by polling.
 */
package com.ellaza.android.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.ellaza.android.net.cache.HttpDataCache;

@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Object[]> responses = new CopyOnWriteArrayList<Object[]>();
	private TestServer server;
	/**
	 * The number of /flaky requests still to answer with 500; every /flaky request decrements it,
	 * so it drops below zero once those requests succeed.
	 */
	private volatile int failures;

	@Before
	public void setUp() throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		// The singleton of an earlier test holds that test's application.
		ReflectionHelpers.setStaticField(ConnectedReceiver.class, "mConnectedReceiver", null);
		// Answers by path prefix: /gzip with a gzipped body and its header, /badgzip with that
		// header over plain bytes, /flaky with 500 while failures is positive, /slow only after
		// the gate opens, and anything else with 200 and "got " plus the method.
		server = new TestServer() {
			@Override
			protected void answer(Request r, HttpExchange exchange) throws IOException, InterruptedException {
				if (r.path.startsWith("/gzip")) {
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
						gz.write("unzipped".getBytes());
					}
					exchange.getResponseHeaders().add("Content-Encoding", "gzip");
					send(exchange, 200, zipped.toByteArray());
				} else if (r.path.startsWith("/badgzip")) {
					exchange.getResponseHeaders().add("Content-Encoding", "gzip");
					send(exchange, 200, "not gzip".getBytes());
				} else if (r.path.startsWith("/flaky") && failures-- > 0) {
					send(exchange, 500, "fail".getBytes());
				} else if (r.path.startsWith("/slow")) {
					gate.await(5, TimeUnit.SECONDS);
					send(exchange, 200, "late".getBytes());
				} else {
					send(exchange, 200, ("got " + r.method).getBytes());
				}
			}
		};
	}

	@After
	public void tearDown() {
		// Closing also opens the gate, so a /slow request that is still waiting gets its answer;
		// the data cache is dropped so that saved answers do not reach the next test.
		server.close();
		HttpDataCache.destory();
	}

	/**
	 * Builds a handler for a path on the test server, with NOCACHE and a listener that appends to
	 * responses; tests that want caching call setCache again.
	 */
	private HttpHandler request(String path, HttpHandler.HttpRequestType type) {
		HttpHandler handler = new HttpHandler("test", context) {
		};
		handler.setRequest(server.url(path) + "\r\n", type);
		handler.setCache(HttpHandler.CacheType.NOCACHE);
		handler.setHttpHandlerListener((code, status, data) -> responses.add(new Object[] { code, status, data }));
		return handler;
	}

	/**
	 * Polls every 10 ms for up to 500 rounds (about 5 s) until count answers have arrived, then
	 * requires exactly count and returns the last one, so response(3) also fails if a fourth
	 * answer came.
	 */
	private Object[] response(int count) throws InterruptedException {
		for (int i = 0; i < 500 && responses.size() < count; i++) {
			Thread.sleep(10);
		}
		assertEquals(count, responses.size());
		return responses.get(count - 1);
	}

	private String body(int request) {
		return new String(server.requests.get(request).body);
	}

	@Test
	public void getAndPostReachTheServer() throws Exception {
		HttpHandler get = request("/get", HttpHandler.HttpRequestType.GET);
		get.setHeader("X-Test", "yes");
		get.execute();
		Object[] answer = response(1);
		assertEquals(200, answer[0]);
		assertEquals("got GET", new String((byte[]) answer[2]));
		TestServer.Request sent = server.requests.get(0);
		assertEquals("yes", sent.headers.getFirst("X-Test"));
		assertEquals("mapbar", sent.headers.getFirst("maptag"));
		assertEquals("gzip, deflate", sent.headers.getFirst("Accept-Encoding"));
		assertEquals(server.host(), sent.headers.getFirst("Host"));

		HttpHandler post = request("/post", HttpHandler.HttpRequestType.POST);
		post.setPostData("raw=1".getBytes());
		post.execute();
		assertEquals("got POST", new String((byte[]) response(2)[2]));
		assertEquals("raw=1", body(1));

		HttpHandler form = request("/form", HttpHandler.HttpRequestType.POST);
		form.addPostParamete("name", "a b");
		form.execute();
		response(3);
		assertEquals("name=a+b", body(2));
		assertTrue(server.requests.get(2).headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));

		File upload = File.createTempFile("upload", ".txt");
		Files.write(upload.toPath(), "file body".getBytes());
		HttpHandler multipart = request("/multipart", HttpHandler.HttpRequestType.POST);
		multipart.addPostParamete("name", "value");
		// Adding a File parameter turns the POST into multipart/form-data, which holds both the
		// field and the file's bytes.
		multipart.addPostParamete("file", upload, "text/plain");
		multipart.execute();
		response(4);
		assertTrue(server.requests.get(3).headers.getFirst("Content-Type").startsWith("multipart/form-data"));
		assertTrue(body(3).contains("file body"));
		assertTrue(body(3).contains("name=\"name\""));

		HttpHandler gzip = request("/gzip", HttpHandler.HttpRequestType.GET);
		gzip.execute();
		assertEquals("unzipped", new String((byte[]) response(5)[2]));

		// A URL with no path after the host still names the host.
		request("", HttpHandler.HttpRequestType.GET).execute();
		response(6);
		assertEquals(server.host(), server.requests.get(5).headers.getFirst("Host"));
	}

	@Test
	public void retriesAndNoNetwork() throws Exception {
		failures = 2;
		// Three server hits give one answer of 200: the two 500s are retried before the third
		// request succeeds.
		request("/flaky", HttpHandler.HttpRequestType.GET).execute();
		assertEquals(200, response(1)[0]);
		assertEquals(3, server.requests.size());
		// An error answer is not cached: the next request goes to the server again.
		failures = 5;
		// With failures at 5, all three attempts fail (requests 4 to 6) and 500 is handed on. That
		// leaves failures at 2, so the next handler fails twice more and succeeds on request 9
		// instead of being answered from the cache.
		HttpHandler failing = request("/flaky", HttpHandler.HttpRequestType.GET);
		failing.setCache(HttpHandler.CacheType.TODAY);
		failing.execute();
		assertEquals(500, response(2)[0]);
		assertEquals(6, server.requests.size());
		HttpHandler again = request("/flaky", HttpHandler.HttpRequestType.GET);
		again.setCache(HttpHandler.CacheType.TODAY);
		again.execute();
		assertEquals(200, response(3)[0]);
		assertEquals(9, server.requests.size());

		// A body that cannot be read is a failed request, retried, not a 200 without data.
		request("/badgzip", HttpHandler.HttpRequestType.GET).execute();
		// The listener is expected to get 202, after three attempts (requests 10 to 12).
		assertEquals(202, response(4)[0]);
		assertEquals(12, server.requests.size());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the handler answers 503, "Network Close" and no data.
		shadowOf(cm).setActiveNetworkInfo(null);
		request("/get", HttpHandler.HttpRequestType.GET).execute();
		Object[] closed = response(5);
		assertEquals(503, closed[0]);
		assertEquals("Network Close", closed[1]);
		assertNull(closed[2]);
	}

	@Test
	public void cachedAnswersAreServedWithoutTheServer() throws Exception {
		for (HttpHandler.CacheType type : new HttpHandler.CacheType[] { HttpHandler.CacheType.TODAY,
				HttpHandler.CacheType.ONE_HOUR, HttpHandler.CacheType.ONE_MONTH }) {
			String path = "/cached-" + type;
			int before = server.requests.size();
			// The first pass goes to the server and stores the answer; the second must be served
			// from the cache, so the server count grows by one per type.
			for (int i = 0; i < 2; i++) {
				HttpHandler handler = request(path, HttpHandler.HttpRequestType.GET);
				handler.setCache(type);
				int answered = responses.size();
				handler.execute();
				response(answered + 1);
			}
			assertEquals(before + 1, server.requests.size());
			assertEquals("Http catch 200 OK.", responses.get(responses.size() - 1)[1]);
			assertArrayEquals("got GET".getBytes(), (byte[]) responses.get(responses.size() - 1)[2]);
		}
		HttpHandler uncached = request("/cached-TODAY", HttpHandler.HttpRequestType.GET);
		uncached.setCache(HttpHandler.CacheType.NOCACHE);
		uncached.execute();
		response(7);
		// The loop gave six answers; NOCACHE goes to the server again (4 requests), and
		// setCache(false, TODAY) does too (5).
		assertEquals(4, server.requests.size());
		HttpHandler disabled = request("/cached-TODAY", HttpHandler.HttpRequestType.GET);
		disabled.setCache(false, HttpHandler.CacheType.TODAY);
		disabled.execute();
		response(8);
		assertEquals(5, server.requests.size());
	}

	@Test
	public void aCancelledRequestAnswersNothing() throws Exception {
		HttpHandler slow = request("/slow", HttpHandler.HttpRequestType.GET);
		slow.execute();
		// Waits up to 5 s for the server to receive the request, so that cancel reaches a handler
		// in the middle of its request.
		for (int i = 0; i < 500 && server.requests.isEmpty(); i++) {
			Thread.sleep(10);
		}
		slow.cancel(true);
		assertTrue(slow.isCancelled());
		server.gate.countDown();
		// The gate opens only after cancelling; 300 ms later, the late answer must still not have
		// reached the listener.
		Thread.sleep(300);
		assertTrue(responses.isEmpty());
	}
}
