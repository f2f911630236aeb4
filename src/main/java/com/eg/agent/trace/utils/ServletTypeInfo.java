package com.eg.agent.trace.utils;

import com.eg.btm.Log;

import java.lang.reflect.Field;

/**
 * This class is used for checking whether we are having javax.servlet.httpservlet
 * or jakarta.servlet.httpservlet
 *
 */
public class ServletTypeInfo {
    /**
     * These are the request attribute names the container sets on error dispatch; only the
     * namespace prefix differs between javax and jakarta.
     */
    private static final String javaxExceptionAttr =
            "javax.servlet.error.exception";
    private static final String javaxStatusCodeAttr =
            "javax.servlet.error.status_code";
    private static final String javaxCookieClass =
            "javax.servlet.http.Cookie";
    private static final String jakartaExceptionAttr =
            "jakarta.servlet.error.exception";
    private static final String jakartaStatusCodeAttr =
            "jakarta.servlet.error.status_code";
    private static final String jakartaCookieClass =
            "jakarta.servlet.http.Cookie";


    /**
     * Expected value of ServletContext.TEMPDIR for a jakarta ServletContext
     */
    private static final String jakartaTempDirAttr =
            "jakarta.servlet.context.tempdir";

    /**
     * Marker value passed instead of a usable context
     */
    private static final String notAvailableMarker = "-";
    /**
     * Set once by the constructor or by fromContext; there are no setters.
     */
    private String exceptionAttribute, statusCodeAttribute;
    private boolean jakarta = false;
    private String cookieClass;

    /**
     * Constructor
     *
     * @param exceptionAttribute  attribute name for getting exception
     * @param statusCodeAttribute attribute name for getting statusCode
     * @param jakarta             value reported by isJakarta()
     */
    private ServletTypeInfo(String exceptionAttribute,
                            String statusCodeAttribute,
                            boolean jakarta) {

        this.exceptionAttribute = exceptionAttribute;
        this.statusCodeAttribute = statusCodeAttribute;
        this.jakarta = jakarta;
        // The javax cookie class is the default; fromContext replaces it only for a jakarta
        // context.
        this.cookieClass = javaxCookieClass;

    }


    /**
     * Factory method to check if the ServletContext Object is jakarta or javax
     *
     * @param context servletContext Object
     * @return a new instance of ServletTypeInfo, or null on TypeCheckException
     */

    public static ServletTypeInfo fromContext(Object context) {
        try {
            // The "-" marker means no real context was given; it yields javax names with
            // isJakarta() false.
            if (context.equals(notAvailableMarker)) {
                return new ServletTypeInfo(javaxExceptionAttr,
                        javaxStatusCodeAttr,
                        false);

            } else if (isJakartaContext(context)) {
                ServletTypeInfo info = new ServletTypeInfo(jakartaExceptionAttr,
                        jakartaStatusCodeAttr,
                        true);
                // Only this branch switches the cookie class to the jakarta one.
                info.cookieClass = jakartaCookieClass;
                return info;

            } else {
                // Any context not detected as jakarta gets the javax attribute names and the javax
                // cookie class.
                return new ServletTypeInfo(javaxExceptionAttr,
                        javaxStatusCodeAttr,
                        true);

            }
        } catch (TypeCheckException ex) {
            return null;
        }
    }


    /**
     * To check whether servletContext is jakarta or not
     * by checking ServletContext.TEMPDIR
     *
     * @param context servletContext object
     * @return return true if the object is jakarta
     * else false
     */
    private static boolean isJakartaContext(Object context) {
        boolean isJakarta = false;
        try {
            // getField finds public fields, including constants declared on implemented interfaces
            // such as ServletContext.TEMPDIR.
            Field field = context.getClass().getField("TEMPDIR");
            field.setAccessible(true);
            // The field is static, so no instance is needed to read it.
            String tempDir = (String) field.get(null);
            if (tempDir != null) {
                isJakarta = tempDir.equals(jakartaTempDirAttr);
            }
            Log.logger.trace("Found the type of ServletContext Object isJakarta ? {}"
                    , isJakarta);

        } catch (Exception e) {
            // Any reflection failure, such as a missing field or a non-String value, is logged and
            // the context is treated as javax.
            Log.logger.warn("Exception occured while checking ServletContext Object ", e);

        }
        return isJakarta;
    }

    public String getExceptionAttribute() {
        return exceptionAttribute;
    }

    public String getStatusCodeAttribute() {
        return statusCodeAttribute;
    }

    public boolean isJakarta() {
        return jakarta;
    }

    public String getCookieClass() {
        return cookieClass;
    }


}
