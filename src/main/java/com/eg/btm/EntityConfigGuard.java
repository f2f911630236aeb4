/*
 * Unchecked exception caught around the entity token table's static setup.
 */
package com.eg.btm;

public class EntityConfigGuard extends RuntimeException {

}
