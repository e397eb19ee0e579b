package com.ellaza.mapdal;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class ModelStateTest {

	@Test
	public void beginRunsANestedLoopUntilEnd() throws Exception {
		// end() leaves the nested loop by an exception out of Looper.loop(), which Robolectric
		// would otherwise take for the looper thread's death.
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		HandlerThread thread = new HandlerThread("dialog");
		thread.start();
		try {
			final Handler handler = new Handler(thread.getLooper());
			final StringBuilder order = new StringBuilder();
			final ModelState state = new ModelState();
			// The task runs on the handler thread, so begin() holds that thread's looper; the
			// posted event and the end must run inside its nested loop before begin returns.
			FutureTask<String> dialog = new FutureTask<String>(() -> {
				handler.post(() -> order.append("event;"));
				// A zero delay still queues behind the plain post made just before, so "event;"
				// comes ahead of "end;".
				handler.postDelayed(() -> {
					order.append("end;");
					state.end();
				}, 0);
				state.begin();
				order.append("begin returned;");
				return order.toString();
			});
			handler.post(dialog);
			assertEquals("event;end;begin returned;", dialog.get(10, TimeUnit.SECONDS));

			// A begin inside the loop of another waits for its own end; the next end ends the outer.
			FutureTask<String> nested = new FutureTask<String>(() -> {
				handler.post(() -> {
					// This first end is taken by the inner begin, which runs inside the outer's
					// loop.
					handler.post(state::end);
					state.begin();
					order.append("inner;");
					handler.post(state::end);
				});
				state.begin();
				order.append("outer;");
				return order.toString();
			});
			// The builder is shared with the first case; clearing it leaves only the nested order
			// to compare.
			order.setLength(0);
			handler.post(nested);
			assertEquals("inner;outer;", nested.get(5, TimeUnit.SECONDS));
		} finally {
			// Quitting in finally lets the handler thread stop even when an assertion fails.
			thread.quit();
			ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
		}
	}
}
