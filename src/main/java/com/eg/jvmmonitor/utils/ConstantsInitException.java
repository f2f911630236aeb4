/*
 * Unchecked exception with no message, fields or constructors of its own.
 */
package com.eg.jvmmonitor.utils;

public class ConstantsInitException extends RuntimeException{
	
}
