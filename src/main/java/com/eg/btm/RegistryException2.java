/*
 * Unchecked exception with no fields; DiscoveryHandlerRegistry swallows it when building and
 * reading the registry.
 */
package com.eg.btm;

public class RegistryException2 extends RuntimeException {}
