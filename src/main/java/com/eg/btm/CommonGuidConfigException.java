/*
 * Unchecked exception without members; getRumConfig catches it and returns null instead.
 */
package com.eg.btm;

public class CommonGuidConfigException extends RuntimeException {
}
