/*
 * Request, response, connection, statement and metadata classes whose methods return fixed values,
 * except the request URI and headers given by the test. A Statement leads to its Connection and
 * that to a new MetaData, the chain from which the SQL node in RequestTraceTest gets the jdbcUrl
 * it asserts.
 */
package com.eg.btm;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-ins for the servlet and JDBC objects RootTracer reads by reflection.
 */
public class ServletFakes {

	public static class Request {
		private final String uri;
		private final Map<String, String> headers = new HashMap<>();

		public Request(String uri) {
			this.uri = uri;
		}

		/**
		 * Returns the same request so headers can be chained; setting a name again keeps the last
		 * value.
		 */
		public Request header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public String getRequestURI() { return uri; }
		/**
		 * The context path is fixed, whatever URI was given.
		 */
		public String getContextPath() { return "/shop"; }
		public Object getServletContext() { return "-"; }
		public Object getAttribute(String name) { return null; }
		public String getRemoteAddr() { return "10.0.0.7"; }
		public String getQueryString() { return null; }
		public String getRequestedSessionId() { return "SESSION0123456789"; }
		public String getMethod() { return "GET"; }
		/**
		 * Null for any header not set, which is the case for every request but the stalled one.
		 */
		public String getHeader(String name) { return headers.get(name); }
		public Enumeration<String> getHeaderNames() { return Collections.enumeration(headers.keySet()); }
	}

	public static class Response {
		/**
		 * Records every setHeader call, so a test can read what the tracer wrote to the response.
		 */
		public final Map<String, String> headers = new HashMap<>();

		public void setHeader(String name, String value) { headers.put(name, value); }
		public int getStatus() { return 200; }
		public String getContentType() { return "text/html"; }
	}

	public static class MetaData {
		public String getURL() { return "jdbc:postgresql://db.local:5432/shop"; }
		public String getDriverName() { return "PostgreSQL JDBC Driver"; }
		public String getDriverVersion() { return "42.7"; }
	}

	public static class Connection {
		/**
		 * A fresh MetaData on each call; all instances report the same values.
		 */
		public MetaData getMetaData() { return new MetaData(); }
	}

	public static class Statement {
		private final Connection connection;

		public Statement(Connection connection) { this.connection = connection; }
		public Connection getConnection() { return connection; }
	}
}
