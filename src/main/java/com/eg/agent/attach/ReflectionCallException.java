/*
 * Unchecked marker that ReflectionUtil's invoke helpers catch before returning null.
 */
package com.eg.agent.attach;

public class ReflectionCallException extends RuntimeException {
}
