/*
 * One eager singleton maps URLs to soft references, and getBitmap, put and prepare all synchronize
 * on it, so any thread may use it. A lookup returns null both for an unknown URL and for one whose
 * bitmap has been reclaimed. prepare removes the reclaimed entries so the map does not keep piling
 * up empty references.
 */
package com.pelrirex.traveller.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Process-wide image cache keyed by URL. Bitmaps are held softly, so memory pressure may drop them.
 */
public class BitmapCache {
	private static final BitmapCache instance = new BitmapCache();
	private final Map<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();

	private BitmapCache() {
	}

	public static BitmapCache getInstance() {
		return instance;
	}

	public synchronized Bitmap getBitmap(String url) {
		SoftReference<Bitmap> ref = bitmaps.get(url);
		return ref == null ? null : ref.get();
	}

	public boolean hasBitmap(String url) {
		// Not atomic with a later put or getBitmap, so the answer may be stale by the time the
		// caller acts on it.
		return getBitmap(url) != null;
	}

	public synchronized void put(String url, Bitmap bitmap) {
		bitmaps.put(url, new SoftReference<Bitmap>(bitmap));
	}

	/** Drops the entries whose bitmaps were reclaimed, before a pass of lookups. */
	public synchronized void prepare() {
		for (Iterator<SoftReference<Bitmap>> it = bitmaps.values().iterator(); it.hasNext();) {
			if (it.next().get() == null) {
				it.remove();
			}
		}
	}
}
