/*
 * Checks push registration with the site and incoming push messages under Robolectric. Each test
 * gets a fresh site server, an emptied Site.registrations list and a single thread executor that
 * Robolectric's AsyncTasks run on, so task counts show when a registration post has begun and when
 * it has ended. App.runStartedServices plays Android starting the services the app asked for; push
 * messages are RECEIVE intents sent the same way, and the resulting notification's tap intent is
 * delivered to the running activity.
 */
package au.com.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import site.Site;

/** Push registration with the site and push messages, through GCMService and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Set to null by a test that stops it early, so stopSite does not stop it a second time.
	 */
	private HttpServer site;
	/** Runs the app's AsyncTasks; its counts tell when RegisterTask has been handed on and when it has ended. */
	private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	@Before
	public void startSite() throws Exception {
		site = App.startSite();
		// The list is static and outlives each test, so it must be emptied before each one.
		Site.registrations.clear();
		// One thread with an unbounded queue runs the tasks one at a time, in the order they were
		// handed on.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void stopSite() {
		// Interrupts a task still running, such as a post that is still retrying, and drops any
		// that are queued.
		tasks.shutdownNow();
		if (site != null) {
			site.stop(0);
		}
	}

	@Test
	public void registersWithGcmThenWithTheSiteAgainAfterSignIn() throws Exception {
		MainActivity app = App.start();
		App.runStartedServices();
		// One completed task means the first post to the site has finished.
		App.idleUntil(() -> tasks.getCompletedTaskCount() == 1);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		String token = GCMRegistrar.getRegistrationId(app);
		assertEquals(1, Site.registrations.size());
		assertTrue(Site.registrations.get(0).contains("\"token\":\"" + token + "\""));
		assertTrue(Site.registrations.get(0).contains("\"deviceId\":"));
		// Before sign-in the registration carries the token and a device id but no customer id.
		assertFalse(Site.registrations.get(0).contains("customerId"));

		App.start();
		// A second start finds the device registered and asks for no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		WebView panel = (WebView) app.findViewById(R.id.web_login);
		shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, "native:signedin?customerid=1001&name=Jo&points=5");
		// Signing in posts a second time, now with the customer id and the same token.
		App.idleUntil(() -> tasks.getCompletedTaskCount() == 2);
		assertEquals(2, Site.registrations.size());
		assertTrue(Site.registrations.get(1).contains("\"customerId\":\"1001\""));
		assertTrue(Site.registrations.get(1).contains("\"token\":\"" + token + "\""));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void aFailedPostIsRetriedWithBackOffAndLeavesTheDeviceUnregistered() throws Exception {
		// With no server, every post fails.
		site.stop(0);
		site = null;
		MainActivity app = App.start();
		long started = System.currentTimeMillis();
		App.runStartedServices();
		// A task count of 1 means the registration task has been handed on; shutdown then lets it
		// finish its retries, and awaitTermination waits for them.
		App.idleUntil(() -> tasks.getTaskCount() == 1);
		tasks.shutdown();
		assertTrue(tasks.awaitTermination(60, TimeUnit.SECONDS));
		// The retries wait 2, 4, 8 and 16 seconds, doubling each time, so at least 30 s pass
		// before the task ends.
		assertTrue(System.currentTimeMillis() - started >= 2000 + 4000 + 8000 + 16000);
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void aPushMessageBecomesANotificationThatOpensItsDialog() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Drops the service start that setup asked for, so push runs only the message service.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		AlertDialog text = push(controller, "{\"type\":1}");
		assertEquals("Store hours changed", shadowOf(text).getMessage().toString());
		// A type 1 payload shows the text only, with no negative button.
		assertFalse(text.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

		AlertDialog page = push(controller, "{\"type\":2,\"id\":7}");
		assertNotEquals(text, page);
		// A type 2 payload gives a new dialog with a Close button.
		assertEquals("Close", page.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) controller.get().findViewById(R.id.web);
		// Its positive button loads the news page for the payload's id, 7 here.
		assertEquals("http://example.com/news.aspx?id=7", shadowOf(web).getLastLoadedUrl());

		// A type 3 payload shows no new dialog, so the latest one is still the page dialog.
		assertEquals(page, push(controller, "{\"type\":3}"));
	}

	@Test
	public void aPushWithNoTextOrExtrasStillNotifies() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
		App.runStartedServices();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		App.idleUntil(() -> shadowOf(manager).size() == 1);
		// With no message extra the notification is still posted, with no content text.
		assertNull(shadowOf(shadowOf(manager).getNotification(0)).getContentText());
	}

	/** GCM delivers a message; the user taps its notification, which reaches the running app. */
	private static AlertDialog push(ActivityController<MainActivity> controller, String payload) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "Store hours changed").putExtra("payload", payload));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears older notifications so the wait for one notification and index 0 both see only
		// this message's.
		manager.cancelAll();
		App.runStartedServices();
		App.idleUntil(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("Shopping Centre", shadowOf(notification).getContentTitle().toString());
		assertEquals("Store hours changed", shadowOf(notification).getContentText().toString());
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		// Delivers the tap's intent to the running activity, as a tap on the notification would.
		controller.newIntent(tapped);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
