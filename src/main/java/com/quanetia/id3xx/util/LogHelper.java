package com.quanetia.id3xx.util;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "id3xx";  
    /**
     * Messages print only when their priority is at or above this level. At DEBUG, v is suppressed
     * and d, i, w and e print.
     */
    private static int level = Log.DEBUG;
 
    public static void v(String msg) {
        // Prints only when the level is below DEBUG, so verbose output is off at the default
        // level.
        if(level < Log.DEBUG) {
            Log.v(TAG, msg);
        }
    }
 
    public static void d(String msg) {
        if(level < Log.INFO) {
            Log.d(TAG, msg);
        }
    }
    
    public static void e(String msg) {
        if(level < Log.ASSERT) {
            Log.e(TAG, msg);
        }
    }
 
    public static int getLevel() {
        return level;
    }
    
    public static void setLevel(int level) {
        LogHelper.level = level;
    }
 
    public static void i(String msg) {
        if(level < Log.WARN) {
            Log.i(TAG, msg);
        }
    }
 
    public static void w(String msg) {
        if(level < Log.ERROR) {
            Log.w(TAG, msg);
        }
    }
    
    /**
     * Always logs, whatever the level.
     */
    public static void printStackTrace(Throwable tr) {
        Log.e(TAG, Log.getStackTraceString(tr));
    }

}
