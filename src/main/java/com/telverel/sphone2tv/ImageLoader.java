package com.telverel.sphone2tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Loads thumbnails of image files on one background thread, scaled down by a power of two to
 * about size pixels, and keeps them in a bounded in-memory cache keyed by path. A view shows
 * R.drawable.stub until its bitmap arrives; a late bitmap is set only while the view's tag
 * still names the same path (PhotoAdapter tags each view with its path).
 */
public class ImageLoader {
	/**
	 * Beyond this many bitmaps, the least recently used one is evicted.
	 */
	private static final int MAX_CACHED = 64;

	private static class Job {
		String url;
		Activity activity;
		ImageView view;
	}

	private final int size;
	private final LinkedList<Job> queue = new LinkedList<Job>();
	/**
	 * Access order is true, so a get also counts as use when choosing what to evict.
	 */
	private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > MAX_CACHED;
		}
	};
	private Thread thread = null;

	public ImageLoader(Context context, int size) {
		// A size of zero or less falls back to 96 pixels.
		this.size = size > 0 ? size : 96;
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		Bitmap bmp;
		synchronized (cache) {
			bmp = cache.get(url);
		}
		if (bmp != null) {
			imageView.setImageBitmap(bmp);
			return;
		}
		imageView.setImageResource(R.drawable.stub);
		Job job = new Job();
		job.url = url;
		job.activity = activity;
		job.view = imageView;
		synchronized (queue) {
			// A view shows one path at a time, so an older request for the same view is dropped.
			for (int i = queue.size()-1; i >= 0; i--) {
				if (queue.get(i).view == imageView)
					queue.remove(i);
			}
			// Newest requests go first, so rows on screen now load before rows already scrolled
			// away.
			queue.addFirst(job);
			// Only one loader thread runs at a time; it is started on the first request after
			// construction or after stopThread.
			if (thread == null) {
				thread = new Thread("ImageLoader") {
					public void run() {
						loadLoop(this);
					}
				};
				thread.setPriority(Thread.NORM_PRIORITY-1);
				thread.start();
			}
			queue.notifyAll();
		}
	}

	private void loadLoop(Thread self) {
		while (true) {
			Job job;
			synchronized (queue) {
				// A thread retired by stopThread sees thread != self and exits, even if a later
				// DisplayImage has started a new thread.
				while (queue.isEmpty() && thread == self) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (thread != self)
					return;
				job = queue.removeFirst();
			}
			final Bitmap bmp = decodeFile(job.url);
			// A failed decode is not cached and the view keeps the stub; a later DisplayImage
			// tries again.
			if (bmp == null)
				continue;
			synchronized (cache) {
				cache.put(job.url, bmp);
			}
			final Job j = job;
			j.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (j.url.equals(j.view.getTag()))
						j.view.setImageBitmap(bmp);
				}
			});
		}
	}

	private Bitmap decodeFile(String path) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			if (o.outWidth <= 0 || o.outHeight <= 0)
				return null;
			int scale = 1;
			// Example: a 1000x800 image with size 96 gets scale 8 and decodes to 125x100, because
			// halving once more would give 62 pixels.
			while (o.outWidth/(scale*2) >= size && o.outHeight/(scale*2) >= size)
				scale *= 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeFile(path, o2);
		} catch (Exception e) {
			Log.e("AWSENDER", "ImageLoader:: decode " + path, e);
		} catch (OutOfMemoryError e) {
			Log.e("AWSENDER", "ImageLoader:: out of memory " + path);
			// After running out of memory, every cached bitmap is dropped and this image stays
			// undecoded.
			clearCache();
		}
		return null;
	}

	/**
	 * Drops the cached bitmap of url; true when there was one.
	 */
	public boolean clearCacheFromUrl(String url) {
		synchronized (cache) {
			return cache.remove(url) != null;
		}
	}

	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * Ends the loader thread and drops the pending requests; a later DisplayImage starts a new one.
	 */
	public void stopThread() {
		synchronized (queue) {
			queue.clear();
			if (thread != null)
				thread.interrupt();
			thread = null;
			queue.notifyAll();
		}
	}
}
