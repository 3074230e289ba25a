/*
 * Routes each log call either to Android's Log or to a file. Every method compares the static
 * LEVEL with its own severity constant: when LEVEL is at or below it the message goes to logcat,
 * otherwise it is not dropped but appended to a file by saveToFile. LEVEL therefore decides which
 * calls are diverted, not which are discarded.
 */
package com.cyrorel.utils;

import android.content.Context;
import android.util.Log;

import com.cyrorel.os.MyEngine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志增强
 */
public class LogUtil {
    /**
     * Prepended to the tag both in logcat and in file lines.
     */
    public static final String APPLICATION_NAME = "";

    /**
     * Severities rise from VERBOSE to ERROR, and a method logs to logcat when LEVEL is at most its
     * constant. With LEVEL = WARN, d() goes to the file (4 <= 3 fails) while w() and e() reach
     * logcat; with NOTHING every call goes to the file.
     */
    public static final int VERBOSE = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;
    public static final int WARN = 4;
    public static final int ERROR = 5;
    public static final int NOTHING = 6;

    /**
     * Public and mutable; the default VERBOSE sends every call to logcat, so nothing reaches the
     * file until it is raised.
     */
    public static int LEVEL = VERBOSE;

    public static void v(String tag, String msg) {
        if (LEVEL <= VERBOSE) {
            Log.v(APPLICATION_NAME + tag, msg);
        } else {
            saveToFile("verbose", tag, msg, null);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (LEVEL <= VERBOSE) {
            Log.v(APPLICATION_NAME + tag, msg, tr);
        } else {
            saveToFile("verbose", tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (LEVEL <= INFO) {
            Log.i(APPLICATION_NAME + tag, msg);
        } else {
            saveToFile("info", tag, msg, null);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (LEVEL <= INFO) {
            Log.i(APPLICATION_NAME + tag, msg, tr);
        } else {
            saveToFile("info", tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (LEVEL <= DEBUG) {
            Log.d(APPLICATION_NAME + tag, msg);
        } else {
            saveToFile("debug", tag, msg, null);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (LEVEL <= DEBUG) {
            Log.d(APPLICATION_NAME + tag, msg, tr);
        } else {
            saveToFile("debug", tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (LEVEL <= WARN) {
            Log.w(APPLICATION_NAME + tag, msg);
        } else {
            saveToFile("warn", tag, msg, null);
        }
    }

    public static void w(String tag, Throwable tr) {
        if (LEVEL <= WARN) {
            Log.w(APPLICATION_NAME + tag, tr);
        } else {
            saveToFile("warn", tag, "", tr);
        }
    }

    public static void e(String tag, String msg) {
        if (LEVEL <= ERROR) {
            Log.e(APPLICATION_NAME + tag, msg);
        } else {
            saveToFile("error", tag, msg, null);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LEVEL <= ERROR) {
            Log.e(APPLICATION_NAME + tag, msg, tr);
        } else {
            saveToFile("error", tag, msg, tr);
        }
    }


    /**
     * Receives every call that LEVEL keeps out of Log, with the level as a lowercase name. Appends
     * one line (time, level, tag, message), then the throwable's stack trace, to log.txt in the
     * app's files directory. Nothing is written before MyEngine is initialised.
     */
    public static synchronized void saveToFile(String level, String tag, String msg, Throwable tr) {
        Context context = MyEngine.getEngine().getContext();
        if (context == null) {
            return;
        }
        // Locale.US keeps the timestamp digits and format the same on every device.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Opened in append mode so earlier entries stay; try-with-resources closes and flushes the
        // writer, and since PrintWriter methods swallow write errors, the catch only sees failures
        // to open the file.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "log.txt"), true))) {
            writer.println(time + " " + level + " " + APPLICATION_NAME + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
