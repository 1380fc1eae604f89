/*
 * Keeps one MediaCodecTextureDecoderAdvance per file name in static maps shared by every proxy, so
 * another proxy for the same file reuses that decoder and its init result. Creating a decoder for
 * a new file first closes and forgets every cached one, so init leaves at most one decoder open.
 * getNextFrame answers seeks from the file's last decoded frame when it is near enough, and
 * otherwise decodes and refreshes that cache. closeCodec keeps the shared decoder open; only
 * closeAll releases it.
 */
package com.dranoto.dsg.mmapcodec;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MediaCodecTextureDecoderProxy extends Codec {

  private static final String TAG =
      MediaCodecTextureDecoderProxy.class.getName();

  private static Map<String, Codec> decoders = new HashMap<String, Codec>();

  private static Map<String, CodecInitParams> initParams = new HashMap<>();

  private static Map<String, CodecFrameParams> lastFrameParams = new HashMap<>();

  private Codec decoder = null;
  private CodecInitParams codecInitParams = null;

  /**
   * Closes each cached decoder, then empties all three maps, so the next init for any file builds
   * a fresh decoder.
   */
  public static void closeAll() {
    Log.i(TAG, "::closeAll:");
    Collection<Codec> vals = decoders.values();
    for (Codec val : vals) {
      val.closeCodec();
    }
    decoders.clear();
    initParams.clear();
    lastFrameParams.clear();
  }

  @Override
  public CodecInitParams init(CodecInitParams codecInitParams) {
    // init must run before getNextFrame, which relies on the decoder and codecInitParams set here.
    decoder = decoders.get(codecInitParams.mFileName);
    this.codecInitParams = initParams.get(codecInitParams.mFileName);
    Log.i(TAG, String.format("::init: %s,%s", decoder, this.codecInitParams));
    if (decoder == null) {
      // Dropping every other decoder before making a new one caps the open decoders at one.
      closeAll();
      decoder = new MediaCodecTextureDecoderAdvance();
      decoders.put(codecInitParams.mFileName, decoder);

      // The decoder's returned params are cached, not the caller's, so later proxies for this file
      // get that same object back.
      this.codecInitParams = decoder.init(codecInitParams);
      initParams.put(codecInitParams.mFileName, this.codecInitParams);
      return this.codecInitParams;
    }
    return this.codecInitParams;
  }

  public static void clearCache() {
    lastFrameParams.clear();
  }

  @Override
  public void closeCodec() {
    // Only logs; the decoder stays in decoders until closeAll.
    Log.i(TAG, "::closeCodec:");
  }

  @Override
  public CodecFrameParams getNextFrame(CodecFrameParams params) {
    CodecFrameParams frame = lastFrameParams.get(codecInitParams.mFileName);
    // Only seeks use the cache. With a cached out time of 5,000,000 and a seek to 5,400,000, the
    // gap is 400,000, under 1,000,000, so the cached frame returns without decoding. In
    // MV_CSM_NONE mode, frames are always decoded.
    if (params.mSeekMode != CodecConstants.EMvCodecSeekMode.MV_CSM_NONE && frame != null && Math.abs(frame.mOutTimeStamp - params.mInTimeStamp) < 1000000) {
      Log.i(TAG, String.format("::getNextFrame cached frame: seekMode=%s,in=%d,out=%d,texture=%d",
              params.mSeekMode, params.mInTimeStamp,
              frame.mOutTimeStamp, frame.mOutTextureId));
      return frame;

    }


    long startTime = System.currentTimeMillis();
    frame = decoder.getNextFrame(params);
    // A frame with no texture (id 0 or below) removes the entry, so a later seek cannot return an
    // older frame.
    if (frame.mOutTextureId > 0) {
      lastFrameParams.put(codecInitParams.mFileName, frame);
    } else {
      lastFrameParams.remove(codecInitParams.mFileName);
    }
    long endTime = System.currentTimeMillis();
    long duration = endTime - startTime;
    Log.i(TAG, String.format("::getNextFrame: timeTaken=%d", duration));

    Log.i(TAG, String.format("::getNextFrame: seekMode=%s,in=%d,out=%d,texture=%d,lastFrame=%d",
            params.mSeekMode, params.mInTimeStamp,
            frame.mOutTimeStamp, frame.mOutTextureId, frame.mLastFrame));
    return frame;
  }
}
