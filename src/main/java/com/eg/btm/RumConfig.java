package com.eg.btm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class handles the Real User Monitoring configurations in Business Transaction monitoring
 * 
 *
 */

public final class RumConfig {
        /*
             Constants related to RUM.
         */
        private static final String RUM_FLAG_KEY = "RUMFLAG";

        private static boolean injectScript = false;

        private static final String rumScriptKey = "RUM_SCRIPT";

        private static final String excludeUrlKey = "Rum_Exclude_Url_Pattern";

        private static final String includeUrlKey = "Rum_Include_Url_Pattern";

        /**
         * Default snippet of two spaces. loadConfig prefixes a configured snippet with two spaces
         * and keeps the previous one when the value is null or "none".
         */
        private static String scriptSnippet = "  ";
        
        /**
         * loadConfig replaces these lists rather than changing them in place.
         */
        private static ArrayList<String> excludeUrls = new ArrayList<String>();
        
        private static ArrayList<String> includeUrls = new ArrayList<String>();

        private static final String btmFlagKey = "RUM_BTM_FLAG";

        private static boolean dropBtmCookie = false;

        private static final String injectKey = "RUM.Inject_rum_script_via_btm";

        private static final String dropCookieKey = "RUM.Drop_RUM_BTM_Integration_Cookie";

        private static final String snippetKey = "RUM.RUM_code_snippet";

        private static final String logTag = "[Real User Monitoring]-";

        /**
         * Private constructor for class
         */
        private RumConfig() {
        }

        /**
         * Returns the value of configKey from configMap, or else the property propKey from PropsManager.
         * @param configMap RUM configurations of the common props, may be null
         * @param propKey Property key
         * @param configKey Key in the configuration map
         * @return String Property values related to Real User Monitoring config
         */
        private static String getConfigValue(HashMap configMap, String propKey, String configKey) {
                // A value found in configMap wins, even an empty one. Only null falls back to the
                // PropsManager property, which is read under a different key.
                String value = null;
                if (configMap != null && configMap.size() > 0) {
                        value = (String) configMap.get(configKey);
                }
                if (value == null) {
                        value = PropsManager.getProperty(propKey);
                }
                Log.logger.trace("{}Result of configuration : {} , {} , {}", logTag, propKey, configKey, value);
                return value;
        }// end getConfigValue

        /**
         * Loads the RUM configurations, preferring those of the common props file when it is loaded.
         */
        static void loadConfig() {
            CommonGuidConfig cgConfig = CommonGuidConfig.getInstance();
            HashMap rumConfigMap = null;
            // Common props are consulted only when the file was loaded, and getRumConfig may still
            // return null.
            if(cgConfig.isLoaded())  rumConfigMap = cgConfig.getRumConfig();

            if(rumConfigMap !=null){
                    Log.logger.debug("{}Updating Configurations - rumConfigMap :{}", logTag, rumConfigMap);
            } else {
                    Log.logger.debug("{}No Configurations from common props !!!", logTag);
            }

         String value = getConfigValue(rumConfigMap, RUM_FLAG_KEY, injectKey);
         try {
             // The script is injected only for "true" in any case and an instrumentation level of
             // at most 0x2.
             if (value != null && value.length() > 0 && value.equalsIgnoreCase("true") &&
                 PropsManager.getInstrumentationLevel().getLevel() <= 0x2) {
                     injectScript = true;
                     Log.logger.info("{}Assigned {} Value as {}", logTag, RUM_FLAG_KEY, injectScript);
             } else
                     injectScript = false;
         } catch(Exception ex) {
                 Log.logger.warn("{}Problem while getting value for {}, Assigning default value of \"false\" ", logTag, RUM_FLAG_KEY);
                 injectScript = false;
         }

         // Without a value, dropBtmCookie keeps its previous setting. Any value other than "true"
         // in any case gives false.
         value = getConfigValue(rumConfigMap, btmFlagKey, dropCookieKey);
         try {
             if (value != null && value.length() > 0) {
                     dropBtmCookie = Boolean.parseBoolean(value);
                     Log.logger.info("{}Assigned {} Value as {}", logTag, btmFlagKey, dropBtmCookie);
             }
         } catch(Exception ex) {
             Log.logger.warn("{}Problem while getting value for {}, Assigning default value of \"false\" ", logTag, btmFlagKey);
         }

         // Unlike the flags, the URL pattern lists below are read only from PropsManager, never
         // from common props.
         value = getConfigValue(rumConfigMap, rumScriptKey, snippetKey);// Get script snippet
         // Apply a default "  " if no script found.
         if(value != null && !value.trim().equalsIgnoreCase("none")) scriptSnippet = "  " + value;
         
         // Get the url list to be excluded by RUM.
         excludeUrls = parseUrlList(PropsManager.getProperty(excludeUrlKey), excludeUrlKey);
         // Get the url list to be included by RUM. 
         includeUrls = parseUrlList(PropsManager.getProperty(includeUrlKey), includeUrlKey);
        
        } // end method loadConfig

        /**
         * Splits a "|" separated list of URL patterns into a list without duplicates.
         * @param urlValues
         * @param connKey
         * @return ArrayList of URL patterns, empty for null, empty or "none"
         */
        private static ArrayList<String> parseUrlList(String urlValues, String connKey) {
            
            Log.logger.debug("{}URL value for {} from props file : {}", logTag, connKey, urlValues);
            ArrayList<String> validUrls = new ArrayList();
            try {
                // "none" in any case gives an empty list. Tokens are trimmed and deduplicated, and
                // their order is lost: "a*| b* |a*" gives a* and b*. Consecutive "|" yield no
                // empty token.
                if (urlValues != null && urlValues.length() > 0 && !urlValues.equalsIgnoreCase("none")) {
                    Set<String> urlSet = new HashSet<String>();
                    StringTokenizer st = new StringTokenizer(urlValues, "|");
                    while (st.hasMoreTokens()) {
                        String url = st.nextToken();
                        if (url != null && url.length() > 0) {
                            urlSet.add(url.trim());
                        }
                    }
                    validUrls = new ArrayList<String>(urlSet);
                }
                Log.logger.debug("{} {} of URL's   : {} ", logTag, connKey, validUrls);
            } catch (Exception ex) {
                Log.logger.warn("{}Exception occured while parsing {} {} ", logTag, connKey, ex);
            }
            return validUrls;
        }
        
        /**
         * An empty include list matches nothing.
         */
        public static boolean matchesInclude(String url) {
            try {
                return matchesAny(url, includeUrls);
            }
            catch (RumException ex) {
                return false;
            }
        }

        /**
         * @param url
         * @return boolean whether the url matches one of the exclude URL patterns
         */
        public static boolean matchesExclude(String url) {
            try {
                return matchesAny(url, excludeUrls);
            }
            catch (RumException ex) {
                return false;
            }
        }

        /**
         * Checks the url against a list of wildcard patterns.
         * 
         * @param url URL to be checked
         * @param patterns URL patterns
         * @return boolean based on the url matches with specified list URL's or not
         */
        public static boolean matchesAny(String url, ArrayList<String> patterns) {
            // Stops at the first matching pattern. Any exception, including a null list, is logged
            // and counts as no match.
            boolean result = false;
            try {
                int count = patterns.size();
                if(count>0){
                    for (int i =0; i<count;i++){
                        result = CommonUtils.wildcardMatches(url, patterns.get(i));
                        if(result) return result;
                    }
                }
            } catch(Exception ex) {
                Log.logger.warn("{}Exception occured while checking URL List : {} ", logTag, ex);
            }
            return result;
        }

        public static boolean isInjectScript() {
            return injectScript;
        }

        public static String getScriptSnippet() {
            return scriptSnippet;
        }

        public static boolean isDropBtmCookie() {
            return dropBtmCookie;
        }
}//end of class
