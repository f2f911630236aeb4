/*
 * Unchecked marker exception with no members beyond RuntimeException.
 */
package com.eg.agent.attach;

public class ContainerDetectException extends RuntimeException {
}
