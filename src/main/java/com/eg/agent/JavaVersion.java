/*
 * Maps a java.version string onto a fixed set of constants, each of which reports whether it is
 * Java 9 or later.
 */
package com.eg.agent;

/**
 * Enum representing the version of Java we are running.
 * Very basic, use the plain old system.Property for sorting out dirty details
 * 
 *
 */
public enum JavaVersion {
    JAVA_5 {
        @Override
        public boolean isJava9Higher() {
            return false;
        }
    },
    JAVA_6 {
        @Override
        public boolean isJava9Higher() {
            return false;
        }
    },
    JAVA_7 {
        @Override
        public boolean isJava9Higher() {
            return false;
        }
    },
    JAVA_8 {
        @Override
        public boolean isJava9Higher() {
            return false;
        }
    },
    JAVA_9 {
        @Override
        public boolean isJava9Higher() {
            return true;
        }
    },
    JAVA_10 {
        @Override
        public boolean isJava9Higher() {
            return true;
        }
    },
    JAVA_11 {
        @Override
        public boolean isJava9Higher() {
            return true;
        }
    },
    BELOW_5 {
        @Override
        public boolean isJava9Higher() {
            return false;
        }
    },
    ABOVE_11 {
        @Override
        public boolean isJava9Higher() {
            return true;
        }
    };
     
    /**
     * Reads java.version at call time and classifies it with the string overload.
     */
    public static JavaVersion getJavaVersion() {
        final String stringVersion = System.getProperty("java.version");
        return getJavaVersion(stringVersion);
    }
    
    /*
     * Checks whether jmap is supported for the given Java version, i.e. Java 1.6 or above.
     */
    public static boolean isJmapSupported(String javaVersion) {
    	
    	// Versions beginning with 9 through 14 are accepted at once. Any other string is cut to
    	// three characters and parsed as a float: 1.8.0_292 gives 1.8 and passes, 1.5.0 gives 1.5
    	// and fails, and 15.0.2 gives 15. which parses as 15 and passes.
    	if (javaVersion.startsWith("9")) {
            return true;
        }
    	if (javaVersion.startsWith("10")) {
            return true;
        }
    	if (javaVersion.startsWith("11")) {
            return true;
        }
    	if (javaVersion.startsWith("12")) {
            return true;
        }
    	if (javaVersion.startsWith("13")) {
            return true;
        }
    	if (javaVersion.startsWith("14")) {
            return true;
        }
        
    	// A null argument fails at the first startsWith call. A prefix that is not a number, such
    	// as 21- taken from 21-ea, throws NumberFormatException at the parse.
    	if (javaVersion.length() >= 3) {
            javaVersion = javaVersion.substring(0, 3);
        }
    	
    	if (Float.valueOf(javaVersion).floatValue() >= 1.6f) {
            return true;
        }
    	return false;
    }

    public static JavaVersion getJavaVersion(String stringVersion) {
        // The 9, 10 and 11 prefixes are checked before parsing because these strings have no 1.
        // prefix.
        if (stringVersion.startsWith("9")) {
            return JAVA_9;
        }
        if (stringVersion.startsWith("10")) {
            return JAVA_10;
        }
        if (stringVersion.startsWith("11")) {
            return JAVA_11;
        }
        if (stringVersion.length() >= 3) {
            stringVersion = stringVersion.substring(0, 3);
        }
        final Float version = Float.valueOf(stringVersion);
        // Thresholds are checked in ascending order. 1.4.2 gives BELOW_5 and 1.8.0_292 gives
        // JAVA_8, while 17.0.1 becomes 17. and then 17, passes every threshold and lands in
        // ABOVE_11. Any parseable version of 12 or higher ends up there, and so would 1.9.
        return(version <= 1.4f) ? BELOW_5 : ((version <= 1.5f) ? JAVA_5 : ((version <= 1.6f) ? JAVA_6 : ((version <= 1.7f) ? JAVA_7 : (version <= 1.8f) ? JAVA_8 : ABOVE_11)));
    }
     
    /**
     * Every constant overrides this method, and only JAVA_9, JAVA_10, JAVA_11 and ABOVE_11 return
     * true.
     */
    public abstract boolean isJava9Higher();
}
