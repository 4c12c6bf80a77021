package com.norberel.soulspaceyoga.Service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over the app's single preferences file. Writes use commit(), so a value is
 * stored by the time the call returns.
 */
public class SharedPreferencesLibrary
{
    private static final String PREFERENCES_NAME = "soulspaceyoga";

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void savePreferences(Context context, String key, String value)
    {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void savePreferences(Context context, String key, boolean value)
    {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void savePreferences(Context context, String key, int value)
    {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    /**
     * Returns null when the key has never been saved.
     */
    public static String getStringPreferences(Context context, String key)
    {
        return getPreferences(context).getString(key, null);
    }

    /**
     * Defaults to 1, so the selected centre is centre 1 until the user picks one.
     */
    public static int getIntPreferences(Context context, String key)
    {
        return getPreferences(context).getInt(key, 1);
    }

    /**
     * Defaults to false, e.g. not logged in.
     */
    public static boolean getBooleanPreferences(Context context, String key)
    {
        return getPreferences(context).getBoolean(key, false);
    }
}
