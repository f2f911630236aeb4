/*
 * Declares an unchecked exception type with no fields or constructors.
 */
package com.eg.agent.adapter;

public class MysqlStatementAbortException extends RuntimeException {}
