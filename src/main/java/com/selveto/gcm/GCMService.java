/*
 * Handles push messaging registration with GCM and with an app server. registerForGCM either
 * starts GCM registration, whose onRegistered callback then posts to the server, or posts directly
 * through RegisterTask when a GCM id exists but the device is not flagged as registered on the
 * server. RegisterTask does that post on a background thread. The post is a JSON body holding
 * device id, token and an optional customer id, and it is retried up to five times with doubling
 * waits. Incoming messages become a notification that opens MainActivity with the message and
 * payload as extras.
 */
package com.selveto.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import au.com.torleno.MainActivity;
import au.com.torleno.R;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMService extends GCMBaseIntentService {
	private static final String TAG = "GCMService";
	private static final String USER_AGENT = "Android";
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	public static void registerForGCM(Activity context) {
		// Records the calling activity's class name in the "gcm" preferences.
		context.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putString("activity_class", context.getClass().getName())
				.commit();
		// These checks run first and throw when the device or manifest cannot support GCM, so
		// nothing after them runs in that case.
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		// An empty id means the device is not yet registered with GCM. Registration is
		// asynchronous, and its result arrives in onRegistered.
		if (regId.equals("")) {
			try {
				String senderId = context.getString(R.string.gcm_sender_id);
				GCMRegistrar.register(context, senderId);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			if (!GCMRegistrar.isRegisteredOnServer(context)) {
				// Device is already registered on GCM, needs to check if it is
				// registered on our server as well.
				new RegisterTask(context).execute();
			}
		}
	}

	public static void reRegisterOnServer(Activity context) {
		// Clearing the flag makes registerForGCM post to the server again whenever a GCM id
		// already exists.
		GCMRegistrar.setRegisteredOnServer(context, false);
		registerForGCM(context);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] { context.getString(R.string.gcm_sender_id) };
	}

	/**
	 * Register this account/device pair within the server.
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(TAG, "Device registered: regId = " + regId);
		new RegisterTask(context).execute();
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}

	/**
	 * Method called on receiving a new message from GCM.
	 * 
	 * <p>
	 * This just creates a notification in the notification bar.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		Bundle extras = intent.getExtras();
		// Falling back to an empty bundle lets the lookups below return null instead of failing.
		if (extras == null)
			extras = Bundle.EMPTY;
		// message: the text of the notification, which may be missing
		String message = extras.getString("message");
		String payload = extras.getString("payload");
		generateNotification(context, message, payload);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to be shown.
	 */
	private static void generateNotification(Context context, String message, String payload) {
		ApplicationInfo ai = context.getApplicationInfo();
		int icon = ai.icon;
		CharSequence title = ai.loadLabel(context.getPackageManager());
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity in the task rather than stacking another one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("gcm_message", message);
		notificationIntent.putExtra("gcm_payload", payload);
		// Using the message hash as request code keeps pending intents for different messages
		// apart. A missing message hashes as "null".
		PendingIntent intent = PendingIntent.getActivity(context, String.valueOf(message).hashCode(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setWhen(when)
				.setContentTitle(title).setContentText(message).setContentIntent(intent).getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 0 means each new notification replaces the previous one.
		notificationManager.notify(0, notification);
	}

	private static boolean registerWithServer(Context context, final String regId, final String deviceId,
			String customerId) {
		// post this device's GCM token to the app server
		Map<String, String> params = new HashMap<String, String>();
		if (customerId != null) {
			params.put("customerId", customerId);
		}
		params.put("deviceId", deviceId);
		params.put("token", regId);

		// The first wait is 2000 to 2999 ms and doubles after each failure. Starting from 2500,
		// the waits are 2500, 5000, 10000 and 20000 across the four gaps between five attempts.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		// R.bool.staging selects the staging server instead of the live site
		Resources resources = context.getResources();
		boolean staging = resources.getBoolean(R.bool.staging);
		// The endpoint is the prefix, then the staging or live host, then the registration path.
		String endPoint = context.getString(R.string.site_prefix) + context.getString(staging ? R.string.staging_url : R.string.site_url)
				+ context.getString(R.string.gcm_reg_url);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				post(endPoint, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// There is no wait after the final failed attempt.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// The interrupt flag is restored and the retries are abandoned.
					Thread.currentThread().interrupt();
					return false;
				}
				backoff *= 2;
			}
		}
		return false;
	}

	private static void post(String endpoint, Map<String, String> params) throws IOException, JSONException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			// This exception is caught by the retry loop like any other, so a bad URL still uses
			// up all attempts.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}

		JSONObject object = new JSONObject();
		for (Map.Entry<String, String> param : params.entrySet()) {
			object.put(param.getKey(), param.getValue());
		}

		String payload = object.toString();

		// constructs the POST body using the parameters
		byte[] bytes = payload.getBytes();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming requires the body written below to be exactly bytes.length
			// long.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			// handle the response
			int status = conn.getResponseCode();
			// Only 200 counts as success; any other status throws, which makes registerWithServer
			// retry.
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static class RegisterTask extends AsyncTask<Void, Void, Void> {
		private Context context;

		private RegisterTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String deviceId = getUniqueDeviceId(context);
				String regToken = GCMRegistrar.getRegistrationId(context);

				// The customer id comes from the preferences named after MainActivity; when it is
				// null, it is left out of the request.
				String customerId = context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE)
						.getString("customerid", null);
				if (registerWithServer(context, regToken, deviceId, customerId)) {
					GCMRegistrar.setRegisteredOnServer(context, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// registration failed unexpectedly, so drop the GCM registration
				GCMRegistrar.unregister(context);
			}
			return null;
		}

	}

	/**
	 * Builds a stable id by joining the Wi-Fi MAC address, the telephony device id and ANDROID_ID
	 * into a list string such as "[a, b, c]", with a missing value shown as "null". That string is
	 * hashed into a name-based UUID, so the same inputs always give the same id.
	 */
	private static String getUniqueDeviceId(Context context) {
		ArrayList<String> ids = new ArrayList<String>();
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = wm.getConnectionInfo();
		ids.add(connectionInfo == null ? null : connectionInfo.getMacAddress());
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ids.add(telephonyManager.getDeviceId());
		ids.add(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		UUID uuid = UUID.nameUUIDFromBytes(ids.toString().getBytes());
		return uuid.toString();
	}
}
