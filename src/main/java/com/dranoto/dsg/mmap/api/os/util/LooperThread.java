package com.dranoto.dsg.mmap.api.os.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a convenient class for you to create a thread with a Looper,
 *  and you can also send messages, post tasks, or quit to this thread.
 *
 * NOTE:Do not access the getHandler() before a thread is started.
 */
public class LooperThread extends Thread {

    /**
     * Not read anywhere in this class.
     */
    private static final String TAG = "com.dranoto.dsg.mams.xve.LooperThread";
    public static final int MESSAGE_QUIT = 100;

    /**
     * Registry of running threads by name; an entry is added when a thread starts and removed when
     * it handles MESSAGE_QUIT.
     */
    private static Map<String, LooperThread> map = new HashMap<String, LooperThread>();
    private volatile Handler handler;

    private LooperThread(){}

    @Override
    public void run(){
        Looper.prepare();
        // Built after Looper.prepare() on this thread, so the handler is bound to this thread's
        // Looper.
        handler = new LooperThread.HandlerExtension();
        Looper.loop();
    }

    /**
     *
     * @param threadName thread's name
     * @return A thread corresponding to the thread's name
     */
    public static synchronized LooperThread getThread(String threadName) {
        LooperThread ret = map.get(threadName);
        if(ret == null){
            ret = new LooperThread();
            ret.setName(threadName);
            // Started before being registered; callers still wait in getHandler() until run() has
            // set the handler.
            ret.start();
            map.put(threadName, ret);
        }
        return ret;
    }
    public Handler getHandler(){
        // Polls every 2 ms until run() assigns the handler. An interrupt is only printed, and the
        // wait goes on.
        while(true){
            if(handler != null){
                return handler;
            }
            else{
                try {
                    sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Handler getHandler(String threadName) {
        return getThread(threadName).getHandler();
    }

    public static void post(String threadName, Runnable r) {
        getThread(threadName).getHandler().post(r);
    }

    public static void postAtFrontOfQueue(String threadName, Runnable r) {
        getThread(threadName).getHandler().postAtFrontOfQueue(r);
    }

    public static void quit(String threadName) {
        // If no thread is registered under this name, one is started first and then told to quit.
        getThread(threadName).getHandler().sendEmptyMessage(MESSAGE_QUIT);
    }

    // Inner classes
    private static final class HandlerExtension extends Handler {

        HandlerExtension() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_QUIT:
                    // Dropping the entry lets a later getThread() with the same name start a new
                    // thread.
                    // Under the class lock, as getThread: threads of all players start and quit
                    // at once, and an unguarded map lost entries (orphan threads, lost quits).
                    // The entry goes before the Looper quits, so getThread never hands out a
                    // thread whose Looper has quit.
                    synchronized (LooperThread.class) {
                        map.remove(Thread.currentThread().getName());
                        // Messages still pending in the queue are dropped once the Looper quits.
                        Looper.myLooper().quit();
                    }
                    break;
            }
        }
    }

}
