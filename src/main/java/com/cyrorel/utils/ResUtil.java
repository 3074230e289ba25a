/*
 * Resolves resource names at run time, so callers can name strings without the generated R class.
 */
package com.cyrorel.utils;

import android.content.Context;

import com.cyrorel.os.MyEngine;

/**
 * Looks up the app's string resources by name, through the context that MyEngine keeps.
 */
public class ResUtil {
    /**
     * Returns 0 when there is no string of that name.
     */
    public static int getStringId(String name) {
        Context context = MyEngine.getEngine().getContext();
        // getIdentifier searches by type and package name; MyEngine.init must have run first, or
        // the context here is null.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Throws Resources.NotFoundException when there is no string of that name.
     */
    public static String getString(String name) {
        // A missing name gives id 0 from getStringId, which getString then rejects.
        return MyEngine.getEngine().getContext().getString(getStringId(name));
    }
}
