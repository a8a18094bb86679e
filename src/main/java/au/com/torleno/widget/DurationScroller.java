/*
 * Replaces the given ViewPager's private scroller with this instance through reflection, so that
 * page scrolls can use a fixed duration and interpolator while override is on, and the pager's
 * original interpolator and the requested duration while it is off. The constructor has to run
 * against the pager before any scroll. setOverride can switch modes between scrolls.
 */
package au.com.torleno.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class DurationScroller extends Scroller {
	private Scroller defaultScroller;
	private Field interpolatorField;
	private Interpolator defaultInterpolator, interpolator;
	private boolean override;
	private int duration;

	public DurationScroller(Context context, ViewPager viewPager, int duration) {
		super(context);
		this.duration = duration;
		this.interpolator = new AccelerateDecelerateInterpolator();
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			defaultScroller = (Scroller) scrollerField.get(viewPager);
			// The pager's original scroller is read before this instance is installed; reversing
			// the two steps would read back this scroller instead.
			scrollerField.set(viewPager, this);
			interpolatorField = Scroller.class.getDeclaredField("mInterpolator");
			interpolatorField.setAccessible(true);
			// The pager's original interpolator is kept so that scrolls without override behave as
			// before.
			defaultInterpolator = (Interpolator) interpolatorField.get(defaultScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		try {
			// The choice is written into Scroller's own private field on this instance for each
			// scroll. If the constructor's reflection failed, interpolatorField is null, the
			// exception is caught here, and the scroll goes on with this scroller's own
			// interpolator.
			interpolatorField.set(this, override ? interpolator : defaultInterpolator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.startScroll(startX, startY, dx, dy, override ? this.duration : duration);
	}

	public void setOverride(boolean override) {
		this.override = override;
	}
}
