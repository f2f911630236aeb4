package com.eg.agent.trace.utils;

import com.eg.btm.CommonUtils;
import com.eg.btm.Log;
import com.eg.btm.PropsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Custom pattern configuration (CPC): rules that name the business transaction of a request,
 * read from custom.props (PropsManager.getCustomFile()) and from the common properties of the
 * eG agent (CommonGuidConfig.applyCpcConfig).
 *
 * Keys (the same in both sources):
 * <pre>
 * custom.pattern.conf.bt.CPC_IDS=1,2                      ids of the business transaction rules
 * custom.pattern.conf.bt.1=/shop/*|param=action          one rule per id
 * custom.pattern.conf.kbt.CPC_IDS=1                       ids of the key business transaction rules
 * custom.pattern.conf.kbt.1=/pay/*|header=X-Channel
 * </pre>
 * A rule is a URL wildcard (CommonUtils.wildcardMatches, matched against "uri?query") followed by
 * optional "|param=NAME" and "|header=NAME" parts. The first matching rule names the transaction:
 * the wildcard, then "?NAME=value" / "&amp;NAME=value" for each part ("-" when the request has none).
 * A request matched by a kbt rule is a key transaction. The ids may also be separated by "~|~".
 * The rules of custom.props are tried before those of the common properties; each source replaces
 * its own rules whenever it is applied again.
 */
public final class TraceSettings
{
	private static final String BT_IDS_KEY = "custom.pattern.conf.bt.CPC_IDS";
	private static final String BT_PREFIX = "custom.pattern.conf.bt.";
	private static final String KBT_IDS_KEY = "custom.pattern.conf.kbt.CPC_IDS";
	private static final String KBT_PREFIX = "custom.pattern.conf.kbt.";

	// rules of custom.props, and rules of the common properties (applyCpcIds)
	private static volatile ArrayList<Rule> fileBtRules = new ArrayList<Rule>();
	private static volatile ArrayList<Rule> fileKbtRules = new ArrayList<Rule>();
	private static volatile ArrayList<Rule> commonBtRules = new ArrayList<Rule>();
	private static volatile ArrayList<Rule> commonKbtRules = new ArrayList<Rule>();

	/** custom.props as last read or updated in memory */
	private static final Properties settings = new Properties();

	private static String filePath = null;

	private TraceSettings()
	{
	}

	/**
	 * One naming rule: a URL wildcard and the request parameters and headers whose values are
	 * appended to the name.
	 */
	private static final class Rule
	{
		final String urlPattern;
		final ArrayList<String> params = new ArrayList<String>();
		final ArrayList<String> headers = new ArrayList<String>();

		Rule(String definition)
		{
			String[] parts = definition.split("\\|");
			urlPattern = parts[0].trim();
			for (int i = 1; i < parts.length; i++) {
				String part = parts[i].trim();
				if (part.startsWith("param="))
					params.add(part.substring(6).trim());
				else if (part.startsWith("header="))
					headers.add(part.substring(7).trim());
			}
		}

		boolean matches(String uriWithQuery)
		{
			// An empty pattern never matches.
			return urlPattern.length() > 0 && CommonUtils.wildcardMatches(uriWithQuery, urlPattern);
		}

		String name(Map params, Hashtable requestHeaders)
		{
			StringBuilder name = new StringBuilder(urlPattern);
			char sep = '?';
			for (String param : this.params) {
				name.append(sep).append(param).append('=').append(paramValue(params, param));
				sep = '&';
			}
			for (String header : headers) {
				name.append(sep).append(header).append('=').append(headerValue(requestHeaders, header));
				sep = '&';
			}
			return name.toString();
		}
	}

	private static String paramValue(Map params, String name)
	{
		Object value = params == null ? null : params.get(name);
		if (value instanceof String[])
			value = ((String[]) value).length > 0 ? ((String[]) value)[0] : null;
		return value == null ? "-" : value.toString();
	}

	private static String headerValue(Hashtable requestHeaders, String name)
	{
		if (requestHeaders != null) {
			for (Object key : requestHeaders.keySet()) {
				// Header names are compared ignoring case, and the first key that matches is used.
				if (name.equalsIgnoreCase(String.valueOf(key))) {
					Object value = requestHeaders.get(key);
					return value == null ? "-" : value.toString();
				}
			}
		}
		return "-";
	}

	/**
	 * Reads custom.props.
	 *
	 * @return its properties, empty when the file is missing or unreadable
	 */
	public static Properties loadSettings()
	{
		return readFile(getFilePath());
	}

	private static Properties readFile(String path)
	{
		Properties props = new Properties();
		if (path == null)
			return props;
		File file = new File(path);
		// A path that is missing or is a directory gives empty properties, which means no file
		// rules.
		if (!file.isFile())
			return props;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (Exception e) {
			Log.logger.warn("[TraceSettings] Unable to read {} {} ", path, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	/**
	 * Takes the rules of custom.props.
	 */
	public static void applySettings(Properties props)
	{
		synchronized (settings) {
			settings.clear();
			if (props != null)
				settings.putAll(props);
			fileBtRules = parseRules(settings, BT_IDS_KEY, BT_PREFIX);
			fileKbtRules = parseRules(settings, KBT_IDS_KEY, KBT_PREFIX);
		}
		// Every time the file rules are applied, the common properties' rules are applied again
		// too.
		com.eg.btm.CommonGuidConfig.getInstance().applyCpcConfig();
	}

	/**
	 * Takes the business transaction (keyBt false) or key business transaction (keyBt true) rules
	 * of the common properties, listed under idsKey (none when props does not hold idsKey).
	 */
	public static void applyCpcIds(Properties props, String idsKey, String prefix, boolean keyBt)
	{
		ArrayList<Rule> rules = parseRules(props, idsKey, prefix);
		if (keyBt)
			commonKbtRules = rules;
		else
			commonBtRules = rules;
	}

	private static ArrayList<Rule> parseRules(Properties props, String idsKey, String prefix)
	{
		ArrayList<Rule> rules = new ArrayList<Rule>();
		String ids = props.getProperty(idsKey);
		if (ids == null)
			return rules;
		// Ids are split on "," or "~|~". For example, "1,2~|~3" gives 1, 2 and 3.
		for (String id : ids.split(",|~\\|~")) {
			id = id.trim();
			// Empty ids and "none" are skipped. An id without a definition is logged and skipped,
			// so a bad id never stops the rest.
			if (id.length() == 0 || id.equalsIgnoreCase("none"))
				continue;
			String definition = props.getProperty(prefix + id);
			if (definition == null || definition.trim().length() == 0) {
				Log.logger.warn("[TraceSettings] No rule {}{} for the id listed in {} ", prefix, id, idsKey);
				continue;
			}
			rules.add(new Rule(definition.trim()));
		}
		Log.logger.info("[TraceSettings] {} rule(s) of {} applied", rules.size(), idsKey);
		return rules;
	}

	/**
	 * Merges properties updated in memory (custom.props is not written in that mode) and applies them.
	 */
	public static void updateProperties(Properties props)
	{
		synchronized (settings) {
			Properties merged = new Properties();
			merged.putAll(settings);
			// Keys in props override those held before.
			merged.putAll(props);
			// applySettings takes the same lock again, which is allowed because it is reentrant,
			// so the merge and the apply happen together.
			applySettings(merged);
		}
	}

	/**
	 * Reads and applies the custom.props at path again.
	 */
	public static void reload(String path)
	{
		// A null path keeps the previous path or the default.
		if (path != null)
			filePath = path;
		applySettings(readFile(getFilePath()));
	}

	/**
	 * @return true when custom.props exists
	 */
	public static boolean isEnabled()
	{
		String path = getFilePath();
		return path != null && new File(path).isFile();
	}

	/**
	 * @return the modification time of custom.props, 0 when it does not exist
	 */
	public static long lastModified()
	{
		String path = getFilePath();
		// File.lastModified gives 0 when the file does not exist.
		return path == null ? 0L : new File(path).lastModified();
	}

	public static String getFilePath()
	{
		if (filePath != null)
			return filePath;
		// the path of PropsManager.getCustomFile() (not accessible from this package)
		return PropsManager.propsDir + File.separatorChar + "custom.props";
	}

	/**
	 * @param uriWithQuery "uri?query" of the request
	 * @return true when a key business transaction rule matches the request
	 */
	public static boolean isKeyTransactionUrl(String uriWithQuery)
	{
		return findRule(true, uriWithQuery) != null;
	}

	public static boolean isKeyBtPatternEnabled()
	{
		return !fileKbtRules.isEmpty() || !commonKbtRules.isEmpty();
	}

	public static boolean isBtPatternEnabled()
	{
		return !fileBtRules.isEmpty() || !commonBtRules.isEmpty();
	}

	/**
	 * @return the name given by the first matching key business transaction rule, or defaultName
	 */
	public static String resolveKeyBtName(String uri, String query, Map params, Hashtable headers, String defaultName)
	{
		Rule rule = findRule(true, uri + "?" + query);
		return rule == null ? defaultName : rule.name(params, headers);
	}

	/**
	 * @return the name given by the first matching business transaction rule, or null
	 */
	public static String resolveBtName(String uri, String query, Map params, Hashtable headers)
	{
		Rule rule = findRule(false, uri + "?" + query);
		return rule == null ? null : rule.name(params, headers);
	}

	private static Rule findRule(boolean keyBt, String uriWithQuery)
	{
		if (uriWithQuery == null)
			return null;
		// The custom.props rules are tried before the common ones, and the first match wins.
		for (ArrayList<Rule> rules : keyBt ? Arrays.asList(fileKbtRules, commonKbtRules) : Arrays.asList(fileBtRules, commonBtRules)) {
			for (Rule rule : rules) {
				if (rule.matches(uriWithQuery))
					return rule;
			}
		}
		return null;
	}
}
