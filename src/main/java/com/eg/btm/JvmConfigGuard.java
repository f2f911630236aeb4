/*
 * Unchecked exception caught around JvmMonitorConfig setup, loading and lookups.
 */
package com.eg.btm;

public class JvmConfigGuard extends RuntimeException {

}
