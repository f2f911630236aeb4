/*
 * Unchecked exception with no members; SnapshotScheduler catches and ignores it.
 */
package com.eg.btm;

public class SnapshotException extends RuntimeException {
}
