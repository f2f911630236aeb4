package com.eg.btm;

/**
 * Generic two-method contract for passing elements of type E: offer reports whether an element was
 * accepted, and take returns one.
 */
public interface Channel<E>{
  boolean offer(E t);
  E take();
}
