/*
 * Unchecked marker exception with no fields or constructors of its own.
 */
package com.eg.agent.attach;

public class AttachFailureException extends RuntimeException {
}
