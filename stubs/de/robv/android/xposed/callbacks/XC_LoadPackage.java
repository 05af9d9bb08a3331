/*
 * Stand-in for the Xposed framework (see IXposedHookZygoteInit): what it hands to
 * handleLoadPackage about the package being loaded.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {

    /**
     * The real class also has processName, appInfo and isFirstApplication.
     */
    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
