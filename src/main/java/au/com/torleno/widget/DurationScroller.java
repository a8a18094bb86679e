package au.com.torleno.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Swaps itself into a ViewPager's private scroller field by reflection. While override is set,
 * page scrolls use a fixed duration and interpolator. If the lookup fails, the pager keeps its own
 * scroller.
 */
public class DurationScroller extends Scroller {
	private Scroller defaultScroller;
	private Field mInterpolator;
	private Interpolator defaultInterpolater, interpolator;
	private boolean override;
	private int duration;

	public DurationScroller(Context context, ViewPager viewPager, int duration) {
		super(context);
		this.duration = duration;
		this.interpolator = new AccelerateDecelerateInterpolator();
		try {
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			defaultScroller = (Scroller) mScroller.get(viewPager);
			mScroller.set(viewPager, this);
			mInterpolator = Scroller.class.getDeclaredField("mInterpolator");
			mInterpolator.setAccessible(true);
			defaultInterpolater = (Interpolator) mInterpolator.get(defaultScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		try {
			// The interpolator is set again on every scroll, so clearing override brings back the
			// pager's original curve.
			mInterpolator.set(this, override ? interpolator : defaultInterpolater);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.startScroll(startX, startY, dx, dy, override ? this.duration : duration);
	}

	public void setOverride(boolean override) {
		this.override = override;
	}
}
