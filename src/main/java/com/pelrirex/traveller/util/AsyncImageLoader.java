/*
 * Each holder type has its own loadImage overload, which captures the holder and hands that
 * holder's display step to fetch. fetch queues the work on one SerialExecutor. A cached bitmap
 * skips the download, and a failed or null download posts nothing, so the holder keeps whatever it
 * showed before. After release, fetch quietly drops new requests.
 */
package com.pelrirex.traveller.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.pelrirex.traveller.holder.GridItemHolder;
import com.pelrirex.traveller.holder.ImageLinearHolder;
import com.pelrirex.traveller.holder.ImageTextCellHolder;
import com.pelrirex.traveller.holder.ImageTextHolder;
import com.pelrirex.traveller.holder.RelativeItemHolder;
import com.pelrirex.traveller.holder.SimpleItemHolder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloads a holder's imageUrl on a background thread into BitmapCache, then posts the holder's
 * own loadImage to the given (UI) handler, which shows the cached bitmap.
 */
public class AsyncImageLoader {
	/**
	 * The LinkedBlockingQueue has no bound, so requests are queued rather than refused for lack of
	 * room.
	 */
	private final SerialExecutor executor = new SerialExecutor(new LinkedBlockingQueue<Runnable>());

	public AsyncImageLoader() {
		// Lets idle core threads end after their keep-alive time, so an idle loader holds no
		// thread.
		executor.allowCoreThreadTimeOut(true);
	}

	public void loadImage(Handler handler, final GridItemHolder holder, final Context context) {
		fetch(handler, holder.imageUrl, new Runnable() {
			public void run() {
				holder.loadImage(context);
			}
		});
	}

	public void loadImage(Handler handler, final ImageLinearHolder holder, final Context context) {
		fetch(handler, holder.imageUrl, new Runnable() {
			public void run() {
				holder.loadImage(context);
			}
		});
	}

	public void loadImage(Handler handler, final ImageTextCellHolder holder, final Context context) {
		fetch(handler, holder.imageUrl, new Runnable() {
			public void run() {
				holder.loadImage(context);
			}
		});
	}

	public void loadImage(Handler handler, final ImageTextHolder holder, final Context context) {
		fetch(handler, holder.imageUrl, new Runnable() {
			public void run() {
				holder.loadImage(context);
			}
		});
	}

	public void loadImage(Handler handler, final RelativeItemHolder holder) {
		fetch(handler, holder.imageUrl, new Runnable() {
			public void run() {
				holder.loadImage();
			}
		});
	}

	public void loadImage(Handler handler, final SimpleItemHolder holder) {
		fetch(handler, holder.imageUrl, new Runnable() {
			public void run() {
				holder.loadImage();
			}
		});
	}

	/** Stops the downloads not yet done; call it when the screen is destroyed. */
	public void release() {
		executor.shutdownNow();
	}

	private void fetch(final Handler handler, final String url, final Runnable show) {
		// Requests after release are dropped here rather than handed to an executor that has been
		// shut down.
		if (executor.isShutdown()) {
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				BitmapCache cache = BitmapCache.getInstance();
				// hasBitmap and put take the lock separately, so two requests for one URL may both
				// download, and the second put then replaces the first entry.
				if (!cache.hasBitmap(url)) {
					try {
						Bitmap bitmap = AppHelper.fetchBitmap(url);
						// A null bitmap returns without posting, so the holder's display step
						// never runs for that URL.
						if (bitmap == null) {
							return;
						}
						cache.put(url, bitmap);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				// The display step runs on the handler's thread; with the UI handler, the holder
				// can touch its views there.
				handler.post(show);
			}
		});
	}
}
