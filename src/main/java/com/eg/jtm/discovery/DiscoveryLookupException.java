/*
 * Unchecked exception without added state; DiscoveryHelper catches it around its lookups.
 */
package com.eg.jtm.discovery;

public class DiscoveryLookupException extends RuntimeException{
	
}
