/*
 * Unchecked exception absorbed by BtmScheduler's thread factory and execution hooks.
 */
package com.eg.btm;

public class SchedulerGuard extends RuntimeException {

}
