package com.cynelin.pebblecanvas.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that clicks the touched view at once, again after initialDelay and then every
 * interval while it is held. One instance may serve several views. Repeating stops on release and
 * when the view becomes disabled (a disabled view gets no more touch events).
 */
public class RepeatListener implements View.OnTouchListener {

	private final Handler handler = new Handler();
	private final int initialDelay;
	private final int interval;
	private final View.OnClickListener clickListener;
	private View downView;

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			if (downView == null)
				return;
			if (!downView.isEnabled()) {
				stop();
				return;
			}
			handler.postDelayed(this, interval);
			clickListener.onClick(downView);
		}
	};

	public RepeatListener(int initialDelay, int interval, View.OnClickListener clickListener) {
		this.initialDelay = initialDelay;
		this.interval = interval;
		this.clickListener = clickListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stop();
			downView = view;
			downView.setPressed(true);
			handler.postDelayed(repeat, initialDelay);
			clickListener.onClick(view);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stop();
			return true;
		}
		return false;
	}

	private void stop() {
		handler.removeCallbacks(repeat);
		if (downView != null) {
			downView.setPressed(false);
			downView = null;
		}
	}
}
