package com.ellaza.android.net;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A task run once in the background, on the thread pool of its tag, so that tasks of one kind
 * share their threads.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

	/**
	 * One pool per tag, created on first use and kept for the life of the process. The map is only
	 * touched under its own lock in getPool.
	 */
	private static final HashMap<String, ExecutorService> mPools = new HashMap<String, ExecutorService>();

	private final String mTag;
	private boolean mExecuted = false;
	private volatile boolean mCancelled = false;
	private volatile Thread mWorker = null;

	public AsyncTaskEx(String tag) {
		mTag = tag;
	}

	protected abstract Result doInBackground(Params... params);

	/**
	 * Called by {@link #cancel(boolean)}.
	 */
	protected void onCancelled() {
	}

	/**
	 * Runs {@link #doInBackground(Object[])} on the pool of this task's tag.
	 * @throws IllegalStateException when the task was executed before
	 */
	public final void execute(final Params... params) {
		// The check and the set share one lock, so two threads calling execute at once cannot both
		// pass the check.
		synchronized (this) {
			if (mExecuted) {
				throw new IllegalStateException("Cannot execute task: a task can be executed only once");
			}
			mExecuted = true;
		}
		getPool(mTag).execute(new Runnable() {
			@Override
			public void run() {
				// Recorded so that cancel can interrupt this thread. It is cleared in finally so
				// that a later task on the same pooled thread is not interrupted.
				mWorker = Thread.currentThread();
				try {
					doInBackground(params);
				} finally {
					mWorker = null;
				}
			}
		});
	}

	/**
	 * Marks the task cancelled and calls {@link #onCancelled()}.
	 * @param mayInterruptIfRunning true interrupts the thread running the task
	 */
	public final void cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		// Read once into a local, because the worker may clear the field between the null check
		// and the interrupt.
		Thread worker = mWorker;
		if (mayInterruptIfRunning && worker != null) {
			worker.interrupt();
		}
		onCancelled();
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	private static ExecutorService getPool(final String tag) {
		synchronized (mPools) {
			ExecutorService pool = mPools.get(tag);
			if (pool == null) {
				pool = Executors.newCachedThreadPool(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "AsyncTaskEx-" + tag);
						// Daemon threads do not keep the JVM from exiting.
						thread.setDaemon(true);
						return thread;
					}
				});
				mPools.put(tag, pool);
			}
			return pool;
		}
	}
}
