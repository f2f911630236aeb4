/*
 * Unchecked exception caught around DiscoveryConfig's setters; it declares no members.
 */
package com.eg.jtm.discovery;

public class SettingWriteException extends RuntimeException {}
