/*
 * Seeds an in-memory H2 table, then starts an embedded Tomcat with two servlets on one port. Each
 * GET /orders queries that table, calls /ping on the same server over HTTP, and sums the
 * quantities on a shared two-thread pool. The table must exist before tomcat.start(), and the port
 * handed to OrdersServlet must be the connector's port, or the loopback call fails.
 */
package com.example.shop;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * The monitored application of the README: an embedded Tomcat 9 serving /orders, whose doGet runs a JDBC query on an
 * in-memory H2 database, calls /ping of the same Tomcat through HttpURLConnection and hands a task to an ExecutorService.
 * Port: first argument, else -Dport, else 8080.
 */
public class ExampleApp {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
	 * without it the table created in main would vanish when main's try block closes its
	 * connection, and every doGet would fail.
	 */
	static final String DB_URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		// A non-numeric value throws NumberFormatException before any setup runs; for example,
		// argument "9090" gives port 9090.
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080"));
		try (Connection con = DriverManager.getConnection(DB_URL, "sa", ""); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE orders(id INT PRIMARY KEY, item VARCHAR(40), qty INT)");
			st.execute("INSERT INTO orders VALUES (1, 'book', 2), (2, 'pen', 10), (3, 'lamp', 1)");
		}
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("btm-example").toString());
		tomcat.setPort(port);
		// The call creates the default connector on the port set above; Tomcat 9 does not create
		// it on its own, so nothing would listen without it.
		tomcat.getConnector();
		// Root context (empty path) with no document base, so only the two mapped servlets answer.
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "orders", new OrdersServlet(port));
		ctx.addServletMappingDecoded("/orders", "orders");
		Tomcat.addServlet(ctx, "ping", new PingServlet());
		ctx.addServletMappingDecoded("/ping", "ping");
		tomcat.start();
		System.out.println("Example application: http://127.0.0.1:" + port + "/orders");
		// Blocks the main thread until the server receives its shutdown command.
		tomcat.getServer().await();
	}

	/** GET /orders?min=N: orders with qty >= N (H2), the /ping answer (HTTP) and their total qty (executor task). */
	public static class OrdersServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final int port;
		/**
		 * Shared by every request to this servlet; each request submits one task and waits for it.
		 */
		private final ExecutorService pool = Executors.newFixedThreadPool(2);

		OrdersServlet(int port) {
			this.port = port;
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			String min = req.getParameter("min");
			List<String> items = new ArrayList<>();
			List<Integer> qtys = new ArrayList<>();
			try (Connection con = DriverManager.getConnection(DB_URL, "sa", "");
					PreparedStatement ps = con.prepareStatement("SELECT item, qty FROM orders WHERE qty >= ? ORDER BY id")) {
				// With no min, the value 1 matches all three seeded rows; min=2 gives [book x2,
				// pen x10]. A non-numeric min throws NumberFormatException.
				ps.setInt(1, min == null ? 1 : Integer.parseInt(min));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						items.add(rs.getString(1) + " x" + rs.getInt(2));
						qtys.add(rs.getInt(2));
					}
				}
			} catch (SQLException e) {
				throw new ServletException(e);
			}

			// Loops back into this same Tomcat, so the request thread waits while another
			// connector thread serves /ping.
			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ping").openConnection();
			String ping;
			try (InputStream in = http.getInputStream()) {
				// Status and trimmed body, e.g. "200 pong".
				ping = http.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			} finally {
				http.disconnect();
			}

			// The sum runs on a pool thread and get() blocks for it; for min=2 it gives 2 + 10 =
			// 12.
			Future<Integer> total = pool.submit(() -> qtys.stream().mapToInt(Integer::intValue).sum());
			int sum;
			try {
				sum = total.get();
			} catch (Exception e) {
				// Wraps both an interrupted wait and a failure inside the task.
				throw new ServletException(e);
			}

			resp.setContentType("text/plain");
			resp.getWriter().println("orders: " + items + "; ping: " + ping + "; total qty: " + sum);
		}
	}

	/** GET /ping: the target of the outgoing HTTP call. */
	public static class PingServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain");
			resp.getWriter().println("pong");
		}
	}
}
