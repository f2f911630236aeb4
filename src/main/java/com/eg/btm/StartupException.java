/*
 * Unchecked exception with no members; BtmServerStarter catches it while reading a property.
 */
package com.eg.btm;

public class StartupException extends RuntimeException {
}
