/*
 * Unchecked exception caught by OrderedProperties while loading and adding comments.
 */
package com.eg.btm;

public class PropertyLoadGuard extends RuntimeException {

}
