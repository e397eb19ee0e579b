/*
 * Checks on one AsyncTaskEx subclass that a task runs only once, that a second execute is refused,
 * and that cancel(true) calls onCancelled and interrupts the worker thread that is still running
 * the task.
 */
package com.ellaza.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AsyncTaskExTest {

	private static class Task extends AsyncTaskEx<String, Integer, Object> {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		final AtomicInteger runs = new AtomicInteger();
		final AtomicInteger cancelled = new AtomicInteger();
		volatile String param;

		Task() {
			super("test");
		}

		@Override
		protected Object doInBackground(String... params) {
			param = params[0];
			runs.incrementAndGet();
			started.countDown();
			try {
				// The long sleep keeps the task running, so mWorker is still set when cancel(true)
				// reads it and the interrupt lands here.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			cancelled.incrementAndGet();
		}
	}

	@Test
	public void runsOnceAndCancelInterruptsTheWorker() throws Exception {
		Task task = new Task();
		task.execute("a");
		assertTrue(task.started.await(5, TimeUnit.SECONDS));
		assertEquals("a", task.param);
		try {
			task.execute("b");
			fail("a second execute must throw");
		} catch (IllegalStateException expected) {
		}
		// onCancelled runs on this thread inside cancel, so the count is already 1 on the next
		// lines; the interrupt reaches the worker thread, hence the wait on interrupted.
		task.cancel(true);
		assertTrue(task.isCancelled());
		assertEquals(1, task.cancelled.get());
		assertTrue(task.interrupted.await(5, TimeUnit.SECONDS));
		assertEquals(1, task.runs.get());
	}
}
