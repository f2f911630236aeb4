/*
 * Contract for supplying a marker factory and naming its class as a string.
 */
package com.eg.org.slf4j.spi;

import com.eg.org.slf4j.IMarkerFactory;

public abstract interface MarkerFactoryBinder
{
	  public abstract IMarkerFactory getMarkerFactory();

	  public abstract String getMarkerFactoryClassStr();
	}
