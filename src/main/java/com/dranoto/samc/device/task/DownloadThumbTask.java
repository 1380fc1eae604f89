/*
 * Loads a thumbnail for an ImageView from a URL in the background and shows it on the UI thread.
 * downloadAndSetThumbnail tags the view with the URL and hands the work to the DeviceStore
 * thumbnail download thread. The worker first looks in the application's image cache under a key
 * built from the URL and genSrc. On a miss it opens the URL, decodes the stream, caches the bitmap
 * and posts it through the parent view. Before each hand-off the view's tag is checked again, so
 * only the latest requested URL is displayed.
 */
package com.dranoto.samc.device.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.util.ContextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadThumbTask {
	
	private static final String TAG = DownloadThumbTask.class.getName();
	
	private static final int IMAGE_THUMB_SIZE = 192;
	
	public static void downloadAndSetThumbnail(final Context context, final ImageView imageView, final ViewGroup parent, final String url, final String genSrc) {
		// The tag records which URL this view currently wants; every later step compares against
		// it so a recycled view never shows a stale thumbnail. A view taken over from another URL
		// is cleared until its own thumbnail arrives.
		if (url == null || !url.equals(imageView.getTag())) {
			imageView.setImageDrawable(null);
		}
		imageView.setTag(url);
		// The network and decode work runs on the thumbnail download thread, so the caller's
		// thread returns at once.
		LooperThread.postAtFrontOfQueue(DeviceStore.HTTP_SERVER_THREAD_THUMB_DOWLOAD, new Runnable() {
			
			@Override
			public void run() {
				DownloadThumbTask.privateDownloadAndSetThumbnail(context, imageView, parent, url, genSrc);
			}
			
		});
	}
	
	/**
	 * The cache key is at most the first 120 characters of the URL followed by genSrc; for
	 * example, a 150-character URL keeps characters 0 to 119.
	 */
	private static String createId(String url, String genSrc) {
		if (url.length() < 120) {
			return url + genSrc;
		} else {
			return url.substring(0, 120) + genSrc;
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void privateDownloadAndSetThumbnail(Context context, final ImageView imageView, final ViewGroup parent, final String url, final String genSrc) {
		// The view may have been rebound while this job waited in the queue, and a null URL also
		// ends here.
		if (url == null || !url.equals(imageView.getTag())) {
			return;
		}
		
		final String id = createId(url, genSrc);
		Log.i(TAG, "createId : " + id);
		final ImageCache imageCache = ContextUtil.toSamcApplication(context).getImageCache();
		// On a cache hit no network access happens; the runnable checks the tag again because the
		// view can be rebound between post and run.
		Bitmap bitmap = imageCache.getSync(id, IMAGE_THUMB_SIZE, IMAGE_THUMB_SIZE);
		if (bitmap != null) {
			final Bitmap fBitmap = bitmap;
			parent.post(new Runnable() {
				
				@Override
				public void run() {
					if (!url.equals(imageView.getTag())) {
						return;
					}
					
					imageView.setImageBitmap(fBitmap);
				}
				
			});
			return;
		}
		
		InputStream stream = null;
		try {
			stream = new URL(url).openStream();
			if (url.equals(imageView.getTag())) {
				bitmap = BitmapFactory.decodeStream(stream);
				imageCache.push(id, IMAGE_THUMB_SIZE, IMAGE_THUMB_SIZE, bitmap);
				// Decoding can take long enough for the view to be rebound, so the tag is compared
				// again before posting.
				if (url.equals(imageView.getTag())) {
					final Bitmap fBitmap = bitmap;
					parent.post(new Runnable() {
						
						@Override
						public void run() {
							if (!url.equals(imageView.getTag())) {
								return;
							}
							
							imageView.setImageBitmap(fBitmap);
						}
						
					});
				}
			}
		} catch (IOException e) {
			// a failed download just leaves the thumbnail unset
		} finally {
			// Closing in finally covers every exit: a stale tag, a normal display and an
			// IOException.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					
				}
			}
		}
	}
	
	
}
