/*
 * Unchecked exception that declares nothing, so only its type tells callers anything.
 */
package com.eg.btm;

public class JdbcRegistryException extends RuntimeException {}
