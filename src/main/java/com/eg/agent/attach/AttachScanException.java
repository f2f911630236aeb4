/*
 * Unchecked marker exception; declares no message, state or constructors.
 */
package com.eg.agent.attach;

public class AttachScanException extends RuntimeException {}
