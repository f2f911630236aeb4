/*
 * Unchecked exception with no added state, which the registry's try blocks catch and ignore.
 */
package com.eg.btm;

public class MonitorException3 extends RuntimeException
{
}
