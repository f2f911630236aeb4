package com.eg.jtm.sampling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class SamplingFilterTest {

	/** the diagnostic session stops when the duration of its filter is over, not at the cache's two-hourly purge */
	@Test
	void sessionStopsWhenItsDurationIsOver() throws Exception {
		Properties session = new Properties();
		// The session's own end time is a minute away, so within the 1 s sleep only the filter's
		// 400 ms duration can stop it.
		session.setProperty("Sampling.UTC_Time", String.valueOf(System.currentTimeMillis() + 60000));
		session.setProperty("Sampling.Enable_Diagnostic_Session", "true");
		session.setProperty("Sampling.Business_Transaction", "/orders");
		SamplingController controller = SamplingController.getInstance();
		assertTrue(controller.applyConfiguration(session));
		controller.start();
		assertTrue(controller.isEnabled());

		new SamplingFilter("/orders", 400); // the filter initSampling builds, for a session of 400 ms
		// 1000 ms leaves 600 ms of margin over the filter's 400 ms.
		Thread.sleep(1000);
		assertFalse(controller.isEnabled());
	}
}
