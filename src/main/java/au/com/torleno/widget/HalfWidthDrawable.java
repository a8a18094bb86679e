/*
 * Draws its bitmap clipped to the left or right half of its bounds, then covers that half with
 * black whose alpha is the drawable's level, so setLevel dims the shown half.
 */
package au.com.torleno.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class HalfWidthDrawable extends BitmapDrawable {
	private boolean right;

	public HalfWidthDrawable(Resources res, Bitmap bitmap, boolean right) {
		super(res, bitmap);
		this.right = right;
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Returning true reports that the level change alters drawing, after the redraw is
		// requested.
		invalidateSelf();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		Rect bounds = getBounds();
		if (right) {
			// The halves are split at bounds.right / 2 and measured from x = 0.
			canvas.clipRect(bounds.right / 2f, 0, bounds.right, bounds.bottom);
		} else {
			canvas.clipRect(0, 0, bounds.right / 2f, bounds.bottom);
		}
		super.draw(canvas);
		// The level is used directly as alpha; for example, a level of 128 gives half-strength
		// black.
		canvas.drawARGB(getLevel(), 0, 0, 0);
		canvas.restore();
	}
}
