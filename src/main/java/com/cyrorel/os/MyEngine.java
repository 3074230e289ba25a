/*
 * Keeps one process-wide instance, created eagerly when the class loads, together with the context
 * that helpers such as ResUtil read through it.
 */
package com.cyrorel.os;

import android.content.Context;

/**
 * The library's one shared instance. An app calls init once at start.
 */
public class MyEngine {
    private static final MyEngine engine = new MyEngine();
    private Context context;

    public static MyEngine getEngine() {
        return engine;
    }

    /**
     * Keeps the application context, never an activity.
     */
    public void init(Context context) {
        // Storing the application context keeps an activity from being held alive; a null argument
        // throws here, and getContext returns null until init has run.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The activity that forward and backward start.
     */
    public Class<?> getSDKActivityClass() {
        return DialogPageActivity.class;
    }
}
