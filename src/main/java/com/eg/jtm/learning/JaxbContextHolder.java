package com.eg.jtm.learning;

import com.eg.btm.Log;
import com.eg.btm.LogPaths;
import com.eg.btm.PropsManager;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Static holder for the lazily created JAXBContext used for learning data.
 */
public class JaxbContextHolder {

    // JAXBContext can be shared by multiple threads.
    private static JAXBContext jaxbContext;
    private static String configPath;

    static {
        try {
            jaxbContext = null;
            configPath = null;
        }
        catch (ConfigException e) {
            
        }
    }

    private static final String LEARNING_FILE_NAME = "learning.xml";

    private JaxbContextHolder() {
    }

    // Returns common instance of JAXBContext.
    private static JAXBContext getJaxbContext() {
        try {
            if (jaxbContext == null) {
                synchronized (JaxbContextHolder.class) {
                    if (jaxbContext == null) {
                        jaxbContext = JAXBContext.newInstance(LearningData.class);
                        configPath = PropsManager.propsDir + LogPaths.getInstance().resolveSubfolder();
                    }
                }
            }
        } catch (JAXBException e) {
            Log.logger.error("Exception while getting JAXBContext {}", e);
        }

        return jaxbContext;
    }

}
