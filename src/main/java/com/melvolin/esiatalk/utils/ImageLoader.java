/*
 * Loads bitmaps for ImageViews on a pool of two background threads and applies each result on the
 * main thread. loadImage checks the optional LruCache first; on a miss it shows the loading image
 * and runs the subclass's processBitmap off the UI thread. The view's tag records which data the
 * view wants now, so a late result for older data is dropped. Call addImageCache before loading
 * for results to be cached.
 */
package com.melvolin.esiatalk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images off the UI thread into ImageViews. Subclasses decode the data in processBitmap;
 * results are kept in a memory cache once addImageCache has been called.
 */
public abstract class ImageLoader {

	/**
	 * One pool is shared by every loader, and its daemon threads do not keep the process alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final int imageSize;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int loadingImage;
	private LruCache<String, Bitmap> cache;

	public ImageLoader(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	protected abstract Bitmap processBitmap(Object data);

	public int getImageSize() {
		return imageSize;
	}

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	/**
	 * Keeps decoded bitmaps in memory, using the given fraction of the app's memory.
	 */
	public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
		// Capacity and entry sizes are both in kilobytes: 0.25 of a 64 MB heap gives 16384 KB. The
		// capacity is clamped to 1 because LruCache rejects sizes below 1.
		int size = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		cache = new LruCache<String, Bitmap>(Math.max(size, 1)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(bitmap.getByteCount() / 1024, 1);
			}
		};
	}

	/**
	 * Shows the loading image, then the bitmap once processBitmap returns one. A null data leaves
	 * the loading image.
	 */
	public void loadImage(final Object data, final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		// The tag is set first, even for null data, so an older load still running sees a mismatch
		// and leaves this view alone.
		imageView.setTag(data);
		if (data == null) {
			showLoadingImage(imageView);
			return;
		}
		// Keyed by the data's string form, so data objects with equal toString share one entry.
		final String key = String.valueOf(data);
		Bitmap cached = cache != null ? cache.get(key) : null;
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		showLoadingImage(imageView);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = processBitmap(data);
				} catch (Exception e) {
					Log.e("ImageLoader", "processBitmap " + e);
				}
				final Bitmap result = bitmap;
				if (result != null && cache != null) {
					cache.put(key, result);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null && data.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private void showLoadingImage(ImageView imageView) {
		if (loadingImage != 0) {
			imageView.setImageResource(loadingImage);
		}
	}

	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth,
			int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// Doubles the factor while the halved image still meets the request on both sides. For
		// 1000x800 asked as 200x200 it goes 1, 2, 4 and stops because 1000/8 is 125, so the decode
		// is 250x200.
		while (options.outHeight / (inSampleSize * 2) >= reqHeight
				&& options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
