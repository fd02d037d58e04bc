/*
 * Loads images into ImageViews from a file cache in the app's files directory, falling back to a
 * background HTTP download. loadBitmap records which URL each view last asked for, decodes a
 * cached file on the calling thread if one exists, and otherwise starts a thread that calls
 * downloadBitmap and posts the result to the main looper. The posted bitmap is applied only if the
 * view still maps to the same URL, so a view reused for another address keeps its newer image.
 * downloadBitmap writes the cache file that later loadBitmap calls read, and cacheFile gives both
 * the same path.
 */
package com.lanvimex.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 异步图片加载：先找应用文件目录下按 FileUtils.getFileName(url) 缓存的文件，没有时在工作线程下载并保存
 */
public class BitmapManager {

	/**
	 * Static, so the URL check works across BitmapManager instances, such as the new one
	 * UIHelper.showUserFace creates on every call; weak keys let discarded views drop out, and the
	 * synchronized wrapper serialises access from different callers.
	 */
	private static Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Bitmap defaultBmp;

	public BitmapManager(Bitmap def) {
		this.defaultBmp = def;
	}

	public void loadBitmap(String url, ImageView imageView) {
		loadBitmap(url, imageView, this.defaultBmp);
	}

	/**
	 * 加载图片；下载期间显示默认图片（为 null 时保留原图）。视图被复用于其他地址后，旧的结果不再显示
	 */
	public void loadBitmap(final String url, final ImageView imageView, Bitmap defaultBmp) {
		// Recorded before any early return, so a cache hit also replaces an older pending URL, and
		// a late download for that older URL is then ignored.
		imageViews.put(imageView, url);
		final Context context = imageView.getContext();
		File file = cacheFile(context, url);
		// Decoding here runs on the calling thread; a file that exists but cannot be decoded gives
		// null and falls through to a fresh download.
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (defaultBmp != null)
			imageView.setImageBitmap(defaultBmp);
		// Bound to the main looper so the view is only touched on the UI thread, whatever thread
		// called loadBitmap.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final Bitmap bmp = downloadBitmap(context, url);
				handler.post(new Runnable() {
					public void run() {
						// Example: a list row asks for a.png, is recycled and asks for b.png; when
						// a.png finishes, the map holds b.png, so the stale bitmap is dropped. A
						// failed download leaves the default image in place.
						if (bmp != null && url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		}.start();
	}

	private static File cacheFile(Context context, String url) {
		return new File(context.getFilesDir(), FileUtils.getFileName(url));
	}

	/**
	 * 下载图片并保存到缓存文件，失败时返回 null
	 */
	public static Bitmap downloadBitmap(Context context, String url) {
		// Example: a URL ending in /covers/c.png is stored as c.png inside the app's files
		// directory, because only the part after the last separator is kept.
		File file = cacheFile(context, url);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Both limits are in milliseconds, so connecting and reading may each take up to 20
			// seconds before an IOException ends the download.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// A non-200 status returns before the file is opened, so an existing cache file is
			// left untouched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			// The whole body is read into memory and then written, replacing any earlier file of
			// the same name; try-with-resources closes both streams even on failure.
			try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(is.readAllBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Decoding from the saved file means the returned bitmap matches what later cache hits
		// will read; a body that is not an image yields null.
		return BitmapFactory.decodeFile(file.getPath());
	}
}
