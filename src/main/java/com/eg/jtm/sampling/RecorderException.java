package com.eg.jtm.sampling;

/**
 * Generic exception of this module.
 *
 */

public class RecorderException extends RuntimeException
{

}
