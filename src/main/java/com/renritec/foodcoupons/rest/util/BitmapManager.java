package com.renritec.foodcoupons.rest.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.renritec.foodcoupons.rest.common.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews on a five-thread pool and keeps decoded bitmaps in a memory cache.
 * Observers receive the URL after each download attempt.
 */
public final class BitmapManager extends Observable {
	Bitmap placeholder;
	/**
	 * Weak keys let discarded views be collected. The latest URL recorded for a view decides
	 * whether a finished download is still shown.
	 */
	Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor;
	private LruCache<String, Bitmap> cache;

	/**
	 * Create BitmapManager with a memory cache sized from the device memory
	 * class.
	 * 
	 * @param context
	 */
	public BitmapManager(Context context) {

		final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// One eighth of the app heap in bytes, e.g. memory class 64 gives 64 * 1,048,576 / 8 =
		// 8,388,608.
		final int cacheSize = 1024 * 1024 * memClass / 8;
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected final int sizeOf(String key, Bitmap value) {
				// Entries are weighed in bytes so that they match the byte-based limit.
				return value.getRowBytes() * value.getHeight();
			}
		};

		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * Set placeholder bitmap that shows when bitmap will downloading
	 * 
	 * @param bitmap
	 */
	public final void setPlaceholder(Bitmap bitmap) {
		placeholder = bitmap;
	}

	/**
	 * Display bitmap in the UI, downloading it if necessary.
	 * 
	 * @param url
	 * @param view
	 */
	public final void display(final String url, final ImageView view, final int width, final int height) {
		if (TextUtils.isEmpty(url)) {
			view.setImageBitmap(placeholder);
		} else {
			// Recorded before the cache lookup, so a slower earlier download for this view is
			// ignored when it arrives.
			viewUrls.put(view, url);
			Bitmap bitmap = cache.get(url);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			} else {

				view.setImageBitmap(placeholder);
				// The handler binds to the calling thread's looper, so display must be called from
				// the UI thread.
				final Handler handler = new Handler() {

					@Override
					public final void handleMessage(Message message) {
						String tag = viewUrls.get(view);
						// Discards the result if the view has been given another URL in the
						// meantime.
						if (tag != null && tag.equals(url)) {
							if (message.obj != null) {
								view.setImageBitmap((Bitmap) message.obj);
							} else {
								view.setImageBitmap(placeholder);
							}
						}
					}
				};

				executor.submit(new Runnable() {
					@Override
					public final void run() {
						final Bitmap bmp = downloadBitmap(url, width, height);
						Message message = Message.obtain();
						message.obj = bmp;
						// Observers are notified on the worker thread, before the bitmap reaches
						// the view.
						setChanged();
						notifyObservers(url);
						handler.sendMessage(message);
					}
				});
			}

		}
	}

	/**
	 * Download the specified image from the Internet and put it in the cache.
	 * Returns null if an error occurs.
	 * 
	 * @param url
	 *            The URL of the image to download.
	 */
	final Bitmap downloadBitmap(String url, int width, int height) {
		try {
			URL aURL = new URL(url);

			final InputStream is = aURL.openStream();
			// The whole body is buffered so it can be decoded twice from memory.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try {
				int nRead;
				byte[] data = new byte[1024];
				while (-1 != (nRead = is.read(data))) {
					buffer.write(data, 0, nRead);
				}
			} finally {
				is.close();
			}

			byte[] target = buffer.toByteArray();

			// Find the correct scale value. It should be the power of 2.

			final BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(target), null, o);
			final int requiredSize = width < height ? width : height;

			int scale = 1;
			while (o.outWidth / scale / 2 >= requiredSize && o.outHeight / scale / 2 >= requiredSize) {
				scale *= 2;
			}

			// Decode with inSampleSize
			final BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(target), null, o2);

			if (bitmap != null)
				cache.put(url, bitmap);
			return bitmap;
		} catch (MalformedURLException e) {
			AppLog.error("BitmapManager", "downloadBitmap()", e);
		} catch (IOException e) {
			AppLog.error("BitmapManager", "downloadBitmap()", e);
		}

		// A null result makes the handler show the placeholder.
		return null;
	}

	/**
	 * Clears the image cache used internally to improve performance.
	 */
	public final void clearCache() {
		if (cache != null)
			cache.evictAll();
	}

}
