/*
 * Unchecked exception without members; matchesInclude and matchesExclude catch it and answer
 * false.
 */
package com.eg.btm;

public class RumException extends RuntimeException {
}
