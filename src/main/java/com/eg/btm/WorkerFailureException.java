/*
 * Unchecked exception that OffloadWorker catches and ignores in setRunning and
 * startOffloadPortFinder.
 */
package com.eg.btm;

public class WorkerFailureException extends RuntimeException {
}
