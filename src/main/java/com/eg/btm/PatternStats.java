/*
 * Accumulates per-pattern request statistics: parallel totals and counts arrays indexed by
 * category, plus size-capped lists of the slowest healthy, slow, error and stalled requests, kept
 * separately for the Web and Thread categories. Each record method first adds Web request figures
 * and any slow SQL figures to the arrays, then either files the request into the healthy list or
 * classifies it as error, stalled or slow. Lists stay null until their first entry, and the clear
 * methods set them back to null, so callers of the getters must handle null. Totals and counts are
 * updated under the instance lock.
 */
package com.eg.btm;

import java.util.ArrayList;

public class PatternStats {

  String pattern;
  /**
   * Sum of values per category index, paired with counts at the same index: 0 is every Web
   * request, 1 slow, 2 error, 3 stalled, 4 slow SQL, 5 to 8 the same four requests restricted to
   * HTTP success, and 9 to 11 the three timing values.
   */
  double[] totals;
  double[] counts;
  /**
   * Set once any recorded request has a non-negative execution time, and never reset in this
   * class.
   */
  boolean recorded;

  /**
   * Each list holds requests in descending execution time, capped by a PropsManager limit, and is
   * null until the first matching request arrives.
   */
  private ArrayList<MethodInfo> slowWebUrls = null;
  private ArrayList<MethodInfo> errorWebUrls = null;
  private ArrayList<MethodInfo> allWebUrls = null;
  private ArrayList<MethodInfo> allThreadUrls = null;
  private ArrayList<MethodInfo> slowThreadUrls = null;
  private ArrayList<MethodInfo> errorThreadUrls = null;
  private ArrayList<MethodInfo> stalledWebUrls = null;
  private ArrayList<MethodInfo> stalledThreadUrls = null;

  static final double ZERO = 0.0;

  PatternStats(String pattern) {

    this.pattern = pattern;
    this.recorded = false;

    // Both arrays share the configured category count, and accumulate skips any index at or beyond
    // it.
    int totalsSize = PropsManager.getUrlCategoryCount();
    totals = new double[totalsSize];
    counts = new double[totalsSize];

  }

  /**
   * Returns the live list, or null if nothing has been added since construction or the last clear.
   */
  public ArrayList<MethodInfo> getAllWebUrls() {
    return allWebUrls;
  }

  public ArrayList<MethodInfo> getAllThreadUrls() {
    return allThreadUrls;
  }

  public ArrayList<MethodInfo> getSlowWebUrls() {

    return slowWebUrls;
  }

  public ArrayList<MethodInfo> getErrorWebUrls() {

    return errorWebUrls;
  }

  public ArrayList<MethodInfo> getSlowThreadUrls() {

    return slowThreadUrls;
  }

  public ArrayList<MethodInfo> getErrorThreadUrls() {

    return errorThreadUrls;
  }


  public ArrayList<MethodInfo> getStalledWebUrls() {

    return stalledWebUrls;
  }

  public ArrayList<MethodInfo> getStalledThreadUrls() {

    return stalledThreadUrls;
  }


  /**
   * Drops the whole list by nulling it, so the next stalled Web request starts a fresh one.
   */
  public void clearStalledWebUrls() {
    try {

      stalledWebUrls = null;
    } catch (TrackingException ignored) {}
  }

  public void clearStalledThreadUrls() {
    try {
      stalledThreadUrls = null;

    } catch (TrackingException ignored) {}
  }


  public void clearAllWebUrls() {

    try {

      allWebUrls = null;
    } catch (TrackingException ignored) {}
  }

  public void clearAllThreadUrls() {

    try {

      allThreadUrls = null;

    } catch (TrackingException ignored) {}
  }

  public void clearSlowWebUrls() {

    try {

      slowWebUrls = null;
    } catch (TrackingException ignored) {}
  }

  public void clearErrorWebUrls() {

    try {
      errorWebUrls = null;
    } catch (TrackingException ignored) {}
  }

  public void clearSlowThreadUrls() {

    try {

      slowThreadUrls = null;
    } catch (TrackingException ignored) {}
  }

  public void clearErrorThreadUrls() {

    try {

      errorThreadUrls = null;
    } catch (TrackingException ignored) {}
  }

  /**
   * Ignores negative values so that unmeasured timings never reach the sums; v2 is the count
   * increment, which is 1 per request or an SQL hit count.
   */
  private final void accumulateChecked(int index, double v1, double v2) {

    if (v1 >= ZERO) {
      synchronized (this) {
        totals[index] += v1;
        counts[index] += v2;
      }
    }
  }
  
  /**
   * Unlike accumulateChecked, this accepts any value but skips indexes past the configured array
   * size.
   */
  private final void accumulate(int index, double v1, double v2) {
    
      // the thread time categories (9-11) exist only while the eG agent asks for them
      if (index >= totals.length) {
        return;
      }
      synchronized (this) {
        totals[index] += v1;
        counts[index] += v2;
      }
  }

  private final void accumulateSqlTime(MethodInfo mi) {

    try {

      // The property is removed rather than read, so a later record call on the same object finds
      // nothing and does not count the same SQL figures again.
      Object sqlSlowTimeObj = mi.getProperties().remove("SlowSQLTime");

      if (sqlSlowTimeObj != null) {

        double slowSqlTime = 0;
        double count = 0;

        // Raw durations: each one at or above the cutoff adds 1 to the count and its value to the
        // total. For example, a cutoff of 100 with [50, 120, 300] gives a count of 2 and a total
        // of 420.
        if (sqlSlowTimeObj instanceof ArrayList) {

          ArrayList<Double> sqls = (ArrayList<Double>) sqlSlowTimeObj;

          for (int i = 0; i < sqls.size(); i++) {

            double val = sqls.get(i);

            // accumulate only if duration is at least the cutoff
            if (val >= PropsManager.getSqlCutOff()) {

              count++;
              slowSqlTime += val;

            }
          }


        } else {

          // pre-aggregated values: [count, total time]
          double[] sv = (double[]) sqlSlowTimeObj;

          count = sv[0];

          slowSqlTime = sv[1];

        }

        // Index 4 holds slow SQL time, and a negative total skips the whole update.
        accumulateChecked(4, slowSqlTime, count);

      }

    } catch (TrackingException ignored) {
    } // swallow this
  }

  /**
   * Keeps urls sorted by descending execution time: the new entry goes before the first strictly
   * faster one, so it lands behind earlier entries with the same time. For example, adding 5 to
   * [9, 5, 2] inserts at index 2, giving [9, 5, 5, 2]; with a limit of 3, the 2 is then removed
   * and its URL tree cleared.
   */
  final void addSortedLimited(ArrayList<MethodInfo> urls, MethodInfo mi, String category,
      int limit) {

    double time = mi.getExecutionTime();

    int insertionIndex = 0;

    for (insertionIndex = 0; insertionIndex < urls.size(); insertionIndex++) {

      MethodInfo m1 = urls.get(insertionIndex);
      if (m1.getExecutionTime() < time) {
        break;
      }
    }
    urls.add(insertionIndex, mi);

    if (urls.size() > limit) {
      MethodInfo m = urls.remove(urls.size() - 1);

      if (m != null) {
        m.clearURLTree();
      }
    }

  }

  private final synchronized void addToAllUrls(MethodInfo mi, String category) {

    Log.logger.info("Added the following Healthy URL to All urls list for pattern {} ", pattern);
    Log.logger.info(mi.printTree());   

    // A category other than Web or Thread, including null, leaves both lists untouched.
    if ("Web".equals(category)) {

      if (allWebUrls == null) {
        allWebUrls = new ArrayList<MethodInfo>();
      }

      addSortedLimited(allWebUrls, mi, "ALL_URLS",
          PropsManager.getMaxHealthyUrls());

    } else if ("Thread".equals(category)) {

      if (allThreadUrls == null) {
        allThreadUrls = new ArrayList<MethodInfo>();
      }

      addSortedLimited(allThreadUrls, mi, "ALL_URLS",
          PropsManager.getMaxHealthyUrls());

    }
  }

  /**
   * Priority is error, then stalled, then slow, so a request with several flags lands in one list
   * only, and only Web requests also update totals and counts. Returns true when the request has
   * one of the flags and a non-negative time.
   */
  private final synchronized boolean classifyAndRecord(MethodInfo mi, boolean httpSuccess, String category) {

    double time = mi.getExecutionTime();

    if (((mi.isSlowURL() || mi.isErrorURL() || mi.isStalled()) && (time >= ZERO))) {

      if (mi.isErrorURL()) {
        // Add the URL to error url list with maximum 'n' entries

        int limit = PropsManager.getMaxErrorUrls();
        if ("Web".equals(category)) {
          
          Log.logger.info("Added the following ERROR URL to error urls list for pattern {} ", pattern);
          Log.logger.debug(mi.printTree());

          if (errorWebUrls == null) {
            errorWebUrls = new ArrayList<MethodInfo>();
          }

          // Index 2 counts every error Web request, and index 7 counts it again when the HTTP
          // outcome was a success.
          accumulateChecked(2, time, 1);

          if (httpSuccess) {
            accumulateChecked(7, time, 1);
          }

          addSortedLimited(errorWebUrls, mi, "ERROR_URLS", limit);

        } else if ("Thread".equals(category)) {

          Log.logger.info("Added the following ERROR URL to error urls list for pattern {} ", pattern);
          Log.logger.info(mi.printTree());
          
          if (errorThreadUrls == null) {
            errorThreadUrls = new ArrayList<MethodInfo>();
          }
          addSortedLimited(errorThreadUrls, mi, "ERROR_URLS", limit);

        }

      } else if (mi.isStalled()) {
        // Add to stalled
        int limit = PropsManager.getMaxStalledUrls();

        if ("Web".equals(category)) {

          Log.logger.info("Added the following STALLED URL to stalled urls list for pattern {}",
              pattern);

          Log.logger.debug(mi.printTree());

          if (stalledWebUrls == null) {
            stalledWebUrls = new ArrayList<MethodInfo>();
          }

          // Index 3 and, on HTTP success, index 8 track stalled Web requests.
          accumulateChecked(3, time, 1);
          if (httpSuccess) {
            accumulateChecked(8, time, 1);
          }
          addSortedLimited(stalledWebUrls, mi, "STALLED_URLS", limit);

        } else if ("Thread".equals(category)) {

          Log.logger.info("Added the following STALLED URL to stalled urls list for pattern {}",
              pattern);

          Log.logger.debug(mi.printTree());

          if (stalledThreadUrls == null) {
            stalledThreadUrls = new ArrayList<MethodInfo>();
          }

          addSortedLimited(stalledThreadUrls, mi, "STALLED_URLS", limit);

        }

      }
      else if (mi.isSlowURL()) {
        // add to slow; negative times were already rejected above

        int limit = PropsManager.getMaxSlowUrls();
        if ("Web".equals(category)) {
          // accumulate
          
          Log.logger.info("Added the following SLOW URL to slow urls list for pattern {} ", pattern);
          Log.logger.debug(mi.printTree());

          if (slowWebUrls == null) {
            slowWebUrls = new ArrayList<MethodInfo>();
          }
          // Index 1 and, on HTTP success, index 6 track slow Web requests.
          accumulateChecked(1, time, 1);
          if (httpSuccess) {
            accumulateChecked(6, time, 1);
          }

          addSortedLimited(slowWebUrls, mi, "SLOW_URLS", limit);

        } else if ("Thread".equals(category)) {

          Log.logger.info("Added the following SLOW URL to slow urls list for pattern {} ", pattern);
          Log.logger.debug(mi.printTree());
          
          if (slowThreadUrls == null) {
            slowThreadUrls = new ArrayList<MethodInfo>();
          }
          addSortedLimited(slowThreadUrls, mi, "SLOW_URLS", limit);
        }

      }

      return true;
    }

    return false;

  }

  /**
   * For a Web request, adds it to indexes 0 and 5 and to the timing slots, then adds its SQL
   * figures; when healthy tracing is on the request goes into the healthy list, otherwise its URL
   * tree is cleared.
   */
  public void recordAllUrls(MethodInfo mi, boolean httpSuccess, String category, long appServerStart, long first,
      long last) {
    
    if (mi.getExecutionTime() >= 0) {
      this.recorded = true;
    }

    // category may be null, and only the Web category feeds the totals.
    if (category != null && category.equals("Web")) {
      accumulateChecked(0, mi.getExecutionTime(), 1);

      accumulateTimes(appServerStart, first, last);

      if (httpSuccess) {
        accumulateChecked(5, mi.getExecutionTime(), 1);
      }
    }

    if (mi.isSQLPresent()) {
      accumulateSqlTime(mi);
    }

    if (PropsManager.isHealthyUrlTrace()) {
      
      addToAllUrls(mi, category);
    } else {
    
      mi.clearURLTree();
    }

  }
  
  /**
   * Keeps the same totals as recordAllUrls, but counts SQL figures only for Web requests, and then
   * classifies the request instead of listing it as healthy.
   */
  public void recordWebUrl(MethodInfo mi, boolean httpSuccess, String category, long appServerStart, long first,
          long last) {
    if (mi.getExecutionTime() >= 0) {
      this.recorded = true;
    }

    if (category != null && category.equals("Web")) {
      accumulateChecked(0, mi.getExecutionTime(), 1);

      accumulateTimes(appServerStart, first, last);

      if (httpSuccess) {
        accumulateChecked(5, mi.getExecutionTime(), 1);
      }

     if (mi.isSQLPresent()) {
      accumulateSqlTime(mi);
     }
    }

    classifyAndRecord(mi, httpSuccess, category);

  }
  
  /**
   * Uses the same totals step as recordAllUrls, with SQL figures counted for any category,
   * followed by classification.
   */
  public void recordThreadUrl(MethodInfo mi, boolean httpSuccess, String category, long appServerStart, long first,
          long last) {

    if (mi.getExecutionTime() >= 0) {
      this.recorded = true;
    }

    if (category != null && category.equals("Web")) {
      accumulateChecked(0, mi.getExecutionTime(), 1);

      accumulateTimes(appServerStart, first, last);

      if (httpSuccess) {
        accumulateChecked(5, mi.getExecutionTime(), 1);
      }
    }

    if (mi.isSQLPresent()) {
     accumulateSqlTime(mi);
    }

    classifyAndRecord(mi, httpSuccess, category);
  }

  /**
   * A negative input means there is no value and is skipped; each accepted input adds itself to
   * its slot and 1 to that slot's count.
   */
  private final void accumulateTimes(long appServerStart, long first, long last) {
    
    if(appServerStart >= 0) {
      accumulate(9, appServerStart,1);
    }
    
    if(first >= 0) {
      accumulate(10, first,1);
    }
    
    if(last >= 0) {
      accumulate(11, last,1);
    }
    
  }

}
