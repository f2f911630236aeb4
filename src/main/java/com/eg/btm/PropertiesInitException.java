/*
 * Unchecked exception caught in BtmPropertiesLoader during setup and config path lookup.
 */
package com.eg.btm;

public class PropertiesInitException extends RuntimeException{
}
