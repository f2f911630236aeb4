/*
 * Unchecked exception that SapJcoClientVisitor.visitMethod turns into a null method visitor.
 */
package com.eg.agent.visitor;

public class VisitorAbortException extends RuntimeException {

}
