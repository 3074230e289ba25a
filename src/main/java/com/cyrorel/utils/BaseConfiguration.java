/*
 * Typed key-value settings stored in SharedPreferences, the app's default file unless a subclass
 * overrides getSharedPreferences. Every write goes through one Editor made in the constructor.
 * Puts either commit at once or stay staged until some later commit, getters return the caller's
 * default whenever the read throws, and removals commit at once.
 */
package com.cyrorel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class BaseConfiguration implements IConfiguration {

    /**
     * Because one Editor is kept for the object's life, staged puts ride along with any later
     * commit on it: putInt("a", 1, false) followed by clear("b") saves both changes.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public BaseConfiguration(Context context) {
        preferences = getSharedPreferences(context);
        editor = preferences.edit();
        editor.commit();
    }

    /**
     * The constructor calls this, so an override runs before the subclass's own field initializers
     * and cannot rely on them.
     */
    protected SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean putString(String entry, String value, boolean isCommitNow) {
        if (preferences == null) {
            return false;
        }
        editor.putString(entry, value);
        // Without an immediate commit, true only means the value is staged; gets on this object
        // keep returning the old value until a commit.
        if (isCommitNow) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean putString(String entry, String value) {
        // The two-argument puts commit immediately.
        return putString(entry, value, true);
    }

    @Override
    public boolean putInt(String entry, int value, boolean isCommitNow) {
        if (preferences == null) {
            return false;
        }
        editor.putInt(entry, value);
        if (isCommitNow) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean putInt(String entry, int value) {
        return putInt(entry, value, true);
    }

    @Override
    public boolean putFloat(String entry, float value, boolean isCommitNow) {
        if (preferences == null) {
            return false;
        }
        editor.putFloat(entry, value);
        if (isCommitNow) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean putFloat(String entry, float value) {
        return putFloat(entry, value, true);
    }

    @Override
    public boolean putLong(String entry, long value, boolean isCommitNow) {
        if (preferences == null) {
            return false;
        }
        editor.putLong(entry, value);
        if (isCommitNow) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean putLong(String entry, long value) {
        return putLong(entry, value, true);
    }

    @Override
    public boolean putBoolean(String entry, boolean value, boolean isCommitNow) {
        if (preferences == null) {
            return false;
        }
        editor.putBoolean(entry, value);
        if (isCommitNow) {
            return editor.commit();
        }
        return true;
    }

    @Override
    public boolean putBoolean(String entry, boolean value) {
        return putBoolean(entry, value, true);
    }

    @Override
    public Map<String, ?> getAll() {
        if (preferences == null) {
            return null;
        }
        try {
            // A failure while reading the whole map yields null rather than an empty map.
            return preferences.getAll();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getString(String entry, String defaultValue) {
        if (preferences == null) {
            return defaultValue;
        }
        try {
            // A value stored under another type makes the typed getter throw ClassCastException;
            // it is caught and the default returned, so an int saved with putInt and read with
            // getString yields defaultValue.
            return preferences.getString(entry, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    @Override
    public int getInt(String entry, int defaultValue) {
        if (preferences == null) {
            return defaultValue;
        }
        try {
            return preferences.getInt(entry, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    @Override
    public float getFloat(String entry, float defaultValue) {
        if (preferences == null) {
            return defaultValue;
        }
        try {
            return preferences.getFloat(entry, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    @Override
    public long getLong(String entry, long defaultValue) {
        if (preferences == null) {
            return defaultValue;
        }
        try {
            return preferences.getLong(entry, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(String entry, boolean defaultValue) {
        if (preferences == null) {
            return defaultValue;
        }
        try {
            return preferences.getBoolean(entry, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    @Override
    public boolean commit() {
        if (preferences == null) {
            return false;
        }
        // Persists everything staged by puts called with isCommitNow false and returns whether the
        // write succeeded.
        return editor.commit();
    }

    @Override
    public boolean contains(String entry) {
        if (preferences == null) {
            return false;
        }
        return preferences.contains(entry);
    }

    @Override
    public boolean clear(String entry) {
        if (preferences == null) {
            return false;
        }
        // Commits at once, which also saves any puts still staged.
        editor.remove(entry);
        return editor.commit();
    }

    @Override
    public boolean clearAll() {
        if (preferences == null) {
            return false;
        }
        // The Editor applies clear before its other edits in the same commit, so puts staged
        // earlier survive clearAll.
        editor.clear();
        return editor.commit();
    }
}
