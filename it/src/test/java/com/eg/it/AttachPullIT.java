package com.eg.it;

import com.sun.tools.attach.VirtualMachine;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** README's attach: the example started without the agent, served once, then the agent jar loaded into it. */
class AttachPullIT {

	@Test
	void attachedAgentInstrumentsLoadedClassesAndServesPoll(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (ExampleRun run = new ExampleRun(dir, false)) {
			// the start served /orders once: the servlet, HttpURLConnection and the executor are loaded before the agent
			VirtualMachine vm = VirtualMachine.attach(String.valueOf(run.pid()));
			try {
				vm.loadAgent(run.agentJar.toString());
			} finally {
				// Detaching in finally frees the attach connection even when loadAgent fails.
				vm.detach();
			}
			// The agent has to instrument classes that were loaded before it, so the first polls
			// may still come back without a tree.
			run.awaitOrdersWithTree();
		}
	}
}
