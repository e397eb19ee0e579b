/*
 * Tests LoopRunnerManager's nested message loops on a real HandlerThread. runLoop and
 * runLoopTimeout process the calling thread's queue until quitLoop ends the innermost loop or the
 * time-out passes. runLoopTimeout returns true after a quit and false after a time-out. Each test
 * runs its body through onLooperThread.
 */
package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LoopRunnerManagerTest {

	private final HandlerThread thread = new HandlerThread("loops");

	/**
	 * A nested loop is left by an exception thrown out of Looper.loop(), which Robolectric would
	 * otherwise take for the looper thread's death.
	 */
	@Before
	public void setUp() {
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
	}

	@After
	public void tearDown() {
		thread.quit();
		ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
	}

	private <T> T onLooperThread(Callable<T> job) throws Exception {
		// A HandlerThread can be started only once, so each test may call this helper only once.
		thread.start();
		FutureTask<T> task = new FutureTask<T>(job);
		new Handler(thread.getLooper()).post(task);
		// Robolectric's clock stands still: time-outs need it moved on.
		for (int i = 0; i < 500 && !task.isDone(); i++) {
			Thread.sleep(10);
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
		// The loop above allows about 5 s of both real and shadowed time; get then waits at most 1
		// s more and rethrows any failure of the job.
		return task.get(1, TimeUnit.SECONDS);
	}

	@Test
	public void quitEndsTheInnermostLoopAndTimeOutGivesFalse() throws Exception {
		final LoopRunnerManager manager = LoopRunnerManager.getInstance();
		String order = onLooperThread(new Callable<String>() {
			@Override
			public String call() {
				final StringBuilder sb = new StringBuilder();
				final Handler handler = new Handler();
				// This runnable runs inside runLoopTimeout(5000). It posts a quit, enters a second
				// loop that the quit ends, then quits the outer loop, which makes that call return
				// true.
				handler.post(new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								manager.quitLoop();
							}
						});
						manager.runLoop();
						sb.append("inner ended;");
						manager.quitLoop();
					}
				});
				sb.append(manager.runLoopTimeout(5000)).append(';');
				// Nothing quits this loop, so it returns false once the helper has moved the clock
				// 50 ms on.
				sb.append(manager.runLoopTimeout(50));
				return sb.toString();
			}
		});
		assertEquals("inner ended;true;false", order);
	}

	@Test
	public void quitWithoutALoopDoesNothing() throws Exception {
		final LoopRunnerManager manager = LoopRunnerManager.getInstance();
		// A quit with no loop running is not kept, so the later loop still runs to its time-out.
		manager.quitLoop();
		assertFalse(onLooperThread(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return manager.runLoopTimeout(50);
			}
		}));
	}
}
