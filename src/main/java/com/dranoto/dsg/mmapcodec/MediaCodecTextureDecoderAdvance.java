/*
 * Decodes one video stream with MediaCodec directly onto a Surface, and returns a texture id for
 * each frame. The Surface and its SurfaceTexture come from one of three owners, chosen by the
 * engine's preview and advanced-mode flags. init configures the decoder from a file through
 * MediaExtractor, or from a mime type picked by codec type, in which case the caller supplies
 * every compressed sample. getNextFrame first serves any pending seek; otherwise it feeds input
 * and drains output until a frame at or after the requested timestamp is rendered, then latches it
 * only on the owner's thread. closeCodec hands the slot back to its owner and releases the codec
 * and extractor. A static probe and two nested classes for a standalone pbuffer EGL context
 * complete the file.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dranoto.dsg.mmapegl.EGLHelplerUtil;
import com.dranoto.dsg.sdk.Engine;
import com.dranoto.studio.view.MmsaGLSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class MediaCodecTextureDecoderAdvance extends Codec implements CodecConstants{

	/**
	 * Also used as the log tag by both nested classes.
	 */
	private static String TAG = "Video Decoder";
	int m_iWidth;
	int m_iHeight;
	private String m_pMimeType = null;
	EMvMediaCodecType m_iVideoCodecType;
	private MediaFormat m_pInFormat;
	private boolean m_bDecoderStarted = false;
	int m_iOutBufferSize;
	private MediaCodec decoder;
	private MediaCodec.BufferInfo info;
	private ByteBuffer[] inputBuffers;
	public ByteBuffer decodedFrameData; 
	private boolean isEOS = false;
	/**
	 * Set when the decoder outputs end of stream or when a wrapped-around frame is forced out.
	 * Cleared only by a seek.
	 */
	private volatile boolean bEOFReached = false; // Signals the End of File
	/**
	 * Loop condition of processFrame. It turns true on a rendered frame or on output end of
	 * stream.
	 */
	private volatile boolean bFrameSucess = false;
	/**
	 * True only while one iteration of the decode loop runs.
	 */
	private volatile boolean bIsDecodingTaskActive = false; //Signals that the GetFrameTask is in progress
	private int nDecodedFrames = 0;
    /**
     * Filled only on INFO_OUTPUT_FORMAT_CHANGED, so GetOutputFormat needs that event to have
     * happened first.
     */
    private MediaFormat mFormat;
    /**
     * Texture id from the last successful getNextFrame, or 0 when no frame was produced.
     */
    private int texture = 0;
    private boolean extractorUsed = false;
    private static final boolean VERBOSE = true;  
    
    private MediaExtractor m_pExtractor = null;
    private boolean m_bDecoderToTexture = true;
    /**
     * Slot index taken from the owner during init. The same owner gets it back for the surface,
     * the texture id and onCloseDecoder.
     */
    private int mIndex = 0;
    
    /**
     * Reads the colour format the decoder last reported, not the input format.
     */
    public int GetOutputFormat()
    {
		return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }
    
    public boolean bIsDecoderStarted()
    {
    	return m_bDecoderStarted;
    }

	/**
	 * Builds, configures and starts the decoder, and writes the outcome into mCodecStatus. Every
	 * early return leaves the FAIL status set at the top.
	 */
	private CodecInitParams initCodec(CodecInitParams pInitCodecParams) {
		// The index must come from the same owner as the surface below, since both branches test
		// the same two engine flags.
		if(Engine.getInstance().isPreview())
		{
			if(Engine.getInstance().isAdvancedMode())
			{
				mIndex = EGLHelplerUtil.getInstance().getNextIndex();
			}
			else
			{
				mIndex = Engine.getInstance().getMmsaGLSurfaceView().getNextIndex();
			}
		}
		else
		{
			mIndex = MediaCodecTextureEncoder.getInstance().getNextIndex();
		}
		// Preset so that every failure path returns FAIL without setting the status again.
		pInitCodecParams.mCodecStatus = EMvCodecStatus.MV_CS_FAIL;
		Surface codecSurface;
		String mFileName;

		m_iWidth         = pInitCodecParams.mWidth;
		m_iHeight        = pInitCodecParams.mHeight;
		m_iVideoCodecType = pInitCodecParams.mCodecType;
		m_bDecoderStarted = false;
		
		if(Engine.getInstance().isPreview())
		{
			if(Engine.getInstance().isAdvancedMode())
			{
				codecSurface = EGLHelplerUtil.getInstance().getSurface(mIndex);
			}
			else
			{
				codecSurface = Engine.getInstance().getMmsaGLSurfaceView().getSurface(mIndex);
			}
		}
		else
		{
			codecSurface = MediaCodecTextureEncoder.getInstance().getSurface(mIndex); 
		}
        
		mFileName = pInitCodecParams.mFileName;
		// A file name switches to extractor mode, where samples are read from the file instead of
		// supplied by the caller.
		if(mFileName != null)
		{
			Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be " + mFileName);
			m_pExtractor = new MediaExtractor();
			
			try
			{
				m_pExtractor.setDataSource(mFileName);
			}catch(Exception e)
			{
				Log.e("mediaCodectextureDecoder", "Extractor Set Data Source failed");
				return pInitCodecParams;
			}
			
				// Picks the first track whose mime starts with video/. With no such track, decoder
				// stays unset and the check below reports failure.
				for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
	            	MediaFormat format = m_pExtractor.getTrackFormat(i); 
	                String mime = format.getString(MediaFormat.KEY_MIME);
	                if (mime.startsWith("video/")) {
	                    m_pExtractor.selectTrack(i); 
	                    try {
	    		        	 this.decoder = MediaCodec.createDecoderByType(mime);
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
	    				if (decoder != null)
	    					decoder.configure(format, codecSurface, null, 0);
	                    
	                    break;
	                }
	            }
		}
		else
		{
			Log.i("mediaCodectextureDecoder", "Received the Decoder FileName to be null");
			// Only H264 and MPEG codec types map to a mime type here.
			if(m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_H264)
				m_pMimeType = "video/avc";
			if(m_iVideoCodecType == EMvMediaCodecType.MV_MEDIA_CODEC_MPEG)
				m_pMimeType = "video/mp4v-es";
			
			try {
	        	 decoder = MediaCodec.createDecoderByType(m_pMimeType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The format carries only mime, width and height taken from the init params.
			m_pInFormat = MediaFormat.createVideoFormat(m_pMimeType, m_iWidth, m_iHeight);
			if (decoder != null)
				decoder.configure(m_pInFormat, codecSurface, null, 0);
		}
		
		if (decoder == null) {
			Log.e(TAG, "Video Decoder Initialization Failed");
			return pInitCodecParams;
        }
        
		// getInputBuffers is valid only after start, so this order is required.
		decoder.start();
		inputBuffers = decoder.getInputBuffers();

		info = new MediaCodec.BufferInfo();
		isEOS = false;
		Log.d(TAG, "startDecoder -");
		m_bDecoderStarted = true;
		Log.d(TAG, "startDecoder- " + m_bDecoderStarted);
		nDecodedFrames = 0;
		Log.d(TAG, "startDecoder- " + m_bDecoderStarted);
		pInitCodecParams.mCodecStatus = EMvCodecStatus.MV_CS_OK;
		
		return pInitCodecParams;
	}	

	/**
	 * Tells the owner first, then stops and releases the codec only if init reached the started
	 * state. The extractor is released whenever it was created.
	 */
	@Override
	public void closeCodec() {
		Log.i(TAG, "::closeCodec:");
		if(Engine.getInstance().isPreview())
		{
			if(Engine.getInstance().isAdvancedMode())
			{
				EGLHelplerUtil.getInstance().onCloseDecoder(mIndex);
			}
			else
			{
				Engine.getInstance().getMmsaGLSurfaceView().onCloseDecoder(mIndex);
			}
		}
		else
		{
			MediaCodecTextureEncoder.getInstance().onCloseDecoder(mIndex);
		}

		if(m_bDecoderStarted)
		{
		    decoder.stop();
	        decoder.release();
		}

		if(m_pExtractor != null)
		{
			m_pExtractor.release();
		}
		
		Log.d(TAG, "Total Decoded Frames are " + nDecodedFrames);
		m_bDecoderStarted = false;
		Log.d(TAG, "CloseCodec -");
	}

	/**
	 * Volatile read, so a thread other than the decoding one sees the latest value.
	 */
	public boolean IsEOFReached() 
	{
		Log.d(TAG, "IsEOFReached " + bEOFReached);
		return bEOFReached;
	}

	/**
	 * Produces at most one rendered frame per call and reports BUSY, OK, EOF or EXCEPTION in
	 * mDecodeStatus.
	 */
	private CodecFrameParams processFrame(CodecFrameParams pCodecFrameParams) {
		Log.d(TAG, "ProcessFrame +");

		boolean exception = false; 
		boolean ResetEOF = false;
		boolean bSampleQueued = false;
		
		// Preset so an exception thrown before any status is set still reports EXCEPTION.
		pCodecFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;

		bFrameSucess = false;
		
		try{
		
			// A seek needs the extractor. It moves to a sync sample, flushes queued codec data and
			// returns BUSY without decoding, so the caller must call again to get the frame.
			if( (m_pExtractor != null) && (pCodecFrameParams.mSeekMode != EMvCodecSeekMode.MV_CSM_NONE) )
			{
			// This is to handle a previous seek request.. WIll take of situations where the seek request needs to be served.	
				Log.i(TAG ,"Decoder Seek Requested with Flag Set to " + pCodecFrameParams.mSeekMode);
				Log.i(TAG,"Decoder Seek to Time is :" + pCodecFrameParams.mInTimeStamp + " , Extractor time is  " + m_pExtractor.getSampleTime());
				// PREVIOUS lands on the sync sample at or before mInTimeStamp, NEXT on the one at
				// or after it, and any other mode on the closest one.
				if(pCodecFrameParams.mSeekMode == EMvCodecSeekMode.MV_CSM_PREVIOUS)
					m_pExtractor.seekTo(pCodecFrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				else if(pCodecFrameParams.mSeekMode == EMvCodecSeekMode.MV_CSM_NEXT)
					m_pExtractor.seekTo(pCodecFrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_NEXT_SYNC);
				else
					m_pExtractor.seekTo(pCodecFrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				
				if(m_bDecoderStarted)
				{
			      Log.i(TAG ,"Flushing the Decoder.. ");
				  // Flushing drops input and output still queued from before the seek, so no stale
				  // frame comes out after it.
				  decoder.flush();
				}
				
				Log.i(TAG ,"Decoder Seek Done.. Active Time is  " + m_pExtractor.getSampleTime());
				
				pCodecFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
				// Reports where the extractor actually landed, which can differ from the requested
				// time.
				pCodecFrameParams.mOutTimeStamp = m_pExtractor.getSampleTime();
				// Clears all end-of-stream and wraparound state, because the stream restarts from
				// the new position.
				eofTime = -1;
				isEOS = false;
				bEOFReached = false;
				return pCodecFrameParams;
			}
			
			if (m_bDecoderStarted == true) 
			{
				// The loop keeps feeding input and polling output until a frame is rendered or the
				// output reports end of stream. Without a file, it also stops once the caller's
				// sample is queued and no output is ready. The statuses set inside are overwritten
				// after the loop.
				while (bFrameSucess == false)
				{
					int inIndex;
					int outIndex;

					bIsDecodingTaskActive = true;
					Log.i(TAG, "::processFrame:00");
					// Once the caller's sample is queued, input is skipped. Before end of stream
					// the call waits with no timeout; after it, it only polls.
					if (bSampleQueued) {
						inIndex = -1;
					} else if (!isEOS) {
						inIndex = decoder.dequeueInputBuffer(-1);
					} else {
						inIndex = decoder.dequeueInputBuffer(0);
					}
					Log.i(TAG, "::processFrame: inIndex=" + inIndex);
					
					if (inIndex >= 0) {
						ByteBuffer buffer = inputBuffers[inIndex];
						int sampleSize;
						if (!isEOS) {
					        if(m_pExtractor != null)
							{
								Log.i(TAG ,  " Extractor time is  " + m_pExtractor.getSampleTime());
								sampleSize = m_pExtractor.readSampleData(buffer, 0);
							}else
							{
						        // In caller mode the whole caller buffer is copied from position
						        // 0. If it exceeds the codec buffer, ByteBuffer.put throws, and
						        // the call ends as EXCEPTION.
						        sampleSize = pCodecFrameParams.mInBufferSize; 
						        Log.i(TAG, "::processFrame:" + sampleSize);
						        Log.i(TAG, "::processFrame:" + pCodecFrameParams.mInBufferData.capacity());
						        Log.i(TAG, "::processFrame:" + buffer.capacity());
						        buffer.position(0);
						        pCodecFrameParams.mInBufferData.position(0);
						        buffer.put(pCodecFrameParams.mInBufferData);
							}
						}else{
							sampleSize = 0;
						}
						
						// Size 0 or less means no data: readSampleData returns -1 at the end, and
						// a caller size of 0 does the same. End of stream is queued only once.
						if (sampleSize <= 0) {
							Log.d(TAG , "InputBuffer BUFFER_FLAG_END_OF_STREAM");
							if(!isEOS)
							{
								decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);	
								isEOS = true;
							}
						} else {
							if(m_pExtractor != null)
							{
								long sampleTime = m_pExtractor.getSampleTime();
								decoder.queueInputBuffer(inIndex, 0, sampleSize, sampleTime, m_pExtractor.getSampleFlags());
								Log.d(TAG, "Submitting in frame with size " + sampleSize
										+ ", inTimeStamp : " + m_pExtractor.getSampleTime() + " to buffer index "
										+ inIndex + " getSampleFlags=" + m_pExtractor.getSampleFlags());
								m_pExtractor.advance();
								// getSampleFlags returns -1 when no sample is left. The last
								// sample time is kept and the extractor is rewound, so input loops
								// from the start. For example, a last sample at 9,960,000 µs sets
								// eofTime to that value.
								if(m_pExtractor.getSampleFlags() < 0)
								{
									eofTime = sampleTime;
									m_pExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
								}
							} else
							{
								Log.d(TAG, "Submitting frame " + inIndex + " to dec, size = " + sampleSize);
								// Caller mode stamps the sample with the requested timestamp and
								// sends no flags.
								decoder.queueInputBuffer(inIndex, 0, sampleSize, pCodecFrameParams.mInTimeStamp, 0);
								bSampleQueued = true;
								Log.d(TAG, "Submitted frame " + inIndex + " to dec, size = " + sampleSize);
							}
						}
					}

					// buffer details for Video Decoder.
							
					Log.i(TAG, "::processFrame:before dequeueOutputBuffer");
					// A zero timeout means output is only polled, so an empty result returns
					// INFO_TRY_AGAIN_LATER at once.
					outIndex = decoder.dequeueOutputBuffer(info, 0);
					Log.i(TAG, "::processFrame:after dequeueOutputBuffer, outIndex=" + outIndex);
	                switch (outIndex) {
		            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
		            		Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
		                    break;
		            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
		                    mFormat = decoder.getOutputFormat();
		    				Log.d(TAG, "The Output Format is : " + mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
		            	break;
		            case MediaCodec.INFO_TRY_AGAIN_LATER:
		               	Log.d(TAG, "dequeueOutputBuffer timed out!");
		               	pCodecFrameParams.mOutTextureId = 0;
		               	exception = false;
		               	// BUSY here is temporary. In extractor mode the loop keeps going until a
		               	// frame or end of stream arrives.
		               	pCodecFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
		                break;
		            default:
						boolean doRender = false;
	               		
	               		Log.d(TAG, "Surface decoder given buffer " + outIndex + " (size=" + info.size + ")");                   		
	               		Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);

	                   	Log.i(TAG, String.format("::processFrame: %d,%d,%d,%d",info.size,pCodecFrameParams.mInTimeStamp,
	                   			info.presentationTimeUs, eofTime));
	                   	// After a wrap (eofTime above 0), a frame is forced out and EOF is marked
	                   	// in three cases: it is the last sample, the request is past the last
	                   	// sample, or it is a pts-0 frame from the restart. With eofTime 9,960,000,
	                   	// a request for 10,000,000 takes whatever frame arrives next.
	                   	if(eofTime > 0 && (eofTime == info.presentationTimeUs || pCodecFrameParams.mInTimeStamp > eofTime || info.presentationTimeUs ==0))
	                   	{
	                   		ResetEOF = true;
	                   	}else
	                   	{
	                   		ResetEOF = false;
	                   	}
	                   	
	                   	// Frames before the requested time are decoded but not shown, which lets
	                   	// decoding catch up from a sync sample. With a request of 5,000,000 after
	                   	// a seek to a sync sample at 4,000,000, the earlier frames are dropped and
	                   	// 5,000,000 is rendered.
	                   	if (info.size != 0 && (pCodecFrameParams.mInTimeStamp <= info.presentationTimeUs || ResetEOF)) {
	                           doRender = true;
						}
                   		
		                // Every output buffer must go back to the codec. true sends it to the
		                // Surface, and false discards it.
		                decoder.releaseOutputBuffer(outIndex, doRender);
	                  	if(doRender) 
	                  	{
	                   		nDecodedFrames++;
	                   		bFrameSucess = true;
	                   		pCodecFrameParams.mOutTimeStamp = info.presentationTimeUs;
	                 	}
		                break;
	                }
	                
	                // Output end of stream ends the loop and marks EOF, even when nothing was
	                // rendered.
	                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	                    Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
	                    bEOFReached = true;
	                    bFrameSucess = true;
	                    //There must be available data now 
	                }
	                
	                if (ResetEOF)
	                {
	                    bEOFReached = true;
	                }
					
					bIsDecodingTaskActive = false;
					Log.d(TAG, "GetFrameTask -");
					// In caller mode, once the sample is queued and no output is ready, the call
					// returns BUSY instead of blocking until a frame arrives.
					if (bSampleQueued && !bFrameSucess && outIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
						break;
				}
			}
		} catch (Exception ex)
		{
			Log.e(TAG,"We had an Exception when handling Process Frame.. : [MV_ERROR] " + ex);
			exception = true;
		}

		Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames + " result: " + bFrameSucess);

		// updateTexImage is run only on the owner's thread, where that texture's GL context is
		// current. On any other thread only the texture id is returned, and latching the frame is
		// left to the owner.
		if (bFrameSucess) 
		{
			if(Engine.getInstance().isPreview())
			{
				if(Engine.getInstance().isAdvancedMode())
				{
					EGLHelplerUtil preloader = EGLHelplerUtil.getInstance();
					Thread current = Thread.currentThread();
					Log.i(TAG, String.format("::processFrame: %s,%s", preloader.getCurrentThread(), current));
					if(preloader.getCurrentThread().equals(current))
					{
						preloader.getSurfaceTexture(mIndex).updateTexImage();
						Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
					}
					else
					{
						Log.i(TAG, "::processFrame:not from encoder thread");
					}
					texture = preloader.getTextureId(mIndex);
				}
				else
				{
				    MmsaGLSurfaceView view = Engine.getInstance().getMmsaGLSurfaceView();
				    Thread current = Thread.currentThread();
					Log.i(TAG, String.format("::processFrame: %s,%s", view.getCurrentThread(), current));
					if(view.getCurrentThread().equals(current))
					{
						view.getSurfaceTexture(mIndex).updateTexImage();
						Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
					}
					else
					{
						Log.i(TAG, "::processFrame:not from encoder thread");
					}
				    texture = view.getTextureId(mIndex);
				}
			}
			else
			{
				Thread current = Thread.currentThread();
				if(MediaCodecTextureEncoder.getInstance().getCurrentThread().equals(current))
				{
					MediaCodecTextureEncoder.getInstance().getSurfaceTexture(mIndex).updateTexImage();
					Log.i(TAG, "::processFrame:updateTexImage from encoder thread");
				}
				else
				{
					Log.i(TAG, "::processFrame:not from encoder thread");
				}
				texture = MediaCodecTextureEncoder.getInstance().getTextureId(mIndex);
			}
			pCodecFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_OK;
		}else
		{
			// No frame: the texture reads 0, and the status reports EXCEPTION only if something
			// threw, otherwise BUSY.
			texture = 0;
			if(exception)
			{
				pCodecFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_EXCEPTION;
			}else 
			{
				pCodecFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_BUSY;
			}
		}
		pCodecFrameParams.mOutTextureId = texture;
		pCodecFrameParams.mLastFrame = bEOFReached? 1:0;
		// EOF overrides every other status, including OK. A frame rendered at end of stream
		// therefore comes back with its texture id and status EOF.
		if(bEOFReached)
		{
			pCodecFrameParams.mDecodeStatus = EMvCodecStatus.MV_CS_EOF;
		}
		return pCodecFrameParams;
	}
	/**
	 * Presentation time of the last extractor sample before it wrapped to the start, or -1 when no
	 * wrap has happened since init or the last seek.
	 */
	long eofTime = -1;
	

	public int getTexture() {
		return texture;
	}
	

	@Override
	public CodecInitParams init(CodecInitParams pInitCodecParams) {
		return initCodec(pInitCodecParams);
	}

	@Override
	public CodecFrameParams getNextFrame(CodecFrameParams pCodecFrameParams) {
		return processFrame(pCodecFrameParams);
	}

	/**
	 * Both arrays hold width, height pairs. The method tries to create and configure one AVC
	 * encoder per encoder pair and one AVC decoder per decoder pair, all alive at once, and
	 * returns false if any step throws.
	 */
	public static boolean isTransitionPosible(int[] decoderSizes, int[] encoderSizes)
	{
		// Sized from half of each array length. For example, encoderSizes {1920,1080,1280,720}
		// gives two encoder slots. With an odd length the loop indexes past an array, the
		// exception is caught, and the result is false.
		MediaCodec[] sCodecArray = new MediaCodec[encoderSizes.length/2 + decoderSizes.length/2];
		try
		{
			//encoders; 
			int k = 0;
			for (int i = 0; i < encoderSizes.length;) 
			{
				sCodecArray[k] = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC); 
				MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, encoderSizes[i++], encoderSizes[i++]);
				// Fixed probe settings: 8,000,000 bps, 24 fps, a key frame every second and
				// Surface input.
				format.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
		        format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
		        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		        sCodecArray[k].configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				k++;
			}
			//decoders
			for (int i = 0; i < decoderSizes.length;) 
			{
				sCodecArray[k] = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
				if(sCodecArray[k] == null)
				{
					return false;
				}
				MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, decoderSizes[i++], decoderSizes[i++]);
				sCodecArray[k].configure(format, null, null, 0);
				k++;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}finally
		{
			// Runs on every exit path, including the early return, so every codec created here is
			// released.
			for (MediaCodec encoder : sCodecArray) {
				try{
					if(encoder != null)
						encoder.release();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * Owns a separate EGL10 display, context and pbuffer surface, plus one texture name for a
	 * SurfaceTexture.
	 */
	private static class STextureRender {
		private EGL10 mEgl;
	    private EGLDisplay mEGLDisplay;
		private EGLContext mEGLContext;
		private EGLSurface mEGLSurface;
		private int mTextureID = -1;
		private float[] mSTMatrix = new float[16];
		
		/**
		 * Pbuffer size, used only when creating the EGL surface.
		 */
		private int mWidth = 1920;
		private int mHeight = 1088;

		public STextureRender() {
			mEgl = (EGL10)EGLContext.getEGL();
		}
		
		public int getTextureId() {
			return mTextureID;
		}
		
		public EGL10 getEGL() {
			return mEgl;
		}

		/**
		 * Sets up in a fixed order: display, initialise, choose an RGB565 ES2 pbuffer config,
		 * create a client-version-2 context, then the pbuffer. Any failure throws.
		 */
		private void eglSetup() {
	        mEGLDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	        if (mEGLDisplay == EGL10.EGL_NO_DISPLAY) {
	            throw new RuntimeException("unable to get EGL14 display");
	        }
	        int[] version = new int[2];
	        if (!mEgl.eglInitialize(mEGLDisplay, version)) {
	        	mEGLDisplay = null;
	            throw new RuntimeException("unable to initialize EGL14");
	        }

	        // Configure EGL for pbuffer and OpenGL ES 2.0, RGB565 without alpha.
	        int[] attribList = {
	                EGL10.EGL_RED_SIZE, 5,
	                EGL10.EGL_GREEN_SIZE, 6,
	                EGL10.EGL_BLUE_SIZE, 5,
	                EGL10.EGL_ALPHA_SIZE, 0,
	                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
	                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
	                EGL10.EGL_NONE
	        };
	        EGLConfig[] configs = new EGLConfig[1];
	        int[] numConfigs = new int[1];
	        if (!mEgl.eglChooseConfig(mEGLDisplay, attribList,
				configs, 1, numConfigs)) {
	            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
	        }
			
			int[] attrib_list = {
	                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
	                EGL10.EGL_NONE
	        };
			
	        mEGLContext = mEgl.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT, attrib_list);
	        checkEglError("eglCreateContext");
	        if (mEGLContext == null) {
	            throw new RuntimeException("null context");
	        }

	        int[] surfaceAttribs = {
	                EGL10.EGL_WIDTH, mWidth,
	                EGL10.EGL_HEIGHT, mHeight,
	                EGL10.EGL_NONE
	        };
        
	        mEGLSurface = mEgl.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
	        checkEglError("eglCreatePbufferSurface");
	        if (mEGLSurface == null) {
	            throw new RuntimeException("surface was null");
	        }
        
		}
		
		/**
		 * Valid only after eglSetup. Binds the pbuffer as both draw and read surface.
		 */
		public void makeCurrent() {
			if (!mEgl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext))
				
	            throw new RuntimeException("eglMakeCurrent failed");
		}
		
		 /**
		  * Unbinds before destroying. It acts only while a surface exists, and sets the surface to
		  * null so a second call does nothing.
		  */
		 public void eglDestroy() {
			 try
			 {
		        if (mEGLSurface != null &&mEGLSurface != EGL10.EGL_NO_SURFACE) {
		        	mEgl.eglMakeCurrent(mEGLDisplay,
		        			EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		        	mEgl.eglDestroySurface(mEGLDisplay, mEGLSurface);
		        	mEgl.eglDestroyContext(mEGLDisplay, mEGLContext);
		        	mEgl.eglTerminate(mEGLDisplay);
		            mEGLSurface = null;
		        }
			 }catch(Exception e)
			 {
				 e.printStackTrace();
			 }
		}
	     
		
		/**
		 * Only copies the SurfaceTexture transform. invert flips y: a matrix with y scale 1 and y
		 * offset 0 becomes -1 and 1, mapping y to 1 - y.
		 */
		public void drawFrame(SurfaceTexture st, boolean invert) {
			Log.e(TAG, "drawFrame");
			st.getTransformMatrix(mSTMatrix);
			if (invert) {
				mSTMatrix[5] = -mSTMatrix[5];
				mSTMatrix[13] = 1.0f - mSTMatrix[13];
			}
		}

		/**
		 * Generates a texture name.  Call this after the EGL context has been made current.
		 */
		public void createTexture() {
			   Log.e(TAG, "createTexture mEGL = " + mEgl);
					// Checks that some display and context are current on this thread, and throws
					// otherwise. The new name is generated but not bound to a target here.
					EGLDisplay iDisplay = mEgl.eglGetCurrentDisplay();
					Log.i(TAG,String.format("::createTexture:iDisplay=%s", iDisplay));
					if (iDisplay != EGL10.EGL_NO_DISPLAY)
					{
						EGLContext iContext = mEgl.eglGetCurrentContext();
						if (iContext != EGL10.EGL_NO_CONTEXT) {
							Log.i(TAG,String.format("::createTexture:iContext=%s", iContext));
							int[] textures = new int[1];
							GLES20.glGenTextures(1, textures, 0);
							mTextureID = textures[0];
							Log.e(TAG, "createTexture mTextureID = " + mTextureID);
							return;
						} else {
							throw new RuntimeException("unable to get EGL10 context");
						}
					} else {
						throw new RuntimeException("unable to get EGL10 display");
					}
		}

		/**
		 * Logs any pending GLES20 errors.
		 */
		public void checkGlError(String op) {
			int error;
			// Loops because GL can hold more than one error flag, and each glGetError clears one.
			while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
				Log.e(TAG, op + ": glError " + error);
			}
		}

		/**
		 * Unlike checkGlError, this throws on the first EGL error.
		 */
		private void checkEglError(String msg) {
	        int error;
	        if ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
	            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
	        }
	    }
	}
	
	/**
	 * Ties an offscreen EGL context to a SurfaceTexture and the Surface a decoder can render into.
	 * Frame arrival is tracked by a flag the listener sets.
	 */
	public static class CodecOutputSurface
	        implements SurfaceTexture.OnFrameAvailableListener {
	    private STextureRender mTextureRender;
	    private SurfaceTexture mSurfaceTexture;
	    private Surface mSurface;
	    private boolean mFrameAvailable;

	    public CodecOutputSurface() {
	        setup();

	    }
	    
	    /**
	     * The context must be current before createTexture. The SurfaceTexture needs that texture,
	     * and the Surface wraps the SurfaceTexture.
	     */
	    private void setup() {
	        mTextureRender = new STextureRender();
	        mTextureRender.eglSetup();
	        mTextureRender.makeCurrent();
	        mTextureRender.createTexture();
	        Log.d(TAG, "textureID=" + mTextureRender.getTextureId());
	        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
	        mSurfaceTexture.setOnFrameAvailableListener(this);
	        mSurface = new Surface(mSurfaceTexture);
	    }
	    
	    /**
	     * Releases the Surface before tearing down EGL. Afterwards the other methods hit null
	     * fields.
	     */
	    public void release() {
	        mSurface.release();
	        mTextureRender.eglDestroy();
	        mTextureRender = null;
	        mSurface = null;
	        mSurfaceTexture = null;
	    }
	    
	    public Surface getSurface() {
	        return mSurface;
	    }
	    
	    public int getTextureID() {
	    	return mTextureRender.getTextureId();
	    }
	    
	    /**
	     * Returns at once unless a frame was flagged. The flag is cleared before the context
	     * check, so a frame skipped for lack of a current context is not retried until the next
	     * callback.
	     */
	    public void awaitNewImage() {
	        

	        if (!mFrameAvailable) return;
	        	mFrameAvailable = false;
	        
	        EGL10 mEgl = mTextureRender.getEGL();
	        Log.e(TAG, "awaitNewImage get egl = " + mEgl);
	        if (mEgl.eglGetCurrentDisplay() == EGL10.EGL_NO_DISPLAY) {
	        	Log.e(TAG, "awaitNewImage no display!");
	        }
	        boolean iOk = true;
	        if (mEgl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
	        	Log.e(TAG, "awaitNewImage no context!");
	        	iOk = false;
	        } 

	        mTextureRender.checkGlError("before updateTexImage");
	        if (iOk) {
	        	try {
	        		mSurfaceTexture.updateTexImage();
	        	} catch (Exception err) {
	        		Log.e(TAG, "Exception Occured on update tex Image, Your Screen Image may not be accurate");
					err.printStackTrace();
	        	}
	        }
	    }
	    
	    public void drawImage(boolean invert) {
	        mTextureRender.drawFrame(mSurfaceTexture, invert);
	    }
		
	    @Override
	    public void onFrameAvailable(SurfaceTexture st) {
	        Log.d(TAG, "new frame available");
	        mFrameAvailable = true;
	    }
	}

	
}
