/*
 * Client that fetches JSON feeds through a Volley queue backed by a disk cache, parses them with
 * Gson into the feed classes, and loads network images through that same cache. Feed and image
 * cache expiry comes from the home feed's cacheExpiresAt rather than from HTTP headers alone. Each
 * queued request's URL is tracked in activeRequests. The delivery and finish hooks remove it, and
 * when the set empties they run the callback from notifyWhenComplete on the UI thread once. The
 * constructor starts the queue, so requests may be added as soon as it returns.
 */
package au.com.torleno;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

public class QICAPI {
    /**
     * Feed paths are appended to this as plain strings, while image paths are resolved against it
     * with URL rules, so a relative image path without a leading slash replaces the last segment
     * of this base.
     */
    private String baseUrl;
    /**
     * The trailing 'Z' is a quoted literal, not a zone pattern, so the deserializer sets UTC
     * before every parse. Feeds are parsed on several network threads, so each parse holds it.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    /**
     * Runs four network dispatcher threads, and its deliveries are posted to the main looper.
     */
    private RequestQueue queue;
    /**
     * Stores bitmaps in the same disk cache as the feeds, under the keys ImageLoader builds for
     * them.
     */
    private ImageLoader.ImageCache imageCache;
    private ImageLoader imageLoader;
    /**
     * Parses feed dates with the custom adapter. A date that fails to parse becomes a null field
     * instead of failing the whole feed.
     */
    private Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
                    Date d = null;
                    synchronized (formatter) {
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try { d = formatter.parse(element.getAsString()); } catch (Throwable t) { t.printStackTrace(); }
                    }
                    return d;
                }
            }).create();
    /**
     * Static and overwritten by each constructed instance; every GsonRequest sends it as its
     * User-Agent.
     */
    private static String userAgentString;
    /**
     * Holds URLs, so two in-flight requests for the same URL count once and the first completion
     * removes it. The onComplete field is read and written only under this set's monitor.
     */
    private HashSet<String> activeRequests = new HashSet<>();
    /**
     * One-shot callback, cleared as soon as it has been handed to the UI thread.
     */
    private Runnable onComplete;

    public QICAPI(final Activity context, String url) {
        baseUrl = url;

        // Computed before any request can be queued, so getHeaders always finds it set.
        userAgentString = getUserAgent(context);

        DiskBasedCache diskCache = new DiskBasedCache(new File(context.getCacheDir(), "volley")) {
            @Override
            public synchronized void put(String key, Entry entry) {
                // Entries without their own expiry inherit the home feed's expiry
                if (MainActivity.homeFeed != null && MainActivity.homeFeed.cacheExpiresAt != null) {
                    long feedExpiry = MainActivity.homeFeed.cacheExpiresAt.getTime();
                    // A ttl of 0 means the response carried no usable expiry. Volley compares ttl
                    // against the current epoch milliseconds, so the feed's absolute expiry time
                    // is used directly. Entries put before a home feed exists keep whatever ttl
                    // they had.
                    if (entry.ttl == 0) entry.ttl = feedExpiry;
                    if (entry.softTtl == 0) entry.softTtl = feedExpiry;
                }
                super.put(key, entry);
            }
        };
        
        queue = new RequestQueue(diskCache, new BasicNetwork(new HurlStack()), 4,
            new ExecutorDelivery(new Handler(Looper.getMainLooper())){
                @Override
                public void postResponse(Request<?> request, Response<?> response, Runnable runnable) {
                    // Responses arrive on several dispatcher threads, so each one holds the set
                    // until its response, and any onComplete, is posted.
                    synchronized (activeRequests) {
                        // An intermediate response is a soft-expired cache hit delivered while a
                        // network refresh is still running. Its URL stays tracked so completion
                        // waits for the fresh result.
                        if (!response.intermediate)
                            activeRequests.remove(request.getUrl());
                        super.postResponse(request, response, runnable);
                        // Example: with A and B tracked, A's response leaves one URL and nothing
                        // runs. B's response then leaves zero, so onComplete runs and is cleared.
                        // A callback registered while the set is already empty waits for the next
                        // completion.
                        if (onComplete != null && activeRequests.size() == 0) {
                            context.runOnUiThread(onComplete);
                            onComplete = null;
                        }
                    }
                }

                @Override
                public void postError(Request<?> request, VolleyError error) {
                    synchronized (activeRequests) {
                        // Errors have no intermediate form, so the URL is always removed here.
                        activeRequests.remove(request.getUrl());
                        super.postError(request, error);
                        if (onComplete != null && activeRequests.size() == 0) {
                            context.runOnUiThread(onComplete);
                            onComplete = null;
                        }
                    }
                }
            })
        {
            @Override
            public Request add(Request req) {
                synchronized (activeRequests) {
                    // The URL is recorded before the request is queued. Recording it afterwards
                    // could let a quick cache-hit delivery remove it first and then leave it
                    // tracked.
                    activeRequests.add(req.getUrl());
                }
                return super.add(req);
            }
        };

        // A request cancelled before delivery (an image view recycled or given a new URL) gets
        // no response or error, so it leaves the tracked URLs when it finishes.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                synchronized (activeRequests) {
                    // Only cancelled requests count here. remove returns false when postResponse
                    // or postError already took the URL out, so the callback cannot fire twice for
                    // one request.
                    if (request.isCanceled() && activeRequests.remove(request.getUrl())
                            && onComplete != null && activeRequests.size() == 0) {
                        context.runOnUiThread(onComplete);
                        onComplete = null;
                    }
                }
            }
        });
        // Starts the cache and network dispatchers.
        queue.start();

        imageCache = new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String s) {
                Cache.Entry entry = diskCache.get(s);
                // Decodes from disk on every lookup. A miss returns null, which makes ImageLoader
                // fetch the image over the network.
                return entry == null || entry.data == null ? null : BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            }

            @Override
            public void putBitmap(String s, Bitmap bitmap) {
                Cache.Entry e = new Cache.Entry();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect and the stored bytes
                // reproduce the decoded bitmap exactly.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                e.data = baos.toByteArray();
                // MainActivity.homeFeed and its cacheExpiresAt must be set by the time any image
                // is cached.
                e.softTtl = e.ttl = MainActivity.homeFeed.cacheExpiresAt.getTime();
                diskCache.put(s, e);
            }
        };
        // Image fetches go through the same queue, so they are tracked in activeRequests and count
        // toward onComplete.
        imageLoader = new ImageLoader(queue, imageCache);
    }

    /**
     * Volley's ImageLoader.get must be called on the main thread. It returns the bitmap only when
     * the image cache already holds it. Otherwise it returns null and leaves a background fetch
     * running, whose result is discarded by the empty listener.
     */
    public Bitmap getCachedBitmap(String s)
    {
        return imageLoader.get(s, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {

            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }, 0, 0).getBitmap();
    }

    /**
     * customerId is appended as is, so it must already be URL-safe. A null value omits the query.
     */
    public void getHomeFeed(String customerId, Response.Listener<HomeFeed> onResponse, Response.ErrorListener onError) {
        String url = "/feeds/app/home";
        if (customerId != null)
            url += "?customerid=" + customerId;
        queue.add(new GsonRequest<>(url, HomeFeed.class, onResponse, onError));
    }

    public void getNavigationFeed(Response.Listener<NavigationFeed> onResponse, Response.ErrorListener onError) {
        queue.add(new GsonRequest<>("/feeds/app/navigation", NavigationFeed.class, onResponse, onError));
    }

    /**
     * The view must be a NetworkImageView. A cast failure or malformed URL is printed and leaves
     * the view unchanged. An absolute imageUrl is used as given.
     */
    public void loadImage(View networkImageView, String imageUrl) {
        try {
            URL url = new URL(new URL(baseUrl), imageUrl);
            ((NetworkImageView) networkImageView).setImageUrl(url.toString(), imageLoader);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns true only when no checked URL was missing from the cache. Missing images are
     * fetched, each failure is forwarded to onError, and false is returned. An entry whose URL
     * cannot be built is printed and skipped without clearing allLoaded.
     */
    public boolean preloadImages(HomeFeed.ImageLink[] images, Response.ErrorListener onError)
    {
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {

            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onError.onErrorResponse(volleyError);
            }
        };

        boolean allLoaded = true;
        for(HomeFeed.ImageLink image : images)
        {
            try {
                URL url = new URL(new URL(baseUrl), image.imageUrl);
                // Width and height 0 match the key that get(url, listener) uses, so this checks
                // the same entry that the fetch below would fill.
                if (!imageLoader.isCached(url.toString(), 0, 0))
                {
                    allLoaded = false;
                    imageLoader.get(url.toString(), listener);
                }

                // Only BGImageLink entries carry a second, background image to preload.
                if (image instanceof HomeFeed.BGImageLink)
                {
                    url = new URL(new URL(baseUrl), ((HomeFeed.BGImageLink) image).backgroundImageUrl);
                    if (!imageLoader.isCached(url.toString(), 0, 0)) {
                        allLoaded = false;
                        imageLoader.get(url.toString(), listener);
                    }
                }
            }catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        return allLoaded;
    }

    /**
     * Replaces any earlier callback that has not yet run.
     */
    public void notifyWhenComplete(Runnable callback) {
        synchronized (activeRequests) {
            onComplete = callback;
        }
    }

    /**
     * Shared response envelope. When error is true, the response is turned into a ServerError
     * carrying message. cacheExpiresAt sets the expiry of cached feeds and images.
     */
    public static class CachedFeed {
        public boolean error;
        public int errorCode;
        public String debugMessage;
        public String message;
        public Date cacheExpiresAt;
    }

    public static class Link {
        public String title;
        public String url;
    }

    public static class HomeFeed extends CachedFeed {
        public HomeFeed.QuickNavItems quickNavItems;
        public HomeFeed.ImageLink[] aFeature;
        public HomeFeed.BGImageLink[] offers;
        public HomeFeed.ImageLink[] brandiqBanners;
        public HomeFeed.Social social;
        public int newOfferCount;
        public int newDirectoryCount;
        public int newInspirationCount;

        public String newInspirationImageUrl;
        public String newOfferImageUrl;
        public String newDirectoryImageUrl;
        public long lastInspirationCountTicks;
        public long lastOfferCountTicks;
        public long lastDirectoryCountTicks;

        public static class QuickNavItems {
            public String contactNumber;
            public String gettingHere;
            public String parking;
            public String tradingHours;
            public String offers;
            public String directory;
            public String inspiration;
        }

        public static class Social {
            public String facebook;
            public String twitter;
            public String instagram;
            public String google;
            public String pinterest;
            public String youtube;
        }

        public static class ImageLink extends Link {
            public String imageUrl;
        }

        public static class BGImageLink extends ImageLink {
            public String backgroundImageUrl;
        }
    }

    public static class NavigationFeed extends CachedFeed {
        public NavigationFeed.MenuItem[] menu;

        /**
         * Items nest through their own items array, forming a menu tree.
         */
        public static class MenuItem extends Link {
            public int type;
            public NavigationFeed.MenuItem[] items;
        }
    }

    /**
     * Parses feeds on a network thread and delivers them to the listener on the main thread.
     */
    private class GsonRequest<T extends CachedFeed> extends Request<T> {
        private Response.Listener onResponse;
        private Class<T> responseClass;

        public GsonRequest(String url, Class<T> objectClass, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            // The concatenated full URL is also the key tracked in activeRequests.
            super(Method.GET, baseUrl + url, errorListener);
            onResponse = listener;
            responseClass = objectClass;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
            Response<T> result;
            try {
                // Volley takes the charset from the Content-Type header and falls back to
                // ISO-8859-1 when the header names none.
                String json = new String(
                        networkResponse.data,
                        HttpHeaderParser.parseCharset(networkResponse.headers));

                // Gson returns null for an empty body. The following ro.error then throws and ends
                // in the Throwable branch as a VolleyError.
                T ro = gson.fromJson(json, responseClass);
                if (ro.error) {
                    // The ServerError keeps the raw network response, and the feed's message
                    // travels as its cause.
                    ServerError error = new ServerError(networkResponse);
                    error.initCause(new Exception(ro.message));
                    result = Response.error(error);
                } else {
                    Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(networkResponse);
                    // The feed's cacheExpiresAt replaces the header-derived expiry for both soft
                    // and hard expiry. A null date ends in the Throwable branch. A no-cache or
                    // no-store header gives no entry, and the feed is delivered uncached.
                    long expiresAt = ro.cacheExpiresAt.getTime();
                    if (entry != null)
                        entry.softTtl = entry.ttl = expiresAt;
                    result = Response.success(ro, entry);
                }
            } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
            } catch (JsonSyntaxException e) {
                result = Response.error(new ParseError(e));
            } catch (Throwable t) {
                // Catches anything else, such as a null date or a response class that cannot be
                // built.
                result = Response.error(new VolleyError(t));
            }

            return result;
        }

        @Override
        protected void deliverResponse(T response) {
            // Runs on the main thread through the custom delivery, after parseNetworkResponse
            // succeeded.
            onResponse.onResponse(response);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Request's default headers are an immutable empty map, so a fresh map is built to
            // take the User-Agent.
            HashMap<String, String> map = new HashMap<String, String>();
            Map<String, String> superMap = super.getHeaders();
            if (superMap != null)
                map.putAll(superMap);
            map.put("User-Agent", userAgentString);
            return map;
        }
    }

    /**
     * Fills R.string.user_agent with the app name, version, OS release and locale, in that order.
     * The version name is looked up for APPLICATION_ID. If that lookup throws, the version code
     * string is used instead.
     */
    public static String getUserAgent(Context context) {
        String name = context.getString(R.string.app_name);
        String version = Integer.toString(BuildConfig.VERSION_CODE);
        String osVersion = Build.VERSION.RELEASE;
        String language = context.getResources().getConfiguration().locale.toString();
        try {
            version = context.getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, 0).versionName;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return context.getString(R.string.user_agent, name, version, osVersion, language);
    }
}
