/*
 * Unchecked exception type with nothing beyond the default constructor.
 */
package com.eg.btm;

public class ChannelFailureException extends RuntimeException {
}
