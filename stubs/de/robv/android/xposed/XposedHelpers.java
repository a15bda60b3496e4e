// Stand-in for the Xposed framework API (not served here): reflection helpers; findAndHookMethod records the hook in XposedBridge.
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            // In this stub a null loader falls back to XposedBridge's own loader, whereas Xposed
            // uses the boot class loader.
            return Class.forName(className, false, classLoader != null ? classLoader : XposedBridge.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundError(e);
        }
    }

    /** The last argument is the callback; the others are parameter types as classes or class names. */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        // This stub returns nothing, where Xposed returns an Unhook. A last argument that is not
        // an XC_MethodHook fails with ClassCastException, not Xposed's IllegalArgumentException.
        int n = parameterTypesAndCallback.length - 1;
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < n; i++) {
            Object t = parameterTypesAndCallback[i];
            types[i] = t instanceof Class ? (Class<?>) t : findClass((String) t, clazz.getClassLoader());
        }
        try {
            XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types), (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(obj.getClass(), obj, methodName, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(clazz, null, methodName, args);
    }

    /**
     * The first declared fit is called, and any non-null argument passes for a primitive
     * parameter. Xposed picks the most specific fit.
     */
    private static Object invoke(Class<?> clazz, Object obj, String methodName, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length
                        && (obj == null) == Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(obj, args);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new InvocationTargetError(e.getCause());
                    }
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) return false;
        }
        return true;
    }

    public static final class ClassNotFoundError extends Error {
        public ClassNotFoundError(Throwable cause) {
            super(cause);
        }
    }

    public static final class InvocationTargetError extends Error {
        public InvocationTargetError(Throwable cause) {
            super(cause);
        }
    }
}
