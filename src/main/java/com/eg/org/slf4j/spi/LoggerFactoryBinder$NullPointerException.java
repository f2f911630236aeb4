/*
 * Declares an empty unchecked exception type in the service-provider package.
 */
package com.eg.org.slf4j.spi;

public class LoggerFactoryBinder$NullPointerException  extends RuntimeException{

}
