package com.eg.agent.matcher;

/**
 * Marker for the visitors that select methods through the matchers of this package.
 */
public interface Matchable {
}
