package com.dranoto.samc.device.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GenerateVideoThumbTask extends AsyncTask<Runnable, Runnable, Runnable> {
	
	private static final String TAG = GenerateVideoThumbTask.class.getName();
	
	/**
	 * Shared queue of pending thumbnail jobs; its lock guards both adding and removing, and one
	 * task drains it at a time.
	 */
	private static List<Runnable> runnables = new ArrayList<Runnable>();
	
	/**
	 * Whether a task is currently draining the queue; guarded by the lock of runnables.
	 */
	private static boolean draining = false;
	
	@Override
	protected Runnable doInBackground(Runnable... arg0) {
		// The lock is held only to pick the next job, so new requests never wait for a job to run.
		while (true) {
			Runnable job;
			synchronized (runnables) {
				if (runnables.isEmpty()) {
					draining = false;
					break;
				}
				// Each job removes itself after running, so this loop ends only when every job has
				// completed.
				job = runnables.get(0);
			}
			job.run();
		}
		
		return null;
	}
	
	public static void generateAndSetThumbnail(final Context context, final ImageView imageView, final String path) {
		synchronized (runnables) {
			// A new task is started only when no task is draining the queue, since an existing task
			// would already run this job.
			boolean execute = !draining;
			draining = true;
			runnables.add(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						GenerateVideoThumbTask.privateGenerateAndSetThumbnail(context, imageView, path);
					} catch (RuntimeException e) {
						Log.w(TAG, e);
					} finally {
						synchronized (runnables) {
							runnables.remove(this);
						}
					}
				}
			});
			
			if (execute) {
				new GenerateVideoThumbTask().executeOnExecutor(THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	private static void privateGenerateAndSetThumbnail(Context context, final ImageView imageView, final String path) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		mediaMetadataRetriever.setDataSource(path);
		Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(-1);
	
		if (bitmap != null) {
			// Takes the largest centred square of the frame, e.g. 1920x1080 uses the 1080x1080
			// region from x 420 to 1500, scaled into 192x192.
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
			final Bitmap b = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			canvas.drawBitmap(bitmap, new Rect((bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, (bitmap.getWidth() + size) / 2, (bitmap.getHeight() + size) / 2), new Rect(0, 0, b.getWidth(), b.getHeight()), null);
			imageView.post(new Runnable() {
				
				@Override
				public void run() {
					imageView.setImageBitmap(b);
				}
			});
			
			// Safe to recycle here because the scaled copy b was drawn into a separate bitmap.
			bitmap.recycle();
		}
		
		try {
			mediaMetadataRetriever.release();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
