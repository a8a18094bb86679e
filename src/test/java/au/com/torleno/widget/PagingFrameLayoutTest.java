/*
 * Draws a fresh PagingFrameLayout with one white page for each position under Robolectric and
 * checks four pixels on its middle row, two on each side of the centre line at x = 50.
 */
package au.com.torleno.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric rasterise real pixels, so the bitmap shows what was
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagingFrameLayoutTest {
	/**
	 * NOTHING is the all-zero transparent pixel that a new ARGB_8888 bitmap holds, so it marks
	 * where nothing was drawn.
	 */
	private static final int WHITE = Color.WHITE, SHADED_WHITE = 0xFFDFDFDF, NOTHING = 0;

	/** Pixels at x = 10, 40, 60 and 90 of a 100 px wide page turned to the position. */
	private static int[] turned(float position) {
		PagingFrameLayout layout = new PagingFrameLayout(RuntimeEnvironment.getApplication());
		View page = new View(RuntimeEnvironment.getApplication());
		page.setBackgroundColor(WHITE);
		layout.addView(page);
		// Without measure and layout the page would have zero size and would draw nothing.
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 40);
		layout.setPosition(position);
		Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		return new int[] { bitmap.getPixel(10, 20), bitmap.getPixel(40, 20), bitmap.getPixel(60, 20), bitmap.getPixel(90, 20) };
	}

	@Test
	public void turnsTheActiveHalfAboutTheCentreLine() {
		assertArrayEquals(new int[] { WHITE, WHITE, WHITE, WHITE }, turned(0));
		assertArrayEquals(new int[] { WHITE, WHITE, WHITE, WHITE }, turned(1.5f));
		// A negative position moves the right half and a positive one moves the left half: the
		// inner point shades, and the outer point empties first.
		assertArrayEquals(new int[] { WHITE, WHITE, SHADED_WHITE, NOTHING }, turned(-0.25f));
		assertArrayEquals(new int[] { WHITE, WHITE, NOTHING, NOTHING }, turned(-0.75f));
		assertArrayEquals(new int[] { NOTHING, SHADED_WHITE, WHITE, WHITE }, turned(0.25f));
	}

	private static void assertArrayEquals(int[] expected, int[] actual) {
		assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
	}
}
