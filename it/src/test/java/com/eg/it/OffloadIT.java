package com.eg.it;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * Offload mode with the eG agent stand-in: the push of a traced request, component discovery of a JVM without a GUID,
 * and the start-up discovery of the example's embedded Tomcat. The workers' idle pause (60 s), the discovery resend
 * (30 s) and the MBeanServer start-up wait (about 2 min) set how long each takes.
 */
class OffloadIT {

	/** PING answered with PONG switches the agent to offload mode; /orders then arrives as a MethodInfo with its tree. */
	@Test
	void requestIsPushedAfterPongWithItsCallTree(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (OffloadRun run = new OffloadRun(dir, "COMPONENT_GUID=it-offload-guid", "NODE_ID=1")) {
			// Waits up to 60 s from the first line for the PING that carries the configured GUID.
			run.await(l -> l.contains("\"OFFLOAD - PING!;-;!it-offload-guid\""), 0, 60);
			run.curlOrders();
			// This index marks the request's line. The SQL await below searches from it, so the
			// SQL node must belong to this request.
			int request = run.await(l -> l.contains("URL /orders") && l.endsWith("HttpServlet.service"), 0, 120);
			run.await(l -> l.contains("+- [SQL] org/h2/jdbc/JdbcPreparedStatement.executeQuery"), request, 5);
			run.await(l -> l.contains("ACK tokens: [ACK4BTM_, it-offload-guid, BTM_PROPS_OK"), 0, 60);
		}
	}

	/** A DISCOVER_ME GUID, the request's discovery details, then the GUID the eG agent assigns, written to config.props. */
	@Test
	void discoverMeGuidIsReplacedByTheAssignedGuid(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (OffloadRun run = new OffloadRun(dir)) {
			run.curlOrders();
			int details = run.await(l -> l.contains("REQUEST_DISCOVERY_DETAILS:"), 0, 120);
			String reply = run.line(run.await(l -> l.contains("<- reply: COMPONENT_DISCOVERD_"), details, 120));
			// The assigned GUID is the rest of the reply after DISCOVERD_, and config.props should
			// end up holding it as COMPONENT_GUID.
			String guid = "COMPONENT_GUID=" + reply.substring(reply.indexOf("DISCOVERD_") + "DISCOVERD_".length());
			Path config = run.home.resolve("config.props");
			// The agent writes config.props on its own, so the file is reread every 200 ms for up
			// to 10 s.
			for (long end = System.currentTimeMillis() + 10_000; !Files.readAllLines(config).contains(guid); Thread.sleep(200))
				if (System.currentTimeMillis() > end)
					fail(guid + " not in " + config);
		}
	}

	/** Without any request, the Tomcat detector's result goes out as STARTUP_DISCOVERY_DETAILS. */
	@Test
	void embeddedTomcatIsSentAsStartupDiscoveryDetails(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (OffloadRun run = new OffloadRun(dir, "DISCOVER_CONTAINER_ON_STARTUP=true")) {
			// Waits up to 300 s because discovery waits for the MBeanServer (about 2 min).
			int details = run.await(l -> l.contains("STARTUP_DISCOVERY_DETAILS:"), 0, 300);
			// Both details are searched from the STARTUP_DISCOVERY_DETAILS line on, so they must
			// belong to that message.
			run.await(l -> l.contains("CONTAINER_PORT = " + run.httpPort), details, 5);
			run.await(l -> l.contains("CONTAINER_SERVER_NAME = Tomcat_server"), details, 5);
		}
	}
}
