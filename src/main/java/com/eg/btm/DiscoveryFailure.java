/*
 * Memberless unchecked exception that DiscoveryThread catches to skip storing the host IP.
 */
package com.eg.btm;

public class DiscoveryFailure extends RuntimeException {
}
