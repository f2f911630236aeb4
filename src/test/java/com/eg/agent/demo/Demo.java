/*
 * Holds small classes, one or a few for each kind of traced call, whose bodies do nothing or
 * return a fixed value, so the only calls a test sees are those the instrumentation adds. Side
 * effects stay inside the process: the response wraps a proxy stub, the connection and the
 * directory context never connect, and the executor runs tasks on the caller's thread. Classes
 * without the real superclass or interface copy only the method name and parameter shape of the
 * library method named in their comment.
 */
package com.eg.agent.demo;

import com.eg.agent.TracerProbe;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Stand-ins for the classes of each transaction type. The tests load them only through
 * TracerProbe.Loader, by name, so that they are instrumented.
 */
public final class Demo {

	private Demo() {
	}

	public static class Servlet extends HttpServlet {
		@Override
		public void init(ServletConfig config) throws ServletException {
			super.init(config);
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
			// doGet calls helper, so when both are instrumented, helper runs nested inside the
			// servlet's entry call.
			helper();
		}

		public void helper() {
		}
	}

	public static class PlainServlet extends GenericServlet {
		@Override
		public void service(ServletRequest req, ServletResponse res) {
		}
	}

	public static class ServletFilter implements Filter {
		@Override
		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) {
		}
	}

	public static class Response extends HttpServletResponseWrapper {
		public Response() {
			// HttpServletResponseWrapper refuses a null response. The wrapper therefore gets a
			// proxy whose methods return null, 0 or false, or "GET" for getMethod.
			super(TracerProbe.stub(HttpServletResponse.class));
		}

		@Override
		public void setStatus(int sc) {
		}

		@Override
		public PrintWriter getWriter() {
			// The writer is over a StringWriter, so output stays in memory.
			return new PrintWriter(new StringWriter());
		}
	}

	public static class Dispatcher implements RequestDispatcher {
		@Override
		public void forward(ServletRequest req, ServletResponse res) {
		}

		@Override
		public void include(ServletRequest req, ServletResponse res) {
		}
	}

	public static class WorkerThread extends Thread {
		@Override
		public void run() {
		}
	}

	public static class Task implements Runnable {
		@Override
		public void run() {
		}
	}

	public static class Job implements Callable<String> {
		@Override
		public String call() {
			return "done";
		}
	}

	public static class Executor extends ThreadPoolExecutor {
		public Executor() {
			// One core and one maximum thread with an unbounded queue. Because execute is
			// overridden below, the pool itself never receives a task.
			super(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}

		@Override
		public void execute(Runnable task) {
			// Runs the task on the calling thread, so whatever the task records has happened by
			// the time execute returns.
			task.run();
		}
	}

	public static class Connection extends HttpURLConnection {
		public Connection() throws IOException {
			// The HttpURLConnection constructor only keeps the URL. With connect and disconnect
			// empty, nothing is sent to localhost.
			super(new URL("http://localhost/"));
		}

		@Override
		public void connect() {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}
	}

	public static class DirContext extends InitialDirContext {
		public DirContext() throws NamingException {
			// Lazy construction leaves the initial context unset, so no naming provider or
			// environment is needed.
			super(true);
		}

		@Override
		public Attributes getAttributes(String name) {
			return null;
		}
	}

	public static class Writer extends PrintWriter {
		public Writer() {
			super(new StringWriter());
		}

		@Override
		public void write(String s) {
			// Forwards to PrintWriter, so the text still lands in the StringWriter.
			super.write(s);
		}
	}

	public static class Stream extends OutputStream {
		@Override
		public void write(int b) {
		}

		@Override
		public void write(byte[] b) {
		}

		/**
		 * This is not an OutputStream method: it is a print(String) on a stream class, beside the
		 * two write overloads.
		 */
		public void print(String s) {
		}
	}

	public static class Pojo {
		public int twice(int value) {
			return 2 * value;
		}
	}

	/**
	 * Differs from Pojo only by implementing Serializable; the twice method is the same.
	 */
	public static class Other implements java.io.Serializable {
		public int twice(int value) {
			return 2 * value;
		}
	}

	/** _jspService of a compiled JSP */
	public static class Jsp {
		/**
		 * Takes the HTTP request and response types, in that order.
		 */
		public void _jspService(HttpServletRequest req, HttpServletResponse resp) {
		}
	}

	/** doFilter of a Struts 2 dispatcher filter */
	public static class StrutsFilter {
		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) {
		}
	}

	/** doService of Spring's DispatcherServlet */
	public static class SpringDispatcher {
		protected void doService(HttpServletRequest req, HttpServletResponse resp) {
		}
	}

	/** service of FacesServlet */
	public static class Faces {
		public void service(ServletRequest req, ServletResponse res) {
		}
	}

	/** dispatch and complete of an AsyncContext */
	public static class Async {
		public void dispatch(String path) {
		}

		public void complete() {
		}
	}

	/** Axis Call.invoke() */
	public static class AxisCall {
		public void invoke() {
		}
	}

	/** the Runtime.exec overload every other one calls */
	public static class RuntimeExec {
		/**
		 * Returns null, so no process is ever started.
		 */
		public java.lang.Process exec(String[] cmd, String[] env, File dir) {
			return null;
		}
	}

	/** ProcessImpl.waitFor */
	public static class ProcessImpl {
		/**
		 * Returns 0 at once instead of waiting.
		 */
		public int waitFor() {
			return 0;
		}
	}

	/** StreamRemoteCall.executeCall */
	public static class RemoteCall {
		public void executeCall() {
		}
	}

	/** LdapClient.search */
	public static class LdapClient {
		public Object search(String dn) {
			return null;
		}
	}

	/** Mule's AbstractTransportMessageProcessTemplate.routeEvent */
	public static class MuleTemplate {
		public Object routeEvent(Object event) {
			// Hands back its argument unchanged.
			return event;
		}
	}

	/** MongoDB DBCollection */
	public static class Collection {
		public Object find(Object query) {
			return null;
		}

		public void drop() {
		}
	}

	/** Jedis Connection */
	public static class RedisConnection {
		public void sendCommand(Object command, byte[][] args) {
		}

		public String getStatusCodeReply() {
			return "OK";
		}
	}

	/** an EJB stub */
	public static class Stub {
		public String hello() {
			return "hello";
		}
	}

	/** MyBatis StatementHandler.update */
	public static class StatementHandler {
		/**
		 * Takes java.sql.Statement, so that type is part of the method's descriptor; returns 0.
		 */
		public int update(Statement statement) {
			return 0;
		}
	}

	/** JspWriter print and write(int) */
	public static class JspWriter {
		public void print(String s) {
		}

		public void write(int c) {
		}
	}

	/** a method measured by its second argument, after a long */
	public static class Measured {
		/**
		 * this is in slot 0, id takes slots 1 and 2 because a long needs two, and count is in slot
		 * 3.
		 */
		public void handle(long id, int count) {
		}
	}
}
