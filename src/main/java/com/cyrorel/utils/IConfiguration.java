/*
 * Typed key-value settings contract: a put with isCommitNow false only stages its value until
 * commit is called, the two-argument puts commit right away, and each typed getter takes a value
 * to fall back on.
 */
package com.cyrorel.utils;

import java.util.Map;

public interface IConfiguration {

    boolean putString(String entry, String value, boolean isCommitNow);

    boolean putString(String entry, String value);

    boolean putInt(String entry, int value, boolean isCommitNow);

    boolean putInt(String entry, int value);

    boolean putFloat(String entry, float value, boolean isCommitNow);

    boolean putFloat(String entry, float value);

    boolean putLong(String entry, long value, boolean isCommitNow);

    boolean putLong(String entry, long value);

    boolean putBoolean(String entry, boolean value, boolean isCommitNow);

    boolean putBoolean(String entry, boolean value);

    Map<String, ?> getAll();

    String getString(String entry, String defaultValue);

    int getInt(String entry, int defaultValue);

    float getFloat(String entry, float defaultValue);

    long getLong(String entry, long defaultValue);

    boolean getBoolean(String entry, boolean defaultValue);

    /**
     * Returns whether the staged writes were saved.
     */
    boolean commit();

    boolean contains(String entry);

    boolean clear(String entry);

    boolean clearAll();

}
