/*
 * Builds an EG_BTM_HOME with the base props files plus shop_jvm1.props for the component GUID
 * shop:jvm1, then loads them all through PropsManager. It checks that CommonGuidConfig's reload
 * sets the logger level and starts a sampling session. It also checks that the same file gives
 * TraceSettings its CPC rule.
 */
package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.trace.utils.TraceSettings;
import com.eg.jtm.sampling.SamplingController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonGuidConfigTest {

	/** -DeG_Component_GUID=shop:jvm1 and EG_BTM_HOME/shop_jvm1.props: logger settings, a sampling session, CPC rules */
	@Test
	void commonPropsFileConfiguresLoggersSamplingAndCpcRules(@TempDir Path home) throws Exception {
		write(home, "btmOther.props", "BTM_Port=0");
		write(home, "btmLogging.props", "LOG_LEVEL=info");
		write(home, "config.props", "COMPONENT_GUID=None");
		// The file name is the GUID with its colon turned into an underscore. The sampling time is
		// set one minute (60000 ms) ahead of now.
		write(home, "shop_jvm1.props", "BTM_LOGGER.LOG_LEVEL=error",
				"Sampling.UTC_Time=" + (System.currentTimeMillis() + 60000), "Sampling.Enable_Diagnostic_Session=true",
				"Sampling.Business_Transaction=/orders",
				"custom.pattern.conf.bt.CPC_IDS=7", "custom.pattern.conf.bt.7=/orders*|param=min");
		System.setProperty("EG_BTM_HOME", home.toString());
		System.setProperty("eG_Component_GUID", "shop:jvm1");
		AgentStatus.getInstance().update(true, "shop:jvm1"); // JavaAgent does so for -DeG_Component_GUID
		PropsManager.propsDir = home.toString();
		PropsManager.initFilePaths();
		PropsManager.loadAllProps(true);
		CommonGuidConfig config = CommonGuidConfig.getInstance();
		assertTrue(config.isLoaded());

		config.reloadConfig(); // as BtmServerStarter and TrackerTask do
		try {
			// The common file's error level wins over info from btmLogging.props: warn is off and
			// error is on.
			assertFalse(Log.logger.isWarnEnabled());
			assertTrue(Log.logger.isErrorEnabled());
			assertTrue(SamplingController.getInstance().isEnabled());
		} finally {
			// Stopped in finally, so the session started by the reload does not outlive the test.
			SamplingController.getInstance().stop();
		}

		TraceSettings.applySettings(TraceSettings.loadSettings()); // as ClassFilter and TrackerTask do (no custom.props)
		// Rule 7 turns /orders with min=2 into the pattern followed by the min parameter.
		assertEquals("/orders*?min=2", TraceSettings.resolveBtName("/orders", "min=2",
				Collections.singletonMap("min", new String[] { "2" }), null));
	}

	private static void write(Path home, String name, String... lines) throws Exception {
		Files.write(home.resolve(name), Arrays.asList(lines));
	}
}
