package com.eg.it;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Offload mode as README runs it: the eG agent stand-in (stubs/EgAgentStandIn.java, offload mode) on a free loopback port,
 * then the example under -javaagent with an EG_BTM_HOME copied from conf/ whose config.props points AGENT_IP/AGENT_PORT/
 * AGENT_PORT_ORDER at the stand-in, plus the given lines. The stand-in's stdout is kept line by line.
 */
final class OffloadRun implements AutoCloseable {

	final Path home;
	final int httpPort;
	private final Process standIn;
	private final Process app;
	private final List<String> lines = new ArrayList<>();
	private final Path dir;

	OffloadRun(Path dir, String... configLines) throws Exception {
		this.dir = dir;
		int agentPort = ExampleRun.freePort(), btmPort = ExampleRun.freePort();
		httpPort = ExampleRun.freePort();
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Path conf = Paths.get(System.getProperty("conf.dir"));
		standIn = new ProcessBuilder(java, "-cp", System.getProperty("agent.jar"),
				conf.resolveSibling("stubs").resolve("EgAgentStandIn.java").toString(), "offload", String.valueOf(agentPort))
				.redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
				for (String l; (l = r.readLine()) != null; )
					synchronized (lines) {
						lines.add(l);
					}
			} catch (IOException ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			await(l -> l.contains("listening on"), 0, 60);

			home = ExampleRun.copyConf(dir.resolve("home"), btmPort);
			List<String> config = new ArrayList<>(Arrays.asList("AGENT_IP=127.0.0.1", "AGENT_PORT=" + agentPort,
					"AGENT_PORT_ORDER=" + agentPort));
			config.addAll(Arrays.asList(configLines));
			// Files.write truncates, so the copied config.props is replaced by just these lines.
			Files.write(home.resolve("config.props"), config);

			List<String> cmd = new ArrayList<>(List.of(java));
			cmd.addAll(Arrays.asList(System.getProperty("jvm.opens").trim().split("\\s+")));
			cmd.addAll(Arrays.asList("-javaagent:" + System.getProperty("agent.jar"), "-DEG_BTM_HOME=" + home,
					"-DEG_LOG_HOME=" + home, "-jar", System.getProperty("example.jar"), String.valueOf(httpPort)));
			app = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("app.log").toFile()).start();
		} catch (Throwable t) {
			standIn.destroyForcibly().waitFor();
			throw t;
		}
	}

	/** Waits up to the given seconds for a stand-in line from index from on that matches; returns its index. */
	int await(Predicate<String> match, int from, int seconds) throws InterruptedException {
		// Polls every 200 ms. The returned index lets later awaits search only the lines after an
		// earlier match.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
			synchronized (lines) {
				for (int i = from; i < lines.size(); i++)
					if (match.test(lines.get(i)))
						return i;
			}
		}
		// standin.log is written only by close, so the path in the message holds the output once
		// the run ends.
		fail("no matching stand-in line within " + seconds + " s (stand-in output: " + dir.resolve("standin.log") + ")");
		// fail always throws; this return only satisfies the int result.
		return -1;
	}

	String line(int i) {
		synchronized (lines) {
			return lines.get(i);
		}
	}

	/** GET /orders, retried for up to 60 s while the example starts. */
	void curlOrders() throws Exception {
		for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(500)) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/orders").openConnection();
			try (InputStream in = c.getInputStream()) {
				in.readAllBytes();
				return;
			} catch (IOException notYet) {
				// The request is retried while the example is still starting, and the exception is
				// rethrown once it has died or 60 s have passed.
				if (!app.isAlive() || System.currentTimeMillis() > end)
					throw notYet;
			} finally {
				c.disconnect();
			}
		}
	}

	@Override
	public void close() throws Exception {
		for (Process p : new Process[] {app, standIn}) {
			p.destroy();
			if (!p.waitFor(10, TimeUnit.SECONDS))
				p.destroyForcibly().waitFor();
		}
		synchronized (lines) {
			// The lock keeps the reader thread from appending while the list is written.
			Files.write(dir.resolve("standin.log"), lines);
		}
	}
}
