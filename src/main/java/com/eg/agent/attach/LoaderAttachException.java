/*
 * Unchecked marker exception; defines no constructors, message or data.
 */
package com.eg.agent.attach;

public class LoaderAttachException extends RuntimeException {
}
