package com.eg.it;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** README's start: the example under -javaagent, curl /orders, the eG agent's pull poll. */
class PremainPullIT {

	@Test
	void pollReturnsOrdersPatternWithItsCallTree(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (ExampleRun run = new ExampleRun(dir, true)) {
			// This takes the same path as the attach case. Only the point at which the agent is
			// loaded differs.
			run.awaitOrdersWithTree();
		}
	}
}
