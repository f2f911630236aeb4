/*
 * A single-method contract that sends metric data using an OffloadWorker, object streams and a
 * FlaggedSocket; it may throw any Exception.
 */
package com.eg.btm;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface MetricFlusher {

  public void flushMetricData(OffloadWorker worker, Object userMsg, ObjectInputStream inpStream, ObjectOutputStream outStream, String threadInfo, FlaggedSocket flagSock) throws Exception;

}
