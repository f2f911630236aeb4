package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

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
}
