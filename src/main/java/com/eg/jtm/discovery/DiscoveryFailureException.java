/*
 * Unchecked exception for discovery failures; it adds nothing to RuntimeException.
 */
package com.eg.jtm.discovery;

public class DiscoveryFailureException extends RuntimeException {

}
