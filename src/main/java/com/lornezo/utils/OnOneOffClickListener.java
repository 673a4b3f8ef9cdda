package com.lornezo.utils;

import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Wrapper for {@link android.view.View.OnClickListener} that only calls
 * the delegate if the delegate is called again after a certain period
 * of time.
 *
 */
public class OnOneOffClickListener implements View.OnClickListener
{
	/** The default time period in which the delegate is only called 1 time (ms). */
	private static final long DEFAULT_MIN_INTERVAL = 1000;

	private final View.OnClickListener next;
	private long lastClickTime = 0;

	public OnOneOffClickListener(View.OnClickListener next)
	{
		this.next = next;
	}

	@Override
	public final void onClick(View v)
	{
		// Uses animation time, which is monotonic, so wall-clock changes cannot block or allow
		// clicks.
		long clickTime = AnimationUtils.currentAnimationTimeMillis();
		long timeSinceLastClick = clickTime - lastClickTime;
		// Clicks within 1000 ms of the last accepted click are dropped; the first click always
		// passes since lastClickTime starts at 0.
		if (timeSinceLastClick > DEFAULT_MIN_INTERVAL)
		{
			lastClickTime = clickTime;
			next.onClick(v);
		}
	}
}
