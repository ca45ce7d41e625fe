/*
 * Checks CountDownTimerX on the Robolectric main looper with a 1000 ms interval, recording each
 * onTick value and onFinish in calls in order. The tests cover a full 3000 ms run, a cancel from
 * inside onTick, and a zero duration.
 */
package com.obvorio.cocock.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimerXTest {
	private final List<String> calls = new ArrayList<>();

	private CountDownTimerX timer(long millisInFuture, boolean cancelOnTick) {
		return new CountDownTimerX(millisInFuture, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				calls.add("tick " + millisUntilFinished);
				if (cancelOnTick)
					cancel();
			}

			@Override
			public void onFinish() {
				calls.add("finish");
			}
		};
	}

	@Test
	public void ticksEachIntervalThenFinishes() {
		timer(3000, false).start();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Advancing 5 s covers the 3000 ms run: ticks at 3000, 2000 and 1000 remaining, then the
		// finish.
		assertEquals(Arrays.asList("tick 3000", "tick 2000", "tick 1000", "finish"), calls);
	}

	@Test
	public void cancelInsideOnTickStopsTheTicks() {
		timer(3000, true).start();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("tick 3000"), calls);
	}

	@Test
	public void zeroDurationFinishesAtOnce() {
		timer(0, false).start();
		// No looper idling happens here, so a zero duration must finish inside start() itself.
		assertEquals(Arrays.asList("finish"), calls);
	}
}
