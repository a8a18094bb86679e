/*
 * Draws a FoldingFrameLayout 48% open into a bitmap under native graphics and checks where pixels
 * land. The canvas is shifted 100 px right before drawing, so layout x maps to bitmap x plus 100,
 * and draw must leave the canvas matrix as it found it.
 */
package au.com.torleno.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoldingFrameLayoutTest {

	@Test
	public void aHalfOpenFoldDrawsAtItsOffsetAndLeavesTheCanvasAsItFoundIt() {
		FoldingFrameLayout fold = new FoldingFrameLayout(RuntimeEnvironment.getApplication());
		fold.addView(new View(RuntimeEnvironment.getApplication()));
		fold.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		fold.layout(0, 0, 100, 40);
		fold.setPercentOpen(0.48f);
		Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifts drawing so the 100 px wide layout lands on the bitmap's right half.
		canvas.translate(100, 0);
		fold.draw(canvas);

		Matrix offset = new Matrix();
		offset.setTranslate(100, 0);
		// draw must restore any save and transform it makes, leaving only the caller's
		// translation.
		assertEquals(offset, canvas.getMatrix());
		// Half open, the fold spans x = 25 to 75 of the layout.
		assertEquals(0, bitmap.getPixel(40, 20));
		// Bitmap x 140 is layout x 40, inside the fold, so it is drawn; bitmap x 40 lies outside
		// the layout and stays transparent.
		assertNotEquals(0, bitmap.getPixel(140, 20));
	}
}
