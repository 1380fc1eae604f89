package com.dranoto.dsg.mmap.api.slowmo;

import java.util.ArrayList;

/**
 * <p/>
 * 1. Create SlowMo instance and call #init(String, String, SlowMoParam[]) to initialize
 * 2. Call #save(OnProgressUpdateListener) to start slow motion process, this is a synchronized function.
 * 3. Call #unInit to release internal resource
 */
public class SlowMo {

    private final static String TAG = "com.dranoto.dsg.mmap.api.slowmo.SlowMo";
    static {
        System.loadLibrary("mmap_jni");
    }


    /**
     * @param strInputPath  the URL or filename of input stream
     * @param strOutputPath the URL or filename of output stream
     * @param slowmoEffect  refer to {@link com.dranoto.dsg.mmap.api.slowmo.MV_SLOW_MOTION_EX}
     * @param save_start    the save start time.
     * @param save_duration the save duration, -1 save all
     * @param start_time    the start time of each effects
     * @param duration      the duration of slowmo effects of each slowmoEffect.
     * @param cb            a callback to notify update progress percentage, refer to {@link OnProgressUpdateListener}
     */
    public static void slowMotionEx(String strInputPath, String strOutputPath, MV_SLOW_MOTION_EX slowmoEffect, int save_start, int save_duration, int start_time, int duration, OnProgressUpdateListener cb) {
        // Wraps the single effect in one group holding one effect. speedForUniformEffect is left
        // unset on that effect.
        SlowMoParam[] slowMoParams = new SlowMoParam[1];
        slowMoParams[0] = new SlowMoParam();
        slowMoParams[0].saveStart = save_start;
        slowMoParams[0].saveDuration = save_duration;

        slowMoParams[0].effectParams = new SlowMoEffectParam[1];
        slowMoParams[0].effectParams[0] = new SlowMoEffectParam();
        slowMoParams[0].effectParams[0].effectType = slowmoEffect;
        slowMoParams[0].effectParams[0].startTime = start_time;
        slowMoParams[0].effectParams[0].duration = duration;

        SlowMo slowmo = new SlowMo();
        // Runs the whole init, save and unInit sequence on a fresh instance, so save blocks until
        // processing ends.
        slowmo.init(strInputPath, strOutputPath, slowMoParams);
        slowmo.save(cb);
        slowmo.unInit();
    }

    /**
     * @param strInputPath  the URL or filename of input stream
     * @param strOutputPath the URL or filename of output stream
     * @param effectParams  refer to {@link com.dranoto.dsg.mmap.api.slowmo.SlowMoExSimpleParams}
     * @param count         the Number of input elements for effectParams
     * @param cb            a callback to notify update progress percentage, refer to {@link OnProgressUpdateListener}
     */
    @Deprecated
    public static void multiSlowMotionExSimple(String strInputPath, String strOutputPath, SlowMoExSimpleParams[] effectParams, int count, OnProgressUpdateListener cb) {
    }

    /**
     * @param strInputPath  the URL or filename of input stream
     * @param strOutputPath the URL or filename of output stream
     * @param effectParams  refer to {@link com.dranoto.dsg.mmap.api.slowmo.SlowMoExParams}
     * @param count         the Number of input elements for effectParams
     * @param cb            a callback to notify update progress percentage, refer to {@link OnProgressUpdateListener}
     */
    public static void multiSlowMotionEx(String strInputPath, String strOutputPath, SlowMoExParams[] effectParams, int count, OnProgressUpdateListener cb) {

        // oeprate on headless object which do not has a 'instance'
        SlowMo instance = new SlowMo();
        // effectParams.length is passed as the count, so the count argument has no effect. The
        // array is handed on without the conversion that init() does.
        instance.nativeInit(strInputPath, strOutputPath, effectParams, effectParams.length);
        instance.save(cb);
        instance.unInit();
    }


    /**
     * @param strInputPath      the URL or filename of input stream
     * @param strOutputPath     the URL or filename of output stream
     * @param target_frame_rate target output frame rate, refer to {@link com.dranoto.dsg.mmap.api.slowmo.MV_TARGET_FRAME_RATE}
     * @param cb                a callback to notify update progress percentage, refer to {@link OnProgressUpdateListener}
     */
    public static void changeFrameRate(String strInputPath, String strOutputPath, int target_frame_rate, OnProgressUpdateListener cb) {
        // Static native call that needs no init/unInit pair.
        nativeChangeFrameRate(strInputPath, strOutputPath, target_frame_rate, cb);
    }

    /**
     * instance-based method, normal usage: <br/>
     * 1. create instance <br/>
     * 2. call {@link #init} to initialize <br/>
     * 3. call {@link #save} <br/>
     * 4. call {@link #unInit} <br/>
     */
    public SlowMo() {
    }

    /**
     * @param strIinputPath non-null, input filename
     * @param strOutputPath non-null, output filename
     * @param effectParams  non-null, elements in array must be strictly ordered by startTime
     */
    public void init(String strIinputPath, String strOutputPath, SlowMoParam[] effectParams) {
        // Flattens every group into one list of per-effect save windows.
        SlowMoExParams[] params = this.converSlowMoParamToSlowMoExParams(effectParams);
        nativeInit(strIinputPath, strOutputPath, params, params.length);
    }

    public void unInit() {
        nativeUnInit();
    }

    public void save(OnProgressUpdateListener cb) {
        nativeSave(cb);
    }

    public void cancel() {
        nativeCancel();
    }

    /**
     * Each effect becomes its own save window. If the window's start is not positive, the first
     * effect of a group starts at the group's saveStart (0 if not positive) and the others start
     * at their own startTime. If the duration is not positive, it runs to the next effect's
     * startTime, or for the last effect to the group's saveStart + saveDuration, or to the end
     * when saveDuration is negative. Example: effects at 1000 and 5000 with saveStart 0 and
     * saveDuration 8000 give windows 0 to 5000 and 5000 to 8000. The windows only line up if the
     * effects are ordered by startTime.
     */
    private static SlowMoExParams[] converSlowMoParamToSlowMoExParams(SlowMoParam[] params) {
        ArrayList<SlowMoExParams> list = new ArrayList<SlowMoExParams>();
        for (int o = 0; o < params.length; o++) {
            // Only the last effect of a group uses this, and only when saveDuration is not
            // negative.
            int saveEndTime = params[o].saveStart + params[o].saveDuration;
            for (int i = 0; i < params[o].effectParams.length; i++) {
                SlowMoExParams slowMoExParams = new SlowMoExParams();
                slowMoExParams.effectType = params[o].effectParams[i].effectType;
                slowMoExParams.startTime = params[o].effectParams[i].startTime;
                slowMoExParams.duration = params[o].effectParams[i].duration;
                slowMoExParams.speedForUniformEffect = params[o].effectParams[i].speedForUniformEffect;

                if (slowMoExParams.saveStartTime <= 0) {
                    slowMoExParams.saveStartTime = Math.max(0, params[o].saveStart);
                    if (i > 0) {
                        // init the first save start as the group save start, others init as effect start time
                        slowMoExParams.saveStartTime = params[o].effectParams[i].startTime;
                    }
                }

                if (slowMoExParams.saveDuration <= 0) {
                    slowMoExParams.saveDuration = -1;
                    if (i < params[o].effectParams.length - 1) {
                        // if not the last effect, init save duration as current effect start time to next effect start time
                        slowMoExParams.saveDuration = params[o].effectParams[i + 1].startTime - slowMoExParams.saveStartTime;
                    } else if (params[o].saveDuration >= 0) {
                        slowMoExParams.saveDuration = saveEndTime - slowMoExParams.saveStartTime;
                    }
                }

                list.add(slowMoExParams);
            }
        }

        // Groups keep their order in the output, and effects keep their order within each group.
        SlowMoExParams[] ret = list.toArray(new SlowMoExParams[0]);
        return ret;
    }

    private static native int nativeChangeFrameRate(String strIinputPath, String strOutputPath, int target_frame_rate, OnProgressUpdateListener cb);

    private native int nativeInit(String strIinputPath, String strOutputPath, SlowMoExParams[] effectParams, int count);

    private native int nativeUnInit();

    private native int nativeSave(OnProgressUpdateListener cb);

    private native int nativeCancel();


}
