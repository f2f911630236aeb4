/*
 * Publishes the short name of the JVM default time zone under the TimeZone key in JdbcUrlRegistry.
 * Class loading stores the daylight name for zones with DST rules and the standard name for other
 * zones. checkDaylightChange, which acts at most once every ten minutes, swaps the stored name
 * when the current instant moves into or out of daylight time.
 */
package com.eg.btm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneTracker {
	private static String timeZoneId = null;
	private static String timeZoneName = null;
	private static TimeZone timeZone = null;

	private static boolean usesDaylightTime = false;
	private static String dstTimeZoneName = null;

	static final String TIME_ZONE_KEY = "TimeZone";
	/**
	 * 10 * 60 * 1000 = 600,000 ms between checks.
	 */
	private static final long refreshIntervalMillis = 10 * 60 * 1000;

	private static long lastCheckTime = -1;

	static {
		timeZone = Calendar.getInstance().getTimeZone();
		timeZoneId = timeZone.getID();
		timeZoneName = timeZone.getDisplayName(false, TimeZone.SHORT);
		// useDaylightTime tells whether the zone has DST rules at all, not whether DST is in
		// effect now. The daylight name is therefore stored even outside DST, until a later check
		// replaces it.
		usesDaylightTime = TimeZone.getTimeZone(timeZoneId).useDaylightTime();

		if (usesDaylightTime) {
			dstTimeZoneName = timeZone.getDisplayName(true, TimeZone.SHORT);
			JdbcUrlRegistry.putObject(TIME_ZONE_KEY, dstTimeZoneName);
			if (Log.logger != null)
				Log.logger.info("JVM running on the {}  TimeZone & DayLight Savings Time(DST) is {} & Timezone ID : {}", dstTimeZoneName,
						usesDaylightTime, timeZoneId);
		} else {
			JdbcUrlRegistry.putObject(TIME_ZONE_KEY, timeZoneName);
			if (Log.logger != null)
				Log.logger.info("JVM running on the {} TimeZone & DayLight Savings Time(DST) is {} & Timezone ID : {} ", timeZoneName,
						usesDaylightTime, timeZoneId);
		}
		lastCheckTime = System.currentTimeMillis();
	}

	static void checkDaylightChange() {
		try {
			// Zones without DST never change their name, so no check is needed.
			if (!usesDaylightTime) {
				return;
			}

			long now = System.currentTimeMillis();
			if (lastCheckTime > 0) {
				if ((now - lastCheckTime) < refreshIntervalMillis) {
					return;
				}
			}
			lastCheckTime = now;
			Date date = new Date(now);
			String registeredTimeZone = JdbcUrlRegistry.getTimeZone();

			if (TimeZone.getTimeZone(timeZoneId).inDaylightTime(date)) {
				// Writes and logs only when the registered name differs, so repeated checks within
				// one season change nothing.
				if (!registeredTimeZone.equals(dstTimeZoneName)) {
					JdbcUrlRegistry.putObject(TIME_ZONE_KEY, dstTimeZoneName);
					Log.logger.info("JVM uses DayLight Savings Time(DST), so modified {} TimeZone for the {} ", dstTimeZoneName, timeZoneId);
				}
			} else {
				if (!registeredTimeZone.equals(timeZoneName)) {
					JdbcUrlRegistry.putObject(TIME_ZONE_KEY, timeZoneName);
					Log.logger.info("JVM not using DayLight Savings Time(DST), so modified {} TimeZone for the  {} ", timeZoneName, timeZoneId);
				}
			}
		} catch (TimeZoneException tzExp) {

		}
	}

	public static String getTimeZoneName() {
		return timeZoneName;
	}
}
