/*
 * Feeds PropsManager the positional settings list of the eG agent and checks which index sets
 * which getter. A longer 34-value list adds the thread-time categories. Threshold strings in
 * stall/slow form become StallInfo objects with flags, and unknown or unparsable patterns fall
 * back to the default thresholds.
 */
package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropsManagerTest {

	// The settings list of the eG agent for BusinessTransTest, positions 0-25 (agents before 6.3)
	private static ArrayList<String> agentSettings(String... extra) {
		// Index 3 is the default slow time 5000 and index 4 the stall time 70000. Index 5 is the
		// cut-off 300. Indices 7 to 10 are the maximum slow, error, healthy and stalled URLs (7,
		// 8, 9, 6). Index 12 is the measure period in seconds.
		ArrayList<String> list = new ArrayList<>(Arrays.asList("1", "3", "*.css", "5000", "70000", "300", "60",
				"7", "8", "9", "6", "true", "120", "1000", "10", "1000", "1000", "10", "None", "None", "\\", "50", "500",
				"false", "false", "false"));
		list.addAll(Arrays.asList(extra));
		return list;
	}

	@Test
	void appliesThePositionalSettingsOfTheEgAgent(@TempDir Path home) {
		PropsManager.propsDir = home.toString();
		PropsManager.loadDefaults(); // as at start-up

		PropsManager.updateFromAgentProps(agentSettings(), "BusinessTransTest");
		assertEquals(300, PropsManager.getMethodCutOff());
		assertEquals(7, PropsManager.getMaxSlowUrls());
		assertEquals(8, PropsManager.getMaxErrorUrls());
		assertEquals(9, PropsManager.getMaxHealthyUrls());
		assertEquals(6, PropsManager.getMaxStalledUrls());
		// 120 seconds at index 12 reads back as 120000 ms.
		assertEquals(120000, PropsManager.getMeasurePeriod());
		assertEquals(9, PropsManager.getUrlCategoryCount()); // no thread-time categories
		StallInfo defaults = PropsManager.getThreshold(false, "/no-threshold-of-its-own*");
		assertEquals(5000, defaults.getSlowTime());
		assertEquals(70000, defaults.getStallTime());

		// a 6.3 agent sends 34 values: CPU, blocked and waited time become categories of their own
		PropsManager.updateFromAgentProps(agentSettings("true", "true", "1024", "10", "5", "100", "1000", "node-7"), "BusinessTransTest");
		// Three more categories than the 9 of the 26-value list.
		assertEquals(12, PropsManager.getUrlCategoryCount());
		assertEquals("node-7", OffloadConfig.getNodeId());

		// the stalled threshold in decimal form, as the defaults hold it
		ArrayList<String> decimal = agentSettings();
		// The stall time at index 4, written with a fraction, still reads as 90000.
		decimal.set(4, "90000.0");
		PropsManager.updateFromAgentProps(decimal, "BusinessTransTest");
		assertEquals(90000, PropsManager.getThreshold(false, "/no-threshold-of-its-own*").getStallTime());
	}

	@Test
	void parsesThresholdsIntoStallInfo() {
		Hashtable<String, String> thresholds = new Hashtable<>();
		thresholds.put("/shop*", "60000/4000");
		// Unlimited# before the pair sets the stalled flag; Unlimited as the slow part, in
		// /batch*, gives a slow time of -1 and the slow flag.
		thresholds.put("/report*", "Unlimited#90000/300");
		thresholds.put("/batch*", "70000/Unlimited");
		thresholds.put("/broken*", "fast/slow");
		PropsManager.setAutoThresholds(thresholds);

		// The stall time comes first and the slow time second: 60000/4000 gives stall 60000 and
		// slow 4000.
		StallInfo shop = PropsManager.getThreshold(false, "/shop*");
		assertEquals(4000, shop.getSlowTime());
		assertEquals(60000, shop.getStallTime());
		assertTrue(shop.isDefaultFlag());

		StallInfo report = PropsManager.getThreshold(false, "/report*");
		assertEquals(300, report.getSlowTime());
		assertEquals(90000, report.getStallTime());
		assertTrue(report.isStalledFlag());

		StallInfo batch = PropsManager.getThreshold(false, "/batch*");
		assertEquals(-1, batch.getSlowTime());
		assertEquals(70000, batch.getStallTime());
		assertTrue(batch.isSlowFlag());

		// an unparsable value or an unknown pattern falls back to the default thresholds
		StallInfo fallback = PropsManager.getThreshold(false, "/other*");
		// fast/slow cannot be parsed, so it yields the same default object as the unknown /other*
		// pattern.
		assertSame(fallback, PropsManager.getThreshold(false, "/broken*"));
		assertFalse(fallback.isSlowFlag() || fallback.isStalledFlag());
	}
}
