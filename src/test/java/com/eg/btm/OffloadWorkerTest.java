package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OffloadWorkerTest {

	/**
	 * In pull mode (no offload agent answered the PING) a worker leaves the eG agent port alone, so it starts no port finder
	 * that would disable BTM; once in offload mode it connects.
	 */
	@Test
	void connectsToTheAgentPortOnlyInOffloadMode() throws Exception {
		// Port 0 picks a free loopback port. The 3 s accept timeout bounds the wait that must see
		// no connection.
		try (ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			agent.setSoTimeout(3000);
			Map<String, String> config = new HashMap<>();
			config.put("AGENT_IP", "127.0.0.1");
			config.put("AGENT_PORT", String.valueOf(agent.getLocalPort()));
			PropsManager.updateFromMap(config, true);

			// In this mode the worker must not connect, so accept times out.
			PropsManager.setPushToAgentMode(true);
			OffloadWorker pullWorker = start();
			assertThrows(SocketTimeoutException.class, agent::accept);

			PropsManager.setPushToAgentMode(false);
			OffloadWorker offloadWorker = start();
			// This accept returning proves the second worker connected. Both workers are stopped
			// whatever the outcome.
			try (Socket connected = agent.accept()) {
			} finally {
				pullWorker.setRunning(false);
				offloadWorker.setRunning(false);
			}
		}
	}

	private static OffloadWorker start() {
		OffloadWorker worker = new OffloadWorker(new BoundedQueue<Object>(10));
		Thread t = new Thread(worker);
		// A daemon thread keeps a worker that does not stop from holding the JVM open.
		t.setDaemon(true);
		t.start();
		return worker;
	}
}
