/*
 * Confirms a JBoss Modules based server and, when the jboss.modules.system.pkgs property is set,
 * makes sure "com.eg." is in org.jboss.modules.Module's static systemPackages array. AgentDetector
 * hands it the Module class through onClassSeen before calling isDetected, which loads Module
 * through that class's loader. On Java 9 and later it writes the enlarged array through
 * FinalFieldWriter, otherwise through LegacyFieldPatcher. Detection succeeds when the property is
 * absent or blank, when it already lists com.eg, or when the patch step reports the agent loaded.
 */
package com.eg.agent.attach;

import com.eg.agent.JavaVersion;
import com.eg.btm.Log;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Can detect JBoss (or) WildFly Container
 *
 */
public class JBossDetector implements ServerDetector {
    /**
     * Must be set by onClassSeen before isDetected runs with the property present, because the
     * patch path takes this class's loader.
     */
    private Class<?> loadedClass;

    public void onClassSeen(Class<?> clazz) {
        try {
            // all we do is note that we have it
            this.loadedClass = clazz;
        } catch (ClassBindException e) {
            // ignored
        }
    }

    public boolean isDetected()
    {
        String pkgs = System.getProperty("jboss.modules.system.pkgs");
        if (pkgs != null && pkgs.trim().length() > 0) {
            // the package com.eg. has to be a system package

            Log.log.info("Found JBoss (or) WildFly OSGI container !!!");
            // 1. check if already it has "com.eg"
            if(pkgs.indexOf(",") > 0) {
                // Reached only when a comma appears after the first character; a one-entry value
                // such as "com.eg" is not compared and goes straight to patching.
                StringTokenizer tokenizer = new StringTokenizer(pkgs, ",");
                int tokenCount = tokenizer.countTokens();
                for (int i = 0; i < tokenCount; i++) {
                    String token = tokenizer.nextToken();
                    // Tokens are not trimmed, so " com.eg" with a leading space does not match.
                    if (token.equals("com.eg")
                            || token.equals("com.eg.")) {
                        return true;
                    }
                }
            }
            // 2. now we can patch the systemPackages field
            boolean isPatched = patchSystemPackages(loadedClass.getClassLoader());
            // isPatched is whatever checkAgentLoaded returned, so a successful write can still
            // report failure here.
            if(isPatched) {
                Log.log.info("JBoss/WildFly OSGI - Added \"com.eg.\" package as a system package !!!");
            } else {
                Log.log.warn("JBoss/WildFly OSGI - Unable to add \"com.eg.\" package as a system package !!!");
                Log.log.warn("Sample Agent does not trace any transactions on this server. Exiting...");
            }
            return isPatched;
        } else {
            // A missing or blank property is treated as a plain JBoss server and accepted without
            // patching.
            Log.log.info("Found Non-OSGI JBoss server !!!");
            return true;
        }
    }

    /**
     * Returns the result of AgentLoadCheck.checkAgentLoaded on the given loader after patching, or
     * false if any Throwable occurs along the way.
     */
    public static boolean patchSystemPackages(ClassLoader cl) {
        try {
            Class moduleClass  = cl.loadClass("org.jboss.modules.Module");
            Field f = moduleClass .getDeclaredField("systemPackages");
            f.setAccessible(true);
            // The field is static, so the object passed to get is ignored.
            String[] value = (String[]) f.get(moduleClass);
            // A null array is treated as empty, so the new array has the single entry "com.eg.".
            if (value == null) {
                value = new String[0];
            }
            // One slot longer than the old array; with 3 existing packages, indexes 0 to 2 are
            // copied and "com.eg." goes into index 3.
            String[] newValue = new String[value.length+1];
            // retain all existing packages
            for (int i = 0; i < value.length ; i++) {
                newValue[i] = value[i];
                Log.log.debug("JBoss/WildFly OSGI - systemPackages {} - {}",i,value[i]);
            }
            replaceBytemanPackages(value);
            //add ours
            newValue[value.length] = "com.eg.";
            // Java 9 and later go through the ReflectionFactory writer; earlier versions use
            // LegacyFieldPatcher.
            if (JavaVersion.getJavaVersion().isJava9Higher()) {
                FinalFieldWriter.setStaticFinalField(f, newValue);
            } else {
                LegacyFieldPatcher.patchField(f, newValue);
            }
            // Reads the field back only to log it; a failure here is logged and does not change
            // the result.
            try {
                Field ff = moduleClass.getDeclaredField("systemPackages");
                ff.setAccessible(true);
                String afterPatchKey[] = (String[]) f.get(moduleClass);
                if (afterPatchKey != null) {
                    Log.log.info("JBoss/WildFly OSGI, after patch {} :", Arrays.asList(afterPatchKey));
                } else {
                    Log.log.info("JBoss/WildFly OSGI after patch is null");
                }
            } catch (Exception e) {
                Log.log.warn("Exception while listing systemPackages {} ", e);
            }
            boolean isLoaded = AgentLoadCheck.checkAgentLoaded(cl);
            return isLoaded;
        } catch (Throwable e) {
            // report and continue
            Log.log.warn("Problem trying to patch OSGi System Packages {} ",e);
            return false;
        }
    }
    /**
     * Rewrites in place, in the array passed, any entry containing "org.jboss.byteman." to
     * "com.eg."; a null array does nothing.
     */
    private static void replaceBytemanPackages(String[] value) {
        for (int i = 0 ; value != null && i < value.length ; i++){
            if(value[i].contains("org.jboss.byteman.")){
                value[i] = "com.eg.";
            }
        }
    }
}
