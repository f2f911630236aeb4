package com.eg.jtm.sampling;

/**
 * Thrown if a generic exception occurs during queue operations.
 *
 */

public class QueueException extends RuntimeException
{

}
