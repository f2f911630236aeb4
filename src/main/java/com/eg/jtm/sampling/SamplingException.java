package com.eg.jtm.sampling;

/**
 * Thrown if a generic exception occurs in this module.
 *
 */

public class SamplingException extends RuntimeException
{

}
