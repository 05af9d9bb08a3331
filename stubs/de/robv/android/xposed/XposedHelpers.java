/*
 * Stand-in for the Xposed framework (see IXposedHookZygoteInit): finds classes and calls methods
 * by reflection; a hook is recorded with XposedBridge rather than patched into the VM.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {

    /** A null class loader means the one that loaded the framework, as for the boot classes. */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false,
                    classLoader != null ? classLoader : XposedBridge.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Real XposedHelpers throws its own ClassNotFoundError here instead.
            throw (NoClassDefFoundError) new NoClassDefFoundError(className).initCause(e);
        }
    }

    /**
     * The last argument is the callback; the parameter types before it are not compared, because
     * the method's signature differs between Android versions: the hook is recorded by name.
     */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        findMethod(clazz, methodName, null, -1);
        // A last argument that is not a callback gives a ClassCastException here; the real method
        // throws IllegalArgumentException.
        XposedBridge.hookMethod(clazz.getName(), methodName,
                (XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1]);
    }

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
            Object... parameterTypesAndCallback) {
        findAndHookMethod(findClass(className, classLoader), methodName, parameterTypesAndCallback);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args) {
        return invoke(findMethod(clazz, methodName, parameterTypes, args.length), null, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        // Takes the first method with that many parameters; the real one picks the best match for
        // the argument types.
        return invoke(findMethod(clazz, methodName, null, args.length), null, args);
    }

    public static Object callMethod(Object obj, String methodName, Class<?>[] parameterTypes, Object... args) {
        return invoke(findMethod(obj.getClass(), methodName, parameterTypes, args.length), obj, args);
    }

    /**
     * Searches the class and its superclasses for the method of that name, with exactly these
     * parameter types, or with argCount parameters when the types are null (any count if negative).
     */
    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, int argCount) {
        for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(methodName) && (parameterTypes != null
                        ? Arrays.equals(types, parameterTypes) : argCount < 0 || types.length == argCount)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
    }

    private static Object invoke(Method method, Object obj, Object[] args) {
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            // Real XposedHelpers wraps the cause in its InvocationTargetError instead.
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
