/*
 * Stand-in for the Xposed framework (see IXposedHookZygoteInit): a callback run around a hooked
 * method by XposedBridge.callHooked.
 */
package de.robv.android.xposed;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /**
     * Unlike the real class, this one has no method field and no throwable accessors.
     */
    public static final class MethodHookParam {
        public Object thisObject;
        public Object[] args;
        private Object result;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Set before the method runs, the result replaces the call to the method itself. */
        public void setResult(Object result) {
            this.result = result;
            returnEarly = true;
        }
    }
}
