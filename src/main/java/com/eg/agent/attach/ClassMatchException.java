/*
 * Unchecked marker exception that adds nothing to RuntimeException.
 */
package com.eg.agent.attach;

public class ClassMatchException extends RuntimeException {
}
