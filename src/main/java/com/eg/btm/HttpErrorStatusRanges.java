/*
 * Holds a shared static map of the HTTP status codes counted as errors, starting with 400 to 505.
 * isErrorStatus checks whether a code is in that map. parseRanges clears the map back to the
 * default and then adds each comma-separated lower-upper pair from a text setting through
 * addRange.
 */
package com.eg.btm;

import java.util.HashMap;
import java.util.StringTokenizer;

public class HttpErrorStatusRanges {

    /**
     * Each key is an error status code, and its value is the upper bound of the range that added
     * it.
     */
    private static final HashMap<Integer, Integer> errorStatusRanges = new HashMap<Integer, Integer>();
    private static final int MIN_ERROR_STATUS = 400;
    private static final int MAX_ERROR_STATUS = 505;

    static {
        for (int i = MIN_ERROR_STATUS; i <= MAX_ERROR_STATUS; i++) {
            errorStatusRanges.put(i, MAX_ERROR_STATUS);
        }
    }

    private HttpErrorStatusRanges() {
    }

    private static void addRange(int lower, int upper) {
        if (lower > upper) {
            return;
        }

        // Reversed pairs and bounds outside 100 to 599 are dropped quietly.
        if (lower < 100 || upper >= 600) {
            return;
        }
        // if the lower bound already belongs to a wider range, that range's upper bound is kept
        Integer currentUpper = errorStatusRanges.get(lower);
        if (currentUpper != null) {
            Integer curUpper = currentUpper;
            int upperI = curUpper;
            // Widening example: while 400 maps to 505, adding 400-450 keeps 505 as the upper
            // bound, so 400 to 505 is written again.
            if (upperI > upper) {
                upper = upperI;
            }
            for (int i = lower; i <= upper; i++) {
                errorStatusRanges.put(i, upper);
            }
            Log.logger.trace("Updated error HTTP status code range {} -{} ", lower, upper);
        } else {
            for (int i = lower; i <= upper; i++) {
                errorStatusRanges.put(i, upper);
            }
            Log.logger.trace("Updated error HTTP status code range {} -{} ", lower, upper);
        }
    }

    static boolean isErrorStatus(int status) {
        try {
            // Only membership matters here, and the stored upper bounds are not read.
            return errorStatusRanges.containsKey(status);
        } catch (StatusCodeFailureException ignored) {
        }
        return false;
    }

    private static void resetRanges() {
        try {
            errorStatusRanges.clear();
            for (int i = MIN_ERROR_STATUS; i <= MAX_ERROR_STATUS; i++) {
                errorStatusRanges.put(i, MAX_ERROR_STATUS);
            }
        } catch (StatusCodeFailureException ignored) {
        }
    }

    public static void parseRanges(String str) {
        // The reset runs first, so an empty string leaves only 400 to 505.
        resetRanges();

        try {
            // <integer>-<integer> [,]
            StringTokenizer stringTokenizer = new StringTokenizer(str, ",");
            while (stringTokenizer.hasMoreElements()) {
                String token = (String) stringTokenizer.nextElement();
                StringTokenizer stringTokenizer2 = new StringTokenizer(token, "-");
                // A token such as "400-410-500-510" gives two pairs, 400-410 and 500-510.
                while (stringTokenizer2.hasMoreElements()) {
                    try {
                        // parseInt rejects spaces, so in "400-450, 500-510" the " 500" pair is
                        // skipped.
                        Integer tkSLower = Integer.parseInt((String) stringTokenizer2.nextElement());
                        // A lone number with no second bound makes nextElement throw, and the
                        // catch below skips it.
                        Integer tkSUpper = Integer.parseInt((String) stringTokenizer2.nextElement());
                        int tkLower = tkSLower;
                        int tkUpper = tkSUpper;
                        addRange(tkLower, tkUpper);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            Log.logger.warn("Exception occured while updating error HTTP status code range {} ", e);

        }

    }

}
