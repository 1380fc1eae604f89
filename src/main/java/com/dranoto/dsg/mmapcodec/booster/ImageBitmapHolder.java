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
    // Recycling runs later on the named looper thread, so bitmaps remain in the map until that
    // task runs.
    LooperThread.post("ImageBitmapHolder", new Runnable() {
      @Override
      public void run() {
        synchronized (images) {
          for (Bitmap bitmap : images.values()) {
            bitmap.recycle();
          }
          images.clear();
        }
      }
    });
  }

  public void put(String path, Bitmap bitmap) {
    synchronized (images) {
      // Bitmaps put while disabled are dropped, not stored.
      if (enable) {
        images.put(path, bitmap);
      }
    }
  }

  public void clearFromDir(final String fileName) {
    LooperThread.post("ImageBitmapHolder", new Runnable() {
      @Override
      public void run() {
        synchronized (images) {
          List<String> removeItems = new ArrayList<>();
          for (String key : images.keySet()) {
            // Matches any key containing the name as a substring, so all cached entries from a
            // directory or file path are recycled together.
            if (key.contains(fileName)) {
              images.get(key).recycle();
              removeItems.add(key);
            }
          }
          // Removal happens after the scan because removing from the map during key iteration
          // would throw ConcurrentModificationException.
          for (String key : removeItems) {
            images.remove(key);
          }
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
