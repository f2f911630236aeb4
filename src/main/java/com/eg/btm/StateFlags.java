/*
 * Holds two process-wide boolean flags, enabled and suspended, both false at class load, with
 * plain static getters and setters and no further logic.
 */
package com.eg.btm;

public final class StateFlags {
    private static boolean enabled;
    private static boolean suspended;

    static {
        try {
            enabled = false;
            suspended = false;
        } catch (InitFailureException ignored) {
        }
    }

    private StateFlags() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public static void setSuspended(boolean value) {
        suspended = value;
    }
}
