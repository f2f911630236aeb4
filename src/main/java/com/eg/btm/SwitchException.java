/*
 * An unchecked exception type that declares no fields, constructors or methods.
 */
package com.eg.btm;

public class SwitchException extends RuntimeException {}
