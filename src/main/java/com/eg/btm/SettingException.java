/*
 * Unchecked exception that each LogSettings setter catches around its assignment.
 */
package com.eg.btm;

public class SettingException extends RuntimeException {
}
