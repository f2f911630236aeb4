/*
 * Unchecked exception that adds no fields or constructors to RuntimeException.
 */
package com.eg.jtm.discovery;

public class DiscoveryConfigException extends RuntimeException{
}
