package com.eg.jtm.sampling;

/**
 * Thrown if an exception occurs during processing of Listener events.
 *
 */

public class ListenerEventException extends RuntimeException
{

}
