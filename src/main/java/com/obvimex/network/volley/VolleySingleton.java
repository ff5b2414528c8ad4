/*
 * Builds one request queue, started at once, with no disk cache over HttpURLConnection, and an
 * ImageLoader whose memory cache is keyed by URL. getInstance creates it on the first call and
 * returns the same object after that.
 */
package com.obvimex.network.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

/**
 * One Volley request queue for the app, with an image loader that keeps images in memory only.
 */
public class VolleySingleton {

	private static VolleySingleton instance;
	private final ImageLoader imageLoader;

	private VolleySingleton() {
		// With NoCache no response is kept on disk, so bitmaps are held only by the LruCache
		// below.
		RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
		queue.start();
		imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
			// The LruCache has no sizeOf override, so it counts entries: at most 20 bitmaps are
			// kept, and the least recently used one is dropped first.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	/**
	 * Being synchronized stops two threads that call this first from building two queues; the
	 * context argument is not used.
	 */
	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleySingleton();
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
