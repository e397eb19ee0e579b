/*
 * Carries one blocking call to the main thread: a Message holding the arguments and this object
 * goes to NativeEnv, then the caller waits on this object's monitor until mNotified is true and
 * returns mReturnValue. Other code must set the value, set mNotified and call notify, or the
 * caller blocks. mNotified is never reset here, so a second call on the same instance does not
 * wait.
 */
package com.ellaza.mapdal;

import android.os.Message;

final class RunFunctionInMainThread {
	private static final String TAG = "[RunFunctionInMainThread]";

	protected boolean mNotified = false;
	private int mReturnValue = 0;
	private boolean mInJava = false;

	RunFunctionInMainThread() {
		mNotified = false;
		mReturnValue = 0;
		mInJava = false;
	}

	RunFunctionInMainThread(boolean inJava) {
		mNotified = false;
		mReturnValue = 0;
		mInJava = inJava;
	}

	/**
	 * In non-Java mode, rimt must be a long[]. Otherwise the cast throws ClassCastException.
	 */
	protected int sendToMainThread(Object rimt, Object obj) {
		if (mInJava) {
			Message msg = new Message();
			msg.obj = new Object[] { rimt, obj, this };
			NativeEnv.sendRunInMainThreadMessageInJava(msg);

			synchronized (this) {
				try {
					// An interrupt returns early, possibly with mReturnValue still 0, and keeps the
					// thread's interrupt flag set.
					while (!mNotified)
						wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		} else {
			sendToMainThread((long[]) rimt);
		}
		return mReturnValue;
	}

	/**
	 * In native mode the message carries only the long[] and this object, instead of the
	 * three-element array used in Java mode.
	 */
	protected int sendToMainThread(long[] param) {
		Message msg = new Message();
		msg.obj = new Object[] { param, this };
		NativeEnv.sendRunInMainThreadMessage(msg);

		synchronized (this) {
			try {
				while (!mNotified)
					wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return mReturnValue;
	}

	protected int getReturnValue() {
		return mReturnValue;
	}

	protected void setReturnValue(int value) {
		mReturnValue = value;
	}
}
