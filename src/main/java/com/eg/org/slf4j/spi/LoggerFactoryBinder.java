/*
 * Contract for supplying a logger factory and naming its class as a string.
 */
package com.eg.org.slf4j.spi;

import com.eg.org.slf4j.ILoggerFactory;

public abstract interface LoggerFactoryBinder
{
	public abstract ILoggerFactory getLoggerFactory();

	public abstract String getLoggerFactoryClassStr();
	
}
