/*
 * A Scroller whose scrolls all run for one configured duration, whatever duration the caller asks
 * for.
 */
package app.scroll;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {
	/**
	 * Milliseconds used for every scroll, 1000 until changed.
	 */
	public int duration = 1000;
	public boolean durationSet = false;

	public DurationScroller(Context context) {
		super(context);
	}

	public DurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public DurationScroller(Context context, Interpolator interpolator,
			boolean flywheel) {
		super(context, interpolator, flywheel);
	}

	public void setDuration(int dur) {
		this.duration = dur;
	}
	
	/**
	 * Changes the scroll length just as setDuration does, and also marks durationSet.
	 */
	public void setFixedDuration(int fixedDuration) {
		this.durationSet=true;
		this.duration=fixedDuration;
	}

	// The passed duration is ignored; the configured one is used instead.
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// The four-argument form also uses the configured duration, 1000 ms by default, in place
		// of Scroller's own default.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
