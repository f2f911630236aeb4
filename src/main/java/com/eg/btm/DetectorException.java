/*
 * Unchecked exception with no fields; ContainerDetector's getters return null when catching it.
 */
package com.eg.btm;

public class DetectorException extends RuntimeException {}
