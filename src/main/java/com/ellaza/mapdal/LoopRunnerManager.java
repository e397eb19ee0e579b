package com.ellaza.mapdal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs nested message loops on the calling looper thread for the engine. As in ModelState, a loop
 * is left by a message whose handler throws, which unwinds the nested Looper.loop().
 */
@Internal
final class LoopRunnerManager {

	private static final int QUIT = 1;
	private static final int TIMEOUT = 2;

	private static final LoopRunnerManager sInstance = new LoopRunnerManager();

	/** The running loops, the innermost first. */
	private final Deque<LoopRunner> mRunners = new ArrayDeque<LoopRunner>();

	private LoopRunnerManager() {
	}

	static LoopRunnerManager getInstance() {
		return sInstance;
	}

	/**
	 * Runs a nested message loop until {@link #quitLoop()}.
	 */
	void runLoop() {
		run(-1);
	}

	/**
	 * Runs a nested message loop until {@link #quitLoop()} or until timeoutInMs has passed.
	 * @return true when quitLoop() ended the loop, false on time-out
	 */
	boolean runLoopTimeout(int timeoutInMs) {
		// A negative time-out becomes 0, so the loop ends once the TIMEOUT message is handled. -1
		// is kept for runLoop and means no time-out.
		return run(Math.max(0, timeoutInMs));
	}

	/**
	 * Ends the innermost running loop; does nothing when none runs.
	 */
	void quitLoop() {
		synchronized (mRunners) {
			LoopRunner runner = mRunners.peek();
			if (runner != null) {
				// A Handler posts to the looper it was created on, so quitLoop may be called from
				// another thread.
				runner.sendEmptyMessage(QUIT);
			}
		}
	}

	private boolean run(long timeoutInMs) {
		LoopRunner runner = new LoopRunner();
		synchronized (mRunners) {
			mRunners.push(runner);
		}
		if (timeoutInMs >= 0) {
			runner.sendEmptyMessageDelayed(TIMEOUT, timeoutInMs);
		}
		try {
			Looper.loop();
		} catch (LoopEnded e) {
			// A LoopEnded thrown for an outer runner is passed on and unwinds this loop too, until
			// it reaches the run that owns it.
			if (e.runner != runner) {
				throw e;
			}
		} finally {
			synchronized (mRunners) {
				mRunners.remove(runner);
			}
			// Drops a pending TIMEOUT or QUIT, so it cannot end a later loop.
			runner.removeCallbacksAndMessages(null);
		}
		// True only when a QUIT, not a TIMEOUT, ended this loop.
		return runner.mQuitted;
	}

	private static final class LoopRunner extends Handler {
		private boolean mQuitted = false;

		@Override
		public void handleMessage(Message msg) {
			mQuitted = msg.what == QUIT;
			throw new LoopEnded(this);
		}
	}

	private static final class LoopEnded extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final transient LoopRunner runner;

		LoopEnded(LoopRunner runner) {
			this.runner = runner;
		}
	}
}
