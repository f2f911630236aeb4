/*
 * Unchecked exception that BtmLogger catches around initialization and appender work.
 */
package com.eg.btm;

public class LoggingException extends RuntimeException{
}
