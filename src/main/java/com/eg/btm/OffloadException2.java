/*
 * Unchecked exception with no members; OffloadChecker catches and ignores it in its setters.
 */
package com.eg.btm;

public class OffloadException2 extends RuntimeException {
}
