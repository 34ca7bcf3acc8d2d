package de.ralmevia.bluespot.helper;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Helper class to manage a single shared background thread.
 */
public class BackgroundThread {
    /**
     * One looper thread is shared by every handler this class creates, so tasks from all callers
     * run one after another in posting order.
     */
    public static HandlerThread backgroundThread  = new HandlerThread("background", android.os.Process.THREAD_PRIORITY_BACKGROUND);
    /* load background thread */
    static{backgroundThread.start();}

    /**
     * A handler made before a restart stays bound to the old looper, so callers holding one should
     * fetch a new handler once the thread has died.
     */
    public static Handler createHandler(){
        // if background thread has been terminated, start it again
        if(!backgroundThread.isAlive()){
            backgroundThread  = new HandlerThread("background", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            backgroundThread.start();
        }

        return new Handler(backgroundThread.getLooper());
    }
    /**
     * A null handler means the runnable is dropped without running and without any error.
     */
    public static void runInBackground(Handler backgroundHandler, Runnable runnable){
        if(backgroundHandler != null)
            backgroundHandler.post(runnable);
    }
    /**
     * Passing null to removeCallbacksAndMessages clears every pending runnable and message on this
     * handler only, leaving other handlers on the same thread untouched.
     */
    public static void cancelAllTasks(Handler backgroundHandler){
        if(backgroundHandler != null)
            backgroundHandler.removeCallbacksAndMessages(null);
    }
}
