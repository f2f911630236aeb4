/*
 * Unchecked exception declaring no constructors, fields or methods beyond RuntimeException's.
 */
package com.eg.agent.trace.utils;

public class DataBaseInfoException extends RuntimeException {}
