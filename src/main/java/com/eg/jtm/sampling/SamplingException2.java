/*
 * Unchecked exception with no members; SamplingThread's catch blocks name it.
 */
package com.eg.jtm.sampling;

public class SamplingException2 extends RuntimeException {

}
