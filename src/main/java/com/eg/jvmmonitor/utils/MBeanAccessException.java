/*
 * Unchecked, message-less exception; isMBeanServerAvailable catches it and reports false.
 */
package com.eg.jvmmonitor.utils;

public class MBeanAccessException extends RuntimeException{
	
}
