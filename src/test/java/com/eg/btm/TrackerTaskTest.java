package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.trace.utils.TraceSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackerTaskTest {

	/**
	 * a custom.props created while the agent runs is applied by the next run, as an edit of it is; the error status
	 * range of btmOther.props counts whole, also where it starts inside the default 400-505 and reaches past it
	 */
	@Test
	void customPropsCreatedWhileRunningIsApplied(@TempDir Path home) throws Exception {
		Files.write(home.resolve("btmOther.props"), Arrays.asList("BTM_Port=0", "ERROR_STATUS_CODE_RANGE=500-599"));
		System.setProperty("EG_BTM_HOME", home.toString());
		TrackerTask task = new TrackerTask();
		task.run();
		assertFalse(TraceSettings.isBtPatternEnabled());
		assertTrue(HttpErrorStatusRanges.isErrorStatus(550));

		Files.write(home.resolve("custom.props"), Arrays.asList("custom.pattern.conf.bt.CPC_IDS=1", "custom.pattern.conf.bt.1=/orders*"));
		task.run();
		assertEquals("/orders*", TraceSettings.resolveBtName("/orders", "-", null, null));
	}
}
