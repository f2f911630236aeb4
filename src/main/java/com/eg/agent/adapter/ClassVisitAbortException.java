/*
 * Unchecked exception that MethodTagClassVisitor catches in visitField and visitEnd to stop
 * rewriting.
 */
package com.eg.agent.adapter;

public class ClassVisitAbortException extends RuntimeException{}
