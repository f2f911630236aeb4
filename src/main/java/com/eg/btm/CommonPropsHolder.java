package com.eg.btm;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Holds the configurations read from the common GUID props file, split by kind.
 * <p>This implemented as a static singleton class</p>
 * 
 */


public final class CommonPropsHolder {

        /**
         * Logger configurations
         */
        private HashMap<String, String> loggerConfig = new HashMap<String, String>();

        /**
         * General configurations
         */
        private HashMap<String, String> configMap = new HashMap<String, String>();

        /**
         * Real User Monitoring configurations
         */
        private HashMap<String, String> rumMap = new HashMap<String, String>();

        /**
         * Sampling configurations
         */
        private Properties samplingProps = new Properties();

        /**
         * Instance of the class itself with Singleton Design Pattern
         */
        private static final CommonPropsHolder instance = new CommonPropsHolder();

        /**
         * Here we have given private constructor for this object
         */
        private CommonPropsHolder() {
        }

        /**
         * @return CommonPropsHolder Object
         */
        public static CommonPropsHolder getInstance() {
                return instance;
        }

        /**
         * @return HashMap<String, String> Logger Configuration values
         */
        final HashMap<String, String> getLoggerConfig() {
                // Returns the live map. update assigns a new map, so a reference taken earlier
                // keeps the old contents.
                return loggerConfig;
        }

        /**
         * @return HashMap<String, String> Config Map values
         */

        final HashMap<String, String> getConfigMap() {
                return configMap;
        }

        /**
         * @return HashMap<String, String> Rum Configurations
         */
        final HashMap<String, String> getRumMap() {
                return rumMap;
        }

        /**
         * @return Properties Sampling configuration list
         */
        final Properties getSamplingProps(){
                return samplingProps;
        }

        /**
         * Distributes a new set of properties from the common guid file into the relevant instance members
         * (Ex: loggerConfig, configMap etc.), replacing the existing ones.
         * @param incommingProps Properties read from the common guid file
         */
        final void update(Properties incommingProps) {
            // Keys or values that are null or empty are dropped. Keys containing "LOGGER.LOG" are
            // tested first, then the "Sampling." and "RUM." prefixes; all other keys are shortened
            // to their last segment. Keys sharing a last segment overwrite each other in
            // enumeration order.
            Enumeration keyEnum = incommingProps.propertyNames();
            HashMap<String, String> tmpLogConf = new HashMap<String, String>();
            HashMap<String, String> tmpConfMap = new HashMap<String, String>();
            HashMap<String, String> tmpRumMap = new HashMap<String, String>();
            Properties tmpSamplingProps = new Properties();

            while (keyEnum.hasMoreElements()) {
                    String key = (String) keyEnum.nextElement();
                    String value = incommingProps.getProperty(key);
                    if(key != null && key.length() > 0 && value != null && value.length() > 0)
                    {
                                    // Example: "BTM_LOGGER.LOG.level" gives "level", and
                                    // "APP_LOGGER.LOG.level" gives "APP_level".
                                    if(key.indexOf("LOGGER.LOG")>-1){
                                               String loggerPrefix = extractLoggerPrefix(key);
                                                    // extract key name
                                                    String extractedKey = extractKey(key);
                                                    tmpLogConf.put(loggerPrefix + extractedKey, value);//Logger prefix + extracted key as key
                                    } else if(key.startsWith("Sampling.")){
                                                            // Sampling and RUM keys are kept whole.
                                                            tmpSamplingProps.put(key, value);

                                    } else if(key.startsWith("RUM.")){
                                                                    tmpRumMap.put(key, value);
                                    } else {
                                                    tmpConfMap.put(extractKey(key), value);
                                    }
                    }
            }// end of while

            // The maps are built in temporaries and assigned only here, so an exception in the
            // loop leaves the old maps in place.
            Log.logger.info("[Common Props Decider]-Re-assigning existing by new configuration(s) !!!");
            loggerConfig = tmpLogConf;
            samplingProps = tmpSamplingProps;
            rumMap = tmpRumMap;
            configMap = tmpConfMap;

        } // update()

        /**
         * Returns the logger prefix of a key: empty for BTM_LOGGER keys, else the part up to and including the first "_".
         * @param key Property key
         * @return String logger prefix
         */
        private final String extractLoggerPrefix(String key) {
            String loggerPrefix = null;
            if(key.indexOf("BTM_LOGGER")>-1){
                            loggerPrefix = "";
                    } else {
                            // An underscore at index 0, or none at all, makes the whole key the
                            // prefix.
                            int index = key.indexOf("_");
                            if(index>0){
                                    loggerPrefix = key.substring(0,index+1);
                            } else {
                                    loggerPrefix = key;
                            }
                    }
            return loggerPrefix;
        
        }

        /**
         * Returns the part of the key after its last ".".
         * @param key
         * @return extractedKey back from the key value
         */
        private final String extractKey(String key) {
            // A key without "." is returned whole, and a trailing "." gives an empty key.
            String extractedKey = key.substring(key.lastIndexOf(".")+1, key.length());
            return extractedKey;
        }

}// end of class CommonPropsHolder
