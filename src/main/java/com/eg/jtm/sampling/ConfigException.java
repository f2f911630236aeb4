package com.eg.jtm.sampling;

/**
 * Thrown a generic error occurs in methods defined
 * in SamplingSettings class.
 *
 */

public class ConfigException extends RuntimeException
{

}
