/*
 * Tests QICAPI's feed rules against a local HttpServer that answers every path with whatever body
 * a test last set and counts each request it receives. The homeFeed helper calls getHomeFeed and
 * waits until either the success or the error callback has stored a result. body and hits are
 * written and read across the test thread and the server's handler thread, hence volatile.
 */
package au.com.torleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** QICAPI's feed rules, against a server in the site's place that answers with the body a test sets. */
@RunWith(RobolectricTestRunner.class)
public class QICAPITest {
	/**
	 * Set by the test thread and read on the server's handler thread.
	 */
	private static volatile String body;
	private static volatile int hits;
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binds to loopback on the site port, the same one App.startSite uses.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("site.port")), 0);
		server.createContext("/", exchange -> {
			hits++;
			// Every path, images included, gets the same body.
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void aFeedWithTheErrorFlagOrABadExpiryFails() {
		QICAPI api = new QICAPI(Robolectric.buildActivity(Activity.class).get(), "http://example.com");
		body = "{\"error\":true,\"message\":\"Feed offline\"}";
		Object result = homeFeed(api, "1");
		assertTrue(result instanceof ServerError);
		// An error flag in the body ends as a ServerError whose cause carries the feed's message.
		assertEquals("Feed offline", ((VolleyError) result).getCause().getMessage());

		body = "{\"error\":false,\"cacheExpiresAt\":\"tomorrow\",\"newOfferCount\":3}";
		// An expiry that does not parse also ends the request in an error.
		assertTrue(homeFeed(api, "2") instanceof VolleyError);
	}

	@Test
	public void aFeedIsCachedUntilItsExpiry() {
		QICAPI api = new QICAPI(Robolectric.buildActivity(Activity.class).get(), "http://example.com");
		body = feed(System.currentTimeMillis() + 3600000L);
		// An expiry one hour ahead: the first call fetches and the repeat for the same customer
		// adds no hit.
		assertEquals(3, ((QICAPI.HomeFeed) homeFeed(api, "1")).newOfferCount);
		int fetched = hits;
		homeFeed(api, "1");
		assertEquals(fetched, hits);

		body = feed(System.currentTimeMillis() - 1000L);
		// Customer 2 keeps customer 1's cached entry out of play; with an expiry already past,
		// both calls fetch, so hits rise by 2.
		homeFeed(api, "2");
		homeFeed(api, "2");
		assertEquals(fetched + 2, hits);
	}

	@Test
	public void theCallbackStillFiresWhenAnImageViewDropsItsLoad() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		QICAPI api = new QICAPI(activity, "http://example.com");
		NetworkImageView view = new NetworkImageView(activity);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		MainActivity.homeFeed = new QICAPI.HomeFeed();
		MainActivity.homeFeed.cacheExpiresAt = new Date();
		body = "";
		// The dispatchers wait until the view has dropped its first load, as a busy queue would.
		RequestQueue queue = ReflectionHelpers.getField(api, "queue");
		// Stopped, the queue holds both loads.
		queue.stop();
		api.loadImage(view, "/images/old.png");
		// The second load on the same view drops the first.
		api.loadImage(view, "/images/new.png");
		final boolean[] complete = new boolean[1];
		// notifyWhenComplete must still fire once the queue runs, even though one load was
		// dropped.
		api.notifyWhenComplete(() -> complete[0] = true);
		queue.start();
		App.idleUntil(() -> complete[0]);
	}

	private static String feed(long expiresAt) {
		// Expiry text is formatted in UTC, with a literal T between date and time and a trailing
		// Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "{\"error\":false,\"cacheExpiresAt\":\"" + format.format(new Date(expiresAt)) + "\",\"newOfferCount\":3}";
	}

	/** The feed, or the error that the request ended in. */
	private static Object homeFeed(QICAPI api, String customerId) {
		// A one element array lets the lambdas store the result; the wait needs a callback to
		// store a non-null value.
		final Object[] result = new Object[1];
		api.getHomeFeed(customerId, feed -> result[0] = feed, error -> result[0] = error);
		App.idleUntil(() -> result[0] != null);
		return result[0];
	}
}
