/*
 * An unchecked exception that adds nothing to RuntimeException: no message, no fields.
 */
package com.eg.jtm.learning;

public class PropertyException extends RuntimeException {}
