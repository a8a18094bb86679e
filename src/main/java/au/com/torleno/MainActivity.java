/*
 * Hosts a site inside a main WebView behind a native home screen, with a left sliding navigation
 * menu and a right sliding panel that is itself a WebView showing sign-in state. Pages talk back
 * to the app through native: links, which handleNativeUrl turns into sign-in, sign-out, points,
 * menu and page actions. Signed-in details live in SharedPreferences and feed the right panel's
 * loadContent script call. On every resume loadFeeds fetches the home feed and then the navigation
 * feed, and init fills counters, menus, pagers and buttons from them. The splash stays until both
 * the first feed pass and the first side-panel page have finished, a Handler-driven runnable
 * advances the carousels every three seconds, and network and feed errors are queued and shown one
 * dialog at a time.
 */
package au.com.torleno;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import au.com.torleno.widget.DurationScroller;
import au.com.torleno.widget.FoldingFrameLayout;
import au.com.torleno.widget.HalfWidthDrawable;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.selveto.gcm.GCMService;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Acts as its own listener for search-field enter keys, Volley errors, and nav menu group and
 * child clicks.
 */
public class MainActivity extends SlidingActivity implements TextView.OnEditorActionListener, Response.ErrorListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/**
	 * Shape of the push payload JSON that Gson fills by field name: id goes into the content page
	 * URL, and type picks how handlePushMessage reacts.
	 */
	private static class GcmMessage {
		int id;
		int type;
	}

	/**
	 * Suffixes that the main WebView loads itself for same-site links. The empty entry covers
	 * paths whose last segment has no dot, and anything else is handed to another app.
	 */
	private static final List<String> extensions = Arrays.asList(".aspx",".html",".htm","");
	/**
	 * Alternatives in homeRegex. The empty entry makes the bare site root with a trailing slash
	 * count as home.
	 */
	private static final List<String> homes = Arrays.asList("default.aspx","home.aspx","home","");

	/**
	 * Commands reached by native: links, matched by handleNativeUrl with valueOf on the link's
	 * host. A host must therefore equal a constant exactly, case included. logout and signout do
	 * the same thing.
	 */
	private enum NativeUrl {
		fblogin, signedin, points, signout, logout, 
		favourite, openLeftSideMenu, openRightSideMenu, register, 
		forgotPassword, favouriteAdded, myAccount
	};

	/**
	 * Preference keys holding the feed tick value last acknowledged for each new-items badge. The
	 * show* handlers write them and initCounters compares against them.
	 */
	private static final String OFFER_TICKS = "offer_ticks";
	private static final String INSPIRATION_TICKS = "inspiration_ticks";
	private static final String DIRECTORY_TICKS = "directory_ticks";
	/**
	 * Shared across activity instances once loaded from assets by getBoldFont and getNormalFont.
	 */
	private static Typeface FONT_BOLD;
	private static Typeface FONT_NORMAL;
	
	/**
	 * Static, so it outlives the activity instance. The button handlers read it directly, so they
	 * rely on init having stored a feed first.
	 */
	static QICAPI.HomeFeed homeFeed;
	private QICAPI.NavigationFeed navFeed;

	private String siteUrl;
	/**
	 * Pending errors, guarded by synchronizing on the queue itself. alert is non-null while one of
	 * them is on screen.
	 */
	private Queue<VolleyError> errorQueue = new LinkedList<VolleyError>();	
	private Handler handler;
	private QICAPI api;
	private FoldingFrameLayout folderRight;
	private FoldingFrameLayout folderLeft;
	private TextView btnPoints;
	private ViewFlipper flipper;
	private ViewPager featurePager;	
	private ViewPager offerPager;	
	private SharedPreferences prefs;
	private WebView dlgWeb;
	private AlertDialog.Builder alert;
	/**
	 * Set by showPage so the next finished main-page load switches the flipper to the web view and
	 * hides the progress view. A connection error or a back press during loading clears it.
	 */
	private boolean flipOnLoad = false;
	/**
	 * Set before a load so the page-finished hook wipes the WebView's history, leaving the loaded
	 * page as its only entry.
	 */
	private boolean clearHistory = false;	
	/**
	 * Set when the right-panel WebView fails to connect, so that toggleMenuRight rebuilds it.
	 */
	private boolean loginWebViewNeedsRefresh;
	/**
	 * Both this and feedsLoaded must become true before hideSplash removes the splash. Each is set
	 * by its own asynchronous path.
	 */
	private boolean sidePanelLoaded;
	private boolean feedsLoaded;
	private ViewFlipper pointsFlipper;
	private String baseUrl;
	private View progress;
	private WebView web;
	private WebView loginWeb;
	private String homeRegex;
	private Dialog dlg;
	private String userAgent;
	private DurationScroller scroller;
	
	/**
	 * Carousel tick. It advances the feature pager one page, which never wraps because its adapter
	 * reports a huge count. Only while a side menu is open, it also advances the offer pager
	 * modulo its page count, e.g. page 2 of 3 goes to (2 + 1) % 3 = 0. It then reposts itself, so
	 * it repeats until stopFlipping removes it.
	 */
	private Runnable flipRunnable = new Runnable() {
		public void run() {
			if (featurePager != null && featurePager.getAdapter() != null) {
				// scroller is created in initFeaturePager right after the adapter is set, so the
				// adapter check also covers it. A touch on the pager switches the override off
				// again.
				scroller.setOverride(true);
				featurePager.setCurrentItem(featurePager.getCurrentItem() + 1, true);
			}
			if (getSlidingMenu().isMenuShowing()) {
				if (offerPager != null && offerPager.getAdapter() != null) {
					offerPager.setCurrentItem((offerPager.getCurrentItem() + 1) % offerPager.getAdapter().getCount(), true);
				}
			}
			startFlipping();
		}
	};

	/**
	 * SlidingMenu calls this with the open fraction as a menu moves. Both folding layouts get the
	 * same value, so whichever side is moving animates.
	 */
	private SlidingMenu.CanvasTransformer transformer = new SlidingMenu.CanvasTransformer() {
		
		public void transformCanvas(Canvas canvas, float percentOpen) {
			folderLeft.setPercentOpen(percentOpen);
			folderRight.setPercentOpen(percentOpen);
		}
	};

	/**
	 * Indexes navFeed.menu directly. This holds because initNavMenu builds the list from that same
	 * array in the same order. Returning true marks the click handled.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		showPage(navFeed.menu[groupPosition].items[childPosition].url);
		return true;
	}
	
	/**
	 * Returning true consumes the click, so tapping a group title opens its page instead of
	 * expanding it. Expanding is left to the arrow button set up in initNavMenu.
	 */
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		showPage(navFeed.menu[groupPosition].url);
		return true;
	}
	
	/**
	 * Loads the two side web views and registers for push, but fetches no feeds; onResume, which
	 * follows creation, calls loadFeeds. A push payload in the launching intent is handled here,
	 * and later ones in onNewIntent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The same staging flag also picks the OAuth client id in showFBLogin.
		siteUrl = getResources().getBoolean(R.bool.staging) ? getString(R.string.staging_url) : getString(R.string.site_url);
		baseUrl = getString(R.string.site_prefix) + siteUrl;
		api = new QICAPI(this, baseUrl);

		this.userAgent = QICAPI.getUserAgent(this);

		flipper = (ViewFlipper)findViewById(R.id.flipper);
		// Child 1 is the home panel and child 2 the web view. The home panel is shown from the
		// start.
		flipper.setDisplayedChild(1);

		pointsFlipper = (ViewFlipper)findViewById(R.id.flipper_points);
		featurePager = (ViewPager)findViewById(R.id.feature_pager);
		btnPoints = (TextView)findViewById(R.id.btn_points);
		this.progress = findViewById(R.id.progress);
		
		this.prefs = getPreferences(Context.MODE_PRIVATE);
		this.handler = new Handler();

		// Must run before initLoginWebView, because it installs the secondary menu that the login
		// WebView is looked up in.
		initSlidingMenus();

		this.offerPager = (ViewPager)findViewById(R.id.offer_pager);
		
		initMainWebView();
		initSearch();
		initLoginWebView();
		GCMService.registerForGCM(this);
		handlePushMessage(getIntent());
	}

	/**
	 * Wires up and loads the right panel's WebView. toggleMenuRight calls it again after a
	 * connection failure, which attaches fresh clients to the same view.
	 */
	private void initLoginWebView() {
		this.loginWeb = (WebView)getSlidingMenu().getSecondaryMenu().findViewById(R.id.web_login);
		this.loginWeb.getSettings().setUserAgentString(this.userAgent);
		this.loginWeb.getSettings().setJavaScriptEnabled(true);
		this.loginWeb.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only the first finished page per build runs loadContent and may hide the splash.
				// Later navigations inside the panel skip this until sidePanelLoaded is reset.
				if (!sidePanelLoaded) {
					sidePanelLoaded = true;
					loadSidePanelContent();
					hideSplash();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				switch (errorCode) {
					case ERROR_TIMEOUT					://-8
					case ERROR_IO						://-7
					case ERROR_CONNECT					://-6
					case ERROR_HOST_LOOKUP				://-2
						view.stopLoading();
						// Blanking the view keeps a partly failed page from showing. The flag
						// makes the next open of the right panel reload it.
						view.loadData(null, null, null);
						loginWebViewNeedsRefresh = true;
						onErrorResponse(new NoConnectionError());
						break;
					default :
						super.onReceivedError(view, errorCode, description, failingUrl);
						break;
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled;
				if (url.startsWith("native:")) {
					handleNativeUrl(Uri.parse(url.replaceFirst("native:", "native://")));
					handled = true;
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}
				return handled;
			}
		});
		
		this.loginWeb.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return showJsAlert(view, url, message, result);
			};
		});
	
		this.loginWeb.loadUrl(baseUrl + getString(R.string.side_panel_path));
	}


	//load sidepanel content
	private void loadSidePanelContent() {
		// Runs the panel page's loadContent script. It passes no arguments when signed out, or the
		// stored customer id and name as quoted literals when both are stored, e.g.
		// loadContent('42', 'A B').
		String jsCall = "javascript:loadContent(";
		if (this.prefs.contains("customerid") && this.prefs.contains("name")) {
			jsCall += toJsString(this.prefs.getString("customerid", "")) + ", " + toJsString(this.prefs.getString("name", ""));
			// Also restores the points button from the stored value, defaulting to 0.
			updatePoints(this.prefs.getString("points", "0"));
		}
		jsCall += ")";
		this.loginWeb.loadUrl(jsCall);
	}

	//quote a value as a javascript string literal
	private static String toJsString(String value) {
		StringBuilder sb = new StringBuilder("'");
		if (value != null) {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (Character.isLetterOrDigit(c) || c == ' ') {
					sb.append(c);
				} else {
					sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
				}
			}
		}
		return sb.append("'").toString();
	}

	//init the search edittext
	private void initSearch() {
		((EditText)findViewById(R.id.edit_search_nav)).setOnEditorActionListener(this);
		((EditText)findViewById(R.id.edit_search_home)).setOnEditorActionListener(this);
	}
	
	//init the main web view
	private void initMainWebView() {
		this.web = (WebView)findViewById(R.id.web);
		this.web.getSettings().setUserAgentString(userAgent);
		this.web.getSettings().setJavaScriptEnabled(true);
		this.homeRegex = "^https?://(www\\.)?" + this.siteUrl;
		this.homeRegex += "/(" + TextUtils.join("|", homes) + ")$";
		this.homeRegex = this.homeRegex.toLowerCase();

		if (getResources().getBoolean(R.bool.debug_site)) {
			this.web.clearCache(true);
		}

		// Starts blank; the site itself is only loaded by showPage.
		this.web.loadData(null, null, null);
		this.web.setWebViewClient(new WebViewClient() {
			public void onPageFinished(final WebView view, String url) {
				super.onPageFinished(view, url);
				// Only a load started by showPage reveals the web view. Loads such as the reload
				// after sign-in leave the current panel as it is.
				if (flipOnLoad) {
					flipOnLoad = false;
					flipper.setDisplayedChild(2);
					stopFlipping();
					progress.setVisibility(View.GONE);
				}
				// Runs after the load, so history keeps just this page. canGoBack is then false,
				// and back from it goes home through onBackPressed.
				if (clearHistory) {
					clearHistory = false;
					web.clearHistory();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				switch (errorCode) {
					case ERROR_TIMEOUT					://-8
					case ERROR_IO						://-7
					case ERROR_CONNECT					://-6
					case ERROR_HOST_LOOKUP				://-2
						view.stopLoading();
						view.loadData(null, null, null);
						onErrorResponse(new NoConnectionError());
						break;
					default :
						super.onReceivedError(view, errorCode, description, failingUrl);
						break;
				}
			}

			// Returning true keeps a link out of this WebView. Native links run commands and home
			// links show the native home panel. Only same-site links ending in .aspx, .html, .htm
			// or no extension return false and load here. Other same-site files and all other
			// sites go out through ACTION_VIEW, and a missing handler is only logged. For example,
			// a same-site menu.pdf has extension .pdf, so another app opens it.
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				boolean handled = true;
				if (url.startsWith("native:")) {
					handleNativeUrl(Uri.parse(url.replaceFirst("native:", "native://")));
				} else {
					if (url.toLowerCase().matches(homeRegex)) {
						showHome(null);
					} else {
						String regex = "https?://(www\\.)?" + siteUrl + ".*";
						if (url.matches(regex)) {
							String filename = Uri.parse(url).getLastPathSegment();
							String extension = "";
							if (filename != null && filename.contains(".")) {
								// The extension starts at the last dot of the last path segment,
								// so a.b.html gives .html.
								extension = filename.substring(filename.lastIndexOf("."));
							}
							if (extensions.contains(extension)) {
								return false;
							}
						}
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				return handled;
			}
		});
		
		this.web.setWebChromeClient(new WebChromeClient() {
			private AlertDialog dlg;
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return showJsAlert(view, url, message, result);
			}
			
			// OK allows the request and asks the WebView to retain the answer. The cancel button
			// denies and retains. Cancelling the dialog denies without retaining.
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				dlg = new AlertDialog.Builder(MainActivity.this)
					.setMessage(getString(R.string.app_name) + " would like to use your current location")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, true);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, true);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
			}
			
			@Override
			public void onGeolocationPermissionsHidePrompt() {
				dlg.dismiss();
			}
		});
	}

	//hide splash
	private synchronized void hideSplash() {
		// Both the feed path and the side-panel path call this, and whichever finishes second
		// removes the splash. The visibility check makes later calls do nothing, so sliding is
		// enabled and flipping is started only once here.
		if (feedsLoaded && sidePanelLoaded) {
			ImageView splash = ((ImageView)findViewById(R.id.splash));
			FrameLayout frame = ((FrameLayout)findViewById(R.id.frame));
			if (splash.getVisibility() == View.VISIBLE) {
				splash.setVisibility(View.GONE);
				splash.setImageDrawable(null);
				frame.setForeground(null);
				getSlidingMenu().setSlidingEnabled(true);
				startFlipping();
			}
		}
	}

	//init the sliding menus
	private void initSlidingMenus() {
		// The left menu is the navigation layout and the right one the inflated login layout. Each
		// holds a folder driven by the transformer.
		final SlidingMenu menu = getSlidingMenu();
		setBehindContentView(R.layout.sliding_nav);
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		// With touch above turned off and sliding disabled until hideSplash, the menus open only
		// through calls such as toggleMenuLeft, toggleMenuRight and the native open commands.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setBehindWidthRes(R.dimen.sliding_nav_width);
		menu.setBehindCanvasTransformer(this.transformer);
		menu.setBehindScrollScale(0.5f);
		menu.setFadeEnabled(false);
		menu.setSlidingEnabled(false);
		// Opening or closing either menu hides the soft keyboard, so a search field doesn't leave
		// it up.
		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			
			public void onClose() {
				hideKeyboard(menu.getContent());
			}
		});
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			
			public void onOpen() {
				hideKeyboard(menu.getContent());
			}
		});
		menu.setSecondaryMenu(getLayoutInflater().inflate(R.layout.sliding_login, null));
		this.folderLeft = (FoldingFrameLayout)menu.getMenu().findViewById(R.id.folder);
		this.folderRight = (FoldingFrameLayout)menu.getSecondaryMenu().findViewById(R.id.folder);
		final TextView txtExplore = (TextView)this.folderLeft.findViewById(R.id.txt_explore);
		txtExplore.setText(getString(R.string.explore, getString(R.string.app_name)).toUpperCase());
	}

	//handle native url
	private void handleNativeUrl(Uri uri) {
		try {
			// valueOf throws IllegalArgumentException for an unknown host. The catch below turns
			// that into a dialog naming the command.
			switch(NativeUrl.valueOf(uri.getHost())) {
				case fblogin: {
						showFBLogin();
					}
					break;
				case signedin: {
						// The web page supplies the id, name and points as query parameters.
						signIn(uri.getQueryParameter("customerid"), uri.getQueryParameter("name"), uri.getQueryParameter("points"));
					}
					break;
				case logout:
				case signout: {
						signOut();
					}
					break;
				case points: {
						updatePoints(uri.getQueryParameter("value"));
						this.btnPoints.setText(uri.getQueryParameter("value"));
					}
					break;
				case openLeftSideMenu: {
						getSlidingMenu().showMenu(true);
					}
					break;
				case openRightSideMenu: {
						getSlidingMenu().showSecondaryMenu(true);
					}
					break;
				case favourite: {
						showPage(uri.toString().replace("native://favourite:", ""));
					}
					break;
				case register: {
						showPage(getString(R.string.sign_up_path));
					}
					break;
				case forgotPassword: {
						showPage(getString(R.string.forgot_password_path));
					}
					break;
				case favouriteAdded: {
						// Reruns loadContent so the panel shows the newly added favourite.
						loadSidePanelContent();
					}
					break;
				case myAccount: {
						showPage(getString(R.string.my_account_path));
					}
					break;
			}
		} catch (IllegalArgumentException e) {
			new AlertDialog.Builder(this)
				.setMessage("Unrecognised native command: " + uri.getHost())
				.setTitle(R.string.app_name)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
	}

	//sign in
	private void signIn(String customerId, String name, String points) {
		// Saves the signed-in details, then refreshes everything that depends on them. That covers
		// the panel script, the current page, the feeds (the home feed is requested with the
		// customer id) and the push registration on the server.
		showContent();
		prefs.edit().putString("customerid", customerId)
					.putString("name", name)
					.putString("points", points)
					.commit();
		btnPoints.setText(points);
		pointsFlipper.setDisplayedChild(1);
		loadSidePanelContent();
		this.web.reload();
		loadFeeds();
		GCMService.reRegisterOnServer(this);
	}

	//sign out
	private void signOut() {
		showContent();
		// clear() wipes every key in this preference file, including points and the badge tick
		// keys, so all badges can show again on the next feed.
		prefs.edit().clear().commit();
		pointsFlipper.setDisplayedChild(0);
		loadSidePanelContent();
		this.web.reload();
		loadFeeds();
	}

	//update the points in the top right
	private void updatePoints(String points) {
		// Persists the points so loadSidePanelContent can restore them. Child 1 of the points
		// flipper shows the value; signOut switches back to child 0.
		prefs.edit().putString("points", points).commit();
		btnPoints.setText(points);
		pointsFlipper.setDisplayedChild(1);
	}

	//load the feeds
	private void loadFeeds() {
		// Fetches the home feed (with the customer id, or null when signed out), then the
		// navigation feed, and calls init only when both have arrived. A failure in either goes to
		// onErrorResponse, and init is skipped.
		this.api.getHomeFeed(prefs.getString("customerid", null), new Response.Listener<QICAPI.HomeFeed>() {

			public void onResponse(final QICAPI.HomeFeed homeFeed) {
				api.getNavigationFeed(new Response.Listener<QICAPI.NavigationFeed>() {

					public void onResponse(QICAPI.NavigationFeed navFeed) {
						init(homeFeed, navFeed);
					}
				}, MainActivity.this);
			}
		}, MainActivity.this);
	}

	//initialise the UI with the feed data
	private void init(final QICAPI.HomeFeed homeFeed, final QICAPI.NavigationFeed navFeed) {
		// Stops the carousel while the views are rebuilt. The branches at the end, or hideSplash,
		// restart it.
		stopFlipping();
		MainActivity.homeFeed = homeFeed;
		this.navFeed = navFeed;
		initCounters();
		initNavMenu(navFeed.menu);
		initOfferPager(homeFeed.offers);
		initQuickNav(homeFeed.quickNavItems);

		api.loadImage(findViewById(R.id.img_offers), homeFeed.newOfferImageUrl);
		api.loadImage(findViewById(R.id.img_directory), homeFeed.newDirectoryImageUrl);
		api.loadImage(findViewById(R.id.img_inspiration), homeFeed.newInspirationImageUrl);
		
		if (homeFeed.brandiqBanners.length > 0) {
			// Picks one banner uniformly. Math.random() is below 1, so with 3 banners 0.7 * 3 =
			// 2.1 truncates to index 2, and the index never reaches 3. The banner's link travels
			// in the view tag to the click handler.
			int randomBrandiq = (int)(Math.random() * homeFeed.brandiqBanners.length);
			View brandiqImg = findViewById(R.id.img_brandiq);
			brandiqImg.setTag(homeFeed.brandiqBanners[randomBrandiq].url);
			api.loadImage(brandiqImg, homeFeed.brandiqBanners[randomBrandiq].imageUrl);
			brandiqImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showPage(v.getTag().toString());
				}
			});
		}

		// Both preloads start before the check below. On the first pass the feature pager waits
		// for them, since instantiateItem reads its bitmaps from the cache.
		boolean featureImagesLoaded = api.preloadImages(homeFeed.aFeature, this);
		boolean offerImagesLoaded = api.preloadImages(homeFeed.offers, this);
		initSocial(homeFeed.social);
		
		// On the first feed, this builds the feature pager once, animates home and marks feeds
		// loaded. It runs at once if both preload calls returned true, otherwise when the API
		// reports completion. Later feeds don't rebuild the feature pager; they only replay the
		// home animation and restart flipping when home is showing.
		if (!feedsLoaded) {
			final Runnable initRunnable = new Runnable() {
				@Override
				public void run() {
					animateHome();
					feedsLoaded = true;
					initFeaturePager(homeFeed.aFeature);
					hideSplash();
				}
			};
			if (featureImagesLoaded && offerImagesLoaded) {
				initRunnable.run();
			} else {
				api.notifyWhenComplete(initRunnable);
			}
		} else if (this.flipper.getDisplayedChild() == 1) {
			animateHome();
			startFlipping();
		}
	}

	//init parking vs inspiration
	private void initQuickNav(QICAPI.HomeFeed.QuickNavItems quickNav) {
		// A parking link swaps the home contact tile for a parking tile, and the nav inspiration
		// item for a parking item.
		boolean hasParking = !TextUtils.isEmpty(quickNav.parking);
		findViewById(R.id.parking_home).setVisibility(hasParking ? View.VISIBLE : View.GONE);
		findViewById(R.id.contact_home).setVisibility(hasParking ? View.GONE : View.VISIBLE);
		findViewById(R.id.parking_nav).setVisibility(hasParking ? View.VISIBLE : View.GONE);
		findViewById(R.id.inspiration_nav).setVisibility(hasParking ? View.GONE : View.VISIBLE);
	}

	//init the item counters
	private void initCounters() {
		((TextView)findViewById(R.id.txt_offers)).setText(Integer.toString(homeFeed.newOfferCount));
		// Badge rule: show the badge when there are new items and the stored tick differs from the
		// feed's. Stored 500 with feed 500 hides it, while feed 600 shows it. Showing it also
		// drops the stored tick, so it stays shown on later feeds until showOffers stores the
		// current one. Directory and inspiration follow the same rule.
		if (homeFeed.newOfferCount != 0 && prefs.getLong(OFFER_TICKS, -1) != homeFeed.lastOfferCountTicks) {
			prefs.edit().remove(OFFER_TICKS).commit();
			findViewById(R.id.panel_offers_count).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.panel_offers_count).setVisibility(View.INVISIBLE);
		}

		((TextView)findViewById(R.id.txt_directory)).setText(Integer.toString(homeFeed.newDirectoryCount));
		if (homeFeed.newDirectoryCount != 0 && prefs.getLong(DIRECTORY_TICKS, -1) != homeFeed.lastDirectoryCountTicks) {
			prefs.edit().remove(DIRECTORY_TICKS).commit();
			findViewById(R.id.panel_directory_count).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.panel_directory_count).setVisibility(View.INVISIBLE);
		}

		((TextView)findViewById(R.id.txt_inspiration)).setText(Integer.toString(homeFeed.newInspirationCount));
		if (homeFeed.newInspirationCount != 0 && prefs.getLong(INSPIRATION_TICKS, -1) != homeFeed.lastInspirationCountTicks) {
			prefs.edit().remove(INSPIRATION_TICKS).commit();
			findViewById(R.id.panel_inspiration_count).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.panel_inspiration_count).setVisibility(View.INVISIBLE);
		}
	}

	//init the social buttons
	private void initSocial(QICAPI.HomeFeed.Social social) {
		// The two arrays are parallel and must stay in the same order. A button shows only when
		// its link is non-empty, and the header only when at least one link is.
		String[] socialUrls = {social.facebook, social.google, social.instagram, social.pinterest, social.twitter, social.youtube};
		int[] btnIds = {R.id.btn_follow_facebook, R.id.btn_follow_googleplus, R.id.btn_follow_instagram, R.id.btn_follow_pinterest, R.id.btn_follow_twitter, R.id.btn_follow_youtube};
		boolean hasSocial = false;
		for (int i=0; i<socialUrls.length; i++) {
			boolean empty = TextUtils.isEmpty(socialUrls[i]);
			findViewById(btnIds[i]).setVisibility(empty ? View.GONE : View.VISIBLE);
			hasSocial = hasSocial || !empty;
		}
		findViewById(R.id.header_follow).setVisibility(hasSocial ? View.VISIBLE : View.GONE);
	}
	
	//animate the home panel
	private void animateHome() {
		// Starts the layout animation only when none is set. The end listener clears it so a later
		// call can run it again, and a call during a running animation does nothing.
		final ViewGroup homePanel = (ViewGroup)this.flipper.findViewById(R.id.panel_home);
		if (homePanel.getLayoutAnimation() == null) {
			homePanel.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_home));
			homePanel.setLayoutAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					homePanel.setLayoutAnimation(null);
				}
			});
			homePanel.startLayoutAnimation();
		}
	}
	
	//init the offer pager
	private void initOfferPager(final QICAPI.HomeFeed.BGImageLink[] offers) {
		// With null or no offers, the pager is emptied and hidden along with its title.
		if (offers != null && offers.length > 0) {
			PagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
				public Fragment getItem(final int position) {
					final OfferPagerFragment frag = new OfferPagerFragment();
					frag.imageLink = offers[position];
					frag.api = api;
					frag.onClick = new View.OnClickListener() {
						public void onClick(View v) {
							showPage(offers[position].url);
						}
					};
					return frag;
				}
				public int getCount() {
					return offers.length;
				}
			};
			// An offscreen limit equal to the count keeps every offer page attached as the
			// carousel wraps.
			this.offerPager.setOffscreenPageLimit(offers.length);
			this.offerPager.setAdapter(adapter);
			// Any touch other than up or cancel pauses the carousel, and lifting restarts its
			// three-second wait. Returning false leaves swipes to the pager.
			this.offerPager.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							startFlipping();
							break;
						default:
							stopFlipping();
							break;
					}
					return false;
				}
			});
			this.offerPager.setVisibility(View.VISIBLE);
			findViewById(R.id.offer_pager_title).setVisibility(View.VISIBLE);
		} else {
			this.offerPager.setAdapter(null);
			this.offerPager.setVisibility(View.GONE);
			findViewById(R.id.offer_pager_title).setVisibility(View.GONE);
		}
	}
	
	//init the feature pager
	private void initFeaturePager(final QICAPI.HomeFeed.ImageLink[] features) {
		//no features, no carousel: its pages and start position are taken modulo the count
		if (features.length == 0) {
			return;
		}
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return object == view;
			}

			@Override
			public int getCount() {
				// A huge count fakes an endless carousel, with each position mapped to
				// features[position % length].
				return Short.MAX_VALUE;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = getLayoutInflater().inflate(R.layout.feature_pager_item, container, false);
				final QICAPI.HomeFeed.ImageLink feature = features[position % features.length];
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showPage(feature.url);
					}
				});
				
				// Read from the cache filled by preloadImages. Each page shows the bitmap as two
				// halves so the transformer can fold them separately.
				Bitmap featureBmp = api.getCachedBitmap(feature.imageUrl);
				
				ImageView imgLeft = (ImageView)v.findViewById(R.id.img_page_left);
				ImageView imgRight = (ImageView)v.findViewById(R.id.img_page_right);
				imgLeft.setImageDrawable(new HalfWidthDrawable(getResources(), featureBmp, false));
				imgRight.setImageDrawable(new HalfWidthDrawable(getResources(), featureBmp, true));
				container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return v;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View)object);
			}
		};
		this.featurePager.setAdapter(adapter);
		this.featurePager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						startFlipping();
						break;
					default:
						// A user touch turns off the scroller override, and flipRunnable turns it
						// back on for automatic advances.
						scroller.setOverride(false);
						stopFlipping();
						break;
				}
				return false;
			}
		});
		this.featurePager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void transformPage(View page, float position) {
				// Buckets the page's offset: (0, 0.5) gives 2 and [0.5, 1) gives 3, with negatives
				// mirrored. Position 0 gives 0, and 1 or more gives at least 4; both fall to
				// default. For example, position 0.3 gives floor(0.6 + 2) = 2.
				int wholePos = (int)(Math.floor(2 * Math.abs(position) + 2) * Math.signum(position));
				int scrollX = featurePager.getScrollX();
				// The scroll position modulo the width is how far the current page has been
				// scrolled. Java's % keeps the sign, so a negative scroll adds a width, e.g. -100
				// with width 400 gives 300.
				int scrollOffset = scrollX % featurePager.getWidth();
				if (scrollX < 0) {
					scrollOffset += featurePager.getWidth();
				}
				// Pages less than one width away are shifted by minus their own offset, so both
				// stay pinned over the viewport. At a scroll of (i + f) widths, the next page sits
				// at position 1 - f and moves by f*width - width. Cases 2 and -2 first reset the
				// drawing order, so the page within half a width of centre draws above its
				// neighbour.
				switch (wholePos) {
					case -2 :
						featurePager.setPageTransformer(true, this);
					case -3 :
						page.setTranslationX(scrollOffset);
						break;
					case 2 :
						featurePager.setPageTransformer(false, this);
					case 3 :
						page.setTranslationX(scrollOffset - featurePager.getWidth());
						break;
					default :
						page.setTranslationX(0);
						break;
				}
				ImageView imgLeft = (ImageView)page.findViewById(R.id.img_page_left);
				float leftScale = 1;
				// The left half narrows from full width to nothing as the page moves from 0 to
				// half a width right. For example, position 0.25 gives scale 0.5 and level 128 -
				// 64 = 64. The right half mirrors this for negative positions.
				if (position > 0 && position < 0.5) {
					leftScale = 1 - 2 * position;
				}
				imgLeft.setScaleX(leftScale);
				imgLeft.setImageLevel(128 - (int)(128 * leftScale));
				ImageView imgRight = (ImageView)page.findViewById(R.id.img_page_right);
				float rightScale = 1;
				if (position < 0 && position > -0.5) {
					rightScale = 1 + 2 * position;
				}
				imgRight.setScaleX(rightScale);
				imgRight.setImageLevel(128 - (int)(128 * rightScale));
			}
		});
		// Starts near the middle of the range on a multiple of the feature count, so the first
		// page shown is features[0]. 32767 >> 1 is 16383, and with 4 features 16383 / 4 * 4 =
		// 16380.
		int start = (this.featurePager.getAdapter().getCount() >> 1) / features.length * features.length;
		this.featurePager.setCurrentItem(start);
		// Created after the adapter is set; flipRunnable uses it whenever the pager has an
		// adapter.
		this.scroller = new DurationScroller(this, this.featurePager, 500);
	}

	/**
	 * Feeds are fetched on every resume, so returning to the activity refreshes counters, menus
	 * and pagers.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		startFlipping();
		loadFeeds();
	}
	
	@Override
	protected void onPause() {
		stopFlipping();
		super.onPause();
	}
	
	/**
	 * Removing first keeps at most one pending tick, so repeated calls just restart the
	 * three-second wait.
	 */
	public void startFlipping() {
		this.handler.removeCallbacks(this.flipRunnable);
		this.handler.postDelayed(this.flipRunnable, 3000);
	}
	
	public void stopFlipping() {
		this.handler.removeCallbacks(this.flipRunnable);
	}
	
	//init the side navigation nav menu
	private void initNavMenu(QICAPI.NavigationFeed.MenuItem[] items) {
		// Builds title maps for SimpleExpandableListAdapter in the same order as items, so click
		// positions index navFeed.menu directly. A null child array gives an empty child list.
		final ExpandableListView navMenuList = (ExpandableListView)findViewById(R.id.list_nav_menu);
		List<Map<String, String>> groups = new ArrayList<Map<String,String>>();
		List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
		for (QICAPI.NavigationFeed.MenuItem item : items) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("title", item.title);
			groups.add(data);
			List<Map<String, String>> childList = new ArrayList<Map<String,String>>();
			if (item.items != null) {
				for (QICAPI.NavigationFeed.MenuItem childItem : item.items) {
					Map<String, String> childData = new HashMap<String, String>();
					childData.put("title", childItem.title);
					childList.add(childData);
				}
			}
			children.add(childList);
		}
		ExpandableListAdapter adapter = new SimpleExpandableListAdapter(this, groups, R.layout.menu_item, new String [] {"title"}, new int[] {android.R.id.text1}, children, R.layout.menu_child_item, new String[] { "title" }, new int[] {android.R.id.text1}) {
			@Override   
			public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
				View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
				ImageButton btnExpandCollapse = (ImageButton)v.findViewById(R.id.btn_expand_collapse);
				// The arrow shows only for groups with children. Its click toggles based on the
				// isExpanded value captured when the view was bound.
				if (getChildrenCount(groupPosition) > 0) {
					btnExpandCollapse.setVisibility(View.VISIBLE);
					btnExpandCollapse.setImageResource(isExpanded ? R.drawable.nav_btn_arrow_up_ : R.drawable.nav_btn_arrow_down_);
					btnExpandCollapse.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (isExpanded) {
								navMenuList.collapseGroup(groupPosition);
							} else {
								navMenuList.expandGroup(groupPosition);
							}
						}
					});
				} else {
					btnExpandCollapse.setVisibility(View.GONE);
					btnExpandCollapse.setOnClickListener(null);
				}
				return v;
			}
		};
		navMenuList.setAdapter(adapter);
		navMenuList.setOnChildClickListener(this);
		navMenuList.setOnGroupClickListener(this);
	}

	//start the facebook oauth flow
	private void showFBLogin() {
		// Opens the OAuth dialog in a WebView inside its own dialog. When that view is about to
		// navigate to the redirect URL, the dialog closes and the main view loads that URL, query
		// included, through showPage.
		showContent();
		final String redirectUrl = baseUrl + getString(R.string.my_account_path);
		String facebookId = getString(getResources().getBoolean(R.bool.staging) ? R.string.staging_fb_id : R.string.facebook_id);
		String url = String.format("https://www.facebook.com/dialog/oauth?client_id=%s&redirect_uri=%s&scope=%s", facebookId, redirectUrl, getString(R.string.facebook_permissions));
		// Back steps through the dialog WebView's history and dismisses only when there is none
		// left.
		this.dlg = new Dialog(this) {
			@Override
			public void onBackPressed() {
				if (dlgWeb.canGoBack()) {
					dlgWeb.goBack();
				} else {
					dismiss();
				}
			}
		};
		dlg.setCancelable(false);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.dialog_web);

		final View progress = dlg.findViewById(R.id.progress);
		this.dlgWeb = (WebView)dlg.findViewById(R.id.web);
		this.dlgWeb.getSettings().setJavaScriptEnabled(true);
		this.dlgWeb.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				switch (errorCode) {
					case ERROR_TIMEOUT					://-8
					case ERROR_IO						://-7
					case ERROR_CONNECT					://-6
					case ERROR_HOST_LOOKUP				://-2
						view.stopLoading();
						view.loadData(null, null, null);
						onErrorResponse(new NoConnectionError());
						break;
					default :
						super.onReceivedError(view, errorCode, description, failingUrl);
						break;
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				if (redirectUrl != null && url.startsWith(redirectUrl)) {
					dlg.dismiss();
					showPage(url);
					handled = true;
				}
				return handled;
			}
		});
		
		this.dlgWeb.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return showJsAlert(view, url, message, result);
			};
		});
		this.dlgWeb.loadUrl(url);
		
		// Dismissal clears both fields, so they are non-null only while the dialog is open.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				MainActivity.this.dlg = null;
				MainActivity.this.dlgWeb = null;
			}
		});
		dlg.show();
	}

	/**
	 * Returning true tells the WebView the alert is handled. The page stays blocked until
	 * confirm() runs, which happens on any dismissal, by OK or by back.
	 */
	private boolean showJsAlert(WebView view, String url, String message, final JsResult result) {
		AlertDialog dlg = new AlertDialog.Builder(MainActivity.this)
			.setMessage(message)
			.setTitle(url)
			.setPositiveButton(android.R.string.ok, null)
			.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				result.confirm();
			}
		});
		dlg.show();
		return true;
	}

	//override back key
	@Override
	public void onBackPressed() {
		// Back order: close an open menu; abandon a pending load and go home; step back in web
		// history; leave the web view for home; otherwise finish.
		if (getSlidingMenu().isMenuShowing() || getSlidingMenu().isSecondaryMenuShowing()) {
			showContent();
		} else if (this.web.canGoBack()) {
			//if main content web can go back do that
			if (this.progress.getVisibility() == View.VISIBLE) {
				this.flipOnLoad = false;
				this.web.stopLoading();
				showHome(null);
			} else {
				this.web.goBack();
			}
		} else if (this.flipper.getDisplayedChild() == 2) {
			//if top level web content then go home
			showHome(null);
		} else {
			//else back out the activity
			super.onBackPressed();
		}
	}
	
	//show the home panel
	public void showHome(View v) {
		// Blanks the web view and has its history cleared when the blank page finishes, so the
		// next page starts with no back stack. The animation and carousel restart only when
		// switching from another panel.
		this.clearHistory = true;
		this.web.loadData(null, null, null);
		if (this.flipper.getDisplayedChild() != 1) {
			this.flipper.setDisplayedChild(1);
			animateHome();
			startFlipping();
		}
		this.progress.setVisibility(View.GONE);
	}

	//button handlers
	public void toggleMenuLeft(View v) {
		getSlidingMenu().showMenu(true);
	}

	public void toggleMenuRight(View v) {
		// After a failed connection, resetting sidePanelLoaded lets the rebuilt panel run
		// loadContent again once its page finishes.
		if (this.loginWebViewNeedsRefresh) {
			this.loginWebViewNeedsRefresh = false;
			this.sidePanelLoaded = false;
			this.initLoginWebView();
		}
		getSlidingMenu().showSecondaryMenu(true);
	}
	
	//custom font rendering
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// Creates each inflated view itself so TextViews and subclasses such as EditText get the
		// app fonts: bold when the textStyle bold bit is set, normal otherwise. Names without a
		// dot are looked up in android.widget. Returning null, for other views or on any failure,
		// leaves creation to the inflater's default.
		try {
			View view = this.getLayoutInflater().createView(name, name.contains(".") ? null : "android.widget.", attrs);
			if (view instanceof TextView) {
				TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.TextView);
				int textStyle = style.getInt(R.styleable.TextView_android_textStyle, Typeface.NORMAL);
				style.recycle();
				((TextView)view).setTypeface((textStyle & Typeface.BOLD) == Typeface.BOLD ? getBoldFont() : getNormalFont());
				return view;
			}
		} catch (Throwable t) {
		}
		return null;
	}

	private Typeface getBoldFont() {
		if (FONT_BOLD == null) {
			FONT_BOLD = Typeface.createFromAsset(getAssets(), "Heavy.ttf");
		}
		return FONT_BOLD;
	}

	private Typeface getNormalFont() {
		if (FONT_NORMAL == null) {
			FONT_NORMAL = Typeface.createFromAsset(getAssets(), "Medium.ttf");
		}
		return FONT_NORMAL;
	}

	//show page with relative path
	private void showPage(int pathResId, String param) {
		// Fills the path template with the URL-encoded parameter, e.g. a search for tea & cake
		// becomes tea+%26+cake.
		showPage(param == null ? getString(pathResId) : getString(pathResId, URLEncoder.encode(param)));
	}

	//show page with relative path
	private void showPage(String path) {
		SlidingMenu menu = getSlidingMenu();
		if (menu.isMenuShowing() || menu.isSecondaryMenuShowing()) {
			showContent();
		}
		String url = this.baseUrl + path;
		try {
			// Resolves the path against the base, so relative paths join the site and absolute
			// URLs such as social links pass through unchanged. On failure, the plain
			// concatenation above stays.
			url = new URL(new URL(this.baseUrl), path).toString();
		} catch (Throwable t) {
		}
		// Home URLs show the native panel instead. Other pages load with the progress view shown,
		// and the page-finished hook flips to the web view and clears history.
		if (url.toLowerCase().matches(this.homeRegex)) {
			showHome(null);
		} else {
			this.web.loadUrl(url);
			this.clearHistory = true;
			this.flipOnLoad = true;
			this.progress.setVisibility(View.VISIBLE);
		}
	}

	//enter key hit on edittext
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Either search field runs the same search, after closing any open menu.
		hideKeyboard(v);
		showContent();
		showPage(R.string.search_path, v.getText().toString());
		return true;
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	//queue the error and show it if no error prompt is open
	public void onErrorResponse(final VolleyError error) {
		// Errors arrive from Volley callbacks and WebView clients. An error shows at once only
		// when no dialog is open; the rest wait for its dismissal.
		synchronized (this.errorQueue) {
			this.errorQueue.add(error);
			if (this.alert == null) {
				handleNextError();
			}
		}
	}
	
	//handle next error
	private void handleNextError() {
		synchronized (this.errorQueue) {
			// Called only with a non-empty queue: right after an add in onErrorResponse, or on
			// dismissal when the size is positive.
			final VolleyError error = this.errorQueue.poll();
			
			this.alert = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setPositiveButton(android.R.string.ok, null);
			
			// A no-connection error gets a fixed message and cancels any pending flip to the web
			// view.
			if (error instanceof NoConnectionError) {
				this.flipOnLoad = false;
				this.alert.setMessage("This app requires an internet connection.\n\nPlease try again later.");
			} else {
				// Falls back from the error's message to its cause's message, then to the cause's
				// own text, then to the error's own text.
				String message = error.getMessage();
				if (TextUtils.isEmpty(message)) {
					if (error.getCause() != null) {
						message = error.getCause().getMessage();
						error.getCause().printStackTrace();
						if (TextUtils.isEmpty(message)) {
							message = error.getCause().toString();
						}
					} else {
						message = error.toString();
					}
				}
				this.alert.setMessage(message);
			}
			
			AlertDialog dialog = this.alert.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					synchronized (MainActivity.this.errorQueue) {
						MainActivity.this.alert = null;
						// A connection failure discards the rest of the queue. It returns home if
						// both feeds exist, and finishes the activity if they don't.
						if (error instanceof NoConnectionError) {
							MainActivity.this.errorQueue.clear();
							if (homeFeed != null && navFeed != null) {
								showHome(null);
							} else {
								finish();
							}
						} else if (MainActivity.this.errorQueue.size() > 0) {
							handleNextError();
						}
					}
				}
			});
			dialog.show();

			Thread.dumpStack();
		}
	}

	//button handlers
	public void showInspiration(View v) {
		// Storing the feed's tick acknowledges the badge, so initCounters keeps it hidden until
		// the feed reports a different tick. The badge is hidden now as well.
		prefs.edit().putLong(INSPIRATION_TICKS, homeFeed.lastInspirationCountTicks).commit();
		showPage(homeFeed.quickNavItems.inspiration);
		findViewById(R.id.panel_inspiration_count).setVisibility(View.INVISIBLE);
	}

	public void showOffers(View v) {
		prefs.edit().putLong(OFFER_TICKS, homeFeed.lastOfferCountTicks).commit();
		showPage(homeFeed.quickNavItems.offers);
		findViewById(R.id.panel_offers_count).setVisibility(View.INVISIBLE);
	}

	public void showDirectory(View v) {
		prefs.edit().putLong(DIRECTORY_TICKS, homeFeed.lastDirectoryCountTicks).commit();
		showPage(homeFeed.quickNavItems.directory);
		findViewById(R.id.panel_directory_count).setVisibility(View.INVISIBLE);
	}

	public void showTradingHours(View v) {
		showPage(homeFeed.quickNavItems.tradingHours);
	}

	public void showGettingHere(View v) {
		showPage(homeFeed.quickNavItems.gettingHere);
	}

	public void showParking(View v) {
		showPage(homeFeed.quickNavItems.parking);
	}

	public void showContactNumber(View v) {
		// Hands the contact number to whatever app handles tel: links.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + homeFeed.quickNavItems.contactNumber)));
	}
	
	/**
	 * Social links go through showPage, which passes absolute URLs through unchanged and loads
	 * them in the main web view.
	 */
	public void showFacebook(View v) {
		showPage(homeFeed.social.facebook);
	}
	
	public void showYoutube(View v) {
		showPage(homeFeed.social.youtube);
	}
	
	public void showTwitter(View v) {
		showPage(homeFeed.social.twitter);
	}
	
	public void showPinterest(View v) {
		showPage(homeFeed.social.pinterest);
	}
	
	public void showGooglePlus(View v) {
		showPage(homeFeed.social.google);
	}
	
	public void showInstagram(View v) {
		showPage(homeFeed.social.instagram);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles push intents delivered to the already running activity.
		handlePushMessage(intent);
	}

	private void handlePushMessage(Intent intent) {
		// Only intents carrying a gcm_payload extra show anything, with the text taken from
		// gcm_message. Type 1 shows a plain alert, and type 2 adds a View button opening the
		// content page for the payload's id. Any other type shows nothing.
		String payload = intent.getStringExtra("gcm_payload");
		if (payload != null) {
			final GcmMessage gcm = new Gson().fromJson(payload, GcmMessage.class);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this)
				.setMessage(intent.getStringExtra("gcm_message"))
				.setTitle(R.string.app_name);
			switch (gcm.type) {
				case 1: {
					//text
					dlg.setPositiveButton(android.R.string.ok, null);
					dlg.show();
				} break;
				case 2: {
					//content page
					dlg.setNegativeButton("Close", null);
					dlg.setPositiveButton("View", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showPage(getString(R.string.gcm_content_url,gcm.id));
						}
					});
					dlg.show();
				} break;
				default : {
					
				} break;
			}
		}
	}
}
