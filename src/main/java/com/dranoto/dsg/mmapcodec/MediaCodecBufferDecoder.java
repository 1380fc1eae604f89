/*
 * Decodes the video track of a media file with Android MediaCodec and hands each decoded frame
 * back to the caller in a CodecFrameParams. init picks the first track whose MIME type starts with
 * "video/", then configures and starts a decoder for it. Each getNextFrame call either performs a
 * requested seek, or feeds encoded samples and drains output until it gets one frame, a timeout or
 * end of stream. The started flag, end-of-stream flags, buffer arrays and last output format
 * persist between calls until closeCodec releases the decoder and extractor. A static helper tests
 * whether the device can configure a given set of AVC encoders and decoders at the same time.
 */
package com.dranoto.dsg.mmapcodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaCodecBufferDecoder extends Codec implements CodecConstants {
	/**
	 * Used only in the output-buffer check in processFrame; because it is always true, that check
	 * reduces to outputBuffers being null, and logging does not depend on it.
	 */
	private static final boolean VERBOSE = true;
	private static String TAG = "MediaCodec BufferDecoder";
	/**
	 * Fetched once right after decoder.start() and indexed by the values that dequeueInputBuffer
	 * returns.
	 */
	private ByteBuffer[] inputBuffers;
	/**
	 * Filled when the decoder reports INFO_OUTPUT_BUFFERS_CHANGED, or the first time a non-empty
	 * output buffer arrives.
	 */
	private ByteBuffer[] outputBuffers;
	/**
	 * One instance, reused by every dequeueOutputBuffer call, so its flags and sizes come from the
	 * most recent buffer that was dequeued.
	 */
	private MediaCodec.BufferInfo info;
	private MediaCodec decoder;
	private boolean m_bDecoderStarted = false;
	private ByteBuffer allocateDirect = null;
	public ByteBuffer decodedFrameData;
	/**
	 * Set once an end-of-stream input buffer has been queued; after that, input dequeues time out
	 * instead of blocking.
	 */
	private boolean isEOS = false; // our stream is ended
	/**
	 * Set when the decoder's output carries BUFFER_FLAG_END_OF_STREAM, and cleared again by a
	 * seek.
	 */
	private volatile boolean bEOFReached = false; // a bool that tells us if it is eof
	private volatile boolean bFrameSucess = false; // a bool telling us if we got a frame
	private int nDecodedFrames = 0; // number of frames decoded from this decoder
	private int nBufferSize = 0;	// the buffer size of our frame 

	CodecConstants.EMvMediaCodecType m_iVideoCodecType;
	
	int m_iWidth, m_iHeight;
	int m_iOutBufferSize; 

	private MediaExtractor m_pExtractor = null;	// the extractor used to retrive our encoded frames
	
	/**
	 * Reads the format captured on INFO_OUTPUT_FORMAT_CHANGED, so mFormat has a value only after
	 * processFrame has seen that event.
	 */
	public int GetOutputFormat() {return mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);}
	
	
	public boolean bIsDecoderStarted () {
		return m_bDecoderStarted;
	}
	
	/**
	 * Leaves mCodecStatus at MV_CS_FAIL on every early return, and sets MV_CS_OK only once the
	 * decoder has started.
	 */
	private CodecInitParams initCodec(CodecInitParams Params) {
		Params.mCodecStatus = CodecConstants.EMvCodecStatus.MV_CS_FAIL;
		m_iWidth = Params.mWidth; 
		m_iHeight = Params.mHeight;
		m_iVideoCodecType = Params.mCodecType;
		this.m_bDecoderStarted = false;

		if(Params.mFileName != null){
			Log.i(TAG, "Received the Decoder FileName to be " + Params.mFileName);
			m_pExtractor = new MediaExtractor ();
			try{
				m_pExtractor.setDataSource(Params.mFileName);
			}
			catch (Exception e) {
				 Log.e(TAG, "Extractor Set Data Source failed");
				 return Params;
			}
			// Only the first video track is selected and decoded; any other tracks are ignored.
			for (int i = 0; i < m_pExtractor.getTrackCount(); i++) {
			    MediaFormat format = m_pExtractor.getTrackFormat(i);
			    String mime = format.getString(MediaFormat.KEY_MIME);
			    if (mime.startsWith("video/")) {
			        m_pExtractor.selectTrack(i);
					try {
						decoder = MediaCodec.createDecoderByType(mime);
						} catch (IOException e) {
						e.printStackTrace();
					} 
			        if (decoder != null) {
			            // No output surface is given, so decoded frames come back in ByteBuffers
			            // that processFrame copies out.
			            decoder.configure(format, null, null, 0);
			        }
			        break;
			    }
			}
			
		}
		
		
		// The decoder is created only from a file's video track, so on a fresh object a null file
		// name, a missing video track or a failed createDecoderByType all end here.
		if (decoder == null) {
			Log.e(TAG, "Video Decoder Initialization Failed");
			return Params;
	    }
		decoder.start();
		// getInputBuffers is valid only after start(), which is why it follows it.
		inputBuffers = decoder.getInputBuffers();
		info = new MediaCodec.BufferInfo();

		isEOS = false;
		Log.d(TAG, "startDecoder -");
		m_bDecoderStarted = true;
		Log.d(TAG, "startDecoder- "+m_bDecoderStarted);
		this.nDecodedFrames = 0;
		Log.d(TAG, "startDecoder- "+ this.m_bDecoderStarted);
		Params.mCodecStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
		return Params;
	}

	
	@Override
	public void closeCodec() {
		Log.i(TAG,"::closeCodec:");
		// stop and release run only while the started flag is set, and the flag is cleared
		// afterwards, so a second call skips them.
		if (m_bDecoderStarted) {
			decoder.stop();
			decoder.release();
		}
		if (m_pExtractor != null) {
			m_pExtractor.release();
		}
		Log.d(TAG, "Total Decoded Frames are " + this.nDecodedFrames);
		m_bDecoderStarted = false;
		Log.d(TAG, "CloseCodec -");
	}

	private MediaFormat mFormat;
	public boolean IsEOFReached() {
		Log.d(TAG,"IsEOFReached "+bEOFReached);
		return bEOFReached;
	}

	/**
	 * The status priority at the end is: frame or end of stream gives MV_CS_OK, then a caught
	 * exception gives MV_CS_EXCEPTION, and anything else gives MV_CS_BUSY.
	 */
	private CodecFrameParams processFrame (CodecFrameParams FrameParams) {
		
		Log.d(TAG, "ProcessFrame +");
		
		boolean bException = false;
		FrameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_EXCEPTION;
		// A non-positive mBufferAllocation means the caller supplies no buffer, so one sized to
		// the frame is allocated further down.
		if (FrameParams.mBufferAllocation <= 0)
			FrameParams.mOutBufferData = null;
		FrameParams.mOutBufferSize = 0;
		bFrameSucess = false;

		try{
		 
			// A seek call never returns a frame: it repositions the extractor, flushes the decoder
			// and returns MV_CS_BUSY, so the caller must call again to decode.
			if ((m_pExtractor != null) && (FrameParams.mSeekMode != CodecConstants.EMvCodecSeekMode.MV_CSM_NONE)) {
				Log.i(TAG, "Decoder Seek Requested with Flag Set to " + FrameParams.mSeekMode);
				Log.i(TAG, "Decoder Seek to Time is :" + FrameParams.mInTimeStamp + " , Extractor time is  " + m_pExtractor.getSampleTime());
				// MV_CSM_PREVIOUS seeks to the previous sync sample, MV_CSM_NEXT to the next one,
				// and any other non-NONE mode to the closest one.
				if(FrameParams.mSeekMode == CodecConstants.EMvCodecSeekMode.MV_CSM_PREVIOUS){
					m_pExtractor.seekTo(FrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				}
				else if(FrameParams.mSeekMode == CodecConstants.EMvCodecSeekMode.MV_CSM_NEXT){
					m_pExtractor.seekTo(FrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_NEXT_SYNC);
				}
				else{ 
					m_pExtractor.seekTo(FrameParams.mInTimeStamp, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				}
				if (m_bDecoderStarted) {
					Log.i(TAG, "Flushing the Decoder.. ");
					// Flushing drops input and output already queued from before the seek, so no
					// stale frames come out after it.
					decoder.flush();
				}
				isEOS = false;
				bEOFReached = false;
				Log.i(TAG, "Decoder Seek Done.. Active Time is  " + m_pExtractor.getSampleTime());
				FrameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
				// Reports the timestamp of the sync sample actually landed on, which can differ
				// from mInTimeStamp.
				FrameParams.mOutTimeStamp = m_pExtractor.getSampleTime();
				return FrameParams;
			}
			
			
			// If the decoder never started, the loop is skipped and the method falls through to
			// MV_CS_BUSY.
			if (m_bDecoderStarted) {
	        while (!bFrameSucess) {
	        	Log.i(TAG,"::processFrame:00");
	            int inIndex = 0;
	            if(isEOS == false){
	        		// Waits without limit for an input slot before end of stream; after it, waits
	        		// at most 1000 microseconds so the loop can keep draining output.
	        		inIndex = decoder.dequeueInputBuffer(-1); 
	            }
	            else {
	            	inIndex = decoder.dequeueInputBuffer(1000); 
	            }
	        	Log.i(TAG,"::processFrame: inIndex="+inIndex);

	            if (inIndex >= 0) { 
	                ByteBuffer buffer = inputBuffers[inIndex];
	                int sampleSize = 0;
	                if (isEOS == false){
	                	if (m_pExtractor != null) {
							Log.i(TAG, "Decoder Seek to Flag is Set to " + FrameParams.mSeekMode);
							Log.i(TAG, "Decoder Seek to Time is :" + FrameParams.mInTimeStamp + " , Extractor time is  " + m_pExtractor.getSampleTime());
							sampleSize = m_pExtractor.readSampleData(buffer, 0);
	                	}
	                	else {
		                	sampleSize = FrameParams.mInBufferSize;
			                Log.i(TAG,"::processFrame:"+sampleSize);
			                Log.i(TAG,"::processFrame:"+FrameParams.mInBufferData.capacity());
			                Log.i(TAG,"::processFrame:"+buffer.capacity());
			                // Both positions are reset so the whole caller buffer, up to its
			                // limit, is copied into the codec slot from offset 0.
			                buffer.position(0);
			                FrameParams.mInBufferData.position(0);
			                buffer.put(FrameParams.mInBufferData);
	                	}
	                }
	                // read the buffer and add as input buffer..
	                if (sampleSize <= 0) {
	                    Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
	                    // A sample size of zero or less (the extractor returns -1 past the last
	                    // sample) is queued as an empty end-of-stream buffer.
	                    decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);;
	                    isEOS = true;
	                } else {
	                	if (m_pExtractor != null) {
	                        // Uses the extractor's timestamp for this sample, which is why
	                        // advance() runs only after queueing.
	                        decoder.queueInputBuffer(inIndex, 0, sampleSize, m_pExtractor.getSampleTime(), 0);
	                        Log.d(TAG, "Submitting in frame with size " + sampleSize + ", inTimeStamp : "+ m_pExtractor.getSampleTime() + " to buffer index " +inIndex);
	                        m_pExtractor.advance();
	                	}	
	                	else {
		                    Log.d(TAG, "Submitting frame " + inIndex + " to dec, size = " + sampleSize);
		                    decoder.queueInputBuffer(inIndex, 0, sampleSize, FrameParams.mInTimeStamp,  0);
		                    Log.d(TAG, "Submitted frame " + inIndex + " to dec, size = " + sampleSize);
	                	}
	                }
	    		}
	            Log.i(TAG,"::processFrame:before dequeueOutputBuffer");

	            // Waits up to 90000 microseconds (90 ms) for output before the decoder reports
	            // INFO_TRY_AGAIN_LATER.
	            int outIndex = decoder.dequeueOutputBuffer(info, 90000);
	            Log.i(TAG,"::processFrame:after dequeueOutputBuffer, outIndex="+outIndex);
	            switch (outIndex) {
	            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
	                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
	                outputBuffers = decoder.getOutputBuffers();
	                FrameParams.mOutBufferSize = 0;
                	FrameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
	                break;
	            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
	                mFormat = decoder.getOutputFormat();
	                FrameParams.mOutBufferSize = 0;
	                Log.d(TAG, "The Output Format is : " + mFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
	                FrameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
	                // Subsequent data will conform to new format.
	                break;
	            case MediaCodec.INFO_TRY_AGAIN_LATER:
	                Log.d(TAG, "dequeueOutputBuffer timed out!");
	                FrameParams.mOutBufferSize = 0;
	                FrameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
	                // Returns straight away, skipping the final status block, so the caller sees
	                // MV_CS_BUSY with no data and should retry.
	                return FrameParams;
	            default:
	                ByteBuffer buffer;
	                Log.d(TAG, "Buffer decoder given buffer " + outIndex +
	                        " (size=" + info.size + ")");
	                Log.d(TAG, "awaiting decode of frame " + nDecodedFrames);

	                if (info.size > 0) {
	                    if (VERBOSE && (outputBuffers == null)) {
	                        outputBuffers = decoder.getOutputBuffers();
	                    }
	                    buffer = outputBuffers[outIndex];
	                    // Position and limit frame the valid bytes, so put() below copies exactly
	                    // info.size bytes.
	                    buffer.position(info.offset);
	                    buffer.limit(info.offset + info.size);

	                    if (FrameParams.mBufferAllocation <= 0) {
	                    	nBufferSize = info.size;
	                        Log.d(TAG, "allocateDirect " + nBufferSize);
	                        // For example, a 1920x1080 NV12 frame of 3110400 bytes gets a direct
	                        // buffer of exactly that size, which put() fills to its limit.
	                        allocateDirect = ByteBuffer.allocateDirect(nBufferSize);
	                    	FrameParams.mOutBufferData = allocateDirect;
	                        Log.d(TAG, "decodedData " + info.size);
		                    FrameParams.mOutBufferData.put(buffer);
		                    
	                    }
	                    else {
		                    Log.d(TAG, "mBufferAllocation " + FrameParams.mBufferAllocation);
		                    // The caller's buffer needs at least info.size bytes remaining;
		                    // otherwise put() throws, and the catch reports MV_CS_EXCEPTION. Its
		                    // position is left after the copied bytes.
		                    FrameParams.mOutBufferData.put(buffer);
	                    }
	                    
	                    FrameParams.mOutBufferSize = info.size;
                        Log.d(TAG,"sent " + info.size + " bytes to muxer");
	                    FrameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
	                    // The data type is set to this fixed value, whatever color format mFormat
	                    // reports.
	                    FrameParams.mBufferDataType = CodecConstants.EMvBufferDataType.MV_BDT_QCOMNV12;
	                    nDecodedFrames++;
	                    bFrameSucess = true;
	                    FrameParams.mOutTimeStamp = info.presentationTimeUs;
	                }
	                // Every dequeued buffer, empty ones included, is handed back without
	                // rendering, since no surface was configured.
	                decoder.releaseOutputBuffer(outIndex, false);
	                break;
	            }
	            // End of stream also ends the loop, so the final status is MV_CS_OK and mLastFrame
	            // is 1, even when mOutBufferSize is 0.
	            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	                Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
	                bEOFReached = true;
	                bFrameSucess = true;
	            }
	            Log.d(TAG, "GetFrameTask -");
	        }
			}
		}
		catch (Exception e){
			 Log.e(TAG, "We had an Exception when handling Process Frame.. : [MV_ERROR] " + e);
			 bException = true;
		}
        Log.d(TAG, "getNextFrame - frames: " + nDecodedFrames
                + " result: " + bFrameSucess);
        if (bFrameSucess) {
        	FrameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;
        }
        else if (bException) {
        	FrameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_EXCEPTION;
        }
        else {
        	FrameParams.mDecodeStatus = CodecConstants.EMvCodecStatus.MV_CS_BUSY;
        }
        FrameParams.mLastFrame = (bEOFReached)?1:0;

		return FrameParams;	
	}

	@Override
	public CodecInitParams init(CodecInitParams initParams) {
		return this.initCodec(initParams);
	}

	@Override
	public CodecFrameParams getNextFrame(CodecFrameParams FrameParams) {
		return this.processFrame(FrameParams);
	}
	
	

	/**
	 * Every codec is kept alive until all are configured, so this tests whether the device can
	 * hold them all at once. For example, In = {1920,1080} and Out = {1280,720, 640,360} give a
	 * 3-slot array: encoders in slots 0 and 1, the decoder in slot 2.
	 */
	public static boolean isTransitionPosible(int[] InResolution, int[] OutResolution){
        MediaCodec decoder[] = new MediaCodec[(InResolution.length/2)+(OutResolution.length/2)];
        int index = 0;
		try{
			// resolutions are given as consecutive width/height pairs
			for (int i = 0; i < OutResolution.length; i++) {
	   	        decoder[index] = MediaCodec.createEncoderByType("video/avc");
	   	        // The pre-increment reads the height and moves i past it, so each pass uses one
	   	        // pair; an odd-length array reads past its end, and the catch returns false.
	   	        MediaFormat format = MediaFormat.createVideoFormat("video/avc", OutResolution[i], OutResolution[++i]);
	   	        format.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
	   		    format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
	   		    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
	   		    // Surface input, 8 Mbps, 24 fps and a one-second key-frame interval match a
	   		    // typical encode setup; a configure the device rejects throws and yields false.
	   		    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
	   		    decoder[index].configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			    index++;
			}

			for (int i = 0; i < InResolution.length; i++) {
	   	        decoder[index] = MediaCodec.createDecoderByType("video/avc");
	   	        if(decoder[index] == null)
	   	        	return false;
		        MediaFormat format = MediaFormat.createVideoFormat("video/avc", InResolution[i], InResolution[++i]);
		        decoder[index].configure(format, null, null, 0);
		        index++;
	        }
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			// Runs on every exit, including both early returns, releasing each slot that was
			// filled before the failure.
			for(int i = 0 ; i < ((InResolution.length/2)+(OutResolution.length/2)); i++) {
				try {
					if(decoder[i] != null)
						decoder[i].release();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	
}
