/*
 * Lazily loads one Properties object from btmLogging.props in the directory named by the
 * EG_BTM_HOME system property and keeps it for later calls. getProperties checks, locks and checks
 * again so that only one thread loads. A skipped or failed load leaves properties null, and the
 * next call tries again.
 */
package com.eg.btm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class BtmPropertiesLoader{

    private final static BtmPropertiesLoader instance;
    private Properties properties = null;
    private final static Object lock;

    static{
        BtmPropertiesLoader tmp = null;
        try {
            tmp =  new BtmPropertiesLoader();
        }catch(PropertiesInitException e){
        }
        instance = tmp;
        lock = new Object();
    }

    private BtmPropertiesLoader(){
    }

    public static BtmPropertiesLoader getInstance(){
        return instance;
    }

    public Properties getProperties(){
        if(properties !=null) return properties;
        synchronized (lock){
            if(properties==null){
                loadProperties();
            }
        }
        return properties;
    }

    /**
     * Returns null when EG_BTM_HOME is unset or empty; e.g. "/opt/btm" gives
     * "/opt/btm/btmLogging.props" with a Unix separator.
     */
    static String getConfigPath() {
        try{
            String egHome = System.getProperty("EG_BTM_HOME");
            String configPath = null;
            if( egHome != null && egHome.length() > 0) {
                configPath = egHome + File.separator + "btmLogging.props";
            }else {
                System.out.println("[EgLogbackProperties - getLogbackPropertiesPath]"+"EG_BTM_HOME is null ...");
            }
            return configPath;
        }catch(PropertiesInitException e){
            //ignore
        }
        return null;
    }

    private final void loadProperties(){
        String fileName = getConfigPath();
        System.out.println("INFO : eG BTM logging properties file location is :" + fileName);
        // With no path, properties stay null and BtmLogger falls back to its defaults.
        if(fileName==null) return;
        try {
            File file = new File(fileName);
            Properties prop = new Properties();
            prop.load(new BufferedInputStream(new FileInputStream(file)));
            // Assigned only after a complete load, so a read failure never leaves a half-filled
            // object in place.
            this.properties = prop;
        }catch(Exception e){
            e.printStackTrace();;
        }
    }
}
