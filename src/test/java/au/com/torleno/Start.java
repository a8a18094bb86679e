package au.com.torleno;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the site stand-in and the app in its host here, Robolectric, prints what the home screen
 * shows, then starts the push service that the app asked for and waits until the device is
 * registered with the site: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		HttpServer site = App.startSite();
		try {
			MainActivity app = App.home();
			System.out.println("Home screen of " + app.getString(R.string.app_name));
			for (int[] counter : new int[][] { { R.id.txt_offers, R.id.panel_offers_count },
					{ R.id.txt_directory, R.id.panel_directory_count },
					{ R.id.txt_inspiration, R.id.panel_inspiration_count } }) {
				System.out.println("  " + app.getResources().getResourceEntryName(counter[0]) + ": "
						+ ((TextView) app.findViewById(counter[0])).getText()
						+ (app.findViewById(counter[1]).getVisibility() == View.VISIBLE ? " (badge)" : ""));
			}
			ExpandableListView menu = (ExpandableListView) app.findViewById(R.id.list_nav_menu);
			System.out.print("  menu:");
			for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
				System.out.print(" [" + ((java.util.Map<?, ?>) menu.getExpandableListAdapter().getGroup(i)).get("title") + "]");
			}
			ViewGroup offers = (ViewGroup) app.findViewById(R.id.offer_pager);
			System.out.print("\n  offers:");
			for (int i = 0; i < offers.getChildCount(); i++) {
				System.out.print(" [" + ((TextView) offers.getChildAt(i).findViewById(R.id.txt_offer)).getText() + "]");
			}
			System.out.println("\n  splash: " + (app.findViewById(R.id.splash).getVisibility() == View.VISIBLE ? "shown" : "gone"));
			App.runStartedServices();
			App.idleUntil(() -> GCMRegistrar.isRegisteredOnServer(app));
			System.out.println("  push: registered with the site, token " + GCMRegistrar.getRegistrationId(app));
		} finally {
			site.stop(0);
		}
	}
}
