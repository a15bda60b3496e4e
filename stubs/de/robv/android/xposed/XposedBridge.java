// Stand-in for the Xposed framework API (not served here): records hooks per member; a host runs them through handleHookedMethod.
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    static synchronized void hookMethod(Member method, XC_MethodHook callback) {
        List<XC_MethodHook> list = hooks.get(method);
        if (list == null) {
            list = new ArrayList<>();
            hooks.put(method, list);
        }
        list.add(callback);
    }

    public static void hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        for (Constructor<?> c : hookClass.getDeclaredConstructors()) {
            hookMethod(c, callback);
        }
    }

    /**
     * What the framework does when a hooked member is called: before-hooks, then the original
     * member unless a hook set a result, then after-hooks. For a constructor thisObject is the new
     * instance, which is returned.
     */
    public static Object handleHookedMethod(Member method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> list;
        synchronized (XposedBridge.class) {
            list = hooks.containsKey(method) ? new ArrayList<>(hooks.get(method)) : new ArrayList<XC_MethodHook>();
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook hook : list) {
            hook.beforeHookedMethod(param);
        }
        if (!param.returnEarly) {
            ((AccessibleObject) method).setAccessible(true);
            try {
                if (method instanceof Constructor) {
                    param.thisObject = ((Constructor<?>) method).newInstance(param.args);
                    param.setResult(param.thisObject);
                } else {
                    param.setResult(((Method) method).invoke(param.thisObject, param.args));
                }
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        for (XC_MethodHook hook : list) {
            hook.afterHookedMethod(param);
        }
        return param.getResult();
    }
}
