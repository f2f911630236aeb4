/*
 * Unchecked marker exception carrying nothing beyond RuntimeException itself.
 */
package com.eg.agent.attach;

public class PatchFailureException extends RuntimeException {
}
