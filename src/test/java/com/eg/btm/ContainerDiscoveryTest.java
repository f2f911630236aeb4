package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainerDiscoveryTest {

	/** the log folder is granted to the eG agent's users as one path, also when its name holds a space */
	@Test
	void grantsTheWholeLogFolderWhoseNameHoldsASpace(@TempDir Path home) throws Exception {
		Path logs = Files.createDirectories(home.resolve("eG logs"));
		Path log = Files.createFile(logs.resolve("BTMLog.log"));
		ContainerDiscovery.grantFilePermission(logs.toString());
		assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(logs)));
		assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(log)));
	}

	/** a discovery command that writes much to stderr before its answer still returns, its answer first */
	@Test
	void aCommandWithMuchOnStderrReturnsItsAnswerFirst() {
		ArrayList<String> output = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> CommonUtils.runShellCommand("seq 100000 >&2; echo 172.17.0.2"));
		assertEquals("172.17.0.2", output.get(0));
		assertEquals(100001, output.size());
	}
}
