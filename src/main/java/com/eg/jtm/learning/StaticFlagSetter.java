package com.eg.jtm.learning;

import com.eg.btm.CommonUtils;

import java.lang.reflect.Field;

/**
 * Sets to true every static field of the named class whose name matches the
 * sanitized class/method name. All failures are ignored.
 */
public class StaticFlagSetter {

    public static void setStaticFlag(String path, String clazz, String method) {

        try {

            // Turns an internal name like a/b/C into a.b.C; Class.forName then also initializes
            // the class.
            path = path.replace("/", ".");
            String methodName = CommonUtils.sanitizeName(clazz, method);

            Class<?> clz = null;

            try {
                clz = Class.forName(path, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                return;
            }

            Field[] field = clz.getDeclaredFields();

            for (int fi = 0; fi < field.length; fi++) {

                Field f = field[fi];
                f.setAccessible(true);

                if (f.getName().equals(methodName)) {
                    // A matching field must be static and boolean or Boolean; otherwise the
                    // exception ends the loop via the outer catch.
                    f.set(null, new Boolean(true));
                }
            }

        } catch (Throwable t) {
        }
    }
}
