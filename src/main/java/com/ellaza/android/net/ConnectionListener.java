package com.ellaza.android.net;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the connectivity broadcasts that ConnectedReceiver hands on.
 */
public interface ConnectionListener {
	/**
	 * Called with the context and intent of each broadcast that is handed on.
	 */
	void onReceive(Context context, Intent intent);
}
