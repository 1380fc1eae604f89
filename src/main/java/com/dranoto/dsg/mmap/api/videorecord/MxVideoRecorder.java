/*
 * Records the camera preview to an MP4 file with GL shader effects, an optional text overlay and a
 * variable speed, spreading the work over named looper threads. Camera frames reach a
 * SurfaceTexture. On the GL thread each frame is drawn to the preview surface. While recording is
 * STARTED, the frame is also drawn into an offscreen framebuffer slot, and a SaveJob for that slot
 * goes on a blocking deque. The saving thread takes each job, waits until its text is ready, and
 * has the GL thread draw the slot into the video encoder's input surface, stamped with a time
 * scaled by the current speed. Video and AAC audio encoder output threads share one MediaMuxer,
 * which starts once every needed track is added and stops once every encoder has ended. The State
 * object, locked by the public control methods, moves INIT to STARTED, to and from PAUSED, then
 * STOPED, and back to INIT when the video stream ends.
 */
package com.dranoto.dsg.mmap.api.videorecord;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmap.api.resampler.AudioDataParam;
import com.dranoto.dsg.mmap.api.resampler.ReSampler;
import com.dranoto.dsg.mmap.api.resampler.ReSamplerFrameParam;
import com.dranoto.dsg.text.TextRenderHelper;
import com.dranoto.dsg.text.TextRenderParamMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * init must run before the camera can deliver frames, because the SurfaceTexture is only created
 * at the end of GL setup. The callback set with setCallBack then gets that SurfaceTexture and
 * returns a parameter object for every frame.
 */
public class MxVideoRecorder implements SurfaceTexture.OnFrameAvailableListener
{
   private static final String TAG = "com.dranoto.dsg.mmap.api.videorecord.SmartVideoRecorderEx";
   private static final boolean LOG = false;
   /**
    * Both onFrameAvailable and swap log timing only when count is a multiple of this, so with 10
    * one frame in ten is logged.
    */
   private static final int FRAME_COUNT = 10;
   /**
    * Keys for the LooperThread work queues. Every GLES20 call in this class is made from a
    * runnable posted under THREAD_NAME_GL, so the EGL context is only used from that thread.
    */
   private final static String THREAD_NAME_GL = "thread.name.gl";
   private final static String THREAD_NAME_VIDEO_ENCODER = "thread.name.video.encoder";
   private final static String THREAD_NAME_VIDEO_ENCODER_OUTPUT = "thread.name.video.encoder.output";
   private final static String THREAD_NAME_AUDIO_ENCODER = "thread.name.audio.encoder";
   private final static String THREAD_NAME_AUDIO_ENCODER_OUTPUT = "thread.name.audio.encoder.output";
   private final static String THREAD_NAME_AUDIO_RECORDER = "thread.name.audio.recorder";
   private final static String THREAD_NAME_SAVING = "thread.name.saving";
   private final static String THREAD_NAME_CAMERA = "thread.name.camera";
   /**
    * release walks this array and sends a quit message to each of these eight thread names.
    */
   private final static String[] THREAD_NAMES = new String[]{THREAD_NAME_GL, THREAD_NAME_VIDEO_ENCODER, THREAD_NAME_VIDEO_ENCODER_OUTPUT, THREAD_NAME_AUDIO_ENCODER, THREAD_NAME_AUDIO_ENCODER_OUTPUT, THREAD_NAME_AUDIO_RECORDER, THREAD_NAME_SAVING, THREAD_NAME_CAMERA};
   /**
    * Supplies the vertex and fragment shader for any camera draw pass that has no shader of its
    * own. It also decides whether swap adds the extra blended colour or bitmap pass.
    */
   private FillterEffectType fillterEffectType = FillterEffectType.EFFECT_NORMAL;
   /**
    * Decides how many times swap draws the camera texture per frame, and with which vertices: one
    * draw for each entry of triangleVerticesData.
    */
   private FrameEffectType frameEffectType = FrameEffectType.EFFECT_NORMAL;
   /**
    * swap adds frame jobs on the GL thread, and stopRecording or release adds an end job. saving
    * takes them in FIFO order, and the end job stops it.
    */
   public BlockingDeque<SaveJob> blockingDeque = new LinkedBlockingDeque<>();
   private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
   /**
    * Bytes per microphone read and per resampler frame. With 16-bit stereo each sample frame is 4
    * bytes, so 4096 bytes hold 1024 sample frames, about 23.2 ms at 44100 Hz.
    */
   private static final int AUDIO_BUFFER_SIZE = 4096;
   private static final int AUDIO_SAMPLE_RATE = 44100;
   private static final int AUDIO_CHANNEL_COUNT = 2;
   private SmartVideoRecorderCallBack callBack;
   /**
    * Holds the preview surface and preview size that initSurfaceTexture and swap use.
    */
   private SmartVideoRecorderInitParam initParam;
   /**
    * Non-null only while a recording is open. startRecording sets it and the video EOS handler
    * clears it. Its width and height size the encoder, the framebuffer slots and the text bitmap.
    */
   private SmartVideoRecorderSaveParam saveParam;
   /**
    * Draws the external camera texture. swap swaps its shaders and vertices on every pass.
    */
   private TextureRenderEx textureRenderExternal;
   private TextureRenderNormal textureRenderNormal;
   /**
    * Draws a saved framebuffer slot, optionally cropped, into the encoder surface from the saving
    * path.
    */
   private TextureRenderNormalFliped textureRenderNormalFliped;
   private SurfaceTexture surfaceTexture;
   /**
    * Owns the pool of offscreen slots. swap takes an offset with getOffset and renders into it,
    * and the saving render hands the offset back with giveBackOffset once it has been drawn to the
    * encoder.
    */
   private FrameBufferHelper frameBufferHelper;
   /**
    * Wraps two drawing targets selected by index: 0 is the preview surface passed to init, 1 is
    * the encoder input surface added by addEncoderSurface.
    */
   private CodecInputSurface inputSurface;
   /**
    * Created by initVideoEncoder on the video encoder thread, and turned into EGL surface 1 later
    * on the GL thread.
    */
   private Surface encoderSurface;
   /**
    * A track index of -1 means that encoder has not added its track yet or has already ended.
    * startMediaMuxer and stopMediaMuxer compare both indices to decide who starts or stops the
    * shared muxer.
    */
   private int videoTrack = -1;
   private int audioTrack = -1;
   /**
    * Holds the single texture name generated on the GL thread; the camera SurfaceTexture is built
    * on it.
    */
   private int[] textures;
   private MediaMuxer mediaMuxer;
   /**
    * The job the saving thread is working on. The GL runnable it posts reads this field, and swap
    * notifies its textParam when slots run out.
    */
   private SaveJob takenJob;
   private MediaCodec videoEncoder;

   /**
    * Callers lock this object to read or change the state. Once requestToRelease is set,
    * startRecording, pauseRecording, resumeRecording and stopRecording all throw.
    */
   private class State
   {
      static final int INIT = 0;
      static final int STARTED = 1;
      static final int PAUSED = 2;
      static final int STOPED = 4;
      int state = INIT;
      boolean requestToRelease;
   }

   /**
    * One microphone chunk, plus the speed in force when it was read. A later setCurrentSpeed does
    * not change how a chunk already queued is resampled.
    */
   private class AudioFrame
   {
      float speed;
      byte[] buffer;
   }

   private State state = new State();
   /**
    * Scales the saved timeline. Each frame adds its source time delta divided by this to the
    * target time, so at speed 2 a 33 ms camera gap adds 16.5 ms to the file. It is also copied
    * into every audio chunk.
    */
   private float currentSpeed = 1f;
   private MediaCodec audioEncoder;
   /**
    * Input buffer array from the encoder's getInputBuffers, indexed by the value
    * dequeueInputBuffer returns.
    */
   private ByteBuffer[] audioInputBuffers;
   /**
    * startRecording, startMediaMuxer and stopMediaMuxer all read this, so their track logic agrees
    * only if it stays the same for a whole recording.
    */
   private boolean scopeEnableAudio = true;
   /**
    * Used only on the audio encoder thread when a chunk's speed is not 1. It is reinitialised
    * whenever the output rate changes.
    */
   ReSampler reSampler = new ReSampler();
   AudioDataParam inParam = new AudioDataParam();
   AudioDataParam outParam = new AudioDataParam();
   /**
    * Output rate the resampler was last set up for. -1 makes the first non-1 speed frame always
    * initialise it.
    */
   long lastReSamplerSampleRate = -1;
   /**
    * Direct buffer of one chunk's size, reused for every resampled frame both as input to and
    * output from the resampler.
    */
   ByteBuffer byteBuffer = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE);
   /**
    * A 500x500 texture cleared to a single colour, added on top of each frame when the filter is
    * EFFECT_COLOR_FILTER.
    */
   private FrameBuffer frameBufferColor;
   /**
    * Texture made from the bundled image, added on top of each frame when the filter is
    * EFFECT_OVERLAY_FILTER.
    */
   private FrameBuffer frameBufferBitmap;
   private Canvas canvas;
   /**
    * CPU bitmap at the save size that the text is drawn into before upload. canvas stays bound to
    * it when the size changes.
    */
   private Bitmap bitmap;
   private TextRenderHelper textRenderHelper;
   /**
    * TextParam whose text now sits in the text texture. TextParam does not override equals, so the
    * comparison is by identity: a new object is redrawn, but new text set on the same object is
    * not.
    */
   private TextParam lastTextParam;

   /**
    * Text may arrive after its frame is captured. The saving thread blocks on this object until
    * setText is given a non-null value.
    */
   public static class TextParam
   {
      private String text;
      /**
       * Starts true. It is cleared by a non-null setText, or by the saving thread once any wait on
       * this object has ended.
       */
      private boolean needToWait = true;

      public String getText()
      {
         return text;
      }

      /**
       * A non-null text clears the flag and wakes any saving thread waiting on this object. A null
       * text leaves waiters blocked and only stores the null.
       */
      public void setText(String text)
      {
         if (text != null)
         {
            synchronized (this)
            {
               this.needToWait = false;
               this.notifyAll();
            }
         }
         this.text = text;
      }

      /**
       * Render settings for the text helper. saving stores the text under "key.text" in this map
       * before drawing.
       */
      public TextRenderParamMap renderParamMap;
   }

   /**
    * Either one captured frame, which is a framebuffer slot plus its timing, text and crop, or the
    * end marker when end is true.
    */
   private class SaveJob
   {
      public TextParam textParam;
      /**
       * Nanoseconds on the output timeline, already divided by speed. The render sets it as the
       * encoder surface's presentation time.
       */
      public long targetTimeSample;
      /**
       * Slot index in frameBufferHelper holding this frame's pixels. The slot is handed back after
       * the encoder draw.
       */
      public int offset;
      public boolean end = false;
      /**
       * A private copy of the caller's crop, so changing the caller's RectF later cannot alter a
       * queued frame.
       */
      public RectF cropRect;
   }

   public interface SmartVideoRecorderCallBack
   {
      /**
       * Called from onFrameAvailable. Its result is handed to swap on the GL thread, which reads
       * its textParam and cropRect while recording.
       */
      MxVideoRecorderFrameParam onFrameAvailable(SurfaceTexture surfaceTexture);

      /**
       * Called on the camera thread once the SurfaceTexture exists and this recorder listens for
       * its frames.
       */
      void onSurfaceTextureInitilized(SurfaceTexture surfaceTexture);

      /**
       * Reports source and target recording time in milliseconds, from the GL thread, after each
       * frame while a recording is open.
       */
      void onProgressUpdate(long realTime, long recTime);

      /**
       * Called on the video encoder output thread with the save path once the muxer has been
       * stopped.
       */
      void onSaveCompleted(String path);
   }

   /**
    * Returns at once. The AsyncTask only posts initSurfaceTexture to the GL thread, so GL setup,
    * and the onSurfaceTextureInitilized callback after it, happen later. param must stay valid,
    * because its preview surface and size are read afterwards.
    */
   public void init(SmartVideoRecorderInitParam param)
   {
      initParam = param;
      new AsyncTask<Void, Void, Void>()
      {
         @Override
         protected Void doInBackground(Void... params)
         {
            LooperThread.post(THREAD_NAME_GL, new Runnable()
            {
               @Override
               public void run()
               {
                  initSurfaceTexture();
               }
            });
            return null;
         }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   /**
    * Only called from the GL runnable in saving, so the lazy creation is not locked.
    */
   private TextRenderHelper getTextRenderHelper()
   {
      if (textRenderHelper == null)
      {
         textRenderHelper = new TextRenderHelper();
      }
      return textRenderHelper;
   }

   /**
    * Runs on the saving thread for one recording. For each job it takes, it waits for the job's
    * text, makes sure the bitmap fits the save size, and blocks until the GL thread has drawn the
    * job into the encoder surface. One job is therefore encoded at a time, in capture order. An
    * end job signals end of input to the video encoder and leaves the loop. An interrupt is
    * printed and the loop goes on.
    */
   private void saving()
   {
      lastTextParam = null;
      while (true)
      {
         try
         {
            // Blocks until swap queues a frame or a stop queues the end marker.
            takenJob = blockingDeque.take();
            if (takenJob.end)
            {
               //Release here.
               videoEncoder.signalEndOfInputStream();
               // The framebuffers belong to the EGL context, so they are deleted by a runnable on
               // the GL thread rather than here.
               LooperThread.post(THREAD_NAME_GL, new Runnable()
               {
                  @Override
                  public void run()
                  {
                     frameBufferHelper.deleteAllFBs();
                  }
               });
               break;
            }
            if (takenJob.textParam != null)
            {
               // The flag is tested and waited on under the same lock that setText uses to notify,
               // so text set between the check and the wait cannot be missed. swap's notify when
               // slots run out also ends this wait even if text is still null. needToWait is then
               // cleared so later jobs that share this param do not wait again.
               synchronized (takenJob.textParam)
               {
                  if (takenJob.textParam.needToWait)
                  {
                     takenJob.textParam.wait();
                     takenJob.textParam.needToWait = false;
                  }
               }
            }

            {
               // Allocated for the first job, and replaced when the save size differs from the
               // current bitmap. The canvas is retargeted so text is always drawn at the encoder
               // size.
               if (bitmap == null)
               {
                  bitmap = Bitmap.createBitmap(saveParam.width, saveParam.height, Bitmap.Config.ARGB_8888);
                  canvas = new Canvas(bitmap);
               }
               else if (saveParam.width != bitmap.getWidth() || saveParam.height != bitmap.getHeight())
               {
                  bitmap = Bitmap.createBitmap(saveParam.width, saveParam.height, Bitmap.Config.ARGB_8888);
                  canvas.setBitmap(bitmap);
               }
            }

            // Render the job on the GL thread and wait until it is done.
            {
               // Handshake with the GL runnable. The done flag covers a notify that comes before
               // this thread reaches wait, and the while loop covers spurious wakeups.
               final Object obj = new Object();
               final boolean[] done = new boolean[1];
               LooperThread.post(THREAD_NAME_GL, new Runnable()
               {
                  @Override
                  public void run()
                  {

                     Log.i(TAG, String.format("::run: saving %s", Thread.currentThread().getName()));
                     // If the recording has already been closed, nothing is drawn, but done is
                     // still signalled so this thread does not block forever.
                     if (saveParam == null)
                     {
                     }
                     else
                     {
                        // The viewport must match the encoder size, because the preview pass
                        // leaves it at the preview size.
                        GLES20.glViewport(0, 0, saveParam.width, saveParam.height);
                        inputSurface.makeCurrent(1);
                        long presentation = takenJob.targetTimeSample;
                        // Gives the encoder the job's target time in nanoseconds. This is where
                        // the speed change in the video timeline takes effect.
                        inputSurface.setPresentationTime(presentation, 1);
                        textureRenderNormalFliped.drawFrame(null, false, frameBufferHelper.renderTex[takenJob.offset], true, takenJob.cropRect);
                        // A job counts as having text only when a TextParam is attached and its
                        // text is non-null, which is possible when the wait ended through swap's
                        // notify.
                        boolean hasText = takenJob.textParam != null && takenJob.textParam.text != null;
                        if (hasText)
                        {
                           // The text is only drawn through the Canvas and uploaded when the
                           // TextParam object differs from the one already in the texture.
                           // Otherwise the existing text texture is drawn again over the frame.
                           if (!takenJob.textParam.equals(lastTextParam))
                           {
                              frameBufferHelper.deleteTexTexture();
                              bitmap.eraseColor(0);
                              takenJob.textParam.renderParamMap.put("key.text", takenJob.textParam.text);
                              getTextRenderHelper().setRenderParam(takenJob.textParam.renderParamMap);
                              getTextRenderHelper().draw(canvas);
                              frameBufferHelper.setupTextRenderToTexture(bitmap);
                              lastTextParam = takenJob.textParam;
                           }
                           textureRenderNormal.drawText(frameBufferHelper.renderTexText[0]);
                        }
                        // Sends the drawn frame to the video encoder. Only after this is the slot
                        // handed back for swap to reuse.
                        inputSurface.swapBuffers(1);
                        frameBufferHelper.giveBackOffset(takenJob.offset);
                     }
                     synchronized (obj)
                     {
                        done[0] = true;
                        obj.notifyAll();
                     }
                  }
               });
               synchronized (obj)
               {
                  while (!done[0])
                  {
                     obj.wait();
                  }
               }
            }
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }
      }
   }

   /**
    * Runs on the GL thread. It makes the preview surface current first, because the renderers
    * compile their programs and the framebuffers are created in whatever context is current. The
    * SurfaceTexture is created on the camera thread; Android delivers a SurfaceTexture's frame
    * callbacks on the looper of the thread that created it, when that thread has one.
    */
   private void initSurfaceTexture()
   {
      inputSurface = new CodecInputSurface(initParam.previewSurface);
      inputSurface.makeCurrent(0);
      frameBufferHelper = new FrameBufferHelper();
      textureRenderExternal = new TextureRenderEx();
      textureRenderExternal.surfaceCreated();
      textureRenderNormal = new TextureRenderNormal();
      textureRenderNormal.surfaceCreated();
      textureRenderNormalFliped = new TextureRenderNormalFliped();
      textureRenderNormalFliped.surfaceCreated();
      textures = new int[1];
      GLES20.glGenTextures(1, textures, 0);
      // The callback hears about the SurfaceTexture only after its listener is set, so a camera
      // attached in onSurfaceTextureInitilized cannot deliver a frame that this recorder misses.
      LooperThread.post(THREAD_NAME_CAMERA, new Runnable()
      {
         @Override
         public void run()
         {
            surfaceTexture = new SurfaceTexture(textures[0]);
            surfaceTexture.setOnFrameAvailableListener(MxVideoRecorder.this);
            if (callBack != null)
            {
               callBack.onSurfaceTextureInitilized(surfaceTexture);
            }
         }
      });
      // Draws a single colour into a 500x500 framebuffer once at setup. The colour filter then
      // blends this texture additively over each frame.
      frameBufferColor = new FrameBuffer();
      frameBufferColor.create(500, 500);
      frameBufferColor.bind(500, 500);
      GLES20.glClearColor(0, 0.188f, 0.345f, 1.0f);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      frameBufferColor.unBind();

      frameBufferBitmap = new FrameBuffer();
      // Loads the overlay image from the class's own resources and uploads it as the texture used
      // by EFFECT_OVERLAY_FILTER.
      Bitmap bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("purple_thing.png"));
      frameBufferBitmap.setupTextRenderToTexture(bitmap);
   }

   /**
    * Stereo 16-bit input means each sample frame takes 4 bytes, which the chunk size and the audio
    * time step both assume.
    */
   private static final int AUDIO_CHANNEL_MASK = AudioFormat.CHANNEL_IN_STEREO;
   private static final int AUDIO_CHANNEL_FORMAT = AudioFormat.ENCODING_PCM_16BIT;


   /**
    * nanoTime of the previous onFrameAvailable call, used only for the interval log.
    */
   private long time;
   /**
    * Runs on the GL thread for every camera frame. It latches the newest image, draws it to the
    * preview with the current effects and, while recording is STARTED, draws it again into a free
    * slot and queues a SaveJob. lastTimeStamp moves on with every frame, even when paused or idle.
    * So only the gap since the previous frame is ever added to the timeline, and paused time never
    * reaches the file.
    */
   private void swap(MxVideoRecorderFrameParam param)
   {
      long startTime = System.nanoTime();
      // Latches the newest camera image into the external texture. getTimestamp then returns that
      // image's time in nanoseconds.
      surfaceTexture.updateTexImage();
      long timeStemp = surfaceTexture.getTimestamp();
      // On the very first frame there is no previous stamp, so the delta works out to zero instead
      // of the whole stamp.
      if (lastTimeStamp < 0)
      {
         lastTimeStamp = timeStemp;
      }

      if (inputSurface != null)
      {
         GLES20.glViewport(0, 0, initParam.previewWidth, initParam.previewHeight);
         inputSurface.makeCurrent(0);
         inputSurface.setPresentationTime(timeStemp, 0);
         // One draw per vertex array in the frame effect. A pass uses its own shader pair when the
         // frame effect supplies a fragment for that index, and the filter's pair otherwise. For
         // example, EFFECT_STRIPS draws three times with the filter shaders.
         for (int index = 0; index < frameEffectType.triangleVerticesData.length; index++)
         {
            float[] value = frameEffectType.triangleVerticesData[index];
            //If we specify the extra fragment of frameEffectType, we use this one
            if (!(frameEffectType.fragments == null || frameEffectType.fragments[index] == null))
            {
               textureRenderExternal.changeFragmentShader(frameEffectType.vertexes[index], frameEffectType.fragments[index]);
            }
            else
            {
               //or else use the fillterEffectType_
               textureRenderExternal.changeFragmentShader(fillterEffectType.vertex, fillterEffectType.fragment);
            }
            textureRenderExternal.changeTriangleVertices(value);
            textureRenderExternal.drawFrame(textures[0]);
         }

         // With blend factors GL_ONE and GL_ONE, the extra texture's colour is added to what has
         // been drawn. Blending is switched off again straight away so the next frame's passes
         // overwrite.
         switch (fillterEffectType)
         {
            case EFFECT_COLOR_FILTER:
               GLES20.glEnable(GLES20.GL_BLEND);
               GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
               textureRenderNormal.drawFrame(null, true, frameBufferColor.getTextureId(), false, null);
               GLES20.glDisable(GLES20.GL_BLEND);
               break;
            case EFFECT_OVERLAY_FILTER:
               GLES20.glEnable(GLES20.GL_BLEND);
               GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
               textureRenderNormal.drawFrame(null, true, frameBufferBitmap.getTextureId(), false, null);
               GLES20.glDisable(GLES20.GL_BLEND);
               break;
            default:
               break;
         }

         // Presents the preview frame. The recording copy below is drawn into an offscreen
         // framebuffer, not to a window.
         inputSurface.swapBuffers(0);

         if (saveParam != null)
         {
            if (state.state == State.STARTED)
            {
               try
               {
                  // A negative offset means no free slot was found. Its absolute value is used
                  // anyway, and the saving thread is woken from any wait for text on the job it
                  // holds, so that it can render and hand a slot back.
                  int index = frameBufferHelper.getOffset(saveParam.width, saveParam.height);
                  if (index < 0)
                  {
                     index = index * -1;
                     Log.i(TAG, String.format("::swap: testingIssue %d", index));
                     if (takenJob.textParam != null)
                     {
                        synchronized (takenJob.textParam)
                        {
                           takenJob.textParam.notifyAll();
                        }
                     }
                  }

                  // These passes repeat the preview passes so that the saved frame gets the same
                  // effects, but at the save size and into the chosen slot.
                  frameBufferHelper.beforeRender(index, saveParam.width, saveParam.height);
                  for (int ii = 0; ii < frameEffectType.triangleVerticesData.length; ii++)
                  {
                     float[] value = frameEffectType.triangleVerticesData[ii];
                     //If we specify the extra fragment of frameEffectType, we use this one
                     if (!(frameEffectType.fragments == null || frameEffectType.fragments[ii] == null))
                     {
                        textureRenderExternal.changeFragmentShader(frameEffectType.vertexes[ii], frameEffectType.fragments[ii]);
                     }
                     else
                     {
                        //or else use the fillterEffectType_
                        textureRenderExternal.changeFragmentShader(fillterEffectType.vertex, fillterEffectType.fragment);
                     }
                     textureRenderExternal.changeTriangleVertices(value);
                     textureRenderExternal.drawFrame(textures[0]);
                  }

                  switch (fillterEffectType)
                  {
                     case EFFECT_COLOR_FILTER:
                        GLES20.glEnable(GLES20.GL_BLEND);
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                        textureRenderNormal.drawFrame(null, true, frameBufferColor.getTextureId(), false, null);
                        GLES20.glDisable(GLES20.GL_BLEND);
                        break;
                     case EFFECT_OVERLAY_FILTER:
                        GLES20.glEnable(GLES20.GL_BLEND);
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                        textureRenderNormal.drawFrame(null, true, frameBufferBitmap.getTextureId(), false, null);
                        GLES20.glDisable(GLES20.GL_BLEND);
                        break;
                     default:
                        break;
                  }

                  frameBufferHelper.unBind();

                  {
                     long timeDiffer;
                     // The first frame of a recording defines time 0 on both timelines. For later
                     // frames the camera delta adds to the source time and the delta divided by
                     // speed adds to the target time. For example, 33,333,333 ns at speed 0.5 adds
                     // 66,666,666 ns to the target time.
                     if (lastSourceTimeSample < 0)
                     {
                        lastSourceTimeSample = 0;
                        lastTargetTimeSample = 0;
                     }
                     else
                     {
                        timeDiffer = timeStemp - lastTimeStamp;
                        lastSourceTimeSample += timeDiffer;
                        lastTargetTimeSample += timeDiffer / currentSpeed;
                     }
                  }
                  SaveJob saveJob = new SaveJob();
                  saveJob.targetTimeSample = lastTargetTimeSample;
                  saveJob.offset = index;
                  // The text and crop are taken from the callback's result for this very frame, so
                  // each saved frame keeps the overlay that was chosen when it was captured.
                  saveJob.textParam = param.textParam;
                  if (param.cropRect != null)
                  {
                     saveJob.cropRect = new RectF(param.cropRect.left, param.cropRect.top, param.cropRect.right, param.cropRect.bottom);
                  }
                  blockingDeque.add(saveJob);
               }
               catch (Exception e)
               {
                  Log.i(TAG, "::swap:" + Log.getStackTraceString(e));
               }
            }
            SmartVideoRecorderCallBack back = callBack;
            if (back != null)
            {
               // Nanoseconds divided twice by 1000 give milliseconds; during a stop the last
               // values are reported again.
               back.onProgressUpdate(lastSourceTimeSample / 1000 / 1000, lastTargetTimeSample / 1000 / 1000);
            }
         }
      }

      lastTimeStamp = timeStemp;
      if ((count % FRAME_COUNT) == 0)
      {
         Log.i(TAG, String.format("::swap: time=%d", ((System.nanoTime() - startTime) / 1000 / 1000)));
      }
   }

   /**
    * Runs on the GL thread after the video encoder has made its input surface. It makes that
    * surface EGL target 1, which saving's render draws into.
    */
   private void addEncoderSurface()
   {
      if (inputSurface != null)
      {
         inputSurface.creaeteSurface(1, encoderSurface);
      }
   }

   /**
    * Runs on the GL thread when the video stream has ended, and removes EGL target 1.
    */
   private void destroyEncoderSurface()
   {
      if (inputSurface != null)
      {
         inputSurface.destroySurface(1);
      }
   }

   /**
    * Runs on the video encoder output thread for one recording and waits without a timeout on each
    * dequeue. The video track is added from the encoder's output format at the first real output
    * buffer, and that call may block until the audio track is also added. Other negative status
    * codes are ignored and the loop polls again.
    */
   private void videoEncoderOutput()
   {
      long startWhen = -1;
      ByteBuffer[] outputBuffers = videoEncoder.getOutputBuffers();
      while (true)
      {
         MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
         int decoderStatus = videoEncoder.dequeueOutputBuffer(bufferInfo, -1);
         if (decoderStatus >= 0)
         {
            // At the end of the stream the encoder surface is destroyed on the GL thread, the
            // encoder is stopped and released, and the muxer is stopped before the save path is
            // reported.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            {
               LooperThread.post(THREAD_NAME_GL, new Runnable()
               {
                  @Override
                  public void run()
                  {
                     destroyEncoderSurface();
                  }
               });
               // The encoder is stopped and released, and its track marked gone, before
               // stopMediaMuxer. That way, with audio on, the muxer is only closed once the audio
               // track is also gone. saveParam is read for the path before it is cleared.
               videoEncoder.stop();
               videoEncoder.release();
               videoTrack = -1;
               stopMediaMuxer();
               SmartVideoRecorderCallBack back = callBack;
               if (back != null)
               {
                  back.onSaveCompleted(saveParam.savePath);
               }
               saveParam = null;
               state.state = State.INIT;
               break;
            }
            if (videoTrack < 0)
            {
               // startMediaMuxer runs while holding the muxer's monitor. Its wait gives the
               // monitor up, so the audio thread can add its track and send the notify that lets
               // this thread go on.
               synchronized (mediaMuxer)
               {
                  videoTrack = mediaMuxer.addTrack(videoEncoder.getOutputFormat());
                  startMediaMuxer();
               }
            }
            // The first buffer's time is subtracted so the video track starts at zero. For
            // example, stamps of 5,000,000 and 5,033,333 µs are written as 0 and 33,333.
            if (startWhen < 0)
            {
               startWhen = bufferInfo.presentationTimeUs;
            }
            MediaCodec.BufferInfo writeInfo = new MediaCodec.BufferInfo();
            writeInfo.flags = bufferInfo.flags;
            writeInfo.offset = bufferInfo.offset;
            writeInfo.presentationTimeUs = bufferInfo.presentationTimeUs - startWhen;
            writeInfo.size = bufferInfo.size;
            writeSampleData(videoTrack, outputBuffers[decoderStatus], writeInfo);
            videoEncoder.releaseOutputBuffer(decoderStatus, false);
         }
         else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
         {
            outputBuffers = videoEncoder.getOutputBuffers();
         }
      }
   }

   /**
    * With audio on, whichever encoder adds its track second starts the muxer and wakes the first,
    * which waits until then. Its caller already holds the muxer's monitor, so the nested lock here
    * is a reentrant acquire.
    */
   private void startMediaMuxer()
   {
      if (scopeEnableAudio)
      {
         // The muxer starts only once both the video and the audio track are added.
         if (videoTrack >= 0 && audioTrack >= 0)
         {
            mediaMuxer.start();
            synchronized (mediaMuxer)
            {
               mediaMuxer.notifyAll();
            }
         }
         else
         {
            synchronized (mediaMuxer)
            {
               try
               {
                  mediaMuxer.wait();
               }
               catch (InterruptedException e)
               {
                  e.printStackTrace();
               }
            }
         }
      }
      else
      {
         mediaMuxer.start();
      }
   }

   /**
    * Called by each encoder after it marks its own track -1. With audio on, the first encoder to
    * end sees the other track still set and waits. The second sees both at -1, closes the muxer,
    * wakes the first and clears the field. A release requested while the file was being finished
    * is completed here.
    */
   private void stopMediaMuxer()
   {
      if (scopeEnableAudio)
      {
         if (audioTrack >= 0 || videoTrack >= 0)
         {
            synchronized (mediaMuxer)
            {
               try
               {
                  mediaMuxer.wait();
               }
               catch (InterruptedException e)
               {
                  e.printStackTrace();
               }
            }
         }
         else
         {
            mediaMuxer.stop();
            mediaMuxer.release();
            synchronized (mediaMuxer)
            {
               mediaMuxer.notifyAll();
            }
            // Clearing the muxer under the state lock matches release's check of state and muxer.
            // The nested release call then goes on to free the surfaces because the muxer is now
            // null.
            synchronized (state)
            {
               mediaMuxer = null;
               if (state.requestToRelease)
               {
                  release();
               }
            }
         }
      }
      else
      {
         mediaMuxer.stop();
         mediaMuxer.release();
         synchronized (state)
         {
            mediaMuxer = null;
            if (state.requestToRelease)
            {
               release();
            }
         }
      }
   }

   /**
    * Runs on the video encoder thread. It sets up H.264 at the save size, 6,000,000 bits per
    * second, 30 frames per second, a key frame every second, and surface input. MediaCodec
    * requires createInputSurface between configure and start. The drain loop and the EGL surface
    * setup are then posted to their own threads.
    */
   private void initVideoEncoder()
   {
      try
      {
         videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      MediaFormat encoderFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, saveParam.width, saveParam.height);
      encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, 6000000);
      encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
      encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
      videoEncoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      encoderSurface = videoEncoder.createInputSurface();
      videoEncoder.start();
      LooperThread.post(THREAD_NAME_VIDEO_ENCODER_OUTPUT, new Runnable()
      {
         @Override
         public void run()
         {
            videoEncoderOutput();
         }
      });
      LooperThread.post(THREAD_NAME_GL, new Runnable()
      {
         @Override
         public void run()
         {
            addEncoderSurface();
         }
      });
   }

   /**
    * Called from both encoder output threads with their own track index, and only after the muxer
    * has started.
    */
   private void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info)
   {
      mediaMuxer.writeSampleData(trackIndex, data, info);
   }

   /**
    * Runs on the audio encoder thread. A null frame queues an empty buffer flagged end of stream.
    * A chunk at speed 1 is copied straight into one codec input buffer. Any other speed goes
    * through the resampler first. The times passed to queueInputBuffer are not what the file gets,
    * because audioEncoderOutput writes its own computed times.
    */
   private void addAudioFrame(AudioFrame audioFrame)
   {
      if (audioFrame == null || audioFrame.speed == 1.0f)
      {
         int inputIndex = audioEncoder.dequeueInputBuffer(-1);
         if (inputIndex >= 0)
         {
            if (audioFrame == null || audioFrame.buffer == null)
            {
               audioEncoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            else
            {
               audioInputBuffers[inputIndex].position(0);
               audioInputBuffers[inputIndex].put(audioFrame.buffer);
               audioEncoder.queueInputBuffer(inputIndex, 0, audioFrame.buffer.length, System.nanoTime(), 0);
            }
         }
      }
      else
      {
         // The output rate is the input rate divided by the speed. If the input rate were 44100,
         // speed 2 would give 22050 and speed 0.5 would give 88200. The resampler is only rebuilt
         // when that rate differs from the last one.
         if (lastReSamplerSampleRate != (long) (inParam.sampleRate / audioFrame.speed))
         {
            reSampler.close();
            outParam.sampleRate = (int) (inParam.sampleRate / audioFrame.speed);
            reSampler.init(inParam, outParam);
            lastReSamplerSampleRate = (long) (inParam.sampleRate / audioFrame.speed);
         }

         ReSamplerFrameParam reSamplerFrameParam = new ReSamplerFrameParam();
         byteBuffer.position(0);
         byteBuffer.put(audioFrame.buffer);
         reSamplerFrameParam.buffer = byteBuffer;
         reSamplerFrameParam.frameSize = AUDIO_BUFFER_SIZE;
         reSampler.attachFrame(reSamplerFrameParam);
         // Pulls converted frames until getFrame reports a size of 0 or less. Each frame is copied
         // back into the chunk's 4096-byte array, and that whole array is queued to the encoder as
         // one input buffer.
         while (true)
         {
            reSampler.getFrame(reSamplerFrameParam);
            byteBuffer.position(0);
            byteBuffer.get(audioFrame.buffer);
            if (reSamplerFrameParam.frameSize <= 0)
            {
               break;
            }
            int inputIndex = audioEncoder.dequeueInputBuffer(-1);
            if (inputIndex >= 0)
            {
               if (audioFrame.buffer != null)
               {
                  audioInputBuffers[inputIndex].position(0);
                  audioInputBuffers[inputIndex].put(audioFrame.buffer);
                  audioEncoder.queueInputBuffer(inputIndex, 0, audioFrame.buffer.length, System.nanoTime(), 0);
               }
            }
         }
      }
   }

   /**
    * Runs on the audio encoder thread. It sets up AAC-LC at 44100 Hz, two channels and 128,000
    * bits per second, with input buffers of up to 16384 bytes. A failure is only printed, and the
    * drain loop is posted either way.
    */
   private void initAudioEncoder()
   {
      MediaFormat format = new MediaFormat();
      format.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
      format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      format.setInteger(MediaFormat.KEY_SAMPLE_RATE, AUDIO_SAMPLE_RATE);
      format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, AUDIO_CHANNEL_COUNT);
      format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

      try
      {
         audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
         audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
         audioEncoder.start();
         audioInputBuffers = audioEncoder.getInputBuffers();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      LooperThread.post(THREAD_NAME_AUDIO_ENCODER_OUTPUT, new Runnable()
      {
         @Override
         public void run()
         {
            audioEncoderOutput();
         }
      });
   }

   /**
    * -1 means no camera frame seen yet; after that this always holds the previous frame's stamp in
    * nanoseconds.
    */
   private long lastTimeStamp = -1;
   /**
    * startRecording resets these to -1 so that the next recorded frame becomes time 0 on both
    * timelines.
    */
   private long lastSourceTimeSample = -1;
   private long lastTargetTimeSample = -1;

   /**
    * Runs on the audio encoder output thread. It adds the audio track at the first real output
    * buffer, then writes only buffers whose flags are 0. Codec-config buffers are therefore
    * skipped, and the end-of-stream buffer closes the encoder and takes part in stopping the
    * muxer.
    */
   private void audioEncoderOutput()
   {
      ByteBuffer[] outputBuffers = audioEncoder.getOutputBuffers();
      long presentationTimeUs = 0;
      while (true)
      {
         MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
         int index = audioEncoder.dequeueOutputBuffer(info, -1);
         if (index >= 0)
         {
            if (audioTrack < 0)
            {
               synchronized (mediaMuxer)
               {
                  audioTrack = mediaMuxer.addTrack(audioEncoder.getOutputFormat());
                  startMediaMuxer();
               }
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            {
               audioEncoder.stop();
               audioEncoder.release();
               audioTrack = -1;
               stopMediaMuxer();
               break;
            }
            if (info.flags == 0)
            {
               MediaCodec.BufferInfo writeInfo = new MediaCodec.BufferInfo();
               writeInfo.flags = 0;
               writeInfo.offset = 0;
               writeInfo.presentationTimeUs = presentationTimeUs;
               writeInfo.size = info.size;
               outputBuffers[index].position(info.offset);
               writeSampleData(audioTrack, outputBuffers[index], writeInfo);
               // Each written buffer advances the file time by 4096 / 44100 / 2 / 2 seconds, about
               // 23,220 µs, which is 1024 stereo 16-bit sample frames. Adding that float to the
               // long truncates, so 0 becomes 23,219 and then 46,439.
               presentationTimeUs += (float) AUDIO_BUFFER_SIZE / AUDIO_SAMPLE_RATE / AUDIO_CHANNEL_COUNT / 2 * 1000 * 1000;
            }
            audioEncoder.releaseOutputBuffer(index, false);
         }
         else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
         {
            outputBuffers = audioEncoder.getOutputBuffers();
         }
      }
   }

   /**
    * Frames seen since construction; it only drives the one-in-ten logging.
    */
   private long count;
   @Override
   public final void onFrameAvailable(final SurfaceTexture surfaceTexture)
   {
      long currentTime = System.nanoTime();
      long diff = (currentTime - time) / 1000 / 1000;
      time = currentTime;
      if ((count % FRAME_COUNT) == 0)
      {
         Log.i(TAG, String.format("::onFrameAvailable: %d,%f", diff, 1000f / diff));
      }

      // The field is copied into a local first, so a concurrent setCallBack cannot change it
      // between the null check and the call.
      SmartVideoRecorderCallBack back = callBack;
      if (back != null)
      {
         handleOnFrameAvailable(back.onFrameAvailable(surfaceTexture));
      }
      else
      {
         handleOnFrameAvailable(null);
      }

      count++;
   }

   /**
    * postAtFrontOfQueue puts the frame ahead of GL work already queued, such as saving's encoder
    * renders, so the latest camera image is latched promptly.
    */
   public final void handleOnFrameAvailable(final MxVideoRecorderFrameParam param)
   {
      LooperThread.postAtFrontOfQueue(THREAD_NAME_GL, new Runnable()
      {
         @Override
         public void run()
         {
            swap(param);
         }
      });
   }

   /**
    * Runs on the audio recorder thread for one recording and blocks on each 4096-byte read. Chunks
    * read while PAUSED are dropped, so paused audio never reaches the file. Once the state is
    * STOPED it posts a null frame to end the audio stream, then frees the recorder.
    */
   private void startAudioRecorder()
   {

      Log.i(TAG, String.format("::startAudioRecorder: %s", Thread.currentThread().getStackTrace()[3]));
      int minBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_MASK, AUDIO_CHANNEL_FORMAT);
      final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_MASK, AUDIO_CHANNEL_FORMAT, minBufferSize);
      audioRecord.startRecording();
      while (true)
      {
         final byte[] data = new byte[AUDIO_BUFFER_SIZE];
         audioRecord.read(data, 0, AUDIO_BUFFER_SIZE);
         // The state is read without the lock here. A chunk belongs to the recording if it is
         // STARTED at the moment the read returns.
         if (state.state == State.STARTED)
         {
            final AudioFrame audioFrame = new AudioFrame();
            audioFrame.buffer = data;
            audioFrame.speed = currentSpeed;
            LooperThread.post(THREAD_NAME_AUDIO_ENCODER, new Runnable()
            {
               @Override
               public void run()
               {
                  addAudioFrame(audioFrame);
               }
            });
         }
         // The STOPED check runs under the state lock. The end-of-stream frame is posted to the
         // same thread name after every chunk already posted.
         synchronized (state)
         {
            if (state.state == State.STOPED)
            {
               LooperThread.post(THREAD_NAME_AUDIO_ENCODER, new Runnable()
               {
                  @Override
                  public void run()
                  {
                     addAudioFrame(null);
                  }
               });
               break;
            }
         }
      }
      audioRecord.stop();
      audioRecord.release();
   }

   /**
    * Does anything only from INIT, and throws once a release has been requested. It resets the
    * timelines and track indices, opens the muxer at the save path, and posts the saving loop,
    * video encoder setup and, with audio on, audio encoder setup and microphone capture. The state
    * turns STARTED before the encoders are ready, so swap may queue frames while they are still
    * being set up.
    */
   public void startRecording(SmartVideoRecorderSaveParam param) throws IOException
   {
      Log.i(TAG, String.format("::startRecording: ", Thread.currentThread().getStackTrace()[3]));
      synchronized (state)
      {
         if (state.requestToRelease)
         {
            throw new RuntimeException("Released");
         }
         if (state.state != State.INIT)
         {
            return;
         }
         state.state = State.STARTED;
         saveParam = param;
         lastSourceTimeSample = -1;
         lastTargetTimeSample = -1;
         videoTrack = -1;
         audioTrack = -1;
         // The muxer is created while the state lock is held, so a release racing this call sees
         // either no recording or a muxer.
         mediaMuxer = new MediaMuxer(param.savePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

         LooperThread.post(THREAD_NAME_SAVING, new Runnable()
         {
            @Override
            public void run()
            {
               saving();
            }
         });

         LooperThread.post(THREAD_NAME_VIDEO_ENCODER, new Runnable()
         {
            @Override
            public void run()
            {
               initVideoEncoder();
            }
         });

         if (scopeEnableAudio)
         {
            LooperThread.post(THREAD_NAME_AUDIO_ENCODER, new Runnable()
            {
               @Override
               public void run()
               {
                  initAudioEncoder();
               }
            });

            LooperThread.post(THREAD_NAME_AUDIO_RECORDER, new Runnable()
            {
               @Override
               public void run()
               {
                  startAudioRecorder();
               }
            });
         }
      }
   }

   /**
    * Does anything only from STARTED. While PAUSED, swap queues no jobs and the recorder drops
    * microphone chunks, but lastTimeStamp keeps moving, so the paused span adds no time.
    */
   public void pauseRecording()
   {
      synchronized (state)
      {
         if (state.requestToRelease)
         {
            throw new RuntimeException("Released");
         }
         if (state.state != State.STARTED)
         {
            return;
         }
         state.state = State.PAUSED;
      }
   }

   /**
    * Does anything only from PAUSED. The next recorded frame adds just one frame's delta to the
    * timeline.
    */
   public void resumeRecording()
   {
      synchronized (state)
      {
         if (state.requestToRelease)
         {
            throw new RuntimeException("Released");
         }
         if (state.state != State.PAUSED)
         {
            return;
         }
         state.state = State.STARTED;
      }
   }

   /**
    * Does anything only from STARTED or PAUSED. The end job goes behind any frames still queued,
    * so they are all encoded first. The file is finished later on the encoder threads, and
    * onSaveCompleted reports it, after which the state is INIT again.
    */
   public void stopRecording()
   {
      synchronized (state)
      {
         if (state.requestToRelease)
         {
            throw new RuntimeException("Released");
         }
         if (state.state != State.STARTED && state.state != State.PAUSED)
         {
            return;
         }
         // The audio recorder thread watches for this value to end the audio stream, and swap
         // stops queuing frames because the state is no longer STARTED.
         state.state = State.STOPED;
         SaveJob saveJob = new SaveJob();
         saveJob.end = true;
         blockingDeque.add(saveJob);
      }
   }

   /**
    * Readers copy this field into a local before using it, so the callback can be replaced or
    * cleared from another thread between frames.
    */
   public void setCallBack(SmartVideoRecorderCallBack callBack)
   {
      this.callBack = callBack;
   }

   /**
    * While recording, this only stops, the same way stopRecording does. Otherwise it marks the
    * recorder released and, once a stopping recording has finished its file, frees the camera
    * texture and GL surfaces, and sends MESSAGE_QUIT to every looper thread.
    */
   public void release()
   {
      synchronized (state)
      {
         if (state.state == State.STARTED || state.state == State.PAUSED)
         {
            state.state = State.STOPED;
            SaveJob saveJob = new SaveJob();
            saveJob.end = true;
            blockingDeque.add(saveJob);
         }
         else
         {
            state.requestToRelease = true;
            // A stopped recording whose muxer is still open defers the release. stopMediaMuxer
            // sees requestToRelease after clearing the muxer and calls release again.
            if (state.state == State.STOPED && mediaMuxer != null)
            {
               return;
            }
            // Requires init to have finished, because both the SurfaceTexture and the EGL wrapper
            // are used here without null checks.
            surfaceTexture.release();
            inputSurface.release();
            inputSurface = null;
            for (String threadName : THREAD_NAMES)
            {
               LooperThread.getHandler(threadName).sendEmptyMessage(LooperThread.MESSAGE_QUIT);
            }
         }
      }
   }

   public float getCurrentSpeed()
   {
      return currentSpeed;
   }

   /**
    * Takes effect at the next camera frame's time step and for microphone chunks read after this
    * call. Frames and chunks already queued keep their old timing.
    */
   public void setCurrentSpeed(float f)
   {
      currentSpeed = f;
   }

   /**
    * Read when a recording starts and again while the muxer is started and stopped, so it should
    * be set while no recording is open.
    */
   public void enableAudio(boolean scopeEnableAudio)
   {
      this.scopeEnableAudio = scopeEnableAudio;
   }

   /**
    * Read by swap on the GL thread for every frame, so a change shows up at the next frame in both
    * preview and recording.
    */
   public void setFrameEffectType(FrameEffectType frameEffectType)
   {
      this.frameEffectType = frameEffectType;
   }

   /**
    * Also read by swap for every frame. It selects the shader for passes that have none of their
    * own, and the extra blended pass for the colour and overlay filters.
    */
   public void setFillterEffectType(FillterEffectType fillterEffectType)
   {
      this.fillterEffectType = fillterEffectType;
   }

   /**
    * Each constant lists one vertex array per draw pass. swap draws the camera texture once for
    * each of them. fragments and vertexes, when present, are indexed the same way, and a null
    * entry makes that pass use the filter's shaders.
    */
   public static enum FrameEffectType
   {
      EFFECT_NORMAL(MatrixConstants.TRIANGLE_VERTICES_DATA_DEFAULT),
      EFFECT_MIRROR(MatrixConstants.TRIANGLE_VERTICES_DATA_MIRRO),
      /**
       * Two passes: first the vertices for ZOOM_200 with its own fragment, which keeps the colour
       * and scales alpha by 0.3, and then the vertices for ZOOM_80, whose null entries use the
       * current filter's shaders.
       */
      EFFECT_EXTREME_ZOOM(
            new String[]{
                  "\t\t\t#extension GL_OES_EGL_image_external : require\n" +
                        "\t\t\tprecision mediump float;\n" +
                        "\t\t\tuniform samplerExternalOES\tuSampler2d;\n" +
                        "\t\t\tvarying vec2\t\t\tvTextureCoord;\n" +
                        "\t\t\tvoid main (void)\n" +
                        "\t\t\t{\n" +
                        "\t\t\t\tlowp vec4 color = texture2D(uSampler2d, vTextureCoord);\n" +
                        "\t\t\t\tfloat rCol = color.r;\n" +
                        "\t\t\t\tfloat gCol = color.g;\n" +
                        "\t\t\t\tfloat bCol = color.b;\n" +
                        "\t\t\t\tlowp float alphaNew = color.a * 0.3;\n" +
                        "\t\t\t\tgl_FragColor = vec4(rCol,gCol,bCol, alphaNew);\n" +
                        "\t\t\t}",
                  null
            },
            new String[]{
                  "uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uSTMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position = uMVPMatrix * aPosition;\n" +
                        "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                        "}\n",
                  null
            },
            new float[][]{MatrixConstants.TRIANGLE_VERTICES_DATA_ZOOM_200, MatrixConstants.TRIANGLE_VERTICES_DATA_ZOOM_80}
      ),
      /**
       * Three passes over different vertex arrays, all drawn with the current filter's shaders,
       * because this constant has no fragments.
       */
      EFFECT_STRIPS(MatrixConstants.TRIANGLE_VERTICES_DATA_DEFAULT, MatrixConstants.TRIANGLE_VERTICES_DATA_ZOOM_87_5, MatrixConstants.TRIANGLE_VERTICES_DATA_ZOOM_75);
      float[][] triangleVerticesData;
      String[] fragments;
      String[] vertexes;

      /**
       * For constants that only change geometry; fragments stays null, so every pass uses the
       * filter's shaders.
       */
      private FrameEffectType(float[]... triangleVerticesData)
      {
         this.triangleVerticesData = triangleVerticesData;
      }

      private FrameEffectType(String[] fragments, String[] vertexes, float[]... triangleVerticesData)
      {
         this.fragments = fragments;
         this.vertexes = vertexes;
         this.triangleVerticesData = triangleVerticesData;
      }
   }

   /**
    * Each constant is a vertex and fragment shader pair that reads the camera's external texture.
    * swap hands the pair to changeFragmentShader for each pass that has no frame-effect shader.
    * Every vertex shader applies the MVP matrix to the position and the texture matrix to the
    * coordinate.
    */
   public static enum FillterEffectType
   {
      /**
       * Pass-through: the camera colour is written unchanged.
       */
      EFFECT_NORMAL("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "void main() {\n" +
                  "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                  "}\n"),
      /**
       * Darkens with distance d from the centre in texture space. smoothstep(0.75, 0.5, d) is 1 up
       * to d = 0.5, falls smoothly to 0 at d = 0.75, and the alpha is forced to 1.
       */
      EFFECT_VIGNETTE("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "void main() {\n" +
                  "    vec3 rgb = texture2D(sTexture, vTextureCoord).xyz;\n" +
                  "    float d = distance(vTextureCoord.xy, vec2(0.5,0.5));\n" +
                  "    rgb *= smoothstep(0.75, 0.5, d);\n" +
                  "    gl_FragColor = vec4(vec3(rgb),1.0);\n" +
                  "}\n"),
      /**
       * Boosts brightness by 1.5, contrast by 1.3 around mid grey and saturation by 0.9. It then
       * maps the average of the channels between black and a fixed highlight colour, raises green
       * by 10 percent, and applies the same vignette as EFFECT_VIGNETTE.
       */
      EFFECT_NIGHT_VISION("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "varying vec2\t\t\tvTextureCoord;\n" +
                  "vec3 BrightnessContrastSaturation(vec3 color, float brt, float con, float sat)\n" +
                  "{\n" +
                  "\tvec3 black = vec3(0., 0., 0.);\n" +
                  "\tvec3 middle = vec3(0.5, 0.5, 0.5);\n" +
                  "\tfloat luminance = dot(color, vec3(0.2125, 0.7154, 0.0721));\n" +
                  "\tvec3 gray = vec3(luminance, luminance, luminance);\n" +
                  "\tvec3 brtColor = color * brt;\n" +
                  "\tvec3 conColor = mix(middle, brtColor, con);\n" +
                  "\tvec3 satColor = mix(gray, conColor, sat);\n" +
                  "\treturn satColor;\n" +
                  "}\n" +
                  "void main (void)\n" +
                  "{\n" +
                  "\tvec4 color = texture2D(sTexture, vTextureCoord);\n" +
                  "\tvec3 result = BrightnessContrastSaturation(color.rgb, 1.5, 1.3, 0.9);\n" +
                  "\tlowp vec4 colorShadow = vec4(0.0, 0.0, 0.0, 1.);\n" +
                  "\tlowp vec4 colorHighlight = vec4(0.662745, 0.803921, 0.584313, 1.);\n" +
                  "\tfloat lum = (result.r + result.g + result.b)/3.0;\n" +
                  "\tlowp vec4 mixColor = mix(colorShadow, colorHighlight, lum);\n" +
                  "\tlowp vec4 colorBalance = vec4(mixColor.r, mixColor.g*1.1, mixColor.b, mixColor.a);\n" +
                  "\tfloat d = distance(vTextureCoord.xy, vec2(0.5,0.5));\n" +
                  "\tcolorBalance *= smoothstep(0.75, 0.5, d);\n" +
                  "\tgl_FragColor = colorBalance;\n" +
                  "}\n"),
      /**
       * Replaces r, g and b with their plain average, capped at 1, and keeps the alpha.
       */
      EFFECT_B_W("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "void main() {\n" +
                  "\tlowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                  "\tfloat rCol = color.r;\n" +
                  "\tfloat gCol = color.g;\n" +
                  "\tfloat bCol = color.b;\n" +
                  "\tfloat gray = (rCol + gCol + bCol)/3.0;\n" +
                  "\tif (gray > 1.0)\n" +
                  "\t\tgray = 1.0;\n" +
                  "\tcolor.rgb = vec3(gray, gray, gray);\n" +
                  "\tgl_FragColor = color;\n" +
                  "}\n"),
      /**
       * Writes 1 minus each colour channel with alpha 1, so 0.2 becomes 0.8.
       */
      EFFECT_NEGATIVE("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "void main() {\n" +
                  "    lowp vec3 color = texture2D(sTexture, vTextureCoord).rgb;\n" +
                  "    lowp vec3 negative = vec3(1.0, 1.0, 1.0) - color;\n" +
                  "    gl_FragColor = vec4(negative, 1.0);\n" +
                  "}\n"),
      /**
       * Each output channel is a dot product of the colour with a fixed weight row. Alpha comes
       * only from the input alpha. The mix factor 1.0 keeps the transformed colour alone.
       */
      EFFECT_SEPIA("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "void main() {\n" +
                  "    lowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                  "    vec4 matColor1 = vec4(0.3588, 0.7044, 0.1368, 0.0);\n" +
                  "    vec4 matColor2 = vec4(0.299, 0.587, 0.114, 0.0);\n" +
                  "    vec4 matColor3 = vec4(0.2392, 0.4696, 0.0912, 0.0);\n" +
                  "    vec4 matColor4 = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                  "    lowp vec4 outputColor = vec4(dot(color,matColor1), dot(color,matColor2), dot(color,matColor3), dot(color,matColor4));\n" +
                  "    gl_FragColor = mix(color, outputColor, 1.0);\n" +
                  "}\n"),
      /**
       * Runs a 3x3 Sobel filter on the red channel with texel steps fixed for a 1280 by 720
       * texture. mag is 1 minus the gradient length; below 0.8 the pixel becomes grey at mag,
       * otherwise white.
       */
      EFFECT_SKETCH("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "void main() {\n" +
                  "\tlowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                  "\tfloat width = 1280.0;\n" +
                  "\tfloat height = 720.0;\n" +
                  "\tfloat magT = 0.8;\n" +
                  "\tvec2 stp0 = vec2(1.0/width, 0.0);\n" +
                  "\tvec2 st0p = vec2(0.0, 1.0/height);\n" +
                  "\tvec2 stpp = vec2(1.0/width, 1.0/height);\n" +
                  "\tvec2 stpm = vec2(1.0/width, -1.0/height);\n" +
                  "\tfloat im1m1 = texture2D(sTexture, vTextureCoord-stpp).r;\n" +
                  "\tfloat ip1p1 = texture2D(sTexture, vTextureCoord+stpp).r;\n" +
                  "\tfloat im1p1 = texture2D(sTexture, vTextureCoord-stpm).r;\n" +
                  "\tfloat ip1m1 = texture2D(sTexture, vTextureCoord+stpm).r;\n" +
                  "\tfloat im10 = texture2D(sTexture, vTextureCoord-stp0).r;\n" +
                  "\tfloat ip10 = texture2D(sTexture, vTextureCoord+stp0).r;\n" +
                  "\tfloat i0m1 = texture2D(sTexture, vTextureCoord-st0p).r;\n" +
                  "\tfloat i0p1 = texture2D(sTexture, vTextureCoord+st0p).r;\n" +
                  "\tfloat h = -1.0*im1p1 - 2.0*i0p1 - 1.0*ip1p1 + 1.0*im1m1 + 2.0*i0m1 + 1.0*ip1m1;\n" +
                  "\tfloat v = -1.0*im1m1 - 2.0*im10 - 1.0*im1p1 + 1.0*ip1m1 + 2.0*ip10 + 1.0*ip1p1;\n" +
                  "\tfloat mag = 1.0 - length(vec2(h, v));\n" +
                  "\tif (mag < magT)\n" +
                  "\t{\n" +
                  "\t\tcolor.rgb = vec3(mag);\n" +
                  "\t}\n" +
                  "\telse\n" +
                  "\t{\n" +
                  "\t\tcolor.rgb = vec3(1.0);\n" +
                  "\t}\n" +
                  "\tgl_FragColor = color;\n" +
                  "}\n"),
      /**
       * Raises contrast by 1.2 around mid grey, then scales red by 0.8, green by 1.1 and blue by
       * 1.05. Two blends follow, first with a yellow colour and then with a red one, and the
       * result is mixed with the original at a weight of 0.27451 for the original.
       */
      EFFECT_SUNSET("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "vec3 contrast(vec3 color, float value)\n" +
                  "{\n" +
                  "\tvec3 middle = vec3(0.5, 0.5, 0.5);\n" +
                  "\tvec3 conColor = mix(middle, color, value);\n" +
                  "\treturn conColor;\n" +
                  "}\n" +
                  "vec4 filter(vec4 color)\n" +
                  "{\n" +
                  "\tlowp vec4 yellowColor = vec4(1.0, 0.827451, 0.315686, 1.0);\n" +
                  "\tlowp vec4 redColor = vec4(1.0, 0.290196, 0.252941, 1.0);\n" +
                  "\tlowp vec4 blendColor = color * (yellowColor.a * (color/color.a) + (2.0 * yellowColor * (1.0 - (color/color.a)))) + yellowColor * (1.0 - color.a) + color * (1.0 - yellowColor.a);\n" +
                  "\tlowp vec4 blendColor2 = blendColor * (redColor.a * (blendColor/blendColor.a) + (2.0 * redColor * (1.0 - (blendColor/blendColor.a)))) + redColor * (1.0 - blendColor.a) + blendColor * (1.0 - redColor.a);\n" +
                  "\treturn blendColor2;\n" +
                  "}\n" +
                  "void main (void)\n" +
                  "{\n" +
                  "\tlowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                  "\tlowp vec3 conColor = contrast(color.rgb, 1.2);\n" +
                  "\tlowp vec3 conColorAdjust = vec3(conColor.r*0.8, conColor.g*1.1, conColor.b*1.05);\n" +
                  "\tlowp vec4 newColor = filter(vec4(conColorAdjust, color.a));\n" +
                  "\tlowp vec4 mixColor = mix(newColor, color, 0.27451);\n" +
                  "\tgl_FragColor = mixColor;\n" +
                  "}\n"),
      /**
       * Same steps as EFFECT_SUNSET, except that the second blend colour is (1.0, 0.5, 0.3).
       */
      EFFECT_SUNSET_2("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "vec3 contrast(vec3 color, float value)\n" +
                  "{\n" +
                  "\tvec3 middle = vec3(0.5, 0.5, 0.5);\n" +
                  "\tvec3 conColor = mix(middle, color, value);\n" +
                  "\treturn conColor;\n" +
                  "}\n" +
                  "vec4 filter(vec4 color)\n" +
                  "{\n" +
                  "\tlowp vec4 yellowColor = vec4(1.0, 0.827451, 0.315686, 1.0);\n" +
                  "\tlowp vec4 redColor = vec4(1.0, 0.5, 0.3, 1.0);\n" +
                  "\tlowp vec4 blendColor = color * (yellowColor.a * (color/color.a) + (2.0 * yellowColor * (1.0 - (color/color.a)))) + yellowColor * (1.0 - color.a) + color * (1.0 - yellowColor.a);\n" +
                  "\tlowp vec4 blendColor2 = blendColor * (redColor.a * (blendColor/blendColor.a) + (2.0 * redColor * (1.0 - (blendColor/blendColor.a)))) + redColor * (1.0 - blendColor.a) + blendColor * (1.0 - redColor.a);\n" +
                  "\treturn blendColor2;\n" +
                  "}\n" +
                  "void main (void)\n" +
                  "{\n" +
                  "\tlowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                  "\tlowp vec3 conColor = contrast(color.rgb, 1.2);\n" +
                  "\tlowp vec3 conColorAdjust = vec3(conColor.r*0.8, conColor.g*1.1, conColor.b*1.05);\n" +
                  "\tlowp vec4 newColor = filter(vec4(conColorAdjust, color.a));\n" +
                  "\tlowp vec4 mixColor = mix(newColor, color, 0.27451);\n" +
                  "\tgl_FragColor = mixColor;\n" +
                  "}\n"),
      /**
       * The vertex shader passes the centre and four diagonal neighbours 0.004 away. Distance
       * squared uses x scaled by 1.777. Inside 0.065 the original pixel is kept. Outside, the
       * five-sample average is darkened by up to 0.47, ramping over 0.16: at radiusSq 0.145 the
       * offset is 0.08, giving a level of 0.5 times 0.47, that is 0.235.
       */
      EFFECT_SOFT_FOCUS(
            "\t\t\t\tuniform mat4 uMVPMatrix;\n" +
                  "\t\t\t\tuniform mat4 uSTMatrix;\n" +
                  "\t\t\t\tattribute highp vec4\taPosition;\n" +
                  "\t\t\t\tattribute mediump vec4\taTextureCoord;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoord;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords11;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords00;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords02;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords20;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords22;\n" +
                  "\t\t\t\tvoid main(void)\n" +
                  "\t\t\t\t{\n" +
                  "\t\t\t\t\tfloat stepsizeX = 0.004;\n" +
                  "\t\t\t\t\tfloat stepsizeY = 0.004;\n" +
                  "\t\t\t\t\tgl_Position = uMVPMatrix * aPosition;\n" +
                  "\t\t\t\t\tvTexCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                  "\t\t\t\t\tvTexCoords11 = vTexCoord;\n" +
                  "\t\t\t\t\tvTexCoords00 = vTexCoord + vec2(-stepsizeX, -stepsizeY);\n" +
                  "\t\t\t\t\tvTexCoords02 = vTexCoord + vec2(stepsizeX, -stepsizeY);\n" +
                  "\t\t\t\t\tvTexCoords20 = vTexCoord + vec2(stepsizeX, stepsizeY);\n" +
                  "\t\t\t\t\tvTexCoords22 = vTexCoord + vec2(-stepsizeX, stepsizeY);\n" +
                  "\t\t\t\t}",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "\tprecision mediump float;\n" +
                  "\tuniform samplerExternalOES\tuSampler2d;\n" +
                  "\tvarying mediump vec2\tvTexCoords11;\n" +
                  "\tvarying mediump vec2\tvTexCoords00;\n" +
                  "\tvarying mediump vec2\tvTexCoords02;\n" +
                  "\tvarying mediump vec2\tvTexCoords20;\n" +
                  "\tvarying mediump vec2\tvTexCoords22;\n" +
                  "\tvarying vec2 vTexCoord;\n" +
                  "\tvec4 blur()\n" +
                  "\t{\n" +
                  "\t\tlowp vec4 sum = vec4(0.0);\n" +
                  "\t\tsum = texture2D(uSampler2d, vTexCoords11) + texture2D(uSampler2d, vTexCoords00) +\n" +
                  "\t\t\ttexture2D(uSampler2d, vTexCoords02) + texture2D(uSampler2d, vTexCoords20) +\n" +
                  "\t\t\ttexture2D(uSampler2d, vTexCoords22);\n" +
                  "\t\tsum = 0.2 * sum;\n" +
                  "\t\treturn sum;\n" +
                  "\t}\n" +
                  "\tvec4 softFocus()\n" +
                  "\t{\n" +
                  "\t\tlowp vec4 color = vec4(0.0);\n" +
                  "\t\tlowp vec4 sum = vec4(0.0);\n" +
                  "\t\tfloat distX = (vTexCoord.x - 0.5)*1.777;\n" +
                  "\t\tfloat distY = (vTexCoord.y - 0.5);\n" +
                  "\t\tfloat radiusSq = distX*distX + distY*distY;\n" +
                  "\t\tfloat focusRadiusSq = 0.065;\n" +
                  "\t\tfloat feather = 0.16;\n" +
                  "\t\tfloat colorIntensity = 0.47;\n" +
                  "\t\tif (radiusSq >= focusRadiusSq)\n" +
                  "\t\t{\n" +
                  "\t\t\tcolor = blur();\n" +
                  "\t\t\tlowp vec3 tint = vec3(0.0, 0.0, 0.0);\n" +
                  "\t\t\tfloat featherOffset = radiusSq - focusRadiusSq;\n" +
                  "\t\t\tlowp float fColorLevel = colorIntensity;\n" +
                  "\t\t\tif ( featherOffset <= feather )\n" +
                  "\t\t\t{\n" +
                  "\t\t\t\tfloat fLevel = featherOffset / feather;\n" +
                  "\t\t\t\tfColorLevel = colorIntensity * fLevel;\n" +
                  "\t\t\t}\n" +
                  "\t\t\tlowp vec3 tintColor = mix(color.rgb, tint, fColorLevel);\n" +
                  "\t\t\treturn vec4(tintColor, color.a);\n" +
                  "\t\t}\n" +
                  "\t\telse\n" +
                  "\t\t{\n" +
                  "\t\t\treturn texture2D(uSampler2d, vTexCoord);\n" +
                  "\t\t}\n" +
                  "\t}\n" +
                  "\tvoid main (void)\n" +
                  "\t{\n" +
                  "\t\tgl_FragColor = softFocus();\n" +
                  "\t}"),
      /**
       * Uses the true radius. Below 0.1 the original is kept. Beyond it the blur weight is (radius
       * - 0.1) / 0.9, and from 0.5 darkness rises linearly to full at 1.0. At radius 0.75 that
       * gives a blur weight of about 0.72 and darkness of 0.5.
       */
      EFFECT_SOFT_FOCUS_1(
            "\t\t\t\tuniform mat4 uMVPMatrix;\n" +
                  "\t\t\t\tuniform mat4 uSTMatrix;\n" +
                  "\t\t\t\tattribute highp vec4\taPosition;\n" +
                  "\t\t\t\tattribute mediump vec4\taTextureCoord;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoord;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords11;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords00;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords02;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords20;\n" +
                  "\t\t\t\tvarying mediump vec2\tvTexCoords22;\n" +
                  "\t\t\t\tvoid main(void)\n" +
                  "\t\t\t\t{\n" +
                  "\t\t\t\t\tfloat stepsizeX = 0.004;\n" +
                  "\t\t\t\t\tfloat stepsizeY = 0.004;\n" +
                  "\t\t\t\t\tgl_Position = uMVPMatrix * aPosition;\n" +
                  "\t\t\t\t\tvTexCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                  "\t\t\t\t\tvTexCoords11 = vTexCoord;\n" +
                  "\t\t\t\t\tvTexCoords00 = vTexCoord + vec2(-stepsizeX, -stepsizeY);\n" +
                  "\t\t\t\t\tvTexCoords02 = vTexCoord + vec2(stepsizeX, -stepsizeY);\n" +
                  "\t\t\t\t\tvTexCoords20 = vTexCoord + vec2(stepsizeX, stepsizeY);\n" +
                  "\t\t\t\t\tvTexCoords22 = vTexCoord + vec2(-stepsizeX, stepsizeY);\n" +
                  "\t\t\t\t}",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "uniform samplerExternalOES\tuSampler2d;\n" +
                  "varying mediump vec2\tvTexCoords11;\n" +
                  "varying mediump vec2\tvTexCoords00;\n" +
                  "varying mediump vec2\tvTexCoords02;\n" +
                  "varying mediump vec2\tvTexCoords20;\n" +
                  "varying mediump vec2\tvTexCoords22;\n" +
                  "varying vec2 vTexCoord;\n" +
                  "vec4 blur()\n" +
                  "{\n" +
                  "\tlowp vec4 sum = vec4(0.0);\n" +
                  "\tsum = texture2D(uSampler2d, vTexCoords11) + texture2D(uSampler2d, vTexCoords00) +\n" +
                  "\t\ttexture2D(uSampler2d, vTexCoords02) + texture2D(uSampler2d, vTexCoords20) +\n" +
                  "\t\ttexture2D(uSampler2d, vTexCoords22);\n" +
                  "\tsum = 0.2 * sum;\n" +
                  "\treturn sum;\n" +
                  "}\n" +
                  "vec4 softFocus()\n" +
                  "{\n" +
                  "\tlowp vec4 color = vec4(0.0);\n" +
                  "\tlowp vec4 sum = vec4(0.0);\n" +
                  "\tlowp vec4 original = texture2D(uSampler2d, vTexCoord);\n" +
                  "\tfloat distX = (vTexCoord.x - 0.5)*1.777;\n" +
                  "\tfloat distY = (vTexCoord.y - 0.5);\n" +
                  "\tfloat radius = sqrt(distX*distX + distY*distY);\n" +
                  "\tif (radius >= 0.1)\n" +
                  "\t{\n" +
                  "\t\tcolor = blur();\n" +
                  "\t\tlowp vec3 tint = vec3(0.0, 0.0, 0.0);\n" +
                  "\t\tlowp float fColorLevel = 0.0;\n" +
                  "\t\tlowp vec3 originalAndBlurColor = mix(original.rgb, color.rgb, (radius - 0.1) / 0.9 );\n" +
                  "\t\tif ( radius >= 0.5 ){\n" +
                  "\t\t\tfColorLevel = ( radius - 0.5 ) / 0.5 ;\n" +
                  "\t\t}\n" +
                  "\t\tlowp vec3 originalAndBlurColorAndTint = mix(originalAndBlurColor.rgb, tint.rgb, fColorLevel);\n" +
                  "\t\treturn vec4(originalAndBlurColorAndTint, color.a);\n" +
                  "\t}\n" +
                  "\telse\n" +
                  "\t{\n" +
                  "\t\treturn original;\n" +
                  "\t}\n" +
                  "}\n" +
                  "void main (void)\n" +
                  "{\n" +
                  "\tgl_FragColor = softFocus();\n" +
                  "}\n"),
      /**
       * FogFactor is exp(-distance * 0.125 * 11) * 1.2: 1.2 at the centre, and about 0.45 at a
       * corner 0.707 away. Half of the result is the colour mixed with black by FogFactor, and
       * half is the blur mixed with the colour by half of FogFactor.
       */
      EFFECT_SOFT_FOCUS_2(
            "\t\t\t\t\tuniform mat4 uMVPMatrix;\n" +
                  "\t\t\t\t\tuniform mat4 uSTMatrix;\n" +
                  "\t\t\t\t\tattribute highp vec4\taPosition;\n" +
                  "\t\t\t\t\tattribute mediump vec4\taTextureCoord;\n" +
                  "\t\t\t\t\tvarying mediump vec2\tvTexCoord;\n" +
                  "\t\t\t\t\tvarying mediump vec2\tvTexCoords00;\n" +
                  "\t\t\t\t\tvarying mediump vec2\tvTexCoords02;\n" +
                  "\t\t\t\t\tvarying mediump vec2\tvTexCoords20;\n" +
                  "\t\t\t\t\tvarying mediump vec2\tvTexCoords22;\n" +
                  "\t\t\t\t\tvoid main(void)\n" +
                  "\t\t\t\t\t{\n" +
                  "\t\t\t\t\t\tgl_Position = uMVPMatrix * aPosition;\n" +
                  "\t\t\t\t\t\tvTexCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                  "\t\t\t\t\t\tfloat stepsizeX = 0.004;\n" +
                  "\t\t\t\t\t\tfloat stepsizeY = 0.004;\n" +
                  "\t\t\t\t\t\tvTexCoords00 = vTexCoord + vec2(-stepsizeX, -stepsizeY);\n" +
                  "\t\t\t\t\t\tvTexCoords02 = vTexCoord + vec2(stepsizeX, -stepsizeY);\n" +
                  "\t\t\t\t\t\tvTexCoords20 = vTexCoord + vec2(stepsizeX, stepsizeY);\n" +
                  "\t\t\t\t\t\tvTexCoords22 = vTexCoord + vec2(-stepsizeX, stepsizeY);\n" +
                  "\t\t\t\t\t}",
            "\t\t\t\t\t#extension GL_OES_EGL_image_external : require\n" +
                  "\t\t\t\t\tprecision mediump float;\n" +
                  "\t\t\t\t\tuniform samplerExternalOES\tuSampler2d;\n" +
                  "\t\t\t\t\tvarying mediump vec2\t\tvTexCoord;\n" +
                  "\t\t\t\t\tvarying mediump vec2\t\tvTexCoords00;\n" +
                  "\t\t\t\t\tvarying mediump vec2\t\tvTexCoords02;\n" +
                  "\t\t\t\t\tvarying mediump vec2\t\tvTexCoords20;\n" +
                  "\t\t\t\t\tvarying mediump vec2\t\tvTexCoords22;\n" +
                  "\t\t\t\t\tvec4 blur()\n" +
                  "\t\t\t\t\t{\n" +
                  "\t\t\t\t\t\tlowp vec4 sum = vec4(0.0);\n" +
                  "\t\t\t\t\t\tsum = texture2D(uSampler2d, vTexCoord) + texture2D(uSampler2d, vTexCoords00) +\n" +
                  "\t\t\t\t\t\t\ttexture2D(uSampler2d, vTexCoords02) + texture2D(uSampler2d, vTexCoords20) +\n" +
                  "\t\t\t\t\t\t\ttexture2D(uSampler2d, vTexCoords22);\n" +
                  "\t\t\t\t\t\tsum = 0.2 * sum;\n" +
                  "\t\t\t\t\t\treturn sum;\n" +
                  "\t\t\t\t\t}\n" +
                  "\t\t\t\t\tvoid main()\n" +
                  "\t\t\t\t\t{\n" +
                  "\t\t\t\t\t\t float FogDensity = 11.;\n" +
                  "\t\t\t\t\t\t vec4 FogColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                  "\t\t\t\t\t\t vec4 color = texture2D(uSampler2d, vTexCoord);\n" +
                  "\t\t\t\t\t\t float FogDistance = distance(vec2(0.5,0.5),vTexCoord)*0.125;\n" +
                  "\t\t\t\t\t\t float FogFactor = exp(-abs(FogDistance * FogDensity))*1.2;\n" +
                  "\t\t\t\t\t\t vec4 blurColor = blur();\n" +
                  "\t\t\t\t\t\t lowp vec4 mixBlurColor = mix(blurColor, color, FogFactor * 0.5);\n" +
                  "\t\t\t\t\t\t vec4 mixFogColor = mix(FogColor, color, FogFactor);\n" +
                  "\t\t\t\t\t\t vec4 mixColor = mix(mixFogColor, mixBlurColor, 0.5);\n" +
                  "\t\t\t\t\t\t gl_FragColor = mixColor;\n" +
                  "\t\t\t\t\t}"),
      /**
       * Red is sampled 0.003 to one side in texture x, green 0.003 to the other, and blue in
       * place, with alpha forced to 1.
       */
      EFFECT_RGB_SHIFT("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "\t\t#extension GL_OES_EGL_image_external : require\n" +
                  "\t\tprecision mediump float;\n" +
                  "\t\tuniform samplerExternalOES\tuSampler2d;\n" +
                  "\t\tvarying vec2\t\t\tvTextureCoord;\n" +
                  "\t\tvoid main (void)\n" +
                  "\t\t{\n" +
                  "\t\t\tlowp vec4 color = texture2D(uSampler2d, vTextureCoord);\n" +
                  "\t\t\tlowp vec3 result = vec3(0.0);\n" +
                  "\t\t\tlowp float redShiftX = -0.003;\n" +
                  "\t\t\tlowp float greenShiftX = 0.003;\n" +
                  "\t\t\tlowp vec2 vTexCoord1 = vTextureCoord + vec2(redShiftX , 0.0);\n" +
                  "\t\t\tlowp vec2 vTexCoord2 = vTextureCoord + vec2(greenShiftX, 0.0);\n" +
                  "\t\t\tlowp vec3 color1 = texture2D(uSampler2d, vTexCoord1).rgb;\n" +
                  "\t\t\tlowp vec3 color2 = texture2D(uSampler2d, vTexCoord2).rgb;\n" +
                  "\t\t\tresult = vec3(color1.r, color2.g, color.b);\n" +
                  "\t\t\tgl_FragColor = vec4(result, 1.0);\n" +
                  "\t\t}"),
      /**
       * Contrast 1.2 around mid grey, then the plain channel average picks a point between black
       * and a bluish highlight. The colour is tinted 20 percent toward it, and red and green are
       * scaled by 0.85 and blue by 1.08.
       */
      EFFECT_COOL("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "\t\t#extension GL_OES_EGL_image_external : require\n" +
                  "\t\tprecision mediump float;\n" +
                  "\t\tuniform samplerExternalOES\t\tuSampler2d;\n" +
                  "\t\tvarying vec2\t\t\t\tvTextureCoord;\n" +
                  "\t\tvec3 contrast(vec3 color, float value)\n" +
                  "\t\t{\n" +
                  "\t\t\tvec3 middle = vec3(0.5, 0.5, 0.5);\n" +
                  "\t\t\tvec3 conColor = mix(middle, color, value);\n" +
                  "\t\t\treturn conColor;\n" +
                  "\t\t}\n" +
                  "\t\tvoid main()\n" +
                  "\t\t{\n" +
                  "\t\t\tlowp vec4 color = texture2D(uSampler2d, vTextureCoord);\n" +
                  "\t\t\tlowp vec4 conColor = vec4(contrast(color.rgb, 1.2), color.a);\n" +
                  "\t\t\tlowp vec4 colorShadow = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                  "\t\t\tlowp vec4 colorHighlight = vec4(0.772549, 0.819607, 1.0, 1.0);\n" +
                  "\t\t\tfloat lum = (conColor.r + conColor.g + conColor.b)/3.0;\n" +
                  "\t\t\tlowp vec4 mixColor = mix(colorShadow, colorHighlight, lum);\n" +
                  "\t\t\tlowp vec4 tintColor = mix(conColor, mixColor, 0.2);\n" +
                  "\t\t\tlowp vec4 colorBalance = vec4(tintColor.r*0.85, tintColor.g*0.85, tintColor.b*1.08, tintColor.a);\n" +
                  "\t\t\tgl_FragColor = colorBalance;\n" +
                  "\t\t}"),
      /**
       * Same as EFFECT_COOL but with contrast 1.8, and luminance weighted 0.30, 0.59 and 0.11
       * instead of a plain average.
       */
      EFFECT_COOL_2("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "\t\t#extension GL_OES_EGL_image_external : require\n" +
                  "\t\tprecision mediump float;\n" +
                  "\t\tuniform samplerExternalOES\t\tuSampler2d;\n" +
                  "\t\tvarying vec2\t\t\t\tvTextureCoord;\n" +
                  "\t\tvec3 contrast(vec3 color, float value)\n" +
                  "\t\t{\n" +
                  "\t\t\tvec3 middle = vec3(0.5, 0.5, 0.5);\n" +
                  "\t\t\tvec3 conColor = mix(middle, color, value);\n" +
                  "\t\t\treturn conColor;\n" +
                  "\t\t}\n" +
                  "\t\tvoid main()\n" +
                  "\t\t{\n" +
                  "\t\t\tlowp vec4 color = texture2D(uSampler2d, vTextureCoord);\n" +
                  "\t\t\tlowp vec4 conColor = vec4(contrast(color.rgb, 1.8), color.a);\n" +
                  "\t\t\tlowp vec4 colorShadow = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                  "\t\t\tlowp vec4 colorHighlight = vec4(0.772549, 0.819607, 1.0, 1.0);\n" +
                  "\t\t\tfloat lum = dot(vec3(0.30, 0.59, 0.11), conColor.xyz);\n" +
                  "\t\t\tlowp vec4 mixColor = mix(colorShadow, colorHighlight, lum);\n" +
                  "\t\t\tlowp vec4 tintColor = mix(conColor, mixColor, 0.2);\n" +
                  "\t\t\tlowp vec4 colorBalance = vec4(tintColor.r*0.85, tintColor.g*0.85, tintColor.b*1.08, tintColor.a);\n" +
                  "\t\t\tgl_FragColor = colorBalance;\n" +
                  "\t\t}"),
      /**
       * Same weighted luminance as EFFECT_COOL_2 with contrast 1.2, but the final scales are 0.2
       * for red, 0.85 for green and 0.08 for blue.
       */
      EFFECT_COOL_3("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "\t\t#extension GL_OES_EGL_image_external : require\n" +
                  "\t\tprecision mediump float;\n" +
                  "\t\tuniform samplerExternalOES\t\tuSampler2d;\n" +
                  "\t\tvarying vec2\t\t\t\tvTextureCoord;\n" +
                  "\t\tvec3 contrast(vec3 color, float value)\n" +
                  "\t\t{\n" +
                  "\t\t\tvec3 middle = vec3(0.5, 0.5, 0.5);\n" +
                  "\t\t\tvec3 conColor = mix(middle, color, value);\n" +
                  "\t\t\treturn conColor;\n" +
                  "\t\t}\n" +
                  "\t\tvoid main()\n" +
                  "\t\t{\n" +
                  "\t\t\tlowp vec4 color = texture2D(uSampler2d, vTextureCoord);\n" +
                  "\t\t\tlowp vec4 conColor = vec4(contrast(color.rgb, 1.2), color.a);\n" +
                  "\t\t\tlowp vec4 colorShadow = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                  "\t\t\tlowp vec4 colorHighlight = vec4(0.772549, 0.819607, 1.0, 1.0);\n" +
                  "\t\t\tfloat lum = dot(vec3(0.30, 0.59, 0.11), conColor.xyz);\n" +
                  "\t\t\tlowp vec4 mixColor = mix(colorShadow, colorHighlight, lum);\n" +
                  "\t\t\tlowp vec4 tintColor = mix(conColor, mixColor, 0.2);\n" +
                  "\t\t\tlowp vec4 colorBalance = vec4(tintColor.r*0.2, tintColor.g*0.85, tintColor.b*0.08, tintColor.a);\n" +
                  "\t\t\tgl_FragColor = colorBalance;\n" +
                  "\t\t}"),
      /**
       * Divides out alpha, stretches each channel by 1.75 around 0.5 and multiplies alpha back in.
       * With opacity 1 the stretched value is used, so 0.7 at alpha 1 becomes 0.85.
       */
      EFFECT_CONTRAST("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "varying vec2            vTextureCoord;\n" +
                  "void main (void)\n" +
                  "{\n" +
                  "\tlowp float uContrast = 1.75;\n" +
                  "\tlowp float uOpacity = 1.0;\n" +
                  "\tlowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                  "\tcolor.rgb /= color.a;\n" +
                  "\tlowp vec3 contrast = ((color.rgb - 0.5) * max(uContrast, 0.0)) + 0.5;\n" +
                  "\tcontrast *= color.a;\n" +
                  "\tcolor.rgb *= color.a;\n" +
                  "\tgl_FragColor = vec4(mix(color.rgb, contrast, uOpacity), 1.0);\n" +
                  "}\n"),
      /**
       * Pass-through shaders. The colour comes from swap's additive pass with frameBufferColor,
       * which runs after the camera passes.
       */
      EFFECT_COLOR_FILTER("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "void main() {\n" +
                  "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                  "}\n"),
      /**
       * Pass-through shaders. The overlay comes from swap's additive pass with the bundled image
       * texture.
       */
      EFFECT_OVERLAY_FILTER("uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n",
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "void main() {\n" +
                  "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                  "}\n");

      /**
       * The field initialisers run before the constructor body, and every constant uses the
       * two-argument constructor, so each constant ends up with its own pair.
       */
      String fragment =
            "#extension GL_OES_EGL_image_external : require\n" +
                  "precision mediump float;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "uniform samplerExternalOES sTexture;\n" +
                  "void main() {\n" +
                  "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                  "}\n";

      String vertex =
            "uniform mat4 uMVPMatrix;\n" +
                  "uniform mat4 uSTMatrix;\n" +
                  "attribute vec4 aPosition;\n" +
                  "attribute vec4 aTextureCoord;\n" +
                  "varying vec2 vTextureCoord;\n" +
                  "void main() {\n" +
                  "    gl_Position = uMVPMatrix * aPosition;\n" +
                  "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                  "}\n";

      FillterEffectType(String vertex, String fragment)
      {
         this.vertex = vertex;
         this.fragment = fragment;
      }
   }
}
