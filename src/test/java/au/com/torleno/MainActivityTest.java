package au.com.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ViewFlipper;

import au.com.torleno.widget.FoldingFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnTheHomePanelBehindTheSplash() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
		assertEquals(R.id.panel_home, ((android.view.ViewGroup) flipper.getCurrentView()).getChildAt(0).getId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
		assertTrue(activity.getSlidingMenu().getMenu().findViewById(R.id.folder) instanceof FoldingFrameLayout);
		assertTrue(activity.getSlidingMenu().getSecondaryMenu().findViewById(R.id.folder) instanceof FoldingFrameLayout);
	}
}
