/*
 * Declares an empty unchecked exception type in the binding implementation package.
 */
package com.eg.org.slf4j.impl;

public class StaticMarkerBinder$NullPointerException extends RuntimeException{

}
