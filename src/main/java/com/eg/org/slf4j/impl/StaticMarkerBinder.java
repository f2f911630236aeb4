/*
 * Supplies one shared marker factory: SINGLETON holds a BasicMarkerFactory created along with it,
 * and the binder reports that factory's class name as a string.
 */
package com.eg.org.slf4j.impl;

import com.eg.org.slf4j.IMarkerFactory;
import com.eg.org.slf4j.helpers.BasicMarkerFactory;
import com.eg.org.slf4j.spi.MarkerFactoryBinder;

public class StaticMarkerBinder implements MarkerFactoryBinder
{
	public static final StaticMarkerBinder SINGLETON = new StaticMarkerBinder();
	final IMarkerFactory markerFactory = new BasicMarkerFactory();

	public IMarkerFactory getMarkerFactory()
	{
		return this.markerFactory;
	}

	public String getMarkerFactoryClassStr()
	{
		// Names the class directly instead of reading it from markerFactory at run time.
		return BasicMarkerFactory.class.getName();
	}
}
