package com.ellaza.mapdal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ellaza.android.net.TestServer;
import com.ellaza.stubs.ShadowWGet;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Drives WGet by reflection, through its private constructor and methods, against a local
 * TestServer, while ShadowWGet records each answer the engine would receive. The tests cover map
 * requests with extra headers, the response cache, POST bodies, routing through the host that
 * SelectHost picks, and a one-thread downloader whose queued and running requests are cancelled.
 * setUp grants the phone-state permission before TestEnv.init and resets the answer count.
 * tearDown closes the server and shuts the library down.
 */
@RunWith(RobolectricTestRunner.class)
public class WGetTest {

	/**
	 * MAP is the downloader type whose answers get cached; RESPONSE_RECEIVED and CANCELED are the
	 * result codes that ShadowWGet records.
	 */
	private static final int MAP = 1;
	private static final int RESPONSE_RECEIVED = 0;
	private static final int CANCELED = 2;

	/**
	 * Counts the requests the server is handling at once; mostInFlight keeps the peak, so the
	 * thread limit can be checked.
	 */
	private final AtomicInteger inFlight = new AtomicInteger();
	private volatile int mostInFlight;
	private TestServer server;

	@Before
	public void setUp() throws IOException {
		shadowOf(TestEnv.app()).grantPermissions("android.permission.READ_PHONE_STATE");
		TestEnv.init();
		server = new TestServer() {
			@Override
			protected void answer(Request r, HttpExchange exchange) throws IOException, InterruptedException {
				// Requests to /slow paths block on the server's gate for up to 5 s, which keeps a
				// download thread busy.
				mostInFlight = Math.max(mostInFlight, inFlight.incrementAndGet());
				if (r.path.startsWith("/slow")) {
					gate.await(5, TimeUnit.SECONDS);
				}
				inFlight.decrementAndGet();
				send(exchange, 200, ("body of " + r.path).getBytes());
			}
		};
		// The answer count is static in the shadow, so it is reset for each test.
		ShadowWGet.answers = 0;
	}

	@After
	public void tearDown() {
		server.close();
		TestEnv.cleanup();
	}

	/** The engine's downloader of a type, through its private constructor. */
	private static Object wget(String[] hosts, String host, int type, int threads) {
		// The two trailing longs are fixed at 11 and 12 for every downloader built here.
		return ReflectionHelpers.callConstructor(WGet.class, ClassParameter.from(String[].class, hosts),
				ClassParameter.from(String.class, host), ClassParameter.from(int.class, type),
				ClassParameter.from(int.class, threads), ClassParameter.from(long.class, 11L),
				ClassParameter.from(long.class, 12L));
	}

	private static void get(Object wget, String url, long userData, String tag, int cacheHours, String headers) {
		ReflectionHelpers.callInstanceMethod(wget, "get", ClassParameter.from(String.class, url),
				ClassParameter.from(long.class, userData), ClassParameter.from(String.class, tag),
				ClassParameter.from(int.class, cacheHours), ClassParameter.from(String.class, headers));
	}

	/**
	 * Waits up to about 5 s for the shadow to record the given number of answers, then requires
	 * exactly that many.
	 */
	private static void answers(int count) throws InterruptedException {
		for (int i = 0; i < 500 && ShadowWGet.answers < count; i++) {
			Thread.sleep(10);
		}
		assertEquals(count, ShadowWGet.answers);
	}

	@Test
	public void mapDownloadsAreAnsweredAndCached() throws Exception {
		Object map = wget(new String[0], "", MAP, 2);
		String url = server.url("/tile/1");
		get(map, url, 7, "map", 2, "X-A:1\r\nbad line\r\nX-B:b:c");
		// Of the CRLF-separated header lines, X-A and X-B reach the server, and a value is cut
		// only at its first colon, so X-B arrives as "b:c".
		answers(1);
		assertEquals(RESPONSE_RECEIVED, ShadowWGet.result);
		assertEquals(200, ShadowWGet.responseCode);
		assertEquals(7, ShadowWGet.userData);
		assertEquals(url, ShadowWGet.url);
		assertEquals("body of /tile/1", new String(ShadowWGet.body));
		assertEquals("1", server.requests.get(0).headers.getFirst("X-A"));
		assertEquals("b:c", server.requests.get(0).headers.getFirst("X-B"));
		// The cache is filled after the answer, so it is polled briefly.
		for (int i = 0; i < 100 && DataCache.get("map", url) == null; i++) {
			Thread.sleep(10);
		}
		assertArrayEquals(ShadowWGet.body, DataCache.get("map", url));

		// The cache answers at once, without the server.
		get(map, url, 8, "map", 2, null);
		// The count is checked without waiting, so a cached answer arrives within the get call
		// itself.
		assertEquals(2, ShadowWGet.answers);
		assertEquals(8, ShadowWGet.userData);
		assertEquals(1, server.requests.size());

		// post sends the bytes as the request body, and its answer is the third one recorded.
		ReflectionHelpers.callInstanceMethod(map, "post", ClassParameter.from(String.class, server.url("/post")),
				ClassParameter.from(byte[].class, "q=1".getBytes()), ClassParameter.from(long.class, 9L),
				ClassParameter.from(int.class, 0));
		answers(3);
		assertEquals("POST", server.requests.get(1).method);
		assertEquals("q=1", new String(server.requests.get(1).body));
	}

	@Test
	public void theFirstAnsweringHostIsUsed() throws Exception {
		// The server is the only candidate host, and the loop waits until SelectHost reports it as
		// selected before any request is made.
		Object navi = wget(new String[] { server.host() }, "default.invalid:80", 2, 1);
		Object select = ReflectionHelpers.getField(navi, "mSelectHost");
		for (int i = 0; i < 300 && !server.host().equals(((SelectHost) select).getSelectedHost()); i++) {
			Thread.sleep(10);
		}
		get(navi, "http://default.invalid:80/route", 1, null, 0, null);
		answers(1);
		// The request for default.invalid goes to the selected host, yet the recorded URL keeps
		// the name it was asked with.
		assertEquals("/route", server.requests.get(0).path);
		assertEquals("http://default.invalid:80/route", ShadowWGet.url);
	}

	@Test
	public void threadLimitAndCancellation() throws Exception {
		// With one thread, /slow/a occupies it and /slow/b waits in the queue.
		Object wget = wget(new String[0], "", 0, 1);
		get(wget, server.url("/slow/a"), 1, null, 0, null);
		get(wget, server.url("/slow/b"), 2, null, 0, null);
		// Waits until the first request reaches the server and blocks on the gate.
		for (int i = 0; i < 300 && server.requests.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// find matches a queued URL regardless of the case of its path.
		assertTrue(ReflectionHelpers.callInstanceMethod(wget, "find", ClassParameter.from(String.class, server.url("/SLOW/B"))));
		// clear cancels the queued request and answers it as CANCELED; stopService then cancels
		// the running one.
		ReflectionHelpers.callInstanceMethod(wget, "clear");
		assertEquals(CANCELED, ShadowWGet.result);
		assertEquals(server.url("/slow/b"), ShadowWGet.url);
		ReflectionHelpers.callInstanceMethod(wget, "stopService");
		assertEquals(CANCELED, ShadowWGet.result);
		assertEquals(server.url("/slow/a"), ShadowWGet.url);
		assertEquals(2, ShadowWGet.answers);
		// Releasing the gate afterwards produces no further answers, and the queued request never
		// reached the server.
		server.gate.countDown();
		Thread.sleep(200);
		assertEquals(2, ShadowWGet.answers);
		assertEquals(1, server.requests.size());
		// At most one request ran at a time, as the single thread allows.
		assertEquals(1, mostInFlight);
	}
}
