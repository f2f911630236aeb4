package com.eg.btm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import com.eg.jtm.sampling.SamplingController;

/**
 * This class handles the loading of Common GUID configurations used for Business Transaction Monitoring.
 *  <p>This class implemented as as SINGLETON design pattern.</p>
 * 
 */
public class CommonGuidConfig {
    
        /**
         * Path of the common props file
         */
        private String propsFilePath = null;

        /**
         * The common props file
         */
        private File propsFile = null;


        /**
         * Once the <code>propsFile</code> is found then we mark the flag as <code>true</code>. Default value is false.
         */
        private boolean loaded = false;

        /**
         * Properties read from the common props file
         */
        private Properties commonProps = null;

        /**
         * It is the <code>instance</code> of the <code>CommonGuidConfig</code> class.
         */
        private static final CommonGuidConfig instance = new CommonGuidConfig();

        /**
         * Holds the Tag value which we are using in log statements with in methods of this class
         */
        private static final String logTag = "[Common-GUID-Configuration]";

        /**
         * Suffix of the common props file name
         */
        private static final String propsSuffix = ".props";

        /**
         * Private constructor as per the <code>SINGLETON design pattern</code>.
         */
        private CommonGuidConfig() {
                loaded = false;
        }

        /**
         * Returns the single instance of CommonGuidConfig
         * 
         * @return CommonGuidConfig  An instance of the Class CommonGuidConfig
         */
        public static CommonGuidConfig getInstance() {
                return instance;
        }

        /**
         * This will return <code>true</code> when the common props file was found
         * 
         * @return boolean <code>True</code> when the common props file was found | <code>False</code> otherwise
         */
        public boolean isLoaded() {
                return loaded;
        }
        
        /**
         * Looks for the common props file named after the component GUID, first in the "conf" folder beside BTM Home,
         * then in BTM Home itself, and reads its properties when found.
         */
        final void load() {
                // Runs only until the file is found. After that, only reloadConfig re-reads it.
                if (loaded) return;
                // Nothing is searched while the agent is not connected, so loaded stays false and
                // commonProps is set to null below.
                if (AgentStatus.getInstance().isConnected()) {
                        // Colons in the GUID become underscores in the file name: "a:b" gives
                        // "a_b.props".
                        String componentGuid = PropsManager.getComponentGuid().replaceAll(":", "_");
                        String parentPath = null;
                        try {
                                // new File(null) throws NullPointerException, and getParent
                                // returns null for a path without a parent. In both cases only BTM
                                // Home is searched.
                                parentPath = new File(PropsManager.propsDir).getParent(); // BTM Home folder
                            }
                            catch (Exception ex) {
                                Log.logger.warn("INFO:- {} Exception when finding parent folder of BTM Home.!!!", logTag, ex);
                            }
                        if (parentPath != null) {
                            // Example: propsDir "/opt/btm/home" gives "/opt/btm/conf/a_b.props".
                            propsFilePath = parentPath + File.separatorChar + "conf" + File.separatorChar + componentGuid +
                                propsSuffix;
                            propsFile = new File(propsFilePath);
                        }

                        if ((propsFilePath != null) && (propsFile.exists())) {
                            loaded = true;
                        }
                        // fall back to the file in BTM Home
                        else {
                            // Example: "/opt/btm/home/a_b.props". propsFilePath keeps this path
                            // even when the file is missing.
                            propsFilePath = PropsManager.propsDir + File.separatorChar + componentGuid + propsSuffix;
                            propsFile = new File(propsFilePath);

                            if(propsFile.exists()) {
                                loaded = true;
                            }
                        }
                }
                if (loaded) {
                        Log.logger.warn("INFO:- {} Common Props file name : {} ", logTag, propsFilePath);
                        commonProps = readProperties();
                } else {
                        commonProps = null;
                }
        }


        /**
         * Reads the properties of the common props file.
         * 
         * @return Properties Properties read from the file, empty if it could not be read
         */
        private final Properties readProperties() {
                // Returns an empty Properties on any read failure, never null.
                Properties props = new Properties();
                FileInputStream fis = null;
                try {
                        fis = new FileInputStream(propsFile);
                        props.load(fis);
                } catch (Exception e) {
                        Log.logger.warn("{} Exception during reading common properties from {} {}", logTag, propsFilePath, e);
                } finally {
                        if (fis != null) {
                                try {
                                        fis.close();
                                } catch (Exception e) {
                                }
                        }
                }
                return props;
        }// end of readProperties method

        /**
         * @return String Path of the common props file
         */
        final String getPropsFilePath() {
                return propsFilePath;
        }// end of getPropsFilePath

        /**
         * It will return lastModified value if propsFile{common props file} is not empty, <code>-1</code> otherwise.
         * @return long Return last modified value.
         */
        final long getLastModified() {
                if (PropsManager.isFileNonEmpty(propsFile)) {
                        try {
                            return propsFile.lastModified();
                        }
                        catch (Exception ex) {
                            return -1;
                        }
                }
                return -1;
        }
        
        /**
         * Passes the common properties to <code>MeasureManager.configureBt</code>.
         */
        public void applyIcConfig(){
            try{
                if (commonProps != null && commonProps.size() > 0) {
                    com.eg.agent.measure.MeasureManager.configureBt(commonProps, "CommonProps");
                }
            } catch (Exception ex) {
                Log.logger.warn("{} Exception during reading IC properties from {} {}", logTag, propsFilePath, ex);
            }
        }
        
        /**
         * Applies the CPC ids of the common properties through <code>TraceSettings.applyCpcIds</code>.
         */
        public void applyCpcConfig() {
            Log.logger.debug("Inside processCpcConfigsFromGuidPropsFile !!!  - {} ", commonProps);
            try {
                if (commonProps!= null && commonProps.size() > 0 ) {
                    // BT and KBT CPC ids are read under separate key prefixes, with the last
                    // argument false for BT and true for KBT.
                    com.eg.agent.trace.utils.TraceSettings.applyCpcIds(commonProps, "custom.pattern.conf.bt.CPC_IDS", "custom.pattern.conf.bt.", false);
                    com.eg.agent.trace.utils.TraceSettings.applyCpcIds(commonProps, "custom.pattern.conf.kbt.CPC_IDS", "custom.pattern.conf.kbt.", true);
                }
            }catch (Exception ex) {
                Log.logger.warn("{} Exception during reading CPC properties from {} {}", logTag, propsFilePath, ex);
            }
        }
        
        /**
         * @return HashMap RUM configurations of the CommonPropsHolder
         */
        final HashMap getRumConfig() {
            try {
                // A CommonGuidConfigException yields null, and RumConfig then falls back to
                // PropsManager values.
                return CommonPropsHolder.getInstance().getRumMap();
            } catch (CommonGuidConfigException ex) {
                return null;
            }
        }

        /**
         * Adds the logger configurations of the CommonPropsHolder to the given properties
         * 
         * @param props  Logging properties to be updated
         */
        public void addLoggingProperties(Properties props) {	
            // Entries replace existing properties with the same key.
            HashMap logConfMap = CommonPropsHolder.getInstance().getLoggerConfig();
            if (logConfMap.size() > 0 ) {
                    for(String key : (Set<String>) logConfMap.keySet()) {
                            props.put(key, (String) logConfMap.get(key));
                    }

                    Log.logger.info("{} Updating logging properties based on common guid props file : {} ", logTag, logConfMap);
            }
        }

        /**
         * Applies the given common properties.
         * @param props Properties to be applied
         */
        final void applyConfiguration(Properties props) {
            // A CommonGuidConfigException is dropped without logging.
            try{
                applyCommonProps(props);
            } catch(CommonGuidConfigException ex) {
                
            }
        }// end of method

        /**
         * Re-reads the common props file and applies its properties.<br>
         * If the file is missing or empty, commonProps is cleared; if nothing could be read, an error is logged.
         */
        final void reloadConfig() {
                try {
                        // File.length() is 0 for a missing file, so a missing or empty file only
                        // clears commonProps. Values already placed in CommonPropsHolder and
                        // PropsManager stay in effect.
                        if (isLoaded() && propsFile.length() > 0) {
                                commonProps = readProperties();
                                // readProperties never returns null, so this catches an unreadable
                                // file or one with no entries. The previous configuration stays
                                // applied.
                                if(commonProps == null || commonProps.isEmpty()) {
                                        Log.logger.error("{} {} is empty, try reconfiguring or wait till agent updating the props file", logTag, commonProps, propsFile);
                                        return;
                                } 
                                applyCommonProps(commonProps);
                        } else {
                                commonProps = null;
                        }
                } catch (Exception e) {
                        Log.logger.error("{} Exception while reading configuration(s) from common guid props file {} ", logTag, e);
                }
        }
        
        /**
         * Updates the CommonPropsHolder with the given properties, then applies the logging, general and sampling configurations.
         * @param props
         */
        private final void applyCommonProps(Properties props) {
            try {
                CommonPropsHolder instance = CommonPropsHolder.getInstance();
                // update replaces the holder's maps, so the config map is fetched after it.
                // Logging is reconfigured first, then the general properties, then sampling.
                instance.update(props);

                HashMap<String, String> configMap = instance.getConfigMap();
                applyLoggingConfig();
                applyConfigMap(configMap);

                // Apply sampling configurations
                applySampling(instance.getSamplingProps());
            } catch(CommonGuidConfigException ex) {
                
            }
        } // applyCommonProps()

        /**
         * Applies the sampling configurations and starts sampling, unless sampling is already running.
         * @param samplingProps  It will have the sample properties of CommonPropsHolder
         */
        private final void applySampling(Properties samplingProps) {
            try {
                Log.logger.debug("{} Sampling properties - {} ", logTag, samplingProps);
                if (samplingProps!= null && samplingProps.size() > 0 ) {
                    SamplingController controller = SamplingController.getInstance();
                    // Sampling settings are applied only while sampling is not running. Otherwise
                    // they are discarded, not kept for later.
                    if(controller.isEnabled()) {
                        String currentMode = controller.getMode().toString();
                        Log.logger.info("{} Already sampling running in the mode - {}, Discarding configurations {}", logTag, currentMode , samplingProps);
                        return;
                    }
                    // Sampling starts only when the controller accepts the configuration.
                    if(controller.applyConfiguration(samplingProps)){
                        controller.start();
                    }
                }
            } catch(CommonGuidConfigException ex) {
                
            }
            
        }
        
        /**
         * Adds the general configurations of the CommonPropsHolder to the given properties
         * @param props
         */
        final void addConfigProperties(Properties props) {
                // Entries replace properties with the same key in props. An empty map leaves props
                // unchanged.
                HashMap configMap = CommonPropsHolder.getInstance().getConfigMap();
                if (configMap.size() > 0) {
                        for (String key : (Set<String>) configMap.keySet()) {
                                props.put(key, (String) configMap.get(key));
                        }
                        Log.logger.info("Updating configuration(s) from common guid props file {} ", configMap);
                }
        }

        
        /**
         * Reconfigures the BTM logger from the file at BtmPropertiesLoader.getConfigPath(), not
         * from CommonPropsHolder. Failures are logged and not rethrown.
         */
        private final void applyLoggingConfig() {
            try {
                String configPath = BtmPropertiesLoader.getConfigPath();
                File configFile = new File(configPath);
                Properties loggerProperties = new Properties();
                loggerProperties.load(new BufferedInputStream(new FileInputStream(configFile)));
                BtmLoggerFactory.getInstance().reconfigure(loggerProperties);//reconfiguration done for BTM logger
            } catch(Exception e) {
                Log.logger.error("Exception while reading logging configuration from common guid props file {} ", e);
            }
        }

        /**
         * Puts every entry of configMap into the properties and reloads them if anything was put.
         * @param configMap
         */
        private final void applyConfigMap(HashMap<String, String> configMap) {
            boolean isPropsChanged = false;
            try {
                if (configMap != null && configMap.size() > 0) {
                    for(String key : configMap.keySet()) {
                        // isPropsChanged turns true for every entry whatever putPropIfChanged
                        // does, so any non-empty map leads to reloadAllProps.
                        PropsManager.putPropIfChanged(key, configMap.get(key));
                        isPropsChanged = true;
                    }
                }
                if(isPropsChanged) {
                    Log.logger.info("Updating configuration(s) based on common guid props file : {} ", configMap);
                    PropsManager.reloadAllProps();
                }
            } catch (Exception ex) {
                Log.logger.error("Exception while updating configuration(s) from common guid props file {} ", ex);
            }
        }
}//end of class CommonGuidConfig
