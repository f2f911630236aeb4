/*
 * Unchecked exception type that four ServiceInfo setters catch and discard.
 */
package com.eg.btm;

public class SetterException extends RuntimeException {

}
