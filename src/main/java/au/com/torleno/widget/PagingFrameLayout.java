/*
 * Draws the child views as a page turning about the vertical center line, driven by a position set
 * through setPosition. At 0 or outside -1 to 1, children draw normally. For negative positions the
 * right half is squeezed toward the center and darkened while the left half is drawn unchanged;
 * positive positions mirror this. Past half way, the turning half is not drawn at all.
 */
package au.com.torleno.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PagingFrameLayout extends FrameLayout {
	private float position;
	private Paint darkenPaint = new Paint();

	public PagingFrameLayout(Context context) {
		super(context);
	}

	public PagingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean drawChild(Canvas canvas, View child, long drawTime) {
		if (position == 0 || position > 1 || position < -1) {
			return super.drawChild(canvas, child, drawTime);
		}
		float width = getWidth();
		float height = getHeight();
		boolean result = false;
		if (position < 0) {
			// draw right active
			if (position > -.5) {
				canvas.save();
				canvas.clipRect(width / 2, 0, width, height);
				canvas.translate(width / 2, 0);
				// The scale is applied about the center x. For example, -0.25 gives a scale of
				// 0.5, so the right half is squeezed into a quarter of the width, and at -0.5 it
				// collapses to zero.
				canvas.scale(1 + position * 2, 1);
				canvas.translate(-width / 2, 0);
				result = super.drawChild(canvas, child, drawTime);
				// The alpha is 64 at -0.5.
				darkenPaint.setAlpha((int) (-128 * position));
				canvas.drawRect(width / 2, 0, width, height, darkenPaint);
				canvas.restore();
			}

			canvas.save();
			canvas.clipRect(0, 0, width / 2, height);
			// The static half is drawn in every case, and its result is combined with that of the
			// turning half.
			result |= super.drawChild(canvas, child, drawTime);
			canvas.restore();
		} else {
			// draw left active
			if (position < .5) {
				canvas.save();
				canvas.clipRect(0, 0, width / 2, height);
				canvas.translate(width / 2, 0);
				canvas.scale(1 - position * 2, 1);
				canvas.translate(-width / 2, 0);
				result = super.drawChild(canvas, child, drawTime);
				// For example, 0.25 gives an alpha of 32, rising to 64 at 0.5.
				darkenPaint.setAlpha((int) (128 * position));
				canvas.drawRect(0, 0, width / 2, height, darkenPaint);
				canvas.restore();
			}

			canvas.save();
			canvas.clipRect(width / 2, 0, width, height);
			result |= super.drawChild(canvas, child, drawTime);
			canvas.restore();
		}
		return result;
	}

	public void setPosition(float position) {
		this.position = position;
		invalidate();
	}

}
