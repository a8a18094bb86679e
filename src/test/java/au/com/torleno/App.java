package au.com.torleno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import site.Site;

/** Plays the host's part for the start and the tests: the site stand-in, the WebView engine, time. */
final class App {
	private App() {
	}

	/** The site stand-in on the port that http.proxyPort names. */
	static HttpServer startSite() throws IOException {
		return Site.start(Integer.getInteger("site.port"), new File("stubs/site"));
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Reports the side panel page finished, as the WebView engine would. */
	static void sidePanelFinished(MainActivity app) {
		WebView panel = (WebView) app.findViewById(R.id.web_login);
		shadowOf(panel).getWebViewClient().onPageFinished(panel, shadowOf(panel).getLastLoadedUrl());
	}

	/** Starts the services that the app asked for, as Android would: the manifest picks the class. */
	static void runStartedServices() throws ClassNotFoundException {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			String name = application.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	/** Runs the main looper, 100 ms at a time, until done holds. */
	static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the app against the site and waits until the home screen is filled and the splash gone. */
	static MainActivity home() {
		final MainActivity app = start();
		sidePanelFinished(app);
		idleUntil(() -> app.findViewById(R.id.splash).getVisibility() != View.VISIBLE);
		return app;
	}
}
