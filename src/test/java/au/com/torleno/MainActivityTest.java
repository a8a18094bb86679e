/*
 * Drives MainActivity end to end under Robolectric against one site server shared by the whole
 * class, covering the splash, the home feeds, both menus, the two WebViews, dialogs, the pagers
 * and fonts. Each test builds a fresh activity through App.start, or through App.home when it
 * needs the home screen filled. Time moves only when a test runs the paused main looper, through
 * idle or App.idleUntil, so animations and timers advance by exactly the milliseconds asked for.
 * The helpers at the end read the main WebView's last loaded URL, a TextView's text and a dialog's
 * message.
 */
package au.com.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import au.com.torleno.widget.FoldingFrameLayout;
import au.com.torleno.widget.HalfWidthDrawable;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Base that every expected page URL is built on, as the site base plus a path.
	 */
	private static final String SITE = "http://example.com";
	/**
	 * Not final because noConnectionBeforeTheFeedsLeavesTheApp stops this server and puts a new
	 * one in its place.
	 */
	private static HttpServer site;

	/**
	 * Started once for the class, so every test reads the same stub content under stubs/site.
	 */
	@BeforeClass
	public static void startSite() throws Exception {
		site = App.startSite();
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	@Test
	public void startsOnTheHomePanelBehindTheSplash() {
		// App.start only sets the activity up and never reports the side panel finished, so the
		// splash must still be showing here.
		MainActivity app = App.start();
		ViewFlipper flipper = (ViewFlipper) app.findViewById(R.id.flipper);
		assertNotNull(flipper.getCurrentView().findViewById(R.id.panel_home));
		assertEquals(View.VISIBLE, app.findViewById(R.id.splash).getVisibility());
		// Both sliding menus, left and right, wrap their content in a FoldingFrameLayout.
		assertTrue(app.getSlidingMenu().getMenu().findViewById(R.id.folder) instanceof FoldingFrameLayout);
		assertTrue(app.getSlidingMenu().getSecondaryMenu().findViewById(R.id.folder) instanceof FoldingFrameLayout);
	}

	@Test
	public void homeScreenIsFilledFromTheFeeds() {
		// App.home returns only once the splash has left VISIBLE, by which time the feeds have
		// filled the home screen.
		MainActivity app = App.home();
		assertEquals("2", text(app, R.id.txt_offers));
		assertEquals(View.VISIBLE, app.findViewById(R.id.panel_offers_count).getVisibility());
		// A zero count hides its badge as INVISIBLE, which keeps its space in the layout, while
		// two offers leave the offers badge shown.
		assertEquals("0", text(app, R.id.txt_inspiration));
		assertEquals(View.INVISIBLE, app.findViewById(R.id.panel_inspiration_count).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.parking_home).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.contact_home).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.btn_follow_facebook).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.btn_follow_instagram).getVisibility());
		// The offer pager holds one page per offer, two here, matching the count of two shown
		// above.
		assertEquals(2, ((ViewPager) app.findViewById(R.id.offer_pager)).getAdapter().getCount());
		ViewPager features = (ViewPager) app.findViewById(R.id.feature_pager);
		ImageView half = (ImageView) features.getChildAt(0).findViewById(R.id.img_page_left);
		// The first feature page's left half is a HalfWidthDrawable whose bitmap must already be
		// loaded by the time the splash is gone.
		assertNotNull(((HalfWidthDrawable) half.getDrawable()).getBitmap());

		View brand = app.findViewById(R.id.img_brandiq);
		// The brand image shows either of two stub brands, so the test accepts both and reads the
		// one chosen from the view's tag.
		assertTrue(Arrays.asList("/brands/shoe-gallery.aspx", "/brands/bean-there.aspx").contains(brand.getTag()));
		brand.performClick();
		assertEquals(SITE + brand.getTag(), loaded(app));
	}

	@Test
	public void seenBadgesStayHiddenUntilTheirTicksChange() {
		MainActivity app = App.home();
		((View) app.findViewById(R.id.img_offers).getParent()).performClick();
		assertEquals(SITE + "/offers.aspx", loaded(app));
		// Opening a section hides its badge at once.
		assertEquals(View.INVISIBLE, app.findViewById(R.id.panel_offers_count).getVisibility());

		// A second activity reads the same feed, so the offers badge stays hidden while the
		// directory badge, never opened, is still shown.
		MainActivity again = App.home();
		assertEquals(View.INVISIBLE, again.findViewById(R.id.panel_offers_count).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.panel_directory_count).getVisibility());
	}

	@Test
	public void leftMenuListsTheNavigationAndOpensItsPages() {
		MainActivity app = App.home();
		ExpandableListView list = (ExpandableListView) app.findViewById(R.id.list_nav_menu);
		// Four top level groups come from the stub navigation.
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		View stores = list.getExpandableListAdapter().getGroupView(1, false, null, list);
		stores.findViewById(R.id.btn_expand_collapse).performClick();
		assertTrue(list.isGroupExpanded(1));
		View home = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		// The first group's expand button is hidden, so only the other groups expand.
		assertEquals(View.GONE, home.findViewById(R.id.btn_expand_collapse).getVisibility());

		// performItemClick takes a flat position that counts group rows and the rows of expanded
		// groups; with group 1 open, position 2 is its first child and position 4 lands on the
		// offers entry.
		list.performItemClick(null, 2 + 2, 0);
		assertEquals(SITE + "/offers.aspx", loaded(app));
		list.performItemClick(null, 2, 0);
		assertEquals(SITE + "/directory/fashion.aspx", loaded(app));
	}

	@Test
	public void sidePanelCommands() {
		MainActivity app = App.home();
		WebView panel = (WebView) app.findViewById(R.id.web_login);
		WebViewClient client = shadowOf(panel).getWebViewClient();
		// The side panel speaks to the app through native: URLs, which shouldOverrideUrlLoading
		// consumes; the query is decoded, so %20 becomes a space before the name is passed back.
		assertTrue(client.shouldOverrideUrlLoading(panel, "native:signedin?customerid=1001&name=Jo%20Citizen&points=120"));
		// The app answers by calling the page's loadContent with the customer id and name.
		assertEquals("javascript:loadContent('1001', 'Jo Citizen')", shadowOf(panel).getLastLoadedUrl());
		assertEquals("120", text(app, R.id.btn_points));
		// Signing in flips the points area to child 1, where the points are shown.
		assertEquals(1, ((ViewFlipper) app.findViewById(R.id.flipper_points)).getDisplayedChild());

		client.shouldOverrideUrlLoading(panel, "native:points?value=150");
		assertEquals("150", text(app, R.id.btn_points));
		client.shouldOverrideUrlLoading(panel, "native:signout");
		assertEquals(0, ((ViewFlipper) app.findViewById(R.id.flipper_points)).getDisplayedChild());
		// Signing out flips back to child 0 and calls loadContent with no arguments.
		assertEquals("javascript:loadContent()", shadowOf(panel).getLastLoadedUrl());

		client.shouldOverrideUrlLoading(panel, "native:register");
		assertEquals(SITE + "/sign-up.aspx", loaded(app));
		// A favourite command carries a site path after its second colon, which the main WebView
		// loads under the site base.
		client.shouldOverrideUrlLoading(panel, "native:favourite:/stores/shoe-gallery.aspx");
		assertEquals(SITE + "/stores/shoe-gallery.aspx", loaded(app));
		client.shouldOverrideUrlLoading(panel, "native:openRightSideMenu");
		assertTrue(app.getSlidingMenu().isSecondaryMenuShowing());

		client.shouldOverrideUrlLoading(panel, "native:selfDestruct");
		// An unknown command is answered with an alert that names it.
		assertEquals("Unrecognised native command: selfDestruct", message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void sidePanelReloadsWhenOpenedAfterAConnectionError() {
		MainActivity app = App.home();
		WebView panel = (WebView) app.findViewById(R.id.web_login);
		// A connection error in the side panel raises the internet alert.
		shadowOf(panel).getWebViewClient().onReceivedError(panel, WebViewClient.ERROR_CONNECT, "refused", "x");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(error).contains("requires an internet connection"));
		error.dismiss();
		// Once the home screen is up, dismissing that alert leaves the activity running, unlike
		// the same alert before the feeds load.
		assertFalse(app.isFinishing());

		app.toggleMenuRight(null);
		// Opening the right menu after the error reloads the side panel page first.
		assertEquals(SITE + "/app/side-panel.aspx", shadowOf(panel).getLastLoadedUrl());
		// 300 ms lets the menu's slide animation finish.
		idle(300);
		assertTrue(app.getSlidingMenu().isSecondaryMenuShowing());
	}

	@Test
	public void searchOpensTheSearchPage() {
		MainActivity app = App.home();
		EditText search = (EditText) app.findViewById(R.id.edit_search_nav);
		search.setText("red shoes & bags");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The query is form encoded: spaces become + and the ampersand becomes %26.
		assertEquals(SITE + "/search.aspx?q=red+shoes+%26+bags", loaded(app));
	}

	@Test
	public void mainWebViewKeepsSitePagesAndHandsOthersOn() {
		MainActivity app = App.home();
		WebView web = (WebView) app.findViewById(R.id.web);
		ViewFlipper flipper = (ViewFlipper) app.findViewById(R.id.flipper);
		WebViewClient client = shadowOf(web).getWebViewClient();
		for (String page : new String[] { "/stores.aspx", "/about", "/map.htm", "/news/item.html" }) {
			// Site pages stay in the WebView whether they end in .aspx, .htm, .html or no
			// extension at all.
			assertFalse(page, client.shouldOverrideUrlLoading(web, SITE + page));
		}
		// A PDF on the site and any page on another host are consumed and handed to an ACTION_VIEW
		// intent carrying the same URL.
		for (String other : new String[] { SITE + "/menu.pdf", "http://maps.example.org/centre.aspx" }) {
			assertTrue(client.shouldOverrideUrlLoading(web, other));
			Intent view = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(other, view.getDataString());
		}

		app.showTradingHours(null);
		// The progress bar shows from the moment a page is asked for until the WebView reports it
		// finished.
		assertEquals(View.VISIBLE, app.findViewById(R.id.progress).getVisibility());
		client.onPageFinished(web, loaded(app));
		// Only a finished page flips the main flipper to child 2, the web panel.
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(View.GONE, app.findViewById(R.id.progress).getVisibility());
		// A link to the www host's /Home is consumed and returns to the home panel, child 1.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.com/Home"));
		assertEquals(1, flipper.getDisplayedChild());

		app.showGettingHere(null);
		client.onPageFinished(web, loaded(app));
		shadowOf(web).pushEntryToHistory(SITE + "/parking.aspx");
		shadowOf(web).pushEntryToHistory(SITE + "/getting-here.aspx");
		app.onBackPressed();
		// With history to go back to, back steps the WebView back once instead of leaving the
		// page.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		app.showParking(null);
		app.onBackPressed();
		// This time back leaves the web panel for home and hides the progress bar.
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.GONE, app.findViewById(R.id.progress).getVisibility());

		app.toggleMenuLeft(null);
		idle(300);
		// With the left menu open, the first back only closes the menu.
		app.onBackPressed();
		idle(300);
		assertFalse(app.getSlidingMenu().isMenuShowing());
		// A back pressed on the home panel with no menu open finishes the activity.
		app.onBackPressed();
		assertTrue(app.isFinishing());
	}

	@Test
	public void quickNavAndSocialButtonsOpenTheirPages() {
		MainActivity app = App.home();
		app.findViewById(R.id.parking_home).performClick();
		assertEquals(SITE + "/parking.aspx", loaded(app));
		((View) app.findViewById(R.id.img_directory).getParent()).performClick();
		assertEquals(SITE + "/directory.aspx", loaded(app));
		// Opening the directory from its tile hides the directory badge, as opening offers hides
		// the offers badge.
		assertEquals(View.INVISIBLE, app.findViewById(R.id.panel_directory_count).getVisibility());
		app.findViewById(R.id.btn_follow_pinterest).performClick();
		assertEquals(SITE + "/follow/pinterest.aspx", loaded(app));
		app.findViewById(R.id.contact_home).performClick();
		// The contact button starts an activity with a tel: URI rather than loading a page.
		assertEquals("tel:0755550100", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void facebookSignInClosesOnTheRedirect() {
		MainActivity app = App.home();
		WebView panel = (WebView) app.findViewById(R.id.web_login);
		// native:fblogin opens a dialog holding a WebView of its own.
		shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, "native:fblogin");
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = (WebView) dialog.findViewById(R.id.web);
		// The dialog's page is the provider's OAuth dialog, whose redirect target is the site's
		// my-account page.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.facebook.com/dialog/oauth?client_id=100000000000001&redirect_uri="
				+ SITE + "/my-account.aspx"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Pages on the provider's host stay in the dialog's WebView.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://www.facebook.com/login.php"));
		// The redirect to my-account is consumed: the dialog closes and the main WebView loads the
		// same URL, code included.
		assertTrue(client.shouldOverrideUrlLoading(web, SITE + "/my-account.aspx?code=abc"));
		assertFalse(dialog.isShowing());
		assertEquals(SITE + "/my-account.aspx?code=abc", loaded(app));

		shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, "native:fblogin");
		dialog = ShadowDialog.getLatestDialog();
		shadowOf((WebView) dialog.findViewById(R.id.web)).setCanGoBack(true);
		// Back in the dialog first goes back in its WebView and closes the dialog only when the
		// WebView cannot go back.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		shadowOf((WebView) dialog.findViewById(R.id.web)).setCanGoBack(false);
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void webPagePromptsAnswerThePage() {
		MainActivity app = App.home();
		WebView web = (WebView) app.findViewById(R.id.web);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		final List<Object> answers = new ArrayList<Object>();
		// onJsAlert returning true means the app handles the alert itself; the JsResult records
		// whatever the dialog answers with.
		assertTrue(chrome.onJsAlert(web, SITE, "Saved", new JsResult(result -> answers.add(result.getResult()))));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", message(alert));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle(0) runs the button's click handler that was posted to the looper.
		idle(0);
		assertEquals(Arrays.asList(true), answers);

		answers.clear();
		// Zero is not a dialog button; the loop cancels the prompt for it instead of clicking.
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0 };
		for (int button : buttons) {
			chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answers.add(allow + "/" + retain));
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			if (button == 0) {
				prompt.cancel();
			} else {
				prompt.getButton(button).performClick();
			}
			idle(0);
		}
		// Allow grants and remembers, deny refuses but remembers, and cancel refuses without
		// remembering.
		assertEquals(Arrays.asList("true/true", "false/true", "false/false"), answers);
	}

	@Test
	public void errorsShowOneAtATime() {
		MainActivity app = App.home();
		app.onErrorResponse(new VolleyError("first"));
		// The second error arrives while the first is shown and waits its turn instead of
		// replacing it.
		app.onErrorResponse(new VolleyError("second"));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("first", message(shown));
		shown.dismiss();
		// Dismissing the first error and running the looper brings up the one that waited.
		idle(0);
		assertEquals("second", message(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		WebView panel = (WebView) app.findViewById(R.id.web_login);
		// Customer 42 is unknown to the stub site, so the request that sign-in starts fails.
		shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, "native:signedin?customerid=42&name=X&points=1");
		// That failure arrives asynchronously, so the test waits for its alert rather than idling
		// a fixed time.
		App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Unknown customer id 42", message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void noConnectionBeforeTheFeedsLeavesTheApp() throws Exception {
		// With the server stopped before the activity starts, the feeds cannot load.
		site.stop(0);
		try {
			MainActivity app = App.start();
			App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("requires an internet connection"));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			idle(0);
			// Before the feeds load, dismissing the internet alert finishes the activity.
			assertTrue(app.isFinishing());
		} finally {
			// Reassigns the static field so stopSite stops the new server and later tests still
			// reach a site.
			site = App.startSite();
		}
	}

	@Test
	public void carouselAndOffersAdvanceEveryThreeSeconds() {
		MainActivity app = App.home();
		ViewPager features = (ViewPager) app.findViewById(R.id.feature_pager);
		ViewPager offers = (ViewPager) app.findViewById(R.id.offer_pager);
		int feature = features.getCurrentItem();
		idle(3000);
		// The feature pager advances one page every 3 s from the start, while the offer pager
		// stays on page 0.
		assertEquals(feature + 1, features.getCurrentItem());
		assertEquals(0, offers.getCurrentItem());

		app.toggleMenuLeft(null);
		idle(3000);
		assertEquals(feature + 2, features.getCurrentItem());
		// After the left menu opens, the offer pager advances too, from 0 to 1.
		assertEquals(1, offers.getCurrentItem());
		idle(3000);
		// With two offers, the next step wraps from 1 back to 0.
		assertEquals(0, offers.getCurrentItem());

		long now = SystemClock.uptimeMillis();
		features.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(6000);
		// While a finger is down, the feature pager advances once in 6 s instead of twice.
		assertEquals(feature + 3, features.getCurrentItem());
		features.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		int lifted = features.getCurrentItem();
		idle(3000);
		// After the finger lifts, the feature pager steps every 3 s again, counted from wherever
		// it was left.
		assertEquals(lifted + 1, features.getCurrentItem());
	}

	@Test
	public void menusSlideOpenWithTheFold() {
		MainActivity app = App.start();
		app.toggleMenuLeft(null);
		idle(300);
		// Before the splash goes, toggling the left menu does nothing.
		assertFalse("shut until the splash goes", app.getSlidingMenu().isMenuShowing());

		App.sidePanelFinished(app);
		App.idleUntil(() -> app.findViewById(R.id.splash).getVisibility() == View.GONE);
		FoldingFrameLayout fold = (FoldingFrameLayout) app.getSlidingMenu().getMenu().findViewById(R.id.folder);
		app.toggleMenuLeft(null);
		// percentOpen is private, so it is read by reflection; at the start of the slide the fold
		// is still shut.
		assertEquals(0f, (float) ReflectionHelpers.getField(fold, "percentOpen"), 0);
		idle(300);
		assertTrue(app.getSlidingMenu().isMenuShowing());
		assertEquals(1f, (float) ReflectionHelpers.getField(fold, "percentOpen"), 0);
		// Fully open, the content is shifted right by exactly the nav width.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.sliding_nav_width),
				app.getSlidingMenu().getContent().getTranslationX(), 0);

		app.showContent();
		idle(300);
		// showContent folds the menu back to 0 and returns the content to its place.
		assertEquals(0f, (float) ReflectionHelpers.getField(fold, "percentOpen"), 0);
		assertEquals(0f, app.getSlidingMenu().getContent().getTranslationX(), 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textViewsGetTheAppFonts() {
		MainActivity app = App.start();
		Typeface bold = ((TextView) app.findViewById(R.id.txt_explore)).getTypeface();
		Typeface normal = ((TextView) app.findViewById(R.id.txt_offers)).getTypeface();
		assertEquals(700, bold.getWeight());
		assertEquals(400, normal.getWeight());
		// The app's bold and normal faces are its own, weights 700 and 400, not the system
		// defaults.
		assertTrue(bold != Typeface.DEFAULT_BOLD && normal != Typeface.DEFAULT);
		assertEquals(normal, ((TextView) app.findViewById(R.id.txt_directory)).getTypeface());
	}

	private static void idle(long millis) {
		// Moves the paused main looper's clock forward by millis and runs whatever falls due;
		// idle(0) runs only what is due already.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String loaded(MainActivity app) {
		// The last URL the main WebView was asked to load, which is not its history.
		return shadowOf((WebView) app.findViewById(R.id.web)).getLastLoadedUrl();
	}

	private static String text(MainActivity app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
