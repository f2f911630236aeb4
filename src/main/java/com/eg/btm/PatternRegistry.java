/*
 * Keeps per-pattern request statistics in static tables for two families of URL patterns: the
 * manual list in PropsManager.manualUrlPatterns and the grouped list in PropsManager.urlPatterns.
 * Each family has two PatternStats tables used in turn. getStats hands out the current one, and a
 * swap flips the flag, puts a fresh PatternStats in the table it just left, and folds the old
 * recorded data into that pattern's PatternMeasure. sendData then snapshots and resets those
 * measures and writes them to an ObjectOutputStream. The swap and send paths expect every listed
 * pattern to already have stats and a measure, which the ensure*Entries methods create. The
 * remaining methods read and write configuration values and change flags held as PropsManager
 * fields.
 */
package com.eg.btm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class PatternRegistry
{
	// Manual patterns: two stats tables used alternately, selected by useSecondaryStats
	private static Hashtable<String, PatternStats> primaryStats;
	private static Hashtable<String, PatternStats> secondaryStats;
	/**
	 * Accumulated measures per manual pattern. swapPrimaryStats fills them, and sendData takes
	 * them out through snapshotAndReset.
	 */
	private static Hashtable<String, PatternMeasure> patternMeasures;
	private static boolean useSecondaryStats;
	// Grouped URL patterns: same alternating scheme, selected by useGroupedSecondaryStats
	private static Hashtable<String, PatternStats> groupedPrimaryStats;
	private static Hashtable<String, PatternStats> groupedSecondaryStats;
	/**
	 * Accumulated measures per grouped pattern, filled by swapGroupedStats with the summary flag
	 * false.
	 */
	private static Hashtable<String, PatternMeasure> groupedMeasures;
	private static boolean useGroupedSecondaryStats;
	/**
	 * Holds at most one raw string: the last one setFilterPatterns applied. An identical string
	 * later is recognised and not reapplied.
	 */
	private static ArrayList previousFilterPatterns;
	/**
	 * Holds at most one raw string: the last one setDesignatedFilterPatterns applied.
	 */
	private static ArrayList previousDesignatedFilterPatterns;
	
	/**
	 * Holds only the SUMMARY_PATTERN entry, which initSummaryMeasure creates. The static
	 * initializer does not call it, so until it runs the lookups return null and sendData leaves
	 * the summary out.
	 */
	private static Hashtable<String, PatternMeasure> summaryMeasures;
	// Number of consecutive intervals without recorded data, per pattern
	private static Hashtable<String, Integer> inactiveCounts;
	/**
	 * Time of the last pass in removeInactivePatterns. It starts at class load and is updated only
	 * when a pass actually runs.
	 */
	private static long lastInactiveCheck;
	/**
	 * Starts true. setEnabled(false) also wipes every grouped pattern and its data.
	 */
	private static boolean groupedEnabled;

	static 
	{
		try
		{
			primaryStats = new Hashtable<String, PatternStats>();
			secondaryStats = new Hashtable<String, PatternStats>();
			patternMeasures = new Hashtable<String, PatternMeasure>();
			useSecondaryStats = false;
			
			groupedPrimaryStats = new Hashtable<String, PatternStats>();
			groupedSecondaryStats = new Hashtable<String, PatternStats>();
			groupedMeasures = new Hashtable<String, PatternMeasure>();
			useGroupedSecondaryStats = false;
			previousFilterPatterns = new ArrayList();
			previousDesignatedFilterPatterns = new ArrayList();
			
			summaryMeasures = new Hashtable<String, PatternMeasure>();
			inactiveCounts = new Hashtable<String, Integer>();
			lastInactiveCheck = CommonUtils.currentTimeMillis();
			groupedEnabled = true;
		}
		catch (MonitorException3 e)
		{
		}
	}

	public static void updateUrlPatterns(String urlPatterns)
	{
		try
		{
			ArrayList tempUrlKeysHolder = new ArrayList();
			Hashtable tempUrlValuesHolder = new Hashtable();
			if (urlPatterns != null) 
			{
				if (urlPatterns.equalsIgnoreCase("none")) 
				{
					setEnabled(false);
				} 
				else 
				{
					String[] list = urlPatterns.split(",");
					// A string of only commas, e.g. ",", splits to an empty array. In that case
					// the flag is left as it was, so if grouping was on, the old patterns are
					// removed below and none are added.
					if (list.length != 0) 
					{
						// Each entry has the form key:value
						for (String pattern : list) 
						{
							String[] keyVal = pattern.split(":", 2);
							if (keyVal.length < 2) 
							{
								continue;
							}
							String finalKey = keyVal[0].trim();
							String patternValue = keyVal[1].trim();
							// A repeated key is listed twice, but the map keeps only its last
							// value.
							tempUrlKeysHolder.add(finalKey);
							tempUrlValuesHolder.put(finalKey, patternValue);
						}
						if (tempUrlValuesHolder.size() > 0) 
						{
							groupedEnabled = true;
						} 
						else 
						{
							setEnabled(false);
						}
					}
				}
			} 
			else 
			{
				setEnabled(false);
			}
			if (groupedEnabled) 
			{
				// Iterates a copy of the keys because removeGroupedPattern deletes from
				// urlPatterns during the loop.
				Iterator iterator = new ArrayList(PropsManager.urlPatterns.keySet()).iterator();
				// Only sets the flag, since enabling leaves data as it is.
				setEnabled(true);
				while (iterator.hasNext()) 
				{
					String key = (String) iterator.next();
					removeGroupedPattern(key);
				}
				int currentLimit = PropsManager.urlPatterns.size();
				// Keys are added in input order until the manual grouped limit is reached. With a
				// limit of 5 and 7 keys, the first 5 are stored and 2 are logged. A repeated key
				// uses one more slot even though put only replaces its value.
				for (int i = 0; i < tempUrlKeysHolder.size(); i++) 
				{
					String key = (String) tempUrlKeysHolder.get(i);
					if (currentLimit < PropsManager.getMaxManualGroupedUrls()) 
					{
						String value = (String) tempUrlValuesHolder.get(key);
						Log.logger.info("Updating Key Pattern : {}  with its value : {} ", key, value);
						PropsManager.urlPatterns.put(key, value);
						currentLimit++;
					} 
					else 
					{
						Log.logger.warn("Could not be added the Pattern {} Since max grouped URL limit {} is reached ", key, PropsManager.getMaxManualGroupedUrls());
					}
				}
			}
			// Creates stats in both tables and a measure for each stored key, so swapGroupedStats
			// and sendData find them.
			ensureGroupedEntries();
			tempUrlKeysHolder.clear();
			tempUrlKeysHolder = null;
			tempUrlValuesHolder.clear();
			tempUrlValuesHolder = null;
			Log.logger.info("URL Pattern data updated with {} ", PropsManager.urlPatterns.toString());
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Disabling clears the grouped list, both grouped stats tables and the grouped measures.
	 * Enabling sets only the flag.
	 */
	public static void setEnabled(boolean newStatus)
	{
		groupedEnabled = newStatus;
		if (!newStatus)
		{
			PropsManager.urlPatterns.clear();
			groupedPrimaryStats.clear();
			groupedSecondaryStats.clear();
			groupedMeasures.clear();
		}
	}

	/**
	 * Replaces PropsManager.pendingSlowUrls with the trimmed comma-separated entries. "None" in
	 * any case or a blank string leaves the list as it is. patterns must not be null, since it is
	 * dereferenced at once.
	 */
	public static void setFilterPatterns(String patterns) 
	{
		if (patterns.equalsIgnoreCase("None") || patterns.trim().length() == 0) 
		{
		} 
		else 
		{
			// Because the list holds only the last applied string, this is an exact comparison
			// with it, so " a,b" and "a,b" count as different.
			if (previousFilterPatterns.contains(patterns)) 
			{
				Log.logger.info("Both current Filtered Pattern and Previous Filterd Patterns are Same");
			} 
			else 
			{
				PropsManager.pendingSlowUrls.clear();
				String finalPatterns[] = patterns.split(",");
				for (String filteredPattern : finalPatterns) 
				{
					// A blank middle entry stays in as an empty string: "a, ,b" adds "a", "" and
					// "b".
					PropsManager.pendingSlowUrls.add(filteredPattern.trim());
				}
				previousFilterPatterns.clear();
				previousFilterPatterns.add(patterns);
			}
		}
	}

	/**
	 * Same scheme as setFilterPatterns, but it targets PropsManager.pendingStalledUrls and keeps
	 * its own record of the last string applied.
	 */
	public static void setDesignatedFilterPatterns(String patterns) 
	{
		if (patterns.equalsIgnoreCase("None") || patterns.trim().length() == 0) 
		{
		} 
		else 
		{
			if (previousDesignatedFilterPatterns.contains(patterns)) 
			{
				Log.logger.info("Both current Filtered Pattern and Previous Filterd Patterns are Same");
			} 
			else 
			{
				PropsManager.pendingStalledUrls.clear();
				String finalPatterns[] = patterns.split(",");
				for (String filteredPattern : finalPatterns) 
				{
					PropsManager.pendingStalledUrls.add(filteredPattern.trim());
				}
				previousDesignatedFilterPatterns.clear();
				previousDesignatedFilterPatterns.add(patterns);
			}
		}
	}

	/**
	 * Returns the registry's own current table for the chosen family, not a copy. The next swap
	 * takes its entries out and makes the other table current.
	 */
	public static Hashtable getStats(boolean grouped) 
	{
		try
		{
			if (grouped) 
			{
				if (useGroupedSecondaryStats) 
				{
					return groupedSecondaryStats;
				} 
				else 
				{
					return groupedPrimaryStats;
				}
			} 
			else 
			{
				if (useSecondaryStats) 
				{
					return secondaryStats;
				} 
				else 
				{
					return primaryStats;
				}
			}
		}
		catch (MonitorException3 e)
		{
			return null;
		}
	}

	private static Hashtable getPatternMeasures() 
	{
		return patternMeasures;
	}

	private static Hashtable getGroupedMeasures() 
	{
		return groupedMeasures;
	}

	/**
	 * Flips useSecondaryStats so new data goes to the other table, then goes through the table
	 * just retired for each manual pattern. Recorded stats are folded into the pattern's measure
	 * and into the summary (flag true), and the pattern's idle count is cleared. Unrecorded stats
	 * raise the idle count, e.g. three idle swaps in a row leave 3. Every manual pattern needs a
	 * stats entry and a measure first (see ensurePatternEntries), or a NullPointerException is
	 * raised here.
	 */
	public static void swapPrimaryStats() 
	{
		PatternMeasure summaryMeasure = summaryMeasures.get("SUMMARY_PATTERN");
		// If the secondary table was current, it is the one retired on this swap.
		if (useSecondaryStats) 
		{
			useSecondaryStats = false;
			Iterator iterator = PropsManager.manualUrlPatterns.keySet().iterator();
			while (iterator.hasNext()) 
			{
				String pattern = (String) iterator.next();
				// Removing returns the old stats object, and putting a fresh one leaves the
				// retired table empty for the time it becomes current again.
				PatternStats stats = secondaryStats.remove(pattern);
				secondaryStats.put(pattern, new PatternStats(pattern));
				if (stats.recorded) 
				{
					PatternMeasure measure = patternMeasures.get(pattern);
					measure.accumulate(stats, summaryMeasure, true);
					inactiveCounts.remove(pattern);
					stats = null;
				} 
				else 
				{
					stats = null;
					Integer nonEmptyIntervals = inactiveCounts.get(pattern);
					if (nonEmptyIntervals != null) 
					{
						// The Integer is unboxed, incremented and reboxed, so the new value has to
						// be put back into the map.
						Integer value = nonEmptyIntervals;
						value = value + 1;
						inactiveCounts.put(pattern, value);
					} 
					else 
					{
						inactiveCounts.put(pattern, new Integer(1));
					}
				}
			}
		} 
		else 
		{
			// Primary was current, so it is retired; same steps as above.
			useSecondaryStats = true;
			Iterator iterator = PropsManager.manualUrlPatterns.keySet().iterator();
			while (iterator.hasNext()) 
			{
				String pattern = (String) iterator.next();
				PatternStats stats = primaryStats.remove(pattern);
				primaryStats.put(pattern, new PatternStats(pattern));
				if (stats.recorded) 
				{
					PatternMeasure measure = patternMeasures.get(pattern);
					measure.accumulate(stats, summaryMeasure, true);
					inactiveCounts.remove(pattern);
					stats = null;
				} 
				else 
				{
					stats = null;
					Integer nonEmptyIntervals = inactiveCounts.get(pattern);
					if (nonEmptyIntervals != null) 
					{
						Integer value = nonEmptyIntervals;
						value = value + 1;
						inactiveCounts.put(pattern, value);
					} 
					else 
					{
						inactiveCounts.put(pattern, new Integer(1));
					}
				}
			}
		}
	}

	/**
	 * Same double-table swap for grouped patterns, with the summary flag false. It keeps no idle
	 * counts, so removeInactivePatterns never drops grouped patterns.
	 */
	public static void swapGroupedStats() 
	{
		PatternMeasure summaryMeasure = summaryMeasures.get("SUMMARY_PATTERN");
		if (useGroupedSecondaryStats) 
		{
			useGroupedSecondaryStats = false;
			Iterator iterator = PropsManager.urlPatterns.keySet().iterator();
			while (iterator.hasNext()) 
			{
				String pattern = (String) iterator.next();
				PatternStats stats = groupedSecondaryStats.remove(pattern);
				groupedSecondaryStats.put(pattern, new PatternStats(pattern));
				if (stats.recorded) 
				{
					PatternMeasure measure = groupedMeasures.get(pattern);
					measure.accumulate(stats, summaryMeasure, false);
				}
				stats = null;
			}
		}
		else 
		{
			useGroupedSecondaryStats = true;
			Iterator iterator = PropsManager.urlPatterns.keySet().iterator();
			while (iterator.hasNext()) 
			{
				String pattern = (String) iterator.next();
				PatternStats stats = groupedPrimaryStats.remove(pattern);
				groupedPrimaryStats.put(pattern, new PatternStats(pattern));
				if (stats.recorded) 
				{
					PatternMeasure measure = groupedMeasures.get(pattern);
					measure.accumulate(stats, summaryMeasure, false);
				}
				stats = null;
			}
		}
	}

	/**
	 * Creates any missing stats entries and measure for each manual pattern and keeps existing
	 * ones. Calling it again changes nothing already in place.
	 */
	public static void ensurePatternEntries() 
	{
		try
		{
			Enumeration keys = PropsManager.manualUrlPatterns.keys();
			while (keys.hasMoreElements()) 
			{
				String key = (String) keys.nextElement();
				ensureStats(key, null);
				ensureMeasure(key, null);
			}
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Puts a fresh summary measure in place, discarding any totals the previous one held.
	 */
	static void initSummaryMeasure()
	{
		try
		{
			PatternMeasure summaryMeasure = new PatternMeasure();
			summaryMeasures.put("SUMMARY_PATTERN", summaryMeasure);
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Both tables need an entry, because either one may be the table retired by the next swap.
	 */
	private static void ensureStats(String pattern, String cleanUrl) 
	{
		try
		{
			if ((PatternStats) primaryStats.get(pattern) == null) 
			{
				PatternStats stats = new PatternStats(pattern);
				primaryStats.put(pattern, stats);
			}
			if ((PatternStats) secondaryStats.get(pattern) == null) 
			{
				PatternStats stats = new PatternStats(pattern);
				secondaryStats.put(pattern, stats);
			}
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Creates the measure only if it is missing, so data already accumulated survives repeated
	 * calls.
	 */
	private static void ensureMeasure(String pattern, String cleanURL) 
	{
		try
		{
			if ((PatternMeasure) patternMeasures.get(pattern) == null) 
			{
				PatternMeasure measure = new PatternMeasure(pattern);
				patternMeasures.put(pattern, measure);
			}
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Grouped counterpart of ensurePatternEntries; updateUrlPatterns calls it after changing the
	 * list.
	 */
	public static void ensureGroupedEntries()
	{
		try
		{
			Enumeration keys = PropsManager.urlPatterns.keys();
			while (keys.hasMoreElements()) 
			{
				String key = (String) keys.nextElement();
				ensureGroupedStats(key, null);
				ensureGroupedMeasure(key, null);
			}
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	private static void ensureGroupedMeasure(String pattern, String cleanURL)
	{
		if ((PatternMeasure) groupedMeasures.get(pattern) == null) 
		{
			PatternMeasure measure = new PatternMeasure(pattern);
			groupedMeasures.put(pattern, measure);
		}
	}

	/**
	 * Gives the pattern an entry in both grouped tables, for the same reason as ensureStats.
	 */
	private static void ensureGroupedStats(String pattern, String cleanUrl)
	{
		try
		{
			if ((PatternStats) groupedPrimaryStats.get(pattern) == null) 
			{
				PatternStats stats = new PatternStats(pattern);
				groupedPrimaryStats.put(pattern, stats);
			}
			if ((PatternStats) groupedSecondaryStats.get(pattern) == null) 
			{
				PatternStats stats = new PatternStats(pattern);
				groupedSecondaryStats.put(pattern, stats);
			}
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Drops the pattern from the manual list and all three manual tables. Its entry in
	 * inactiveCounts is not touched.
	 */
	private static void removePattern(String key) 
	{
		try
		{
			PropsManager.manualUrlPatterns.remove(key);
			primaryStats.remove(key);
			secondaryStats.remove(key);
			patternMeasures.remove(key);
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Drops the pattern from the grouped list and all three grouped tables.
	 */
	private static void removeGroupedPattern(String key)
	{
		try
		{
			PropsManager.urlPatterns.remove(key);
			groupedPrimaryStats.remove(key);
			groupedSecondaryStats.remove(key);
			groupedMeasures.remove(key);
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Saves the current value as the previous one, then stores the parsed value and sets the
	 * changed flag. Current 8080 and "9090" gives previous 8080, current 9090 and the flag set.
	 * "abc" still copies current into previous but leaves the current value and the flag as they
	 * were.
	 */
	public static void setPort(String port) 
	{
		try 
		{
			savePreviousPort();
			PropsManager.sqlErrorTraceLimit = Integer.parseInt(port);
			Log.logger.info("BTM_Port parsed and set to {} ", getPort());
			markPortChanged();
		}
		catch (NumberFormatException e) 
		{
		}
	}

	public static int getPort() 
	{
		return PropsManager.sqlErrorTraceLimit;
	}

	/**
	 * Must run before the new value is stored, or the previous value would equal the new one.
	 */
	private static void savePreviousPort() 
	{
		try
		{
			PropsManager.sqlTraceLimit = getPort();
			Log.logger.info("Previous BTM_Port set to {} ", getPreviousPort());
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	public static int getPreviousPort() 
	{
		return PropsManager.sqlTraceLimit;
	}

	public static double getMeasurePeriod() 
	{
		return PropsManager.getMethodCutOff();
	}

	/**
	 * Flag pair: markPortChanged sets it when the value is stored, and clearPortChanged resets it
	 * once the change has been dealt with.
	 */
	public static boolean isPortChanged() 
	{
		return PropsManager.sqlCallCounted;
	}

	public static void clearPortChanged() 
	{
		try
		{
			Log.logger.info("Port change handled");
			PropsManager.sqlCallCounted = false;
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	public static void markPortChanged() 
	{
		try
		{
			Log.logger.info("Registered port change in properties");
			PropsManager.sqlCallCounted = true;
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Same flag pattern as the port, stored in PropsManager.callGraphEnabled.
	 */
	public static boolean isMeasurePeriodChanged() 
	{
		return PropsManager.callGraphEnabled;
	}

	public static void clearMeasurePeriodChanged() 
	{
		try
		{
			Log.logger.info("Measure Period change handled");
			PropsManager.callGraphEnabled = false;
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	public static void markMeasurePeriodChanged()
	{
		try
		{
			Log.logger.info("Registered measure period change in properties");
			PropsManager.callGraphEnabled = true;
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * InetAddress.getByName accepts a literal address or a host name, which may need a name
	 * lookup. If it throws, the exception is swallowed before any of the three fields is written.
	 * On success, both the designated-agent flag and the only-designated flag are set.
	 */
	public static void setDesignatedAgent(String ip) 
	{
		try 
		{
			PropsManager.localAddress = InetAddress.getByName(ip);
			PropsManager.sqlCutOffEnabled = true;
			PropsManager.btmMonitored = true;
			Log.logger.info("Accepting requests from Designated Agents only. Designated agent is now {} ", ip);
		} 
		catch (Exception e) 
		{
		}
	}

	/**
	 * Resets the address and the designated flag but leaves the only-designated flag, which
	 * clearOnlyDesignatedAgents resets separately.
	 */
	public static void clearDesignatedAgent() 
	{
		try
		{
			PropsManager.localAddress = null;
			PropsManager.sqlCutOffEnabled = false;
			Log.logger.info("Not using designated agents any more.");
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	public static InetAddress getDesignatedAgent() 
	{
		return PropsManager.localAddress;
	}

	public static boolean isDesignatedAgentSet() 
	{
		return PropsManager.sqlCutOffEnabled;
	}

	public static boolean isOnlyDesignatedAgents() 
	{
		return PropsManager.btmMonitored;
	}

	public static void clearOnlyDesignatedAgents() 
	{
		PropsManager.btmMonitored = false;
	}

	/**
	 * Builds a table from pattern id to measure snapshot and writes it to out, followed by
	 * JdbcUrlRegistry.getRegistry(). When emptyData is true, it writes a re-send request string
	 * instead. "BusinessTransTest" selects manual patterns plus the summary, "KBusinessTransTest"
	 * selects grouped patterns, and any other identifier sends an empty table. Measures are
	 * snapshotted and reset even when emptyData throws the snapshots away.
	 */
	public static void sendData(ObjectOutputStream out, ObjectInputStream in, boolean emptyData, String btmIdentifier) 
	{
		try 
		{
			Hashtable agentData = new Hashtable();
			// Number of patterns whose data was added to agentData
			int patternLimit = 0;
			ArrayList sortedList = null;
			Hashtable finalGroupedUrlPatternData = null;
			if (btmIdentifier.equals("BusinessTransTest"))
			{
				// Above the auto-grouped limit, only the top patterns are sent; at or below it,
				// every manual pattern is sent.
				if (PropsManager.manualUrlPatterns.size() > PropsManager.getMaxAutoGroupedUrls())
				{
					// Nothing is sent, but each measure is still reset so the next interval starts
					// from zero.
					if (emptyData)
					{
						Enumeration iterator = PropsManager.manualUrlPatterns.keys();
						while (iterator.hasMoreElements()) 
						{
							String id = (String) iterator.nextElement();
							PatternMeasure measure = (PatternMeasure) getPatternMeasures().get(id);
							if (measure != null) 
							{
								finalGroupedUrlPatternData = measure.snapshotAndReset();
								finalGroupedUrlPatternData = null;
							}
						}
					}
					else 
					{
						// Patterns with errors come first, then the rest; each sorted by descending average response time
						Enumeration iterator = PropsManager.manualUrlPatterns.keys();
						Hashtable errorPatterns = new Hashtable();
						Hashtable nonErrorPatterns = new Hashtable();
						Log.logger.info("Deciding Top 'N' Patterns from the pattern list of  {} ", PropsManager.manualUrlPatterns.size());
						while (iterator.hasMoreElements()) 
						{
							String id = (String) iterator.nextElement();
							PatternMeasure measure = (PatternMeasure) getPatternMeasures().get(id);
							// Each manual pattern must have a measure here, since it is
							// dereferenced without a check.
							boolean containsError = measure.hasErrorUrls();
							double responseTime = measure.getRatio();
							if (containsError)
							{
								errorPatterns.put(id, responseTime);
							}
							else
							{
								nonErrorPatterns.put(id, responseTime);
							}
						}
						ArrayList errorPatternsList = new ArrayList(errorPatterns.entrySet());
						sortedList = new ArrayList(nonErrorPatterns.entrySet());
						Collections.sort(errorPatternsList, new Comparator()
						{
							public int compare(Object o1, Object o2) 
							{
								try 
								{
									Map.Entry e1 = (Map.Entry) o1;
									Map.Entry e2 = (Map.Entry) o2;
									Double r1 = (Double) e1.getValue();
									Double r2 = (Double) e2.getValue();
									return r2.compareTo(r1);
								} 
								catch (MonitorException3 e) 
								{
									return 0;
								}
							}
						});
						Log.logger.warn("No.of Patterns with Error URLs - {} " , errorPatternsList);
						int errorCount = errorPatternsList.size();
						int maxRange = PropsManager.getMaxAutoGroupedUrls();
						// If error patterns alone fill the limit, the others are not sorted, since
						// none of them can be sent. They are still reset in the loop below.
						if (errorCount >= maxRange)
						{
							Log.logger.warn("No.of Patterns with Error URLs MaxLimit {}  is reached, So discarding remaining Gropued URLs", maxRange);
						}
						else 
						{
							Collections.sort(sortedList, new Comparator() 
							{
								public int compare(Object o1, Object o2)
								{
									try 
									{
										Map.Entry e1 = (Map.Entry) o1;
										Map.Entry e2 = (Map.Entry) o2;
										Double r1 = (Double) e1.getValue();
										Double r2 = (Double) e2.getValue();
										return r2.compareTo(r1);
									} 
									catch (MonitorException3 e) 
									{
										return 0;
									}
								}
							});
							Log.logger.warn("Grouped URL's are sorted based on the avg.response time. Sorted list is : {} ", sortedList);
						}
						// Becomes 1 once patternLimit reaches the limit. Later patterns are still
						// snapshotted, which resets them, but their data is dropped. With a limit
						// of 3, errors [E1, E2] and others [A, B, C], the sent patterns are E1, E2
						// and A, while B and C are reset. A null snapshot does not count toward
						// the limit.
						int reachedCount = 0;
						for (int i = 0; i < errorCount; i++) 
						{
							Map.Entry key = (Map.Entry) errorPatternsList.get(i);
							String patternId = (String) key.getKey();
							PatternMeasure measure = (PatternMeasure) getPatternMeasures().get(patternId);
							if (measure != null) 
							{
								finalGroupedUrlPatternData = measure.snapshotAndReset();
								if (reachedCount != 0) 
								{
									try 
									{
										// A null snapshot makes clear() throw, and the catch just
										// drops the reference.
										finalGroupedUrlPatternData.clear();
										finalGroupedUrlPatternData = null;
									} 
									catch (Exception e) 
									{
										finalGroupedUrlPatternData = null;
									}
								} 
								else 
								{
									if (finalGroupedUrlPatternData != null) 
									{
										agentData.put(patternId, finalGroupedUrlPatternData);
										patternLimit++;
									} 
									else 
									{
										Log.logger.info("{}  -> No data to transmit.......", patternId);
									}
								}
							}
							if (patternLimit >= PropsManager.getMaxAutoGroupedUrls()) 
							{
								reachedCount = 1;
							}
						}
						int nonErrorCount = sortedList.size();
						for (int i = 0; i < nonErrorCount; i++) 
						{
							Map.Entry key = (Map.Entry) sortedList.get(i);
							String patternId = (String) key.getKey();
							PatternMeasure measure = (PatternMeasure) getPatternMeasures().get(patternId);
							if (measure != null) 
							{
								finalGroupedUrlPatternData = measure.snapshotAndReset();
								if (reachedCount != 0) 
								{
									try 
									{
										finalGroupedUrlPatternData.clear();
										finalGroupedUrlPatternData = null;
									} 
									catch (Exception e) 
									{
										finalGroupedUrlPatternData = null;
									}
								} 
								else 
								{
									if (finalGroupedUrlPatternData != null) 
									{
										agentData.put(patternId, finalGroupedUrlPatternData);
										patternLimit++;
									} 
									else 
									{
										Log.logger.info("{}  -> No data to transmit.......", patternId);
									}
								}
							}
							if (patternLimit >= PropsManager.getMaxAutoGroupedUrls()) 
							{
								reachedCount = 1;
							}
						}
					}
					// The summary is added after the patterns under the key SUMMARY_PATTERN, and
					// is left out when emptyData is true.
					PatternMeasure summaryMeasure = summaryMeasures.get("SUMMARY_PATTERN");
					if (summaryMeasure != null) 
					{
						finalGroupedUrlPatternData = summaryMeasure.snapshotSummary();
						if (emptyData) 
						{
							finalGroupedUrlPatternData = null;
						} 
						else 
						{
							if (finalGroupedUrlPatternData != null) 
							{
								agentData.put("SUMMARY_PATTERN", finalGroupedUrlPatternData);
								Log.logger.info("Included summary about total transactions");
							} 
							else 
							{
								Log.logger.info("{} -> No data to transmit.......", "SUMMARY_PATTERN");
							}
						}
					}
				}
				else 
				{
					Enumeration iterator = PropsManager.manualUrlPatterns.keys();
					while (iterator.hasMoreElements()) 
					{
						String id = (String) iterator.nextElement();
						PatternMeasure measure = (PatternMeasure) getPatternMeasures().get(id);
						if (measure != null) 
						{
							finalGroupedUrlPatternData = measure.snapshotAndReset();
							if (emptyData) 
							{
								finalGroupedUrlPatternData = null;
							} 
							else 
							{
								if (finalGroupedUrlPatternData != null) 
								{
									agentData.put(id, finalGroupedUrlPatternData);
								} 
								else 
								{
									Log.logger.info("{}  -> No data to transmit.......", id);
								}
							}
						} 
						else 
						{
							// The pattern is in the list but has no measure, so nothing is sent
							// for it.
							Log.logger.warn("Mismatch between current pattern list and pattern measure data. No data found for pattern : {} ", id);
						}
					}
					PatternMeasure summaryMeasure = summaryMeasures.get("SUMMARY_PATTERN");
					if (summaryMeasure != null) 
					{
						finalGroupedUrlPatternData = summaryMeasure.snapshotSummary();
						if (emptyData) 
						{
							finalGroupedUrlPatternData = null;
						} 
						else 
						{
							if (finalGroupedUrlPatternData != null) 
							{
								agentData.put("SUMMARY_PATTERN", finalGroupedUrlPatternData);
								Log.logger.info("Included summary about total transactions");
							} 
							else 
							{
								Log.logger.info("{}  -> No data to transmit.......", "SUMMARY_PATTERN");
							}
						}
					}
				}
			} 
			else if (btmIdentifier.equals("KBusinessTransTest")) 
			{
				Enumeration iterator = PropsManager.urlPatterns.keys();
				while (iterator.hasMoreElements()) 
				{
					String id = (String) iterator.nextElement();
					PatternMeasure measure = (PatternMeasure) getGroupedMeasures().get(id);
					if (measure != null) 
					{
						finalGroupedUrlPatternData = measure.snapshotAndReset();
						if (emptyData) 
						{
							finalGroupedUrlPatternData = null;
						} 
						else 
						{
							if (finalGroupedUrlPatternData != null) 
							{
								agentData.put(id, finalGroupedUrlPatternData);
							} 
							else 
							{
								Log.logger.info("{}  -> No data to transmit.......", id);
							}
						}
					} 
					else 
					{
						Log.logger.warn("Mismatch between current pattern list and pattern measure data. No data found for pattern : {} ", id);
					}
				}
			}
			// In the request case, the JDBC registry is neither sent nor cleared.
			if (emptyData) 
			{
				out.writeObject("Hi eG Agent, Please re-send config data");
			} 
			else 
			{
				out.writeObject(agentData);
				out.writeObject(JdbcUrlRegistry.getRegistry());
				// The session user is cleared only after the registry has been written.
				JdbcUrlRegistry.clearSessionUser();
			}
			out.flush();
			if (agentData != null) 
			{
				agentData.clear();
				agentData = null;
			}
			SnapshotScheduler.resetAgentState();
			Log.logger.debug("Successfully sent data to agent");
			if (sortedList != null && patternLimit < sortedList.size()) 
			{
				for (int i = patternLimit; i < sortedList.size(); i++) 
				{
					Map.Entry key = (Map.Entry) sortedList.get(i);
					String patternId = (String) key.getKey();
					PatternMeasure measure = (PatternMeasure) getPatternMeasures().get(patternId);
					if (measure != null) 
					{
						finalGroupedUrlPatternData = measure.snapshotAndReset();
						finalGroupedUrlPatternData = null;
					}
				}
			}
		}
		catch (IOException e) 
		{
			// On a write failure, resetAgentState is not called.
			Log.logger.warn("Exception sending data back to agent. {}" , e);
		}
	}

	/**
	 * Parses the new limit, using 3 when the value is zero, negative or not a number. When the
	 * result differs from the current thread count, it is stored and all manual patterns are
	 * removed. Current 5 and "0" gives 3, which differs, so the patterns are cleared. Current 3
	 * and "abc" changes nothing.
	 */
	public static void setGroupLimit(String groupLimit) 
	{
		int defaultLimit = PropsManager.getThreadCount();
		boolean clearData = false;
		try 
		{
			int newLimit = Integer.parseInt(groupLimit);
			if (newLimit <= 0) 
			{
				newLimit = 3;
			}
			if (defaultLimit != newLimit) 
			{
				PropsManager.setThreadCount(newLimit);
				clearData = true;
			}
		}
		catch (NumberFormatException e) 
		{
			if (defaultLimit != 3) 
			{
				PropsManager.setThreadCount(3);
				clearData = true;
			}
		}
		if (clearData) 
		{
			clearExpiredPatterns(PropsManager.getThreadCount());
		}
	}

	/**
	 * Removes every manual pattern with its stats and measure. It iterates a copy of the keys
	 * because removePattern deletes from manualUrlPatterns.
	 */
	private static void clearExpiredPatterns(int limit)
	{
		try
		{
			Iterator iterator = new ArrayList(PropsManager.manualUrlPatterns.keySet()).iterator();
			while (iterator.hasNext()) 
			{
				String key = (String) iterator.next();
				removePattern(key);
			}
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Clears both families, then puts new table instances in place, so a table obtained earlier
	 * from getStats is no longer the registry's. Both pattern lists are emptied and the summary
	 * measure is recreated. inactiveCounts, the filter lists and the flags are left as they are.
	 */
	public static void resetAll() 
	{
		try
		{
			primaryStats.clear();
			secondaryStats.clear();
			patternMeasures.clear();
			primaryStats = new Hashtable<String, PatternStats>();
			secondaryStats = new Hashtable<String, PatternStats>();
			patternMeasures = new Hashtable<String, PatternMeasure>();
			PropsManager.manualUrlPatterns.clear();
			
			groupedPrimaryStats.clear();
			groupedSecondaryStats.clear();
			groupedMeasures.clear();
			groupedPrimaryStats = new Hashtable<String, PatternStats>();
			groupedSecondaryStats = new Hashtable<String, PatternStats>();
			groupedMeasures = new Hashtable<String, PatternMeasure>();
			PropsManager.urlPatterns.clear();
			summaryMeasures.clear();
			initSummaryMeasure();
			return;
		}
		catch (MonitorException3 e)
		{
			return;
		}
	}

	/**
	 * Runs a pass only when more than twice the measure period has passed since the last pass. It
	 * then drops manual patterns whose idle count is at least maxAllowed / interval. A period of
	 * 60000 with an interval of 30000 gives maxAllowed 120000 and maxIntervals 4. interval must be
	 * nonzero. If interval exceeds maxAllowed, maxIntervals is 0 and every tracked pattern is
	 * removed.
	 */
	public static void removeInactivePatterns(long interval)
	{
		if (inactiveCounts == null || inactiveCounts.size() <= 0) 
		{
			return;
		}
		long currentTime = CommonUtils.currentTimeMillis();
		long timeDiff = currentTime - lastInactiveCheck;
		long maxAllowed = 2 * ((long) PropsManager.getMeasurePeriod());
		if (timeDiff > maxAllowed)
		{
			// Patterns idle for at least this many intervals are dropped
			int maxIntervals = (int) (maxAllowed / interval);
			Iterator iterator = inactiveCounts.keySet().iterator();
			while (iterator.hasNext()) 
			{
				String s = (String) iterator.next();
				if (inactiveCounts.get(s).intValue() >= maxIntervals) 
				{
					removePattern(s);
					// Removing through the iterator is the only way to delete from the Hashtable
					// during this loop without a ConcurrentModificationException. removePattern
					// does not touch inactiveCounts.
					iterator.remove();
					Log.logger.warn("Since the pattern {} is not active, so removed", s);
				}
			}
			lastInactiveCheck = currentTime;
		}
	}
}
