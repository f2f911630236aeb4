/*
 * Static helpers for discovery code: a pause that logs instead of throwing when interrupted, and a
 * digits-only check for port strings.
 */
package com.eg.jtm.discovery;

import com.eg.btm.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiscoveryUtils {

  /**
   * The value goes straight to Thread.sleep, so it is in milliseconds; callers here pass 10000 and
   * 30000.
   */
  public static void sleep(long sec) {
    try {
      Thread.sleep(sec);
    } catch (Exception e) {
      Log.logger.error("exception while trying to wait using Thread.sleep method");
    }
  }

  // True when the value contains no non-digit character.
  public static boolean isValidPortNumber(String port) {
    try {
      Pattern pattern = Pattern.compile(".*[^0-9].*");

      Matcher matcher = pattern.matcher(port);
      // An empty string counts as valid, and a null value throws into the catch, which also
      // returns true.
      return !matcher.matches();
    } catch (Exception e) {
      Log.logger.error(
          "Exception while validating port number in isValidPortNumber method: {} ", e);
      return true;
    }
  }

}
