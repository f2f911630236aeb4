/*
 * Unchecked marker exception with no members; CheckScheduler catches and ignores it.
 */
package com.eg.btm;

public class CheckException extends RuntimeException {
}
