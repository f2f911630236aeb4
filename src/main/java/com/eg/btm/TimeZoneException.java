/*
 * Unchecked exception type with no members of its own.
 */
package com.eg.btm;

public class TimeZoneException extends RuntimeException {
}
