/*
 * Writes a custom.props into a temporary EG_BTM_HOME and loads it through TraceSettings. It then
 * checks the names TraceUtils.resolveCpcPattern gives three URIs and which URIs count as key
 * transactions. It also checks that rules from the common properties add to the file's, and that
 * reloading an emptied file removes only the file's rules. The rules are static state, so
 * clearRules empties both the bt settings and the kbt CPC ids after each test.
 */
package com.eg.agent.trace.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.btm.PropsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * custom.props rules as ClassFilter loads them and TraceUtils applies them to a request.
 */
class TraceSettingsTest {

	public static class Request {
		/**
		 * Not a servlet request: it offers only getParameterMap, which returns a new map with
		 * action=buy on each call.
		 */
		public Map<String, String[]> getParameterMap() {
			Map<String, String[]> params = new HashMap<>();
			params.put("action", new String[] { "buy" });
			return params;
		}
	}

	@AfterEach
	void clearRules() {
		TraceSettings.applySettings(new Properties());
		TraceSettings.applyCpcIds(new Properties(), "custom.pattern.conf.kbt.CPC_IDS", "custom.pattern.conf.kbt.", true);
	}

	/**
	 * The query string "-" and the lowercase header x-channel=mobile are the same for every URI;
	 * key adds KEY_TRANSACTION=TRUE.
	 */
	static Map<String, Object> details(String uri, boolean key) {
		Map<String, Object> details = new HashMap<>();
		details.put("RequestURI", uri);
		details.put("QUERYSTRING", "-");
		Hashtable<String, String> headers = new Hashtable<>();
		headers.put("x-channel", "mobile");
		details.put("HEADERS", headers);
		if (key)
			details.put("KEY_TRANSACTION", "TRUE");
		return details;
	}

	@Test
	void customPropsRulesNameTheTransaction(@TempDir Path home) throws Exception {
		Files.write(home.resolve("custom.props"), String.join("\n",
				"custom.pattern.conf.bt.CPC_IDS=1,2",
				"custom.pattern.conf.bt.1=/shop/*|param=action|header=X-Channel",
				"custom.pattern.conf.bt.2=/api/*",
				"custom.pattern.conf.kbt.CPC_IDS=1",
				"custom.pattern.conf.kbt.1=/pay/*|param=action").getBytes());
		PropsManager.propsDir = home.toString();
		TraceSettings.applySettings(TraceSettings.loadSettings());
		assertTrue(TraceSettings.isEnabled());

		Request req = new Request();
		// Rule 1 matches /shop/cart and appends the action parameter and the header. The header is
		// stored as x-channel, but the name uses the rule's spelling, X-Channel.
		assertEquals("/shop/*?action=buy&X-Channel=mobile", TraceUtils.resolveCpcPattern(req, details("/shop/cart", false), "/shop/cart", "g#~#1"));
		assertEquals("/api/*", TraceUtils.resolveCpcPattern(req, details("/api/v1", false), "/api/v1", "g#~#1"));
		// No bt rule matches /other/page, so the URI comes back as given.
		assertEquals("/other/page", TraceUtils.resolveCpcPattern(req, details("/other/page", false), "/other/page", "g#~#1"));
		// The URI is passed with the query "-" after "?", which is how details holds it.
		assertTrue(TraceSettings.isKeyTransactionUrl("/pay/card?-"));
		assertFalse(TraceSettings.isKeyTransactionUrl("/shop/cart?-"));
		assertEquals("/pay/*?action=buy", TraceUtils.resolveCpcPattern(req, details("/pay/card", true), "/pay/card", "g#~#1"));

		// the common properties add rules of their own; custom.props rules are tried first
		Properties common = new Properties();
		common.setProperty("custom.pattern.conf.kbt.CPC_IDS", "7");
		common.setProperty("custom.pattern.conf.kbt.7", "/checkout*");
		// The same property keys as the file's kbt rules, with true as the last argument, so rule
		// 7 joins rule 1 rather than replacing it.
		TraceSettings.applyCpcIds(common, "custom.pattern.conf.kbt.CPC_IDS", "custom.pattern.conf.kbt.", true);
		assertTrue(TraceSettings.isKeyTransactionUrl("/checkout/step1?-"));
		assertTrue(TraceSettings.isKeyTransactionUrl("/pay/card?-"));

		// custom.props emptied and reloaded: its rules go, those of the common properties stay
		Files.write(home.resolve("custom.props"), new byte[0]);
		TraceSettings.reload(TraceSettings.getFilePath());
		assertFalse(TraceSettings.isBtPatternEnabled());
		assertFalse(TraceSettings.isKeyTransactionUrl("/pay/card?-"));
		assertTrue(TraceSettings.isKeyTransactionUrl("/checkout/step1?-"));
		assertNull(TraceSettings.resolveBtName("/shop/cart", "-", null, null));
	}
}
