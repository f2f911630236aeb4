/*
 * Unchecked exception without members, carrying no message or cause of its own.
 */
package com.eg.btm;

public class OffloadException extends RuntimeException {

}
