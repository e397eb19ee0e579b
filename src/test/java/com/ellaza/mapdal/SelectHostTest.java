package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Checks that SelectHost probes its candidate host:port strings in the background and reports the
 * one that accepts a connection, and that it keeps the default name while no candidate does.
 */
public class SelectHostTest {

	/**
	 * Binds an ephemeral local port and frees it again, giving a port that most likely refuses
	 * connections.
	 */
	private static int closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Polls every 50 ms, for up to 5 s, until the selection moves off the given value, then
	 * returns whatever is selected.
	 */
	private static String waitForSelection(SelectHost select, String unlessStill) throws Exception {
		for (int i = 0; i < 100 && select.getSelectedHost().equals(unlessStill); i++) {
			Thread.sleep(50);
		}
		return select.getSelectedHost();
	}

	@Test
	public void picksTheFirstAnsweringHostElseTheDefault() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		try {
			String closed = "127.0.0.1:" + closedPort();
			String open = "127.0.0.1:" + server.getLocalPort();
			SelectHost select = new SelectHost(null, "1", "default.host", new String[] { closed, open });
			assertEquals(open, waitForSelection(select, "default.host"));

			SelectHost none = new SelectHost(null, "2", "default.host", new String[] { closed });
			// The only candidate cannot answer, so after a fixed wait the default must still
			// stand.
			Thread.sleep(500);
			assertEquals("default.host", none.getSelectedHost());
		} finally {
			server.close();
		}
	}
}
