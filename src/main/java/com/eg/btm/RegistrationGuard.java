/*
 * Unchecked exception whose throw makes RegistrationCheck report a failed handling.
 */
package com.eg.btm;

public class RegistrationGuard extends RuntimeException {

}
