/*
 * Unchecked exception caught inside TransactionFlowTimer's accumulation and seen-key methods.
 */
package com.eg.btm;

public class FlowGuard extends RuntimeException {

}
