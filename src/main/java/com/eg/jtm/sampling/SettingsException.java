package com.eg.jtm.sampling;

/**
 * Generic exception of this module.
 *
 */

public class SettingsException extends RuntimeException
{

}
