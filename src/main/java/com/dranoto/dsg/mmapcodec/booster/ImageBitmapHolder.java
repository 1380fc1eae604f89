/*
 * Process-wide singleton that caches bitmaps by path, with every map access locked on the map
 * itself. put stores a bitmap only while enable is true. clear and clearFromDir take entries out
 * under the lock and recycle them later on the "ImageBitmapHolder" looper thread. Setting enable
 * to false stops new puts but keeps what is already cached.
 */
package com.dranoto.dsg.mmapcodec.booster;

import android.graphics.Bitmap;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageBitmapHolder {

  private Map<String, Bitmap> images = new HashMap<>();
  private boolean enable = false;
  private final static ImageBitmapHolder INSTANCE = new ImageBitmapHolder();

  private ImageBitmapHolder() {
  }

  public void clear() {
    // Bitmaps leave the map right away; recycling runs later on the named looper thread and
    // only touches the bitmaps present at this call.
    final List<Bitmap> toRecycle;
    synchronized (images) {
      toRecycle = new ArrayList<>(images.values());
      images.clear();
    }
    LooperThread.post("ImageBitmapHolder", new Runnable() {
      @Override
      public void run() {
        for (Bitmap bitmap : toRecycle) {
          bitmap.recycle();
        }
      }
    });
  }

  /**
   * When disabled, the bitmap is dropped without being recycled. Putting the same path again
   * replaces the old entry without recycling it.
   */
  public void put(String path, Bitmap bitmap) {
    synchronized (images) {
      if (enable) {
        images.put(path, bitmap);
      }
    }
  }

  /**
   * Matches by substring anywhere in the key, so "clip1" removes both "/a/clip1/0.png" and
   * "/a/clip10/0.png".
   */
  public void clearFromDir(final String fileName) {
    // As in clear, matching bitmaps leave the map right away and are recycled later.
    final List<Bitmap> toRecycle = new ArrayList<>();
    synchronized (images) {
      List<String> removeItems = new ArrayList<>();
      // Keys are collected first and removed afterwards, because removing while iterating keySet
      // would throw ConcurrentModificationException.
      for (String key : images.keySet()) {
        if (key.contains(fileName)) {
          toRecycle.add(images.get(key));
          removeItems.add(key);
        }
      }
      for (String key : removeItems) {
        images.remove(key);
      }
    }
    LooperThread.post("ImageBitmapHolder", new Runnable() {
      @Override
      public void run() {
        for (Bitmap bitmap : toRecycle) {
          bitmap.recycle();
        }
      }
    });
  }

  public static ImageBitmapHolder getInstance() {
    return INSTANCE;
  }

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }
}
