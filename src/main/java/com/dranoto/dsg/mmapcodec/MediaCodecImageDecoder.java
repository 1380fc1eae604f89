/*
 * Produces one raw pixel frame from the still image file named in the init parameters, scaled to
 * the requested width and height. The frame is taken from the engine's image cache when one
 * exists, or else decoded from the file, turned to its stored orientation and stretched onto an
 * ARGB_8888 bitmap. The pixels are copied into the caller's output buffer or a newly allocated
 * direct one. init only stores the parameters, so it must run before getNextFrame. Any failure or
 * empty result is replaced by a black frame of the requested size.
 */
package com.dranoto.dsg.mmapcodec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.dsg.mams.image.cache.ImageCacheUtil;
import com.dranoto.dsg.mmapcodec.booster.ImageBitmapHolder;
import com.dranoto.dsg.sdk.Engine;

import java.nio.ByteBuffer;

/**
 * Image Loader - Image
 */
public class MediaCodecImageDecoder extends Codec implements CodecConstants {

    private static final String TAG = "com.dranoto.dsg.mmapcodec.MediaCodecImageDecoder";
    private static final boolean   DRAW_GUIDE = false;

    /**
     * Set by init and read on every frame call for the file name and target size.
     */
    private CodecInitParams        codecInitParams;



    @Override
    public CodecInitParams init(final CodecInitParams codecInitParams) {
        this.codecInitParams = codecInitParams;

        codecInitParams.mCodecStatus = CodecConstants.EMvCodecStatus.MV_CS_OK;

        return codecInitParams;
    }

    @Override
    public CodecFrameParams getNextFrame(CodecFrameParams codecFrameParam) {
        CodecFrameParams cFrameParam;
        try {
            cFrameParam = privateGetNextFrame(codecFrameParam);
            // Only an OK status with a positive size is passed through; anything else, including
            // any thrown error, falls to the black frame below.
            if(cFrameParam.mDecodeStatus == CodecConstants.EMvCodecStatus.MV_CS_OK && cFrameParam.mOutBufferSize > 0) {
                return cFrameParam;
            }


        } catch (Throwable t) {

            Log.w(TAG, "getNextFrame: Failed in getNextFrame", t);


        }

        // Fall back to a black frame
        Bitmap bitmap = Bitmap.createBitmap(codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        codecFrameParam.mOutBufferData = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(codecFrameParam.mOutBufferData);

        codecFrameParam.mOutBufferSize = bitmap.getByteCount();

        return codecFrameParam;

    }


    private CodecFrameParams privateGetNextFrame(CodecFrameParams codecFrameParam) {
        long StartTime = System.currentTimeMillis();

        // Stays MV_CS_FAIL unless one branch reaches its copy step.
        codecFrameParam.mDecodeStatus = EMvCodecStatus.MV_CS_FAIL;

        Matrix matrix = new Matrix();
        Canvas canvas = null;

        ImageCache imageCache = Engine.getInstance().getImageCache();

        if(imageCache != null) {
            String key = ImageCache.createIdForFile(codecInitParams.mFileName);
            // The key comes from the file name, and the lookup also passes the requested size.
            Bitmap bitmap = imageCache.getSync(key, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight);
            Log.i(TAG, String.format("::getNextFrame: isPreview=%b %s %d %d", Engine.getInstance().isPreview(), bitmap, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight));
            if (bitmap == null) {
                Bitmap targetBitmap = Bitmap.createBitmap(codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(targetBitmap);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes a reduced-size RGB_565 copy using ImageCache's sample size for this
                // target, which keeps the decoded image small before it is drawn onto the
                // full-size target.
                options.inSampleSize = ImageCache.getInSampleSize(codecInitParams.mFileName, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, 2);
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap thumb = BitmapFactory.decodeFile(codecInitParams.mFileName, options);
                matrix = ImageCacheUtil.correctOrientation(codecInitParams.mFileName);
                // The scale is computed separately on each axis, so the image is stretched to fill
                // the target whatever its aspect ratio.
                // The orientation turns about the origin: move the turned image back into view and
                // scale its turned size to the target.
                RectF bounds = new RectF(0, 0, thumb.getWidth(), thumb.getHeight());
                // For example, if the matrix gives a quarter turn that maps a 400x300 thumb to x
                // from -300 to 0 and y from 0 to 400, the translate shifts it right by 300.
                // Scaling onto an 800x600 target then uses 800/300 on x and 600/400 on y.
                matrix.mapRect(bounds);
                matrix.postTranslate(-bounds.left, -bounds.top);
                matrix.postScale((float) targetBitmap.getWidth() / bounds.width(), (float) targetBitmap.getHeight() / bounds.height());
                canvas.drawBitmap(thumb, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));

                // Stores the newly drawn bitmap so that a later call for the same file and size
                // can skip decoding.
                imageCache.push(key, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, targetBitmap);
                bitmap = targetBitmap;
            } else {
                ImageBitmapHolder.getInstance().put(codecInitParams.mFileName, bitmap);
            }

            if (codecFrameParam.mBufferAllocation == 0) {
                Log.d("ImageDecoder", "Warning!!! Direct allocation of buffer of size : " + bitmap.getByteCount());
                // The 32 spare bytes leave room beyond the pixel data. A supplied buffer is
                // written at its current position and must have getByteCount bytes remaining, or
                // the copy throws and the caller gets the black frame.
                codecFrameParam.mOutBufferData = ByteBuffer.allocateDirect(bitmap.getByteCount() + 32);
            }

            bitmap.copyPixelsToBuffer(codecFrameParam.mOutBufferData);

            codecFrameParam.mOutBufferSize = bitmap.getByteCount();
            codecFrameParam.mDecodeStatus  = EMvCodecStatus.MV_CS_OK;

            Log.i(TAG, String.format("::getNextFrame: 00 TimeTaken = %d", (System.currentTimeMillis() - StartTime)));
        } else {
            // With no image cache, the same decode, orientation and stretch steps run without
            // storing the result.
            Bitmap targetBitmap = Bitmap.createBitmap(codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(targetBitmap);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ImageCache.getInSampleSize(codecInitParams.mFileName, codecInitParams.mReqdWidth, codecInitParams.mReqdHeight, 2);
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap thumb = BitmapFactory.decodeFile(codecInitParams.mFileName, options);
            matrix = ImageCacheUtil.correctOrientation(codecInitParams.mFileName);
            RectF bounds = new RectF(0, 0, thumb.getWidth(), thumb.getHeight());
            matrix.mapRect(bounds);
            matrix.postTranslate(-bounds.left, -bounds.top);
            matrix.postScale((float) targetBitmap.getWidth() / bounds.width(), (float) targetBitmap.getHeight() / bounds.height());
            canvas.drawBitmap(thumb, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));
            // Only the target bitmap is kept, so the decoded thumb is recycled once it has been
            // drawn.
            thumb.recycle();

            if (codecFrameParam.mBufferAllocation == 0) {
                Log.d("ImageDecoder", "Warning!!! Direct allocation of buffer of size : " + targetBitmap.getByteCount());
                codecFrameParam.mOutBufferData = ByteBuffer.allocateDirect(targetBitmap.getByteCount() + 32);
            }

            targetBitmap.copyPixelsToBuffer(codecFrameParam.mOutBufferData);

            codecFrameParam.mOutBufferSize = targetBitmap.getByteCount();
            codecFrameParam.mDecodeStatus  = EMvCodecStatus.MV_CS_OK;
        }

        return codecFrameParam;
    }

    @Override
    public void closeCodec() {

    }
}
