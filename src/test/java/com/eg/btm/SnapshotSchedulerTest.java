/*
 * Checks that, once the agent settings set a short measure period, the eighth checkAgent call
 * after resetAgentState switches BTM monitoring off while the seventh still leaves it on.
 */
package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotSchedulerTest {

	@Test
	void switchesMonitoringOffAfterEightUnreadSnapshotsWhenTheMeasurePeriodIsShort(@TempDir Path home) {
		// Points PropsManager at the temporary directory before the defaults are loaded.
		PropsManager.propsDir = home.toString();
		PropsManager.loadDefaults();
		// the eG agent's settings with a measure period (index 12) of 10 s: the snapshot timer is rescheduled
		PropsManager.updateFromAgentProps(new ArrayList<>(Arrays.asList("1", "3", "*.css", "4000", "60000", "250", "50", "10",
				"10", "10", "10", "true", "10", "1000", "10", "1000", "1000", "10", "None", "None", "\\", "50", "500", "false",
				"false", "false")), "BusinessTransTest");
		SnapshotScheduler.resetAgentState(); // a poll

		// Seven calls, for snapshots 1 through 7; the eighth follows after the check.
		for (int snapshot = 1; snapshot < 8; snapshot++)
			SnapshotScheduler.checkAgent();
		assertTrue(PropsManager.isBtmEnabled());
		SnapshotScheduler.checkAgent();
		assertFalse(PropsManager.isBtmEnabled());
	}
}
