/*
 * Stand-in for the Xposed framework (see IXposedHookZygoteInit): reads a package's default
 * preferences. On this host the module and the app share one process, so these are the app's own
 * shared preferences file.
 */
package de.robv.android.xposed;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public class XSharedPreferences {

    private final SharedPreferences mPrefs;

    public XSharedPreferences(String packageName) {
        // Reads the live app preferences; the real class reads the file until reload().
        mPrefs = ActivityThread.currentApplication()
                .getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }
}
