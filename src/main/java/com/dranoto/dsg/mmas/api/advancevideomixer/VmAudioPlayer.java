/*
 * Decodes the first audio track of a file and plays it through a streaming AudioTrack, using two
 * looper threads per instance. After prepare posts initialisation to the input thread, that thread
 * feeds extractor samples into the MediaCodec decoder. The output thread drains decoded PCM,
 * scales it by the volume level, passes it to the listeners and writes it to the track. Both loops
 * and the caller's setPlay and stop calls share one PlayLock, whose state gates pausing and
 * stopping. init must set the file path before prepare, play or seek runs.
 */
package com.dranoto.dsg.mmas.api.advancevideomixer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.dranoto.dsg.mmap.api.os.util.LooperThread;
import com.dranoto.dsg.mmas.api.advancevideomixer.VmAudioPlayer.PlayLock.State;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VmAudioPlayer implements VmPlayer{
	private static final String TAG = VmAudioPlayer.class.getName();
	private String audioFilePath;
	private long currentTimeUs;
	private AudioTrack audioTrack;
	private MediaFormat audioFormat;
	private MediaCodec audioDecoder;
	private MediaExtractor mediaExtractor;
	private OnAudioDataAvaiableListener onAudioDataAvaiableListener;
	private OnCurrentTimeUpdateListener	onCurrentTimeUpdateListener;
	private static final String INPUT_THREAD = "VmAudioPlayer.INPUT_THREAD";
	private static final String OUTPUT_THREAD = "VmAudioPlayer.OUTPUT_THREAD";
	/**
	 * Acts as the monitor and holder of the play state shared by caller threads and both worker
	 * threads. setPlay and stop notify on it to wake an output thread that is waiting while
	 * paused.
	 */
	private PlayLock playLock = new PlayLock();
	public static class PlayLock 
	{
		public static enum State{
			INIT,
			PLAYING,
			PAUSED,
			STOPED,
		}

		private PlayLock.State state = State.INIT;
	}
	
	/**
	 * A value of 1 or more leaves samples untouched, 0 or less silences them, and values in
	 * between scale each 16-bit sample.
	 */
	private float volumeLevel = 1f;
	/**
	 * The extractor seeks here before the first sample is fed to the decoder.
	 */
	private long startTimeUs; 
	
	public VmAudioPlayer() {
	}
	
	/**
	 * Pausing only changes the state; the output thread blocks at its next decoded buffer.
	 * Resuming also wakes that waiting thread.
	 */
	public void setPlay(boolean play) {
		synchronized (playLock) {
			if(play) {
				playLock.state = State.PLAYING;
			} else {
				playLock.state = State.PAUSED;
			}
			if (play) 
				playLock.notifyAll();
		}
	}
	
	public boolean isPlay() {
		synchronized (playLock) {
			return playLock.state == State.PLAYING; 
		}
	}
	
	public void init(String audioFilePath) 
	{
		this.audioFilePath = audioFilePath;
	}
	
	/**
	 * Order of work on the threads: initDecoder runs first, then the listener is told, even if the
	 * decoder failed. Draining is then queued on the output thread and feeding behind the current
	 * task on the input thread.
	 */
	public void prepare(final boolean loop, final boolean start, final long timeUs, final OnComponentPreparedListener onComponentPreparedListener) {
		startTimeUs = timeUs;
		// The state is written under the lock before the init runnable is posted, so a
		// later setPlay or stop call is not overwritten.
		synchronized (playLock) {
			if (start)
				playLock.state = State.PLAYING;
			else 
				playLock.state = State.PAUSED;
		}
		LooperThread.post(getInputThreadName(), new Runnable() {

			@Override
			public void run() {
				initDecoder();
				if (onComponentPreparedListener != null)
					onComponentPreparedListener.onPrepared(VmAudioPlayer.this);
				// Only the input thread exists at this point, so quitting it is enough.
				if (audioDecoder == null) {
					LooperThread.quit(getInputThreadName());
					return;
				}
				
				LooperThread.post(getOutputThreadName(), new Runnable() {

					@Override
					public void run() {
						pullFrames();
						closeDecoder();
					}
					
				});
				LooperThread.post(getInputThreadName(), new Runnable() {

					@Override
					public void run() {
						pushFrames(loop);		
					}
					
				});
			}
		});
		
	}

	/**
	 * Appending this instance's string gives each player its own pair of thread names.
	 */
	private String getOutputThreadName() {
		return OUTPUT_THREAD + this;
	}

	private String getInputThreadName() {
		return INPUT_THREAD + this;
	}
	
	/**
	 * On IOException the decoder is set to null, which makes prepare stop before either loop is
	 * posted.
	 */
	private void initDecoder() {
		Log.i(TAG, "::initDecoder:");
		try {
			mediaExtractor = new MediaExtractor();
			mediaExtractor.setDataSource(this.audioFilePath);
			this.selectAudioTrack(mediaExtractor);
			audioDecoder = MediaCodec.createDecoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
			audioDecoder.configure(audioFormat, null, null, 0);
			audioDecoder.start();
			// The track uses the sample rate and channel count of the audio format, 16-bit.
			int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channelConfig = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
					? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int minBufSize = AudioTrack.getMinBufferSize(sampleRate,
		    		channelConfig,
		    		AudioFormat.ENCODING_PCM_16BIT);
		    audioTrack = new AudioTrack(
		    		AudioManager.STREAM_MUSIC,
		    	    sampleRate,
		    	    channelConfig,
		    	    AudioFormat.ENCODING_PCM_16BIT,
		    	    minBufSize,
		    	    AudioTrack.MODE_STREAM);
		    audioTrack.play();
		} catch (IOException e) {
			e.printStackTrace();
			audioDecoder = null;
			mediaExtractor.release();
		}
	}

	/**
	 * Waits for output buffers without a timeout and writes each buffer in chunks of at most 8192
	 * bytes, the size of byteBuffer.
	 */
	protected void pullFrames() {
		Log.i(TAG, "::pullFrames:");
		final int chunkSizeMax = 8192;
		byte[] byteBuffer = new byte[chunkSizeMax];
		while (true) {
			if (playLock.state == State.STOPED) {
				break;
			}
			BufferInfo mBufferInfo = new BufferInfo();
	    	int index;
			index = audioDecoder.dequeueOutputBuffer(mBufferInfo, -1);
			
			if (index >= 0) {
				// The pause check runs after a buffer is dequeued, so a paused player holds that
				// buffer until it is woken.
				synchronized (playLock) {
					if (playLock.state == State.PAUSED)
						try {
							playLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();			
						}
				}
				
				if (mBufferInfo.size > 0) {
					ByteBuffer[] outputBuffers = audioDecoder.getOutputBuffers();
					Log.i(TAG, String.format("::pullFrames: info.size = %d", mBufferInfo.size));
					// dataSize holds the bytes left after the chunk about to be written
					int dataSize;
					boolean lastFrame;
					// Worked split for a size of 20000: dataSize starts at 11808, and the first
					// chunk is 8192 bytes. Since 11808 > 8192, dataSize becomes 3616 and the
					// second chunk is 8192 bytes. Then lastFrame turns true and the third chunk is
					// 3616 bytes. A size of 8192 or less is written as one chunk.
					if (mBufferInfo.size > chunkSizeMax) {
						lastFrame = false;
						dataSize = mBufferInfo.size - chunkSizeMax;
						
					} else {
						lastFrame = true;
						dataSize = mBufferInfo.size;
					}
					while (true) {
						int chunkSize;
						if (lastFrame) {
							chunkSize = dataSize;
						} else {
							chunkSize = chunkSizeMax;
						}
						if (chunkSize <= 0) {
							break;
						}
						
						// The relative bulk get advances the buffer's position, so each chunk
						// reads the bytes following the previous one.
						outputBuffers[index].get(byteBuffer, 0, chunkSize);
						adjustVolumeLevel(byteBuffer, chunkSize);
						if (onAudioDataAvaiableListener != null) {
							onAudioDataAvaiableListener.onAudioDataAvaiable(byteBuffer, 0, chunkSize);
						}
						Log.i(TAG, String.format("::pullFrames: audioTime=%d", mBufferInfo.presentationTimeUs));
						// The presentation time is divided by 1000, so the stored and reported
						// value is in milliseconds.
						currentTimeUs = mBufferInfo.presentationTimeUs/1000;
						if (onCurrentTimeUpdateListener != null)
							onCurrentTimeUpdateListener.onCurrentTimeUpdate(this, currentTimeUs);
						audioTrack.write(byteBuffer, 0, chunkSize);
						
						if (lastFrame) {
							break;
						} else {
							if (dataSize > chunkSizeMax) {
								dataSize -= chunkSizeMax;
							} else {
								lastFrame = true;
							}
						}
					}
				}
				// The buffer is released without rendering because the PCM has already been copied
				// to the track.
				audioDecoder.releaseOutputBuffer(index, false);
				if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
					Log.i(TAG, "::pullFrames:done");
					break;
				}
			}
		}
		// Runs once the loop ends by end of stream or STOPED, just before closeDecoder in the same
		// posted task.
		audioDecoder.flush();
	}

	/**
	 * Runs on the output thread after pullFrames. It releases the decoder, track and extractor,
	 * then quits both threads, ending this player's work.
	 */
	private void closeDecoder() {
		Log.i(TAG, "::closeDecoder:");
		audioDecoder.stop();
		audioDecoder.release();
		audioTrack.stop();
		audioTrack.release();
		mediaExtractor.release();
		LooperThread.quit(getInputThreadName());
		LooperThread.quit(getOutputThreadName());
	}

	/**
	 * The seek lands on the sync sample at or before startTimeUs, and input buffers are awaited
	 * without a timeout.
	 */
	protected void pushFrames(boolean loop) {
		ByteBuffer[] inputBuffers = audioDecoder.getInputBuffers();
		mediaExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		long pts_offset = 0;
		while (true) {
			if (playLock.state == State.STOPED) {
				break;
			}
			try {
				int index = audioDecoder.dequeueInputBuffer(-1);
				if (index >= 0) {
					long time = mediaExtractor.getSampleTime();
					int size = mediaExtractor.readSampleData(inputBuffers[index], 0);
					if (size > 0) {
		        		long pts_calculated = time + pts_offset;
		        		audioDecoder.queueInputBuffer(index, 0, size, pts_calculated, mediaExtractor.getSampleFlags());
		        		mediaExtractor.advance();
		        		// MediaExtractor reports -1 flags once no sample remains. When looping,
		        		// the extractor rewinds and later timestamps are offset by the last queued
		        		// one. For example, after a last sample at 9976000 µs, the replayed sample
		        		// at 0 is queued at 9976000.
		        		if (loop && mediaExtractor.getSampleFlags() < 0) {
		        			mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		        			pts_offset = pts_calculated;
		        		}
					} else {
		        		// A read of zero or fewer bytes means the data is exhausted, so an empty
		        		// end-of-stream buffer tells pullFrames to finish.
		        		audioDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						break;
					}
				
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Picks the first track whose MIME type starts with "audio/" and stores its format for
	 * initDecoder. It returns null and leaves audioFormat as it was when no such track exists.
	 */
	private MediaFormat selectAudioTrack(MediaExtractor mediaExtractor) {
		int trackCount = mediaExtractor.getTrackCount();
		for (int i = 0; i < trackCount; i++) {
			MediaFormat format = mediaExtractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/")) {
				mediaExtractor.selectTrack(i);
				audioFormat = format;
				return audioFormat;
			}
		}
		return null;
	}

	public void setOnAudioDataAvaiableListener(OnAudioDataAvaiableListener onAudioDataAvaiableListener) 
	{
		this.onAudioDataAvaiableListener = onAudioDataAvaiableListener;
	}
	
	/**
	 * Treats the bytes as little-endian signed 16-bit samples. For example, 0x00,0x40 is 16384,
	 * and at a level of 0.5 it becomes 8192, written back as 0x00,0x20.
	 */
	private void adjustVolumeLevel(byte[] audioDataBuffer, int size) {
		if (volumeLevel >= 1) {
			return;
		}
		if (volumeLevel <= 0) {
    		for (int i = 0; i < size; i++) audioDataBuffer[i] = 0;
			
		} else {

			for (int i = 0; i < size; i += 2) {
				// The low byte is masked to stay unsigned, while the high byte keeps its sign
				// through the shift.
				short s = (short) (audioDataBuffer[i] & 0xff | audioDataBuffer[i + 1] << 8);
				short sNew = (short) (s * volumeLevel);
				audioDataBuffer[i + 1] = (byte) (sNew >> 8 & 0xff);
				audioDataBuffer[i] = (byte) (sNew & 0xff);
			}
		}
	}

	public void setVolumeLevel(float volumeLevel) {
		this.volumeLevel = volumeLevel;
	}

    /**
     * Both loops check STOPED on each pass; notifyAll also releases an output thread waiting while
     * paused.
     */
    public void stop()
    {
		synchronized (playLock) {
			playLock.state = State.STOPED;
			playLock.notifyAll();
		}
    }

	@Override
	public long getCurrentTimeUs() {
		return currentTimeUs;
	}

	public void setCurrentTimeUs(long currentTimeUs) {
		this.currentTimeUs = currentTimeUs;
	}

	public OnCurrentTimeUpdateListener getOnCurrentTimeUpdateListener() {
		return onCurrentTimeUpdateListener;
	}

	public void setOnCurrentTimeUpdateListener(OnCurrentTimeUpdateListener onCurrentTimeUpdateListener) {
		this.onCurrentTimeUpdateListener = onCurrentTimeUpdateListener;
	}
	
	public static interface OnAudioDataAvaiableListener 
	{
		void onAudioDataAvaiable(byte[] audioDataBuffer, int start, int size);
	}

	@Override
	public void play(boolean loop, boolean start, long timeUs) {
		this.prepare(loop, start, timeUs, null);
	}

	@Override
	public void seek(long timeUs) {
		this.prepare(false, false, timeUs, null);
	}

	@Override
	public void stop(VmMediaPlayer.OnCompleListener onCompleListener) {
    	this.stop();
	}
	
}
