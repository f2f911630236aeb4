/*
 * Reflection helpers that find a field or method by name on an object's class or any superclass,
 * make it accessible, and read or invoke it, turning failures into null. Lookup calls
 * getDeclaredField or getDeclaredMethod recursively up the superclass chain, so private members of
 * ancestors are found and the declaration nearest the object's class wins. invokeWithArg works out
 * parameter types for one argument before handing off to invokeMethod. buildCallKey and
 * buildParamSignature join a site number, class, method and parameter type names with colons.
 */
package com.eg.agent.attach;

import com.eg.btm.Log;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {


    /**
     * Returns the field's value, or null when no class in the hierarchy declares it or access
     * fails; o must be non-null, since o.getClass() runs outside the caught exceptions.
     */
    public static Object getFieldValue(Object o, String fieldName, boolean isSetLocalFlag) {
        Object result = null;
        try {
            Field field = findAccessibleField(o.getClass(), fieldName);
            if (field != null) {
                result = field.get(o);
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            result = null;
        }
        return result;
    }


    /**
     * Returns null if no field was found; otherwise it is made accessible only when it is not
     * already.
     */
    static Field findAccessibleField(Class<? extends Object> targetClass, String fieldName) {
        Field field = findDeclaredField(targetClass, fieldName);
        if (field != null && !field.isAccessible())
            field.setAccessible(true);
        return field;
    }

    /**
     * Recursion ends when getSuperclass returns null, after Object has been searched.
     */
    private static Field findDeclaredField(Class<? extends Object> targetClass, String fieldName) {
        Field field = null;
        if (targetClass != null) {
            try {
                field = targetClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                field = null;
            }
            if (field == null)
                field = findDeclaredField(targetClass.getSuperclass(), fieldName);
        }
        return field;
    }

    /**
     * null types and args stand for a method with no parameters.
     */
    public static Object invokeNoArg(Object caller, String methodName) {
        Object result = null;
        try {
            result = invokeMethod(caller, methodName, null, null);
        } catch (ReflectionCallException x) {
            result = null;
        }
        return result;
    }

    /**
     * arg must be non-null because resolveParamTypes calls arg.getClass().
     */
    public static Object invokeWithArg(Object caller, String methodName, Object arg) {
        Object result = null;
        try {
            result = invokeMethod(caller, methodName, resolveParamTypes(caller.getClass(), methodName, arg), new Object[]{arg});
        } catch (ReflectionCallException e) {
            result = null;
        }
        return result;
    }

    /**
     * Tries the argument's exact class first, then the first one-parameter method of that name
     * that accepts the argument. For example, with foo(int) and an Integer argument, the exact
     * lookup for foo(Integer) fails and the scan returns {int}. If nothing fits, the exact type is
     * returned, and invokeMethod then finds no method and yields null.
     */
    private static Class[] resolveParamTypes(Class<? extends Object> aClass, String methodName, Object arg) {
        Class[] exact = new Class[]{arg.getClass()};
        if (findMethod(aClass, methodName, exact) != null)
            return exact;
        for (Class<?> c = aClass; c != null; c = c.getSuperclass()) {
            // getDeclaredMethods has no set order, so among several matching overloads the choice
            // is not fixed.
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals(methodName) && p.length == 1 && acceptsArg(p[0], arg))
                    return p;
            }
        }
        return exact;
    }

    private static boolean acceptsArg(Class<?> paramType, Object arg) {
        if (!paramType.isPrimitive())
            return paramType.isInstance(arg);
        // methodType(int.class).wrap() turns the return type int into Integer, so a primitive
        // parameter accepts its boxed argument.
        return MethodType.methodType(paramType).wrap().returnType().isInstance(arg);
    }

    /**
     * Returns null when no method matches, when the method returns null or is void, or when
     * anything is thrown (including from the invoked method), so callers cannot tell these cases
     * apart.
     */
    public static Object invokeMethod(Object caller, String methodName, Class[] types, Object[] args) {
        Object result = null;
        try {
            Method method = findMethod(caller.getClass(), methodName, types);
            if (method != null) {
                method.setAccessible(true);
                result = method.invoke(caller, args);
            }
        } catch (Throwable e) {
            Log.log.warn("ERROR {} ", e);
            result = null;
        }
        return result;
    }

    /**
     * Matches parameter types exactly with no widening, searching the class first and then each
     * superclass.
     */
    private static Method findMethod(Class<? extends Object> aClass, String methodName, Class[] types) {
        Method method = null;
        if (aClass != null) {
            try {
                method = aClass.getDeclaredMethod(methodName, types);
            } catch (SecurityException e) {
                method = null;
            } catch (NoSuchMethodException e) {
                method = null;
            }
            if (method == null)
                method = findMethod(aClass.getSuperclass(), methodName, types);
        }
        return method;
    }



    /**
     * For example, site 3, class "a.B", method "run" and types {String, int} give
     * "3:a.B:run:java.lang.String:int"; null types give "3:a.B:run".
     */
    private static String buildCallKey(int site, String className, String methodName, Class[] paramTypes) {
        StringBuffer buf = new StringBuffer();
        buf.append(site);
        buf.append(":");
        buf.append(className);
        buf.append(":");
        buf.append(methodName);
        if (paramTypes != null)
            buf.append(buildParamSignature(paramTypes));
        return buf.toString();
    }

    /**
     * Each type name is preceded by a colon; an empty or null array yields "".
     */
    private static String buildParamSignature(Class[] paramTypes) {
        try {
            StringBuffer buf = new StringBuffer();
            if (paramTypes != null) {
                for (int i = 0; i < paramTypes.length; i++) {
                    buf.append(":");
                    buf.append(paramTypes[i].getName());
                }
            }
            return buf.toString();
        } catch (ReflectionCallException x) {
            return null;
        }
    }

}
