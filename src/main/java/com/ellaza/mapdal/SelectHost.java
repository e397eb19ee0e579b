package com.ellaza.mapdal;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Chooses, among a downloader's hosts, the first that accepts a connection. The hosts are probed on
 * a background thread from construction; until a host answers, and when none does, the default host
 * is given.
 */
@Internal
final class SelectHost {

	private static final int CONNECT_TIMEOUT = 3 * 1000;
	private static final int DEFAULT_PORT = 80;

	private final String mDefaultHost;
	/**
	 * Written at most once, by the probe thread, and read by callers. volatile makes that write
	 * visible to them without a lock.
	 */
	private volatile String mSelectedHost = null;

	/**
	 * @param context application context
	 * @param key names the downloader the hosts serve
	 * @param defaultHost host used until another is chosen
	 * @param hosts candidates, each "host" or "host:port"
	 */
	SelectHost(Context context, String key, String defaultHost, final String[] hosts) {
		mDefaultHost = defaultHost;
		Thread probe = new Thread("SelectHost-" + key) {
			@Override
			public void run() {
				// Hosts are tried in order and the first that connects wins; the ones after it are
				// not probed.
				for (String host : hosts) {
					if (accepts(host)) {
						mSelectedHost = host;
						return;
					}
				}
			}
		};
		// A daemon thread, so a probe still waiting on connects does not keep the process alive.
		probe.setDaemon(true);
		probe.start();
	}

	String getSelectedHost() {
		String host = mSelectedHost;
		return host != null ? host : mDefaultHost;
	}

	private static boolean accepts(String host) {
		// lastIndexOf splits "name:8080" into name and 8080. Without a colon the port is 80.
		int colon = host.lastIndexOf(':');
		String name = colon < 0 ? host : host.substring(0, colon);
		Socket socket = new Socket();
		try {
			int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(host.substring(colon + 1));
			socket.connect(new InetSocketAddress(name, port), CONNECT_TIMEOUT);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
