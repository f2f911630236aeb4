/*
 * Unchecked exception with no members; ThreadSampler's catch blocks name it.
 */
package com.eg.jtm.sampling;

public class SamplerException extends RuntimeException {

}
