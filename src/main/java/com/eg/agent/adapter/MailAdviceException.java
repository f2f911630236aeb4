/*
 * Declares an unchecked exception type that adds no members.
 */
package com.eg.agent.adapter;

public class MailAdviceException extends RuntimeException {}
