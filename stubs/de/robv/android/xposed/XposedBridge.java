/*
 * Stand-in for the Xposed framework (see IXposedHookZygoteInit). The framework patches hooked
 * methods in the running VM; this one records each hook (class, method name, callback), and its
 * framework side, callHooked, runs a recorded method's callbacks as the patched method would.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class XposedBridge {

    private static final String TAG = "Xposed";

    private static final Map<String, List<XC_MethodHook>> sHooks = new HashMap<>();

    public static void log(String text) {
        Log.i(TAG, text);
    }

    public static void log(Throwable t) {
        Log.e(TAG, Log.getStackTraceString(t));
    }

    static synchronized void hookMethod(String className, String methodName, XC_MethodHook callback) {
        sHooks.computeIfAbsent(className + "#" + methodName, key -> new ArrayList<>()).add(callback);
    }

    /**
     * Framework side: a fresh process, with no hook recorded.
     */
    public static synchronized void unhookAll() {
        sHooks.clear();
    }

    /**
     * Framework side: what a call of the hooked method does. The callbacks run before and after
     * original (the method itself; null where it cannot run on this host), and the result is
     * returned. With no hook recorded, original alone runs.
     */
    public static Object callHooked(String className, String methodName, Object thisObject,
            Callable<Object> original, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks;
        synchronized (XposedBridge.class) {
            callbacks = new ArrayList<>(sHooks.getOrDefault(className + "#" + methodName,
                    new ArrayList<XC_MethodHook>()));
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        // Every before-callback runs even after one sets a result; real Xposed stops at that one.
        for (XC_MethodHook callback : callbacks) {
            // A throwing callback aborts the call; real Xposed logs it and continues.
            callback.beforeHookedMethod(param);
        }
        if (!param.returnEarly && original != null) {
            param.setResult(original.call());
        }
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).afterHookedMethod(param);
        }
        return param.getResult();
    }
}
