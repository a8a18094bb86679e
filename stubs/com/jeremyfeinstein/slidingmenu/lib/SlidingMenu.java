/*
 * Stand-in for the SlidingMenu library, which no registry serves; written from MainActivity's calls,
 * with only the members it uses. The content lies above a left and a right menu in the activity's
 * window; showing a menu slides the content aside by the behind width and feeds the
 * CanvasTransformer the share open, from 0 to 1 and back. It draws nothing of its own, so the
 * transformer gets no canvas (null), and the setters for looks it does not draw keep their value.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_NONE = 2;

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private View menu, secondaryMenu, content, shown;
	private int mode, touchModeAbove, behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private float behindScrollScale, position;
	private boolean fadeEnabled, slidingEnabled = true;
	private CanvasTransformer transformer;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private ValueAnimator slide;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setBehindScrollScale(float behindScrollScale) {
		this.behindScrollScale = behindScrollScale;
	}

	public void setFadeEnabled(boolean fadeEnabled) {
		this.fadeEnabled = fadeEnabled;
	}

	public void setBehindWidthRes(int resId) {
		behindWidth = getResources().getDimensionPixelSize(resId);
		place(menu, Gravity.LEFT);
		place(secondaryMenu, Gravity.RIGHT);
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		this.transformer = transformer;
	}

	/** While sliding is disabled the menus stay shut. */
	public void setSlidingEnabled(boolean slidingEnabled) {
		this.slidingEnabled = slidingEnabled;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setMenu(View view) {
		removeView(menu);
		menu = view;
		addView(view, 0);
		place(view, Gravity.LEFT);
	}

	public void setSecondaryMenu(View view) {
		removeView(secondaryMenu);
		secondaryMenu = view;
		addView(view, 0);
		place(view, Gravity.RIGHT);
	}

	public void setContent(View view) {
		removeView(content);
		content = view;
		addView(view);
	}

	public View getMenu() {
		return menu;
	}

	public View getSecondaryMenu() {
		return secondaryMenu;
	}

	public View getContent() {
		return content;
	}

	public boolean isMenuShowing() {
		return shown != null && shown == menu;
	}

	public boolean isSecondaryMenuShowing() {
		return shown != null && shown == secondaryMenu;
	}

	public void showMenu(boolean animate) {
		slideTo(menu, 1, animate);
	}

	public void showSecondaryMenu(boolean animate) {
		slideTo(secondaryMenu, -1, animate);
	}

	public void showContent(boolean animate) {
		slideTo(null, 0, animate);
	}

	private void place(View view, int gravity) {
		if (view != null) {
			view.setLayoutParams(new LayoutParams(behindWidth, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
			lay();
		}
	}

	private void slideTo(final View target, float to, boolean animate) {
		if (target == shown || (target != null && !slidingEnabled)) {
			return;
		}
		shown = target;
		ValueAnimator running = slide;
		slide = null;
		if (running != null) {
			running.cancel();
		}
		if (!animate) {
			setPosition(to);
			slid(target);
			return;
		}
		slide = ValueAnimator.ofFloat(position, to);
		slide.setDuration(250);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				setPosition((Float) animation.getAnimatedValue());
			}
		});
		slide.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (animation == slide) {
					slide = null;
					slid(target);
				}
			}
		});
		slide.start();
	}

	private void slid(View target) {
		if (target != null && openListener != null) {
			openListener.onOpen();
		} else if (target == null && closeListener != null) {
			closeListener.onClose();
		}
	}

	/** -1 is the right menu open, 0 both shut, 1 the left menu open. */
	private void setPosition(float position) {
		this.position = position;
		lay();
		if (transformer != null) {
			transformer.transformCanvas(null, Math.abs(position));
		}
	}

	private void lay() {
		if (content != null) {
			content.setTranslationX(position * (behindWidth < 0 ? getWidth() : behindWidth));
		}
		if (menu != null) {
			menu.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
		}
		if (secondaryMenu != null) {
			secondaryMenu.setVisibility(position < 0 ? VISIBLE : INVISIBLE);
		}
	}
}
