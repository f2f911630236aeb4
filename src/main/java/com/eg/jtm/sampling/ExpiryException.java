package com.eg.jtm.sampling;

/**
 * Thrown if a generic exception occurs in methods of the {@link com.eg.jtm.sampling.ExpiringHashMap}.
 *
 */

public class ExpiryException extends RuntimeException
{

}
